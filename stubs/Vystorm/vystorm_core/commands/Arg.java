/* Stand-in for the Vystorm core library: Arg (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.commands;

import java.util.List;
import java.util.function.BiFunction;

/** A positional command argument: one word, the rest of the line, or an online player's name. */
public final class Arg<T> {
    enum Kind { WORD, GREEDY, PLAYER }

    final String name;
    final Kind kind;
    boolean optional;
    BiFunction<CommandSpec.Ctx, String, List<String>> suggestions;

    private Arg(String name, Kind kind) {
        this.name = name;
        this.kind = kind;
    }

    public static Arg<String> word(String name) { return new Arg<>(name, Kind.WORD); }

    public static Arg<String> greedy(String name) { return new Arg<>(name, Kind.GREEDY); }

    public static Arg<String> playerName(String name) { return new Arg<>(name, Kind.PLAYER); }

    public Arg<T> optional() {
        optional = true;
        return this;
    }

    public Arg<T> suggests(List<String> fixed) {
        List<String> copy = List.copyOf(fixed);
        suggestions = (ctx, prefix) -> copy;
        return this;
    }

    public Arg<T> suggests(BiFunction<CommandSpec.Ctx, String, List<String>> fn) {
        suggestions = fn;
        return this;
    }
}
