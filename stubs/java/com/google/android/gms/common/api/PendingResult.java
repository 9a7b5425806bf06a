// Stand-in for Google Play services' class of this name, which no reachable registry serves: the
// result is known when it is made, and a callback receives it at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {

  private final R mResult;

  public PendingResult(R result) {
    mResult = result;
  }

  public void setResultCallback(ResultCallback<? super R> callback) {
    callback.onResult(mResult);
  }

}
