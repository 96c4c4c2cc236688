/* Stand-in for the Bukkit/Paper API type org.bukkit.Material (no registry serves it). */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STONE, GRASS_BLOCK, DIRT, MAGMA_BLOCK, HAY_BLOCK, OAK_FENCE, CHEST, HOPPER, TNT,
    ARROW, BARRIER, BOOK, PAPER, COMPASS, GOLDEN_HORSE_ARMOR, IRON_HORSE_ARMOR, DIAMOND_HORSE_ARMOR, LEATHER_HORSE_ARMOR,
    GOLD_INGOT, GOLD_NUGGET, GRAY_STAINED_GLASS_PANE, LEAD, LIME_DYE, MILK_BUCKET, NAME_TAG, PLAYER_HEAD, SADDLE,
    WHEAT, APPLE, CARROT, GOLDEN_CARROT, GOLDEN_APPLE, SUGAR, BOW,
    HORSE_SPAWN_EGG, DONKEY_SPAWN_EGG, MULE_SPAWN_EGG, LLAMA_SPAWN_EGG, TRADER_LLAMA_SPAWN_EGG, CAMEL_SPAWN_EGG,
    SKELETON_HORSE_SPAWN_EGG, ZOMBIE_HORSE_SPAWN_EGG, ZOMBIE_SPAWN_EGG;

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }

    public static Material matchMaterial(String name) {
        // A null name gives null in this stub, unlike Bukkit, which throws
        // IllegalArgumentException.
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        n = n.replaceAll("\\s+", "_");
        try { return valueOf(n); } catch (IllegalArgumentException e) { return null; }
    }
}
