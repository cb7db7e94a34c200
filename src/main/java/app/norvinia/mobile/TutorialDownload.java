/*
 * Shows one tutorial page in an embedded WebView under a toolbar whose up arrow, like the back
 * button, closes the screen. Its WebViewClient loads links whose URL contains the tutorial's path
 * segment in the same view and stops all other navigation.
 */
package app.norvinia.mobile;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class TutorialDownload extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_download);

        toolbar = findViewById(R.id.toolbar);// Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);// Setting toolbar as the ActionBar with setSupportActionBar() call
        getSupportActionBar().setTitle("Tutorial");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());



        WebView webView = findViewById(R.id.webView);
        webView.loadUrl("https://norvinia.example/como-instalar-os-jogos-no-app/");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    url = request.getUrl().toString();
                }
                // A matching link is loaded explicitly in this WebView; for any other link,
                // returning true cancels the navigation, so the user stays on the tutorial pages.
                if (url.contains("como-instalar-os-jogos-no-app")) {
                    webView.loadUrl(url);
                    return false;
                } else {

                    // Any other page is blocked
                    webView.stopLoading();
                    return true;
                }
            }
        });


    }

    @Override
    public void onBackPressed() {
        // The back button closes the activity outright; pages visited inside the WebView are not
        // stepped back through.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // No items are added; returning true only allows a menu to be shown.
        return true;
    }
}
