/* Stand-in for Unity's player (com.unity3d.player.UnityPlayer), for builds and tests without the Unity engine.
   UnitySendMessage logs each message and keeps it in messages, so a run can see what reached the engine. */
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** Each message as {object, method, message}, oldest first. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    /**
     * Unlike Unity, no GameObject receives this message.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + object + "." + method + "(" + message + ")");
        messages.add(new String[]{object, method, message});
    }
}
