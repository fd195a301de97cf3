/*
 * Records GPS fixes as projected integer x/y points in blocks of 128, with a BoundingBox per block
 * that grows with every point stored. addFix projects each fix: the first point is stored, jumps
 * over 100 units are stored as they come, and shorter moves are filled with steps about 12 units
 * long. TileCursor reads the points back through the package-visible xs, ys and size. Building an
 * instance also reloads the shared breadcrumb images, 15 increasingly faded copies.
 */
package inca.track;

import map.tilecache.BoundingBox;
import app.data.PositionFix;
import app.map.util.GeoMath;
import app.map.util.ImageLoader;
import app.core.BaseImage;

import java.util.Vector;

public final class TrackRecorder
{
    /**
     * BLOCK_SIZE is a shift and not a count: each block holds 1 << 7 = 128 points. MOD_MASK, 127,
     * picks the slot, so the two must stay in step.
     */
    final static int BLOCK_SIZE = 7;
    final static int MOD_MASK = 127;
    private static final int MAX_AVERAGE_POSITION_IMAGES = 15;

    private final static long NULL_POINT = Long.MIN_VALUE;
    public static BaseImage[] breadcrumbs = null;
    public static BaseImage[] breadcrumbShadows = null;

    Vector xs;
    Vector ys;
    private Vector sums;
    /**
     * size is the number of points across all blocks, and it is also the index the next point is
     * written at.
     */
    int size;
    private int lastX;
    private int lastY;
    private long lastPoint = NULL_POINT;

    public TrackRecorder()
    {
        loadImages();
        reset();
    }

    public final void reset()
    {
        xs = new Vector();
        ys = new Vector();
        sums = new Vector();
        size = 0;
        // While size is 0, addFix does not read lastX or lastY, so -1 is never used as a real
        // point.
        lastX = -1;
        lastY = -1;
    }

    private static void loadImages()
    {
        breadcrumbs = new BaseImage[MAX_AVERAGE_POSITION_IMAGES];
        breadcrumbShadows = new BaseImage[MAX_AVERAGE_POSITION_IMAGES];

        breadcrumbs[0] = ImageLoader.loadImage("/i/map/breadcrumb.png", true);
        breadcrumbShadows[0] = ImageLoader.loadImage("/i/map/breadcrumb2.png", true);

        int[] mainImage = breadcrumbs[0].getPixels();
        int[] shadowImage = breadcrumbShadows[0].getPixels();

        // scaleAlpha changes the pixel arrays in place, so the fading compounds. Alpha 255 becomes
        // 244 at i 1 (96 percent), then 224 at i 2 (92 percent of 244).
        for (int i = 1; i < MAX_AVERAGE_POSITION_IMAGES; i++)
        {
            scaleAlpha(mainImage, (-4) * i);
            breadcrumbs[i] = BaseImage.createFromPixels(mainImage, breadcrumbs[0].getWidth(), breadcrumbs[0].getHeight());

            scaleAlpha(shadowImage, (-4) * i);
            breadcrumbShadows[i] = BaseImage.createFromPixels(shadowImage, breadcrumbShadows[0].getWidth(), breadcrumbShadows[0].getHeight());
        }
    }

    private static final void scaleAlpha(int[] array, int wantedPercentage)
    {
        int i = array.length - 1;
        while (i >= 0)
        {
            final int c = array[i];
            // >>> gives the unsigned alpha, and a wantedPercentage of -4i scales it by 100 - 4i
            // percent.
            final int a = ((c >>> 24) * (wantedPercentage + 100)) / 100;
            // & 0xFF keeps the new alpha in one byte, and the colour bits are kept unchanged.
            array[i] = (c & 0xFFFFFF) + ((a & 0xFF) << 24);
            i--;
        }
    }

    public final boolean hasPoints()
    {
        return size > 0;
    }

    private void appendPoint(int x, int y, boolean segment)
    {
        int n = size;
        final int block = n >> BLOCK_SIZE;
        // Blocks are added in order, so a new block appears exactly when n reaches a multiple of
        // 128; n 128 opens block 1.
        if (block >= xs.size())
        {
            xs.addElement(new int[1 << BLOCK_SIZE]);
            ys.addElement(new int[1 << BLOCK_SIZE]);
            sums.addElement(new BoundingBox());
        }

        // the top bit of the stored x marks a segment start
        final int storedX = segment ? x | 0x80000000 : x;
        ((int[]) xs.elementAt(block))[n & MOD_MASK] = storedX;
        ((int[]) ys.elementAt(block))[n & MOD_MASK] = y;
        ((BoundingBox) sums.elementAt(block)).include(x, y);
        size++;
        lastX = x;
        lastY = y;
    }

    public final void addFix(PositionFix newPos, boolean segment)
    {
        // Null fixes and fixes whose fixAge is not 1 are ignored.
        if (newPos == null || newPos.fixAge != 1)
        {
            return;
        }

        // lastPoint is updated even when no point is stored below.
        lastPoint = GeoMath.latLonToPacked(newPos.latitude, newPos.longitude);

        final int x = GeoMath.unpackX(lastPoint);
        final int y = GeoMath.unpackY(lastPoint);

        if (size == 0)
        {
            appendPoint(x, y, segment);
        }
        else
        {
            final int dx = x - lastX;
            final int dy = y - lastY;
            final long dist = (long) dx * dx + (long) dy * dy;

            // dist is the squared distance, so over 10000 means more than 100 units.
            if (dist > 10000) // jump too far to interpolate, store the point as is
            {
                appendPoint(x, y, segment);
            }
            else
            {
                // Moves under 12 units store nothing and leave lastX and lastY unchanged, so small
                // moves add up until they reach 12 units from the last stored point.
                if (dist >= 12 * 12)
                {
                    int count = 0;
                    final double d = Math.sqrt(dist);
                    // Example: dx 30 and dy 40 give d 50, steps 7 and 9 (truncated), and count 40
                    // / 9 = 4. The points end at +28, +36, short of the fix itself, which is not
                    // stored.
                    final int inc_x = (int) (dx * 12 / d);
                    final int inc_y = (int) (dy * 12 / d);
                    // The count comes from the axis with the larger step, and the non-zero checks
                    // prevent division by zero.
                    if (inc_x != 0 && Math.abs(inc_x) >= Math.abs(inc_y))
                    {
                        count = Math.abs(dx / inc_x);
                    }
                    else if (inc_y != 0)
                    {
                        count = Math.abs(dy / inc_y);
                    }
                    while (count > 0)
                    {
                        // appendPoint updates lastX and lastY, so each new point is one step past
                        // the one before.
                        appendPoint(lastX + inc_x, lastY + inc_y, segment);
                        count--;
                    }
                }
            }
        }
    }

    /**
     * zoom becomes the cursor's step level, and size is the most points it will visit, not the
     * track length.
     */
    public final TileCursor newCursor(int zoom, int size)
    {
        return new TileCursor(this, zoom, size);
    }
}
