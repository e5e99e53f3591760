/*
 * Drives MainActivity under Robolectric through the camera permission request, the preview and its
 * buttons, the drawer, button turning, taking and saving a picture, switching cameras, loading a
 * gallery photo and back navigation. Each test builds its own activity; most go through startMain,
 * which also creates the surfaces the preview needs. Asynchronous steps are settled by idling the
 * main looper or by the inherited play and playUntil helpers before anything is asserted. Request
 * codes 1 and 2 are the ones the activity uses for the camera and storage permissions.
 */
package one.lkbl.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;

import one.lkbl.camera.start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    /**
     * Surfaces must exist before the switch-cameras button appears (see the first test), and
     * idling the main looper runs the work they post, so callers get an activity that is ready for
     * clicks.
     */
    private MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.createSurfaces(activity.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The permission is granted on the application before the callback runs, so any permission
     * check made inside onRequestPermissionsResult already sees it granted. The assertion also
     * proves the activity asked for the expected permission first.
     */
    private static void grant(Activity activity, String permission, int code) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(code, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void startAsksForTheCameraThenShowsPreviewButtonsDrawerAndTurnsButtons() {
        // Denying the camera up front leaves setup with a pending request, so the shutter button
        // stays hidden until the grant below.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(shown(activity, R.id.take_picture_button));

        grant(activity, Manifest.permission.CAMERA, 1);
        FrameLayout preview = activity.findViewById(R.id.camera_preview);
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
        assertTrue(shown(activity, R.id.take_picture_button));
        assertFalse(shown(activity, R.id.switch_cameras_button));
        Start.createSurfaces(activity.getWindow().getDecorView());
        assertTrue(shown(activity, R.id.switch_cameras_button));
        // For a 480x800 screen the diagonal is sqrt(230400 + 640000) ≈ 932.95, so the shutter must
        // be round(121.28) = 121 px wide and the load button round(88.63) = 89 px.
        int width = app.getResources().getDisplayMetrics().widthPixels, height = app.getResources().getDisplayMetrics().heightPixels;
        float diagonal = (float) Math.sqrt(width * width + height * height);
        assertEquals(Math.round(0.13f * diagonal), activity.findViewById(R.id.take_picture_button).getLayoutParams().width);
        assertEquals(Math.round(0.095f * diagonal), activity.findViewById(R.id.load_image_button).getLayoutParams().width);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked, and one of these clicks must open the
        // start drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        play(activity, 500);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));

        // A reading of 90 degrees turns both buttons by -90, opposite to the device.
        activity.orientationListener.onOrientationChanged(90);
        assertEquals(-90f, activity.findViewById(R.id.take_picture_button).getRotation(), 0);
        assertEquals(-90f, activity.findViewById(R.id.load_image_button).getRotation(), 0);
    }

    @Test
    public void takePictureFreezesTheFrameSavesItAndOpensTheEvaluation() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.take_picture_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ImageView frozen = activity.findViewById(R.id.camera_preview_background);
        assertNotNull(((BitmapDrawable) frozen.getDrawable()).getBitmap());
        // Exactly one JPEG must be in the public pictures folder, named with a four-digit group
        // followed by five two-digit groups.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("LKBL-\\d{4}(-\\d\\d){5}\\.jpg"));
        // The first broadcast must be a media scanner request for the saved file, so the gallery
        // can list it.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        assertNotNull(started(activity, EvaluationActivity.class));
        assertNotNull(SharedState.sourceImage);
    }

    @Test
    public void switchCameraOpensTheNextFacing() {
        MainActivity activity = startMain();
        // The front-facing camera opens first, and one click on the switch button moves to the
        // back-facing one.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.switch_cameras_button).performClick();
        play(activity, 300);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void loadPhotoAsksForStoragePicksAndLoadsItRotatedByExif() throws Exception {
        MainActivity activity = startMain();
        activity.findViewById(R.id.load_image_button).performClick();
        grant(activity, Manifest.permission.READ_EXTERNAL_STORAGE, 2);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // The EXIF tag is written on a copy in the cache folder so the shared PHOTO fixture stays
        // unchanged for other tests.
        File rotated = new File(app.getCacheDir(), "rotated.jpg");
        Files.copy(PHOTO.toPath(), rotated.toPath());
        ExifInterface exif = new ExifInterface(rotated.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(rotated)));
        // Loading runs asynchronously: wait for the decoded image, then give the activity time to
        // start the evaluation.
        playUntil(activity, () -> SharedState.sourceImage != null);
        play(activity, 100);

        assertNotNull(started(activity, EvaluationActivity.class));
        // A 90 degree EXIF turn swaps the sides, so a 400x300 photo must arrive as 300x400.
        assertEquals(photo().getHeight(), SharedState.sourceImage.getWidth());
        assertEquals(photo().getWidth(), SharedState.sourceImage.getHeight());
    }

    @Test
    public void backClosesTheDrawerFirstThenLeaves() {
        MainActivity activity = startMain();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        play(activity, 500);
        // The first back press only closes the open drawer, and only a second press finishes the
        // activity.
        activity.onBackPressed();
        play(activity, 500);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
