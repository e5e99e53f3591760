/*
 * Keeps process-wide static state shared across the app's classes, plus helpers that pack float
 * color components into ints.
 */
package one.lkbl.camera;

import android.graphics.Bitmap;

public class SharedState {
    public static Bitmap sourceImage, savedSourceImage;
    public static Stroke[] faces;
    public static ItemPair couple;

    public static ScoreThread scoreTask;

    public static com.google.android.gms.vision.face.FaceDetector faceDetector;

    public static FaceScoreStore scoreStore;

    public static int shownScoreList = -1;

    public static int rgbColor(float r, float g, float b) {
        return argbColor(1, r, g, b);
    }

    // Packs components in the range 0..1 into an ARGB color int
    public static int argbColor(float a, float r, float g, float b) {
        // Example: argbColor(0.4, 0, 0, 0) rounds alpha to 102, or 0x66, giving 0x66000000; each
        // channel is masked to its own byte.
        return  Math.round(a*255) << 24 & 0xFF000000 |
                Math.round(r*255) << 16 & 0x00FF0000 |
                Math.round(g*255) << 8  & 0x0000FF00 |
                Math.round(b*255)       & 0x000000FF;
    }
}
