package com.briratec.app.util;

/**
 * Scales sizes taken from a mock-up of a given size to the size a view really has.
 */
public class ScaleUtil {

    /**
     * @param actualSize     the view's real width or height in pixels
     * @param mockSize       the same width or height in the mock-up
     * @param mockDimension  the size to scale, as measured in the mock-up
     * @return mockDimension * actualSize / mockSize, truncated to whole pixels; for example 120 on
     * a 1080 mock-up is 80 on a 720 pixel view
     */
    public static int getScaledDimension(int actualSize, int mockSize, float mockDimension) {
        // The product is taken in float before dividing, so it is not cut to an int first. A
        // mockSize of 0 does not throw: the result casts to Integer.MAX_VALUE.
        return (int) (mockDimension * actualSize / mockSize);
    }
}
