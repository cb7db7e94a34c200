/*
 * Exercises MainActivity and InfoActivity in the sandbox: the WebView's start URL and an id_post
 * override, the status bar tint, the three menu entries, the info list, and what a tapped download
 * link does in each download mode. Both download tests go through clickDownloadLink and then check
 * the single stored DownloadModel with assertSaved. The fetch-mode test serves the file from a
 * local HttpServer and waits for it to land on disk. The DownloadManager-mode test only inspects
 * the request Robolectric recorded. Both expect the app to go on to DownloadsActivity afterwards.
 */
package app.norvinia.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MainActivityTest extends AppSandbox {

    /**
     * The application context, used to build the Intent for the post screen.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheSiteOrTheGivenPostUnderADarkerStatusBar() {
        MainActivity main = startMain();
        assertEquals("https://norvinia.example", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        float[] hsv = new float[3];
        Color.colorToHSV(ContextCompat.getColor(main, R.color.colorPrimary), hsv);
        // The expected bar colour is the primary colour with its HSV value scaled to 80%, keeping
        // hue and saturation; a value of 0.5 becomes 0.4. The expected colour is derived the same
        // way rather than written as a constant, so conversion rounding matches.
        hsv[2] *= 0.8f;
        assertEquals(Color.HSVToColor(hsv), main.getWindow().getStatusBarColor());

        Intent post = new Intent(context, MainActivity.class).putExtra("id_post", "https://portal.example/jogo/");
        // A second activity started with the id_post extra must load that URL instead of the site.
        MainActivity postScreen = Robolectric.buildActivity(MainActivity.class, post).setup().get();
        assertEquals("https://portal.example/jogo/", shadowOf((WebView) postScreen.findViewById(R.id.webView)).getLastLoadedUrl());
        // The static field must point at the most recently created screen, not the one from
        // startMain.
        assertEquals(postScreen, MainActivity.mainActivity);
    }

    @Test
    public void aDownloadLinkInFetchModeDownloadsTheGameAndRecordsIt() throws Exception {
        byte[] game = "game archive bytes".getBytes();
        // A local HTTP server serves the game bytes at this path, so Fetch downloads over a real
        // socket.
        HttpServer server = serve("/Jogo_Legal.zip", game, null, null);
        try {
            MainActivity main = startMain();
            DownloadSettings.setDownloadMode(main, DownloadSettings.FETCH_DOWNLOAD_MODE);
            // Captured to the minute before the click; the pattern yyyy/MM/dd HH:mm is 16
            // characters, matching the substring(0, 16) that assertSaved compares.
            String before = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
            // The announced size passed here is the real byte count, so the stored size can be
            // checked against it.
            clickDownloadLink(main, url(server, "/Jogo_Legal.zip"), game.length);

            File file = new File(DownloadsAdapter.NORVINIA_DIR_FETCH + "/Jogo_Legal.zip");
            // Fetch writes in the background, so the test polls until the file reaches the full
            // length before reading it.
            idleUntil(() -> file.length() == game.length);
            assertArrayEquals(game, Files.readAllBytes(file.toPath()));
            assertSaved(main, url(server, "/Jogo_Legal.zip"), game.length, before);
            assertEquals(DownloadsActivity.class.getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Stopped in finally with no delay, so the port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }

    @Test
    public void aDownloadLinkInDownloadManagerModeEnqueuesIt() {
        MainActivity main = startMain();
        String before = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
        // No setDownloadMode call here, so the test needs the sandbox's starting mode to be
        // DownloadManager mode.
        clickDownloadLink(main, "https://norvinia.example/files/Jogo_Legal.zip", 2048);

        DownloadModel saved = assertSaved(main, "https://norvinia.example/files/Jogo_Legal.zip", 2048, before);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        // The stored download id is the DownloadManager enqueue id, which is why the recorded
        // request can be looked up by it.
        DownloadManager.Request request = downloads.getRequest(saved.getDownloadId());
        assertEquals("https://norvinia.example/files/Jogo_Legal.zip", shadowOf(request).getUri().toString());
        // The destination must end in the public Download folder, under the file name taken from
        // the URL.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("Download/Jogo_Legal.zip"));
        assertEquals(DownloadsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Checks that exactly one record exists and that its fields came from the link. The name is
     * the URL's last segment, the size is the announced size, and the date falls in the minute
     * captured before the click. The relative time reads "agora" and the package name is empty,
     * since nothing has been installed yet. It returns the record for further checks.
     */
    private static DownloadModel assertSaved(MainActivity main, String url, long size, String minuteBefore) {
        List<DownloadModel> list = DownloadsAdapter.getDownloadsList(main);
        assertEquals(1, list.size());
        DownloadModel saved = list.get(0);
        assertEquals("Jogo_Legal.zip", saved.getName());
        assertEquals(size, saved.getSize());
        assertEquals(url, saved.getDownloadUrl());
        assertEquals(minuteBefore, saved.getDate().substring(0, 16));
        assertEquals("agora", RelativeTime.obterTempoRelativo(saved.getDate(), main));
        assertEquals("", saved.getPackageName());
        return saved;
    }

    @Test
    public void theMenuOpensDownloadsInfoAndLogin() {
        MainActivity main = startMain();
        // Menu item ids 1, 2 and 3 lead to downloads, info and login; the first two start
        // activities at once.
        shadowOf(main).clickMenuItem(1);
        assertEquals(DownloadsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(2);
        assertEquals(InfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(3);
        // The login dialog is shown through posted work, so the looper must idle before
        // latestDialog is read.
        shadowOf(getMainLooper()).idle();
        assertTrue(latestDialog().isShowing());
        assertEquals("Entre com sua conta", ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void theInfoScreenShowsTheVersionAndOpensThePrivacyPolicy() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ListView lv = info.findViewById(R.id.lv);
        // Position 1 holds the version text; position 0 is the privacy policy entry clicked below.
        assertEquals("Versão do app 1.1.6", lv.getAdapter().getItem(1));
        // A null view with position 0 and id 0 is enough to fire the list's item-click listener
        // for the first row.
        lv.performItemClick(null, 0, 0);
        Intent open = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://norvinia.example/privacy-policy", open.getDataString());
    }
}
