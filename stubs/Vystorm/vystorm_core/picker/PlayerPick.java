/* Stand-in for the Vystorm core library: player picker (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.picker;

import Vystorm.vystorm_core.panel.Result;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import org.bukkit.entity.Player;

/** What a player picker offers (online players passing the filter) and what a pick does. */
public final class PlayerPick {
    final String title, subtitle;
    final boolean includeSelf, single;
    final BiPredicate<Player, PickedPlayer> filter;
    final BiFunction<Player, Picks, Result> onPick;

    private PlayerPick(Builder b) {
        title = b.title; subtitle = b.subtitle; includeSelf = b.includeSelf; single = b.single; filter = b.filter; onPick = b.onPick;
    }

    public static Builder builder(String titleRef) { return new Builder(titleRef); }

    public static final class Builder {
        private final String title;
        private String subtitle;
        private boolean includeSelf = true, single;
        private BiPredicate<Player, PickedPlayer> filter = (viewer, candidate) -> true;
        private BiFunction<Player, Picks, Result> onPick = (viewer, picks) -> Result.ok();

        private Builder(String title) { this.title = title; }

        public Builder subtitle(String ref) { subtitle = ref; return this; }
        public Builder includeSelf(boolean include) { includeSelf = include; return this; }
        public Builder filter(BiPredicate<Player, PickedPlayer> rule) { filter = rule; return this; }
        public Builder single() { single = true; return this; }
        public Builder onPick(BiFunction<Player, Picks, Result> then) { onPick = then; return this; }
        public PlayerPick build() { return new PlayerPick(this); }
    }
}
