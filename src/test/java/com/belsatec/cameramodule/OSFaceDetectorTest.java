/*
 * Tests the face detector on made-up images. Dark 4 by 4 squares on white act as eyes, and each
 * side-by-side pair must come back as one face whose square box is placed from the eyes' midpoint
 * and spacing. A blank image must give no face.
 */
package com.belsatec.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OSFaceDetectorTest {
    /**
     * Images are 100 by 50 pixels, stored row by row as ARGB ints, so pixel (x, y) sits at index y
     * * W + x.
     */
    static final int W = 100, H = 50;

    static int[] Blank() {
        int[] pixels = new int[W * H];
        Arrays.fill(pixels, 0xFFFFFFFF);
        return pixels;
    }

    // A dark 4x4 eye whose centre is (x + 1.5, y + 1.5).
    static void Eye(int[] pixels, int x, int y) {
        for (int i = 0; i < 4; i++)
            Arrays.fill(pixels, (y + i) * W + x, (y + i) * W + x + 4, 0xFF000000);
    }

    @Test
    public void findsEachPairOfEyesAsAFace() {
        int[] pixels = Blank();
        Eye(pixels, 18, 18);
        Eye(pixels, 34, 18);
        Eye(pixels, 58, 18);
        Eye(pixels, 74, 18);
        OSFaceDetector detector = new OSFaceDetector();

        assertTrue(detector.Detect(pixels, W, H));
        assertEquals(2, detector.GetFaceCount());
        // Midpoints (27.5, 19.5) and (67.5, 19.5), eyes 16 apart.
        AssertBox(detector.GetFaceOfIndex(0), 27.5f - 19.2f, 19.5f - 16, 38.4f);
        AssertBox(detector.GetFaceOfIndex(1), 67.5f - 19.2f, 19.5f - 16, 38.4f);
    }

    static void AssertBox(FaceDetectResult face, float x, float y, float size) {
        assertEquals(x, face.x, 0.01f);
        assertEquals(y, face.y, 0.01f);
        assertEquals(size, face.w, 0.01f);
        assertEquals(size, face.h, 0.01f);
    }

    @Test
    public void findsNoFaceInABlankImage() {
        OSFaceDetector detector = new OSFaceDetector();
        assertFalse(detector.Detect(Blank(), W, H));
        assertEquals(0, detector.GetFaceCount());
        // When no face was found, asking for index 0 gives null rather than throwing.
        assertNull(detector.GetFaceOfIndex(0));
    }
}
