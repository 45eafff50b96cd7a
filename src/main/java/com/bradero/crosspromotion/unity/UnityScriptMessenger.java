/*
 * Fixes a Unity game object name and method name at construction, so each sendMessage passes only
 * the string that UnityPlayer.UnitySendMessage delivers to that method.
 */
package com.bradero.crosspromotion.unity;

import com.unity3d.player.UnityPlayer;

/**
 * Sends a message to one method of one game object in the Unity scene.
 */
public class UnityScriptMessenger {
    private final String targetName;
    private final String methodName;

    public UnityScriptMessenger(String targetName, String methodName) {
        this.targetName = targetName;
        this.methodName = methodName;
    }

    public void sendMessage(String message) {
        UnityPlayer.UnitySendMessage(targetName, methodName, message);
    }
}
