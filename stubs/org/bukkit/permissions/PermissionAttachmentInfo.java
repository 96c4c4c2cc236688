/* Stand-in for the Bukkit/Paper API type org.bukkit.permissions.PermissionAttachmentInfo (no registry serves it). */
package org.bukkit.permissions;

public class PermissionAttachmentInfo {
    private final String permission;
    private final boolean value;
    public PermissionAttachmentInfo(Permissible permissible, String permission, boolean value) {
        this.permission = permission; this.value = value;
    }
    public String getPermission() { return permission; }
    public boolean getValue() { return value; }
}
