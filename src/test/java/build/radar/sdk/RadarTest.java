/*
 * Drives the SDK through the example app under Robolectric against a local TrackingApiServer on
 * ExampleRun's port, then checks three things: the lines the server logs, the RadarKit
 * SharedPreferences file, and the location requests on the passive provider. Each test starts from
 * an empty SDK singleton and a fresh server with the example key and the stock geofence file.
 * serve swaps that server mid-test to change the key or the data. track grants permission and
 * launches the app for user u1, and trackAndReport then delivers one location. later makes the
 * SDK's time limits look passed without the test waiting.
 */
package build.radar.sdk;

import static build.radar.example.ExampleRun.deliver;
import static build.radar.example.ExampleRun.launch;
import static build.radar.example.ExampleRun.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;

import build.radar.example.ExampleActivity;
import build.radar.example.ExampleRun;

import com.android.volley.NetworkDispatcher;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import trackingapi.TrackingApiServer;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {

  // 400 m from the ferry-building geofence's centre (radius 200 m), and at its centre.
  private static final double[] NEAR = {37.7955, -122.3891};
  private static final double[] INSIDE = {37.7955, -122.3937};

  private Application mApp;
  private TrackingApiServer mServer;

  @Before
  public void setUp() throws Exception {
    mApp = RuntimeEnvironment.getApplication();
    // Sets the static sharedInstance field to null by reflection, so Radar.init in each test
    // builds its SDK object afresh instead of reusing one an earlier test left there.
    Field shared = _Radar.class.getDeclaredField("sharedInstance");
    shared.setAccessible(true);
    shared.set(null, null);
    serve(ExampleRun.KEY, Paths.get("stubs/geofences.csv"));
  }

  @After
  public void tearDown() {
    // Frees the port, since the next test's server binds the same one.
    mServer.stop();
  }

  private void serve(String key, Path data) throws Exception {
    // The new server binds the same port, so the old one must stop first or HttpServer.create
    // fails to bind; its log goes with it, so counts after a swap cover only the new server.
    if (mServer != null) {
      mServer.stop();
    }
    mServer = new TrackingApiServer(ExampleRun.PORT, key, data);
    mServer.start();
  }

  private SharedPreferences prefs() {
    return mApp.getSharedPreferences("RadarKit", Context.MODE_PRIVATE);
  }

  private List<LocationRequest> locationRequests() {
    // Robolectric's record of requests on the passive provider, where the fused provider in
    // LocationServices registers; an empty list means no location updates are asked for.
    return shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).getLocationRequests(LocationManager.PASSIVE_PROVIDER);
  }

  private List<String> requests(String prefix) {
    // Log lines read method, URI, body and status, so a prefix such as "PUT" picks a method, and
    // one ending in a space, such as "DELETE /api/v1/users/u1/tracking ", picks that exact URI.
    return mServer.log.stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
  }

  /** Launches the example app for user u1 with the permission granted. */
  private void track() throws Exception {
    shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    launch(new Intent(mApp, ExampleActivity.class).putExtra(ExampleActivity.EXTRA_USER_ID, "u1").putExtra(ExampleActivity.EXTRA_DESCRIPTION, "desc"));
    settle(mServer);
  }

  private void trackAndReport(double[] location) throws Exception {
    track();
    deliver(location[0], location[1]);
    settle(mServer);
  }

  /** Lets the 5 s rate limit and, when asked, the fused provider's 15 min fastest interval pass. */
  private void later(boolean fusedToo) {
    // Setting radar-sentAt 6000 ms into the past makes the last send look older than 5 s without
    // the test sleeping.
    prefs().edit().putLong("radar-sentAt", System.currentTimeMillis() - 6000).commit();
    if (fusedToo) {
      ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
    }
  }

  private static long volleyThreads() {
    // Counts live Volley NetworkDispatcher threads, so a test can check that its reports leave no
    // more dispatcher threads running than before.
    return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
  }

  private Intent nextStartedService() {
    // Takes the next intent Robolectric recorded from startService off the queue; it must exist
    // and name RadarService.
    Intent intent = shadowOf(mApp).getNextStartedService();
    assertNotNull(intent);
    assertEquals(RadarService.class.getName(), intent.getComponent().getClassName());
    return intent;
  }

  @Test
  public void initConnectsStartsTheServiceAndFollowsTheTrackingFlag() {
    shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    launch(new Intent(mApp, ExampleActivity.class));
    // Even without a user id, the launch must start RadarService; with no stored tracking flag, it
    // asks for no location updates.
    nextStartedService();
    assertTrue(locationRequests().isEmpty());

    // With radar-tracking stored as true, init alone registers the fused request: a 7,200,000 ms
    // interval, a 900,000 ms fastest interval and balanced quality, the stub handing priority 102
    // on as quality 102.
    prefs().edit().putBoolean("radar-tracking", true).commit();
    Radar.init(mApp);
    LocationRequest request = locationRequests().get(0);
    assertEquals(2 * 60 * 60 * 1000, request.getIntervalMillis());
    assertEquals(15 * 60 * 1000, request.getMinUpdateIntervalMillis());
    assertEquals(LocationRequest.QUALITY_BALANCED_POWER_ACCURACY, request.getQuality());
  }

  @Test
  public void authorizeAsksForFineLocationOnlyWhenNotGranted() {
    prefs().edit().putBoolean("radar-tracking", true).commit();
    // Permission is not granted yet, so the launch must ask for fine location and, although the
    // flag is set, register no location request.
    ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertTrue(locationRequests().isEmpty());

    shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // Once permission is granted, a second launch shows no dialog and the stored flag brings
    // exactly one request.
    activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    assertNull(shadowOf(activity).getLastRequestedPermission());
    assertEquals(1, locationRequests().size());
  }

  @Test
  public void startTrackingStoresStateOnlyAfterTheServerAccepts() throws Exception {
    // A host without the radar_key string leaves the key unset.
    Radar.init(new ContextWrapper(mApp) {
      @Override
      public String getPackageName() {
        return "build.radar.nokey";
      }
    });
    Radar.startTracking("u1", "desc");
    settle(mServer);
    // With no key, the SDK sends nothing at all.
    assertTrue(mServer.log.isEmpty());
    Radar.init(mApp);
    Radar.startTracking(null, "desc");
    // The new server expects a different key, so each request the SDK sends it is refused with
    // 401.
    serve("another-key", Paths.get("stubs/geofences.csv"));
    Radar.startTracking("u1", "desc");
    settle(mServer);
    assertFalse(mServer.log.isEmpty());
    assertTrue(mServer.log.stream().allMatch(line -> line.startsWith("POST /api/v1/users/u1/") && line.endsWith(" 401")));
    // After a refused POST, neither the tracking flag nor the user id may be stored.
    assertFalse(prefs().contains("radar-tracking"));
    assertFalse(prefs().contains("radar-userId"));

    serve(ExampleRun.KEY, Paths.get("stubs/geofences.csv"));
    track();
    // The first request on the fresh server must be the accepted POST carrying the device type and
    // description; only then are the flag and user id stored and updates requested.
    String post = mServer.log.get(0);
    assertTrue(post, post.startsWith("POST /api/v1/users/u1/tracking ") && post.endsWith(" 200"));
    assertTrue(post, post.contains("\"deviceType\":\"Android\"") && post.contains("\"description\":\"desc\""));
    assertTrue(prefs().getBoolean("radar-tracking", false));
    assertEquals("u1", prefs().getString("radar-userId", null));
    assertEquals(1, locationRequests().size());
  }

  @Test
  public void stopTrackingDeletesForTheStoredUser() throws Exception {
    Radar.init(mApp);
    // No user is stored yet, so stopping sends no request.
    Radar.stopTracking();
    settle(mServer);
    assertTrue(mServer.log.isEmpty());

    track();
    launch(new Intent(mApp, ExampleActivity.class).putExtra(ExampleActivity.EXTRA_STOP, true));
    settle(mServer);
    assertEquals(1, requests("DELETE /api/v1/users/u1/tracking ").size());
    // The flag is read with a default of true, so false shows it is stored as false, not merely
    // removed.
    assertFalse(prefs().getBoolean("radar-tracking", true));
    assertTrue(locationRequests().isEmpty());
  }

  @Test
  public void aMoveIsReportedAndTheNearbyGeofencesAreRegistered() throws Exception {
    // A first location must bring one PUT and one GET of the geofences around that exact point.
    trackAndReport(NEAR);
    assertEquals(1, requests("PUT /api/v1/users/u1/location {").size());
    assertEquals(1, requests("GET /api/v1/users/u1/geofences?latitude=37.7955&longitude=-122.3891 ").size());

    deliver(INSIDE[0], INSIDE[1]);
    // Only the looper runs here, not settle, because settle would hand the started intent to
    // RadarService and leave nothing to inspect; INSIDE lies within ferry-building's 200 m, so the
    // stub fires its PendingIntent with that id.
    shadowOf(Looper.getMainLooper()).idle();
    Intent transition = nextStartedService();
    assertEquals("[ferry-building]", String.valueOf(transition.getStringArrayListExtra("gms.geofencing.geofences")));
  }

  @Test
  public void aTransitionSendsItsLocationPastTheDistanceCheck() throws Exception {
    trackAndReport(NEAR);
    // Only the rate limit is cleared, so the fused feed's 15 min interval still holds INSIDE back.
    // NEAR to INSIDE is 0.0046° of longitude, about 405 m at this latitude and under 500 m. The
    // test still expects a second PUT, sent through the geofence transition.
    later(false);
    deliver(INSIDE[0], INSIDE[1]);
    settle(mServer);
    assertEquals(2, requests("PUT").size());
    assertTrue(requests("PUT").get(1).contains("\"longitude\":\"-122.3937\""));
  }

  @Test
  public void aMoveIsDroppedWithinFiveSecondsOrUnderFiveHundredMetres() throws Exception {
    trackAndReport(NEAR);
    long threads = volleyThreads();
    // The clock passes the fused interval but radar-sentAt stays recent: 37.8100 is about 1.6 km
    // from NEAR, far enough, yet the 5 s limit must drop it.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
    deliver(37.8100, -122.3891);
    settle(mServer);
    assertEquals(1, requests("PUT").size());

    // 37.7985 is about 334 m from NEAR, the last point sent, though about 1.3 km from the dropped
    // 37.8100 fix; the test expects no PUT.
    later(true);
    deliver(37.7985, -122.3891);
    settle(mServer);
    assertEquals(1, requests("PUT").size());

    // 37.8300 is about 3.8 km from NEAR, so this one is sent.
    later(true);
    deliver(37.8300, -122.3891);
    settle(mServer);
    assertEquals(2, requests("PUT").size());
    // After these reports, no extra Volley dispatcher threads may be running.
    assertEquals(threads, volleyThreads());
  }

  @Test
  public void aNewGeofenceSetReplacesTheOldOne() throws Exception {
    trackAndReport(NEAR);
    // The new data holds only union-square, about 1.5 km from INSIDE and far outside its 150 m.
    Path data = Files.createTempFile("geofences", ".csv");
    Files.writeString(data, "union-square,37.7880,-122.4075,150\n");
    serve(ExampleRun.KEY, data);
    later(true);
    deliver(37.8100, -122.3891);
    settle(mServer);
    // The swapped server's log starts empty, so one GET means the SDK fetched once for 37.8100.
    assertEquals(1, requests("GET").size());
    deliver(INSIDE[0], INSIDE[1]);
    shadowOf(Looper.getMainLooper()).idle();
    // No service start for INSIDE shows that ferry-building went away when the new set arrived.
    assertNull(shadowOf(mApp).getNextStartedService());
  }

  @Test
  public void aGeofenceLackingAFieldIsSkippedAndAnEmptyListKeepsTheRest() throws Exception {
    Path data = Files.createTempFile("geofences", ".csv");
    // The first line lacks a radius, so the server answers it without geometryRadius.
    Files.writeString(data, "no-radius,37.7950,-122.3900\nferry-building,37.7955,-122.3937,200\n");
    serve(ExampleRun.KEY, data);
    trackAndReport(NEAR);
    later(true);
    // 38.5 is about 78 km from NEAR, beyond the server's 10 km reach, so its GET gets an empty
    // list.
    deliver(38.5, -122.3891);
    settle(mServer);
    assertEquals(2, requests("GET").size());

    // Only the rate limit is cleared, so the third PUT is expected from the ferry-building
    // transition. That geofence must therefore still be registered after the empty answer, despite
    // the radius-less entry.
    later(false);
    deliver(INSIDE[0], INSIDE[1]);
    settle(mServer);
    assertEquals(3, requests("PUT").size());
  }

  @Test
  public void anIntentWithoutGeofencingDataOrWithAnErrorSendsNothing() throws Exception {
    trackAndReport(NEAR);
    // The rate limit and the fused interval are both cleared, so the absence of a PUT can only
    // come from how the service handles these intents.
    later(true);
    // This intent carries error code 1000 along with a transition and a location; the plain intent
    // carries no geofencing extras, so GeofencingEvent.fromIntent gives null for it.
    Intent error = new Intent(mApp, RadarService.class).putExtra("gms.geofencing.error", 1000)
        .putExtra("gms.geofencing.transition", 1).putExtra("gms.geofencing.location", new android.location.Location("gps"));
    for (Intent intent : new Intent[] {new Intent(mApp, RadarService.class), error}) {
      Robolectric.buildService(RadarService.class, intent).create().startCommand(0, 1);
      settle(mServer);
    }
    assertEquals(1, requests("PUT").size());
  }

  @Test
  public void bootAndTaskRemovalRestartTheServiceWhichStaysSticky() {
    // A boot broadcast must lead to a RadarService start.
    mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    nextStartedService();

    RadarService service = Robolectric.buildService(RadarService.class).create().get();
    // Removing the task must start the service again, and START_STICKY asks Android to recreate
    // the service after it is killed.
    service.onTaskRemoved(new Intent());
    nextStartedService();
    assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
  }
}
