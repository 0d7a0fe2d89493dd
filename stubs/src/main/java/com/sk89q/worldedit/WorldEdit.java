// Stand-in for WorldEdit (com.sk89q.worldedit.WorldEdit): present as on a server with WorldEdit, but ClipboardFormats knows no format, so no clipboard is ever read.
package com.sk89q.worldedit;

import com.sk89q.worldedit.world.World;

public final class WorldEdit {
    private static final WorldEdit INSTANCE = new WorldEdit();

    private WorldEdit() {}

    public static WorldEdit getInstance() { return INSTANCE; }

    public EditSession newEditSession(World world) { return new EditSession(world); }
}
