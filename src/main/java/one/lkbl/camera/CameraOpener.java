/*
 * Opens one camera on this worker thread and hands it to a CameraPreview listener. The loop visits
 * each camera index once. It opens the first camera whose facing equals the requested one, or the
 * last index if none matched earlier. Along the way it collects the facing of each front or back
 * camera. setCamera is called from this thread, with a null camera if opening threw or the device
 * has no camera.
 */
package one.lkbl.camera;

import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;

public class CameraOpener extends Thread {
    private CameraPreview listener;
    private int cameraFacing;

    public CameraOpener(CameraPreview listener, int cameraFacing) {
        this.listener = listener;
        this.cameraFacing = cameraFacing;
    }

    @Override
    public void run() {

        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        ArrayList<Integer> supportedCameras = new ArrayList<Integer>();

        Camera camera = null;
        boolean cameraOpened = false;

        for(int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);

            // Example: back camera at index 0, front at 1, front requested. Index 0 fails the test
            // and index 1 matches. If no camera has the requested facing, the last index wins and
            // cameraFacing is overwritten with that camera's real facing.
            if(! cameraOpened && (cameraInfo.facing == cameraFacing || i == numberOfCameras - 1))
            {
                // If no direct match is found open the last camera.

                cameraFacing = cameraInfo.facing;

                try {
                    camera = Camera.open(i);
                }

                catch(RuntimeException e) {
                    Log.e("LKBL", "OpenCamera: " + e.getMessage());
                }

                // This is set even when open throws, so a failed open leaves camera null and no
                // later index is tried.
                cameraOpened = true;
            }

            // One entry is added per matching camera, so two back cameras give two equal entries.
            if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ||
                    cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                supportedCameras.add(cameraInfo.facing);
            }
        }

        listener.setCamera(camera, cameraFacing, supportedCameras.toArray(new Integer[supportedCameras.size()]));
    }
}
