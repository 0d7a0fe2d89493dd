// Stand-in for the Bukkit API (org.bukkit.event.vehicle.VehicleEvent): something happens to a vehicle.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Every vehicle event is cancellable here, while in Bukkit only some subclasses are and this base
 * class is not.
 */
public abstract class VehicleEvent extends Event implements Cancellable {
    protected final Vehicle vehicle;
    private boolean cancelled;

    protected VehicleEvent(Vehicle vehicle) { this.vehicle = vehicle; }

    public final Vehicle getVehicle() { return vehicle; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
