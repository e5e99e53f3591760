// Stand-in for the device's android.media.FaceDetector under Robolectric (host side, see
// README.md), whose findFaces finds nothing there: it finds faces for real with OpenCV's frontal
// face cascade, then the eye cascade in each face's upper half. Two eyes give the midpoint and
// eye distance; otherwise the face box gives them.
package one.lkbl.camera.host;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.RectVector;
import org.bytedeco.opencv.opencv_objdetect.CascadeClassifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;

import static org.bytedeco.opencv.global.opencv_core.CV_8UC1;

@Implements(FaceDetector.class)
public class ShadowOpenCvFaceDetector {
    private static CascadeClassifier faceCascade;
    private static CascadeClassifier eyeCascade;

    @RealObject
    private FaceDetector detector;
    private int maxFaces;

    /**
     * Width and height are dropped, so findFaces takes a bitmap of any size here, where
     * FaceDetector rejects one that does not match them.
     */
    @Implementation
    protected void __constructor__(int width, int height, int maxFaces) {
        this.maxFaces = maxFaces;
    }

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        Mat gray = toGray(bitmap);
        RectVector found = new RectVector();
        cascade(true).detectMultiScale(gray, found);
        // A faces array shorter than maxFaces only caps the count here, where FaceDetector throws
        // IllegalArgumentException.
        int count = (int) Math.min(found.size(), Math.min(maxFaces, faces.length));
        for (int i = 0; i < count; i++) {
            Rect box = found.get(i);
            float midX = box.x() + box.width() / 2f, midY = box.y() + box.height() * 0.4f;
            float eyesDistance = box.width() * 0.4f;
            RectVector eyes = new RectVector();
            cascade(false).detectMultiScale(new Mat(gray, new Rect(box.x(), box.y(), box.width(), box.height() / 2)), eyes);
            if (eyes.size() >= 2) {
                Rect a = eyes.get(0), b = eyes.get(1);
                float ax = a.x() + a.width() / 2f, ay = a.y() + a.height() / 2f;
                float bx = b.x() + b.width() / 2f, by = b.y() + b.height() / 2f;
                midX = box.x() + (ax + bx) / 2;
                midY = box.y() + (ay + by) / 2;
                eyesDistance = (float) Math.hypot(ax - bx, ay - by);
            }
            FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                    ClassParameter.from(FaceDetector.class, detector));
            ReflectionHelpers.setField(face, "mMidPointX", midX);
            ReflectionHelpers.setField(face, "mMidPointY", midY);
            ReflectionHelpers.setField(face, "mEyesDist", eyesDistance);
            // Every face gets the fixed confidence 1, while FaceDetector reports a score for each
            // face.
            ReflectionHelpers.setField(face, "mConfidence", 1f);
            faces[i] = face;
        }
        return count;
    }

    private static Mat toGray(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] luma = new byte[w * h];
        for (int i = 0; i < luma.length; i++) {
            int c = argb[i];
            luma[i] = (byte) ((77 * ((c >> 16) & 0xFF) + 150 * ((c >> 8) & 0xFF) + 29 * (c & 0xFF)) >> 8);
        }
        Mat gray = new Mat(h, w, CV_8UC1);
        gray.data().put(luma);
        return gray;
    }

    private static synchronized CascadeClassifier cascade(boolean face) {
        if (faceCascade == null) {
            faceCascade = load("haarcascade_frontalface_alt.xml");
            eyeCascade = load("haarcascade_eye.xml");
        }
        return face ? faceCascade : eyeCascade;
    }

    private static CascadeClassifier load(String name) {
        try {
            String path = "/org/bytedeco/opencv/" + Loader.getPlatform() + "/share/opencv4/haarcascades/" + name;
            return new CascadeClassifier(Loader.cacheResource(path).getPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
