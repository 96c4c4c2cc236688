/* Stand-in for the Vystorm core library: VystormCore, the core plug-in (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.Placeholders;
import Vystorm.vystorm_core._coreMethods.dataStorage.Data;
import Vystorm.vystorm_core._coreMethods.eventRegulator.Priority;
import Vystorm.vystorm_core._integrations.vault.StandInEconomy;
import Vystorm.vystorm_core._uiMethods.autoGui.CoreGui;
import Vystorm.vystorm_core._uiMethods.dialog.Dialogs;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core._uiMethods.settings.Settings;
import Vystorm.vystorm_core.commands.Commands;
import Vystorm.vystorm_core.compat.PlatformCompat;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.lang.LangService;
import Vystorm.vystorm_core.region.Area;
import Vystorm.vystorm_core.schedule.Tasks;
import java.nio.file.Path;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class VystormCore extends JavaPlugin implements API {
    private final String version;
    private final boolean panels, dialogs;
    private final PlatformCompat compat = new PlatformCompat();
    private final LangService lang = new LangService();
    private final Data data = new Data();
    private final Priority priority = new Priority();
    private final Settings settings = new Settings();
    private final Commands commands = new Commands(this);
    private final Tasks tasks = new Tasks();
    private final Placeholders placeholders = new Placeholders();
    private final Parties parties = new Parties();
    private final Admin admin = new Admin(this);
    private final Messages messages = new Messages(this);
    private final Area area = new Area(this);
    private final StandInEconomy vault;
    private CoreGui gui;
    private Dialogs dialogUi;

    public VystormCore(String version, boolean economy, boolean panels, boolean dialogs) {
        this.version = version;
        this.panels = panels;
        this.dialogs = dialogs;
        this.vault = economy ? new StandInEconomy(this) : null;
    }

    public String version() { return version; }
    public boolean panelsEnabled() { return panels; }
    public boolean dialogsEnabled() { return dialogs; }
    public Path dataPath(String file) { return getDataFolder().toPath().resolve(file); }

    /** The Lang registered for a plug-in, or null. */
    public static Lang langOf(Plugin plugin) { return plugin == null ? null : LangService.of(plugin.getName()); }

    @Override
    public void onEnable() {
        if (vault != null) vault.load();
        messages.inbox().load();
        area.flags().load();
        Listener listener = new Listener() {};
        getServer().getPluginManager().registerEvent(PlayerJoinEvent.class, listener, EventPriority.MONITOR,
                (l, e) -> { if (e instanceof PlayerJoinEvent join) messages.inbox().deliver(join.getPlayer()); }, this, false);
        getServer().getPluginManager().registerEvent(PluginDisableEvent.class, listener, EventPriority.MONITOR,
                (l, e) -> { if (e instanceof PluginDisableEvent off) forget(off.getPlugin()); }, this, false);
        CoreApi.set(this);
    }

    @Override
    public void onDisable() {
        if (CoreApi.current() == this) CoreApi.set(null);
    }

    /** Drops what a disabled plug-in registered with the core. */
    private void forget(Plugin plugin) {
        if (plugin == this) return;
        commands.drop(plugin);
        tasks.drop(plugin);
    }

    @Override public PlatformCompat compat() { return compat; }

    @Override
    public synchronized CoreGui gui() {
        if (gui == null) gui = new CoreGui(this);
        return gui;
    }

    @Override
    public synchronized Dialogs dialogs() {
        if (!dialogs) throw new UnsupportedOperationException("Dialogs are not available in this core");
        if (dialogUi == null) dialogUi = new Dialogs(this);
        return dialogUi;
    }

    @Override public Placeholders placeholders() { return placeholders; }
    @Override public StandInEconomy vault() { return vault; }

    /** The tutorial entry in the main menu lists the plug-in's commands the player may use. */
    @Override
    public void registerTutorial(Plugin plugin) {
        gui().registerMenu(plugin, "tutorial", plugin.getName() + " tutorial", Material.BOOK, p -> true,
                p -> {
                    p.sendMessage(Component.text(plugin.getName() + " tutorial: the commands you can use"));
                    for (String line : commands.help(plugin, p)) p.sendMessage(Component.text(line));
                },
                MenuCategory.COMMUNITY.group(), "Learn the commands of " + plugin.getName());
    }

    @Override public Admin admin() { return admin; }
    @Override public LangService lang() { return lang; }
    @Override public Data data() { return data; }
    @Override public Priority priority() { return priority; }
    @Override public Settings settings() { return settings; }
    @Override public Commands command() { return commands; }
    @Override public Messages message() { return messages; }
    @Override public Tasks tasks() { return tasks; }
    @Override public Area area() { return area; }
    @Override public Parties parties() { return parties; }
}
