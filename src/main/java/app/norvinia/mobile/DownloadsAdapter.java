/*
 * Lists the user's saved downloads as rows and carries each one from download through unzip to an
 * installed, openable game. Binding a row either shows open or redownload state for a recorded
 * package, or starts a thread that follows the download through the system DownloadManager or
 * through a Fetch instance. A finished archive goes to unzipGame, which runs an Unzip task into
 * NORVINIA_OBBS_DIR. installGame then hands the APK to ApkInstaller and polls until the package
 * appears. The download records live as one JSON array under "downloads", and most steps reread
 * and rewrite that stored list rather than itemList.
 */
package app.norvinia.mobile;

import static app.norvinia.mobile.DownloadsActivity.deleteDownload;
import static app.norvinia.mobile.DownloadsActivity.deleteDownloadDirect;
import static app.norvinia.mobile.DownloadsActivity.downloadsActivity;
import static app.norvinia.mobile.DownloadsActivity.formatDownloadName;
import static app.norvinia.mobile.DownloadsActivity.hasUnzippingGame;
import static app.norvinia.mobile.UnzippingGame.hasZipUnzipping;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.DownloadBlock;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method casts mCtx to Activity (runOnUiThread, isFinishing, finish), so the adapter must be
 * built with an Activity context or those casts throw ClassCastException.
 */
