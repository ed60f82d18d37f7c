/*
 * Stand-in for the Open-Meteo geocoding and forecast APIs, on the JDK's own HTTP server bound to
 * this machine only. GET /v1/search?name=&count= lists the places of that name from a places file
 * (tab-separated, with a header row); GET /v1/forecast?latitude=&longitude= gives the nearest
 * place's current conditions, read from the file at each request, and that day's sunrise and
 * sunset from the sunrise equation, in the place's timezone. Any other path answers 404.
 * Run: java standin.OpenMeteoStandIn [PORT [PLACES]] (port 0 picks a free one).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OpenMeteoStandIn {
    /** Local date and time to the minute, as the forecast API writes them. */
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
    /** The text fields a search result carries. */
    private static final String[] TEXT_FIELDS = {"name", "admin1", "admin2", "country", "country_code", "timezone"};

    private final HttpServer server;
    private final Path places;

    /** Starts serving on the loopback address; port 0 picks a free port. */
    public OpenMeteoStandIn(int port, Path places) throws IOException {
        this.places = places;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        OpenMeteoStandIn standIn = new OpenMeteoStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Path.of(args.length > 1 ? args[1] : "stubs/places.tsv"));
        System.out.println("Open-Meteo stand-in on http://127.0.0.1:" + standIn.port());
    }

    /** The port it listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops serving. */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject body;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            switch (exchange.getRequestURI().getPath()) {
                case "/v1/search" -> body = search(query.getOrDefault("name", ""),
                        Integer.parseInt(query.getOrDefault("count", "10")));
                case "/v1/forecast" -> body = forecast(Double.parseDouble(query.get("latitude")),
                        Double.parseDouble(query.get("longitude")));
                default -> {
                    status = 404;
                    body = error("Not found");
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            body = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(String reason) {
        JsonObject body = new JsonObject();
        body.addProperty("error", true);
        body.addProperty("reason", reason);
        return body;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** Every place in the file, each a map from the header's column names to its values. */
    private List<Map<String, String>> places() {
        try {
            List<String> lines = Files.readAllLines(places, StandardCharsets.UTF_8);
            String[] header = lines.get(0).split("\t");
            List<Map<String, String>> result = new ArrayList<>();
            for (String line : lines.subList(1, lines.size())) {
                String[] values = line.split("\t", -1);
                if (values.length < header.length) {
                    continue;
                }
                Map<String, String> place = new HashMap<>();
                for (int i = 0; i < header.length; i++) {
                    place.put(header[i], values[i].strip());
                }
                result.add(place);
            }
            return result;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + places, e);
        }
    }

    private JsonObject search(String name, int count) {
        JsonArray results = new JsonArray();
        for (Map<String, String> place : places()) {
            if (results.size() < count && place.get("name").equalsIgnoreCase(name.strip())) {
                JsonObject result = new JsonObject();
                for (String field : TEXT_FIELDS) {
                    if (!place.get(field).isEmpty()) {
                        result.addProperty(field, place.get(field));
                    }
                }
                result.addProperty("latitude", number(place, "latitude"));
                result.addProperty("longitude", number(place, "longitude"));
                results.add(result);
            }
        }
        JsonObject body = new JsonObject();
        if (!results.isEmpty()) {
            body.add("results", results);
        }
        return body;
    }

    private JsonObject forecast(double latitude, double longitude) {
        Map<String, String> place = places().stream()
                .min(Comparator.comparingDouble(p -> Math.hypot(number(p, "latitude") - latitude,
                        number(p, "longitude") - longitude)))
                .orElseThrow(() -> new IllegalStateException("No places"));
        ZoneId zone = ZoneId.of(place.get("timezone"));
        ZonedDateTime now = ZonedDateTime.now(zone);

        JsonObject current = new JsonObject();
        current.addProperty("time", now.format(MINUTE));
        current.addProperty("temperature_2m", number(place, "temperature_2m"));
        current.addProperty("apparent_temperature", number(place, "apparent_temperature"));
        current.addProperty("weather_code", Integer.parseInt(place.get("weather_code")));
        current.addProperty("wind_speed_10m", number(place, "wind_speed_10m"));

        double[] sun = sunriseSunset(now.toLocalDate(), number(place, "latitude"), number(place, "longitude"));
        JsonObject daily = new JsonObject();
        daily.add("sunrise", array(julianToLocal(sun[0], zone)));
        daily.add("sunset", array(julianToLocal(sun[1], zone)));

        JsonObject body = new JsonObject();
        body.add("current", current);
        body.add("daily", daily);
        return body;
    }

    private static double number(Map<String, String> place, String field) {
        return Double.parseDouble(place.get(field));
    }

    private static JsonArray array(String value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    /**
     * Sunrise and sunset as Julian dates for a day and place, from the sunrise equation: mean
     * anomaly, equation of the centre, ecliptic longitude, solar transit, declination and hour
     * angle, with -0.833 degrees for refraction and the sun's disc. Where the sun stays up or down
     * all day, the hour angle is clamped, so sunrise and sunset meet or span the whole day.
     */
    static double[] sunriseSunset(LocalDate day, double latitude, double longitude) {
        // Days since noon on 2000-01-01, at the mean solar noon of that longitude.
        double meanNoon = day.toEpochDay() - 10957 + 0.0008 - longitude / 360.0;
        double anomaly = Math.toRadians((357.5291 + 0.98560028 * meanNoon) % 360.0);
        double centre = 1.9148 * Math.sin(anomaly) + 0.02 * Math.sin(2 * anomaly) + 0.0003 * Math.sin(3 * anomaly);
        double eclipticLongitude = Math.toRadians((Math.toDegrees(anomaly) + centre + 180.0 + 102.9372) % 360.0);
        double transit = 2451545.0 + meanNoon + 0.0053 * Math.sin(anomaly) - 0.0069 * Math.sin(2 * eclipticLongitude);
        double declination = Math.asin(Math.sin(eclipticLongitude) * Math.sin(Math.toRadians(23.4397)));
        double phi = Math.toRadians(latitude);
        double cosHourAngle = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(declination))
                / (Math.cos(phi) * Math.cos(declination));
        double hourAngle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cosHourAngle))));
        return new double[] {transit - hourAngle / 360.0, transit + hourAngle / 360.0};
    }

    private static String julianToLocal(double julianDate, ZoneId zone) {
        long epochMillis = Math.round((julianDate - 2440587.5) * 86_400_000.0);
        return Instant.ofEpochMilli(epochMillis).atZone(zone).format(MINUTE);
    }
}
