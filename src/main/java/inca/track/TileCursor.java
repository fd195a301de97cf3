/*
 * Walks a TrackRecorder's points backwards from the newest, moving 2^level points per step and
 * stopping after limit points. Points live in blocks of 128 ints, and the top bit of x flags a
 * segment start. Callers must check isDone before reading, because a negative index fails the
 * lookup.
 */
package inca.track;

public final class TileCursor
{
    private final TrackRecorder path;
    private int index;
    private int step;
    private int limit;
    private int count;

    TileCursor(TrackRecorder track, int level, int limit)
    {
        path = track;
        if (level < 0)
        {
            level = 0;
        }
        // A negative level is clamped to 0, so the step is at least 1. With size 10 and level 1
        // the step is 2, and the indexes visited are 8, 6, 4, 2 and 0, then -2 ends the walk.
        step = 1 << level;
        count = -1;
        index = track.size;
        this.limit = limit;
        // index starts one past the last point and count at -1, so this first advance lands on the
        // newest point with count 0.
        advance();
    }

    public final boolean isDone()
    {
        return (index < 0 || count >= limit);
    }

    public final int getCount()
    {
        return count;
    }

    public final void advance()
    {
        index -= step;
        count++;
    }

    public final boolean isSegmentStart()
    {
        // index >> 7 picks the block and index & 127 the slot within it; a set sign bit marks a
        // segment start.
        return (((int[]) path.xs.elementAt(index >> TrackRecorder.BLOCK_SIZE))[index & TrackRecorder.MOD_MASK] & 0x80000000) != 0;
    }

    public final int getX()
    {
        // The mask drops the segment flag and leaves the stored coordinate.
        return ((int[]) path.xs.elementAt(index >> TrackRecorder.BLOCK_SIZE))[index & TrackRecorder.MOD_MASK] & 0x7FFFFFFF;
    }

    public final int getY()
    {
        return ((int[]) path.ys.elementAt(index >> TrackRecorder.BLOCK_SIZE))[index & TrackRecorder.MOD_MASK];
    }
}
