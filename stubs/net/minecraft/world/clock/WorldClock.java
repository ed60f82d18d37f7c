/*
 * Stand-in for Minecraft's WorldClock: a dimension's clock, kept in the world clock registry.
 */
package net.minecraft.world.clock;

public class WorldClock {}
