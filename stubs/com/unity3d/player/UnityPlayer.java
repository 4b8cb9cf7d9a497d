package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer, with only the members the plugin uses; Unity brings the real
 * class, so the plugin jar leaves this one out. It logs under tag "Unity" what Unity would get.
 */
public class UnityPlayer
{
    /** The game's activity, set by the host. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
