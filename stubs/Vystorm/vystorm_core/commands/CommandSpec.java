/* Stand-in for the Vystorm core library: CommandSpec (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.commands;

import Vystorm.vystorm_core.lang.Lang;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** A command tree node: name, permission, visibility, positional args, subcommands and the executor. */
public final class CommandSpec {
    final String name;
    final List<String> aliases;
    final Consumer<Ctx> executor;
    final String permission;
    final boolean playerOnly;
    final BooleanSupplier visible;
    final List<Arg<?>> args;
    final List<CommandSpec> subs;

    private CommandSpec(Builder b) {
        name = b.name;
        aliases = List.copyOf(b.aliases);
        executor = b.executor;
        permission = b.permission;
        playerOnly = b.playerOnly;
        visible = b.visible;
        args = List.copyOf(b.args);
        subs = List.copyOf(b.subs);
    }

    public static Builder command(String rootName) { return new Builder(rootName); }

    boolean visible() { return visible == null || visible.getAsBoolean(); }

    boolean usableBy(CommandSender sender) {
        return visible() && (permission == null || sender.hasPermission(permission))
                && (!playerOnly || sender instanceof Player);
    }

    public static final class Builder {
        private final String name;
        private final List<String> aliases = new ArrayList<>();
        private final List<Arg<?>> args = new ArrayList<>();
        private final List<CommandSpec> subs = new ArrayList<>();
        private Consumer<Ctx> executor;
        private String permission;
        private boolean playerOnly;
        private BooleanSupplier visible;

        private Builder(String name) { this.name = name; }

        public Builder aliases(String... names) {
            aliases.addAll(List.of(names));
            return this;
        }

        public Builder executes(Consumer<Ctx> run) {
            executor = run;
            return this;
        }

        public Builder sub(String subName, Function<Builder, Builder> body) {
            subs.add(body.apply(new Builder(subName)).build());
            return this;
        }

        public Builder permission(String node) {
            permission = node;
            return this;
        }

        public Builder playerOnly() {
            playerOnly = true;
            return this;
        }

        public Builder arg(Arg<?> arg) {
            args.add(arg);
            return this;
        }

        public Builder visibleWhen(BooleanSupplier condition) {
            visible = condition;
            return this;
        }

        public CommandSpec build() { return new CommandSpec(this); }
    }

    /** What an executor or suggester sees: the sender, parsed values and the localized keywords. */
    public static final class Ctx {
        private final CommandSender sender;
        private final Lang lang;
        private final String root;
        private final Map<String, String> values;

        Ctx(CommandSender sender, Lang lang, String root, Map<String, String> values) {
            this.sender = sender;
            this.lang = lang;
            this.root = root;
            this.values = values;
        }

        public CommandSender sender() { return sender; }

        public Player player() { return sender instanceof Player p ? p : null; }

        @SuppressWarnings("unchecked")
        public <T> T get(String argName) { return (T) values.get(argName); }

        /** The internal keyword whose localized word or literal name matches the typed text, else null. */
        public String keyword(String typed, String... keywords) {
            if (typed == null) return null;
            String word = typed.trim();
            for (String kw : keywords)
                if (word.equalsIgnoreCase(kw) || word.equalsIgnoreCase(valueName(kw))) return kw;
            return null;
        }

        public String valueName(String keyword) {
            String text = lang == null ? null : lang.find(Lang.locale(sender), "commands." + root + ".values." + keyword);
            return text == null ? keyword : text;
        }
    }
}
