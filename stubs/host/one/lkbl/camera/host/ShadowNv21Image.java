// Stand-in for the device's YuvImage encoder under Robolectric (host side, see README.md), which
// has none: compressToJpeg turns the NV21 frame's rectangle into JPEG bytes through
// Bitmap.compress.
package one.lkbl.camera.host;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowNv21Image {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Every frame is read as NV21 with rows exactly width bytes apart, ignoring the image's
        // format and strides, unlike YuvImage, which also encodes YUY2 and honours its strides.
        byte[] data = image.getYuvData();
        int w = image.getWidth(), h = image.getHeight();
        int[] argb = new int[rectangle.width() * rectangle.height()];
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int uv = w * h + (y / 2) * 2 * ((w + 1) / 2) + (x / 2) * 2;
                int l = 298 * ((data[y * w + x] & 0xFF) - 16);
                int v = (data[uv] & 0xFF) - 128, u = (data[uv + 1] & 0xFF) - 128;
                int r = ShadowPhotoCamera.clamp((l + 409 * v + 128) >> 8);
                int g = ShadowPhotoCamera.clamp((l - 100 * u - 208 * v + 128) >> 8);
                int b = ShadowPhotoCamera.clamp((l + 516 * u + 128) >> 8);
                argb[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
