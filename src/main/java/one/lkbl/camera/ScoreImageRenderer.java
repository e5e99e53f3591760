/*
 * Builds a shareable score image. renderScoreImage scales or copies the source so that its
 * diagonal lies in 640..1280, optionally blurs and dims everything outside the faces, and then
 * stamps score labels, a perfect-match caption for qualifying couples and a watermark, each sized
 * from the clamped diagonal. Each label is a ScoreLabel view laid out offscreen by captureView and
 * drawn onto the image as a bitmap. saveBitmap writes images to disk as PNG or JPEG, and
 * FaceScoreStore also uses it for its stored images.
 */
package one.lkbl.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ScoreImageRenderer {
    /**
     * scores must hold at least one face. Its isFullBody flag being false means masks are drawn. A
     * 1920x1080 image has a diagonal of about 2203, so the ratio is about 0.581 and the output
     * about 1116x628. The clamped diagonal, side, sets the size of every overlay.
     */
    public static Bitmap renderScoreImage(Context context, Bitmap sourceImage, Stroke[] scores, ItemPair itemPair, boolean separateScores) {
        float side;
        float ratio;
        boolean drawMasks = !scores[0].isFullBody();
        float size = (float) Math.sqrt(sourceImage.getWidth() * sourceImage.getWidth() + sourceImage.getHeight() * sourceImage.getHeight());
        Bitmap outputBitmap = null;
        // The image diagonal is clamped to the range 640..1280
        if (size > 1280.0f) {
            side = 1280;
            ratio = 1280.0f / size;
            outputBitmap = Bitmap.createScaledBitmap(sourceImage, Math.round(sourceImage.getWidth() * ratio), Math.round(sourceImage.getHeight() * ratio), true);
        } else if (size < 640.0f) {
            side = 640;
            ratio = 640.0f / size;
            outputBitmap = Bitmap.createScaledBitmap(sourceImage, Math.round(sourceImage.getWidth() * ratio), Math.round(sourceImage.getHeight() * ratio), true);
        } else {
            side = size;
            ratio = 1.0f;
            // Within the range the image is copied rather than scaled, giving a mutable ARGB_8888
            // bitmap that the overlays draw into while the source stays unchanged.
            outputBitmap = sourceImage.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (drawMasks) {
            // ratio is passed because face centres and sizes are in source-image pixels and must
            // be mapped onto the output.
            drawFaceMasks(context, outputBitmap, scores, ratio);
        }
        drawScoreLabels(context, outputBitmap, side, scores, itemPair, separateScores);
        if (itemPair != null && itemPair.isPerfectMatch()) {
            drawPerfectMatchText(context, outputBitmap, side);
        }
        drawWatermark(context, outputBitmap, side);
        return outputBitmap;
    }

    public static Bitmap captureView(View v, int size) {
        // Measuring, then layout, then drawing must run in this order; without the layout,
        // getWidth and getHeight are 0 and createBitmap throws.
        v.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static String createFileName(boolean png) {
        StringBuilder sb = new StringBuilder();
        sb.append("LKBL-");
        String str = ".jpg";
        // This gives names like "LKBL-" followed by the time to the second, then ".jpg" or ".png".
        sb.append(DateFormat.format("yyyy-MM-dd-HH-mm-ss", new Date()).toString());
        if (png) {
            str = ".png";
        }
        sb.append(str);
        return sb.toString();
    }

    private static void drawWatermark(Context context, Bitmap source, float minSize) {
        Canvas canvas = new Canvas(source);
        // With a side of 1280 the bounds run from 6 to 128 on both axes, so the icon is 122 px
        // square in the top-left corner.
        int watermarkSize = Math.round(0.1f * minSize);
        int padding = Math.round(0.005f * minSize);
        Drawable watermark = ContextCompat.getDrawable(context, R.drawable.ic_icon_fb);
        watermark.setBounds(padding, padding, watermarkSize, watermarkSize);
        watermark.draw(canvas);
    }

    private static void drawScoreLabel(Context context, Bitmap image, float minSize, Annotation score, int location) {
        int color;
        ScoreLabel label = new ScoreLabel(context, null);
        label.setDisplaySize(minSize);
        if (score instanceof ItemPair) {
            // A couple, or a face whose isFullBody flag is true, is drawn in the primary colour.
            color = R.color.colorPrimary;
        } else {
            Stroke face = (Stroke) score;
            if (!face.isFullBody()) {
                // A face whose isFullBody flag is false takes its colour from isFemale, as on
                // screen. A couple, or a face whose flag is true, uses the primary colour.
                color = face.isFemale() ? R.color.colorFemale : R.color.colorMale;
            } else {
                color = R.color.colorPrimary;
            }
        }
        label.setCircleColor(ContextCompat.getColor(context, color));
        label.setScoreValue(score.getScore());
        // Location 0 is the bottom-right corner, 1 the bottom-left and anything else the
        // top-right; the offsets point each circle and text toward the image's inner side.
        if (location == 0) {
            label.setCircleOffset(new PointF(0.3f, 0.3f));
            label.setTextOffset(new PointF(0.0f, -0.05f));
        } else if (location == 1) {
            label.setCircleOffset(new PointF(-0.3f, 0.3f));
            label.setTextOffset(new PointF(0.2f, -0.05f));
        } else {
            label.setCircleOffset(new PointF(0.3f, -0.3f));
            label.setTextOffset(new PointF(0.0f, 0.05f));
        }
        // The label is a square 15% of the clamped diagonal, 192 px for a side of 1280.
        Bitmap scoreView = captureView(label, Math.round(0.15f * minSize));
        Canvas canvasDrawer = new Canvas(image);
        int left = 0;
        int top = 0;
        if (location == 0) {
            left = image.getWidth() - scoreView.getWidth();
            top = image.getHeight() - scoreView.getHeight();
        } else if (location == 1) {
            top = image.getHeight() - scoreView.getHeight();
        } else {
            left = image.getWidth() - scoreView.getWidth();
        }
        canvasDrawer.drawBitmap(scoreView, left, top, new Paint(Paint.ANTI_ALIAS_FLAG));
    }

    private static void drawScoreLabels(Context context, Bitmap image, float minSize, Stroke[] strokes, ItemPair couple, boolean separateScores) {
        if (couple != null) {
            if (separateScores) {
                // Faces further apart vertically than horizontally get the second label at the top instead of the bottom left
                boolean verticalSplit = Math.abs(strokes[0].getCenter().x - strokes[1].getCenter().x) < Math.abs(strokes[0].getCenter().y - strokes[1].getCenter().y);
                // lowest is true when face 0 is lower, or further right, than face 1; that face
                // always gets the bottom-right slot, and first ^ 1 picks the other face.
                boolean lowest = verticalSplit ? strokes[0].getCenter().y > strokes[1].getCenter().y : strokes[0].getCenter().x > strokes[1].getCenter().x;
                int first = lowest ? 0 : 1;
                int second = first ^ 1;
                drawScoreLabel(context, image, minSize, strokes[first], 0);
                drawScoreLabel(context, image, minSize, strokes[second], verticalSplit ? 2 : 1);
                return;
            }
            // Without separate scores, a couple gets a single label with the combined score in the
            // bottom-right corner.
            drawScoreLabel(context, image, minSize, couple, 0);
            return;
        }
        drawScoreLabel(context, image, minSize, strokes[0], 0);
    }

    private static void drawFaceMasks(Context context, Bitmap image, Stroke[] strokes, float ratio) {
        int tintColor = SharedState.rgbColor(0.8f, 0.8f, 0.8f);
        // The image is blurred and then dimmed by a LightingColorFilter, which multiplies each
        // channel by the tint colour.
        Bitmap blurred = BitmapBlurHelper.blur(context, image, 6.0f, 1.0f);
        Canvas canvasDrawer = new Canvas(blurred);
        Paint tintPaint = new Paint();
        tintPaint.setColorFilter(new LightingColorFilter(tintColor, 0));
        canvasDrawer.drawBitmap(blurred, 0.0f, 0.0f, tintPaint);
        // mask starts as a copy of the dimmed blur, and holes are cleared from it so that the
        // sharp image shows through where faces are.
        Bitmap mask = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
        Canvas box = new Canvas(mask);
        box.drawBitmap(blurred, 0.0f, 0.0f, new Paint());
        // Punch soft-edged holes into the blurred layer around each face
        Paint maskHole = new Paint();
        maskHole.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        maskHole.setColor(Color.WHITE);
        maskHole.setAntiAlias(true);
        for (Stroke str : strokes) {
            PointF center = PointMath.scalePoint(str.getCenter(), ratio);
            // With a 200x250 face and a ratio of 0.5, the hole radius is 0.5 * 0.8 * 250 = 100 and
            // its edge blur is 10.
            float fuzz = ratio * 0.8f * Math.max(str.getWidth(), str.getHeight());
            maskHole.setMaskFilter(new BlurMaskFilter(0.1f * fuzz, BlurMaskFilter.Blur.NORMAL));
            box.drawCircle(center.x, center.y, fuzz, maskHole);
        }
        // Drawing the punched mask over the image leaves faces sharp and everything else blurred
        // and dimmed.
        new Canvas(image).drawBitmap(mask, 0.0f, 0.0f, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * PNG is lossless at 100 and JPEG is saved at 80. A failed compress or an exception gives
     * false, and an Error is thrown again after the stream is closed.
     */
    public static boolean saveBitmap(Bitmap image, File outputFile, boolean png) {
        FileOutputStream outputStream = null;
        boolean saved;
        try {
            outputStream = new FileOutputStream(outputFile);
            if (png) {
                saved = image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } else {
                saved = image.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            }
            // A failed close counts as a failed save
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.e("LKBL", "SaveBitmapCloseHandle: " + e.getMessage() + " of: " + outputFile.getAbsolutePath());
                return false;
            }
            return saved;
        } catch (Exception e2) {
            Log.e("LKBL", "SaveBitmap: " + e2.getMessage() + " when saving to: " + outputFile.getAbsolutePath());
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e3) {
                    Log.e("LKBL", "SaveBitmapCloseHandle: " + e3.getMessage() + " of: " + outputFile.getAbsolutePath());
                }
            }
            return false;
        } catch (Throwable th) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e4) {
                    Log.e("LKBL", "SaveBitmapCloseHandle: " + e4.getMessage() + " of: " + outputFile.getAbsolutePath());
                }
            }
            throw th;
        }
    }

    private static void drawPerfectMatchText(Context context, Bitmap image, float minSize) {
        // With a side of 1280 the text is 51.2 px high with a 8.5 px black glow, and its baseline
        // sits 76.8 px from the top.
        float size = minSize * 0.04f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size);
        paint.setShadowLayer(size / 6.0f, 0.0f, 0.0f, Color.BLACK);
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf"));
        Rect bounds = new Rect();
        String text = context.getResources().getText(R.string.perfect_match).toString();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Centring uses the measured text width, and the offset is rounded down by integer
        // division.
        new Canvas(image).drawText(text, (image.getWidth() - bounds.width()) / 2, size * 1.5f, paint);
    }
}
