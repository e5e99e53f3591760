package one.lkbl.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PhotoActivityTest extends AppTest {
    /** Where the top-left pixel of a 3x2 picture ends up, as x, y, new width, new height. */
    private static int[] moved(int orientation) {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        bitmap.setPixel(0, 0, Color.RED);
        Bitmap result = PhotoActivity.rotate(bitmap, orientation);
        assertTrue(bitmap.isRecycled());
        for (int y = 0; y < result.getHeight(); y++) {
            for (int x = 0; x < result.getWidth(); x++) {
                if (Color.red(result.getPixel(x, y)) > 128) {
                    return new int[]{x, y, result.getWidth(), result.getHeight()};
                }
            }
        }
        return null;
    }

    @Test
    public void exifOrientationsTurnAndMirrorThePicture() {
        assertEquals("[2, 0, 3, 2]", java.util.Arrays.toString(moved(ExifInterface.ORIENTATION_FLIP_HORIZONTAL)));
        assertEquals("[0, 1, 3, 2]", java.util.Arrays.toString(moved(ExifInterface.ORIENTATION_FLIP_VERTICAL)));
        assertEquals("[1, 0, 2, 3]", java.util.Arrays.toString(moved(ExifInterface.ORIENTATION_ROTATE_90)));
        assertEquals("[2, 1, 3, 2]", java.util.Arrays.toString(moved(ExifInterface.ORIENTATION_ROTATE_180)));
        assertEquals("[0, 2, 2, 3]", java.util.Arrays.toString(moved(ExifInterface.ORIENTATION_ROTATE_270)));
        assertEquals("[0, 0, 2, 3]", java.util.Arrays.toString(moved(ExifInterface.ORIENTATION_TRANSPOSE)));
        assertEquals("[1, 2, 2, 3]", java.util.Arrays.toString(moved(ExifInterface.ORIENTATION_TRANSVERSE)));
        Bitmap upright = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        assertSame(upright, PhotoActivity.rotate(upright, ExifInterface.ORIENTATION_NORMAL));
        assertSame(upright, PhotoActivity.rotate(upright, ExifInterface.ORIENTATION_UNDEFINED));
    }

    @Test
    public void downscaleLimitsTheDiagonalTo1600() {
        Bitmap big = PhotoActivity.downscale(Bitmap.createBitmap(3000, 4000, Bitmap.Config.ARGB_8888));
        assertEquals(960, big.getWidth());
        assertEquals(1280, big.getHeight());
        Bitmap small = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        assertSame(small, PhotoActivity.downscale(small));
    }
}
