/*
 * Reacts to any broadcast it is registered for by re-initializing the shared singleton and
 * starting RadarService.
 */
package build.radar.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RadarReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    _Radar.getSharedInstance().init(context);
    Intent service = new Intent(context, RadarService.class);
    context.startService(service);
  }

}
