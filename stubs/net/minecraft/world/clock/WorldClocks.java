/*
 * Stand-in for Minecraft's WorldClocks: the key of the overworld's clock.
 */
package net.minecraft.world.clock;

import net.minecraft.resources.ResourceKey;

public final class WorldClocks {
    private WorldClocks() {}

    public static final ResourceKey<WorldClock> OVERWORLD = new ResourceKey<>("minecraft:overworld");
}
