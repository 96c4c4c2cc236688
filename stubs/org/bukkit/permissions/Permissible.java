/* Stand-in for the Bukkit/Paper API type org.bukkit.permissions.Permissible (no registry serves it). */
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
