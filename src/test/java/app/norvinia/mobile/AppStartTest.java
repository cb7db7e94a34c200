/*
 * Checks what happens at app start: ACRA is initialised, and starting an activity brings an
 * app-open ad on screen. The second test answers the app's remote config from a local HTTPS server
 * with a freshly made certificate. It checks that a new ads network is kept both in the static
 * field and in the preferences, and that the change listener runs only when the value changes.
 */
package app.norvinia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AppStartTest extends AppSandbox {

    @Test
    public void theProcessStartsAcraAndTheForegroundShowsAnAppOpenAd() throws Exception {
        assertTrue(ACRA.isInitialised());
        Launcher.createProviders();
        // Starting an activity moves the process to the foreground, which is when AppOpenManager
        // loads its ad. The test then waits for the shown-ad log line.
        Robolectric.buildActivity(InfoActivity.class).setup();
        idleUntil(() -> ShadowLog.getLogsForTag("APP_OPEN").stream()
                .anyMatch(log -> log.msg.equals("onAdShowedFullScreenContent")));
    }

    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private volatile int status;
    private volatile String answer;
    /**
     * Counts the replies written, so ask() can tell that its own request arrived.
     */
    private final AtomicInteger served = new AtomicInteger();

    @Test
    public void theRemoteConfigKeepsANewAdsNetworkAndCallsTheListenerOnlyOnChange() throws Exception {
        HttpsServer server = configHost();
        try {
            Activity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
            AtomicInteger changes = new AtomicInteger();

            ask(activity, changes, 200, "{\"ads\":\"unity\"}");
            // The first unity answer changes the network, so the listener runs once.
            idleUntil(() -> changes.get() == 1);
            assertNetwork(activity, "unity");

            // The same value, a reply without the ads key, and a 500 reply each leave the count at
            // 1 and the network at unity, even though the 500 body names admob.
            ask(activity, changes, 200, "{\"ads\":\"unity\"}");
            ask(activity, changes, 200, "{\"outro\":\"admob\"}");
            ask(activity, changes, 500, "{\"ads\":\"admob\"}");
            assertEquals(1, changes.get());
            assertNetwork(activity, "unity");
        } finally {
            server.stop(0);
        }
    }

    private void ask(Activity activity, AtomicInteger changes, int status, String answer) throws Exception {
        this.status = status;
        this.answer = answer;
        int before = served.get();
        AdsController.getRemoteConfigs(activity, changes::incrementAndGet);
        // First waits for the server to answer, then keeps running the looper for 500 ms so the
        // response and any listener call land before the next ask.
        idleUntil(() -> served.get() > before);
        long settle = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > settle);
    }

    private static void assertNetwork(Activity activity, String network) {
        assertEquals(network, AdsController.ADS_NETWORK);
        assertEquals(network, SharedPreferencesManager.get(activity, AdsController.ADS_NETWORK_KEY));
    }

    /** The config host, pointed at this machine by the test run's hosts file. */
    private HttpsServer configHost() throws Exception {
        // keytool refuses to write into an existing empty file, so the new temp file is removed
        // and only its name is kept.
        File keys = File.createTempFile("config-host", ".p12");
        keys.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "config-host", "-keyalg", "RSA", "-dname", "CN=config-host.example",
                "-ext", "SAN=dns:config-host.example", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so clients trust exactly this one certificate.
        trustManagers.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Changes the default for every HttpsURLConnection in this JVM for the rest of the run.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/configs.txt", exchange -> {
            byte[] body = answer.getBytes();
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            // Counted after the body is written and closed, so the client has the full reply by
            // the time ask sees the new count.
            served.incrementAndGet();
        });
        server.start();
        return server;
    }
}
