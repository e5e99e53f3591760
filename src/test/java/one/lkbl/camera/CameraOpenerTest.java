/*
 * Checks which camera CameraOpener opens. open() replaces the device's camera list with one whose
 * ids follow the array order, builds a CameraPreview on a bare activity, and runs the opener on
 * the test thread. The listener records each camera count the preview reports, and the shadow
 * camera records which id was opened last.
 */
package one.lkbl.camera;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class CameraOpenerTest extends AppTest {
    private final List<Integer> counts = new ArrayList<>();

    /**
     * cameras[id] is the facing of camera id. The list replaces the back and front pair that
     * AppTest set up through Start.prepareDevice.
     */
    private void open(int facing, int... cameras) {
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < cameras.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = cameras[id];
            ShadowCamera.addCameraInfo(id, info);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraPreview preview = new CameraPreview(activity, new CameraPreview.CameraListener() {
            @Override
            public void onCameraCountChanged(int count) {
                counts.add(count);
            }

            @Override
            public void onPreviewLayout(int width, int height, int marginLeft, int marginTop) {
            }
        });
        // run() is called directly, not on a thread, so the camera is opened before the asserts
        // read the shadow.
        new CameraOpener(preview, facing).run();
    }

    @Test
    public void theCameraFacingTheRequestedWayIsOpened() {
        open(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // The cameras face back, front and front, and front is requested. Id 1, the first camera
        // that matches, is expected, not the later one at id 2.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The count reported is every camera on the list, 3, not only those facing the requested
        // way.
        assertEquals(3, (int) counts.get(0));
    }

    @Test
    public void withoutOneFacingThatWayTheLastCameraIsOpened() {
        open(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_BACK);
        // With two back cameras and a front one requested, no camera matches, so id 1, the last of
        // the two, is expected.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(2, (int) counts.get(0));
    }
}
