package app.render;

import app.map.util.Trig;

/**
 * Locates a point along a polyline ({@link PointPath}) by walking a
 * distance budget from one end of it via
 * {@link #locate(int, int, int, PointPath)}.
 * 
 * @see PointPath
 */
final class PolylineCursor {

    /** Base id; its sign picks the walk direction. */
    int index;

    /** Number of whole segments passed by the last walk. */
    int segments;

    /** Distance covered along the segment where the walk stopped. */
    int leftover;

    int lastSeg;

    /** {@code fromPos - span}, each clamped at 0; -1 after reset(). */
    int distance;

    /** X of the located point. */
    int posX;

    /** Y of the located point. */
    int posY;

    /** State bits; 0x10000000 marks the end of the path. */
    int flags;

    /** Hint X set by setHint(); -1 when unset. */
    int hintX;

    /** Hint Y set by setHint(); -1 when unset. */
    int hintY;

    /** X direction of the last segment, scaled to 100. */
    int dirX;

    /** Y direction of the last segment, scaled to 100. */
    int dirY;

    int sumX;

    int sumY;

    int cachedIndex;

    int total;

    int tangentX;

    int tangentY;

	private int scratch;

    // ── Lifecycle ─────────────────────────────────────────────────────────

    /** Reset the tracking fields. */
    final void reset() {
        index = 0; segments = 0; leftover = 0;
        distance = -1; flags = 0;
        cachedIndex = -1;
    }

	/**
	 * Adopt a snapshot taken by another cursor.
	 *
	 * @param that source cursor.
	 */
	final void copyFrom(PolylineCursor that) {
		index = that.index;
		segments = that.segments;
		leftover = that.leftover;
		distance = that.distance;
		posX = that.posX;
		posY = that.posY;
		flags = that.flags;
		// Hints are never carried over. total, tangentX and tangentY keep this cursor's own values.
		hintY = -1;
		hintX = -1;
		lastSeg = that.lastSeg;
		scratch = that.scratch;
		sumX = that.sumX;
		sumY = that.sumY;
		cachedIndex = that.cachedIndex;
		dirX = that.dirX;
		dirY = that.dirY;
	}

	// ── Position calculation ──────────────────────────────────────────────

	/**
	 * Walk {@code span} distance units along {@code path}, forward from
	 * the first vertex for a non-negative {@code baseId}, otherwise
	 * backward from the last one, and store the point reached and the
	 * direction of its segment.
	 *
	 * @param span     distance to walk.
	 * @param fromPos  position from which {@code span} is subtracted.
	 * @param baseId   stored in {@code index}; its sign picks the direction.
	 * @param path     the node list to walk.
	 */
	final void locate(int span, int fromPos, int baseId, PointPath path) {
		int offX = 0;
		int offY = 0;

		// ── Reset tracking fields for a new walk. ─────────────────────
		index = baseId;
		segments = 0;
		leftover = 0;
		flags = 0;
		// For example, fromPos 50 and span 20 give 30, while fromPos -5 gives -20, so distance can
		// be negative.
		distance = (fromPos > 0) ? fromPos : 0;
		distance -= (span > 0) ? span : 0;

		// ── Walk the polyline building the arc distance. ──────────────
		int cnt = path.pos - 1;
		int i;
		int step;

		if (baseId < 0) {
			// Reverse direction (last vertex toward index 0).
			i = cnt;
			step = -1;
		} else {
			// Forward direction (index 0 toward last vertex).
			i = 0;
			step = 1;
		}

		int last = 0;

		// Origin vertex.
		posX = path.ids[i];
		posY = path.offsets[i];

		// Hint starts unset.
		hintY = -1;
		hintX = -1;

		int x1 = posX;
		int y1 = posY;
		int dx = 0;
		int dy = 0;
		int ln = 1;
		int left = span;

		while (cnt-- > 0) {
			i += step;
			int x2 = path.ids[i];
			int y2 = path.offsets[i];

			dx = x2 - x1;
			dy = y2 - y1;

			// The squared length is an int, so deltas above 46340 overflow.
			ln = Trig.sqrt(
					dx * dx + dy * dy);

			left -= ln;

			// Segments of 10 and 10 with span 15 pass the first (left 5) and stop 5 into the
			// second, giving segments 1 and leftover 5. The walk always stops on the last segment,
			// whatever budget remains.
			if (left > 0 && cnt != 0) {
				x1 = x2;
				y1 = y2;
				++segments;
				continue;
			}
			// Offset of the stop point within this segment.
			last = ln + left;
			// A zero-length segment, or a stop at the segment's start, leaves the offset at 0 and
			// avoids dividing by zero.
			if (last > 0 && ln > 0) {
				offX = last * dx / ln;
				offY = last * dy / ln;
			}
			break;
		}

		// cnt is 0 when the walk stopped on the last segment and -1 for a one-vertex path. An
		// earlier stop leaves it positive.
		if ((cnt <= 0) &&
				(offX <= 0) && (offY <= 0)) {
			// End of the path reached without a positive offset.
			flags |= 0x10000000;
		}

		leftover = last;
		int endX = x1 + offX;
		int endY = y1 + offY;

		// Guard against a zero-length segment.
		if (dx == 0 && dy == 0) dy = 1;

		// New node position.
		posX = endX;
		posY = endY;

		// Direction of the last segment, scaled to 100.
		if (dy == 0) {
			dirX = dx > 0 ? 100 : -100;
			dirY = 0;
			return;
		}
		if (dx == 0) {
			dirX = 0;
			dirY = dy > 0 ? 100 : -100;
			return;
		}
		// For example, dx 3, dy 4 and ln 5 give 60 and 80. A zero-length segment never gets here:
		// dy was set to 1, so it takes the dx == 0 branch with dirY 100.
		dirX = dx * 100 / ln;
		dirY = dy * 100 / ln;
	}

    // ── Setters ───────────────────────────────────────────────────────────

    /** Store the hint point. */
    final void setHint(int x, int y) {
		hintX = x;
		hintY = y;
	}
}
