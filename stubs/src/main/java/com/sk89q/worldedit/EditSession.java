// Stand-in for WorldEdit (com.sk89q.worldedit.EditSession): present as on a server with WorldEdit, but ClipboardFormats knows no format, so no clipboard is ever read.
package com.sk89q.worldedit;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.world.World;

public class EditSession implements Extent, AutoCloseable {
    private final World world;

    EditSession(World world) { this.world = world; }

    public World getWorld() { return world; }

    @Override
    public void close() {}
}
