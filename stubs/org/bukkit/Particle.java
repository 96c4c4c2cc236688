/* Stand-in for the Bukkit/Paper API type org.bukkit.Particle (no registry serves it). */
package org.bukkit;

public enum Particle { END_ROD, FIREWORK, CLOUD }
