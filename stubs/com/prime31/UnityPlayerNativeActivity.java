// Stand-in for prime31's UnityPlayerNativeActivity: a plain Activity, so that GameActivity runs
// without Unity.
package com.prime31;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
