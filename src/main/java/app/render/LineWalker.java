package app.render;

/**
 * Bresenham-style polygon edge set up from the endpoints of a line
 * segment. {@link #next} links edges into a list.
 */
final class LineWalker {

	/** Smaller X of the two endpoints. */
	short xMin;

	/** Larger X of the two endpoints. */
	short xMax;

	/** Larger Y of the two endpoints. */
	short yMax;

	/** Smaller Y of the two endpoints. */
	short yMin;

	/** Current X position. */
	short curX;

	/** Bresenham error term increment 1. */
	short errorInc;

	/** Bresenham error term increment 2. */
	short errorDec;

	/** Current Bresenham error accumulator. */
	short error;

	/** X at the endpoint with the larger Y. */
	short startX;

	/** Previous X position. */
	short lastX;

	/** 3 for a diagonal edge, otherwise 0. */
	short phase;

	/** X step direction (-1, 0 or 1). */
	short stepDir;

	short spare;

	/** X change per Y step, fixed point with 11 fraction bits. */
	int slope;

	/** Edge kind: 0 horizontal, 1 X-major, 2 vertical or Y-major. */
	byte mode;

	/** Step counter, reset for each new segment. */
	int stepCount;

	/** Next edge in the list. */
	LineWalker next;

	/**
	 * Configure this edge from line-segment endpoints.
	 *
	 * @param x1 first endpoint X.
	 * @param y1 first endpoint Y.
	 * @param x2 second endpoint X.
	 * @param y2 second endpoint Y.
	 */
	final void setEndpoints(int x1, int y1, int x2, int y2) {
		// The counter is cleared so a reused edge starts counting at its new segment.
		stepCount = 0;

		// X bounds
		if (x2 > x1) {
			// Coordinates are narrowed to short, so values outside -32768..32767 wrap.
			xMin = (short) x1;
			xMax = (short) x2;
		} else {
			xMin = (short) x2;
			xMax = (short) x1;
		}

		// Compute deltas and pick state.
		int dy;
		int dx;

		// The edge runs from the endpoint with the larger Y, and dx is the X change toward the
		// other end, so its sign gives the step direction. For example, (10,20) to (4,5) gives dy
		// 15, dx -6 and startX 10.
		if (y1 > y2) {
			dy = y1 - y2;
			dx = x2 - x1;

			yMax = (short) y1;
			yMin = (short) y2;
			startX = (short) x1;
		} else {
			dy = y2 - y1;
			dx = x1 - x2;

			yMax = (short) y2;
			yMin = (short) y1;
			startX = (short) x2;
		}

		// The mode selection.
		if (dx == 0 || dy == 0) {
			// Horizontal or vertical line.
			errorInc = 0;
			errorDec = 0;
			error = 0;

			if (dx == 0) {
				// Vertical line (constant X).
				slope = 0;
				stepDir = 0;
				mode = 2;
			} else {
				// Horizontal line.
				stepDir = 1;
				mode = 0;
			}
			phase = 0;
		} else {
			// Diagonal line.
			slope = (dx << 11) / dy;

			// Compute direction.
			if (dx < 0) {
				dx = -dx;
				stepDir = -1;
			} else {
				stepDir = 1;
			}

			// Slope is taken before dx loses its sign. For dx -6 and dy 15 the slope is -819,
			// about -0.4 X per row. The edge is Y-major with errorInc 12, errorDec -18 and error
			// -3. Equal deltas also count as Y-major.
			if (dy >= dx) {
				// Y-major diagonal.
				errorInc = (short) (dx << 1);
				errorDec = (short) ((dx - dy) << 1);
				error = (short) ((dx << 1) - dy);
				mode = 2;
				phase = 3;
			} else {
				// X-major diagonal.
				errorInc = (short) (dy << 1);
				errorDec = (short) ((dy - dx) << 1);
				error = (short) ((dy << 1) - dx);
				mode = 1;
				phase = 3;
			}
		}

		// Single store of curX from either branch.
		curX = startX;
		lastX = curX;
	}
}
