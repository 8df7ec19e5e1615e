/*
 * Locates a code in a binary image and samples it into a module grid. detect runs the whole
 * pipeline. WhiteRectangleDetector supplies four rough corners. orderCorners and alignCorners then
 * rotate them so that a side with the fewest black/white transitions and its quieter neighbour
 * meet at index 1. findFourthCorner re-estimates the corner opposite, and expandPoints nudges all
 * four corners. sampleGrid warps the image onto a grid whose size comes from transition counts.
 * Every geometric choice rests on countTransitions, which walks the image field that all the
 * helpers share.
 */
package detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.WhiteRectangleDetector;

/**
 * <p>
 * Detects a code in an image: finds its corners and samples its module grid.
 * </p>
 *
 */
public final class PerspectiveDetector {

    private final BitMatrix image;
    /**
     * Built once in the constructor, whose NotFoundException propagates to the caller; its detect
     * supplies the four rough corners that detect starts from.
     */
    private final WhiteRectangleDetector sampler;

    public PerspectiveDetector(BitMatrix image) throws NotFoundException {
        this.image = image;
        this.sampler = new WhiteRectangleDetector(image);
    }

    /**
     * Tries two candidate positions for corners[3], each shifted from the current point by about
     * one module along a side direction. It returns the candidate that lies in the image,
     * preferring the one with more transitions from the two probe points, or null when neither
     * fits.
     */
    private ResultPoint findFourthCorner(ResultPoint[] corners) {
        ResultPoint p0 = corners[0];
        ResultPoint p1 = corners[1];
        ResultPoint p2 = corners[2];
        ResultPoint p3 = corners[3];

        // l10 and l13 sit a small fraction of the way from p0 and from p2 toward p1, so lines from
        // them to p3 run just inside the two sides that meet at p3.
        int dist3 = countTransitions(p0, p3);
        ResultPoint l10 = interpolatePoint(p0, p1, (countTransitions(p1, p3) + 1) * 4);
        ResultPoint l13 = interpolatePoint(p2, p1, (dist3 + 1) * 4);

        int dist2 = countTransitions(l10, p3);
        int dist4 = countTransitions(l13, p3);

        // The step is side p1→p2 divided into dist2+1 parts. For example, p1=(10,10), p2=(10,110)
        // and dist2=9 give a step of (0,10), added to p3.
        ResultPoint v10 = new ResultPoint(p3.getX() + (p2.getX() - p1.getX()) / (1 + dist2),
                p3.getY() + (p2.getY() - p1.getY()) / (1 + dist2));
        ResultPoint v12 = new ResultPoint(p3.getX() + (p0.getX() - p1.getX()) / (1 + dist4),
                p3.getY() + (p0.getY() - p1.getY()) / (1 + dist4));

        if (isInside(v10)) {
            if (isInside(v12)) {
                int dist5 = countTransitions(l10, v10) + countTransitions(l13, v10);
                int dist6 = countTransitions(l10, v12) + countTransitions(l13, v12);
                // A tie in transition counts picks v12.
                if (dist5 > dist6) {
                    return v10;
                } else {
                    return v12;
                }
            } else {
                return v10;
            }
        } else if (isInside(v12)) {
            return v12;
        }

        // detect turns this null into NotFoundException.
        return null;
    }

    /**
     * Counts transitions along the perimeter in the cycle p0,p1,p3,p2. It returns a rotation of
     * that cycle that puts the side with the fewest transitions at indexes 1 and 2, keeping the
     * earlier side on ties.
     */
    private ResultPoint[] orderCorners(ResultPoint[] corners) {
        ResultPoint p0, p1, p2, p3;

        p0 = corners[0];
        p1 = corners[1];
        p2 = corners[2];
        p3 = corners[3];


        int dist1 = countTransitions(p0, p1);
        int dist2 = countTransitions(p1, p3);
        int dist3 = countTransitions(p3, p2);
        int dist4 = countTransitions(p2, p0);
        ResultPoint[] orderCorners = new ResultPoint[]{p2,p0,p1,p3};

        // Running minimum: for counts 5,3,4,2, dist1 becomes 3 here, dist3 becomes 3 below, and
        // the final test picks {p3,p2,p0,p1}, placing side p2–p0 at indexes 1–2.
        if (dist1 > dist2) {
            orderCorners = new ResultPoint[]{p0, p1, p3, p2};
            dist1 = dist2;
        }

        if (dist1 > dist3) {
            orderCorners = new ResultPoint[]{p1, p3, p2, p0};
        } else {
            dist3 = dist1;
        }

        if (dist3 > dist4) {
            orderCorners = new ResultPoint[]{p3,p2,p0,p1};
        }

        return orderCorners;
    }

