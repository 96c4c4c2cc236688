/* Stand-in for the Bukkit/Paper API type org.bukkit.block.Block (no registry serves it). */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();
    BlockData getBlockData();
    boolean isEmpty();
}
