package servers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google's maps web services (maps.googleapis.com): place text search and geocoding,
 * answered in Google's JSON shape. Places are computed, not looked up: a text search puts places
 * named after the query at positions derived from it, and a reverse geocode names the place at the
 * coordinates (country from its bounding box, town, road and number from the position).
 */
public class GoogleMaps implements StubServer.Service {

    /** Countries by bounding box {south, north, west, east}; the first that holds a point wins. */
    private static final Object[][] COUNTRIES = {
        { "TW", "Taiwan", new double[] { 21.8, 25.4, 119.3, 122.1 } },
        { "JP", "Japan", new double[] { 24.0, 45.6, 122.9, 146.0 } },
        { "KR", "South Korea", new double[] { 33.0, 38.7, 124.5, 130.0 } },
        { "CN", "China", new double[] { 18.0, 53.6, 73.5, 134.8 } },
        { "US", "United States", new double[] { 24.5, 49.4, -125.0, -66.9 } },
        { "GB", "United Kingdom", new double[] { 49.9, 60.9, -8.7, 1.8 } },
    };

    private static final String[] SYLLABLES = { "an", "be", "chi", "da", "en", "fu", "ho", "ka", "lin", "mei",
        "nan", "po", "ren", "shi", "ta", "wu", "ya", "zh" };

    /** The queries asked, for tests to look at. */
    public final List<String> requests = new ArrayList<>();

    @Override
    public synchronized StubServer.Response handle(StubServer.Request request) {
        requests.add(request.path + "?" + request.query);
        List<Object> results = new ArrayList<>();
        if (request.path.equals("/maps/api/place/textsearch/json")) {
            String query = request.query.getOrDefault("query", "").trim();
            for (int i = 0; i < 3 && !query.isEmpty(); i++) {
                double[] at = positionOf(query + "#" + i);
                Map<String, Object> place = place(at[0], at[1]);
                if (place != null) {
                    place.put("name", i == 0 ? query : query + " - " + town(at[0], at[1]));
                    results.add(place);
                }
            }
        } else if (request.path.equals("/maps/api/geocode/json")) {
            String latlng = request.query.get("latlng");
            String address = request.query.getOrDefault("address", "").trim();
            double[] at = null;
            if (latlng != null && latlng.contains(",")) {
                String[] parts = latlng.split(",");
                at = new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
            } else if (!address.isEmpty()) {
                at = positionOf(address + "#0");
            }
            Map<String, Object> place = at == null ? null : place(at[0], at[1]);
            if (place != null)
                results.add(place);
        } else {
            return StubServer.Response.json(404, Json.obj("results", results, "status", "INVALID_REQUEST"));
        }
        return StubServer.Response.json(Json.obj("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    /** A position in Taiwan's land area derived from the text. */
    static double[] positionOf(String text) {
        UUID h = UUID.nameUUIDFromBytes(text.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        double lat = 22.6 + Math.floorMod(h.getMostSignificantBits(), 1000000) / 1e6 * 2.4;
        double lng = 120.3 + Math.floorMod(h.getLeastSignificantBits(), 1000000) / 1e6 * 1.3;
        return new double[] { Math.round(lat * 1e6) / 1e6, Math.round(lng * 1e6) / 1e6 };
    }

    /** The geocode result for a position, or null at sea (no country holds it). */
    static Map<String, Object> place(double lat, double lng) {
        Object[] country = null;
        for (Object[] c : COUNTRIES) {
            double[] box = (double[]) c[2];
            if (lat >= box[0] && lat <= box[1] && lng >= box[2] && lng <= box[3]) {
                country = c;
                break;
            }
        }
        if (country == null)
            return null;
        String number = Integer.toString(1 + (int) Math.abs(Math.round(lat * 1e4) * 7 + Math.round(lng * 1e4) * 3) % 300);
        String road = name(Math.round(lat * 100) * 31 + Math.round(lng * 1000)) + " Road";
        String town = town(lat, lng);
        String area = name(Math.round(Math.floor(lat)) * 97 + Math.round(Math.floor(lng))) + " County";
        List<Object> components = new ArrayList<>();
        components.add(component(number, number, "street_number"));
        components.add(component(road, road, "route"));
        components.add(component(town, town, "locality", "political"));
        components.add(component(area, area, "administrative_area_level_1", "political"));
        components.add(component((String) country[1], (String) country[0], "country", "political"));
        return Json.obj(
                "address_components", components,
                "formatted_address", number + " " + road + ", " + town + ", " + area + ", " + country[1],
                "geometry", Json.obj("location", Json.obj("lat", lat, "lng", lng), "location_type", "ROOFTOP"),
                "place_id", "stub-" + Math.round(lat * 1e6) + "-" + Math.round(lng * 1e6),
                "types", List.of("street_address"));
    }

    static String town(double lat, double lng) {
        return name(Math.round(Math.floor(lat * 10)) * 1009 + Math.round(Math.floor(lng * 10)));
    }

    /** A pronounceable name made from a number: two or three syllables, capitalised. */
    private static String name(long seed) {
        long n = Math.abs(seed * 2654435761L);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 2 + (int) (n % 2); i++) {
            n /= 7;
            sb.append(SYLLABLES[(int) (n % SYLLABLES.length)]);
        }
        return Character.toUpperCase(sb.charAt(0)) + sb.substring(1);
    }

    private static Map<String, Object> component(String longName, String shortName, String... types) {
        return Json.obj("long_name", longName, "short_name", shortName, "types", List.of(types));
    }
}
