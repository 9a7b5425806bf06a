// Stand-in for Google Play services' location APIs, which no reachable registry serves. It does the
// work of the device's service on the host's own LocationManager: the fused provider hands on the
// locations that the platform delivers (passive provider), at the request's intervals, and
// geofencing watches the same locations and sends a registered PendingIntent when one enters or
// leaves a geofence's circle. Added geofences join those already registered, replacing any with the
// same request id, until they are removed.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationServices {

  public static final Object API = new Object();
  public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
  public static final GeofencingApi GeofencingApi = new GeofencingApi();

  private static LocationManager locationManager(GoogleApiClient client) {
    Context context = client.getContext();
    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("Client must have ACCESS_FINE_LOCATION permission");
    }
    return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public static class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    /**
     * Returns nothing, whereas Play services returns a PendingResult<Status> for this call.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper) {
      LocationManager manager = locationManager(client);
      removeLocationUpdates(client, listener);
      android.location.LocationListener platformListener = listener::onLocationChanged;
      mListeners.put(listener, platformListener);
      manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
          new android.location.LocationRequest.Builder(request.mInterval)
              .setMinUpdateIntervalMillis(request.mFastestInterval)
              .setQuality(request.mPriority)
              .build(),
          new Handler(looper)::post, platformListener);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
      android.location.LocationListener platformListener = mListeners.remove(listener);
      if (platformListener != null) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(platformListener);
      }
    }

  }

  public static class GeofencingApi implements android.location.LocationListener {

    private Context mContext;
    private LocationManager mManager;
    private int mInitialTrigger;
    private PendingIntent mPendingIntent;
    private final Map<String, Geofence> mGeofences = new HashMap<>();
    private final Map<String, Boolean> mInside = new HashMap<>();

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
      LocationManager manager = locationManager(client);
      mContext = client.getContext();
      mInitialTrigger = request.mInitialTrigger;
      // One PendingIntent serves every registered geofence: each add replaces it for all of them,
      // and a matching removeGeofences clears everything. Play services instead keeps geofences
      // per PendingIntent.
      mPendingIntent = pendingIntent;
      for (Geofence geofence : request.mGeofences) {
        mGeofences.put(geofence.getRequestId(), geofence);
        mInside.remove(geofence.getRequestId());
      }
      if (mManager != manager) {
        mManager = manager;
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this, Looper.getMainLooper());
      }
      return new PendingResult<>(new Status(0, null));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
      if (pendingIntent.equals(mPendingIntent)) {
        mGeofences.clear();
        mInside.clear();
      }
      return new PendingResult<>(new Status(0, null));
    }

    @Override
    public void onLocationChanged(Location location) {
      ArrayList<String> entered = new ArrayList<>();
      ArrayList<String> exited = new ArrayList<>();
      for (Geofence geofence : mGeofences.values()) {
        boolean inside = geofence.contains(location);
        Boolean wasInside = mInside.put(geofence.getRequestId(), inside);
        // With no earlier location, only INITIAL_TRIGGER_ENTER reports being inside already.
        boolean known = wasInside != null || (mInitialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0;
        if (inside && known && !Boolean.TRUE.equals(wasInside) && geofence.watches(Geofence.GEOFENCE_TRANSITION_ENTER)) {
          entered.add(geofence.getRequestId());
        } else if (!inside && Boolean.TRUE.equals(wasInside) && geofence.watches(Geofence.GEOFENCE_TRANSITION_EXIT)) {
          exited.add(geofence.getRequestId());
        }
      }
      send(Geofence.GEOFENCE_TRANSITION_ENTER, entered, location);
      send(Geofence.GEOFENCE_TRANSITION_EXIT, exited, location);
    }

    private void send(int transition, ArrayList<String> geofences, Location location) {
      if (geofences.isEmpty()) {
        return;
      }
      Intent intent = new Intent()
          .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
          .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCES, geofences)
          .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
      try {
        mPendingIntent.send(mContext, 0, intent);
      } catch (PendingIntent.CanceledException exception) {
        mManager.removeUpdates(this);
        mManager = null;
      }
    }

  }

}
