// Stand-in for PaperLib (io.papermc.lib.PaperLib): teleports at once, as it does on a server without async teleport.
package io.papermc.lib;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public final class PaperLib {
    private PaperLib() {}

    public static CompletableFuture<Boolean> teleportAsync(Entity entity, Location location) {
        return CompletableFuture.completedFuture(entity.teleport(location));
    }
}
