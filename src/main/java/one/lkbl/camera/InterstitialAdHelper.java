/*
 * Shows an interstitial ad through PromptScheduler, which is given the key SHOW_AD and the numeric
 * settings below. One ad is loaded at construction and a fresh one after each showing, and
 * showDialog reports whether anything was shown.
 */
package one.lkbl.camera;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdHelper extends PromptScheduler{
    /**
     * Static, so every instance shares one ad, and each new helper or showing replaces it with a
     * newly requested ad.
     */
    private static InterstitialAd interstitial;

    public InterstitialAdHelper(Context context) {
        super("SHOW_AD", 20, 1, 3, 120000L, context);
        loadAd();
    }

    private void loadAd() {
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    @Override
    protected boolean showDialog(final Runnable callback) {
        // While the ad is still loading this returns false, and the callback is not run.
        if(!interstitial.isLoaded())
            return false;
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if(callback != null)
                    callback.run();
            }
        });
        interstitial.show();
        // The next ad is requested right after showing, so a later call can find a loaded ad; the
        // close listener stays with the ad that was shown.
        loadAd();
        return true;
    }
}
