package one.lkbl.camera;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import one.lkbl.camera.start.Start;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Probe {
    @Test
    public void takePicture() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Start.prepareDevice(new File("/usr/share/matplotlib/mpl-data/sample_data/grace_hopper.jpg"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Start.createSurfaces(main.get().getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
        main.get().findViewById(R.id.take_picture_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        System.out.println("NEXT " + next);
        System.out.println("BROADCASTS " + shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        ActivityController<EvaluationActivity> eval = Robolectric.buildActivity(EvaluationActivity.class, next).setup();
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            View root = eval.get().getWindow().getDecorView();
            android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bm));
            View l = eval.get().findViewById(R.id.detect_faces_score_label_0);
            if (i % 20 == 0) System.out.println(i + " label vis=" + l.getVisibility() + " wheel=" + eval.get().findViewById(R.id.progress_wheel).getVisibility() + " faces=" + org.robolectric.util.ReflectionHelpers.getField(eval.get(), "faces") + " blur=" + eval.get().getBlurIntensity() + " noFaces=" + ((TextView) eval.get().findViewById(R.id.no_faces_found_text_view)).getText());
        }
        ScoreLabel l = eval.get().findViewById(R.id.detect_faces_score_label_0);
        System.out.println("SCORE " + (l.getScoreObject() == null ? null : l.getScoreObject().getScore()));
        Start.screenshot(eval.get(), new File("target/probe.png"));
    }
}
