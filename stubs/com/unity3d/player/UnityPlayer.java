package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Unity engine's UnityPlayer: prints each message the game would receive and keeps them in order. */
public class UnityPlayer {
    /** "gameObject method message", one entry per message, oldest first. */
    public static final List<String> messages = new ArrayList<>();

    /**
     * Records and prints it; Unity calls that object's method.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + " " + methodName + " " + message;
        messages.add(line);
        System.out.println("UnityPlayer.UnitySendMessage: " + line);
    }
}
