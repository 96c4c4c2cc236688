/* Stand-in for the Vystorm core library: VaultInterface (not served by any registry; written from the plug-in's calls). */
package Vystorm.vystorm_core._integrations.vault;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public interface VaultInterface {
    /** The outcome of a withdrawal or deposit. */
    record Response(boolean successful, double balance, String error) {}

    boolean isEconomyAvailable();
    VaultInterface economySnapshot();
    String economyName();
    String format(double amount);
    boolean has(Player player, double amount);
    Response withdraw(Player player, double amount);
    Response deposit(OfflinePlayer player, double amount);
}
