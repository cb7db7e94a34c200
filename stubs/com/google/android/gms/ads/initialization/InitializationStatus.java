// Stand-in for Google Mobile Ads (not served with this API): what initialisation reports.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
