/* Stand-in for the Vystorm core library: panel UI (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/** A registered panel: title, access rule, render callback, fallbacks and an optional main-menu entry. */
public final class PanelSpec {
    final String title;
    final boolean dialogFallback;
    final Predicate<Player> access;
    final Function<PanelContext, Panel> render;
    final Consumer<Player> fallback;
    final BiConsumer<Player, PanelContext> contextFallback;
    final MenuCategory category;
    final String description;

    private PanelSpec(Builder b) {
        title = b.title; dialogFallback = b.dialogFallback; access = b.access; render = b.render; fallback = b.fallback;
        contextFallback = b.contextFallback; category = b.category; description = b.description;
    }

    public static Builder builder(String titleRef) { return new Builder(titleRef); }

    boolean hasFallback() { return fallback != null || contextFallback != null; }

    public static final class Builder {
        private final String title;
        private boolean dialogFallback;
        private Predicate<Player> access = p -> true;
        private Function<PanelContext, Panel> render;
        private Consumer<Player> fallback;
        private BiConsumer<Player, PanelContext> contextFallback;
        private MenuCategory category;
        private String description;

        private Builder(String title) { this.title = title; }

        /** true: on a core without dialogs the fallback is shown instead of the panel. */
        public Builder dialogFallback(boolean use) { dialogFallback = use; return this; }
        public Builder access(Predicate<Player> rule) { access = rule; return this; }
        public Builder render(Function<PanelContext, Panel> view) { render = view; return this; }
        public Builder fallback(Consumer<Player> open) { fallback = open; return this; }
        public Builder contextFallback(BiConsumer<Player, PanelContext> open) { contextFallback = open; return this; }
        /** Lists the panel in the main menu; the icon dresses the in-game slot, the text menu shows titles only. */
        public Builder menu(MenuCategory group, Material icon, String descRef) { category = group; description = descRef; return this; }
        public PanelSpec build() {
            if (render == null) throw new IllegalStateException("A panel needs a render callback");
            return new PanelSpec(this);
        }
    }
}
