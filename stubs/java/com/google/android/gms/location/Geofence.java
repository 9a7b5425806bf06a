// Stand-in for Google Play services' type of this name, which no reachable registry serves.
package com.google.android.gms.location;

import android.location.Location;

public class Geofence {

  public static final int GEOFENCE_TRANSITION_ENTER = 1;
  public static final int GEOFENCE_TRANSITION_EXIT = 2;
  public static final int GEOFENCE_TRANSITION_DWELL = 4;
  public static final long NEVER_EXPIRE = -1L;

  private final Builder mBuilder;

  private Geofence(Builder builder) {
    mBuilder = builder;
  }

  public String getRequestId() {
    return mBuilder.mRequestId;
  }

  boolean watches(int transition) {
    return (mBuilder.mTransitionTypes & transition) != 0;
  }

  boolean contains(Location location) {
    float[] distance = new float[1];
    Location.distanceBetween(mBuilder.mLatitude, mBuilder.mLongitude, location.getLatitude(), location.getLongitude(), distance);
    return distance[0] <= mBuilder.mRadius;
  }

  public static class Builder {

    private String mRequestId;
    private int mTransitionTypes;
    private double mLatitude;
    private double mLongitude;
    private float mRadius;

    public Builder setRequestId(String requestId) {
      mRequestId = requestId;
      return this;
    }

    public Builder setTransitionTypes(int transitionTypes) {
      mTransitionTypes = transitionTypes;
      return this;
    }

    // Dwell is not reported by this stand-in, so the delay is not kept.
    public Builder setLoiteringDelay(int millis) {
      return this;
    }

    public Builder setCircularRegion(double latitude, double longitude, float radius) {
      mLatitude = latitude;
      mLongitude = longitude;
      mRadius = radius;
      return this;
    }

    /**
     * The duration is dropped here, so a geofence never expires, whereas Play services removes it
     * once the duration passes.
     */
    public Builder setExpirationDuration(long millis) {
      return this;
    }

    public Geofence build() {
      return new Geofence(this);
    }

  }

}
