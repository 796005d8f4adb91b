/*
 * Gives lazy, process-wide access to the private SharedPreferences file
 * "lanravo_user_preferences": the first call to instance builds it, and later calls return that
 * same object.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in their own SharedPreferences file; one instance per process.
 */
public class LanravoUserPreferences {
    private static LanravoUserPreferences sInstance;

    SharedPreferences mPreferences;

    private LanravoUserPreferences(Context context) {
        mPreferences = context.getSharedPreferences("lanravo_user_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized LanravoUserPreferences instance(Context context) {
        if (sInstance == null)
            sInstance = new LanravoUserPreferences(context.getApplicationContext());
        return sInstance;
    }
}
