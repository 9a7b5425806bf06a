// Stand-in for Google Play services' interface of this name, which no reachable registry serves.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
  void onLocationChanged(Location location);
}
