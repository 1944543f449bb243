/*
 * Computes the largest width and height that keep the content's aspect ratio and fit inside the
 * container, swapping the content's sides for quarter-turn rotations. If any dimension is below 1
 * it returns {0, 0}, which callers read as "not ready".
 */
package org.galradex.fupsion.v11native;

/** Centered scale-to-fit geometry. */
public final class CenterFit {
    private CenterFit() {}

    public static int[] fit(
            int containerWidth,
            int containerHeight,
            int contentWidth,
            int contentHeight,
            int rotationDegrees) {
        if (containerWidth < 1 || containerHeight < 1 || contentWidth < 1 || contentHeight < 1) {
            return new int[]{0, 0};
        }
        // Any angle not divisible by 180 swaps the sides (90, 270, -90); e.g. 640×480 at 90 is
        // treated as 480×640.
        if (rotationDegrees % 180 != 0) {
            int temporary = contentWidth;
            contentWidth = contentHeight;
            contentHeight = temporary;
        }
        // The smaller ratio wins. For a 1080×858 container and 480×640 content the ratios are 2.25
        // and 1.340625, so the result is 644×858 (643.5 rounds up).
        double scale = Math.min(
                containerWidth / (double) contentWidth,
                containerHeight / (double) contentHeight);
        // Clamping keeps rounding from going past the container or down to 0.
        return new int[]{
                Math.max(1, Math.min(containerWidth, (int) Math.round(contentWidth * scale))),
                Math.max(1, Math.min(containerHeight, (int) Math.round(contentHeight * scale)))};
    }
}
