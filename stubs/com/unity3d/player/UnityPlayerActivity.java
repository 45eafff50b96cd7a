// Stand-in for Unity's UnityPlayerActivity: a plain Activity, so that the plug-in runs without Unity.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here, while Unity's version creates its player view and forwards lifecycle calls to it.
 */
public class UnityPlayerActivity extends Activity {
}
