/*
 * Wraps one private SharedPreferences file behind typed get and put calls, shared through a lazily
 * created singleton. getInstance keeps the first context it receives and ignores later ones. For
 * an absent key, get returns an empty string, false or -1, and it returns null for unsupported
 * classes. put skips unsupported value types but still applies the editor.
 */
package app.binance;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {
    public final static String KEY_API_KEY = "PREFS_API_KEY";
    public final static String KEY_SECRET_KEY = "PREFS_SECRET_KEY";
    public final static String KEY_HIDE_SMALL_BALANCE = "PREFS_HIDE_SMALL_BALANCE";
    public final static String KEY_SHOW_MODE = "PREFS_SHOW_MODE";
    public final static String KEY_COIN_HIDDEN = "PREFS_COIN_HIDDEN";
    public final static String KEY_COIN_FOLLOW = "PREFS_COIN_FOLLOW";
    private final String prefsName = "BinanceSp";
    private static PrefsManager instance;
    private final SharedPreferences prefs;

    public PrefsManager(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static PrefsManager getInstance(Context context) {
        // Only the first caller's context is ever used to open the file.
        if (instance == null) instance = new PrefsManager(context);
        return instance;
    }

    public void clearAll() {
        prefs.edit().clear().apply();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> clazz) {
        if (clazz == String.class) return (T) prefs.getString(key, "");
        if (clazz == Boolean.class) return (T) Boolean.valueOf(prefs.getBoolean(key, false));
        if (clazz == Float.class) return (T) Float.valueOf(prefs.getFloat(key, -1));
        if (clazz == Integer.class) return (T) Integer.valueOf(prefs.getInt(key, -1));
        if (clazz == Long.class) return (T) Long.valueOf(prefs.getLong(key, -1L));
        return null;
    }

    public <T> void put(String key, T data) {
        SharedPreferences.Editor editor = prefs.edit();
        if (data instanceof String) editor.putString(key, (String) data);
        else if (data instanceof Boolean) editor.putBoolean(key, (Boolean) data);
        else if (data instanceof Float) editor.putFloat(key, (Float) data);
        else if (data instanceof Integer) editor.putInt(key, (Integer) data);
        else if (data instanceof Long) editor.putLong(key, (Long) data);
        // apply writes asynchronously, so get sees the new value at once, though it may not be on
        // disk yet.
        editor.apply();
    }
}
