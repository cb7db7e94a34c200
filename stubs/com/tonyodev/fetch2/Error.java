// Working replacement for the Fetch library (not served): why a download failed.
package com.tonyodev.fetch2;

public enum Error {
    REQUEST_NOT_SUCCESSFUL
}
