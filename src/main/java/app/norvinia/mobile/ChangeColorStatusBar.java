/*
 * Tints an Activity's status bar with a darker shade of a color resource, on Lollipop and later
 * only.
 */
package app.norvinia.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class ChangeColorStatusBar {

    public static void darkenStatusBar(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(
                    darkenColor(ContextCompat.getColor(activity, color)));
        }
    }

    private static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only brightness changes: a value of 1.0 becomes 0.8, while hue and saturation stay the
        // same.
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

}
