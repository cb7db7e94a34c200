// Working replacement for the Fetch library (not served): a URL to download into a file.
package com.tonyodev.fetch2;

public class Request {
    final String url;
    final String file;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    /** The same URL and file always give the same id. */
    public int getId() {
        return (url + "\n" + file).hashCode();
    }
}
