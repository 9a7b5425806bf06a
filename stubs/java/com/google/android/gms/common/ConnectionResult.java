// Stand-in for Google Play services' class of this name, which no reachable registry serves.
package com.google.android.gms.common;

public class ConnectionResult {
}
