// Stand-in for Google Play services' class of this name, which no reachable registry serves: reads
// back the extras that LocationServices.GeofencingApi puts on the intents it sends.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

  /**
   * These extra names are this stub's own; Play services writes its geofencing events under other
   * keys.
   */
  static final String EXTRA_ERROR = "gms.geofencing.error";
  static final String EXTRA_TRANSITION = "gms.geofencing.transition";
  static final String EXTRA_GEOFENCES = "gms.geofencing.geofences";
  static final String EXTRA_LOCATION = "gms.geofencing.location";

  private final Intent mIntent;

  private GeofencingEvent(Intent intent) {
    mIntent = intent;
  }

  public static GeofencingEvent fromIntent(Intent intent) {
    if (!intent.hasExtra(EXTRA_ERROR) && !intent.hasExtra(EXTRA_TRANSITION)) {
      return null;
    }
    return new GeofencingEvent(intent);
  }

  public boolean hasError() {
    return getErrorCode() != -1;
  }

  public int getErrorCode() {
    return mIntent.getIntExtra(EXTRA_ERROR, -1);
  }

  public int getGeofenceTransition() {
    return mIntent.getIntExtra(EXTRA_TRANSITION, -1);
  }

  public List<Geofence> getTriggeringGeofences() {
    List<Geofence> geofences = new ArrayList<>();
    for (String requestId : mIntent.getStringArrayListExtra(EXTRA_GEOFENCES)) {
      geofences.add(new Geofence.Builder().setRequestId(requestId).build());
    }
    return geofences;
  }

  public Location getTriggeringLocation() {
    return mIntent.getParcelableExtra(EXTRA_LOCATION);
  }

}
