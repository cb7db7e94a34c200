/*
 * Shows the site in a WebView and turns its download links into downloads. startDownload picks
 * Fetch or the system DownloadManager from the saved download mode, records the new entry in the
 * saved list and opens DownloadsActivity. FirebaseLogin uses the static mainActivity as the
 * context for its Toasts.
 */
package app.norvinia.mobile;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Request;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The site in a WebView; its download links start game downloads.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The newest instance, set at the top of onCreate before anything else can use it.
     */
    static MainActivity mainActivity;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ChangeColorStatusBar.darkenStatusBar(this, R.color.colorPrimary);

        // A new ads network takes effect when the screen starts again.
        AdsController.getRemoteConfigs(this, this::recreate);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside the WebView instead of handing them to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        // The file name is guessed from the URL, the Content-Disposition and the MIME type. With
        // an empty disposition, a link ending in /Jogo_Legal.zip becomes Jogo_Legal.zip.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                startDownload(url, URLUtil.guessFileName(url, contentDisposition, mimeType), contentLength));

        // An id_post extra is loaded as the URL in place of the home page.
        String idPost = getIntent().getStringExtra("id_post");
        loadUrl(idPost != null ? idPost : getString(R.string.site_url));
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    void startDownload(String url, String name, long size) {
        long downloadId;
        if (DownloadSettings.getDownloadMode(this) == DownloadSettings.FETCH_DOWNLOAD_MODE) {
            Fetch fetch = Fetch.Impl.getInstance(new FetchConfiguration.Builder(this)
                    .setDownloadConcurrentLimit(10)
                    .build());
            // Fetch writes straight to the app's Fetch folder under the guessed name.
            Request request = new Request(url, DownloadsAdapter.NORVINIA_DIR_FETCH + "/" + name);
            fetch.enqueue(request, null, null);
            // The id is read from the request itself, so it is known without waiting for Fetch to
            // answer.
            downloadId = request.getId();
        } else {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The system manager saves to the public Downloads folder and shows a notification
            // that stays after the download completes.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            downloadId = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        }

        // The tests build saved dates with this same pattern.
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        // Reads the saved list, appends the entry and writes the whole list back. The size is the
        // content length the page reported, and the package and APK names start empty.
        List<DownloadModel> list = DownloadsAdapter.getDownloadsList(this);
        list.add(new DownloadModel(name, size, downloadId, false, date, "", url, ""));
        DownloadsAdapter.saveDownloads(this, list);

        startActivity(new Intent(this, DownloadsActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "Downloads");
        menu.add(0, 2, 1, "Informações");
        menu.add(0, 3, 2, "Login");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // These ids match the ones given in onCreateOptionsMenu.
        switch (item.getItemId()) {
            case 1:
                startActivity(new Intent(this, DownloadsActivity.class));
                return true;
            case 2:
                startActivity(new Intent(this, InfoActivity.class));
                return true;
            case 3:
                LoginDialog.RequestLoginDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
