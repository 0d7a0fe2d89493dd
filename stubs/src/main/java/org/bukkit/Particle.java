// Stand-in for the Bukkit API (org.bukkit.Particle): the particles the plug-in shows.
package org.bukkit;

public enum Particle { CRIT, FIREWORKS_SPARK, HEART, SONIC_BOOM, PORTAL, CLOUD, VILLAGER_HAPPY, END_ROD, FLAME, SMOKE_NORMAL }
