// Stand-in for the Bukkit API (org.bukkit.event.vehicle.VehicleDamageEvent): a vehicle is hit.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;

public class VehicleDamageEvent extends VehicleEvent {
    private final Entity attacker;

    public VehicleDamageEvent(Vehicle vehicle, Entity attacker) { super(vehicle); this.attacker = attacker; }

    public Entity getAttacker() { return attacker; }
}
