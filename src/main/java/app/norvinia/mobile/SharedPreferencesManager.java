/*
 * Static helpers read and write single values in two private preference files. "app" holds
 * strings, longs, ints and booleans and takes removals; "settings" holds strings only, through
 * getSettings and setSettings. Writes use apply(), which updates the in-memory values at once and
 * saves to disk in the background. Missing keys give defaults: the text "null" for strings, 0 for
 * numbers and false for booleans.
 */
package app.norvinia.mobile;

import android.app.Activity;
import android.content.SharedPreferences;

public class SharedPreferencesManager {

    public static void set(Activity activity, String key, String text) {
        SharedPreferences prefs = activity.getSharedPreferences("app", Activity.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, text);
        // apply returns before the disk write, but a get right after still sees the new value,
        // because reads in the same process share the same in-memory preferences.
        editor.apply();

    }

    public static String get(Activity activity, String key) {
        SharedPreferences prefs = activity.getSharedPreferences("app", Activity.MODE_PRIVATE);

        // The default is the four-letter string "null", not a Java null, so callers detect a
        // missing key by comparing against that text.
        return prefs.getString(key, "null");
    }

    /**
     * The same lookup as get, but in the separate "settings" file, so a key written with set is
     * not visible here.
     */
    public static String getSettings(Activity activity, String key) {
        SharedPreferences prefs = activity.getSharedPreferences("settings", Activity.MODE_PRIVATE);

        return prefs.getString(key, "null");
    }

    public static void setSettings(Activity activity, String key, String text) {
        SharedPreferences prefs = activity.getSharedPreferences("settings", Activity.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, text);
        editor.apply();

    }

    public static void setLong(Activity activity, String key, long text) {
        SharedPreferences prefs = activity.getSharedPreferences("app", Activity.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, text);
        editor.apply();

    }

    public static long getLong(Activity activity, String key) {
        SharedPreferences prefs = activity.getSharedPreferences("app", Activity.MODE_PRIVATE);

        // A stored 0 and a missing key both return 0.
        return prefs.getLong(key, 0);
    }

    public static void setInt(Activity activity, String key, int text) {
        SharedPreferences prefs = activity.getSharedPreferences("app", Activity.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, text);
        editor.apply();

    }

    public static int getInt(Activity activity, String key) {
        SharedPreferences prefs = activity.getSharedPreferences("app", Activity.MODE_PRIVATE);

        // An absent key gives 0 on either path; a key that holds a non-int value, such as one
        // written by setLong, makes getInt throw ClassCastException.
        if (prefs.contains(key))
            return prefs.getInt(key, 0);
        else
            return 0;
    }

    public static void setBoolean(Activity activity, String key, boolean text) {
        SharedPreferences prefs = activity.getSharedPreferences("app", Activity.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, text);
        editor.apply();

    }

    public static boolean getBoolean(Activity activity, String key) {
        SharedPreferences prefs = activity.getSharedPreferences("app", Activity.MODE_PRIVATE);

        return prefs.getBoolean(key, false);
    }

    /**
     * Removes the key from the "app" file only; entries in "settings" stay.
     */
    public static void remove(Activity activity, String key) {
        SharedPreferences prefs = activity.getSharedPreferences("app", Activity.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

}
