/*
 * Static getters and setters over one private preferences file, yfx_config_data. The first call of
 * any method opens it with the given context and caches it in sp, so contexts passed on later
 * calls are not used. Writes go through commit, which stores synchronously, and its boolean result
 * is dropped. Every exception is printed and swallowed.
 */
package com.solnolor.analytics.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    private static SharedPreferences sp;
    private static String SPXMLNAME = "yfx_config_data";

    public static void removeKey(Context context, String key) {
        try {
            if (sp == null) {
                sp = context.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
            }
            sp.edit().remove(key).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putString(Context context, String key, String value) {
        try {
            if (sp == null) {
                sp = context.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
            }
            // A null value removes the key on commit, the same as removeKey.
            sp.edit().putString(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getString(Context context, String key, String defValue) {
        // After an exception this returns "" rather than defValue. Without one, it returns the
        // stored string or else defValue, even when that is null.
        String value = "";
        try {
            if (sp == null) {
                sp = context.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
            }
            value = sp.getString(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void putLong(Context context, String key, long value) {
        try {
            if (sp == null) {
                sp = context.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
            }
            sp.edit().putLong(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long getLong(Context context, String key, long defValue) {
        // After an exception this returns 0, not defValue. For example, getLong(ctx, key, 5) on a
        // key that holds a string throws ClassCastException inside, and the caller gets 0.
        long value = 0;
        try {
            if (sp == null) {
                sp = context.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
            }
            value = sp.getLong(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void putBoolean(Context context, String key, boolean value) {
        try {
            if (sp == null) {
                sp = context.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
            }
            sp.edit().putBoolean(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // Likewise, an exception yields false whatever defValue is.
        boolean value = false;
        try {
            if (sp == null) {
                sp = context.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
            }
            value = sp.getBoolean(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
