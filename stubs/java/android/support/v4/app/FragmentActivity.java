// Stand-in for the Android Support Library's FragmentActivity, which Glide 3 names in one
// overload of Glide.with and checks with instanceof. The app's activities are AndroidX ones, never
// this class, so Glide takes its plain-Activity path and nothing of this class is called.
package android.support.v4.app;

import android.app.Activity;

/**
 * Adds nothing to Activity, unlike the support library's FragmentActivity, which also hosts
 * support fragments through a fragment manager.
 */
public class FragmentActivity extends Activity {
}
