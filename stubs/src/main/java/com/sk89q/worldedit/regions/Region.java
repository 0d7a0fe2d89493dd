// Stand-in for WorldEdit (com.sk89q.worldedit.regions.Region): present as on a server with WorldEdit, but ClipboardFormats knows no format, so no clipboard is ever read.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;

public interface Region extends Iterable<BlockVector3> {
    BlockVector3 getMinimumPoint();
    BlockVector3 getMaximumPoint();
}
