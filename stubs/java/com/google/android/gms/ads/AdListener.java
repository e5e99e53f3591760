// Stand-in for the Google Mobile Ads SDK: told when an ad is closed. See README.md.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
