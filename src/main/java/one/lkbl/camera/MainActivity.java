/*
 * The camera screen. It inflates its layout into the drawer layout's stub, sizes its buttons from
 * the screen diagonal, and creates the camera preview only once camera permission is granted. An
 * orientation tracker keeps rotation current, and that angle turns the buttons and is passed to
 * each capture. A capture shows the preview frame in the background, saves the full picture to the
 * public Pictures folder, stores a downscaled copy in SharedState.sourceImage and opens the
 * evaluation.
 */
package one.lkbl.camera;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

public class MainActivity extends PhotoActivity implements OrientationTracker.OrientationListener {

    CircleDrawableLabel takePictureButton;
    CircleDrawableLabel switchCamerasButton;
    CameraPreview cameraView;
    ImageView previewBackground;
    OrientationTracker orientationListener;
    /**
     * Set in degrees by onChanged: 0, 90, -90 or 180.
     */
    int rotation;

    private void createCameraPreview() {
        cameraView = new CameraPreview(this, new CameraPreview.CameraListener() {
            @Override
            public void onCameraCountChanged(int cameraCount) {
                // With no camera, the shutter is hidden and a white background stands in for the
                // preview; with exactly one camera, the switch button stays hidden.
                if (cameraCount == 0) {
                    takePictureButton.setVisibility(View.INVISIBLE);
                    previewBackground.setBackgroundColor(Color.WHITE);
                }
                if (cameraCount > 1) {
                    switchCamerasButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPreviewLayout(int width, int height, int x, int y) {
                // Sizes and places the background image over the preview's rectangle, so a
                // captured frame lines up with the live view.
                FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) previewBackground.getLayoutParams();
                param.width = width;
                param.height = height;
                param.setMargins(x, y, 0, 0);
                previewBackground.setLayoutParams(param);
            }
        });
        FrameLayout fl = (FrameLayout) findViewById(R.id.camera_preview);
        // Index 0 puts the preview below the frame layout's other children.
        fl.addView(cameraView, 0);
        // The shutter is shown and onCameraCountChanged may still hide it; the switch stays hidden
        // until it reports a second camera.
        takePictureButton.setVisibility(View.VISIBLE);
        switchCamerasButton.setVisibility(View.INVISIBLE);
    }

    private void layoutButtons() {
        int screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        // Example on a 1080 x 1920 screen: the diagonal is ≈ 2202.9, so the small buttons get 209
        // px and the shutter gets 286 px.
        float screenDiag = (float) Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);
        int smallButtonSize = Math.round(0.095f * screenDiag);
        loadImageLabel.getLayoutParams().width = smallButtonSize;
        loadImageLabel.getLayoutParams().height = smallButtonSize;
        switchCamerasButton.getLayoutParams().width = smallButtonSize;
        switchCamerasButton.getLayoutParams().height = smallButtonSize;
        int bigButtonSize = Math.round(screenDiag * 0.13f);
        takePictureButton.getLayoutParams().width = bigButtonSize;
        takePictureButton.getLayoutParams().height = bigButtonSize;
        // The layout params were changed in place, so each view must request a new layout for the
        // new sizes to take effect.
        loadImageLabel.requestLayout();
        switchCamerasButton.requestLayout();
        takePictureButton.requestLayout();
    }

    private String buildFileName() {
        java.util.Date date = new java.util.Date();
        // HH is the 24-hour clock, and the name changes only once per second.
        return "LKBL-" + DateFormat.format("yyyy-MM-dd-HH-mm-ss", date).toString() + ".jpg";
    }

    private void takePicture() {
        cameraView.captureFrame(new CameraPreview.CaptureCallback() {
            @Override
            public void onPreviewCaptured(Bitmap bmp) {
                // The captured preview frame is shown in the background image that is laid out
                // over the preview.
                previewBackground.setImageBitmap(bmp);
            }

            @Override
            public void onPictureCaptured(Bitmap bmp) {
                File file = new File(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES), buildFileName());

                ScoreImageRenderer.saveBitmap(bmp, file, false);

                // Asks the media scanner to index the new file so it appears in the device's media
                // store.
                sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                // Only the full-size bitmap is written to disk; the evaluation gets a downscaled
                // copy.
                SharedState.sourceImage = downscale(bmp);
                openEvaluation(false);
            }
        }, rotation);
    }

    @Override
    public void ButtonClicked(View v) {
        // The base class handles the click first, then this screen handles its own ids.
        super.ButtonClicked(v);
        switch (v.getId()) {
            case R.id.take_picture_button:
                takePicture();
                break;
            case R.id.switch_cameras_button:
                // Clear the last frame, then switch the camera after a short delay
                previewBackground.setImageBitmap(null);

                // A Handler created here is bound to the current thread's looper, so nextCamera
                // runs on that thread 200 ms later.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cameraView.nextCamera();
                    }
                }, 200);
                break;
        }
    }

    @Override
    public void onChanged(OrientationTracker.Orientation o) {
        // Reset first, so portrait and any orientation not listed give 0.
        rotation = 0;
        switch (o) {
            case REVERSED_PORTRAIT:
                rotation = 180;
                break;
            case REVERSED_LANDSCAPE:
                rotation = -90;
                break;
            case LANDSCAPE:
                rotation = 90;
                break;
        }
        // The same angle turns all three buttons, and takePicture passes it to captureFrame.
        loadImageLabel.setRotation(rotation);
        takePictureButton.setRotation(rotation);
        switchCamerasButton.setRotation(rotation);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before it leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before any layout is inflated, so that vector drawables in resources load
        // through the compat path.
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_drawer);

        ViewStub stub = (ViewStub) findViewById(R.id.layout_stub);
        stub.setLayoutResource(R.layout.main_activity);
        stub.inflate();
        // Runs after the stub is inflated, as do the findViewById calls below, because those views
        // exist only once main_activity is in place.
        initViews();

        takePictureButton = (CircleDrawableLabel) findViewById(R.id.take_picture_button);
        switchCamerasButton = (CircleDrawableLabel) findViewById(R.id.switch_cameras_button);
        previewBackground = (ImageView) findViewById(R.id.camera_preview_background);

        // Hidden until createCameraPreview runs; if permission is denied they stay hidden.
        takePictureButton.setVisibility(View.INVISIBLE);
        switchCamerasButton.setVisibility(View.INVISIBLE);

        orientationListener = new OrientationTracker(this, SensorManager.SENSOR_DELAY_NORMAL, this);
        orientationListener.enable();

        layoutButtons();

        // Request code 1; the preview is created only in onGranted.
        requestPermission(Manifest.permission.CAMERA, 1, new PermissionCallback() {
            @Override
            public void onGranted() {
                createCameraPreview();
            }

            @Override
            public void onDenied() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the orientation callbacks that onCreate enabled.
        orientationListener.disable();
        if (SharedState.faceDetector != null) {
            SharedState.faceDetector.release();
            // Set to null after release, so a later user of SharedState finds no detector rather
            // than a released one.
            SharedState.faceDetector = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedState.shownScoreList = -1;
        // Clears the frame shown since the last capture, so the live preview is visible again.
        previewBackground.setImageBitmap(null);
    }
}
