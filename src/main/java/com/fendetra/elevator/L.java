/*
 * Debug log helpers that print through Android's Log.d under ElevatorModule's tag, only while
 * ElevatorModule.isDebug is set.
 */
package com.fendetra.elevator;

import android.util.Log;

public class L {

    public static void sdk(String message) {
        log(ElevatorModule.TAG, message);
    }

    public static void push(String message) {
        log("个推", message);
    }

    public static void log(String tag, String message) {
        if (ElevatorModule.isDebug) {
            Log.d(ElevatorModule.TAG, "[" + tag + "] " + message);
        }
    }
}
