package map.tilecache;

import app.map.util.GeoMath;
import app.traffic.Route;

/*
 * A polyline chunk built from a Route. Points are rounded to a grid of
 * 1 << precisionShift, and points lying on the line through their neighbours
 * are dropped.
 */

public final class Segment extends Polyline {

	public boolean closed;
	private int precisionShift; // Points are rounded to multiples of 1 << precisionShift

	public Segment() {
		this.closed = false;
		this.precisionShift = 0;
	}

	public Segment(boolean closed, int precisionShift) {
		this.closed = closed;
		this.precisionShift = precisionShift;
	}

	// True if the segment has few points and its ends lie close together

	public final boolean isCompact() {
		if (this.pointCount == 0)
			return true;
		// With precisionShift 2 the limit is 400 on each axis.
		final int limit = (100 << this.precisionShift);
		boolean compact = (this.pointCount < 20 &&
			Math.abs(this.xs[0] - this.xs[this.pointCount - 1]) < limit && Math
			.abs(this.ys[0] - this.ys[this.pointCount - 1]) < limit);
		return compact;
	}

	public final void appendPath(Route path, boolean forward, int startAt,
		int stopAt) {
		int x0, y0, x1, y1, x, y, goal, seg;
		// Each call appends at most path.pos points, so the arrays are grown to exactly this size.
		final int nextSize = this.pointCount + path.pos;

		if (this.xs == null || this.xs.length < nextSize) {
			int[] newXs = new int[nextSize];
			int[] newYs = new int[nextSize];
			if (this.xs != null) {
				System.arraycopy(this.xs, 0, newXs, 0, this.pointCount);
				System.arraycopy(this.ys, 0, newYs, 0, this.pointCount);
			}
			this.xs = newXs;
			this.ys = newYs;
		}

		x1 = 0;
		y1 = 0;
		seg = 0;
		goal = startAt;
		// Find the start point; the walk goes on from the point found
		if (startAt > 0)
			for (; seg < path.pos; seg++) {
				// When forward is false the path is walked from its last point.
				final int loop =
					forward ? seg : (path.pos - 1 - seg);
				x0 = x1;
				y0 = y1;
				x1 = path.ids[loop];
				y1 = path.offsets[loop];
				if (seg > 0) {
					int seglen = GeoMath.distanceMeters(x0, y0, x1, y1);
					// Clamps startAt so the start point falls on the last path point at the
					// latest.
					if (seg == path.pos - 1 && goal > seglen)
						goal = seglen;
					if (goal <= seglen) {
						// Interpolates by distance. The second loop resumes at seg, with this
						// point as x0, y0.
						if (seglen > 0) {
							x1 = (x0 + (x1 - x0) * goal / seglen);
							y1 = (y0 + (y1 - y0) * goal / seglen);
						}
						appendPoint(x1, y1);
						break;
					}
					goal -= seglen;
				}
			}

		// stopAt counts from the path start, so the remaining distance is taken past startAt. A
		// stopAt of zero or below appends every remaining point.
		goal = stopAt;
		if (startAt > 0 && stopAt > 0)
			goal -= startAt;

		for (int i = seg; i < path.pos; i++) {
			final int loop =
				forward ? i : (path.pos - 1 - i);
			x0 = x1;
			y0 = y1;
			x1 = x = path.ids[loop];
			y1 = y = path.offsets[loop];
			if (i > 0 && goal > 0) {
				final int seglen = GeoMath.distanceMeters(x0, y0, x1, y1);
				if (goal > seglen)
					goal -= seglen;
				else {
					x = (x0 + (x1 - x0) * goal / seglen);
					y = (y0 + (y1 - y0) * goal / seglen);
					goal = -1;
				}
			}

			appendPoint(x, y);
			if (stopAt >= 0 && goal == -1)
				break;
		}
	}

	// Appends a point rounded to the precision grid. The previous point is
	// dropped when the first two points nearly coincide, or when it lies on
	// the line through its predecessor and the new point.

	private final void appendPoint(int x, int y) {
		// Rounds up to the grid. With shift 3, 9 becomes (9 + 7) >> 3 = 2 and is stored as 16.
		y += (1 << this.precisionShift) - 1;
		x += (1 << this.precisionShift) - 1;

		x = x >> this.precisionShift;
		y = y >> this.precisionShift;
		if (this.pointCount >= 2) {
			// slope1 and slope2 hold the last point, and fullx and fully the one before it, in
			// grid units.
			final int slope1 =
				(this.xs[this.pointCount - 1] >> this.precisionShift);
			final int slope2 =
				(this.ys[this.pointCount - 1] >> this.precisionShift);
			final int fullx =
				(this.xs[this.pointCount - 2] >> this.precisionShift);
			final int fully =
				(this.ys[this.pointCount - 2] >> this.precisionShift);
			// With two points, the second is replaced when it lies within one grid step of the
			// first. Otherwise a zero cross product overwrites the last point, even when the path
			// doubles back.
			if (this.pointCount == 2 && Math.abs(slope1 - fullx) <= 1 &&
				Math.abs(slope2 - fully) <= 1)
				this.pointCount--;
			else {
				// Check vector on two previous points
				if ((fullx - slope1) * (fully - y) == (fullx - x) * (fully - slope2))
					this.pointCount--;
			}
		}

		x = x << this.precisionShift;
		y = y << this.precisionShift;

		this.xs[this.pointCount] = x;
		this.ys[this.pointCount] = y;
		this.pointCount++;
	}

}
