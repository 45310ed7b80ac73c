package openweathermap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the OpenWeatherMap 2.5 API (api.openweathermap.org), which can't be reached here.
 * It answers the calls weatherlib makes: city search by name (find, type=like, q) and by position
 * (find, lat, lon, cnt), current weather by city id (weather, id) and the daily forecast by city id
 * (forecast/daily, id, cnt), computed from the cities in cities.json. Times fall on the current day;
 * sunrise and sunset are UTC times of day. It serves OpenWeatherMap only: any other host gets 502.
 * <p>
 * The app reaches it through the JVM's proxy settings (http.proxyHost, http.proxyPort), which
 * {@link #start()} points at this server on a free port of this machine.
 */
public final class WeatherServer {

    private static final String HOST = "api.openweathermap.org";
    private static HttpServer server;
    private static JSONArray cities;

    private WeatherServer() {
    }

    /** Starts the server once and points the JVM's http proxy at it. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            cities = load();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", WeatherServer::handle);
            server.start();
        }
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    private static JSONArray load() throws IOException {
        try (InputStream in = WeatherServer.class.getResourceAsStream("cities.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            return new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        int status;
        String body;
        try {
            if (!HOST.equals(uri.getHost())) {
                status = 502;
                body = error(502, "this stand-in serves " + HOST + " only");
            } else {
                body = answer(uri.getPath(), query);
                status = body == null ? 404 : 200;
                if (body == null)
                    body = error(404, "city not found");
            }
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            body = error(400, String.valueOf(e.getMessage()));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer's JSON, or null when the path or city is unknown. */
    private static String answer(String path, Map<String, String> query) throws JSONException {
        // No units means Kelvin, as in the public API; but this stub never reads an appid, so
        // keyless requests are answered where the public API answers 401.
        String units = query.containsKey("units") ? query.get("units") : "standard";
        switch (path) {
            case "/data/2.5/find":
                return find(query, units).toString();
            case "/data/2.5/weather": {
                JSONObject city = byId(query.get("id"));
                return city == null ? null : current(city, units).toString();
            }
            case "/data/2.5/forecast/daily": {
                JSONObject city = byId(query.get("id"));
                int count = query.containsKey("cnt") ? Integer.parseInt(query.get("cnt")) : 7;
                return city == null ? null : daily(city, count, units).toString();
            }
            default:
                return null;
        }
    }

    /** By name: the cities whose name holds q (any case). By position: the nearest first, cnt of them. */
    private static JSONObject find(Map<String, String> query, String units) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < cities.length(); i++)
            found.add(cities.getJSONObject(i));
        if (query.containsKey("lat") && query.containsKey("lon")) {
            final double lat = Double.parseDouble(query.get("lat"));
            final double lon = Double.parseDouble(query.get("lon"));
            Collections.sort(found, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Double.compare(distance(a, lat, lon), distance(b, lat, lon));
                }
            });
            if (query.containsKey("cnt"))
                found = found.subList(0, Math.min(found.size(), Integer.parseInt(query.get("cnt"))));
        } else {
            String name = query.containsKey("q") ? query.get("q").trim().toLowerCase(Locale.ROOT) : "";
            List<JSONObject> matching = new ArrayList<JSONObject>();
            for (JSONObject city : found) {
                if (!name.isEmpty() && city.getString("name").toLowerCase(Locale.ROOT).contains(name))
                    matching.add(city);
            }
            found = matching;
        }
        JSONArray list = new JSONArray();
        for (JSONObject city : found)
            list.put(current(city, units));
        return new JSONObject().put("message", "accurate").put("cod", "200").put("count", list.length()).put("list", list);
    }

    private static JSONObject current(JSONObject city, String units) throws JSONException {
        JSONObject now = city.getJSONObject("now");
        long sunrise = today(city.getString("sunrise"));
        long sunset = today(city.getString("sunset"));
        long dt = System.currentTimeMillis() / 1000;
        return new JSONObject()
                .put("coord", new JSONObject().put("lat", city.getDouble("lat")).put("lon", city.getDouble("lon")))
                .put("weather", new JSONArray().put(weather(now, dt > sunrise && dt < sunset)))
                .put("main", new JSONObject()
                        .put("temp", temperature(now.getDouble("temp"), units))
                        .put("temp_min", temperature(now.getDouble("temp_min"), units))
                        .put("temp_max", temperature(now.getDouble("temp_max"), units))
                        .put("pressure", now.getDouble("pressure"))
                        .put("humidity", now.getInt("humidity")))
                .put("wind", new JSONObject().put("speed", speed(now.getDouble("speed"), units)).put("deg", now.getDouble("deg")))
                .put("clouds", new JSONObject().put("all", now.getInt("clouds")))
                .put("dt", dt)
                .put("sys", new JSONObject().put("country", city.getString("country")).put("sunrise", sunrise).put("sunset", sunset))
                .put("id", city.getInt("id"))
                .put("name", city.getString("name"))
                .put("cod", 200);
    }

    private static JSONObject daily(JSONObject city, int count, String units) throws JSONException {
        JSONArray days = city.getJSONArray("days");
        JSONArray list = new JSONArray();
        long noon = today("12:00");
        for (int i = 0; i < Math.min(count, days.length()); i++) {
            JSONObject day = days.getJSONObject(i);
            double min = temperature(day.getDouble("min"), units);
            double max = temperature(day.getDouble("max"), units);
            JSONObject entry = new JSONObject()
                    .put("dt", noon + i * 86400L)
                    .put("temp", new JSONObject().put("day", max).put("min", min).put("max", max)
                            .put("night", min).put("eve", (min + max) / 2).put("morn", min))
                    .put("pressure", day.getDouble("pressure"))
                    .put("humidity", day.getInt("humidity"))
                    .put("weather", new JSONArray().put(weather(day, true)))
                    .put("speed", speed(day.getDouble("speed"), units))
                    .put("deg", day.getInt("deg"))
                    .put("clouds", day.getInt("clouds"));
            if (day.getDouble("rain") > 0)
                entry.put("rain", day.getDouble("rain"));
            list.put(entry);
        }
        JSONObject about = new JSONObject().put("id", city.getInt("id")).put("name", city.getString("name"))
                .put("coord", new JSONObject().put("lat", city.getDouble("lat")).put("lon", city.getDouble("lon")))
                .put("country", city.getString("country")).put("population", city.getLong("population"));
        return new JSONObject().put("city", about).put("cod", "200").put("message", 0)
                .put("cnt", list.length()).put("list", list);
    }

    /** The weather entry; the icon code gets "d" by day and "n" by night. */
    private static JSONObject weather(JSONObject conditions, boolean day) throws JSONException {
        JSONObject weather = conditions.getJSONObject("weather");
        return new JSONObject().put("id", weather.getInt("id")).put("main", weather.getString("main"))
                .put("description", weather.getString("description"))
                .put("icon", weather.getString("icon") + (day ? "d" : "n"));
    }

    /** The data hold degrees Celsius: metric keeps them, imperial gives Fahrenheit, else Kelvin. */
    private static double temperature(double celsius, String units) {
        if (units.equals("metric"))
            return celsius;
        return units.equals("imperial") ? celsius * 9 / 5 + 32 : celsius + 273.15;
    }

    /** The data hold metres per second: imperial gives miles per hour. */
    private static double speed(double metresPerSecond, String units) {
        return units.equals("imperial") ? metresPerSecond * 3600 / 1609.344 : metresPerSecond;
    }

    private static JSONObject byId(String id) throws JSONException {
        for (int i = 0; i < cities.length(); i++) {
            if (cities.getJSONObject(i).getString("id").equals(id))
                return cities.getJSONObject(i);
        }
        return null;
    }

    /** Degrees of latitude and longitude apart, longitude scaled by the latitude's cosine. */
    private static double distance(JSONObject city, double lat, double lon) {
        try {
            double dLat = city.getDouble("lat") - lat;
            double dLon = (city.getDouble("lon") - lon) * Math.cos(Math.toRadians(lat));
            return Math.sqrt(dLat * dLat + dLon * dLon);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Today's UTC time of day "HH:mm" in Unix seconds. */
    private static long today(String time) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(3, 5)));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return query;
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("cod", String.valueOf(code)).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
