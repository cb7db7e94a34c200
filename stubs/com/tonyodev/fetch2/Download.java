// Working replacement for the Fetch library (not served): what is known of one download.
package com.tonyodev.fetch2;

public interface Download {
    int getId();

    Status getStatus();

    /** Percent done, or -1 while the size is unknown. */
    int getProgress();

    long getDownloaded();
}