    /**
     * Overwrites the given array in place. It either keeps the order or rotates it one step, so
     * that the quieter of the two sides next to side 1–2 ends up as side 0–1.
     */
    private ResultPoint[] alignCorners(ResultPoint[] corners) {
        ResultPoint p0, p1, p2, p3;
        p0 = corners[0];
        p1 = corners[1];
        p2 = corners[2];
        p3 = corners[3];

        // o1 lies just off p1 and o2 just off p2, both on side p1–p2, so o1→p0 tracks side p1–p0
        // and o2→p3 tracks side p2–p3.
        int dist = (countTransitions(p0, p3) + 1) * 4;
        ResultPoint o1 = interpolatePoint(p1, p2, dist);
        ResultPoint o2 = interpolatePoint(p2, p1, dist);

        if (countTransitions(o1, p0) < countTransitions(o2, p3)) {
            corners[0] = p0;
            corners[1] = p1;
            corners[2] = p2;
            corners[3] = p3;
        } else {
            corners[0] = p1;
            corners[1] = p2;
            corners[2] = p3;
            corners[3] = p0;
        }
        return corners;
    }


    /**
     * x may equal 0, but y must be strictly greater than 0, so a candidate on row 0 is rejected.
     */
    private boolean isInside(ResultPoint p) {
        return p.getX() >= 0 && p.getX() <= image.getWidth() - 1 &&
                p.getY() > 0 && p.getY() <= image.getHeight() - 1;
    }

    /**
     * Moves each coordinate one pixel away from (x,y); a coordinate equal to the reference moves
     * by +1.
     */
    private static ResultPoint extrapolate(ResultPoint p, float x, float y) {
        //extrapolate slightly by 1
        float x1 = p.getX() < x ? p.getX() - 1 : p.getX() + 1;
        float y1 = p.getY() < y ? p.getY() - 1 : p.getY() + 1;
        return new ResultPoint(x1, y1);
    }

    /**
     * Pairs the output grid's corners, in order (0,0), (dimX,0), (dimX,dimY) and (0,dimY), with
     * topLeft, bottomLeft, bottomRight and topRight.
     */
    private static BitMatrix sampleGrid(BitMatrix image,
            ResultPoint topLeft,
            ResultPoint topRight,
            ResultPoint bottomRight,
            ResultPoint bottomLeft,
            int dimensionX,
            int dimensionY) throws NotFoundException {
        GridSampler transform = GridSampler.getInstance();
        // The 0.5 offsets target module centres, so each output bit is read from the middle of its
        // module.
        return transform.sampleGrid(
                image, dimensionX, dimensionY,
                0.5f, 0.5f,
                dimensionX - 0.5f, 0.5f,
                dimensionX - 0.5f, dimensionY - 0.5f,
                0.5f, dimensionY - 0.5f,
                topLeft.getX(), topLeft.getY(),
                bottomLeft.getX(), bottomLeft.getY(),
                bottomRight.getX(), bottomRight.getY(),
                topRight.getX(), topRight.getY());
    }

    /**
     * Returns the point 1/(parts+1) of the way from a to b. For example, a=(0,0), b=(50,100) and
     * parts=4 give (10,20); callers always pass parts of at least 4.
     */
    private static ResultPoint interpolatePoint(ResultPoint a, ResultPoint b, int parts) {

        float dx = b.getX() - a.getX();
        float dy = (b.getY() - a.getY()) / (parts + 1);
        float x1 = a.getX() + dx / (parts + 1);
        float y1 = a.getY() + dy;
        return new ResultPoint(x1, y1);
    }


    /**
     * Measures module counts along the sides meeting at p3 and pushes every corner one pixel
     * outward from the centroid. It then moves each corner along its two adjacent sides by about a
     * quarter of a module.
     */
    private ResultPoint[] expandPoints(ResultPoint[] corners) {
        ResultPoint p0, p1, p2, p3;
        p0 = corners[0];
        p1 = corners[1];
        p2 = corners[2];
        p3 = corners[3];

        int dist1 = countTransitions(p0, p3);
        int dist3 = countTransitions(p2, p3);

        ResultPoint l10 = interpolatePoint(p0, p1, (dist3 + 1) * 4);
        ResultPoint l13 = interpolatePoint(p2, p1, (dist1 + 1) * 4);

        dist1 = countTransitions(l10, p3);
        dist3 = countTransitions(l13, p3);

        // The counts are turned into even module counts: 11 transitions become 12, and 12 become
        // 14.
        dist1++;
        dist3++;

        if ((dist1 & 0x01) == 1) {
            dist1++;
        }
        if ((dist3 & 0x01) == 1) {
            dist3++;
        }

        ResultPoint[] expanded = new ResultPoint[4];

        final float mx = (p0.getX() + p1.getX() + p2.getX() + p3.getX()) / 4;
        final float my = (p0.getY() + p1.getY() + p2.getY() + p3.getY()) / 4;
        p0 = extrapolate(p0, mx, my);
        p1 = extrapolate(p1, mx, my);
        p2 = extrapolate(p2, mx, my);
        p3 = extrapolate(p3, mx, my);

        // With dist3=14 the corner first moves 1/57 of the way toward its neighbour on one side,
        // then a similar fraction toward its other neighbour.
        expanded[0] = interpolatePoint(interpolatePoint(p0, p1, dist3 * 4), p3, dist1 * 4);
        expanded[1] = interpolatePoint(interpolatePoint(p1, p0, dist3 * 4), p2, dist1 * 4);
        expanded[2] = interpolatePoint(interpolatePoint(p2, p3, dist3 * 4), p1, dist1 * 4);
        expanded[3] = interpolatePoint(interpolatePoint(p3, p2, dist3 * 4), p0, dist1 * 4);

        return expanded;
    }

