/*
 * Resolves a free-text place query to coordinates and a timezone through the Open-Meteo geocoding
 * API, and fetches current conditions for a coordinate pair from its forecast API. find splits the
 * query and calls search. search makes one HTTP GET through get and returns the first result that
 * passes matches. weather makes one forecast request and hands the JSON to Weather.parse. Both
 * public methods run on the common async pool and return a CompletableFuture: a checked failure
 * completes it exceptionally, and a place that can't be found completes it with null.
 */
package com.minovo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Geocoding and weather via Open-Meteo. Turns "Manchester, UK" into coordinates and a timezone.
 */
public final class Geo {
    private Geo() {}

    /**
     * One client serves every request. The 8-second limit covers connecting only; get adds a
     * 10-second limit on each whole request.
     */
    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    /** The result of a successful lookup. */
    public record City(
            String name,
            String region,
            String country,
            double lat,
            double lon,
            String timezone) {}

    // The query is split into a city name and a qualifier; only the name is searched, and the
    // results are filtered on the qualifier in code.
    /** Common country names mapped to ISO country codes. */
    private static final Map<String, String> ALIASES = Map.of(
            "uk", "gb",
            "usa", "us",
            "america", "us",
            "u.s.", "us",
            "u.k.", "gb",
            "britain", "gb",
            "great britain", "gb",
            "emirates", "ae",
            "uae", "ae");

    /** GET a URL and return its JSON body. */
    private static JsonObject get(String url) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("User-Agent", "MinoVo-Minecraft-Mod")
                .GET()
                .build();
        HttpResponse<String> res = HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any status other than 200 becomes an IOException holding the code, so a player may later
        // see a message such as "HTTP 429".
        if (res.statusCode() != 200) {
            throw new IOException("HTTP " + res.statusCode());
        }
        // The body must be a JSON object; an array or malformed text makes the parser throw
        // instead.
        return JsonParser.parseString(res.body()).getAsJsonObject();
    }

    /**
     * Encodes as UTF-8 form data, so spaces become '+' and commas become '%2C'.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Find the first place whose country or region matches the qualifier. Runs asynchronously. */
    public static CompletableFuture<City> find(String input) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String q = input.trim();
                String name = q;
                String qualifier = "";
                // Only the last comma splits: "Springfield, Illinois, US" gives the name
                // "Springfield, Illinois" and the qualifier "US". A comma at index 0 is not
                // treated as a separator, so ",UK" is searched whole.
                int comma = q.lastIndexOf(',');
                if (comma > 0) {
                    name = q.substring(0, comma).trim();
                    qualifier = q.substring(comma + 1).trim();
                }

                City c = search(name, qualifier);
                // With no comma, try "Manchester UK" as "Manchester, UK" once.
                if (c == null && comma < 0 && q.contains(" ")) {
                    // The split is at the last space, so "New York USA" is retried as the name
                    // "New York" with the qualifier "USA", which the alias map turns into "us".
                    int sp = q.lastIndexOf(' ');
                    c = search(q.substring(0, sp).trim(), q.substring(sp + 1).trim());
                }
                // Null means nothing matched, and the future completes normally with it rather
                // than as an error.
                return c;
            } catch (Exception e) {
                // Checked failures are wrapped so they can leave the lambda; the future then
                // completes exceptionally.
                throw new RuntimeException(e);
            }
        });
    }

    private static City search(String name, String qualifier) throws IOException, InterruptedException {
        // An empty name, such as from an all-blank query, returns null without making a request.
        if (name.isEmpty()) {
            return null;
        }

        // Up to 20 candidates are requested because the qualifier is applied afterwards in code,
        // and the wanted place may not be the top hit.
        JsonObject json = get(System.getProperty("minovo.searchUrl", "https://geocoding-api.open-meteo.com/v1/search")
                + "?count=20&language=en&name=" + enc(name));
        if (!json.has("results")) {
            return null;
        }

        String qual = qualifier.toLowerCase(Locale.ROOT);
        // Aliases are looked up after lowercasing, so "UK" and "Uk" both become "gb"; an unknown
        // qualifier passes through unchanged.
        qual = ALIASES.getOrDefault(qual, qual);

        JsonArray results = json.getAsJsonArray("results");
        // Results are taken in API order, and the first one that passes both checks wins.
        for (JsonElement el : results) {
            JsonObject r = el.getAsJsonObject();
            if (!qual.isEmpty() && !matches(r, qual)) {
                continue;
            }
            // Entries without a timezone are skipped, since the clock sync needs one.
            if (!r.has("timezone")) {
                continue;
            }
            return new City(
                    str(r, "name"),
                    str(r, "admin1"),
                    str(r, "country"),
                    r.get("latitude").getAsDouble(),
                    r.get("longitude").getAsDouble(),
                    r.get("timezone").getAsString());
        }
        return null;
    }

    /**
     * The country code must match exactly, but the country and both admin names need only start
     * with the qualifier, so "Mass" matches "Massachusetts" while "us" doesn't match "Australia".
     */
    private static boolean matches(JsonObject r, String qual) {
        return str(r, "country_code").toLowerCase(Locale.ROOT).equals(qual)
                || str(r, "country").toLowerCase(Locale.ROOT).startsWith(qual)
                || str(r, "admin1").toLowerCase(Locale.ROOT).startsWith(qual)
                || str(r, "admin2").toLowerCase(Locale.ROOT).startsWith(qual);
    }

    private static String str(JsonObject o, String key) {
        // Missing keys and JSON nulls both read as an empty string, so matches and the City text
        // fields never see null.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** Fetch current weather for a location. Runs asynchronously. */
    public static CompletableFuture<Weather> weather(double lat, double lon) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // timezone=auto returns daily sunrise/sunset as local times.
                JsonObject json = get(System.getProperty("minovo.forecastUrl", "https://api.open-meteo.com/v1/forecast")
                        + "?latitude=" + lat + "&longitude=" + lon
                        + "&current=temperature_2m,apparent_temperature,weather_code,wind_speed_10m"
                        + "&daily=sunrise,sunset&timezone=auto&forecast_days=1");
                // The current wall-clock time is passed in with the JSON; MinoVo's staleness
                // check later reads fetchedAt from the result.
                return Weather.parse(json, System.currentTimeMillis());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
