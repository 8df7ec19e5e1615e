package app.scanner;

import android.graphics.Point;

/**
 * Class that represents a scanned code corner points.
 */
public class CornerPoints {
    private Point topLeft = null;
    private Point topRight = null;
    private Point bottomLeft = null;
    private Point bottomRight = null;
    private int width = 0;
    private int height = 0;

    /**
     * Scanned code corner points
     * @param cornerPoints cornerPoints corner points array
     */
    public CornerPoints(int[] cornerPoints, int width, int height) {
        // Expects at least eight ints as x,y pairs, ordered top-left, top-right, bottom-left,
        // bottom-right. A shorter array throws ArrayIndexOutOfBoundsException.
        topLeft = new Point(cornerPoints[0], cornerPoints[1]);
        topRight = new Point(cornerPoints[2], cornerPoints[3]);
        bottomLeft = new Point(cornerPoints[4], cornerPoints[5]);
        bottomRight = new Point(cornerPoints[6], cornerPoints[7]);

        this.width = width;
        this.height = height;
    }
}
