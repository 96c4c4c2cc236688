/* Stand-in for the Vystorm core library: panel UI (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import org.bukkit.Material;

/**
 * Panel building blocks. The text view prints one line per node, indented under its parent; boxes
 * (rows, columns) just print their children, tabs print every tab's content under a tab line. Nodes with
 * an id can be acted on through the console: buttons (click), lists and selects (select), inputs (input).
 */
public final class Ui {
    private Ui() {}

    public static Icon item(Material material) { return new Icon(material); }
    public static ListView list(String id) { return (ListView) new ListView().id(id); }
    public static ListItem listItem(String id, String label) { return new ListItem(id, label); }
    public static Box col() { return new Box(); }
    public static Box row() { return new Box(); }
    public static Text text(String text) { return new Text(text); }
    public static Heading heading(String text) { return new Heading(text); }
    public static Kv kv() { return new Kv(); }
    public static Tabs tabs(String id) { return (Tabs) new Tabs().id(id); }
    public static Button button(String id) { return (Button) new Button().id(id); }
    public static Input input(String id, String label) { return (Input) new Input(label).id(id); }
    public static Select select(String id, String label) { return (Select) new Select(label).id(id); }
    public static Progress progress(int value, int max) { return new Progress(value, max); }
    public static Badge badge(String text) { return new Badge(text); }
    public static Section section(String title) { return new Section(title); }

    /** Collects the printed lines and the acting nodes by id; tr resolves language refs for the viewer. */
    static final class Printer {
        final Function<String, String> tr;
        final List<String> lines = new ArrayList<>();
        final Map<String, Node> ids = new LinkedHashMap<>();

        Printer(Function<String, String> tr) { this.tr = tr; }

        String t(String text) { return text == null ? "" : String.valueOf(tr.apply(text)); }

        void line(String indent, Node node, String text) {
            if (node != null && node.id != null) ids.putIfAbsent(node.id, node);
            lines.add(indent + text);
        }

        void all(List<Node> nodes, String indent) { for (Node n : nodes) n.print(this, indent); }
    }

    static String tag(String kind, String id) { return "[" + kind + (id == null ? "" : " " + id) + "] "; }

    public abstract static class Node {
        String id;

        public Node id(String id) { this.id = id; return this; }
        /** Layout weight in the game window; the text view has no widths. */
        public Node grow(int weight) { return this; }
        abstract void print(Printer p, String indent);
    }

    public static final class Icon {
        final Material material;
        Icon(Material material) { this.material = material; }
    }

    public static final class Text extends Node {
        private final String text;
        Text(String text) { this.text = text; }
        @Override void print(Printer p, String in) { p.line(in, this, p.t(text)); }
    }

    public static final class Heading extends Node {
        private final String text;
        private int level = 1;
        Heading(String text) { this.text = text; }
        public Heading level(int level) { this.level = Math.max(1, level); return this; }
        @Override void print(Printer p, String in) { p.line(in, this, "#".repeat(level) + " " + p.t(text)); }
    }

    public static final class Badge extends Node {
        private final String text;
        Badge(String text) { this.text = text; }
        @Override void print(Printer p, String in) { p.line(in, this, tag("badge", id) + p.t(text)); }
    }

    public static final class Kv extends Node {
        private final List<String[]> rows = new ArrayList<>();
        public Kv row(String label, String value) { rows.add(new String[] {label, value}); return this; }
        @Override void print(Printer p, String in) { for (String[] r : rows) p.line(in, this, p.t(r[0]) + ": " + p.t(r[1])); }
    }

    public static final class Box extends Node {
        private final List<Node> children = new ArrayList<>();
        /** Spacing in the game window; the text view prints one node a line. */
        public Box gap(int gap) { return this; }
        public Box child(Node node) { children.add(node); return this; }
        public Box children(Node... nodes) { children.addAll(List.of(nodes)); return this; }
        @Override void print(Printer p, String in) { p.all(children, in); }
    }

    public static final class Section extends Node {
        private final String title;
        private final List<Node> children = new ArrayList<>();
        Section(String title) { this.title = title; }
        /** List layout: the text view already shows a section's children one a line. */
        public Section list() { return this; }
        public Section child(Node node) { children.add(node); return this; }
        @Override void print(Printer p, String in) { p.line(in, this, tag("section", id) + p.t(title)); p.all(children, in + "  "); }
    }

    public static final class Tabs extends Node {
        private final List<Object[]> tabs = new ArrayList<>();
        public Tabs tab(String id, String label, Node content) { tabs.add(new Object[] {id, label, content}); return this; }
        @Override void print(Printer p, String in) {
            for (Object[] tab : tabs) {
                p.line(in, this, tag("tab", (String) tab[0]) + p.t((String) tab[1]));
                ((Node) tab[2]).print(p, in + "  ");
            }
        }
    }

