/* Stand-in for the Bukkit/Paper API type org.bukkit.GameMode (no registry serves it). */
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
