/* Stand-in for the Bukkit/Paper API type org.bukkit.Sound (no registry serves it). */
package org.bukkit;

public enum Sound {
    ENTITY_HORSE_ANGRY, BLOCK_NOTE_BLOCK_BELL, UI_TOAST_CHALLENGE_COMPLETE, ENTITY_FIREWORK_ROCKET_LARGE_BLAST,
    ITEM_GOAT_HORN_SOUND_0, ENTITY_HORSE_GALLOP, ENTITY_HORSE_AMBIENT
}
