/* Stand-in for the Bukkit/Paper API type org.bukkit.permissions.ServerOperator (no registry serves it). */
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
}
