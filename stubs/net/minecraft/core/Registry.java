/*
 * Stand-in for Minecraft's Registry: the holders of one kind of value, by key.
 */
package net.minecraft.core;

import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final Map<ResourceKey<T>, Holder<T>> entries;

    public Registry(Map<ResourceKey<T>, Holder<T>> entries) {
        this.entries = entries;
    }

    /** The holder under that key; throws when there is none. */
    public Holder<T> getOrThrow(ResourceKey<T> key) {
        Holder<T> holder = entries.get(key);
        if (holder == null) {
            throw new NoSuchElementException("Missing " + key.location());
        }
        return holder;
    }
}
