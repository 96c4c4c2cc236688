/* Stand-in for the Bukkit/Paper API type org.bukkit.block.data.BlockData (no registry serves it). */
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;

public interface BlockData {
    boolean isFaceSturdy(BlockFace face, BlockSupport support);
}
