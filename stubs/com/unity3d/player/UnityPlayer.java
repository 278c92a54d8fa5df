/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer. Unity is the host that loads this library and
 * no registry serves its classes, so this holds only the members the library calls. It is not part
 * of the library's jar: the game's own Unity player takes its place.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The game's activity; the host sets it before calling the bridges. */
    public static Activity currentActivity;

    /** Logs what Unity would deliver to gameObject.method, under the tag "Unity". */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
