/* Stand-in for the server console behind org.bukkit.command.ConsoleCommandSender. */
package standin.server;

import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class StandInConsoleSender implements ConsoleCommandSender {
    private final StandInServer server;
    private final Perms perms = new Perms();

    StandInConsoleSender(StandInServer server) { this.server = server; }

    @Override public void sendMessage(String message) { Out.message("[console] ", message); }
    @Override public void sendMessage(Component message) { Out.message("[console] ", message); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public Server getServer() { return server; }
    @Override public boolean isOp() { return true; }
    @Override public boolean hasPermission(String name) { return perms.has(name, true); }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return perms.infos(this, true); }
}
