/*
 * Runs scoring off the UI thread: for each start and end point pair it calls a native method on
 * the bitmap and collects a score and a weight. It then posts both arrays, together with an MD5
 * hex hash of the pixels, back to the activity. setActivity can swap or clear the receiver while
 * the work runs.
 */
package one.lkbl.camera;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class ScoreThread extends Thread {

    static {
        // Loaded once when the class is first initialized, before any native call.
        System.loadLibrary("lkbl-native");
    }

    private EvaluationActivity activity;
    private PointF[] startPoints, endPoints;
    private Bitmap bitmap;
    private boolean fullImage = false;

    public ScoreThread(EvaluationActivity activity, Bitmap bitmap, PointF[] startPoints, PointF[] endPoints, boolean fullImage) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.startPoints = startPoints;
        this.endPoints = endPoints;
        this.fullImage = fullImage;
    }

    public void setActivity(EvaluationActivity activity) {
        this.activity = activity;
    }

    private native EmScore a(Bitmap bitmap,  float x1, float y1, float x2, float y2);

    private native EmScore b(Bitmap bitmap);

    public static native char[] c();

    @Override
    public void run() {
        // Indexed like startPoints; endPoints must have at least as many entries.
        final float scores[] = new float[startPoints.length];
        final float weights[] = new float[startPoints.length];
        final String hash = computeHash(bitmap);

        EmScore score;
        for (int i=0; i<startPoints.length; i++) {
            // With fullImage set, b gets the whole bitmap on every pass; otherwise a gets the i-th
            // start and end coordinates.
            if (fullImage)
                score = b(bitmap);
            else
                score = a(bitmap, startPoints[i].x, startPoints[i].y, endPoints[i].x, endPoints[i].y);
            scores[i] = score.getScore();
            weights[i] = score.getWeight();
        }

        // SharedState.scoreTask is cleared only when the results reach the activity.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Detached since posting, the results are dropped as well.
                    if (activity != null) {
                        activity.onFacesEvaluated(scores, weights, hash);
                        SharedState.scoreTask = null;
                    }
                }
            });
        }
    }

    // Hex MD5 digest of the bitmap's pixel data
    private String computeHash(Bitmap bitmap) {
        // A heap buffer sized to byteCount holds every pixel byte, so array() returns the raw data
        // to hash.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        byte[] bytes = buffer.array();
        byte[] digest = null;
        String hash = "";

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(bytes);
            digest = messageDigest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                String s = Integer.toHexString(0xFF & b);
                // Pads single digits, so the byte 0x0a becomes 0a and a successful hash is 32
                // characters.
                while (s.length() < 2)
                    s = "0" + s;
                hexString.append(s);
            }
            hash = hexString.toString();
        }
        catch (NoSuchAlgorithmException ex) {
            // On failure the empty string is returned as the hash.
            Log.e("LKBL", "GetBitmapHash: " + ex.getMessage());
        }

        return hash;
    }
}
