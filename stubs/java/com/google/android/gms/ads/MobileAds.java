// Stand-in for the Google Mobile Ads SDK, which no registry serves with InterstitialAd: an ad
// service that has no ads to show. See README.md.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
