package dev.pridetec.core;

/** Small, pure screen-space width policy for normal glass. */
public final class CrackWidth {
    /**
     * World height per pixel at that distance. Distance is floored at 0.01 and height at 1. For
     * example, 2 × 2 × 0.5 / 1000 = 0.002.
     */
    public static double unitsPerPixel(double cameraDistance, double tanHalfVerticalFov,
                                       int viewportHeight) {
        return 2.0 * Math.max(0.01, cameraDistance) * tanHalfVerticalFov
                / Math.max(1, viewportHeight);
    }

    /** The half-width is never less than three quarters of a screen pixel. */
    public static double halfWidth(double worldHalfWidth, double unitsPerPixel) {
        return Math.max(worldHalfWidth, 0.75 * unitsPerPixel);
    }

    private CrackWidth() {}
}
