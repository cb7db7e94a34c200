/*
 * Lists the saved downloads in a RecyclerView and holds static helpers that other classes call.
 * The helpers delete a download with or without a confirmation dialog, turn file names into titles
 * and show the post interstitial. They reach the live screen through the static downloadsActivity
 * set in onCreate, so deleteDownload and showPostInterstitialAds depend on this screen having been
 * created.
 */
package app.norvinia.mobile;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;

import java.io.File;
import java.util.List;

/**
 * The saved downloads, their progress and the game each one installs.
 */
public class DownloadsActivity extends AppCompatActivity {

    /**
     * Set in onCreate to the newest screen. The static helpers go through it to reach the adapter.
     */
    static DownloadsActivity downloadsActivity;
    static boolean hasUnzippingGame;

    DownloadsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadsActivity = this;
        setContentView(R.layout.activity_downloads);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Downloads");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        DownloadsAdapter.createNorviniaDir(this);
        RecyclerView recyclerView = findViewById(R.id.downloads);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DownloadsAdapter(this, DownloadsAdapter.getDownloadsList(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // Ends the install check of the APK last handed to the installer.
        if (adapter.checkApkTimer != null) adapter.checkApkTimer.cancel();
        super.onDestroy();
    }

    /**
     * "Jogo_Legal.zip" becomes "Jogo Legal".
     */
    static String formatDownloadName(String name) {
        int dot = name.lastIndexOf('.');
        // The dot > 0 test keeps a leading dot, so ".zip" stays ".zip". A name with no dot is kept
        // whole, and "a.b.zip" loses only its last part, giving "a.b".
        if (dot > 0) name = name.substring(0, dot);
        return name.replace('_', ' ');
    }

    static void deleteDownload(Context context, DownloadModel downloadModel) {
        new AlertDialog.Builder(context, R.style.AlertDialogCustomColored)
                .setTitle("Excluir download")
                .setMessage("Deseja excluir " + formatDownloadName(downloadModel.getName()) + "?")
                .setPositiveButton("Excluir", (dialog, which) -> {
                    // Deletes first, then rebuilds the open screen's list from storage. The
                    // refresh goes through the static screen reference set in onCreate.
                    deleteDownloadDirect(context, downloadModel);
                    downloadsActivity.adapter.updateList();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Removes the download from the system that made it, its file and its saved entry.
     */
    static void deleteDownloadDirect(Context context, DownloadModel downloadModel) {
        // context must be an Activity, because the mode and the list are both read through it.
        Activity activity = (Activity) context;
        if (DownloadSettings.getDownloadMode(activity) == DownloadSettings.FETCH_DOWNLOAD_MODE) {
            // Uses the same Fetch configuration MainActivity uses to start downloads. The stored
            // long id is narrowed back to Fetch's int id.
            Fetch.Impl.getInstance(new FetchConfiguration.Builder(context).setDownloadConcurrentLimit(10).build())
                    .delete((int) downloadModel.getDownloadId());
        } else {
            ((DownloadManager) context.getSystemService(DOWNLOAD_SERVICE)).remove(downloadModel.getDownloadId());
            // In DownloadManager mode, also removes the file of that name from the download
            // folder.
            new File(DownloadsAdapter.DOWNLOAD_DIR + "/" + downloadModel.getName()).delete();
        }
        // Runs in both modes and removes the copy in the app's own folder.
        new File(DownloadsAdapter.NORVINIA_DIR + "/" + downloadModel.getName()).delete();

        // The list and the index are each read from storage, and they match because nothing saves
        // in between. An index of -1 (not found) leaves the list as it was, and it is still saved
        // back.
        List<DownloadModel> list = DownloadsAdapter.getDownloadsList(activity);
        int index = DownloadsAdapter.getDownloadIndex(downloadModel.getDownloadId(), context);
        if (index >= 0) list.remove(index);
        DownloadsAdapter.saveDownloads(activity, list);
    }

    static void showPostInterstitialAds() {
        // Returns quietly when no screen exists yet or its adapter has no ad loaded.
        if (downloadsActivity == null || downloadsActivity.adapter.mInterstitialAd == null) return;
        // Shows only on the AdMob network and only when the controller's count allows it.
        // DownloadsScreenTest expects two shows out of three tries.
        if (AdsController.SHOW_ADS && AdsController.ADS_NETWORK.equals(AdsController.ADS_NETWORK_ADMOB)
                && AdsController.canShowPostInterstitial()) {
            downloadsActivity.adapter.mInterstitialAd.show(downloadsActivity);
        }
    }

    void OpenTutorial() {
        startActivity(new Intent(this, TutorialDownload.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "Configurações de Download");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 1 is the only item added in onCreateOptionsMenu.
        if (item.getItemId() == 1) {
            startActivity(new Intent(this, DownloadSettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
