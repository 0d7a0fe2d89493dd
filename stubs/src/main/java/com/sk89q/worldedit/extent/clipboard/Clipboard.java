// Stand-in for WorldEdit (com.sk89q.worldedit.extent.clipboard.Clipboard): present as on a server with WorldEdit, but ClipboardFormats knows no format, so no clipboard is ever read.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BlockState;

public interface Clipboard extends Extent {
    Region getRegion();
    BlockVector3 getOrigin();
    BlockState getBlock(BlockVector3 position);
}
