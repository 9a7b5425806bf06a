// Stand-in for the support-v4 class of this name, which no reachable registry serves: hands on to
// the platform's own permission check.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

  public static int checkSelfPermission(Context context, String permission) {
    return context.checkSelfPermission(permission);
  }

}
