/*
 * Base of the Robolectric tests. Before each test it puts static fields back to their starting
 * values and empties the storage folder, since both outlive a test. The helpers start screens, tap
 * a download link, and read rows and dialogs. They also wait on work done on the main looper, by
 * Fetch or by a local HTTP server that can hold its reply back.
 */
package app.norvinia.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Status;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** What the tests share: the process state a fresh app starts with, and waiting on the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppSandbox {

    @Before
    public void freshProcess() {
        // Every field reset here is static and would otherwise carry values from an earlier test
        // into the next, such as the post-interstitial count.
        AdsController.ADS_NETWORK = AdsController.ADS_NETWORK_ADMOB;
        AdsController.postInterstitialShowed = 0;
        LoginDialog.isLogging = false;
        DownloadsActivity.hasUnzippingGame = false;
        UnzippingGame.zips.clear();
        deleteTree(new File("storage"));
    }

    static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, so those go straight to
        // delete. Children go first because a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    /** Runs the main looper until done holds, for at most 20 s. */
    static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Each turn runs every task posted to the main looper, then checks the condition. The
            // 20 ms sleep gives background threads time to post more work.
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs action, then waits (not running the main looper) up to 2 s for each plain thread it started to end. */
    static void awaitThreadsOf(Runnable action) throws InterruptedException {
        // Takes a snapshot of live threads. Only threads that are new after action and carry the
        // default Thread-N name are waited on, which leaves out thread pools and the main thread.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(2000);
                assertFalse("still polling", thread.isAlive());
            }
        }
    }

    /** Records every text that view is given. */
    static void recordTexts(TextView view, List<String> texts) {
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            public void onTextChanged(CharSequence text, int start, int before, int count) {}
            // afterTextChanged fires on every setText, even with the same text, so a repeat shows
            // up as a duplicate entry.
            public void afterTextChanged(Editable text) { texts.add(text.toString()); }
        });
    }

    /**
     * Serves body at path on 127.0.0.1 (404 elsewhere); a latch given holds back the first or the
     * second half of the body until it opens.
     */
    static HttpServer serve(String path, byte[] body, CountDownLatch first, CountDownLatch rest) throws IOException {
        // Port 0 binds any free port, which url() reads back; only loopback is bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals(path)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Content-Length is the full size from the start, so the client knows the total while
            // the halves are held back.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (first != null) first.await();
                // For 200,000 bytes, the first 100,000 are sent once first opens and the other
                // 100,000 once rest opens. With an odd length, the extra byte goes in the second
                // part.
                out.write(body, 0, body.length / 2);
                out.flush();
                if (rest != null) rest.await();
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        // Uses a thread pool so one held reply does not stop other requests, such as a 404 for
        // another path, from being answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps a download link of the site. */
    static void clickDownloadLink(MainActivity main, String url, long length) {
        WebView webView = main.findViewById(R.id.webView);
        // Calls the WebView's download listener directly, as a tapped link would. An empty
        // Content-Disposition leaves the file name to the URL.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "application/zip", length);
    }

    static Status fetchStatus(long id) {
        Status[] status = {null};
        boolean[] done = {false};
        // Fetch answers on the main looper, which idleUntil runs. The status stays null when Fetch
        // has no download with that id.
        Fetch.Impl.getInstance(new FetchConfiguration.Builder(RuntimeEnvironment.getApplication()).build()).getDownloads(list -> {
            for (Download download : list) {
                if (download.getId() == id) status[0] = download.getStatus();
            }
            done[0] = true;
        });
        idleUntil(() -> done[0]);
        return status[0];
    }

    static DownloadsActivity startDownloads() {
        return Robolectric.buildActivity(DownloadsActivity.class).setup().get();
    }

    static DownloadsViewHolder row(DownloadsActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.downloads);
        // Returns null until the RecyclerView has laid out that position, so callers wait with
        // idleUntil.
        return (DownloadsViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
