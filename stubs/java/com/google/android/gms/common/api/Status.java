// Stand-in for Google Play services' class of this name, which no reachable registry serves.
package com.google.android.gms.common.api;

public class Status {

  private final int mCode;
  private final String mMessage;

  public Status(int code, String message) {
    mCode = code;
    mMessage = message;
  }

  public boolean isSuccess() {
    return mCode <= 0;
  }

  public String getStatusMessage() {
    return mMessage;
  }

}
