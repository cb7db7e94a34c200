// Working replacement for the Fetch library (not served): where a download stands.
package com.tonyodev.fetch2;

public enum Status {
    QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED, DELETED
}