    public static final class Progress extends Node {
        private final int value, max;
        private String label;
        Progress(int value, int max) { this.value = value; this.max = max; }
        @Override public Progress id(String id) { super.id(id); return this; }
        public Progress label(String label) { this.label = label; return this; }
        @Override void print(Printer p, String in) {
            p.line(in, this, tag("progress", id) + value + "/" + max + (label == null ? "" : " " + p.t(label)));
        }
    }

    public static final class ListItem {
        final String id, label;
        String subtitle;
        ListItem(String id, String label) { this.id = id; this.label = label; }
        public ListItem icon(Icon icon) { return this; }
        public ListItem subtitle(String text) { subtitle = text; return this; }
    }

    public static final class ListView extends Node {
        final List<ListItem> items = new ArrayList<>();
        private String empty, selected;
        BiFunction<PanelAction, Object, Result> onSelect;

        public ListView empty(String text) { empty = text; return this; }
        public <T> ListView items(List<T> rows, Function<? super T, ListItem> item) { for (T r : rows) items.add(item.apply(r)); return this; }
        public ListView selected(String id) { selected = id; return this; }
        public ListView onSelect(BiFunction<PanelAction, Object, Result> handler) { onSelect = handler; return this; }

        ListItem item(String itemId) { return items.stream().filter(i -> i.id.equals(itemId)).findFirst().orElse(null); }

        @Override void print(Printer p, String in) {
            p.line(in, this, tag("list", id).trim());
            if (items.isEmpty()) p.line(in, null, "    " + p.t(empty == null ? "(empty)" : empty));
            for (ListItem i : items)
                p.line(in, null, (i.id.equals(selected) ? "  > " : "    ") + i.id + ": " + p.t(i.label)
                        + (i.subtitle == null || i.subtitle.isBlank() ? "" : " — " + p.t(i.subtitle)));
        }
    }

    public static final class Button extends Node {
        String label, tooltip, confirmTitle, confirmText, navigate, navigateArg;
        boolean disabled;
        Function<PanelAction, Result> onClick;

        public Button label(String text) { label = text; return this; }
        public Button icon(Icon icon) { return this; }
        public Button tooltip(String text) { tooltip = text; return this; }
        /** Styles colour the in-game button; the text view shows none of them. */
        public Button primary() { return this; }
        public Button danger() { return this; }
        public Button ghost() { return this; }
        public Button confirm(String title, String text) { confirmTitle = title; confirmText = text; return this; }
        public Button disabled(boolean off) { disabled = off; return this; }
        public Button onClick(Function<PanelAction, Result> handler) { onClick = handler; return this; }
        public Button navigate(String panelName, String arg) { navigate = panelName; navigateArg = arg; return this; }

        @Override void print(Printer p, String in) {
            p.line(in, this, "(button " + id + ") " + p.t(label == null ? id : label) + (disabled ? " [disabled]" : "")
                    + (confirmTitle != null ? " [confirm]" : "") + (navigate != null ? " [-> " + navigate + "]" : "")
                    + (tooltip == null || tooltip.isBlank() ? "" : " {hover: " + p.t(tooltip) + "}"));
        }
    }

    public static final class Input extends Node {
        private final String label;
        String value = "";
        int maxLength = 256;
        BiFunction<PanelAction, Object, Result> onSearch;
        Input(String label) { this.label = label; }
        public Input value(String text) { value = text == null ? "" : text; return this; }
        public Input maxLength(int max) { maxLength = max; return this; }
        public Input search(BiFunction<PanelAction, Object, Result> handler) { onSearch = handler; return this; }
        @Override void print(Printer p, String in) { p.line(in, this, tag("input", id) + p.t(label) + ": \"" + value + "\""); }
    }

    public static final class Select extends Node {
        private final String label;
        private String value;
        final Map<String, String> options = new LinkedHashMap<>();
        BiFunction<PanelAction, Object, Result> onChange;
        Select(String label) { this.label = label; }
        public Select value(String v) { value = v; return this; }
        public Select option(String v, String optionLabel) { options.put(v, optionLabel); return this; }
        public Select onChange(BiFunction<PanelAction, Object, Result> handler) { onChange = handler; return this; }
        @Override void print(Printer p, String in) {
            StringBuilder s = new StringBuilder(tag("select", id) + p.t(label) + " = " + value + " (");
            options.forEach((v, l) -> s.append(s.charAt(s.length() - 1) == '(' ? "" : " | ").append(v).append(": ").append(p.t(l)));
            p.line(in, this, s.append(')').toString());
        }
    }
}
