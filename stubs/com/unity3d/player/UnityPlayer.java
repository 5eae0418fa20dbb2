// Stand-in for Unity's UnityPlayer, which Unity supplies in a game: only what the plug-in calls.
// UnitySendMessage logs each message under its own tag, so that a run or a test can see it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
    }
}
