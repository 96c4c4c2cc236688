/* Stand-in server output: every line the stand-in Minecraft server prints goes through here. */
package standin.server;

import java.util.Locale;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Out {
    private static volatile Consumer<String> sink = System.out::println;
    private Out() {}

    public static void line(String text) { sink.accept(text); }
    public static void to(Consumer<String> newSink) { sink = newSink == null ? System.out::println : newSink; }

    public static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

    /** Prints a message as one line per text line, prefixed, with the click/hover of the component (or a child) after the last. */
    public static void message(String prefix, Component c) {
        String[] lines = plain(c).split("\n", -1);
        StringBuilder extra = new StringBuilder();
        ClickEvent click = click(c);
        HoverEvent<?> hover = hover(c);
        if (click != null) extra.append(" {click: ").append(click.value()).append('}');
        if (hover != null && hover.value() instanceof Component h) extra.append(" {hover: ").append(plain(h).replace("\n", " / ")).append('}');
        for (int i = 0; i < lines.length; i++) line(prefix + lines[i] + (i == lines.length - 1 ? extra : ""));
    }

    public static void message(String prefix, String text) {
        for (String l : String.valueOf(text).split("\n", -1)) line(prefix + l);
    }

    private static ClickEvent click(Component c) {
        if (c.clickEvent() != null) return c.clickEvent();
        for (Component child : c.children()) { ClickEvent e = click(child); if (e != null) return e; }
        return null;
    }

    private static HoverEvent<?> hover(Component c) {
        if (c.hoverEvent() != null) return c.hoverEvent();
        for (Component child : c.children()) { HoverEvent<?> e = hover(child); if (e != null) return e; }
        return null;
    }

    /** A number as short text: up to 3 decimals, no trailing zeros. */
    public static String num(double d) {
        String s = String.format(Locale.ROOT, "%.3f", d);
        s = s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s;
        return s.equals("-0") ? "0" : s;
    }
}
