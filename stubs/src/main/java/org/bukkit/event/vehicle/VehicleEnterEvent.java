// Stand-in for the Bukkit API (org.bukkit.event.vehicle.VehicleEnterEvent): an entity gets into a vehicle.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;

public class VehicleEnterEvent extends VehicleEvent {
    private final Entity entered;

    public VehicleEnterEvent(Vehicle vehicle, Entity entered) { super(vehicle); this.entered = entered; }

    public Entity getEntered() { return entered; }
}
