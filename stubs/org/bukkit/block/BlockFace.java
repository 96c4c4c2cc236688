/* Stand-in for the Bukkit/Paper API type org.bukkit.block.BlockFace (no registry serves it). */
package org.bukkit.block;

public enum BlockFace { NORTH, EAST, SOUTH, WEST, UP, DOWN, SELF }
