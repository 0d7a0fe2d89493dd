// Stand-in for the Bukkit API (org.bukkit.event.vehicle.VehicleDestroyEvent): a vehicle is broken.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;

public class VehicleDestroyEvent extends VehicleEvent {
    private final Entity attacker;

    public VehicleDestroyEvent(Vehicle vehicle, Entity attacker) { super(vehicle); this.attacker = attacker; }

    public Entity getAttacker() { return attacker; }
}
