// Stand-in for the device's face engine, which Robolectric does not have: a shadow of the native part
// of android.media.FaceDetector, registered in robolectric.properties. It finds a face wherever two
// dark blobs (the eyes) stand side by side on a light ground.
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.FaceDetector;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    // Each face: midpoint x, midpoint y, eyes distance, confidence.
    private final List<float[]> mFaces = new ArrayList<>();

    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        // Dark blobs, each as centre x, centre y and pixel count.
        List<float[]> blobs = new ArrayList<>();
        boolean[] seen = new boolean[pixels.length];
        int[] stack = new int[pixels.length];
        for (int start = 0; start < pixels.length; start++) {
            if (seen[start] || !IsDark(pixels[start])) continue;
            int top = 0;
            stack[top++] = start;
            seen[start] = true;
            float sumX = 0, sumY = 0;
            int count = 0;
            while (top > 0) {
                int p = stack[--top];
                int x = p % w, y = p / w;
                sumX += x;
                sumY += y;
                count++;
                int[] neighbours = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, p - w, p + w};
                for (int q : neighbours) {
                    if (q >= 0 && q < pixels.length && !seen[q] && IsDark(pixels[q])) {
                        seen[q] = true;
                        stack[top++] = q;
                    }
                }
            }
            blobs.add(new float[]{sumX / count, sumY / count, count});
        }

        // Pair each blob, left to right, with the nearest free blob to its right at about its height.
        blobs.sort((a, b) -> Float.compare(a[0], b[0]));
        boolean[] used = new boolean[blobs.size()];
        mFaces.clear();
        for (int i = 0; i < blobs.size(); i++) {
            if (used[i]) continue;
            float[] left = blobs.get(i);
            int best = -1;
            for (int j = i + 1; j < blobs.size(); j++) {
                float dx = blobs.get(j)[0] - left[0];
                if (!used[j] && dx > 0 && Math.abs(blobs.get(j)[1] - left[1]) <= dx / 4
                        && (best < 0 || dx < blobs.get(best)[0] - left[0])) {
                    best = j;
                }
            }
            if (best < 0) continue;
            float[] right = blobs.get(best);
            used[i] = used[best] = true;
            float likeness = Math.min(left[2], right[2]) / Math.max(left[2], right[2]);
            mFaces.add(new float[]{(left[0] + right[0]) / 2, (left[1] + right[1]) / 2,
                    right[0] - left[0], 0.5f + 0.5f * likeness});
        }
        return mFaces.size();
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) {
        float[] f = mFaces.get(i);
        ReflectionHelpers.setField(face, "mMidPointX", f[0]);
        ReflectionHelpers.setField(face, "mMidPointY", f[1]);
        ReflectionHelpers.setField(face, "mEyesDist", f[2]);
        ReflectionHelpers.setField(face, "mConfidence", f[3]);
    }

    private static boolean IsDark(int color) {
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128000;
    }
}
