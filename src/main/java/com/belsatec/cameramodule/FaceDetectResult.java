/*
 * Holds one detected face box: left x, top y, width and height, in pixels of the scanned image.
 */
package com.belsatec.cameramodule;

public class FaceDetectResult {
    public float x = 0;
    public float y = 0;
    public float w = 0;
    public float h = 0;
}
