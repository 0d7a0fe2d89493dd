// Stand-in for WorldEdit (com.sk89q.worldedit.bukkit.BukkitAdapter): present as on a server with WorldEdit, but ClipboardFormats knows no format, so no clipboard is ever read.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static World adapt(org.bukkit.World world) {
        String name = world.getName();
        return () -> name;
    }
}
