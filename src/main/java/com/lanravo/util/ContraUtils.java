package com.lanravo.util;

import android.util.Log;

public class ContraUtils {
    /**
     * Writes message to the log under tag at the level named by its letter: "v", "d", "i", "w"
     * or "e", in the order of Log's priorities from VERBOSE on.
     */
    public static void log(String tag, String level, String message) {
        Log.println(Log.VERBOSE + "vdiwe".indexOf(level), tag, message);
    }
}
