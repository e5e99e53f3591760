/*
 * Shows a live camera feed in a SurfaceView sized to cover its parent while keeping the preview's
 * aspect ratio, and captures a preview frame followed by a full picture on request. Surface
 * callbacks drive the lifecycle: creation calls openCamera, size changes restart the preview, and
 * destruction releases the device. setCamera installs an opened camera together with the list of
 * available facings and restarts the preview. restartPreview reapplies display rotation, view
 * layout and picture size, and the rotation it stores is later used to orient captured images.
 * nextCamera cycles through the facings received by setCamera.
 */
package one.lkbl.camera;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    public interface CaptureCallback {
        void onPreviewCaptured(Bitmap bitmap);
        void onPictureCaptured(Bitmap bitmap);
    }

    public interface CameraListener {
        void onCameraCountChanged(int count);
        void onPreviewLayout(int width, int height, int marginLeft, int marginTop);
    }

    private SurfaceHolder holder;
    private Camera camera;
    private Activity activity;
    private int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Facing constants of the available cameras as passed to setCamera; cameraIndex is a slot in
     * this array.
     */
    private Integer[] cameraFacings;
    private int cameraIndex = 0;
    /**
     * Display orientation in degrees set by configureOrientation (0, 90, 180 or 270) and read by
     * captureFrame; it is left unchanged below SDK 8.
     */
    private int rotation = 0;
    CameraListener listener;

    /**
     * Returns early without a camera or surface, so it does nothing before setCamera or after
     * releaseCamera. A failed stop is logged and the restart still proceeds; a failed start is
     * only logged.
     */
    private void restartPreview() {
        if (camera == null || holder.getSurface() == null) {
            return;
        }
        try {
            camera.stopPreview();
        } catch (Exception e) {
            Log.e("LKBL", "CameraStopPreview: " + e.getMessage());
        }

        try {
            configureOrientation();
            configureSize();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.d("LKBL", "StartPreview: " + e.getMessage());
        }
    }

    private void configureOrientation() {
        Camera.Parameters parameters = camera.getParameters();
        boolean isPortrait = isPortrait();
        if(Build.VERSION.SDK_INT < 8) {
            parameters.set("orientation", isPortrait ? "portrait" : "landscape");
        }
        else {
            // Map the display rotation to the camera's display orientation
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                // Example: a display at ROTATION_90 gives 0, and an unrotated display falls to the
                // default and gives 90; the model check below then adds 180 modulo 360, turning
                // 270 into 90.
                case Surface.ROTATION_90:
                    rotation = 0;
                    break;
                case Surface.ROTATION_180:
                    rotation = 270;
                    break;
                case Surface.ROTATION_270:
                    rotation = 180;
                    break;
                default:
                    rotation = 90;
                    break;
            }
            //Workaround for Nexus 5X back camera bug
            if(this.facing == Camera.CameraInfo.CAMERA_FACING_BACK && android.os.Build.MODEL.toLowerCase().equals("nexus 5x"))
                rotation = (rotation + 180) % 360;
            camera.setDisplayOrientation(rotation);
        }
    }

    /**
     * Sizes the view to fill the parent completely while keeping the preview's aspect, and centres
     * it with margins that turn negative when it overflows. Example: with a portrait parent of
     * 1080x1800 and a preview of 1280x720 swapped to 720x1280, the aspect is 0.5625. The parent
     * ratio of 0.6 is larger, so the view becomes 1080x1920 with a top margin of -60.
     */
    private void configureSize() {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size previewSize = parameters.getPreviewSize();

        View parent = (View)getParent();
        int maxWidth = parent.getWidth();
        int maxHeight = parent.getHeight();
        int width = previewSize.width;
        int height = previewSize.height;
        // Portrait swaps the preview's width and height, so the aspect is compared with the parent
        // as displayed.
        if(isPortrait()) {
            width = previewSize.height;
            height = previewSize.width;
        }

        float aspect = width / (float)height;
        if(maxWidth / (float)maxHeight > aspect) {
            width = maxWidth;
            height = Math.round(maxWidth / aspect);
        }
        else {
            width = Math.round(maxHeight * aspect);
            height = maxHeight;
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
        lp.width = width;
        lp.height = height;
        int marginLeft = (maxWidth - width) / 2;
        int marginTop = (maxHeight - height) / 2;
        lp.setMargins(marginLeft, marginTop, 0, 0);
        setLayoutParams(lp);
        listener.onPreviewLayout(width, height, marginLeft, marginTop);

        // Picks the supported picture size whose pixel count is closest to 1920x1080. The list
        // must not be empty, since its first entry seeds the search. Because the comparison is
        // strict, the earlier entry wins a tie.
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        int bestDiff = Math.abs(1920 * 1080 - sizes.get(0).width * sizes.get(0).height);
        int bestIdx = 0;
        for(int i = 0; i < sizes.size(); ++i) {
            int diff = Math.abs(1920 * 1080 - sizes.get(i).width * sizes.get(i).height);
            if(diff < bestDiff) {
                bestDiff = diff;
                bestIdx = i;
            }
        }
        parameters.setPictureSize(sizes.get(bestIdx).width, sizes.get(bestIdx).height);
        camera.setParameters(parameters);
    }

    /**
     * Releases the current device before opening the next one and wraps around: with two facings
     * and index 1, the index becomes 0. setCamera must have supplied cameraFacings first.
     */
    public void nextCamera() {
        releaseCamera();
        cameraIndex = (cameraIndex + 1) % cameraFacings.length;
        facing = cameraFacings[cameraIndex];
        openCamera(facing);
   }

    public void openCamera(int facing) {
        // run is called directly, so it executes on the caller's thread.
        CameraOpener cameraOpener = new CameraOpener(this, facing);
        cameraOpener.run();
    }

    /**
     * cameraIndex becomes the slot of facing in cameraFacings and stays unchanged if facing is not
     * listed.
     */
    public void setCamera(Camera camera, int facing, Integer[] cameraFacings) {
         this.camera = camera;
         this.cameraFacings = cameraFacings;
         this.facing = facing;
         if(listener != null)
            listener.onCameraCountChanged(cameraFacings.length);
        // The Integer is unboxed for the comparison, so values are compared; with duplicate
        // facings the last match wins.
        for (int i = 0; i < cameraFacings.length; ++i)
            if(cameraFacings[i] == facing)
                cameraIndex = i;
        // Orientation and size are applied for the new device at once; this returns early if the
        // surface is not ready yet.
        restartPreview();
    }

    /**
     * Captures two images in sequence. The next preview frame is decoded, oriented and passed to
     * onPreviewCaptured, and only then is a full picture taken and passed to onPictureCaptured.
     * The orientation argument, in degrees, is combined with the stored rotation for the full
     * picture.
     */
    void captureFrame(final CaptureCallback callback, final int orientation) {
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, final Camera camera) {
                Camera.Parameters params = camera.getParameters();
                int w = params.getPreviewSize().width;
                int h = params.getPreviewSize().height;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The preview bytes are treated as NV21. The frame takes a quality-100 JPEG round
                // trip because YuvImage offers compression rather than direct Bitmap conversion.
                YuvImage yuv = new YuvImage(data, ImageFormat.NV21, w, h, null);

                Rect rect = new Rect(0, 0, w, h);
                yuv.compressToJpeg(rect, 100, baos);
                byte[] bmpData = baos.toByteArray();
                Bitmap bmp = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length);

                // Front frames are rotated by -rotation and then flipped horizontally, while back
                // frames are rotated by +rotation; a rotation of 0 skips the copy.
                if(rotation != 0) {
                    Matrix m = new Matrix();
                    if(facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        m.postRotate(-rotation);
                        m.postScale(-1, 1);
                    } else
                        m.postRotate(rotation);
                    bmp = Bitmap.createBitmap(bmp , 0, 0, bmp .getWidth(), bmp .getHeight(), m, true);
                }
                callback.onPreviewCaptured(bmp);

                // The picture is requested inside the preview callback, so it always follows the
                // preview frame; the null shutter and raw callbacks leave only the JPEG callback.
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(data , 0, data .length);

                        // Example: orientation 90 with rotation 90 gives 0, so the picture is not
                        // rotated; orientation 0 on the back camera with rotation 90 gives -90 +
                        // 180 = 90.
                        int ornt = orientation - rotation;
                        if((orientation == 0 || orientation == 180) && facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                            ornt += 180;
                        if(ornt != 0){
                            Matrix m = new Matrix();
                            m.postRotate(ornt);
                            bmp = Bitmap.createBitmap(bmp , 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                        }
                        callback.onPictureCaptured(bmp);
                    }
                });
            }
        });
    }

    /**
     * Setting camera to null makes repeated calls return early and turns restartPreview into a
     * no-op until setCamera supplies a device.
     */
    public void releaseCamera() {
        if(camera == null)
            return;
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    public boolean isPortrait() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public CameraPreview(Activity context, CameraListener camListener) {
        super(context);
        holder = getHolder();
        // Registering this view as the holder's callback lets the surface methods below open and
        // release the camera.
        holder.addCallback(this);
        // Push buffers are ignored on newer platforms but were required for camera previews on
        // older ones.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        activity = context;
        listener = camListener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the current facing, so a recreated surface reopens the camera last chosen through
        // nextCamera.
        openCamera(facing);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        restartPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }
}
