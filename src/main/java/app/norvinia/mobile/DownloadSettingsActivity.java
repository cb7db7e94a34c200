/*
 * Screen for switching between Fetch downloads and system DownloadManager downloads. Each radio
 * button ticks itself first, then asks setDownloadMode to check both engines for active work. The
 * system DownloadManager is queried synchronously, and Fetch answers in a callback that passes
 * control to continueWithFetch. That method saves the new mode only if neither engine has a
 * running download; otherwise it restores the radio buttons to currentDownloadMode. Leaving by the
 * toolbar arrow or by back first requests a post-interstitial ad.
 */
package app.norvinia.mobile;

import android.app.Dialog;
import android.app.DownloadManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Status;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadSettingsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RadioButton defaultDownload;
    private RadioButton downloadManagerDownload;

    private Dialog loadingDialog;
    private int currentDownloadMode;

    /**
     * Used here only to list downloads; onDestroy closes it.
     */
    private Fetch fetch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_settings);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(10)
                .build();
        fetch = Fetch.Impl.getInstance(fetchConfiguration);

        setupLoading();

        //INICIA ELEMENTOS DA TELA
        toolbar = findViewById(R.id.toolbar);

        defaultDownload = findViewById(R.id.default_download);
        downloadManagerDownload = findViewById(R.id.download_manager_download);

        //INICIA TOOLBAR
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Configurações de Download");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener((view) -> {
            DownloadsActivity.showPostInterstitialAds();
            finish();
        });

        // currentDownloadMode holds the last accepted mode; a rejected switch reverts the buttons
        // to it.
        currentDownloadMode = DownloadSettings.getDownloadMode(this);
        setCurrentDownloadMode(currentDownloadMode);

        // The button ticks at once, and continueWithFetch may undo that if a download is running.
        defaultDownload.setOnClickListener((view) -> {
            setCurrentDownloadMode(DownloadSettings.FETCH_DOWNLOAD_MODE);
            setDownloadMode(DownloadSettings.FETCH_DOWNLOAD_MODE);
        });


        downloadManagerDownload.setOnClickListener((view) -> {
            setCurrentDownloadMode(DownloadSettings.DM_DOWNLOAD_MODE);
            setDownloadMode(DownloadSettings.DM_DOWNLOAD_MODE);
        });

    }

    /**
     * Posted to the UI thread because it can run from the Fetch callback; a mode other than 0 or 1
     * leaves both buttons as they are.
     */
    public void setCurrentDownloadMode(int mode) {

        runOnUiThread(() -> {
            if (mode == DownloadSettings.FETCH_DOWNLOAD_MODE) {

                defaultDownload.setChecked(true);
                downloadManagerDownload.setChecked(false);

            } else if (mode == DownloadSettings.DM_DOWNLOAD_MODE) {

                downloadManagerDownload.setChecked(true);
                defaultDownload.setChecked(false);

            }
        });

    }


    public void setDownloadMode(int mode) {
        // AtomicBoolean lets the loop change the flag even though the lambda below captures it.
        AtomicBoolean canChangeDownloadModeState = new AtomicBoolean(true);

        List<DownloadModel> downloadModelsLists = DownloadsAdapter.getDownloadsList(this);

        for (DownloadModel downloadModel : downloadModelsLists) {
            DownloadManager downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadModel.getDownloadId());
            Cursor cursor = downloadManager.query(query);
            // On an empty cursor moveToFirst fails, and the count check keeps the status column
            // from being read.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                // Only STATUS_RUNNING blocks the switch; pending, paused or finished downloads do
                // not.
                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_RUNNING) {
                    canChangeDownloadModeState.set(false);
                }
            }
            cursor.close();
        }

        // The Fetch query is asynchronous, so the decision is made in continueWithFetch, not here.
        fetch.getDownloads((List<Download> downloads) -> {
            continueWithFetch(downloads, canChangeDownloadModeState.get(), mode);
        });

    }

    public void continueWithFetch(List<Download> fetchDownloads, boolean canChangeDownloadModeState, int mode) {

        // A null list counts as having no Fetch downloads.
        if (fetchDownloads != null) {
            for (Download download : fetchDownloads) {
                if (download.getStatus() == Status.DOWNLOADING) {
                    canChangeDownloadModeState = false;
                }
            }

        }

        // Example: a switch to 0 while one Fetch download is DOWNLOADING leaves the flag false;
        // nothing is saved, and the buttons go back to the stored mode.
        if (canChangeDownloadModeState == true) {
            DownloadSettings.setDownloadMode(this, mode);
            // Updated only on success, so a later rejection reverts to the last accepted mode.
            currentDownloadMode = mode;
            if (mode == DownloadSettings.FETCH_DOWNLOAD_MODE) {
                Toast.makeText(this, "Sistema de downloads alterado para padão!", Toast.LENGTH_LONG).show();
            } else if (mode == DownloadSettings.DM_DOWNLOAD_MODE) {
                Toast.makeText(this, "Sistema de downloads alterado para download manager!", Toast.LENGTH_LONG).show();
            }
        } else {
            setCurrentDownloadMode(this.currentDownloadMode);
            Toast.makeText(this, "Você não pode alterar o sistema de downloads com downloads em andamente!", Toast.LENGTH_LONG).show();

        }

    }

    public void setupLoading() {
        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy; fetch is not used after this point.
        fetch.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DownloadsActivity.showPostInterstitialAds();
        this.finish();

        super.onBackPressed();
    }
}
