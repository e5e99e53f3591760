/*
 * An Application that owns app-wide objects, reached through get(activity). It holds a Billing
 * instance, built when the application object is constructed, whose configuration supplies
 * ScoreThread.c() as a string for the public key. It also holds an InterstitialAdHelper, created
 * in onCreate after MobileAds is initialised.
 */
package one.lkbl.camera;

import android.app.Activity;
import android.app.Application;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Inventory;

public class LkblApplication extends Application {

    private InterstitialAdHelper adHelper;
    private final Billing analytics = new Billing(this, new Billing.DefaultConfiguration() {
        @Override
        public String getPublicKey() {
            return LkblApplication.this.getSessionId();
        }
    });

    public static LkblApplication get(Activity activity) {
        return (LkblApplication) activity.getApplication();
    }

    private String getSessionId() {
        return String.valueOf(ScoreThread.c());
    }

    public Billing getAnalytics() {
        return this.analytics;
    }

    public InterstitialAdHelper getAdHelper() {
        // Null until onCreate has run.
        return this.adHelper;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Inventory.Request.create().loadAllPurchases();
        com.google.android.gms.ads.MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        this.adHelper = new InterstitialAdHelper(this);
    }
}
