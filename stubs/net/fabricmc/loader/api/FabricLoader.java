/*
 * Stand-in for the Fabric loader's FabricLoader: gives the config folder, "config" under the run
 * directory unless the system property fabric.configDir points elsewhere, created if missing.
 */
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    /** The one loader. */
    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The folder mods keep their config in. */
    public Path getConfigDir() {
        Path dir = Path.of(System.getProperty("fabric.configDir", "config"));
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
