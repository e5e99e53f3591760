/*
 * Tests two static helpers of PhotoActivity, rotate for the EXIF orientations and downscale for
 * large pictures, and checks that BitmapLoader's background step returns false for input that
 * cannot be decoded, whether it comes from a file path or from a content stream. rotate is probed
 * by following one marked pixel through each transform.
 */
package one.lkbl.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoActivityTest extends AppTest {
    /** Where the top-left pixel of a 3x2 picture ends up, as x, y, new width, new height. */
    private static int[] moved(int orientation) {
        // Only the top-left pixel is red on black; the first pixel whose red channel is above 128
        // is taken as its new place, so slight filtering does not matter. Null means the marked
        // pixel was not found.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        bitmap.setPixel(0, 0, Color.RED);
        Bitmap result = PhotoActivity.rotate(bitmap, orientation);
        // When rotate makes a new bitmap it must recycle the input.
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
        // For the 3x2 picture with red at (0,0): a 90 degree turn maps (x, y) to (h-1-y, x) = (1,
        // 0) in a 2x3 result, 270 maps to (y, w-1-x) = (0, 2), transpose to (0, 0) and transverse
        // to (1, 2).
        assertEquals("[2, 0, 3, 2]", java.util.Arrays.toString(moved(ExifInterface.ORIENTATION_FLIP_HORIZONTAL)));
        assertEquals("[0, 1, 3, 2]", java.util.Arrays.toString(moved(ExifInterface.ORIENTATION_FLIP_VERTICAL)));
        assertEquals("[1, 0, 2, 3]", java.util.Arrays.toString(moved(ExifInterface.ORIENTATION_ROTATE_90)));
        assertEquals("[2, 1, 3, 2]", java.util.Arrays.toString(moved(ExifInterface.ORIENTATION_ROTATE_180)));
        assertEquals("[0, 2, 2, 3]", java.util.Arrays.toString(moved(ExifInterface.ORIENTATION_ROTATE_270)));
        assertEquals("[0, 0, 2, 3]", java.util.Arrays.toString(moved(ExifInterface.ORIENTATION_TRANSPOSE)));
        assertEquals("[1, 2, 2, 3]", java.util.Arrays.toString(moved(ExifInterface.ORIENTATION_TRANSVERSE)));
        // Normal and undefined orientations return the very same instance, with no copy.
        Bitmap upright = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        assertSame(upright, PhotoActivity.rotate(upright, ExifInterface.ORIENTATION_NORMAL));
        assertSame(upright, PhotoActivity.rotate(upright, ExifInterface.ORIENTATION_UNDEFINED));
    }

    @Test
    public void downscaleLimitsTheDiagonalTo1600() {
        // 3000x4000 has a 5000 px diagonal; scaling by 1600/5000 = 0.32 gives 960x1280. 800x600
        // has a 1000 px diagonal, under the limit, so the same instance comes back.
        Bitmap big = PhotoActivity.downscale(Bitmap.createBitmap(3000, 4000, Bitmap.Config.ARGB_8888));
        assertEquals(960, big.getWidth());
        assertEquals(1280, big.getHeight());
        Bitmap small = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        assertSame(small, PhotoActivity.downscale(small));
    }

    @Test
    public void aPictureThatCannotBeDecodedFailsTheLoad() throws Exception {
        // Built as a MainActivity but used as a PhotoActivity. Only create() runs, and
        // doInBackground is called directly on the test thread, so the result can be checked
        // without a worker thread.
        PhotoActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // A turned JPEG whose frame header is broken: its EXIF reads, its pixels do not.
        File file = new File(app.getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The second byte of every 0xFF 0xC0 pair becomes 0xEF. The EXIF check right after proves
        // the tag still reads, so the false result comes from decoding the pixels.
        for (int i = 0; i + 1 < bytes.length; i++) {
            if ((bytes[i] & 0xFF) == 0xFF && (bytes[i + 1] & 0xFF) == 0xC0) {
                bytes[i + 1] = (byte) 0xEF;
            }
        }
        Files.write(file.toPath(), bytes);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertFalse(activity.new BitmapLoader(false).doInBackground(new Uri[]{Uri.fromFile(file)}));

        // Content with no file path is read as a stream.
        Uri content = Uri.parse("content://org.example.files/1");
        // The cursor has the DATA column but no rows, so no path is found, and the three
        // registered bytes that are read instead are not an image.
        RoboCursor noRows = new RoboCursor();
        noRows.setColumnNames(Arrays.asList(MediaStore.Images.ImageColumns.DATA));
        shadowOf(app.getContentResolver()).setCursor(content, noRows);
        shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        assertFalse(activity.new BitmapLoader(false).doInBackground(new Uri[]{content}));
    }
}
