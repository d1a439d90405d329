// Replacement for Google's Time Zone web service, which can't be reached here: answers
// /maps/api/timezone/json?location=LAT,LON&timestamp=SECONDS&key=KEY with the zone whose reference
// point in the machine's tzdata zone table (zone1970.tab) lies nearest to the location.
// Run: java stubs/servers/TimezoneServer.java [port]   (default 8091; port 0 picks a free one)
// Not part of the app's build (pom.xml excludes stubs/servers).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class TimezoneServer {

    private static final String ZONE_TABLE = "/usr/share/zoneinfo/zone1970.tab";

    /** A zone with its reference point in degrees. */
    static class Zone {
        final String id;
        final double latitude, longitude;

        Zone(String id, double latitude, double longitude) {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public static void main(String[] args) throws IOException {
        List<Zone> zones = zones(Files.readAllLines(Paths.get(ZONE_TABLE)));
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/maps/api/timezone/json", exchange -> answer(exchange, zones));
        server.start();
        System.out.println("TimezoneServer listening on port " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void answer(HttpExchange exchange, List<Zone> zones) throws IOException {
        String json;
        try {
            // Only location is read, so key and timestamp are never checked, while Google's
            // service answers REQUEST_DENIED for a missing or bad key and uses the timestamp to
            // work out daylight-saving offsets.
            String[] location = parameter(exchange.getRequestURI().getRawQuery(), "location").split(",");
            Zone zone = nearest(zones, Double.parseDouble(location[0]), Double.parseDouble(location[1]));
            // Only status and timeZoneId are sent, while Google's Time Zone API also returns
            // rawOffset, dstOffset and timeZoneName, so a client that reads those finds nothing.
            json = "{\"status\":\"OK\",\"timeZoneId\":\"" + zone.id + "\"}";
        } catch (RuntimeException e) {
            json = "{\"status\":\"INVALID_REQUEST\"}";
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&"))
            if (pair.startsWith(name + "="))
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        throw new IllegalArgumentException("no " + name);
    }

    /** The table's lines: country codes, coordinates (±DDMM[SS]±DDDMM[SS]), zone id, comment. */
    static List<Zone> zones(List<String> table) {
        List<Zone> zones = new ArrayList<>();
        for (String line : table) {
            if (line.startsWith("#") || line.isBlank())
                continue;
            String[] fields = line.split("\t");
            String coordinates = fields[1];
            int split = Math.max(coordinates.lastIndexOf('+'), coordinates.lastIndexOf('-'));
            zones.add(new Zone(fields[2], degrees(coordinates.substring(0, split), 2), degrees(coordinates.substring(split), 3)));
        }
        return zones;
    }

    private static double degrees(String value, int degreeDigits) {
        double sign = value.charAt(0) == '-' ? -1 : 1;
        String digits = value.substring(1);
        double result = Integer.parseInt(digits.substring(0, degreeDigits))
                + Integer.parseInt(digits.substring(degreeDigits, degreeDigits + 2)) / 60.0;
        if (digits.length() > degreeDigits + 2)
            result += Integer.parseInt(digits.substring(degreeDigits + 2)) / 3600.0;
        return sign * result;
    }

    static Zone nearest(List<Zone> zones, double latitude, double longitude) {
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180)
            throw new IllegalArgumentException("location out of range");
        Zone best = null;
        double closest = Double.MAX_VALUE;
        for (Zone zone : zones) {
            double dLat = Math.toRadians(zone.latitude - latitude), dLon = Math.toRadians(zone.longitude - longitude);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude))
                    * Math.cos(Math.toRadians(zone.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
            if (a < closest) {
                closest = a;
                best = zone;
            }
        }
        return best;
    }
}
