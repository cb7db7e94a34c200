/*
 * Extracts a zip archive into a target directory on a background AsyncTask while a Timer reports
 * progress. doInBackground resolves each entry through resolveEntry, which rejects paths that
 * leave the target, and copies file data in reads of up to 1024 bytes. Every 1024 reads it
 * publishes the running byte total to the volatile dataRead. Every 1200 ms the timer refreshes the
 * progress notification, if createNotification has set one up, and passes dataRead to each
 * listener's onUpdate. At the end the timer is cancelled and each listener gets onDone; I/O
 * failures first trigger onError.
 */
package app.norvinia.mobile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Formatter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip extends AsyncTask<Void, Long, Integer> {

    private static final String TAG = "Unzip";
    /**
     * Iterated from both the timer thread and the worker thread; the constructor's listener is
     * always first.
     */
    public List<AsyncListener> listeners = new ArrayList<>();
    /**
     * Volatile because createNotification writes it and the timer thread reads it.
     */
    private volatile NotificationControllers notificationControllers;
    private long downloadId = 0;
    private Context context;
    private String zipFile;
    private String location;
    /**
     * Written by the worker and read by the timer task; it lags the true total by up to 1024
     * reads.
     */
    private volatile long dataRead = 0;
    private String notificationTitle = "";

    private Timer updateTimer;
    private TimerTask updateTimerTask;

    /**
     * _unzipLocation is the target directory; the timer starts here, before execute().
     */
    public Unzip(Context _context, String _zipFile, String _unzipLocation, AsyncListener listener) {
        context = _context;
        zipFile = _zipFile;
        location = _unzipLocation;
        listeners.add(listener);

        // The timer starts with a 0 ms delay, so the first onUpdate(0) can fire before execute()
        // is called.
        updateByTime();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... voids) {

        File archive = new File(zipFile);
        boolean isOk = true;
        String romFileNameToOpen = "", romFileLocation;
        // Set only by a directory entry named exactly "PSP/" at the archive root.
        boolean has_psp_dir = false;

        // When the archive does not exist, extraction is skipped and the listeners still get
        // onDone with isOk true and an empty name.
        if (archive.exists()) {
            ZipInputStream zipfile = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On API 24 and later, entry names without the zip UTF-8 flag are decoded as
                    // ISO-8859-1, which maps every byte to one character; older versions use the
                    // default UTF-8 decoding.
                    zipfile = new ZipInputStream(new FileInputStream(archive), Charset.forName("ISO-8859-1"));
                } else {
                    zipfile = new ZipInputStream(new FileInputStream(archive));
                }
                long data_read = 0;
                ZipEntry entry;
                final int buffer = 1024;
                byte[] data = new byte[buffer];

                File globalLocation;
                while ((entry = zipfile.getNextEntry()) != null) {
                    int count;

                    // A name counts if ".apk" appears anywhere in it, not only at the end; with
                    // several matches, the last one in archive order is kept.
                    if (entry.getName().contains(".apk")) {
                        romFileNameToOpen = entry.getName();
                    }

                    if (entry.isDirectory()) {
                        if (entry.getName().equals("PSP/")) {

                            has_psp_dir = true;
                        }
                        // Directory entries are created even when empty; if resolveEntry throws
                        // for a name outside location, the IOException handler aborts the whole
                        // extraction.
                        globalLocation = resolveEntry(location, entry.getName());
                        if (!globalLocation.exists()) {
                            globalLocation.mkdirs();
                        }
                        continue;
                    } else {
                        // Parent directories are created here too, since archives may list a file
                        // before its directory entry, or have none.
                        File romFile = resolveEntry(location, entry.getName());
                        romFile.getParentFile().mkdirs();
                        romFileLocation = romFile.getPath();
                    }
                    // An existing file at the same path is truncated and overwritten.
                    BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(romFileLocation));
                    try {
                        int count2 = 0;
                        // read returns bytes of the current entry only and gives -1 at its end, so
                        // a zero-length entry still leaves an empty file.
                        while (-1 != (count = zipfile.read(data))) {
                            count2++;
                            output.write(data, 0, count);
                            data_read += count;
                            // publish progress every 1024 buffers
                            if (count2 >= 1024) {
                                // With a 1024-byte buffer this is about every 1 MiB, though a
                                // single read may return fewer bytes than the buffer holds.
                                count2 = 0;
                                dataRead = data_read;
                            }
                        }
                    } finally {
                        // A failed close reaches the outer catch, which reports ERROR_UNDEFINED.
                        output.close();
                    }

                }

                // On success the finally block closes the stream again; a second close of a
                // ZipInputStream does nothing.
                zipfile.close();

            } catch (FileNotFoundException e) {
                // FileOutputStream also throws FileNotFoundException when an entry's target file
                // cannot be created, so this code does not only mean the archive is missing.
                for (AsyncListener listener : listeners)
                    listener.onError(ErrorType.FILE_NOT_FOUND);
                e.printStackTrace();
                isOk = false;
            } catch (IOException e) {
                for (AsyncListener listener : listeners)
                    listener.onError(ErrorType.ERROR_UNDEFINED);
                e.printStackTrace();
                isOk = false;
            } finally {
                // Closes the archive on the error paths too.
                if (zipfile != null) {
                    try {
                        zipfile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Cancel is repeated for each listener, and calls after the first have no further effect.
        // onDone runs on the worker thread, not the UI thread.
        for (AsyncListener listener : listeners) {
            updateTimer.cancel();
            updateTimerTask.cancel();
            listener.onDone(isOk, romFileNameToOpen, has_psp_dir);
        }
        // The result is always null; callers learn the outcome only through the listeners.
        return null;
    }

    /**
     * The target path is built by plain string concatenation, so location is expected to end with
     * a separator. Without one, entry names would be joined onto its last segment, so the check
     * uses its parent directory as the base. For example, with location "/data/out/", the entry
     * "a/../../x" resolves to "/data/x", which lies outside the base and throws.
     */
    private static File resolveEntry(String location, String entryName) throws IOException {
        File target = new File(location + entryName);
        File base = new File(location);
        if (!location.isEmpty() && !location.endsWith(File.separator)) {
            base = base.getAbsoluteFile().getParentFile();
        }
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Adding the separator stops a sibling such as "/data/outer" from passing as inside
        // "/data/out".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // A target equal to the base is allowed; for example, the entry "./" with location
        // "/data/out/" resolves to the base itself.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    /**
     * A listener added after the timer has started only receives updates from the next tick on.
     */
    public void addListener(AsyncListener listener) {
        listeners.add(listener);
    }

    public void updateByTime() {
        updateTimer = new Timer();
        updateTimerTask = new TimerTask() {
            public void run() {
                updateNotification();
                for (AsyncListener listener : listeners)
                    listener.onUpdate(dataRead);
            }
        };
        // At a fixed rate, ticks that a slow run delays are executed in quick succession to catch
        // up.
        updateTimer.scheduleAtFixedRate(updateTimerTask, 0, 1200);//repetir a cada 1200ms
    }

    public void createNotification(String fileName, long id) {
        // getDownloadIndex is also used by updateNotification for the same downloadId, so both
        // address the same notification.
        int idNotification = DownloadsAdapter.getDownloadIndex(id, context);
        notificationTitle = fileName;
        downloadId = id;
        notificationControllers = DownloadsAdapter.setupNewNotification(context,
                DownloadsActivity.formatDownloadName(fileName), "descompactado", idNotification, true);
    }

    public void updateNotification() {
        if(notificationControllers!=null) {

            int idNotification = DownloadsAdapter.getDownloadIndex(downloadId, context);

            final String unzipping = "descompactando " + Formatter.formatFileSize(context, dataRead);
            // The progress bar is indeterminate; only the text changes, showing the extracted size
            // formatted by Formatter.formatFileSize.
            notificationControllers.notification.setProgress(0, 0, true);
            notificationControllers.notification.setContentText(unzipping);
            notificationControllers.notificationManager.notify(idNotification,
                    notificationControllers.notification.build());
        }
    }

    public static class ErrorType {
        /**
         * These are the codes passed to onError: 0 for FileNotFoundException and 1 for any other
         * IOException.
         */
        static int ERROR_UNDEFINED = 1, FILE_NOT_FOUND = 0;
    }

    /**
     * onUpdate runs on the timer thread and onDone and onError run on the worker thread, so any UI
     * work in them must be posted to the main thread.
     */
    public interface AsyncListener {
        void onUpdate(long dataProgress);

        void onDone(boolean isOk, String romFileNameToOpen, boolean has_psp_dir);

        void onError(int errorType);
    }

}
