/*
 * Blurs a bitmap with RenderScript's intrinsic Gaussian blur, optionally shrinking it first so the
 * blur runs on fewer pixels, and returns a new bitmap at the scaled size.
 */
package one.lkbl.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

public class BitmapBlurHelper {
    public static Bitmap blur(Context context, Bitmap inputBitmap, float radius, float scale) {
        Bitmap image = inputBitmap;
        // A scale of 0.5 turns a 1000x600 input into 500x300, and the result is also 500x300; a
        // scale of 1 blurs the input's pixels at full size.
        if(scale != 1) {
            int width = Math.round(image.getWidth() * scale);
            int height = Math.round(image.getHeight() * scale);
            image = Bitmap.createScaledBitmap(image, width, height, false);
        }

        // The output gets its own mutable copy because the intrinsic reads one allocation and
        // writes another.
        Bitmap outputBitmap = image.copy(image.getConfig(), true);

        final RenderScript rs = RenderScript.create(context);
        final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, image);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        // The intrinsic accepts radii above 0 and up to 25.
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // The blurred pixels stay in the allocation until they are copied back here.
        tmpOut.copyTo(outputBitmap);
        // Destroying the context releases the script and allocations made with it.
        rs.destroy();
        return outputBitmap;
    }
}
