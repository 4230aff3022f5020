/*
 * Logs for debugging only: messages go to one fixed tag as "[prefix] message", and only while
 * PayUtilsForJava.isDebug is true.
 */
package com.zendania.app;

import android.util.Log;

public class L {


    public static void sdk(String message){
        log("ElevatorModule", message);
    }

    public static void push(String message){
        log("个推", message);
    }

    public static void log(String prefix,String message){
        if (PayUtilsForJava.isDebug){
            Log.d("ElevatorModule", "[" + prefix + "] " + message);
        }
    }
}
