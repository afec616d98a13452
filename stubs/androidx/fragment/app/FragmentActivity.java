package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX's FragmentActivity (served only from Google's repository), which the app
 * never creates.
 */
public class FragmentActivity extends Activity {
}
