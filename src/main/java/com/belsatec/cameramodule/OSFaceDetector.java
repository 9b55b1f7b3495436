/*
 * Finds faces in a packed pixel array with the platform face detector and stores each one as a
 * square box. Each Detect call replaces the stored results. GetFaceCount and GetFaceOfIndex read
 * those results until the next Detect.
 */
package com.belsatec.cameramodule;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

public class OSFaceDetector {

    /**
     * Null when the last Detect found no face or Detect was never called; both getters treat null
     * as zero faces.
     */
    private FaceDetectResult _results[] = null;

    public boolean Detect(int imagePixels[], int w, int h)
    {
        FaceDetector faceDetector = new FaceDetector(w, h, 10);
        // Pixels are packed colour ints, w per row, and are copied into an RGB_565 bitmap for the
        // detector.
        Bitmap bitmap = Bitmap.createBitmap(imagePixels, w, h, Bitmap.Config.RGB_565);
        FaceDetector.Face[] faces = new FaceDetector.Face[10];
        faceDetector.findFaces(bitmap, faces);

        int faceCount = 0;

        // Slots the detector did not fill stay null, so faces are counted by checking each of the
        // 10 slots.
        for(int i = 0; i < 10; ++i)
        {
            if(faces[i] != null) {
                faceCount += 1;
            }
        }

        if(faceCount > 0)
        {
            _results = new FaceDetectResult[faceCount];
            int j = 0;
            for(int i = 0; i < 10; ++i)
            {
                if(faces[i] != null) {
                    PointF midPoint = new PointF();
                    faces[i].getMidPoint(midPoint);
                    float eyesDistance = faces[i].eyesDistance();

                    FaceDetectResult r = new FaceDetectResult();
                    // Square box around the eye midpoint, reaching 1.2 eye distances to each side:
                    // midpoint (100, 80) with eyes 20 apart gives x 76, y 60, w and h 48.
                    r.x = midPoint.x - 1.2f * eyesDistance;
                    r.y = midPoint.y - 1.f * eyesDistance;
                    r.w = 2.4f * eyesDistance;
                    r.h = r.w;

                    _results[j] = r;
                    j += 1;
                }
            }
        }
        else
        {
            _results = null;
        }

        return faceCount > 0;
    }

    public int GetFaceCount()
    {
        return _results == null ? 0 : _results.length;
    }

    public FaceDetectResult GetFaceOfIndex(int idx)
    {
        // idx must be below GetFaceCount; a larger index throws an out-of-bounds exception.
        return _results == null ? null : _results[idx];
    }
}
