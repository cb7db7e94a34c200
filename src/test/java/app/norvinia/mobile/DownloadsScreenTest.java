/*
 * Drives the downloads screen end to end. Downloads start from MainActivity's link handler and are
 * served by a local server that can hold half the bytes back. The test checks the rows, the
 * notification, the dialogs and the saved list as they change. Other tests cover the tutorial
 * page, the download-mode settings, the post-interstitial cap and how names and ages are written
 * out.
 */
package app.norvinia.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.sun.net.httpserver.HttpServer;
import com.tonyodev.fetch2.Status;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class DownloadsScreenTest extends AppSandbox {

    private static String daysAgo(double days) {
        // Uses MainActivity's date pattern; for example, 2.1 days is 181,440,000 ms before now.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() - (long) (days * 86400000L)));
    }

    private static void save(MainActivity main, DownloadModel model) {
        // Appends through the saved list the same way MainActivity does, without starting a
        // download.
        List<DownloadModel> list = DownloadsAdapter.getDownloadsList(main);
        list.add(model);
        DownloadsAdapter.saveDownloads(main, list);
    }

    @Test
    public void theListShowsNameSizeDateProgressAndStatusWithANotification() throws Exception {
        // 200,000 zero bytes, sent in two held halves so the row can be seen mid-download.
        byte[] game = new byte[200_000];
        CountDownLatch firstHalf = new CountDownLatch(1), secondHalf = new CountDownLatch(1);
        HttpServer server = serve("/Jogo_Legal.zip", game, firstHalf, secondHalf);
        try {
            MainActivity main = startMain();
            DownloadSettings.setDownloadMode(main, DownloadSettings.FETCH_DOWNLOAD_MODE);
            clickDownloadLink(main, url(server, "/Jogo_Legal.zip"), game.length);
            // Sumiu.zip is not served, so that download fails with a 404.
            clickDownloadLink(main, url(server, "/Sumiu.zip"), 5000);
            // An entry saved 2.1 days ago with 3,000 bytes. It is shown third, after the two
            // links, because rows follow the order saved.
            save(main, new DownloadModel("Antigo.zip", 3000, 77, false, daysAgo(2.1), "", "https://norvinia.example/Antigo.zip", ""));
            long failedId = DownloadsAdapter.getDownloadsList(main).get(1).getDownloadId();
            // Waits for the failure before the screen opens, so row 1 starts from a finished
            // state.
            idleUntil(() -> fetchStatus(failedId) == Status.FAILED);

            DownloadsActivity screen = startDownloads();
            // Row 1 is ready once its status text shows the error.
            idleUntil(() -> row(screen, 1) != null && row(screen, 1).size.getText().toString().equals("erro ao baixar"));
            DownloadsViewHolder running = row(screen, 0);
            assertEquals("Jogo Legal", running.nome.getText().toString());
            assertEquals("agora", running.date.getText().toString());
            assertEquals("Sumiu", row(screen, 1).nome.getText().toString());
            assertEquals("3.0 kB", row(screen, 2).size.getText().toString());
            // 3,000 bytes read as "3.0 kB", and 2.1 days as "há 2 dias".
            assertEquals("há 2 dias", row(screen, 2).date.getText().toString());

            firstHalf.countDown();
            // Half of 200,000 bytes gives progress 50 and "100 kB / 200 kB", so kB here means
            // 1,000 bytes.
            idleUntil(() -> running.progress.getProgress() == 50);
            assertEquals("100 kB / 200 kB", running.size.getText().toString());
            // The download's progress notification has id 0 and repeats the row's title and text.
            Notification notification = shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
            assertEquals("Jogo Legal", shadowOf(notification).getContentTitle().toString());
            assertEquals("100 kB / 200 kB", shadowOf(notification).getContentText().toString());

            secondHalf.countDown();
            // Once the rest arrives, the action button appears with ACESSAR and the bar reaches
            // 100.
            idleUntil(() -> running.buttonAction.getVisibility() == View.VISIBLE);
            assertEquals("ACESSAR", running.buttonActionText.getText().toString());
            assertEquals(100, running.progress.getProgress());
        } finally {
            // Releasing both latches lets any held handler threads finish before the server stops,
            // even after a failed assertion.
            firstHalf.countDown();
            secondHalf.countDown();
            server.stop(0);
        }
    }

    @Test
    public void aFailedDownloadManagerDownloadShowsTheErrorAndStopsPolling() throws Exception {
        MainActivity main = startMain();
        // No Fetch mode is set, so the default DownloadManager mode is used.
        clickDownloadLink(main, "https://norvinia.example/files/Jogo.zip", 100);
        long id = DownloadsAdapter.getDownloadsList(main).get(0).getDownloadId();
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric's download manager lets the test mark the request as failed.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        // Uses create() only, so the RecyclerView does not bind rows on its own; the test binds
        // row 0 by hand.
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class).create().get();
        DownloadsViewHolder holder = screen.adapter.onCreateViewHolder(screen.findViewById(R.id.downloads), 0);
        // The bind is expected to start a polling thread that sees the failure and ends within 2
        // s.
        awaitThreadsOf(() -> screen.adapter.onBindViewHolder(holder, 0));
        // Runs the UI update that the polling thread posted.
        shadowOf(getMainLooper()).idle();
        assertEquals("erro ao baixar", holder.size.getText().toString());
    }

    @Test
    public void aRowBoundAgainKeepsOneFetchListener() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // All 1,000 bytes are held until hold opens, so the download stays in progress.
        HttpServer server = serve("/Jogo.zip", new byte[1000], hold, null);
        try {
            MainActivity main = startMain();
            DownloadSettings.setDownloadMode(main, DownloadSettings.FETCH_DOWNLOAD_MODE);
            clickDownloadLink(main, url(server, "/Jogo.zip"), 1000);
            long id = DownloadsAdapter.getDownloadsList(main).get(0).getDownloadId();
            idleUntil(() -> fetchStatus(id) == Status.DOWNLOADING);
            DownloadsActivity screen = startDownloads();
            // Three refreshes rebind row 0, and each waits for any thread the refresh starts.
            for (int i = 0; i < 3; i++) {
                awaitThreadsOf(() -> {
                    screen.adapter.updateList();
                    shadowOf(getMainLooper()).idle();
                });
                shadowOf(getMainLooper()).idle();
            }
            List<String> shown = new ArrayList<>();
            recordTexts(row(screen, 0).buttonActionText, shown);
            hold.countDown();
            idleUntil(() -> !shown.isEmpty());
            // A single recorded completion means one listener; each extra listener would set
            // ACESSAR again and add a duplicate.
            assertEquals(List.of("ACESSAR"), shown);
        } finally {
            hold.countDown();
            server.stop(0);
        }
    }

    @Test
    public void theTrashButtonDeletesTheDownloadAfterConfirmation() throws Exception {
        MainActivity main = startMain();
        DownloadSettings.setDownloadMode(main, DownloadSettings.FETCH_DOWNLOAD_MODE);
        // A loopback address the test expects to fail, so the Fetch download ends as FAILED.
        clickDownloadLink(main, "http://127.0.0.1:9/Jogo.zip", 100);
        DownloadModel model = DownloadsAdapter.getDownloadsList(main).get(0);
        idleUntil(() -> fetchStatus(model.getDownloadId()) == Status.FAILED);
        // A file where the app keeps its copy, created by hand so its deletion can be checked.
        File file = new File(DownloadsAdapter.NORVINIA_DIR + "/Jogo.zip");
        file.getParentFile().mkdirs();
        file.createNewFile();

        DownloadsActivity screen = startDownloads();
        idleUntil(() -> row(screen, 0) != null);
        row(screen, 0).trash.performClick();
        shadowOf(getMainLooper()).idle();
        // The tap only opens the confirmation dialog, so the entry is still saved.
        assertEquals(1, DownloadsAdapter.getDownloadsList(main).size());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(DownloadsAdapter.getDownloadsList(main).isEmpty());
        assertEquals(0, screen.adapter.getItemCount());
        assertFalse(file.exists());
        // Fetch no longer knows the id, so fetchStatus finds nothing.
        assertNull(fetchStatus(model.getDownloadId()));
    }

    @Test
    public void theActionButtonShowsThePathTutorialUntilDontShowAgainThenOpensTheFolder() {
        MainActivity main = startMain();
        // An extracted entry whose package is not installed, so the row shows desinstalado and the
        // DOWNLOAD action.
        save(main, new DownloadModel("Jogo.zip", 100, 5, true, daysAgo(0), "com.gone.game", "https://norvinia.example/Jogo.zip", "jogo.apk"));
        DownloadsActivity screen = startDownloads();
        shadowOf(getMainLooper()).idle();
        DownloadsViewHolder holder = row(screen, 0);
        assertEquals("desinstalado", holder.size.getText().toString());
        assertEquals("DOWNLOAD", holder.buttonActionText.getText().toString());

        // The first tap shows the tutorial dialog. Its tutorial button opens TutorialDownload, and
        // the negative button closes it without remembering anything.
        holder.buttonAction.performClick();
        Dialog tutorial = latestDialog();
        tutorial.findViewById(R.id.tutorialbutton).performClick();
        assertEquals(TutorialDownload.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        ((AlertDialog) tutorial).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // The second tap shows a new dialog. With don't-show-again checked, the positive button
        // opens the folder with the directory document type.
        holder.buttonAction.performClick();
        Dialog again = latestDialog();
        assertTrue(again != tutorial && again.isShowing());
        ((CheckBox) again.findViewById(R.id.dontshowagain)).setChecked(true);
        ((AlertDialog) again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("vnd.android.document/directory", shadowOf(screen).getNextStartedActivity().getType());

        // The third tap opens the folder straight away. The latest dialog is still the second one,
        // so no new dialog was shown.
        holder.buttonAction.performClick();
        assertEquals(again, latestDialog());
        assertEquals("vnd.android.document/directory", shadowOf(screen).getNextStartedActivity().getType());
    }

    @Test
    public void theTutorialLoadsTheTutorialPageAndRefusesOtherLinks() {
        TutorialDownload tutorial = Robolectric.buildActivity(TutorialDownload.class).setup().get();
        WebView webView = tutorial.findViewById(R.id.webView);
        String page = "https://norvinia.example/como-instalar-os-jogos-no-app/";
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        // Another page of the site is refused: the client returns true and the loaded page stays
        // the same.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link("https://norvinia.example/outro-jogo/")));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        // The same page with a fragment is let through and loaded.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link(page + "#passo-2")));
        assertEquals(page + "#passo-2", shadowOf(webView).getLastLoadedUrl());
    }

    private static WebResourceRequest link(String url) {
        // A main-frame GET with a user gesture and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void theSettingsSwitchModesOnAFreshInstallAndRefuseWhileADownloadRuns() throws Exception {
        DownloadSettingsActivity settings = Robolectric.buildActivity(DownloadSettingsActivity.class).setup().get();
        RadioButton fetchMode = settings.findViewById(R.id.default_download);
        RadioButton managerMode = settings.findViewById(R.id.download_manager_download);
        // A fresh install starts in DownloadManager mode.
        assertTrue(managerMode.isChecked());

        fetchMode.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(DownloadSettings.FETCH_DOWNLOAD_MODE, DownloadSettings.getDownloadMode(settings));
        assertEquals("Sistema de downloads alterado para padão!", ShadowToast.getTextOfLatestToast());

        CountDownLatch hold = new CountDownLatch(1);
        HttpServer server = serve("/Lento.zip", new byte[1000], hold, null);
        try {
            MainActivity main = startMain();
            // This download uses Fetch, the mode just chosen, and is held so it stays in progress.
            clickDownloadLink(main, url(server, "/Lento.zip"), 1000);
            long id = DownloadsAdapter.getDownloadsList(main).get(0).getDownloadId();
            idleUntil(() -> fetchStatus(id) == Status.DOWNLOADING);

            // Switching while a download runs is refused: a toast appears, the saved mode is
            // unchanged and the radio buttons are put back.
            managerMode.performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals("Você não pode alterar o sistema de downloads com downloads em andamente!", ShadowToast.getTextOfLatestToast());
            assertEquals(DownloadSettings.FETCH_DOWNLOAD_MODE, DownloadSettings.getDownloadMode(settings));
            assertTrue(fetchMode.isChecked());
            assertFalse(managerMode.isChecked());
        } finally {
            hold.countDown();
            server.stop(0);
        }
    }

    @Test
    public void leavingTheSettingsShowsThePostInterstitialAtMostTwice() {
        DownloadsActivity screen = startDownloads();
        int[] shows = {0};
        // Counts the real shows of the ad the adapter loaded.
        screen.adapter.mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                shows[0]++;
            }
        });
        AdsController.ADS_NETWORK = AdsController.ADS_NETWORK_UNITY;
        // Leaving the settings on the Unity network shows nothing.
        Robolectric.buildActivity(DownloadSettingsActivity.class).setup().get().onBackPressed();
        assertEquals(0, shows[0]);

        AdsController.ADS_NETWORK = AdsController.ADS_NETWORK_ADMOB;
        // Three exits on AdMob give two shows, as allowed by canShowPostInterstitial. freshProcess
        // resets the count for each test.
        for (int i = 0; i < 3; i++) {
            Robolectric.buildActivity(DownloadSettingsActivity.class).setup().get().onBackPressed();
        }
        assertEquals(2, shows[0]);
    }

    @Test
    public void namesAndDatesReadAsTitlesAndAges() {
        assertEquals("Jogo de Corrida 2", DownloadsActivity.formatDownloadName("Jogo_de_Corrida_2.zip"));
        MainActivity main = startMain();
        // A fresh app has an empty saved list.
        assertTrue(DownloadsAdapter.getDownloadsList(main).isEmpty());
        // 5.2 minutes reads as 5 min, 1.5 hours as 1 hora and 3.5 hours as 3 horas, so fractions
        // are dropped, not rounded.
        assertEquals("há 5 min", RelativeTime.obterTempoRelativo(daysAgo(5.2 / 1440), main));
        assertEquals("há 1 hora", RelativeTime.obterTempoRelativo(daysAgo(1.5 / 24), main));
        assertEquals("há 3 horas", RelativeTime.obterTempoRelativo(daysAgo(3.5 / 24), main));
        assertEquals("há 1 dia", RelativeTime.obterTempoRelativo(daysAgo(1.2), main));
        // 40 days counts as 1 month and 355 days as 12 months rather than a year; 800 days reads
        // as há mais de 2 anos.
        assertEquals("há 1 mês", RelativeTime.obterTempoRelativo(daysAgo(40), main));
        assertEquals("há 12 meses", RelativeTime.obterTempoRelativo(daysAgo(355), main));
        assertEquals("há mais de 2 anos", RelativeTime.obterTempoRelativo(daysAgo(800), main));
        // A date that does not parse gives an empty string.
        assertEquals("", RelativeTime.obterTempoRelativo("SEM", main));
    }
}
