// Stand-in for the support-v4 class of this name, which no reachable registry serves: hands on to
// the platform's own permission request.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

  public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
    activity.requestPermissions(permissions, requestCode);
  }

}
