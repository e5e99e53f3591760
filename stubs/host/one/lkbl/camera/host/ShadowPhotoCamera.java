// Stand-in for the device's camera under Robolectric (host side, see README.md): a camera that
// sees the photo file in ShadowPhotoCamera.photo. It delivers one preview frame of it, as NV21 at
// the preview size, to a one-shot preview callback, and its JPEG bytes to takePicture's jpeg
// callback, each posted on the main looper as a device does.
package one.lkbl.camera.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@Implements(Camera.class)
public class ShadowPhotoCamera extends ShadowCamera {
    public static File photo;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(final Camera.PreviewCallback callback) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap frame = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(photo.getPath()), size.width, size.height, true);
        final byte[] nv21 = toNv21(frame);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onPreviewFrame(nv21, camera);
            }
        });
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        try {
            final byte[] bytes = Files.readAllBytes(photo.toPath());
            post(new Runnable() {
                @Override
                public void run() {
                    jpeg.onPictureTaken(bytes, camera);
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * A full-size luma plane, then V and U interleaved for each 2x2 block.
     */
    static byte[] toNv21(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)];
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                nv21[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    nv21[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