public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsViewHolder> {
    /**
     * Used both as a Context and, through casts, as the hosting Activity; it is also the context
     * for the Fetch instance, the ad load and every dialog and notification built here.
     */
    private Context mCtx;
    /**
     * Rows in display order; updateList replaces it with a fresh read of the stored list, and
     * onBindViewHolder writes each model back after attaching its holder.
     */
    private List<DownloadModel> itemList;
    /**
     * Filled asynchronously by the load callback in the constructor; it stays null until an ad
     * loads and is reset to null when loading fails.
     */
    InterstitialAd mInterstitialAd;
    /**
     * The most recent tutorial dialog; ConfirmTutorial reads its checkbox, so it is only
     * meaningful after ShowDialogTutorial has created and shown it.
     */
    Dialog pathtutorial;


    /**
     * Sets up the shared download engine, the loading dialog and an interstitial ad request;
     * nothing here touches itemList beyond storing it.
     */
    public DownloadsAdapter(Context mCtx, List<DownloadModel> itemList) {
        this.mCtx = mCtx;
        this.itemList = itemList;
        // Fetch will run at most 10 downloads at once with this configuration; the listeners added
        // in fetchUpdateDownloadStatus are registered on the resulting instance.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(mCtx)
                .setDownloadConcurrentLimit(10)
                .build();

        fetch = Fetch.Impl.getInstance(fetchConfiguration);
        // Must run before any row binds in Fetch mode, since the bind thread shows loadingDialog
        // and onDownloadsFetch dismisses it.
        setupLoading();
        AdRequest adRequest = new AdRequest.Builder().build();

        // Loading is asynchronous: the constructor returns at once and one of the two callbacks
        // sets mInterstitialAd later.
        InterstitialAd.load(mCtx, mCtx.getString(R.string.admob_interstitial), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        Log.i("AD", "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Recreated by every installGame call that has an APK name; its task cancels both timer and
     * task once the package is seen as installed.
     */
    Timer checkApkTimer;
    private TimerTask checkApkTimerTask;
    /**
     * Declared after the constructor but assigned inside it, so it is set before any row binds.
     */
    Fetch fetch;


    /**
     * One dialog shared by all rows: each Fetch-mode bind shows it and each onDownloadsFetch call
     * dismisses it.
     */
    private Dialog loadingDialog;
    @NonNull
    @Override
    public DownloadsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with a null parent means the item root's layout_ attributes are not resolved
        // against the RecyclerView.
        View v = LayoutInflater.from(mCtx).inflate(R.layout.item_download, null);
        return new DownloadsViewHolder(v);
    }

    /**
     * Every file path in the adapter is built from these by string concatenation.
     * DownloadManager-mode files land in DOWNLOAD_DIR and are moved to NORVINIA_DIR; archives are
     * extracted into NORVINIA_OBBS_DIR; NORVINIA_ANDROID_OBB_DIR is the destination for OBB
     * folders moved before Android 11.
     */
    public static String DOWNLOAD_DIR = "storage/emulated/0/Download";
    public static String NORVINIA_DIR = DOWNLOAD_DIR + "/norvinia";
    public static String NORVINIA_OBBS_DIR = NORVINIA_DIR + "/games";
    public static String NORVINIA_ANDROID_OBB_DIR = "storage/emulated/0/Android/obb";
    /**
     * Holds the same path as NORVINIA_DIR.
     */
    public static String NORVINIA_DIR_FETCH = NORVINIA_DIR;

    @Override
    public void onBindViewHolder(@NonNull DownloadsViewHolder holder, int position) {
        // Chooses the row's state from the stored model: a non-empty package name means the game
        // was marked installed by setGameAsInstalled, an empty one means the download, unzip or
        // install is still pending and a status thread is started.
        DownloadModel downloadModel = itemList.get(position);

        // Only the DownloadManager-mode branch of the status thread queries this.
        DownloadManager downloadManager = (DownloadManager) mCtx.getSystemService(Context.DOWNLOAD_SERVICE);
        holder.nome.setText(formatDownloadName(downloadModel.getName()));
        holder.size.setText(Formatter.formatShortFileSize(mCtx, downloadModel.getSize()));
        // The stored date string is rendered relative to now by RelativeTime.
        holder.date.setText(RelativeTime.obterTempoRelativo(downloadModel.getDate(), mCtx));
        // Deletion goes through DownloadsActivity.deleteDownload, which receives the whole model.
        holder.trash.setOnClickListener((v) -> {
            deleteDownload(mCtx, downloadModel);
        });

        // Attaching the holder lets later code reach this row from the model; set writes the same
        // object back at its position.
        downloadModel.holder = holder;
        itemList.set(position, downloadModel);

        if(!downloadModel.getPackageName().equals("")){
            // hasAppInstalled only sees packages with a launcher activity, so an installed package
            // without one takes the else branch.
            if(hasAppInstalled(mCtx, downloadModel.getPackageName())){
                try {
                    // getApplicationIcon throws NameNotFoundException if the package vanished
                    // between the check and this call; the row then keeps its progress view.
                    Drawable appIcon = mCtx.getPackageManager().getApplicationIcon(downloadModel.getPackageName());
                    holder.appImage.setVisibility(View.VISIBLE);
                    holder.appImage.setImageDrawable(appIcon);
                    holder.progress.setVisibility(View.GONE);
                    // The image width is only known after layout, so this waits for the first
                    // layout pass, then sets both width and height to that width and centres the
                    // icon, making it square.
                    holder.appImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Once: new layout params lay the row out again, which would call this again.
                            holder.appImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        RelativeLayout.LayoutParams layout_description = new RelativeLayout.LayoutParams(holder.appImage.getWidth(), holder.appImage.getWidth());
                        layout_description.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        holder.appImage.setLayoutParams(layout_description);
                        }
                    });
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Installed state: size and date are hidden and the action button reads "ABRIR" on
                // the blue background.
                holder.size.setVisibility(View.GONE);
                holder.date.setVisibility(View.GONE);
                holder.buttonAction.setVisibility(View.VISIBLE);
                holder.buttonActionText.setText("ABRIR");
                Drawable drawable = mCtx.getResources().getDrawable(R.drawable.btn_downloads_blue);
                holder.buttonAction.setBackgroundDrawable(drawable);
            }else{
                // The package was recorded but is no longer installed: the size text reports that
                // and the green button offers "DOWNLOAD"; the click listener set at the end of the
                // bind is the same for every state.
                holder.size.setText("desinstalado");
                holder.buttonAction.setVisibility(View.GONE);
                holder.buttonAction.setVisibility(View.VISIBLE);
                holder.buttonActionText.setText("DOWNLOAD");
                Drawable drawable = mCtx.getResources().getDrawable(R.drawable.btn_downloads_green);
                holder.buttonAction.setBackgroundDrawable(drawable);
            }
        }else {
            // The stored id serves both as the DownloadManager id and as the Fetch download id,
            // depending on the mode.
            long id = downloadModel.getDownloadId();
            // Runs on its own thread (started below), so every view change inside it is posted
            // with runOnUiThread.
            Runnable thread_download = () -> {
                // The mode is read from DownloadSettings on every bind, so a changed setting
                // applies to rows bound afterwards.
                if (DownloadSettings.getDownloadMode((Activity) mCtx) == DownloadSettings.DM_DOWNLOAD_MODE) {

                    ((Activity) mCtx).runOnUiThread(() -> {
                        holder.buttonAction.setVisibility(View.GONE);
                    });

                    // The loop runs until the download succeeds, fails, or its entry is gone;
                    // show_gameapk_install is set only on success.
                    Boolean isDownloading = true;
                    boolean show_gameapk_install = false;
                    while (isDownloading) {
                        // Each pass builds a fresh query filtered to this one id and reads bytes
                        // so far, total bytes and status from the first row.
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(id);
        /*
            STATUS_FAILED ---- 16
            STATUS_PAUSED ---- 4
            STATUS_PENDING ---- 1
            STATUS_RUNNING ---- 2
            STATUS_SUCCESSFUL ---- 8

         */
                        Cursor cursor = downloadManager.query(q);
                        cursor.moveToFirst();
                        if (cursor.getCount() > 0) {
                            long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            int dl_progress_status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            // Success shows the install UI at once but leaves moving and unzipping
                            // to after the loop, once the cursor is closed.
                            if (dl_progress_status == DownloadManager.STATUS_SUCCESSFUL) {
                                showInstallUi(mCtx, holder, downloadModel.getSize());
                                isDownloading = false;
                                show_gameapk_install = true;
                            } else if (dl_progress_status == DownloadManager.STATUS_FAILED) {
                                ((Activity) mCtx).runOnUiThread(() -> {
                                    holder.size.setText("erro ao baixar");
                                });
                                isDownloading = false;
                            } else {
                                // DownloadManager reports -1 for the total while the size is
                                // unknown; abs makes it positive and a zero total becomes 1 so the
                                // division below cannot divide by zero.
                                long bytesTotal = Math.abs(bytes_total);
                                if(bytesTotal == 0){
                                    bytesTotal = 1;
                                }
                                // Multiplying by 100 before dividing keeps integer division from
                                // truncating to 0; 30 MB of 120 MB gives 31457280 * 100 /
                                // 125829120 = 25.
                                int progress = (int) ((Math.abs(bytes_downloaded) * 100L) / bytesTotal);

                                // A final copy of the adjusted total, since the lambda below can
                                // only capture effectively final locals.
                                long finalBytesTotal = bytesTotal;
                                ((Activity) mCtx).runOnUiThread(() -> {
                                    holder.progress.setProgress(progress, false);
                                    holder.size.setText(Formatter.formatShortFileSize(mCtx, bytes_downloaded) + " / " + Formatter.formatShortFileSize(mCtx, finalBytesTotal));
                                });
                            }
                        } else {
                            // The entry was removed (deleted here or in the system's Downloads).
                            isDownloading = false;
                        }
                        cursor.close();
                    }
                    // unzipGame looks for the archive at NORVINIA_DIR plus the download name, so
                    // the file must be moved out of DOWNLOAD_DIR first; the directory is created
                    // if absent.
                    if (show_gameapk_install) {
                        File dir = new File(NORVINIA_DIR);
                        if (!dir.exists()) dir.mkdirs();
                        String downloadDir = DOWNLOAD_DIR + "/" + downloadModel.getName();
                        String norviniaDir = NORVINIA_DIR + "/" + downloadModel.getName();
                        moveFile(downloadDir, norviniaDir);
                        unzipGame(holder, downloadModel);
                    }
                }else if (DownloadSettings.getDownloadMode((Activity) mCtx) == DownloadSettings.FETCH_DOWNLOAD_MODE){

                    Log.d("DOWNLOAD_STATUS", downloadModel.getDownloadUrl());

                    ((Activity) mCtx).runOnUiThread(() -> {
                        holder.buttonAction.setVisibility(View.GONE);
                        loadingDialog.show();
                    });
                    fetch.getDownloads((downloads) -> {
                        onDownloadsFetch(holder, downloadModel, downloads);
                    });


                }
            };
            // A new thread is started on every bind of a row without a package name, so rebinding
            // the same row starts another one.
            Thread downloadStatusThread = new Thread(thread_download);
            downloadStatusThread.start();
        }

        // The button does the same thing in every state: the path tutorial until the user ticks
        // its checkbox, then the download folder directly.
        holder.buttonAction.setOnClickListener((v) -> {
            // The flag lives in the "Prefs" file of the static downloadsActivity, and
            // ConfirmTutorial writes it.
            if(!downloadsActivity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("_dontShowAgainTuto", false)){
                ShowDialogTutorial(downloadModel.getName());
            } else{
                OpenFolderDirectory();
            }
        });
    }

    /**
     * Builds the path tutorial from dialog_downloadpath; both buttons store the checkbox through
     * ConfirmTutorial, and only "Abrir pasta" also opens the folder.
     */
    public void ShowDialogTutorial(String fileName){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(downloadsActivity, R.style.AlertDialogCustomColored);
        LayoutInflater inflater = downloadsActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_downloadpath, null);
        dialogBuilder
                .setView(dialogView)
                .setPositiveButton("Abrir pasta", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ConfirmTutorial();
                        OpenFolderDirectory();
                    }
                })
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ConfirmTutorial();
                    }
                });
        // Kept in a field so ConfirmTutorial can find the checkbox after a button is pressed.
        pathtutorial = dialogBuilder.create();
        pathtutorial.show();
        // Looked up after show(), since the custom view is attached when the dialog is shown; the
        // inner button opens the tutorial screen on the activity.
        Button myButton = pathtutorial.findViewById(R.id.tutorialbutton);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadsActivity.OpenTutorial();
            }
        });
    }

    /**
     * Writes the checkbox state as is, so leaving it unticked stores false and the tutorial keeps
     * appearing on each click.
     */
    void ConfirmTutorial(){
        Boolean dontShowAgain = ((CheckBox) pathtutorial.findViewById(R.id.dontshowagain)).isChecked();

        SharedPreferences.Editor editor = downloadsActivity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("_dontShowAgainTuto", dontShowAgain);
        editor.apply();
    }

    /**
     * Dismisses the loading dialog, then handles the Fetch download whose id matches the model; if
     * none matches, the row stays as bound.
     */
    public void onDownloadsFetch(DownloadsViewHolder holder, DownloadModel downloadModel, List<Download> downloads) {
        loadingDialog.dismiss();
        // The record's index in the stored list; fetchUpdateDownloadStatus compares every event
        // against it to ignore events after the list has shifted.
        int index = getDownloadIndex(downloadModel.getDownloadId(), mCtx);
        for(Download download : downloads){
            if(download.getId() == downloadModel.getDownloadId()){
                Log.d("DOWNLOAD_STATUS", String.valueOf(download.getStatus()));

                // COMPLETED goes straight to unzipping, FAILED shows an error text, and PAUSED or
                // any other status registers the progress listener, PAUSED also showing the paused
                // text first.
                if(download.getStatus() == Status.COMPLETED){
                    Log.d("UNZIP_TIMES", downloadModel.getName());
                    unzipGame(holder, downloadModel);
                }else if(download.getStatus() == Status.FAILED){
                    ((Activity) mCtx).runOnUiThread(() -> {
                        holder.size.setText("erro ao baixar");
                    });
                }else if(download.getStatus() == Status.PAUSED){
                    ((Activity) mCtx).runOnUiThread(() -> {
                        holder.size.setText("download pausado");
                    });
                    fetchUpdateDownloadStatus(holder, downloadModel, index);
                }else{
                    fetchUpdateDownloadStatus(holder, downloadModel, index);
                }
            }
        }
    }

    /**
     * Decides by the model's state: a recorded package is opened or the record dropped, an
     * extracted record without an APK name is reset, and anything else gets its archive extracted
     * and installed.
     */
    public void unzipGame(DownloadsViewHolder newHolder, DownloadModel downloadModel){
        Log.d("GAMEAA", "pack: " + downloadModel.getPackageName() + " \nname: " + downloadModel.getApkName()
        + " \nextracted: " + downloadModel.isExtracted() + " \napk name: " + downloadModel.getApkName());

        // Text of the notice dialog shown when extraction starts.
        String showText = formatDownloadName(downloadModel.getName()) + " está sendo descompactado para instalação. Isso pode levar alguns minutos, aguarde com o APP aberto!";

        // A recorded package that is installed is launched; one that is no longer installed has
        // its record deleted, the main screen searches the site for the game name, and this
        // activity finishes.
        if(!downloadModel.getPackageName().equals("")){
            if(hasAppInstalled(mCtx, downloadModel.getPackageName())){
                newHolder.size.setVisibility(View.GONE);
                newHolder.date.setVisibility(View.GONE);
                Intent launchIntent = mCtx.getPackageManager().getLaunchIntentForPackage(downloadModel.getPackageName());
                mCtx.startActivity(launchIntent);
            }else{
                newHolder.size.setText("desinstalado");
                deleteDownloadDirect(mCtx, downloadModel);
                MainActivity.mainActivity.loadUrl( mCtx.getString(R.string.site_url) + "?s=" + formatDownloadName(downloadModel.getName()));
                ((Activity) mCtx).finish();
            }
        }else if(downloadModel.isExtracted()){
            String zipPath = NORVINIA_DIR + "/" + downloadModel.getName();
            File zipFile = new File(zipPath);
            if(downloadModel.getApkName().equals("")){

                downloadModel.setExtracted(false);
                downloadModel.setPackageName("");

                ((Activity) mCtx).runOnUiThread(() -> {
                    if (!((Activity) mCtx).isFinishing()) {
                        Toast.makeText(mCtx, formatDownloadName(downloadModel.getName()) + " foi descompactado mas não foi encontrado o apk. Vamos descompactar novamente", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }else{
            // The extraction target is created first, including missing parents, because Unzip
            // writes below it.
            File obbsDir = new File(NORVINIA_OBBS_DIR);
            if (!obbsDir.exists())
                obbsDir.mkdirs();

            ((Activity) mCtx).runOnUiThread(() -> {
                if (!((Activity) mCtx).isFinishing()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mCtx);

                    alertDialog.setTitle("Aviso");
                    alertDialog.setMessage(showText);
                    alertDialog.setPositiveButton("OK", (dialog, which) -> {
                        // Do nothing
                    });
                    alertDialog.create().show();
                }
            });

            ((Activity) mCtx).runOnUiThread(() -> {
                if (!((Activity) mCtx).isFinishing()) {
                    newHolder.progress.setVisibility(View.GONE);
                    newHolder.progressBar.setVisibility(View.VISIBLE);
                    newHolder.buttonAction.setVisibility(View.GONE);
                    newHolder.size.setText("instalando...");
                }
            });

            // The stored-list index doubles as the notification id, so this download's later
            // notifications replace the same entry.
            int downloadIndex = getDownloadIndex(downloadModel.getDownloadId(), mCtx);
            NotificationControllers notificationControllers = setupNewNotification(mCtx, formatDownloadName(downloadModel.getName()), "descompactando", downloadIndex, true);
            String zipPath = NORVINIA_DIR + "/" + downloadModel.getName();

            File zipFile = new File(zipPath);

            // Ends with a slash because installGame appends the APK name straight onto it.
            String installDirPath = NORVINIA_OBBS_DIR + "/";

            if (zipFile.exists()) {
                // A static flag in DownloadsActivity that stays true while extraction runs; onDone
                // and onError both clear it.
                hasUnzippingGame = true;

                Unzip.AsyncListener listener = new Unzip.AsyncListener() {
                    @Override
                    public void onDone(boolean success, String apkName, boolean has_psp_dir) {
                        hasUnzippingGame = false;
                        if(success){
                            // Below Android 11 the extracted obb folder is moved into Android/obb,
                            // and a PSP folder, when Unzip reports one, to the storage root; from
                            // Android 11 on both stay in the games directory.
                            if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.R){
                                String obbDirPath = NORVINIA_OBBS_DIR + "/obb";
                                moveFile(obbDirPath, NORVINIA_ANDROID_OBB_DIR);
                                if(has_psp_dir){
                                    String pspDirPath = NORVINIA_OBBS_DIR + "/PSP";
                                    moveFile(pspDirPath, "storage/emulated/0/PSP");
                                }
                            }

                            // The stored list is reread and the updated model put at its index;
                            // when the record is gone the index is -1, set throws, and the
                            // exception is caught so saving still runs.
                            int listIndex = getDownloadIndex(downloadModel.getDownloadId(), mCtx);
                            List<DownloadModel> list = getDownloadsList((Activity) mCtx);
                            downloadModel.setExtracted(true);
                            downloadModel.setApkName(apkName);
                            try {
                                list.set(listIndex, downloadModel);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The isFinishing check guards only the UI post; saving and the
                            // install below run either way.
                            if(!((Activity) mCtx).isFinishing())
                            ((Activity) mCtx).runOnUiThread(() -> {
                                newHolder.size.setText("zip descompactado");
                                notificationControllers.notification.setProgress(0, 0, false);
                                notificationControllers.notification.setContentText("zip descompactado");
                                notificationControllers.notificationManager.notify(downloadIndex, notificationControllers.notification.build());
                            });
                            saveDownloads((Activity) mCtx, list);

                            // The APK name comes from Unzip, so installGame receives what the
                            // archive actually contained.
                            installGame(newHolder, downloadModel, zipFile, installDirPath, apkName);
                        }
                    }

                    @Override
                    public void onError(int error) {
                        hasUnzippingGame = false;
                        if(!((Activity) mCtx).isFinishing())
                            ((Activity) mCtx).runOnUiThread(() -> {
                                if(error == Unzip.ErrorType.FILE_NOT_FOUND){
                                    newHolder.progress.setVisibility(View.VISIBLE);
                                    newHolder.progressBar.setVisibility(View.GONE);
                                    newHolder.size.setText("zip não encontrado");

                                    notificationControllers.notification.setProgress(0, 0, false);
                                    notificationControllers.notification.setContentText("zip não encontrado");
                                    notificationControllers.notificationManager.notify(downloadIndex, notificationControllers.notification.build());
                                }else{
                                    newHolder.progress.setVisibility(View.VISIBLE);
                                    newHolder.progressBar.setVisibility(View.GONE);
                                    newHolder.size.setText("Erro ao descompactar");
                                    notificationControllers.notification.setProgress(0, 0, false);
                                    notificationControllers.notification.setContentText("Erro ao descompactar");
                                    notificationControllers.notificationManager.notify(downloadIndex, notificationControllers.notification.build());
                                }


                            });
                    }

                    @Override
                    public void onUpdate(long progress) {

                        if(!((Activity) mCtx).isFinishing())
                            ((Activity) mCtx).runOnUiThread(() -> {
                                String zipSize = "descompactando " + Formatter.formatFileSize(mCtx, progress);
                                newHolder.size.setText(zipSize);
                            });
                    }
                };
                Log.d("ola", String.valueOf(UnzippingGame.zips.size()));
                // If an Unzip for this id is already running, for example after the row was
                // rebound, the new listener joins it instead of starting a second extraction of
                // the same archive.
                if(hasZipUnzipping(downloadModel.getDownloadId())){
                    Unzip task = UnzippingGame.getUnzip(downloadModel.getDownloadId());
                    if(task != null){
                        task.createNotification(formatDownloadName(downloadModel.getName()), downloadModel.getDownloadId());
                        task.addListener(listener);
                    }
                }else{
                    // A new task is registered in UnzippingGame.zips right after it starts, so
                    // later binds find it through hasZipUnzipping.
                    Unzip task = new Unzip(mCtx, zipPath, installDirPath, listener);
                    task.createNotification(formatDownloadName(downloadModel.getName()), downloadModel.getDownloadId());
                    task.execute();
                    UnzippingGame.zips.add(new UnzippingGame(task, downloadModel.getDownloadId()));
                }

            } else {
                // The archive is missing: the user sees a toast and a dialog, the row offers
                // "DOWNLOAD", and the record is saved with extracted false and an empty package
                // name.
                if(!((Activity) mCtx).isFinishing()){
                    ((Activity) mCtx).runOnUiThread(() -> {
                        String zipNotFound = "O zip de " + formatDownloadName(downloadModel.getName()) + " não foi encontrado!";
                        Toast.makeText(mCtx, zipNotFound, Toast.LENGTH_LONG).show();
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mCtx);
                        alertDialog.setTitle("Aviso");
                        alertDialog.setMessage(zipNotFound);
                        alertDialog.setPositiveButton("OK", (dialog, which) -> {
                            // Do nothing
                        });
                        alertDialog.create().show();


                        newHolder.progress.setVisibility(View.GONE);
                        newHolder.progressBar.setVisibility(View.GONE);
                        newHolder.buttonAction.setVisibility(View.VISIBLE);
                        newHolder.buttonActionText.setText("DOWNLOAD");
                        newHolder.size.setText("download removido");
                        int listIndex = getDownloadIndex(downloadModel.getDownloadId(), mCtx);
                        List<DownloadModel> list = getDownloadsList((Activity) mCtx);
                        downloadModel.setExtracted(false);
                        downloadModel.setPackageName("");
                        list.set(listIndex, downloadModel);
                        saveDownloads((Activity) mCtx, list);
                    });
                }
            }
        }

    }



    /**
     * Clears the unzip notification, reads the extracted APK and decides between marking the game
     * installed, telling the user to move files by hand, reporting an unreadable APK, or starting
     * the install and polling for it.
     */
    public void installGame(DownloadsViewHolder holder, DownloadModel downloadModel, File zipFile, String installDirPath , String fileName){
        int downloadIndex = getDownloadIndex(downloadModel.getDownloadId(), mCtx);
        NotificationControllers notificationControllers = setupNewNotification(mCtx, formatDownloadName(downloadModel.getName()), "descompactado", downloadIndex, false);
        // Posting and then cancelling the same id removes the notification left by unzipGame.
        notificationControllers.notificationManager.notify(downloadIndex, notificationControllers.notification.build());
        notificationControllers.notificationManager.cancel(downloadIndex);
        // getPackageArchiveInfo returns null when the path is not a readable APK, which decides
        // the branch below.
        PackageInfo packageInfo = mCtx.getPackageManager().getPackageArchiveInfo(installDirPath + fileName, 0);

        // A one-element array so the TimerTask can change the flag from inside its anonymous
        // class.
        final boolean[] isInstalled = {false};
        if(packageInfo != null){
            File obbFolder = new File(NORVINIA_ANDROID_OBB_DIR + "/" + packageInfo.packageName);

            // From Android 11 on, a package with no folder under Android/obb is marked installed
            // with its APK kept and the manual-install dialog is shown; below Android 11 the
            // install goes ahead.
            if(!obbFolder.exists()){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    setGameAsInstalled(holder, downloadModel, zipFile, installDirPath, fileName, packageInfo.packageName, false);
                    dialogInstallAboveAndroid11(downloadModel.getName());
                    return;
                }
            }else{
                // From Android 11 on, with the OBB folder present and the app already installed,
                // the record is finished and the APK deleted; otherwise the install below goes
                // ahead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    String pk = packageInfo != null ? packageInfo.packageName : "";
                    if(hasAppInstalled(mCtx, pk)){
                        setGameAsInstalled(holder, downloadModel, zipFile, installDirPath, fileName, packageInfo.packageName, true);
                        return;
                    }
                }
            }
        }else{
            // An unreadable APK stops here with the error dialog only below Android 11; from
            // Android 11 on the code continues to the install.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                dialogErrorToReadGameApk(downloadModel);
                return;
            }
        }

        if(!((Activity) mCtx).isFinishing())
            ((Activity) mCtx).runOnUiThread(() -> {
                holder.progress.setProgress(100, false);
                holder.buttonAction.setVisibility(View.VISIBLE);
            });


        // With an empty APK name nothing is installed and no polling starts; the row just shows
        // full progress and the button.
        if(!fileName.equals("")){
            Log.d("APP_INSTALAR", "tem nome");
            ApkInstaller.installApplication(mCtx, installDirPath + fileName);

            // Polls until the package shows up as installed, then stops itself; a declined install
            // polls until the Downloads screen is destroyed.
            checkApkTimer = new Timer();
            // Each run checks the launcher packages for the APK's package; the first hit marks the
            // game installed with its APK deleted and cancels both timer and task. With
            // packageInfo null each run does nothing.
            checkApkTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if(packageInfo != null) {
                        Log.d("APP_INSTALAR", "pack não é null");
                        String pk = packageInfo.packageName != null ? packageInfo.packageName : "";
                        if (hasAppInstalled(mCtx, pk) && !isInstalled[0]) {
                            setGameAsInstalled(holder, downloadModel, zipFile, installDirPath, fileName, packageInfo.packageName, true);
                            isInstalled[0] = true;
                            checkApkTimer.cancel();
                            checkApkTimerTask.cancel();
                        }
                    }
                }
            };

            // First check at once, then every 1100 ms.
            checkApkTimer.scheduleAtFixedRate(checkApkTimerTask, 0, 1100);
        }

    }

    /**
     * Stores the package name, which makes later binds take the installed branch, then switches
     * the row to the "ABRIR" state with the app icon, deletes the APK only if delete_apk is set,
     * and deletes the archive in every call.
     */
    public void setGameAsInstalled(DownloadsViewHolder holder, DownloadModel downloadModel, File zipFile, String installDirPath , String fileName, String packageName, boolean delete_apk){
        // The stored list is reread, so changes another path made to other records are kept when
        // it is saved again.
        List<DownloadModel> listDownload = getDownloadsList((Activity) mCtx);
        int index = getDownloadIndex(downloadModel.getDownloadId(), mCtx);
        downloadModel.setPackageName(packageName);
        listDownload.set(index, downloadModel);
        saveDownloads((Activity) mCtx, listDownload);

        // Checked before posting and again inside, because the activity can start finishing
        // between the post and its run.
        if(!((Activity) mCtx).isFinishing())
            ((Activity) mCtx).runOnUiThread(() -> {
                if(!((Activity) mCtx).isFinishing()){
                    holder.progressBar.setVisibility(View.GONE);
                    holder.size.setVisibility(View.GONE);
                    holder.date.setVisibility(View.GONE);
                    holder.buttonAction.setVisibility(View.VISIBLE);
                    holder.buttonActionText.setText("ABRIR");
                    Drawable drawable = mCtx.getResources().getDrawable(R.drawable.btn_downloads_blue);
                    holder.buttonAction.setBackgroundDrawable(drawable);

                    try {
                        Drawable appIcon = mCtx.getPackageManager().getApplicationIcon(packageName);
                        holder.appImage.setVisibility(View.VISIBLE);
                        holder.appImage.setImageDrawable(appIcon);
                        holder.progress.setVisibility(View.GONE);
                        // Same square sizing as in onBindViewHolder: once laid out, the icon gets
                        // its own width as height and is centred.
                        holder.appImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Once: new layout params lay the row out again, which would call this again.
                                holder.appImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            RelativeLayout.LayoutParams layout_description = new RelativeLayout.LayoutParams(holder.appImage.getWidth(), holder.appImage.getWidth());
                            layout_description.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            holder.appImage.setLayoutParams(layout_description);
                            }
                        });
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });

        // The APK is kept when delete_apk is false, as on the Android 11 path where the user still
        // has to finish the install by hand.
        File file = new File(installDirPath + fileName);
        if(file.exists() && delete_apk)
            file.delete();

        zipFile.delete();
    }

    /**
     * Posts an indeterminate notification and registers a Fetch listener whose events update this
     * row and that notification; position is the record's stored index when the listener was made.
     */
    public void fetchUpdateDownloadStatus(DownloadsViewHolder holder, DownloadModel downloadModel, int position) {

        int downloadIndex = getDownloadIndex(downloadModel.getDownloadId(), mCtx);
        // "- / -" stays as the text until the first progress event replaces it.
        NotificationControllers notificationControllers = setupNewNotification(mCtx, formatDownloadName(downloadModel.getName()), "- / -", downloadIndex, true);

        FetchListener fetchListener = new FetchListener() {
            @Override
            public void onQueued(@NonNull Download download, boolean b) {

            }

            @Override
            public void onWaitingNetwork(@NonNull Download download) {

            }

            @Override
            public void onCompleted(@NonNull Download download) {
                // Events count only for this download id and only while the record still sits at
                // the index captured at registration; after a deletion shifts the list the row
                // ignores them.
                if((downloadModel.getDownloadId() == download.getId()) && position == getDownloadIndex(downloadModel.getDownloadId(), mCtx)) {
                    // Completion shows the install UI and a full notification; unzipping starts
                    // only when a later bind finds the download COMPLETED in onDownloadsFetch.
                    showInstallUi(mCtx, holder, downloadModel.getSize());
                    notificationControllers.notification.setContentText("download conluido");
                    notificationControllers.notification.setProgress(100, 100, false);
                    notificationControllers.notificationManager.notify(downloadIndex, notificationControllers.notification.build());
                }
            }

            @Override
            public void onError(@NonNull Download download, @NonNull Error error, @Nullable Throwable throwable) {
                if((downloadModel.getDownloadId() == download.getId()) && position == getDownloadIndex(downloadModel.getDownloadId(), mCtx)){
                    if(!((Activity) mCtx).isFinishing())
                        ((Activity) mCtx).runOnUiThread(() -> {
                            holder.size.setText("erro ao baixar");
                        });
                }
            }

            @Override
            public void onProgress(@NonNull Download download, long l, long l1) {
                Log.d("PROGRESS", String.valueOf(download.getProgress()));
                // The bar uses Fetch's percentage, but the text pairs the downloaded bytes with
                // the model's stored size, for example 50 MB of a 200 MB record reads "50 MB / 200
                // MB".
                if((downloadModel.getDownloadId() == download.getId()) && position == getDownloadIndex(downloadModel.getDownloadId(), mCtx)){
                    ((Activity) mCtx).runOnUiThread(() -> {
                        if(!((Activity) mCtx).isFinishing()) {
                            holder.progress.setProgress(download.getProgress(), false);
                            String sizeText = Formatter.formatShortFileSize(mCtx, download.getDownloaded()) + " / " + Formatter.formatShortFileSize(mCtx, downloadModel.getSize());
                            holder.size.setText(sizeText);

                            // The notification bar uses the same percentage with a maximum of 100.
                            notificationControllers.notification.setProgress(100, download.getProgress(), false);
                            notificationControllers.notification.setContentText(sizeText);
                            notificationControllers.notificationManager.notify(downloadIndex, notificationControllers.notification.build());
                        }
                    });
                }
            }

            @Override
            public void onPaused(@NonNull Download download) {
                if((downloadModel.getDownloadId() == download.getId()) && position == getDownloadIndex(downloadModel.getDownloadId(), mCtx)){
                    if(!((Activity) mCtx).isFinishing())
                        ((Activity) mCtx).runOnUiThread(() -> {
                            holder.size.setText("download pausado");
                        });
                }

            }

            @Override
            public void onResumed(@NonNull Download download) {

            }

            @Override
            public void onCancelled(@NonNull Download download) {
                // Cancellation checks only the id, not the captured index.
                if((downloadModel.getDownloadId() == download.getId())){
                    if(!((Activity) mCtx).isFinishing())
                        ((Activity) mCtx).runOnUiThread(() -> {
                            holder.size.setText("download cancelado");
                        });
                }
            }

            @Override
            public void onRemoved(@NonNull Download download) {
                if((downloadModel.getDownloadId() == download.getId()) && position == getDownloadIndex(downloadModel.getDownloadId(), mCtx)) {
                    if(!((Activity) mCtx).isFinishing())
                        ((Activity) mCtx).runOnUiThread(() -> {
                            holder.size.setText("download removido");
                        });
                }
            }

            @Override
            public void onDeleted(@NonNull Download download) {
                if((downloadModel.getDownloadId() == download.getId()) && position == getDownloadIndex(downloadModel.getDownloadId(), mCtx)){
                    if(!((Activity) mCtx).isFinishing())
                        ((Activity) mCtx).runOnUiThread(() -> {
                            holder.size.setText("download deletado");
                        });
                }
            }

            @Override
            public void onAdded(@NonNull Download download) {

            }

            @Override
            public void onStarted(@NonNull Download download, @NonNull List<? extends DownloadBlock> list, int i) {

            }

            @Override
            public void onDownloadBlockUpdated(@NonNull Download download, @NonNull DownloadBlock downloadBlock, int i) {

            }

        };

        // One listener a row: the one of the row's previous binding goes.
        if (holder.fetchListener != null) fetch.removeListener(holder.fetchListener);
        // Stored on the holder so the next call for this row can find and remove it.
        holder.fetchListener = fetchListener;
        fetch.addListener(fetchListener);

    }

    /**
     * Shows the finished-download state: full progress with animation, a green "ACESSAR" button
     * and the total size.
     */
    public void showInstallUi(Context context, DownloadsViewHolder newHolder, long size){
        ((Activity) context).runOnUiThread(() -> {
            if(!((Activity) mCtx).isFinishing()) {
                newHolder.progress.setProgress(100, true);
                newHolder.buttonAction.setVisibility(View.VISIBLE);
                newHolder.buttonActionText.setText("ACESSAR");
                Drawable drawable = mCtx.getResources().getDrawable(R.drawable.btn_downloads_green);
                newHolder.buttonAction.setBackgroundDrawable(drawable);
                newHolder.size.setText(Formatter.formatShortFileSize(mCtx, size));
            }
        });
    }
    /**
     * Builds the path from the public Downloads directory plus "/norvinia/", turns the raw path
     * into a Uri, and asks for an app that views the document-directory MIME type.
     */
    void OpenFolderDirectory(){
        String directoryName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/norvinia/";
        Uri selectedUri = Uri.parse(new File(directoryName).getAbsolutePath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(selectedUri, "vnd.android.document/directory");
        downloadsActivity.startActivity(intent);
    }

    /**
     * Tells the user the game must be finished by hand on Android 11 and later; "ok" opens
     * MainActivity with an id_post extra pointing at the instructions page.
     */
    public void dialogInstallAboveAndroid11(String gameName){
        if(!((Activity) mCtx).isFinishing())
            ((Activity) mCtx).runOnUiThread(() -> {
                Dialog dialog= new Dialog(mCtx, android.R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_install_above_android11);
                dialog.setCanceledOnTouchOutside(true);
                TextView info = dialog.findViewById(R.id.info);
                RelativeLayout cancel = dialog.findViewById(R.id.cancel);
                RelativeLayout ok = dialog.findViewById(R.id.ok);

                String text = "O jogo "+gameName + " não poderá ser descompactado automaticamente pelo app NORVINIA, o seu android 11 foi limitado e não permite mais que façamos isso para você, por isso confira o tutorial para estar movendo a pasta obb do jogo e volte aqui para concluir sua instalação!";
                info.setText(text);

                cancel.setOnClickListener((v) -> {dialog.dismiss();});

                ok.setOnClickListener((v) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(mCtx, MainActivity.class);
                    intent.putExtra("id_post", "https://portal.example/como-instalar-os-jogos-no-android-11/");
                    mCtx.startActivity(intent);
                });

                // Together with the later setCanceledOnTouchOutside(false), this overrides the
                // earlier setting, so only the two buttons close the dialog.
                dialog.setCancelable(false);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                dialog.show();
            });
    }

    /**
     * Same dialog frame, but the text comes from the dialog_android_11 layout with its GAME_NAME
     * placeholder replaced by the game name.
     */
    public void dialogAndroid11(String gameName){
        if(!((Activity) mCtx).isFinishing())
            ((Activity) mCtx).runOnUiThread(() -> {
                Dialog dialog= new Dialog(mCtx, android.R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_android_11);
                dialog.setCanceledOnTouchOutside(true);
                TextView info = dialog.findViewById(R.id.info);
                RelativeLayout cancel = dialog.findViewById(R.id.cancel);
                RelativeLayout ok = dialog.findViewById(R.id.ok);

                String text = info.getText().toString().replace("GAME_NAME", gameName);
                info.setText(text);

                cancel.setOnClickListener((v) -> {dialog.dismiss();});

                ok.setOnClickListener((v) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(mCtx, MainActivity.class);
                    intent.putExtra("id_post", "https://portal.example/como-instalar-os-jogos-no-android-11/");
                    mCtx.startActivity(intent);
                });

                dialog.setCancelable(false);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                dialog.show();
            });
    }

    /**
     * Reuses the Android 11 dialog layout with an error text; "ok" deletes the record, searches
     * the site for the game and finishes this activity.
     */
    public void dialogErrorToReadGameApk(DownloadModel downloadModel){
        if(!((Activity) mCtx).isFinishing())
            ((Activity) mCtx).runOnUiThread(() -> {
                Dialog dialog= new Dialog(mCtx, android.R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_install_above_android11);
                dialog.setCanceledOnTouchOutside(true);
                TextView info = dialog.findViewById(R.id.info);
                RelativeLayout cancel = dialog.findViewById(R.id.cancel);
                RelativeLayout ok = dialog.findViewById(R.id.ok);

                String text = "Error ao ler o apk do jogo" + " " + formatDownloadName(downloadModel.getName()) + ". " +
                        "A causa desse erro pode ser o download corrompido ou ausência do apk na pasta Downloads/norvinia/games";
                info.setText(text);

                cancel.setOnClickListener((v) -> {dialog.dismiss();});

                ok.setOnClickListener((v) -> {
                    dialog.dismiss();

                    deleteDownloadDirect(mCtx, downloadModel);
                    MainActivity.mainActivity.loadUrl( mCtx.getString(R.string.site_url) + "?s=" + formatDownloadName(downloadModel.getName()));
                    ((Activity) mCtx).finish();
                });

                dialog.setCancelable(false);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                dialog.show();
            });
    }

    /**
     * Creates the channel from Android O on, posts the notification at once under notificationId,
     * and returns manager and builder so callers can update it by notifying the same id.
     */
    public static NotificationControllers setupNewNotification(Context context, String title, String desc, int notificationId, boolean indeterminate){
        Intent notificationIntent = new Intent(context, DownloadsActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code comes from the current time cast to int, so intents made at different
        // moments get different request codes.
        PendingIntent intent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent, 0);

        String CHANNEL_ID = "all_notifications";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not make a second one, so calling
            // this per notification is harmless.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "my_notification", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_ab)
                .setContentTitle(title)
                .setContentText(desc)
                .setColor(Color.GREEN)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(intent);
        // Indeterminate callers get a moving bar until they set real progress or clear it with
        // setProgress(0, 0, false).
        if(indeterminate)
            notificationBuilder.setProgress(0, 0, true);
        notificationManager.notify(notificationId, notificationBuilder.build());
        return new NotificationControllers(notificationManager, notificationBuilder);
    }



    /**
     * mkdirs also creates missing parents, so the games directory alone would be enough; each call
     * is a no-op once both exist.
     */
    static void createNorviniaDir(Context context){
        File dir = new File(NORVINIA_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File dirOBB = new File(NORVINIA_OBBS_DIR);
        if (!dirOBB.exists()) {
            dirOBB.mkdirs();
        }
    }

    /**
     * Matches only packages that have a launcher activity; the lookup rebuilds the list on every
     * call.
     */
    public static boolean hasAppInstalled(Context context, String pkg){
        return getInstalledAppsPackageNameList(context).contains(pkg);
    }

    /**
     * Reloads the records from storage and redraws every row, which rebinds them and starts their
     * status threads again.
     */
    public void updateList(){
        itemList = getDownloadsList((Activity) mCtx);
        DownloadsAdapter.this.notifyDataSetChanged();
    }

    /**
     * Collects the package of every launcher activity; a package with several launcher activities
     * appears several times, which contains() tolerates.
     */
    static List<String> getInstalledAppsPackageNameList(Context context) {
        List<String> apps = new ArrayList<String>();
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(main, 0);
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo packInfo = list.get(i);
            apps.add(packInfo.activityInfo.applicationInfo.packageName);
        }

        return apps;
    }

    /**
     * Writes every record's eight fields as one JSON array under "downloads", replacing what was
     * stored; on JSONException the error is printed and nothing is written.
     */
    static void saveDownloads(Activity activity, List<DownloadModel> list){
        try {
            JSONArray jsonArray = new JSONArray();
            for(int i = 0; i < list.size(); i++){
                JSONObject obj = new JSONObject();
                obj.put("name", list.get(i).getName());
                obj.put("size", list.get(i).getSize());
                obj.put("id", list.get(i).getDownloadId());
                obj.put("date", list.get(i).getDate());
                obj.put("extracted", list.get(i).isExtracted());
                obj.put("pack_name", list.get(i).getPackageName());
                obj.put("apk_name", list.get(i).getApkName());
                obj.put("download_url", list.get(i).getDownloadUrl());
                jsonArray.put(obj);
            }
            SharedPreferencesManager.set(activity, "downloads", jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored string "null" counts as no saved list and gives an empty list; a parse failure or
     * a missing key yields null, which getDownloadIndex checks for.
     */
    static List<DownloadModel> getDownloadsList(Activity activity){
        try {
            String downloadsArray = SharedPreferencesManager.get(activity, "downloads");

            List<DownloadModel> list = new ArrayList<>();
            if(!downloadsArray.equals("null")){
                JSONArray jsonArray = new JSONArray(downloadsArray);

                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // Keys must match those written by saveDownloads, since getString, getLong and
                    // getBoolean throw when a key is absent.
                    list.add(new DownloadModel(obj.getString("name"), obj.getLong("size"), obj.getLong("id"), obj.getBoolean("extracted"), obj.getString("date"),
                            obj.getString("pack_name"), obj.getString("download_url"), obj.getString("apk_name")));
                }
                return list;
            }else{
                return list;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rereads and parses the whole stored list on every call; with stored ids 7, 12 and 30,
     * looking up 12 returns 1, and an absent id or unreadable list returns -1.
     */
    public static int getDownloadIndex(long downloadId, Context context){
        List<DownloadModel> list = getDownloadsList((Activity) context);
        if(list != null){
            for(int i = 0; i < list.size(); i++){
                if(list.get(i).getDownloadId() == downloadId){
                    return i;
                }
            }
        }

        return -1;
    }



    /**
     * Moves a directory tree by recreating each subdirectory under outputPath, recursing into it
     * and deleting the emptied source, while files are renamed into place; a plain file is renamed
     * to outputPath itself. Returns true on every path.
     */
    public static boolean moveFile(String inputPath, String outputPath) {

        File dir = new File(inputPath);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();

            if (files != null) {
                for (int ix = 0; ix < files.length; ix++) {
                    if (files[ix].isDirectory()) {
                        // Subdirectories are created on the destination side before recursing; for
                        // games/obb holding com.x, the call creates Android/obb/com.x and moves
                        // its files there.
                        String outputPathDir = outputPath + "/" + files[ix].getName();
                        File saveToDir = new File(outputPathDir);
                        if(!saveToDir.exists()){
                            saveToDir.mkdirs();
                        }
                        moveFile(inputPath + "/" + files[ix].getName(), outputPathDir);
                        files[ix].delete();
                    } else {
                        files[ix].renameTo(new File(outputPath + "/" + files[ix].getName()));
                    }
                }

                // Deletion of the source directory succeeds only when everything inside it was
                // moved out.
                dir.delete();
            }
        } else {
            dir.renameTo(new File(outputPath));
        }

        return true;

    }

    /**
     * doInBackground only requests the downloads and returns; the list and done are filled later
     * by the callback, so callers have to check isDone before reading getDownloads.
     */
    public static class FetchGetDownloadsTask extends AsyncTask<Void, Long, Integer> {
        private Fetch fetch;
        private boolean done = false;
        private List<Download> downloads = new ArrayList<>();
        public FetchGetDownloadsTask(Fetch f){
            fetch = f;
        }
        @Override
        protected Integer doInBackground(Void... aVoid) {
            fetch.getDownloads(activeDownloads -> {
                downloads = activeDownloads;
                done = true;
            });
            return null;
        }
        public List<Download> getDownloads(){
            return downloads;
        }
        public boolean isDone(){
            return done;
        }
    }


    /**
     * Must run before the first Fetch-mode bind shows loadingDialog; the transparent window
     * background lets the dialog_loading layout draw its own shape.
     */
    public void setupLoading(){
        loadingDialog = new Dialog(mCtx);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public int getItemCount() {
        // Counts itemList, so the row count changes only after updateList replaces it.
        return itemList.size();
    }
}
