// Stand-in for Unity's UnityPlayer: logs each script message under the tag "Unity" instead of
// handing it to a game object.
package com.unity3d.player;

public class UnityPlayer {
    /**
     * Logged as target.method(message), the text the tests match; Unity delivers it to the game
     * object instead.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        android.util.Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
