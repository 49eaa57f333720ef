package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActionBarActivity (appcompat is not served here): a plain
 * Activity, which already gives the screens their action bar and options menu.
 */
public class ActionBarActivity extends Activity {
}
