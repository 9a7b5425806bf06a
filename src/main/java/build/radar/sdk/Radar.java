/*
 * Public static entry points for the host app. Each forwards to the shared _Radar singleton, and
 * init also starts RadarService for background handling.
 */
package build.radar.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Radar {

	public static void init(Context context) {
		_Radar.getSharedInstance().init(context);
    // Call init first, because the other methods rely on the context and key it loads.
    Intent service = new Intent(context, RadarService.class);
    context.startService(service);
	}

  public static void authorize(Activity activity) {
    _Radar.getSharedInstance().authorize(activity);
  }

	public static void startTracking(String userId, String description) {
		_Radar.getSharedInstance().startTracking(userId, description);
	}

	public static void stopTracking() {
		_Radar.getSharedInstance().stopTracking();
	}

  private static void debug() {
    _Radar.getSharedInstance().debug();
  }

}
