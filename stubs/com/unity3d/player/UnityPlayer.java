package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Unity's UnityPlayer (the host program, not rebuilt): the game's activity, and the
 * messages that the plug-in sends to the game's objects, printed and kept in arrival order.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as {object, method, message}. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    /**
     * Reaches no scene object, unlike Unity's; it only prints and records.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("UnitySendMessage " + object + " " + method + " " + message);
        messages.add(new String[] {object, method, message});
    }
}
