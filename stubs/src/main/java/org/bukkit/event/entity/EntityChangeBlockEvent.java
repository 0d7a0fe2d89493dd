// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityChangeBlockEvent): an entity changes a block.
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class EntityChangeBlockEvent extends EntityEvent {
    private final Block block;
    private final Material to;

    public EntityChangeBlockEvent(Entity entity, Block block, Material to) { super(entity); this.block = block; this.to = to; }

    public Block getBlock() { return block; }
    public Material getTo() { return to; }
}
