// Stand-in for Google Mobile Ads (not served with this API): the stand-in's loads never fail.
package com.google.android.gms.ads;

public class LoadAdError {
}
