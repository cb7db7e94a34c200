/*
 * Boots the app inside Robolectric the way a device would and reports what the first screen shows.
 * createProviders instantiates every content provider the package's manifest declares. start then
 * resolves the package's launch intent, builds and sets up that activity, and drains the main
 * looper. It prints the application class, whether ACRA initialised, the activity name and a
 * depth-first dump of texts and WebView URLs through print, and renders the decor view to a PNG.
 * NATIVE graphics mode is what makes the drawn bitmap hold real pixels.
 */
package app.norvinia.mobile;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: does what the device does at process start,
 * launches the manifest's launcher activity, prints what the screen shows and draws it into
 * target/screen.png. Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    /** Creates the manifest's content providers, as the device does at process start. */
    @SuppressWarnings("unchecked")
    static void createProviders() throws Exception {
        // The providers are read from the installed package info, so the list follows the merged
        // manifest rather than a hand-written list of classes.
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            // Passing the ProviderInfo to create gives each provider its declared authority and
            // metadata, as attachInfo does on a device.
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Providers come first because on a device they exist before any activity is created, and
        // the launched activity may depend on them.
        createProviders();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent's component names the manifest's launcher activity, so the test needs
        // no hard-coded activity class.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling runs work the activity posted during setup, such as WebView loads or dialogs,
        // before anything is inspected.
        shadowOf(getMainLooper()).idle();

        System.out.println("Application: " + activity.getApplication().getClass().getName()
                + " (ACRA initialised: " + ACRA.isInitialised() + ")");
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; with the qualifiers w360dp-h640dp-xhdpi
        // (density 2) the window is about 720 by 1280 pixels, less any system decorations
        // Robolectric subtracts.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("../screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: target/screen.png");
    }

    private static void print(View view) {
        // WebView is itself a ViewGroup, so this branch must come before the ViewGroup one or its
        // URL would never be printed.
        if (view instanceof WebView) {
            System.out.println("WebView loads: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
