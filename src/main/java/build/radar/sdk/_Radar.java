/*
 * Holds the SDK's one shared state and drives tracking: a key and base URL from string resources,
 * a Volley queue, a Play services client, and values kept in the "RadarKit" preferences file.
 * startTracking and stopTracking change the saved tracking flag only after the server succeeds,
 * then call go(), which starts or stops low-power fused location updates once the client is
 * connected. Each location, from updates or from a geofence event passed in by RadarService, must
 * pass key, tracking, 5-second rate and 500-meter distance gates. It is then PUT to the server,
 * and the nearby geofences the server returns are registered, with their transitions delivered to
 * RadarService.
 */
package build.radar.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives its own connection callbacks and location updates, so the same singleton both requests
 * updates and consumes them.
 */
class _Radar implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener  {

  private static final String TAG = "_Radar";

  private Context mContext;
  private String mKey;
  /**
   * Default base URL, replaced when the host app defines the radar_url string resource.
   */
  private String mUrl = "https://www.radar.build";

  private GoogleApiClient mGoogleApiClient;
  private RequestQueue mRequestQueue;
  /**
   * No shown code sets this to true; go() only clears it.
   */
  private boolean mUpdatingLocationHigh;
  /**
   * True while low-power updates are registered; go() uses it so it never registers twice. It
   * lives only in memory, so a new process starts at false and re-registers.
   */
  private boolean mUpdatingLocationLow;
  /**
   * Set by a geofence event so the next location skips the 500-meter distance gate; cleared once a
   * location passes that gate.
   */
  private boolean mGeofenceTransitioned;

  /**
   * Gates all verbose logging except the early-return messages for a missing key or userId.
   */
  private boolean mDebug;

  /**
   * Lazily creates the instance on first use, so the public API, receiver and service all share
   * one state.
   */
  static _Radar getSharedInstance() {
    if (_Radar.sharedInstance == null) {
      _Radar.sharedInstance = new _Radar();
    }
    return _Radar.sharedInstance;
  }

  private static _Radar sharedInstance = null;

  /**
   * Safe to call repeatedly. The context, key and URL are refreshed each time, while the queue and
   * client are built only once.
   */
  void init(Context context) {
    if (mDebug) {
      Log.v(TAG, "init()");
    }

    mContext = context;

    // Reads the key from the string resource named radar_key in the host app's package; without one
    // the key stays null.
    int keyId = mContext.getResources().getIdentifier("radar_key", "string", mContext.getPackageName());
    mKey = keyId != 0 ? mContext.getResources().getString(keyId) : null;
    // An optional string resource named radar_url gives the tracking API's base address.
    int urlId = mContext.getResources().getIdentifier("radar_url", "string", mContext.getPackageName());
    if (urlId != 0) {
      mUrl = mContext.getResources().getString(urlId);
    }
    if (mDebug) {
      Log.v(TAG, "init() / key: " + (mKey != null ? "set" : "null"));
    }

    // The client and the request queue are built once and reused across repeated init calls.
    if (mRequestQueue == null) {
      mRequestQueue = Volley.newRequestQueue(mContext);
    }
    if (mGoogleApiClient == null) {
      mGoogleApiClient = new GoogleApiClient.Builder(mContext)
          .addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this)
          .addApi(LocationServices.API)
          .build();
    }

    if (!mGoogleApiClient.isConnected()) {
      // Connection is asynchronous, so onConnected calls go() again once it completes.
      mGoogleApiClient.connect();
    }

