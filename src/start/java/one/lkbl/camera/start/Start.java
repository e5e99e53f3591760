package one.lkbl.camera.start;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;

import one.lkbl.camera.MainActivity;
import one.lkbl.camera.host.ShadowPhotoCamera;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Starts the app as Android would, with Robolectric as its host: the host's part is only what a
 * device gives (the camera permission, a back and a front camera that see the photo named by
 * -Dphoto, the Pictures folder, and a surface for the camera preview). Robolectric builds
 * LkblApplication and the launcher activity; a screenshot of what it shows is written to
 * target/start-screen.png.
 * Run: mvn test -Dtest=Start -Dphoto=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** What a device gives before the app starts. */
    public static void prepareDevice(File photo) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowPhotoCamera.photo = photo;
        ShadowCamera.clearCameraInfo();
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    /** The display gives each surface view in the tree its surface, as a shown window does. */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Draws the activity's whole window, as the display does for each frame. */
    public static Bitmap drawWindow(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the activity's whole window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            drawWindow(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        prepareDevice(new File(System.getProperty("photo")));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        createSurfaces(controller.get().getWindow().getDecorView());
        idleMainLooper();
        File file = new File("target/start-screen.png").getAbsoluteFile();
        screenshot(controller.get(), file);
        System.out.println("Screen of " + controller.get().getClass().getSimpleName() + ": " + file);
    }
}
