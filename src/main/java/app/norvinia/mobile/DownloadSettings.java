/*
 * Saves and reads the chosen download engine as an int preference: 1 selects Fetch and 0 selects
 * the system DownloadManager.
 */
package app.norvinia.mobile;

import android.app.Activity;

public class DownloadSettings {
    static final String DOWNLOAD_PREF_NAME = "download_mode";

    static final int FETCH_DOWNLOAD_MODE = 1;
    static final int DM_DOWNLOAD_MODE = 0;

    public static int getDownloadMode(Activity activity) {
        return SharedPreferencesManager.getInt(activity, DOWNLOAD_PREF_NAME);
    }

    public static void setDownloadMode(Activity activity, int mode) {
        SharedPreferencesManager.setInt(activity, DOWNLOAD_PREF_NAME, mode);
    }
}
