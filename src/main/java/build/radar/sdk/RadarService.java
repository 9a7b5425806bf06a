/*
 * Background service that hands incoming intents to the shared singleton, stays sticky, and
 * restarts itself when the app's task is removed.
 */
package build.radar.sdk;

import android.app.IntentService;
import android.content.Intent;

public class RadarService extends IntentService {

  public RadarService() {
    super("RadarService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Re-initialize before handling, because the service may run in a process where init was never
    // called.
    _Radar.getSharedInstance().init(getApplicationContext());
    _Radar.getSharedInstance().onHandleIntent(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    // The system recreates the service after killing it.
    return START_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    _Radar.getSharedInstance().init(getApplicationContext());
    Intent service = new Intent(getApplicationContext(), RadarService.class);
    getApplicationContext().startService(service);
  }

}
