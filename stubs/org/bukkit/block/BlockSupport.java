/* Stand-in for the Bukkit/Paper API type org.bukkit.block.BlockSupport (no registry serves it). */
package org.bukkit.block;

public enum BlockSupport { FULL, CENTER, RIGID }
