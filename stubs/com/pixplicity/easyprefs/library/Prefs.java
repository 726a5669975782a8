// Stand-in for EasyPrefs (com.pixplicity.easyprefs), which no registry here serves: static get and
// put over the app's SharedPreferences, made ready by Prefs.Builder().setContext(..).build().
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps one static SharedPreferences, opened by Builder.build() under the package name plus
 * "_preferences". Each get and put reads or writes through it (puts with apply()), and any of them
 * throws IllegalStateException until build() has run.
 */
public final class Prefs {
    private static SharedPreferences preferences;

    private Prefs() { }

    private static SharedPreferences get() {
        if (preferences == null) {
            throw new IllegalStateException("Prefs is not built; call Prefs.Builder().build() first");
        }
        return preferences;
    }

    public static float getFloat(String key, float defValue) {
        return get().getFloat(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return get().getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return get().getString(key, defValue);
    }

    public static void putFloat(String key, float value) {
        get().edit().putFloat(key, value).apply();
    }

    public static void putInt(String key, int value) {
        get().edit().putInt(key, value).apply();
    }

    public static void putString(String key, String value) {
        get().edit().putString(key, value).apply();
    }

    public static final class Builder {
        private Context context;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public void build() {
            preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }
    }
}
