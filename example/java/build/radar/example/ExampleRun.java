package build.radar.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import build.radar.sdk.RadarService;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trackingapi.TrackingApiServer;

/**
 * Runs the example app in its host, Robolectric, against the tracking API server stand-in on this
 * machine. Start it with the README's command: -DuserId and -Ddescription go into the launch intent,
 * -Dlocations ("lat,lng lat,lng ...") are delivered as device locations, -Dstop=true launches the
 * app once more with the stop request.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

  /**
   * RadarTest starts its servers with these same values; the server answers 401 to any
   * Authorization header other than KEY.
   */
  public static final int PORT = 8642;
  public static final String KEY = "example-key";

  @Test
  public void run() throws Exception {
    TrackingApiServer server = new TrackingApiServer(PORT, KEY, Paths.get("stubs/geofences.csv"));
    server.start();
    try {
      Application app = RuntimeEnvironment.getApplication();
      launch(new Intent(app, ExampleActivity.class)
          .putExtra(ExampleActivity.EXTRA_USER_ID, System.getProperty("userId", "example-user"))
          .putExtra(ExampleActivity.EXTRA_DESCRIPTION, System.getProperty("description", "Example device")));
      // The user answers the permission dialog.
      shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      settle(server);
      for (String point : System.getProperty("locations", "").trim().split("\\s+")) {
        // An unset or blank -Dlocations splits into one empty string, which is skipped here.
        if (!point.isEmpty()) {
          // Just over the 5 s rate limit that RadarTest's later() also steps past.
          Thread.sleep(5100);
          // A point is lat,lng with no spaces, since whitespace separates points; a point without
          // a comma makes the next line throw.
          String[] latLng = point.split(",");
          deliver(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
          settle(server);
        }
      }
      if (Boolean.getBoolean("stop")) {
        launch(new Intent(app, ExampleActivity.class).putExtra(ExampleActivity.EXTRA_STOP, true));
        settle(server);
      }
    } finally {
      server.stop();
    }
  }

  public static void launch(Intent intent) {
    Robolectric.buildActivity(ExampleActivity.class, intent).setup();
  }

  /** A device location, as the platform's location feed delivers it. */
  public static void deliver(double latitude, double longitude) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(10);
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).simulateLocation(location);
  }

  /**
   * Runs the main looper, and each service that was started as Android would, until the server has
   * had no request for a second.
   */
  public static void settle(TrackingApiServer server) throws InterruptedException {
    Application app = RuntimeEnvironment.getApplication();
    // -1 matches no log size, so the first pass resets the clock; settle always lasts at least a
    // second.
    int seen = -1;
    long quietSince = System.currentTimeMillis();
    while (System.currentTimeMillis() - quietSince < 1000) {
      // Location callbacks and Volley responses posted to the main looper run only when it is
      // idled.
      shadowOf(Looper.getMainLooper()).idle();
      Intent service;
      // Robolectric only records started services; each is run here as RadarService, whatever
      // component the intent names.
      while ((service = shadowOf(app).getNextStartedService()) != null) {
        Robolectric.buildService(RadarService.class, service).create().startCommand(0, 1);
      }
      if (server.log.size() != seen) {
        seen = server.log.size();
        quietSince = System.currentTimeMillis();
      }
      Thread.sleep(20);
    }
  }

}
