package build.radar.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import build.radar.sdk.Radar;

/**
 * The smallest host app: sets the SDK up, asks for location permission, and starts tracking the
 * user id its launch intent carries, or stops tracking when the intent asks to.
 */
public class ExampleActivity extends Activity {

  public static final String EXTRA_USER_ID = "userId";
  public static final String EXTRA_DESCRIPTION = "description";
  public static final String EXTRA_STOP = "stop";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Radar.init(this);
    Radar.authorize(this);

    Intent intent = getIntent();
    // A stop request wins over any user id in the same intent; an intent with neither only sets
    // the SDK up.
    if (intent.getBooleanExtra(EXTRA_STOP, false)) {
      Radar.stopTracking();
    } else if (intent.hasExtra(EXTRA_USER_ID)) {
      // A missing description extra reaches startTracking as null.
      Radar.startTracking(intent.getStringExtra(EXTRA_USER_ID), intent.getStringExtra(EXTRA_DESCRIPTION));
    }
  }

}
