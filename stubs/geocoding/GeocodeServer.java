// A stand-in for the Google geocoding and elevation web service (maps.googleapis.com), which
// can't be reached here. It answers from a tab-separated places file (stubs/places.tsv) and is
// reached as an HTTP proxy: run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
package geocoding;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;

public final class GeocodeServer {
    private record Place(String name, double lat, double lng, double elevation) {}

    private final HttpServer server;
    private final List<Place> places;

    private GeocodeServer(HttpServer server, List<Place> places) {
        this.server = server;
        this.places = places;
    }

    /** Starts serving on 127.0.0.1:port (0 = any free port), answering from placesFile. */
    public static GeocodeServer start(int port, Path placesFile) throws IOException {
        List<Place> places = load(placesFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        GeocodeServer gs = new GeocodeServer(server, places);
        server.createContext("/", gs::handle); // default executor: requests run on the server thread
        server.start();
        return gs;
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/places.tsv");
        GeocodeServer gs = start(port, file);
        System.out.println("GeocodeServer: " + gs.places.size() + " places from " + file + " on 127.0.0.1:" + gs.getPort()
                + "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + gs.getPort());
    }

    /** Header line first; then name, lat, lng, elevation per line; blank and # lines skipped. */
    private static List<Place> load(Path file) throws IOException {
        List<Place> places = new ArrayList<>();
        boolean header = true;
        for (String line : Files.readAllLines(file, UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (header) { header = false; continue; }
            String[] f = line.split("\t");
            try {
                places.add(new Place(f[0].trim(), Double.parseDouble(f[1].trim()),
                        Double.parseDouble(f[2].trim()), Double.parseDouble(f[3].trim())));
            } catch (RuntimeException e) {
                throw new IOException(file + ": bad line: " + line, e);
            }
        }
        return places;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(); // also right for the proxy form "GET http://host/path"
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/maps/api/geocode/xml")) send(ex, 200, "text/xml; charset=UTF-8", geocode(q));
            else if (path.equals("/maps/api/elevation/json")) send(ex, 200, "application/json; charset=UTF-8", elevation(q.get("locations")));
            else send(ex, 404, "text/plain; charset=UTF-8", "Not found\n");
        }
    }

    /**
     * Only address and latlng are read, and key and other parameters are ignored; the real service
     * refuses a request without a valid key with REQUEST_DENIED.
     */
    private String geocode(Map<String, String> q) {
        List<Place> found = new ArrayList<>();
        String status;
        if (q.containsKey("latlng")) {
            double[] p = point(q.get("latlng"));
            // A point yields the single nearest place, however far away, so ZERO_RESULTS comes
            // only from an empty places file; the real service returns several results for a
            // point.
            Place near = p == null ? null : nearest(p);
            if (near != null) found.add(near);
            status = p == null ? "INVALID_REQUEST" : near == null ? "ZERO_RESULTS" : "OK";
        } else {
            // An address matches any place whose name contains it, case-insensitively; the real
            // service parses the address and needs no such substring.
            String a = q.getOrDefault("address", "").trim().toLowerCase(Locale.ROOT);
            for (Place pl : places) if (!a.isEmpty() && pl.name.toLowerCase(Locale.ROOT).contains(a)) found.add(pl);
            status = a.isEmpty() ? "INVALID_REQUEST" : found.isEmpty() ? "ZERO_RESULTS" : "OK";
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>\n <status>")
                .append(status).append("</status>\n");
        for (Place p : found) {
            // Results carry only formatted_address and location, where the real ones also carry
            // address_components, place_id and types.
            sb.append(" <result>\n  <formatted_address>").append(esc(p.name)).append("</formatted_address>\n")
              .append("  <geometry>\n   <location>\n    <lat>").append(num(p.lat)).append("</lat>\n    <lng>")
              .append(num(p.lng)).append("</lng>\n   </location>\n  </geometry>\n </result>\n");
        }
        return sb.append("</GeocodeResponse>\n").toString();
    }

    /** Elevation of the place nearest to the point; "location" echoes the requested point, as Google does. */
    private String elevation(String locations) {
        // Only one point is read, so a pipe-separated list such as "1,2|3,4", which the real
        // service accepts, splits into three parts; "2|3" is not a number, and the answer is
        // INVALID_REQUEST.
        double[] p = point(locations);
        Place near = p == null ? null : nearest(p);
        String status = p == null ? "INVALID_REQUEST" : near == null ? "ZERO_RESULTS" : "OK";
        String result = near == null ? "" : "{\"elevation\":" + num(near.elevation)
                + ",\"location\":{\"lat\":" + num(p[0]) + ",\"lng\":" + num(p[1]) + "}}";
        return "{\"results\":[" + result + "],\"status\":\"" + status + "\"}\n";
    }

    /** Nearest place by great-circle distance (compares the haversine term, which grows with it). */
    private Place nearest(double[] p) {
        Place best = null;
        double bestH = Double.MAX_VALUE;
        for (Place pl : places) {
            double h = hav(pl.lat - p[0]) + Math.cos(Math.toRadians(p[0])) * Math.cos(Math.toRadians(pl.lat)) * hav(pl.lng - p[1]);
            if (h < bestH) { bestH = h; best = pl; }
        }
        return best;
    }

    private static double hav(double degrees) { double s = Math.sin(Math.toRadians(degrees) / 2); return s * s; }

    /** "LAT,LNG" in range, else null. */
    private static double[] point(String s) {
        try {
            String[] f = s.split(",");
            double lat = Double.parseDouble(f[0].trim()), lng = Double.parseDouble(f[1].trim());
            return f.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
        } catch (RuntimeException e) { // null, missing part, not a number
            return null;
        }
    }

    /** Decoded query parameters, first value wins (HttpServer itself rejects malformed %-escapes with 400). */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.putIfAbsent(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return q;
    }

    private static String num(double d) { return BigDecimal.valueOf(d).toPlainString(); }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}
