/*
 * Holds one saved download: the file name, its byte size, the id the download system gave it and
 * when it was started. It also holds state filled in later: the extracted flag and the package and
 * APK names.
 */
package app.norvinia.mobile;

/**
 * One entry of the saved "downloads" list; holder is the row that shows it, when one does.
 */
public class DownloadModel {
    private String name;
    private long size;
    /**
     * An id from Fetch or from DownloadManager, depending on the mode when the download started.
     * Fetch ids fit an int and are cast back to int when deleted.
     */
    private long downloadId;
    private boolean extracted;
    /**
     * Written with the pattern yyyy/MM/dd HH:mm:ss by MainActivity.
     */
    private String date;
    /**
     * Starts as an empty string, as does apkName, when MainActivity records a new download.
     */
    private String packageName;
    private String downloadUrl;
    private String apkName;

    public DownloadsViewHolder holder;

    public DownloadModel(String name, long size, long downloadId, boolean extracted, String date,
                         String packageName, String downloadUrl, String apkName) {
        this.name = name;
        this.size = size;
        this.downloadId = downloadId;
        this.extracted = extracted;
        this.date = date;
        this.packageName = packageName;
        this.downloadUrl = downloadUrl;
        this.apkName = apkName;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public boolean isExtracted() {
        return extracted;
    }

    public void setExtracted(boolean extracted) {
        this.extracted = extracted;
    }

    public String getDate() {
        return date;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }
}
