/* Stand-in for the Vystorm core library: panel UI (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.panel;

/** Outcome of a panel action; a text is shown to the player as a toast. */
public final class Result {
    final boolean success;
    final String text;

    private Result(boolean success, String text) { this.success = success; this.text = text; }

    public static Result ok() { return new Result(true, null); }
    public static Result ok(String text) { return new Result(true, text); }
    public static Result error(String text) { return new Result(false, text); }
    public boolean success() { return success; }
}
