package one.lkbl.camera;

import android.app.Activity;
import android.app.Application;

import org.a.a.a.x;

public class LkblApplication extends Application {

    private InterstitialAdHelper settings;
    /**
     * Built with the object, before onCreate; the callback reads the session id anew on each call.
     */
    private final org.a.a.a.f analytics = new org.a.a.a.f(this, new org.a.a.a.f.c() {
        @Override
        public String a() {
            return LkblApplication.this.getSessionId();
        }
    });

    public static LkblApplication get(Activity activity) {
        // Throws ClassCastException unless this class is the app's Application.
        return (LkblApplication) activity.getApplication();
    }

    private String getSessionId() {
        return String.valueOf(ScoreThread.getValue());
    }

    public org.a.a.a.f getAnalytics() {
        return this.analytics;
    }

    public InterstitialAdHelper getSettings() {
        // Null until onCreate has run.
        return this.settings;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        x.d.b().c();
        com.google.android.gms.ads.MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        this.settings = new InterstitialAdHelper(this);
    }
}
