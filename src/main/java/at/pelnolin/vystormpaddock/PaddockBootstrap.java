/*
 * Acts as the server-facing plugin: without Core it runs LiteMode; with Core it refuses to start
 * unless Core reports at least MIN_CORE,
 * then builds PaddockPlugin and forwards enable and disable to it. Whenever full mode is not
 * active or has no economy, requests for setup.yml are answered with the races-only setup file.
 */
package at.pelnolin.vystormpaddock;

import Vystorm.vystorm_core.CoreApi;

import java.io.InputStream;

import org.bukkit.plugin.java.JavaPlugin;

/** Checks the Core version and delegates to the full plugin. */
public final class PaddockBootstrap extends JavaPlugin {
    static final String MIN_CORE = "0.84.0";

    private Object delegate;
    private Runnable stopFullMode;

    /**
     * Starts as false, so setup requests made before enabling or after disabling get the
     * races-only file.
     */
    private java.util.function.BooleanSupplier setupEconomy = () -> false;

    @Override
    public InputStream getResource(String name) {
        if ("setup.yml".equals(name) && !setupEconomy.getAsBoolean()) {
            return super.getResource("setup-races-only.yml");
        }
        return super.getResource(name);
    }

    public Object fullPlugin() {
        return delegate;
    }

    @Override
    public void onEnable() {
        // Without Vystorm Core only the claim rules run, through LiteMode.
        if (!getServer().getPluginManager().isPluginEnabled("VystormCore")) {
            Claims claims = new Claims(this);
            claims.loadRevocations(this);
            getServer().getPluginManager().registerEvents(new LiteMode(claims,
                    () -> getConfig().getBoolean(Feature.PETS.path, Feature.PETS.defaultOn)
                            && getServer().getPluginManager().isPluginEnabled("VystormPets")), this);
            return;
        }
        if (!CoreApi.atLeast(MIN_CORE)) {
            getLogger().severe("Vystorm Core " + MIN_CORE + " or newer is required; please update Core first.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        PaddockPlugin full = new PaddockPlugin(this);
        delegate = full;
        // Keeps the disable hook so onDisable can run it exactly once and then clear it.
        stopFullMode = full::onDisable;
        setupEconomy = full::hasEconomy;
        full.onEnable();
    }

    @Override
    public void onDisable() {
        // Resets the economy check and drops the delegate before stopping full mode.
        setupEconomy = () -> false;
        delegate = null;
        if (stopFullMode != null) {
            stopFullMode.run();
            stopFullMode = null;
        }
    }
}
