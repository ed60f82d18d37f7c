/*
 * Stand-in for Minecraft's RegistryAccess: the server's registries, by key.
 */
package net.minecraft.core;

import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries;

    public RegistryAccess(Map<ResourceKey<?>, Registry<?>> registries) {
        this.registries = registries;
    }

    /** The registry under that key; throws when there is none. */
    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) {
            throw new NoSuchElementException("Missing registry " + key.location());
        }
        return (Registry<T>) registry;
    }
}
