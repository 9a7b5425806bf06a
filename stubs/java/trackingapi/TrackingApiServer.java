// Stand-in for the tracking API server, which can't be had here: a small HTTP server on this
// machine that answers the calls the SDK makes, from the state it keeps and its geofence data file.
package trackingapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingApiServer {

  /** Geofences whose centre lies within this many metres of a point are answered for it. */
  public static final double NEARBY_METRES = 10000;

  private static final Pattern PATH = Pattern.compile("/api/v1/users/([^/]+)/(tracking|location|geofences)");

  /** One line per request: method, path, body, status. */
  public final List<String> log = Collections.synchronizedList(new ArrayList<>());

  private final String mKey;
  private final List<String[]> mGeofences = new ArrayList<>();
  private final Set<String> mTracked = Collections.synchronizedSet(new HashSet<>());
  private final Map<String, JSONObject> mLocations = Collections.synchronizedMap(new HashMap<>());
  private final HttpServer mServer;

  /** Each line of the data file is: id,latitude,longitude,radius in metres. */
  public TrackingApiServer(int port, String key, Path dataFile) throws IOException {
    mKey = key;
    for (String line : Files.readAllLines(dataFile)) {
      if (!line.isBlank()) {
        mGeofences.add(line.trim().split("\\s*,\\s*"));
      }
    }
    mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    mServer.createContext("/", this::handle);
  }

  public void start() {
    mServer.start();
  }

  public void stop() {
    mServer.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    int status = 200;
    JSONObject answer = new JSONObject();
    try {
      Matcher matcher = PATH.matcher(path);
      if (!mKey.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        status = 401;
        answer.put("error", "unauthorized");
      } else if (!matcher.matches()) {
        status = 404;
        answer.put("error", "not found");
      } else {
        String userId = matcher.group(1);
        String call = method + " " + matcher.group(2);
        if (call.equals("POST tracking")) {
          mTracked.add(userId);
          answer.put("userId", userId).put("tracking", true).put("description", new JSONObject(body).optString("description"));
        } else if (call.equals("DELETE tracking")) {
          mTracked.remove(userId);
          answer.put("userId", userId).put("tracking", false);
        } else if (call.equals("PUT location")) {
          JSONObject location = new JSONObject(body);
          mLocations.put(userId, location);
          answer.put("userId", userId).put("location", location);
        } else if (call.equals("GET geofences")) {
          Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
          answer.put("geofences", nearby(Double.parseDouble(query.get("latitude")), Double.parseDouble(query.get("longitude"))));
        } else {
          status = 405;
          answer.put("error", "method not allowed");
        }
      }
    } catch (JSONException | RuntimeException exception) {
      status = 400;
      answer = new JSONObject(Collections.singletonMap("error", String.valueOf(exception.getMessage())));
    }
    String line = method + " " + exchange.getRequestURI() + " " + body + " " + status;
    log.add(line);
    System.out.println("tracking API: " + line);
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    for (String pair : rawQuery.split("&")) {
      String[] parts = pair.split("=", 2);
      query.put(parts[0], parts.length > 1 ? parts[1] : "");
    }
    return query;
  }

  /** The data file's geofences near a point; a line without a radius leaves geometryRadius out. */
  private JSONArray nearby(double latitude, double longitude) throws JSONException {
    JSONArray geofences = new JSONArray();
    for (String[] fields : mGeofences) {
      double fenceLatitude = Double.parseDouble(fields[1]);
      double fenceLongitude = Double.parseDouble(fields[2]);
      if (greatCircleMetres(latitude, longitude, fenceLatitude, fenceLongitude) <= NEARBY_METRES) {
        JSONObject geofence = new JSONObject()
            .put("_id", fields[0])
            .put("geometryCenter", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(fenceLongitude).put(fenceLatitude)));
        if (fields.length > 3) {
          geofence.put("geometryRadius", Double.parseDouble(fields[3]));
        }
        geofences.put(geofence);
      }
    }
    return geofences;
  }

  static double greatCircleMetres(double latitude1, double longitude1, double latitude2, double longitude2) {
    double dLatitude = Math.toRadians(latitude2 - latitude1);
    double dLongitude = Math.toRadians(longitude2 - longitude1);
    double a = Math.pow(Math.sin(dLatitude / 2), 2)
        + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLongitude / 2), 2);
    return 2 * 6371000 * Math.asin(Math.sqrt(a));
  }

}
