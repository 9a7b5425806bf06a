// Stand-in for Google Play services' class of this name, which no reachable registry serves.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {

  public static final int INITIAL_TRIGGER_ENTER = 1;

  final List<Geofence> mGeofences;
  final int mInitialTrigger;

  private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
    mGeofences = geofences;
    mInitialTrigger = initialTrigger;
  }

  public static class Builder {

    private final List<Geofence> mGeofences = new ArrayList<>();
    /**
     * Left unset, the trigger is 0 here, whereas Play services defaults to enter and dwell.
     */
    private int mInitialTrigger;

    public Builder setInitialTrigger(int initialTrigger) {
      mInitialTrigger = initialTrigger;
      return this;
    }

    public Builder addGeofences(List<Geofence> geofences) {
      mGeofences.addAll(geofences);
      return this;
    }

    public GeofencingRequest build() {
      return new GeofencingRequest(mGeofences, mInitialTrigger);
    }

  }

}
