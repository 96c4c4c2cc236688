/* Stand-in for the Vystorm core library: the economy provider behind vault() (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._integrations.vault;

import Vystorm.vystorm_core.VystormCore;
import Vystorm.vystorm_core._coreMethods.dataStorage.Data;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Balances by player UUID, kept in the core's economy.yml. */
public final class StandInEconomy implements VaultInterface {
    private final VystormCore core;
    private final Map<UUID, Double> balances = new LinkedHashMap<>();

    public StandInEconomy(VystormCore core) { this.core = core; }

    @Override public boolean isEconomyAvailable() { return true; }
    @Override public VaultInterface economySnapshot() { return this; }
    @Override public String economyName() { return "StandInEconomy"; }
    @Override public String format(double amount) { return (amount < 0 ? "-$" : "$") + String.format(Locale.ROOT, "%,.2f", Math.abs(amount)); }
    @Override public boolean has(Player player, double amount) { return balance(player.getUniqueId()) >= amount; }

    public synchronized double balance(UUID player) { return balances.getOrDefault(player, 0.0); }

    @Override
    public synchronized Response withdraw(Player player, double amount) {
        double balance = balance(player.getUniqueId());
        if (amount < 0 || Double.isNaN(amount)) return new Response(false, balance, "Cannot withdraw a negative amount");
        if (balance < amount) return new Response(false, balance, "Insufficient funds");
        return set(player.getUniqueId(), balance - amount);
    }

    @Override
    public synchronized Response deposit(OfflinePlayer player, double amount) {
        double balance = balance(player.getUniqueId());
        if (amount < 0 || Double.isNaN(amount)) return new Response(false, balance, "Cannot deposit a negative amount");
        return set(player.getUniqueId(), balance + amount);
    }

    /** Sets a balance and saves; the response fails when the file cannot be written. */
    public synchronized Response set(UUID player, double amount) {
        Double before = balances.put(player, amount);
        Map<String, Object> out = new LinkedHashMap<>();
        balances.forEach((id, value) -> out.put(id.toString(), value));
        try {
            Data.writeYaml(core.dataPath("economy.yml"), out);
            return new Response(true, amount, null);
        } catch (IOException e) {
            if (before == null) balances.remove(player); else balances.put(player, before);
            core.getLogger().log(Level.WARNING, "Balances not saved", e);
            return new Response(false, before == null ? 0 : before, "Balances could not be saved");
        }
    }

    public synchronized void load() {
        balances.clear();
        Data.readYaml(core.dataPath("economy.yml")).forEach((id, value) -> {
            try {
                if (value instanceof Number n) balances.put(UUID.fromString(id), n.doubleValue());
            } catch (IllegalArgumentException badId) {
                core.getLogger().warning("economy.yml: skipped bad player id " + id);
            }
        });
    }
}
