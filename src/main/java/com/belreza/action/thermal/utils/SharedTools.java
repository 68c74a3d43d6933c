/*
 * Reads and writes the app's settings in the private preferences file thermal_settings. It
 * dispatches on the runtime type of the value or default, so one pair of methods serves every key.
 * Font size and temperature unit have typed wrappers on top, and the unit is stored as its enum
 * name.
 */
package com.belreza.action.thermal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.elbenex.seekware.SeekUtility;

/**
 * Saved settings. getParam and setParam take the value's type from the default or the value
 * (String, Integer, Boolean, Float or Long).
 */
public class SharedTools {
    private static final String FILE_NAME = "thermal_settings";
    private static final String KEY_FONT_SIZE = "com.font.size.key";
    private static final String KEY_TEMP_UNIT = "com.temp.unit.key";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setParam(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Any other type is stored as its string form: a Double 1.0 becomes "1.0", and null
        // becomes "null".
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getParam already sees the new value.
        editor.apply();
    }

    public static Object getParam(Context context, String key, Object defaultValue) {
        SharedPreferences sp = getPreferences(context);
        // The default's type must match how the key was written. SharedPreferences throws
        // ClassCastException when, say, a Float was stored and an Integer default is passed.
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        }
        return sp.getString(key, String.valueOf(defaultValue));
    }

    public static int getFontSize(Context context) {
        // Defaults to 30 when unset. The cast unboxes the Integer returned by getInt.
        return (int) getParam(context, KEY_FONT_SIZE, 30);
    }

    public static void setFontSize(Context context, int size) {
        setParam(context, KEY_FONT_SIZE, size);
    }

    public static SeekUtility.Temperature.Unit getTemperatureUnit(Context context) {
        String name = (String) getParam(context, KEY_TEMP_UNIT, SeekUtility.Temperature.Unit.CELSIUS.name());
        // valueOf throws IllegalArgumentException if the stored string is not the name of a unit
        // constant.
        return SeekUtility.Temperature.Unit.valueOf(name);
    }

    public static void setTemperatureUnit(Context context, SeekUtility.Temperature.Unit unit) {
        setParam(context, KEY_TEMP_UNIT, unit.name());
    }
}
