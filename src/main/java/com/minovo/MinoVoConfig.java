/*
 * Holds the city, location and feature toggles in one shared, mutable INSTANCE, which is read from
 * and written to minovo.json in the loader's config directory as pretty-printed Gson. load swaps
 * in a new object rather than updating fields, so a reference kept from before load still shows
 * the old values.
 */
package com.minovo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class MinoVoConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static MinoVoConfig INSTANCE = new MinoVoConfig();

    public String city = "";
    public String region = "";
    public String country = "";
    public String timezone = "";
    public double latitude;
    public double longitude;

    public boolean enabled = true;
    public boolean syncTime = true;
    public boolean syncWeather = true;
    public boolean hud = true;
    public boolean announce = true;

    /**
     * A city counts as set only when both the name and the timezone are non-empty; the coordinates
     * are not checked.
     */
    public boolean hasCity() {
        return !city.isEmpty() && !timezone.isEmpty();
    }

    public String title() {
        return city;
    }

    public String fullName() {
        StringBuilder sb = new StringBuilder(city);
        // The region is dropped when it is empty or equal to the city, so city Paris, region
        // Paris, country France gives "Paris, France".
        if (!region.isEmpty() && !region.equals(city)) {
            sb.append(", ").append(region);
        }
        if (!country.isEmpty()) {
            sb.append(", ").append(country);
        }
        return sb.toString();
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("minovo.json");
    }

    public static void load() {
        try {
            Path p = path();
            // A missing file, a null parse result or any read or parse exception leaves the
            // current INSTANCE in place.
            if (Files.exists(p)) {
                MinoVoConfig c = GSON.fromJson(Files.readString(p), MinoVoConfig.class);
                if (c != null) INSTANCE = c;
            }
        } catch (Exception e) {
            MinoVo.LOGGER.warn("Could not read minovo.json, using defaults", e);
        }
    }

    public static void save() {
        try {
            Files.writeString(path(), GSON.toJson(INSTANCE));
        } catch (IOException e) {
            MinoVo.LOGGER.warn("Could not save minovo.json", e);
        }
    }
}