    /**
     * Counts colour changes along a Bresenham line from a to b. Coordinates are truncated to ints,
     * and pixels W,W,B,B,W give 2.
     */
    private int countTransitions(ResultPoint a, ResultPoint b) {
        int x0 = (int) a.getX();
        int y0 = (int) a.getY();
        int x1 = (int) b.getX();
        // Only b's y is clamped to the last row; the other coordinates are used as given.
        int y1 = Math.min(image.getHeight() - 1, (int) b.getY());

        // Steep lines swap x and y so the loop always steps along the longer axis; image.get swaps
        // them back.
        boolean steep = Math.abs(y1 - y0) > Math.abs(x1 - x0);

        if (steep) {
            int temp = x0;
            x0 = y0;
            y0 = temp;

            temp = x1;
            x1 = y1;
            y1 = temp;

        }

        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int error = -dx / 2;
        int ystep = y0 < y1 ? 1 : -1;
        int xstep = x0 < x1 ? 1 : -1;
        int transitions = 0;

        // The start pixel sets the initial colour, so the first loop pass never counts a
        // transition.
        boolean inBlack = image.get(steep ? y0 : x0, steep ? x0 : y0);

        // The end pixel itself is never sampled, and the walk stops early if y reaches y1 first.
        for (int x = x0, y = y0; x != x1; x += xstep) {
            boolean isBlack = image.get(steep ? y : x, steep ? x : y);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }
            error += dy;
            if (error > 0) {
                if (y == y1) {
                    break;
                }
                y += ystep;
                error -= dx;
            }
        }
        return transitions;
    }

    /**
     * <p>Detects the code's corners and samples its module grid.</p>
     *
     * @return {@link DetectorResult} holding the sampled grid and the corner points
     * @throws NotFoundException if the code's corners cannot be found
     */
    public DetectorResult detect() throws NotFoundException {
        ResultPoint[] corners = sampler.detect();

        ResultPoint[] orderCorners = orderCorners(corners);

        orderCorners = alignCorners(orderCorners);
        // Replaces the rough fourth corner, which sits opposite index 1 after alignment.
        ResultPoint p3 = findFourthCorner(orderCorners);
        if (p3 == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        ResultPoint[] points = new ResultPoint[]{orderCorners[0],orderCorners[1],orderCorners[2],p3};

        // The expanded corners are used both for sizing and for sampling, and are returned in the
        // result.
        ResultPoint[] expandedPoints = expandPoints(points);

        //ok, now we can sample.

        ResultPoint p0 = expandedPoints[0];
        ResultPoint p1 = expandedPoints[1];
        ResultPoint p2 = expandedPoints[2];
        p3 = expandedPoints[3];

        // The grid x axis runs along p0→p3 and the y axis along side p3–p2, which is parallel to
        // p0–p1, matching the pairing in sampleGrid.
        int dist1 = countTransitions(p0, p3);
        int dist2 = countTransitions(p2, p3);

        int dimensionX = dist1 + 1;
        int dimensionY = dist2 + 1;

        if ((dimensionX & 0x01) == 1) {
            dimensionX += 1;
        }
        if ((dimensionY & 0x01) == 1) {
            dimensionY += 1;
        }

        // Dimensions within a 3:2 ratio of each other are treated as square.
        if (dimensionX * 4 < dimensionY * 6 && dimensionY * 4 < dimensionX * 6) {
            // For example, 14 by 12 passes both tests (56<72, 48<84) and becomes 14 by 14, while
            // 20 by 12 fails (80 is not below 72) and stays rectangular.
            dimensionX = dimensionY = Math.max(dimensionX, dimensionY);
        }

        BitMatrix bits = sampleGrid(image,
                p0,
                p1,
                p2,
                p3,
                dimensionX,
                dimensionY);

        // The reported points are the expanded corners, not the ones WhiteRectangleDetector found.
        return new DetectorResult(bits, new ResultPoint[]{p0, p1, p2, p3});
    }

}
