// Stand-in for Google Play services' class of this name, which no reachable registry serves: the
// device's service is always there, so connect() connects at once and calls back.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

  public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  private final Context mContext;
  private final List<ConnectionCallbacks> mCallbacks;
  private boolean mConnected;

  private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
    mContext = context;
    mCallbacks = callbacks;
  }

  public Context getContext() {
    return mContext;
  }

  /**
   * Connects at once and calls each onConnected before returning, unlike Play services, which
   * connects in the background and calls back later.
   */
  public void connect() {
    mConnected = true;
    for (ConnectionCallbacks callbacks : mCallbacks) {
      callbacks.onConnected(null);
    }
  }

  public boolean isConnected() {
    return mConnected;
  }

  public static class Builder {

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

    public Builder(Context context) {
      mContext = context;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
      mCallbacks.add(callbacks);
      return this;
    }

    public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
      return this;
    }

    public Builder addApi(Object api) {
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(mContext, mCallbacks);
    }

  }

}
