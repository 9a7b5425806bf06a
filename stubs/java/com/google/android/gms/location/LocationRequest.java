// Stand-in for Google Play services' class of this name, which no reachable registry serves. Its
// priorities have the values of the platform's LocationRequest qualities.
package com.google.android.gms.location;

public class LocationRequest {

  public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

  /**
   * Unset fields stay 0 here; Play services starts with balanced priority and non-zero intervals.
   */
  long mInterval;
  long mFastestInterval;
  int mPriority;

  public LocationRequest setInterval(long millis) {
    mInterval = millis;
    return this;
  }

  public LocationRequest setFastestInterval(long millis) {
    mFastestInterval = millis;
    return this;
  }

  public LocationRequest setPriority(int priority) {
    mPriority = priority;
    return this;
  }

}
