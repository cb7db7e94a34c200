/*
 * Pairs a running Unzip with a download id and keeps these pairs in the static zips list, which
 * the lookups scan in order by id. With duplicate ids, the entry added first wins; an unknown id
 * gives false from hasZipUnzipping and null from getUnzip.
 */
package app.norvinia.mobile;

import java.util.ArrayList;
import java.util.List;

public class UnzippingGame {
    static List<UnzippingGame> zips = new ArrayList<>();

    private Unzip unzip;
    private long id;

    public UnzippingGame(Unzip unzip, long id) {
        this.unzip = unzip;
        this.id = id;
    }

    public static boolean hasZipUnzipping(long id) {
        for (UnzippingGame entry : zips) {
            if (entry.getId() == id) {
                return true;
            }
        }
        return false;
    }

    public static Unzip getUnzip(long id) {
        for (UnzippingGame entry : zips) {
            if (entry.getId() == id) {
                return entry.getUnzip();
            }
        }
        return null;
    }

    public Unzip getUnzip() {
        return unzip;
    }

    public void setUnzip(Unzip unzip) {
        this.unzip = unzip;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