    // If the client is still connecting, go() only calls connect again and returns; the real start
    // happens from onConnected.
    go();
  }

  void authorize(Activity activity) {
    if (mDebug) {
      Log.v(TAG, "authorize()");
    }

    // Request code 0. The grant result goes to the activity's onRequestPermissionsResult, which
    // this class does not handle, so callers must call init or startTracking again to pick up the
    // permission.
    int permissionCode = 0;
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionCode);
    }
  }

  /**
   * The tracking flag and userId are persisted only in the success callback, so a failed POST
   * leaves the previous state untouched.
   */
  void startTracking(String userId, String description) {
    if (mDebug) {
      Log.v(TAG, "startTracking()");
    }

    if (mKey == null || userId == null) {
      Log.v(TAG, "startTracking() / key or userId is null, returning");
      return;
    }

    Map<String, String> params = new HashMap<>();
    params.put("deviceType", "Android");
    if (description != null) {
      params.put("description", description);
    }

    if (mDebug) {
      Log.v(TAG, "startTracking() / starting request");
    }

    // userId is concatenated into the path as given, without encoding.
    String trackingURL = mUrl + "/api/v1/users/" + userId + "/tracking";
    _CustomJsonObjectRequest trackingRequest = new _CustomJsonObjectRequest(Request.Method.POST, trackingURL, new JSONObject(params), new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        if (mDebug) {
          Log.v(TAG, "startTracking() / completed request");
        }

        // These are persisted before go(), because go() reads the flag from preferences to decide
        // whether to start updates.
        _Radar.getSharedInstance().setTracking(true);
        _Radar.getSharedInstance().setUserId(userId);
        _Radar.getSharedInstance().go();
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (mDebug) {
          Log.v(TAG, "startTracking() / error completing request: " + error);
        }
      }
    });
    // The raw key from resources is sent as the Authorization header value, with no scheme prefix.
    trackingRequest.setHeader("Authorization", mKey);
    mRequestQueue.add(trackingRequest);
  }

  void stopTracking() {
    if (mDebug) {
      Log.v(TAG, "stopTracking()");
    }

    // Uses the userId saved by a successful startTracking, not a parameter, so stopping without a
    // prior successful start returns early.
    String userId = getUserId();

    if (mKey == null || userId == null) {
      Log.v(TAG, "stopTracking() / key or userId is null, returning");
      return;
    }

    if (mDebug) {
      Log.v(TAG, "stopTracking() / starting request");
    }

    String trackingURL = mUrl + "/api/v1/users/" + userId + "/tracking";
    _CustomJsonObjectRequest trackingRequest = new _CustomJsonObjectRequest(Request.Method.DELETE, trackingURL, new JSONObject(), new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        if (mDebug) {
          Log.v(TAG, "stopTracking() / completed request");
        }

        // With the flag false, go() removes location updates and clears both update flags.
        _Radar.getSharedInstance().setTracking(false);
        _Radar.getSharedInstance().go();
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (mDebug) {
          Log.v(TAG, "stopTracking() / error completing request: " + error);
        }
      }
    });
    trackingRequest.setHeader("Authorization", mKey);
    mRequestQueue.add(trackingRequest);
  }

  void debug() {
    mDebug = true;
  }

  public void onConnected(Bundle connectionHint) {
    if (mDebug) {
      Log.v(TAG, "onConnected()");
    }

    go();
  }

  /**
   * Only logs; no retry is scheduled here. The next go() call reconnects if the client is still
   * disconnected.
   */
  public void onConnectionFailed(ConnectionResult result) {
    if (mDebug) {
      Log.v(TAG, "onConnectionFailed()");
    }
  }

  public void onConnectionSuspended(int i) {
    if (mDebug) {
      Log.v(TAG, "onConnectionSuspended()");
    }
  }

  /**
   * Every location, including one from a geofence event, passes the gates in order: key, null
   * location or tracking off, rate limit, userId, then distance. Only then are a location PUT and
   * a geofence GET sent.
   */
  public void onLocationChanged(Location location) {
    if (mDebug) {
      Log.v(TAG, "onLocationChanged()");
    }

    if (mKey == null) {
      Log.v(TAG, "onLocationChanged() / key is null, returning");
      return;
    }

    boolean isTracking = getTracking();
    if (location == null || !isTracking) {
      if (mDebug) {
        Log.v(TAG, "onLocationChanged() / location is null or mode is off, returning");
      }

      return;
    }

    Date currentTime = new Date();
    Date lastSentAt = getSentAt();
    // sentAt defaults to 0, so the first location always passes. For example, a location 3000 ms
    // after the last send gives 3000 <= 5000 and is dropped, while one at 6000 ms proceeds.
    if (currentTime.getTime() - lastSentAt.getTime() <= 5 * 1000) {
      if (mDebug) {
        Log.v(TAG, "onLocationChanged() / rate limit, returning");
      }

      return;
    } else {
      // The timestamp is updated before the userId and distance checks, so a location dropped by
      // those checks still uses up the 5-second window.
      updateSentAt();
    }

    String userId = getUserId();
    if (userId == null) {
      if (mDebug) {
        Log.v(TAG, "onLocationChanged() /  userId is null, returning");
      }

      return;
    }

    Location lastLocation = getLastLocation();
    // Skips moves of less than 500 m unless a geofence event triggered this call. getLastLocation
    // returns null when nothing is stored, so the first location always passes.
    if (lastLocation != null && !mGeofenceTransitioned && location.distanceTo(lastLocation) < 500) {
      if (mDebug) {
        Log.v(TAG, "onLocationChanged() / geofence not transitioned, location change not significant, returning");
      }

      return;
    } else {
      setLastLocation(location);
      // Reset here so only the single location that follows a geofence event bypasses the distance
      // check.
      mGeofenceTransitioned = false;
    }

    String longitude = Double.toString(location.getLongitude());
    String latitude = Double.toString(location.getLatitude());
    String accuracy = Float.toString(location.getAccuracy());
    Map<String, String> params = new HashMap<>();
    params.put("longitude", longitude);
    params.put("latitude", latitude);
    params.put("accuracy", accuracy);

    if (mDebug) {
      Log.v(TAG, "onLocationChanged() / starting location request");
    }

    String locationURL = mUrl + "/api/v1/users/" + userId + "/location";
    _CustomJsonObjectRequest locationRequest = new _CustomJsonObjectRequest(Request.Method.PUT, locationURL, new JSONObject(params), new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        if (mDebug) {
          Log.v(TAG, "onLocationChanged() / completed location request");
        }

        // Both the success and error callbacks call go(), so location updates are re-checked after
        // every send attempt.
        _Radar.getSharedInstance().go();
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (mDebug) {
          Log.v(TAG, "onLocationChanged() / error completing location request: " + error);
        }

        _Radar.getSharedInstance().go();
      }
    });
    locationRequest.setHeader("Authorization", mKey);
    mRequestQueue.add(locationRequest);

    if (mDebug) {
      Log.v(TAG, "onLocationChanged() / starting geofences request");
    }

    // Coordinates go in the query string; the same params are also passed as the request body.
    String geofencesURL = mUrl + "/api/v1/users/" + userId + "/geofences?latitude=" + latitude + "&longitude=" + longitude;
    _CustomJsonObjectRequest geofencesRequest = new _CustomJsonObjectRequest(Request.Method.GET, geofencesURL, new JSONObject(params), new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        if (mDebug) {
          Log.v(TAG, "onLocationChanged() / completed geofences request");
        }

        try {
          JSONArray geofences = response.getJSONArray("geofences");
          // A reply without a geofences array throws JSONException and leaves the registered
          // geofences unchanged.
          _Radar.getSharedInstance().setGeofences(geofences);
        } catch (JSONException exception) {
          if (mDebug) {
            Log.v(TAG, "onLocationChanged() / error reading geofences: " + exception);
          }
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (mDebug) {
          Log.v(TAG, "onLocationChanged() / error completing geofences request: " + error);
        }
      }
    });
    geofencesRequest.setHeader("Authorization", mKey);
    mRequestQueue.add(geofencesRequest);
  }

  /**
   * Handles intents that RadarService receives, including the geofence PendingIntent set up in
   * setGeofences.
   */
  void onHandleIntent(Intent intent) {
    if (mDebug) {
      Log.v(TAG, "onHandleIntent()");
    }

    if (intent == null) {
      if (mDebug) {
        Log.v(TAG, "onHandleIntent() / no intent");
      }

      return;
    }

    // Intents that are not geofence events are expected to fall out at the null check below.
    GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
    if (geofencingEvent == null) {
      if (mDebug) {
        Log.v(TAG, "onHandleIntent() / no geofencing event");
      }

      return;
    }

    if (geofencingEvent.hasError()) {
      if (mDebug) {
        Log.v(TAG, "onHandleIntent() / geofencing event error: " + geofencingEvent.getErrorCode());
      }

      return;
    }

    if (mDebug) {
      int transitionType = geofencingEvent.getGeofenceTransition();
      String transitionString = null;
      if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
        transitionString = "GEOFENCE_TRANSITION_ENTER";
      } else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
        transitionString = "GEOFENCE_TRANSITION_EXIT";
      } else if (transitionType == Geofence.GEOFENCE_TRANSITION_DWELL) {
        transitionString = "GEOFENCE_TRANSITION_DWELL";
      }

      if (transitionString != null) {
        Log.v(TAG, "onHandleIntent() / geofencing transition: " + transitionString);
      }

      List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
      if (triggeringGeofences != null) {
        for (Geofence geofence : triggeringGeofences) {
          Log.v(TAG, "onHandleIntent() / geofence: " + geofence.getRequestId());
        }
      }
    }

    // The flag is set before the call, so a null triggering location, which onLocationChanged
    // drops, leaves it true for the next location.
    Location triggeringLocation = geofencingEvent.getTriggeringLocation();
    mGeofenceTransitioned = true;
    onLocationChanged(triggeringLocation);
  }

  /**
   * Brings location updates in line with the saved tracking flag: it connects if needed, removes
   * updates when tracking is off, and otherwise makes sure low-power updates are registered.
   */
  void go() {
    if (mDebug) {
      Log.v(TAG, "go()");
    }

    // Callers cannot await the connection, so they rely on onConnected to call go() again.
    if (!mGoogleApiClient.isConnected()) {
      if (mDebug) {
        Log.v(TAG, "go() / Google API client not connected, connecting");
      }

      mGoogleApiClient.connect();

      return;
    }

    boolean isTracking = getTracking();
    if (!isTracking) {
      if (mDebug) {
        Log.v(TAG, "go() / mode is off, stopping location updates");
      }

      LocationServices.FusedLocationApi.removeLocationUpdates(
          mGoogleApiClient,
          this
      );
      mUpdatingLocationHigh = false;
      mUpdatingLocationLow = false;

      return;
    }

    if (mDebug) {
      Log.v(TAG, "go() / mode is low");
    }

    if (mUpdatingLocationHigh) {
      if (mDebug) {
        Log.v(TAG, "go() / mode is low, stopping high location updates");
      }

      LocationServices.FusedLocationApi.removeLocationUpdates(
          mGoogleApiClient,
          this
      );
      mUpdatingLocationHigh = false;
    }

    if (!mUpdatingLocationLow) {
      if (mDebug) {
        Log.v(TAG, "go() / mode is low, starting low location updates");
      }

      LocationRequest locationRequest = new LocationRequest();
      // Desired interval of 2 hours (7,200,000 ms). Updates may still arrive as often as every 15
      // minutes (900,000 ms), for example when other apps request location.
      locationRequest.setInterval(2 * 60 * 60 * 1000);
      locationRequest.setFastestInterval(15 * 60 * 1000);
      locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

      try {
        LocationServices.FusedLocationApi.requestLocationUpdates(
            mGoogleApiClient,
            locationRequest,
            this,
            Looper.getMainLooper()
        );
        mUpdatingLocationLow = true;
      } catch (SecurityException exception) {
        if (mDebug) {
          Log.v(TAG, "go() / mode is low, error starting low location updates: " + exception);
        }
      }
    } else {
      if (mDebug) {
        Log.v(TAG, "go() / mode is low, low location updates already started");
      }
    }
  }

  /**
   * A null or empty list returns early and leaves the previously registered geofences in place.
   */
  private void setGeofences(JSONArray geofences) {
    if (mDebug) {
      Log.v(TAG, "setGeofences()");
    }

    if (geofences == null) {
      return;
    }

    if (geofences.length() == 0) {
      return;
    }

    List<Geofence> newGeofences = new ArrayList<>();
    for (int i = 0; i < geofences.length(); i++) {
      try {
        JSONObject geofence = geofences.getJSONObject(i);
        String _id = geofence.getString("_id");
        JSONObject geometryCenter = geofence.getJSONObject("geometryCenter");
        // Coordinates are read in longitude-then-latitude order, index 0 then 1, and the radius is
        // taken as given.
        JSONArray geometryCenterCoordinates = geometryCenter.getJSONArray("coordinates");
        double longitude = geometryCenterCoordinates.getDouble(0);
        double latitude = geometryCenterCoordinates.getDouble(1);
        float radius = (float) geofence.getDouble("geometryRadius");

        if (mDebug) {
          Log.v(TAG, "setGeofences() / adding geofence: " + _id);
        }

        Geofence newGeofence = new Geofence.Builder()
            .setRequestId(_id)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
            .setLoiteringDelay(10 * 60 * 1000)
            .setCircularRegion(latitude, longitude, radius)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .build();
        newGeofences.add(newGeofence);
      } catch (JSONException exception) {
        if (mDebug) {
          Log.v(TAG, "setGeofences() / error adding geofence: " + exception);
        }
      }
    }

    GeofencingRequest request = new GeofencingRequest.Builder()
        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
        .addGeofences(newGeofences)
        .build();

    Intent intent = new Intent(mContext, RadarService.class);
    // Request code 0 with the same target intent gives the same PendingIntent every time, which
    // lets removeGeofences below clear the set registered earlier.
    PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    try {
      if (mDebug) {
        Log.v(TAG, "setGeofences() / adding geofences");
      }

      // The reply's set replaces the geofences registered before.
      LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, pendingIntent);
      // The result is only logged; a failed add leaves the device with no geofences, because the
      // previous set was already removed.
      PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, request, pendingIntent);
      result.setResultCallback(new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {
          if (status.isSuccess()) {
            if (mDebug) {
              Log.v(TAG, "setGeofences() / added geofences");
            }
          } else {
            if (mDebug) {
              Log.v(TAG, "setGeofences() / error adding geofences: " + status.getStatusMessage());
            }
          }
        }
      });
    } catch (SecurityException exception) {
      if (mDebug) {
        Log.v(TAG, "setGeofences() / error adding geofences: " + exception);
      }
    }
  }

  /**
   * commit writes synchronously, so the flag is already stored when go() reads it right after.
   */
  private void setTracking(boolean isTracking) {
    if (mDebug) {
      Log.v(TAG, "setTracking()");
    }

    SharedPreferences sharedPrefs = mContext.getSharedPreferences("RadarKit", Context.MODE_PRIVATE);
    SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
    sharedPrefsEditor.putBoolean("radar-tracking", isTracking);
    sharedPrefsEditor.commit();
  }

  private boolean getTracking() {
    if (mDebug) {
      Log.v(TAG, "getTracking()");
    }

    SharedPreferences sharedPrefs = mContext.getSharedPreferences("RadarKit", Context.MODE_PRIVATE);
    return sharedPrefs.getBoolean("radar-tracking", false);
  }

  private void setUserId(String userId) {
    if (mDebug) {
      Log.v(TAG, "setUserId()");
    }

    SharedPreferences sharedPrefs = mContext.getSharedPreferences("RadarKit", Context.MODE_PRIVATE);
    SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
    sharedPrefsEditor.putString("radar-userId", userId);
    sharedPrefsEditor.commit();
  }

  /**
   * Returns null until a successful startTracking saves one. stopTracking does not clear it.
   */
  private String getUserId() {
    if (mDebug) {
      Log.v(TAG, "getUserId()");
    }

    SharedPreferences sharedPrefs = mContext.getSharedPreferences("RadarKit", Context.MODE_PRIVATE);
    return sharedPrefs.getString("radar-userId", null);
  }

  private void updateSentAt() {
    if (mDebug) {
      Log.v(TAG, "updateSentAt()");
    }

    Date now = new Date();
    SharedPreferences sharedPrefs = mContext.getSharedPreferences("RadarKit", Context.MODE_PRIVATE);
    SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
    sharedPrefsEditor.putLong("radar-sentAt", now.getTime());
    sharedPrefsEditor.commit();
  }

  private Date getSentAt() {
    if (mDebug) {
      Log.v(TAG, "getSentAt()");
    }

    SharedPreferences sharedPrefs = mContext.getSharedPreferences("RadarKit", Context.MODE_PRIVATE);
    long milliseconds = sharedPrefs.getLong("radar-sentAt", 0);
    // A missing value gives the epoch, which makes the rate-limit gap very large.
    return new Date(milliseconds);
  }

  /**
   * Coordinates are stored as float, which keeps about 7 significant digits. Longitude
   * 122.4194155, for example, becomes about 122.41942, a rounding of a few meters at most, which
   * does not matter against the 500 m threshold.
   */
  private void setLastLocation(Location location) {
    if (mDebug) {
      Log.v(TAG, "setLastLocation()");
    }

    SharedPreferences sharedPrefs = mContext.getSharedPreferences("RadarKit", Context.MODE_PRIVATE);
    SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
    sharedPrefsEditor.putFloat("radar-lastLocationLongitude", (float)location.getLongitude());
    sharedPrefsEditor.putFloat("radar-lastLocationLatitude", (float)location.getLatitude());
    sharedPrefsEditor.putFloat("radar-lastLocationAccuracy", location.getAccuracy());
    sharedPrefsEditor.putString("radar-lastLocationProvider", location.getProvider());
    sharedPrefsEditor.commit();
  }

  private Location getLastLocation() {
    if (mDebug) {
      Log.v(TAG, "getLastLocation()");
    }

    SharedPreferences sharedPrefs = mContext.getSharedPreferences("RadarKit", Context.MODE_PRIVATE);
    double longitude = sharedPrefs.getFloat("radar-lastLocationLongitude", 0);
    double latitude = sharedPrefs.getFloat("radar-lastLocationLatitude", 0);
    float accuracy = sharedPrefs.getFloat("radar-lastLocationAccuracy", 0);
    String provider = sharedPrefs.getString("radar-lastLocationProvider", null);

    // Any zero value or a missing provider counts as nothing stored. A real fix at latitude or
    // longitude 0, or with accuracy 0, therefore reads back as null and bypasses the distance
    // gate.
    if (longitude == 0 || latitude == 0 || accuracy == 0 || provider == null) {
      return null;
    } else {
      Location location = new Location(provider);
      location.setLongitude(longitude);
      location.setLatitude(latitude);
      location.setAccuracy(accuracy);
      return location;
    }
  }

}
