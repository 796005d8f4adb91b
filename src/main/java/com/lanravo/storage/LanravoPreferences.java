package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in their own SharedPreferences file; one instance per process.
 */
public class LanravoPreferences {
    private static LanravoPreferences sInstance;

    SharedPreferences mPreferences;

    private LanravoPreferences(Context context) {
        mPreferences = context.getSharedPreferences("lanravo_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized LanravoPreferences instance(Context context) {
        if (sInstance == null)
            sInstance = new LanravoPreferences(context.getApplicationContext());
        return sInstance;
    }
}
