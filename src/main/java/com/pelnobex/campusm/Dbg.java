/*
 * Thin wrappers that send info and error messages to the Android log under the caller's tag.
 */
package com.pelnobex.campusm;

import android.util.Log;

/**
 * Debug logging, to android.util.Log
 */
public class Dbg {
    public static void i(String tag, String message){
        Log.i(tag, message);
    }

    public static void e(String tag, String message){
        Log.e(tag, message);
    }
}
