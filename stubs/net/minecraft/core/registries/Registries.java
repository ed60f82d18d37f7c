/*
 * Stand-in for Minecraft's Registries: the key of the world clock registry.
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.clock.WorldClock;

public final class Registries {
    private Registries() {}

    public static final ResourceKey<Registry<WorldClock>> WORLD_CLOCK = new ResourceKey<>("minecraft:world_clock");
}
