/* Stand-in for the Vystorm core library: dialogs (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._uiMethods.dialog;

import Vystorm.vystorm_core.VystormCore;
import Vystorm.vystorm_core.lang.Lang;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import standin.server.Out;

/**
 * One open dialog per player, printed as "[alice dialog] Title: message (yes/no)" (confirm) or
 * "[alice dialog] Title: label (type an answer)" (prompt, with "[now: TEXT]" when it starts filled).
 * Console "answer alice yes|no" answers a confirm, "answer alice TEXT" submits a prompt, and a bare
 * "answer alice" cancels either. A new dialog replaces the open one. stillValid is checked before any
 * callback runs; when it fails the dialog just goes away ("! ... no longer valid").
 */
public final class Dialogs {
    private record Ask(Plugin plugin, Player player, boolean prompt, Consumer<String> submit, Runnable cancel, Predicate<Player> valid) {}

    private static final Map<String, Ask> OPEN = new HashMap<>();
    private final VystormCore core;

    public Dialogs(VystormCore core) { this.core = core; }

    public void prompt(Plugin plugin, Player player, String titleRef, String labelRef, String initialText,
                       Consumer<String> onSubmit, Runnable onCancel, Predicate<Player> stillValid) {
        need();
        ask(plugin, player, titleRef, labelRef, true, initialText, onSubmit, onCancel, stillValid);
    }

    public void confirm(Plugin plugin, Player player, String titleRef, String messageText, Runnable onConfirm,
                        Runnable onCancel, Predicate<Player> stillValid) {
        need();
        ask(plugin, player, titleRef, messageText, false, "", answer -> onConfirm.run(), onCancel, stillValid);
    }

    private void need() {
        if (!core.dialogsEnabled()) throw new UnsupportedOperationException("Dialogs are not available in this core");
    }

    /** Shows a dialog (also the panels' confirm buttons); a confirm's submit gets "yes". */
    public static void ask(Plugin plugin, Player player, String title, String text, boolean prompt, String initial,
                           Consumer<String> submit, Runnable cancel, Predicate<Player> valid) {
        OPEN.put(player.getName().toLowerCase(Locale.ROOT), new Ask(plugin, player, prompt, submit, cancel, valid));
        Out.line("[" + player.getName() + " dialog] " + Lang.text(player, title) + ": " + Lang.text(player, text)
                + (prompt ? " (type an answer)" + (initial == null || initial.isEmpty() ? "" : " [now: " + initial + "]") : " (yes/no)"));
    }

    /** Console "answer NAME [TEXT]". */
    public static void answer(String name, String text) {
        String key = name.toLowerCase(Locale.ROOT);
        Ask ask = OPEN.get(key);
        if (ask == null) {
            Out.line("! " + name + " has no open dialog");
            return;
        }
        boolean yes = ask.prompt() ? !text.isEmpty() : text.equalsIgnoreCase("yes");
        if (!ask.prompt() && !yes && !text.isEmpty() && !text.equalsIgnoreCase("no")) {
            Out.line("! answer yes or no");
            return;
        }
        OPEN.remove(key);
        if (ask.valid() != null && !ask.valid().test(ask.player())) {
            Out.line("! " + name + "'s dialog is no longer valid");
            return;
        }
        try {
            if (yes) ask.submit().accept(ask.prompt() ? text : "yes");
            else if (ask.cancel() != null) ask.cancel().run();
        } catch (RuntimeException failure) {
            (ask.plugin() == null ? Logger.getLogger("VystormCore") : ask.plugin().getLogger())
                    .log(Level.WARNING, "Dialog callback failed", failure);
        }
    }
}
