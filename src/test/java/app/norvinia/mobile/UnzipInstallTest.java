/*
 * Follows a finished game download through extraction and installation on the Downloads screen.
 * Each test makes a finished download in one of two ways: Fetch against a local HttpServer, or
 * marking a DownloadManager request successful and writing the zip by hand. It then opens
 * DownloadsActivity with startDownloadsRecordingSizes and polls with idleUntil until the screen
 * reaches the expected state. zip builds the archives in memory, and readableApk supplies a real
 * APK whose package name the package manager can read.
 */
package app.norvinia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.tonyodev.fetch2.Status;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UnzipInstallTest extends AppSandbox {

    /**
     * Ends in a slash, so zip entry names can be appended directly to form the expected file
     * paths.
     */
    private static final String GAMES = DownloadsAdapter.NORVINIA_OBBS_DIR + "/";

    /** A zip of name/content pairs; a name ending in / is a folder entry. */
    private static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments alternate name and content; an odd count throws
            // ArrayIndexOutOfBoundsException, and wrong types throw ClassCastException. For
            // example, zip("a/", new byte[0], "a/b", data) yields a folder entry and one file.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                // Folder entries are given an empty array, so this write adds no data for them.
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The app's own resource package: an APK whose manifest the package manager reads. */
    private static byte[] readableApk() throws IOException {
        // Read from the parent of the working directory, the same base Launcher uses for its PNG.
        return Files.readAllBytes(Paths.get("../resources.ap_"));
    }

    /** Opens the Downloads screen, recording every text its rows show as their size. */
    private static DownloadsActivity startDownloadsRecordingSizes(List<String> sizes) {
        // Only create runs here, so the listener is in place before start and resume lay out the
        // list, and rows attached in that first layout are recorded too.
        ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class).create();
        ((RecyclerView) controller.get().findViewById(R.id.downloads)).addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            public void onChildViewAttachedToWindow(View row) {
                // Every attach adds entries, so the list keeps a history of size texts across
                // rebinds, not just the latest one.
                recordTexts(row.findViewById(R.id.size), sizes);
            }
            public void onChildViewDetachedFromWindow(View row) {}
        });
        // postCreate gets null because the activity is not being restored from saved state.
        return controller.start().postCreate(null).resume().visible().get();
    }

    @Test
    public void aFinishedFetchDownloadIsExtractedAndItsApkHandedToTheInstaller() throws Exception {
        // Includes a folder entry, nested files and an 8 << 20 = 8,388,608-byte entry of zeros,
        // next to an APK entry whose bytes are not a real APK.
        byte[] game = zip("data/", new byte[0], "data/level1.dat", "nivel".getBytes(), "data/big.bin", new byte[8 << 20],
                "sounds/music.ogg", "musica".getBytes(), "jogo_legal.apk", "not an apk".getBytes());
        HttpServer server = serve("/Jogo_Legal.zip", game, null, null);
        try {
            MainActivity main = startMain();
            DownloadSettings.setDownloadMode(main, DownloadSettings.FETCH_DOWNLOAD_MODE);
            clickDownloadLink(main, url(server, "/Jogo_Legal.zip"), game.length);
            long id = DownloadsAdapter.getDownloadsList(main).get(0).getDownloadId();
            // The screen is opened only once Fetch reports the download COMPLETED, so it starts
            // from a finished download.
            idleUntil(() -> fetchStatus(id) == Status.COMPLETED);

            List<String> sizes = new ArrayList<>();
            DownloadsActivity screen = startDownloadsRecordingSizes(sizes);
            // A one-element array lets the lambda store the intent, since captured locals must be
            // effectively final.
            Intent[] install = {null};
            idleUntil(() -> {
                install[0] = shadowOf(screen).getNextStartedActivity();
                // getNextStartedActivity consumes each started intent, so polling goes on past any
                // non-VIEW intent until the installer's VIEW intent appears.
                return install[0] != null && Intent.ACTION_VIEW.equals(install[0].getAction());
            });
            // At some point during extraction a row's size text must have started with the
            // extraction progress prefix.
            assertTrue(sizes.stream().anyMatch(text -> text.startsWith("descompactando ")));
            // The second dialog shown in this test is the one carrying the extraction message.
            assertTrue(((TextView) ShadowDialog.getShownDialogs().get(1).findViewById(android.R.id.message)).getText()
                    .toString().startsWith("Jogo Legal está sendo descompactado"));
            assertEquals("nivel", new String(Files.readAllBytes(Paths.get(GAMES + "data/level1.dat"))));
            assertEquals("musica", new String(Files.readAllBytes(Paths.get(GAMES + "sounds/music.ogg"))));

            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            assertEquals("content://app.norvinia.mobile.provider/root" + new File(GAMES + "jogo_legal.apk").getCanonicalPath(),
                    install[0].getDataString());
            // The installer must be granted read access to open the content URI.
            assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

            DownloadModel saved = DownloadsAdapter.getDownloadsList(main).get(0);
            // After extraction the stored record must be marked extracted and name the APK found
            // in the zip.
            assertTrue(saved.isExtracted());
            assertEquals("jogo_legal.apk", saved.getApkName());
        } finally {
            server.stop(0);
        }
    }

    /** A download that DownloadManager finished, its file (if any) in the public Downloads folder. */
    private static DownloadsActivity finishedByDownloadManager(byte[] file, List<String> sizes) throws IOException {
        MainActivity main = startMain();
        clickDownloadLink(main, "https://norvinia.example/files/Jogo.zip", 100);
        long id = DownloadsAdapter.getDownloadsList(main).get(0).getDownloadId();
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // The outer shadowOf turns the recorded request into its shadow; setting it successful
        // makes the queued download look finished to the app.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        if (file != null) {
            // Files.write does not create parent folders, so the Downloads folder is made first.
            new File(DownloadsAdapter.DOWNLOAD_DIR).mkdirs();
            // The name Jogo.zip matches the last segment of the link clicked above.
            Files.write(Paths.get(DownloadsAdapter.DOWNLOAD_DIR + "/Jogo.zip"), file);
        }
        return startDownloadsRecordingSizes(sizes);
    }

    @Test
    public void aReadableGameWithoutItsObbFolderGetsTheAndroid11Dialog() throws Exception {
        DownloadsActivity screen = finishedByDownloadManager(zip("jogo.apk", readableApk()), new ArrayList<>());
        // Polls until the latest dialog is the one whose layout holds the info text.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.info) != null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info)).getText().toString()
                .startsWith("O jogo Jogo.zip não poderá ser descompactado automaticamente"));
        // readableApk is the app's own package, so the name read from it is app.norvinia.mobile.
        assertEquals("app.norvinia.mobile", DownloadsAdapter.getDownloadsList(screen).get(0).getPackageName());
        // The zip must not have been moved into the app's folder.
        assertFalse(new File(DownloadsAdapter.NORVINIA_DIR + "/Jogo.zip").exists());
    }

    @Test
    public void anInstalledGameShowsOpenWithItsIconAndTheZipIsDeleted() throws Exception {
        // Creating the package's obb folder in advance is what sets this case apart from the
        // Android 11 dialog test.
        new File(DownloadsAdapter.NORVINIA_ANDROID_OBB_DIR + "/app.norvinia.mobile").mkdirs();
        Context context = RuntimeEnvironment.getApplication();
        // Gives the package an icon, so the row has an image to show once the game counts as
        // installed.
        shadowOf(context.getPackageManager()).setApplicationIcon("app.norvinia.mobile", new ColorDrawable(Color.RED));
        DownloadsActivity screen = finishedByDownloadManager(zip("jogo.apk", readableApk()), new ArrayList<>());
        // All three must hold at once: the button reads ABRIR, and both the zip and the extracted
        // APK are gone.
        idleUntil(() -> row(screen, 0).buttonActionText.getText().toString().equals("ABRIR")
                && !new File(DownloadsAdapter.NORVINIA_DIR + "/Jogo.zip").exists() && !new File(GAMES + "jogo.apk").exists());
        assertEquals(View.VISIBLE, row(screen, 0).appImage.getVisibility());
        assertEquals("app.norvinia.mobile", DownloadsAdapter.getDownloadsList(screen).get(0).getPackageName());
    }

    @Test
    public void aMissingZipIsReportedAndTheDownloadOfferedAgain() throws Exception {
        DownloadsActivity screen = finishedByDownloadManager(null, new ArrayList<>());
        // No file was written, so the screen must mark the row as removed.
        idleUntil(() -> row(screen, 0).size.getText().toString().equals("download removido"));
        assertEquals("O zip de Jogo não foi encontrado!", ShadowToast.getTextOfLatestToast());
        // The row offers the download again once its zip is gone.
        assertEquals("DOWNLOAD", row(screen, 0).buttonActionText.getText().toString());
        // Notification id 0 is expected to hold the extraction notice, its text left at
        // "descompactando".
        Notification notification = shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("descompactando", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void anEntryEscapingTheGamesFolderFailsTheExtraction() throws Exception {
        List<String> sizes = new ArrayList<>();
        // The entry name climbs two folders above the games folder.
        finishedByDownloadManager(zip("../../fora.txt", "x".getBytes()), sizes);
        // Failure is seen through the row's size text showing the extraction error.
        idleUntil(() -> sizes.contains("Erro ao descompactar"));
        // Checks that nothing was written at this path outside the games folder.
        assertFalse(new File(DownloadsAdapter.NORVINIA_DIR + "/fora.txt").exists());
    }
}
