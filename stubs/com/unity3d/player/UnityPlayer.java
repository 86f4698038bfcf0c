// Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine's Android bridge, in no registry):
// only the members the app calls. The game's side of UnitySendMessage is printed and kept so a run can be read.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** The live Unity activity: set by UnityPlayerActivity.onCreate, cleared when it is destroyed. */
    public static Activity currentActivity;

    /** Every message sent to the game, as "obj.method msg", oldest first. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String obj, String method, String msg) {
        String line = obj + "." + method + " " + msg;
        messages.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
