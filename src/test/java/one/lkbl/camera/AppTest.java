package one.lkbl.camera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import one.lkbl.camera.start.Start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app: the device as Start gives it, a display that draws each
 * frame, and the app's static state cleared, since one Robolectric sandbox serves every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final File PHOTO = new File("/usr/share/matplotlib/mpl-data/sample_data/grace_hopper.jpg");

    Application app;

    @Before
    public void prepareHost() {
        app = RuntimeEnvironment.getApplication();
        SharedState.sourceImage = SharedState.savedSourceImage = null;
        SharedState.faces = null;
        SharedState.couple = null;
        SharedState.scoreTask = null;
        SharedState.scoreStore = null;
        SharedState.shownScoreList = -1;
        Start.prepareDevice(PHOTO);
    }

    /** The premium state as the app keeps it for users of the former free version. */
    void setPremium() {
        app.getSharedPreferences("run_info", Context.MODE_PRIVATE).edit()
                .putBoolean("userHadFreeVersion", true).putBoolean("userAutoUpdateInformed", true).commit();
    }

    void setMode(PhotoActivity.Mode mode) {
        app.getSharedPreferences("options", Context.MODE_PRIVATE).edit().putInt("applicationMode", mode.ordinal()).commit();
    }

    /** Runs the main looper for the given time, drawing every frame as a display would. */
    static void play(Activity activity, long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (activity.getWindow().getDecorView().getWidth() > 0) {
                Start.drawWindow(activity);
            }
        }
    }

    /** Plays until the condition holds, giving background threads real time to work. */
    static void playUntil(Activity activity, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            play(activity, 50);
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static Bitmap photo() {
        return BitmapFactory.decodeFile(PHOTO.getPath());
    }

    /** Two people: the photo twice, side by side. */
    static Bitmap twoFaces() {
        Bitmap one = photo();
        Bitmap two = Bitmap.createBitmap(2 * one.getWidth(), one.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(two);
        canvas.drawBitmap(one, 0, 0, null);
        canvas.drawBitmap(one, one.getWidth(), 0, null);
        return two;
    }

    static Bitmap noFaces() {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366AA);
        return bitmap;
    }

    /** Opens the evaluation screen on a picture, as the camera or the picker hands it over. */
    static ActivityController<EvaluationActivity> evaluate(Bitmap picture) {
        SharedState.sourceImage = picture;
        return Robolectric.buildActivity(EvaluationActivity.class, new Intent()).setup();
    }

    /** The next activity of the given class that the activity started, skipping any others. */
    static Intent started(Activity activity, Class<?> target) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** A face stroke with its eye points, as the detector gives them, and the given score. */
    static Stroke face(float score, float genderScore) {
        Stroke face = new Stroke(new Vertex[]{new Vertex(new PointF(200, 250), 10), new Vertex(new PointF(300, 250), 4)},
                400, 400, new PointF(250, 250), false);
        face.setScore(score);
        face.setGenderScore(genderScore);
        return face;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static ScoreLabel label(Activity activity, int id) {
        return (ScoreLabel) activity.findViewById(id);
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
