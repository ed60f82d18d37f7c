/*
 * Stand-in for the Fabric loader's ModInitializer: the main entrypoint that the host creates from
 * fabric.mod.json and starts once.
 */
package net.fabricmc.api;

/** A mod's main entrypoint. */
public interface ModInitializer {
    /** Called once when the mod is loaded. */
    void onInitialize();
}
