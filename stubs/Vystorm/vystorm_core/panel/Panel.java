/* Stand-in for the Vystorm core library: panel UI (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One rendered page: a title line, child nodes and footer buttons. */
public final class Panel {
    public enum Size { MEDIUM, LARGE }

    final String title;
    String subtitle;
    final List<Ui.Node> children = new ArrayList<>();
    final List<Ui.Button> footer = new ArrayList<>();

    private Panel(String title) { this.title = title; }

    public static Panel page(String title) { return new Panel(title); }
    public Panel subtitle(String text) { subtitle = text; return this; }
    /** Icon and size shape the in-game window; the text view has neither. */
    public Panel icon(Ui.Icon icon) { return this; }
    public Panel size(Size size) { return this; }
    public void child(Ui.Node node) { children.add(node); }
    public void footer(Ui.Button... buttons) { footer.addAll(Arrays.asList(buttons)); }
}
