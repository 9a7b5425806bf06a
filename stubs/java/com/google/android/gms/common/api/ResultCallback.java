// Stand-in for Google Play services' interface of this name, which no reachable registry serves.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
  void onResult(R result);
}
