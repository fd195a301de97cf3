/*
 * Turns a sequence of integer pixel vertices into the outline edges of a thick polyline and passes
 * them to an EdgeBuilder, working in 1/8-pixel units. Calls are expected in the order setAnchor,
 * start (first segment plus start cap), any number of moveTo, then draw or drawTarget to emit the
 * last segment and its cap. Each segment's outer and inner edges stay pending in fields until the
 * next corner is known, so the join can trim or extend them before they are emitted. Very short or
 * nearly straight steps are merged by sliding the current vertex instead of making a corner, sharp
 * turns get a rounded outside, and reversals are cut where the old and new edges cross.
 */
package app.render;

import app.map.util.Trig;

/**
 * Incremental polyline tracer for the renderer's line primitive: it advances
 * one vertex at a time ({@code moveTo}) and emits the outer and inner edges of
 * the thick line to an {@link EdgeBuilder}.
 */
final class LineTracer
{
	/**
	 * Sink for all edges; edges on the outer side of the line body are passed 512 as the last
	 * argument and those on the inner side 768.
	 */
	private EdgeBuilder builder;

	/**
	 * Full line width in 1/8-pixel units: computeOffset halves it into the side offset, and moveTo
	 * also uses it as the shortest segment that may turn back and, doubled, as the limit for
	 * merging slight bends. The constructor leaves it 0, which puts both edges on the centre line.
	 */
	int threshold;

	/**
	 * Vertices accepted since setAnchor: start and every moveTo that emits a corner add one, while
	 * merged steps do not.
	 */
	int moveCount;

	/**
	 * The pending outer edge runs from (outerX1,outerY1) to (outerX2,outerY2), and the inner edge
	 * likewise; they belong to the segment ending at the head and are emitted only when the next
	 * corner or a cap trims them.
	 */
	private int outerX1;

	private int innerX1;

	private int outerY1;

	private int innerY1;

	/**
	 * End of the pending edges; computeOffset with updateEnd places it at head plus (outer) or
	 * minus (inner) the offset.
	 */
	private int outerX2;

	private int innerX2;

	private int outerY2;

	private int innerY2;

	// tracer state: line-half offset, anchor/current vertex, segment heading
	private int offsetX;

	private int offsetY;

	/**
	 * The anchor is the start of the current segment and the head is its end, both in 1/8-pixel
	 * units; distance holds their length.
	 */
	private int anchorX;

	private int anchorY;

	private int headX;

	private int headY;

	/**
	 * Signed turn of the last emitted corner, 0 after start; a slight bend is merged only when its
	 * turn has the same sign or this is 0.
	 */
	private int turnSign;

	private int distance;

	/**
	 * Slight bends merged since the last emitted corner; at most two in a row are allowed.
	 */
	private int turnCount;

	/**
	 * Scratch result, read right after the call: the side offset from computeOffset or the
	 * crossing point from segmentsCross.
	 */
	private int tangentX;

	private int tangentY;

	LineTracer(EdgeBuilder builder)
	{
		this.builder = builder;
		threshold = 0;
		moveCount = 0;
	}

	// anchor the trace at integer pixel (x,y); resets move count
	final boolean setAnchor(int x, int y)
	{
		moveCount = 0;
		// Shifting by 3 gives 1/8-pixel units, so pixel 5 becomes 40; every later length and limit
		// uses these units, so 16 means two pixels.
		anchorX = x << 3;
		anchorY = y << 3;
		return true;
	}

	// extend the trace to integer pixel (x,y), emitting the edges of the
	// previous segment; returns false when a turning-back segment is too short
	// and mustMove is not set
	final boolean moveTo(int x, int y, boolean mustMove)
	{
		x <<= 3;
		y <<= 3;
		int offX1 = headX - anchorX;
		int offY1 = headY - anchorY;
		int offX2 = x - headX;
		int offY2 = y - headY;
		// The root of a quarter of the squared length, doubled: if Trig.sqrt is a square root,
		// offsets (24,32) give 144+256=400, root 20, length 40.
		int segLen = Trig.sqrt((offX2 * offX2 >> 2) + (offY2 * offY2 >> 2)) << 1;
		if (segLen <= 16) {
			jumpTo(x, y);
			return true;
		}
		// A non-negative dot product means the new segment turns by at most 90 degrees from the
		// previous one.
		boolean forward = offX1 * offX2 + offY1 * offY2 >= 0;

		// If both segments together are at most 112 units (14 pixels), the corner is dropped and
		// the head slides to the new point.
		if (segLen + distance <= 112) {
			jumpTo(x, y);
			return true;
		}

		if (segLen <= 28 || distance <= 28) {
			// one of the two segments is short: shift the current vertex along
			// the longer one so the corner has room
			int savedHeadX = headX;
			int savedHeadY = headY;
			if (segLen <= distance) {
				int offX5 = x - headX;
				int offY5 = y - headY;
				int mx = offX5 >= 0 ? offX5 : -offX5;
				int my = offY5 >= 0 ? offY5 : -offY5;
				int avX;
				int avY;
				if (mx >= my) {
					int px = offX5 + (offX5 >= 0 ? 20 : -20);
					// Lengthens the vector by 20 units along its major axis and, with rounding, by
					// the matching amount along the minor axis: (40,-10) becomes (60,-15).
					// Subtracting it from the new point moves the head 20 units back, away from
					// that point.
					int py = offY5 + (offY5 >= 0 ? (my * 20 + 4) / mx : -(my * 20 + 4) / mx);
					avX = px;
					avY = py;
				} else {
					int py = offY5 + (offY5 >= 0 ? 20 : -20);
					int px = offX5 + (offX5 >= 0 ? (mx * 20 + 4) / my : -(mx * 20 + 4) / my);
					avX = px;
					avY = py;
				}
				headX = x - avX;
				headY = y - avY;
				// For a forward turn with a long previous segment, the head is then pulled 17
				// units back along that segment toward the anchor, using the same major-axis
				// scaling.
				if (forward && distance > 56) {
					int offX6 = headX - anchorX;
					int offY6 = headY - anchorY;
					int ax6 = offX6 >= 0 ? offX6 : -offX6;
					int ay6 = offY6 >= 0 ? offY6 : -offY6;
					int offX7;
					int offY7;
					if (ax6 >= ay6) {
						int px = offX6 + (offX6 >= 0 ? -17 : 17);
						int py = offY6 + (offY6 >= 0 ? -(ay6 * 17 / ax6) : ay6 * 17 / ax6);
						offX7 = px;
						offY7 = py;
					} else {
						int py = offY6 + (offY6 >= 0 ? -17 : 17);
						int px = offX6 + (offX6 >= 0 ? -(ax6 * 17 / ay6) : ax6 * 17 / ay6);
						offX7 = px;
						offY7 = py;
					}
					headX = anchorX + offX7;
					headY = anchorY + offY7;
				}
			} else {
				// Mirror case where the previous segment is shorter: the head is pushed 20 units
				// onward along it, and for a long new segment it is then pulled 17 units toward
				// the new point.
				int offX5 = headX - anchorX;
				int offY5 = headY - anchorY;
				int mx = offX5 >= 0 ? offX5 : -offX5;
				int my = offY5 >= 0 ? offY5 : -offY5;
				int avX;
				int avY;
				if (mx >= my) {
					int px = offX5 + (offX5 >= 0 ? 20 : -20);
					int py = offY5 + (offY5 >= 0 ? (my * 20 + 4) / mx : -(my * 20 + 4) / mx);
					avX = px;
					avY = py;
				} else {
					int py = offY5 + (offY5 >= 0 ? 20 : -20);
					int px = offX5 + (offX5 >= 0 ? (mx * 20 + 4) / my : -(mx * 20 + 4) / my);
					avX = px;
					avY = py;
				}
				headX = anchorX + avX;
				headY = anchorY + avY;
				if (forward && segLen > 56) {
					int offX6 = x - headX;
					int offY6 = y - headY;
					int ax6 = offX6 >= 0 ? offX6 : -offX6;
					int ay6 = offY6 >= 0 ? offY6 : -offY6;
					int offX7;
					int offY7;
					if (ax6 >= ay6) {
						int px = offX6 + (offX6 >= 0 ? -17 : 17);
						int py = offY6 + (offY6 >= 0 ? -(ay6 * 17 / ax6) : ay6 * 17 / ax6);
						offX7 = px;
						offY7 = py;
					} else {
						int py = offY6 + (offY6 >= 0 ? -17 : 17);
						int px = offX6 + (offX6 >= 0 ? -(ax6 * 17 / ay6) : ax6 * 17 / ay6);
						offX7 = px;
						offY7 = py;
					}
					headX = x - offX7;
					headY = y - offY7;
				}
			}

			// Both segments are measured again after the shift. If either is still at most 28
			// units, the head is restored and dz = -1 routes the point through jumpTo; otherwise
			// computeOffset rebuilds the pending edge ends around the moved head.
			int dx = x - headX;
			int dy = y - headY;
			int dz = Trig.sqrt((dx * dx >> 2) + (dy * dy >> 2)) << 1;
			dx = headX - anchorX;
			dy = headY - anchorY;
			int dw = Trig.sqrt((dx * dx >> 2) + (dy * dy >> 2)) << 1;
			if (dw <= 28 || dz <= 28) {
				// back off to the old position
				headX = savedHeadX;
				headY = savedHeadY;
				dz = -1;
			} else {
				distance = dw;
				computeOffset(dx, dy, dw, true);
			}
			segLen = dz;
			if (segLen <= 0) {
				jumpTo(x, y);
				return true;
			}

			// The vectors and the direction test must be recomputed because the head has moved.
			offX1 = headX - anchorX;
			offY1 = headY - anchorY;
			offX2 = x - headX;
			offY2 = y - headY;
			forward = offX1 * offX2 + offY1 * offY2 >= 0;
		}

		boolean coalesce = false;
		// 0: plain join, 1: join at the crossing of the edges, 2: join with a reversal edge
		int reversing = 0;
		boolean roundEnd = false;
		// Both directions are scaled to length 32, so the cross product is about 1024 times the
		// sine of the turn: 500 is roughly a 29 degree bend and 25 is under 1.5 degrees.
		int preNx = (offX1 << 5) / distance;
		int preNy = (offY1 << 5) / distance;
		int offX5 = (offX2 << 5) / segLen;
		int offY5 = (offY2 << 5) / segLen;
		// signed turn of the new segment against the previous one
		int turn = offX5 * preNy - preNx * offY5;
		int turnCross = turn < 0 ? -turn : turn;
		if (forward) {
			// nearly straight: merge the vertex into the segment
			if (turnCross == 0) {
				coalesce = true;
			} else if (turnCross >= 25) {
				if (turnCross > 500) {
					roundEnd = true;
				}
			} else if (turnCount < 2 && segLen < threshold << 1 && turn * turnSign >= 0) {
				coalesce = true;
				turnCount++;
			}
		} else {
			// Turning back by more than 90 degrees always rounds the outside; below 750, a sharp
			// reversal, the other side is cut where the old and new edges cross.
			roundEnd = true;
			if (turnCross < 750) {
				reversing = 1;
			}
			if (segLen <= threshold) {
				// too short to turn back
				if (mustMove) {
					jumpTo(x, y);
					return true;
				}
				return false;
			}
		}
		if (coalesce || segLen <= 28 || distance <= 28) {
			jumpTo(x, y);
			return true;
		}

		// compute the new corners
		computeOffset(offX2, offY2, segLen, false);
		// nx, ny is the half-width side offset of the new segment; its edges start at the head
		// plus or minus this offset and end at the new point plus or minus it.
		int nx = tangentX;
		int ny = tangentY;
		int outerStartX = headX + nx;
		int innerStartX = headX - nx;
		int outerStartY = headY + ny;
		int innerStartY = headY - ny;
		int outerEndX = x + nx;
		int innerEndX = x - nx;
		int outerEndY = y + ny;
		int innerEndY = y - ny;

		int miterDx;
		int miterDy;
		if (turn > 0) {
			miterDx = outerEndX - outerX2;
			miterDy = outerEndY - outerY2;
		} else {
			miterDx = innerEndX - innerX2;
			miterDy = innerEndY - innerY2;
		}

		if (reversing == 0 || !roundEnd) {
			// The average of the old and new offsets has length w*cos(a/2) for half width w and
			// turn a. Scaling it by w*w over its squared length gives w/cos(a/2), which reaches
			// the point where both offset edges meet. Here w is threshold/2+1, so threshold 32
			// gives maxSq 289.
			int pown = (threshold >> 1) + 1;
			int maxSq = pown * pown;
			miterDx = nx + offsetX >> 1;
			miterDy = ny + offsetY >> 1;
			int magSq = miterDx * miterDx + miterDy * miterDy;
			if (maxSq > magSq) {
				// stretch a short miter vector towards the minimum size, rounding the divisions
				magSq++;
				miterDx = (miterDx * maxSq + (magSq >> 1)) / magSq;
				miterDy = (miterDy * maxSq + (magSq >> 1)) / magSq;
			}
			// When one segment is axis-aligned (a zero offset component), the miter takes that
			// segment's exact offset on one axis and is pushed 8 units, one pixel, further from
			// zero on the other.
			if (offsetY != 0 && ny != 0) {
				if (offsetX == 0 || nx == 0) {
					miterDy = offsetX == 0 ? offsetY : ny;
					miterDx += miterDx > 0 ? 8 : -8;
				}
			} else {
				miterDx = offsetY == 0 ? offsetX : nx;
				miterDy += miterDy > 0 ? 8 : -8;
			}
		}

		if (turn > 0) {
			// positive turn : outer path
			if (reversing == 1) {
				// On a reversal, if the new outer edge crosses the pending one, both are cut at
				// the crossing; otherwise reversing 2 keeps the pending edge whole and links its
				// end to the new start with a separate edge.
				if (segmentsCross(outerStartX, outerStartY, outerEndX, outerEndY, true)) {
					outerStartX = tangentX;
					outerStartY = tangentY;
				} else {
					reversing = 2;
				}
			} else {
				outerStartX = headX + miterDx;
				outerStartY = headY + miterDy;
				// A sharp turn into a segment no longer than the width, whose miter reaches past
				// the segment's length, collapses the new edge to the miter point.
				if (turnCross > 250 && segLen <= threshold && miterDx * miterDx + miterDy * miterDy > segLen * segLen) {
					outerEndX = outerStartX;
					outerEndY = outerStartY;
				}
			}
			if (reversing == 2) {
				builder.addEdge(outerX1, outerY1, outerX2, outerY2, 512);
				builder.addEdge(outerX2, outerY2, outerStartX, outerStartY, 8704);
			} else {
				builder.addEdge(outerX1, outerY1, outerStartX, outerStartY, 512);
			}
			if (roundEnd) {
				builder.addEdge(innerX1, innerY1, innerX2, innerY2, 768);
				// add rounded end
				if (builder.needsSubdivision(innerX2, innerY2, innerStartX, innerStartY, 49)) // add a midpoint
				{
					// The control point is the chord midpoint plus a quarter of the chord turned
					// 90 degrees, pulled back 16 units per axis; for example, (0,0) to (80,0)
					// gives (24,4).
					int halfDy = innerY2 - innerStartY + 1 >> 1;
					int ctrlX = innerX2 + innerStartX + (halfDy + (halfDy < 0 ? 32 : -32)) >> 1;
					int halfDx = innerStartX - innerX2 + 1 >> 1;
					int ctrlY = innerY2 + innerStartY + (halfDx + (halfDx < 0 ? 32 : -32)) >> 1;
					builder.addEdge(innerX2, innerY2, ctrlX, ctrlY, 768);
					builder.addEdge(ctrlX, ctrlY, innerStartX, innerStartY, 768);
				} else {
					builder.addEdge(innerX2, innerY2, innerStartX, innerStartY, 768);
				}
			} else {
				innerStartX = headX - miterDx;
				innerStartY = headY - miterDy;
				builder.addEdge(innerX1, innerY1, innerStartX, innerStartY, 768);
			}
		} else {
			// A zero or negative turn mirrors the branch above with the outer and inner sides
			// swapped.
			if (reversing == 1) {
				if (segmentsCross(innerStartX, innerStartY, innerEndX, innerEndY, false)) {
					innerStartX = tangentX;
					innerStartY = tangentY;
				} else {
					reversing = 2;
				}
			} else {
				innerStartX = headX - miterDx;
				innerStartY = headY - miterDy;
				if (turnCross > 250 && segLen <= threshold && miterDx * miterDx + miterDy * miterDy > segLen * segLen) {
					innerEndX = innerStartX;
					innerEndY = innerStartY;
				}
			}
			if (reversing == 2) {
				builder.addEdge(innerX1, innerY1, innerX2, innerY2, 768);
				builder.addEdge(innerX2, innerY2, innerStartX, innerStartY, 8960);
			} else {
				builder.addEdge(innerX1, innerY1, innerStartX, innerStartY, 768);
			}
			if (roundEnd) {
				builder.addEdge(outerX1, outerY1, outerX2, outerY2, 512);
				// rounded end
				if (builder.needsSubdivision(outerX2, outerY2, outerStartX, outerStartY, 49)) { // add a midpoint
					// Same construction, using the opposite quarter-chord turn and 8 units of
					// pull-back.
					int halfDy = outerStartY - outerY2 + 1 >> 1;
					int ctrlX = outerX2 + outerStartX + (halfDy + (halfDy < 0 ? 16 : -16)) >> 1;
					int halfDx = outerX2 - outerStartX + 1 >> 1;
					int ctrlY = outerY2 + outerStartY + (halfDx + (halfDx < 0 ? 16 : -16)) >> 1;
					builder.addEdge(outerX2, outerY2, ctrlX, ctrlY, 512);
					builder.addEdge(ctrlX, ctrlY, outerStartX, outerStartY, 512);
				} else {
					builder.addEdge(outerX2, outerY2, outerStartX, outerStartY, 512);
				}
			} else {
				outerStartX = headX + miterDx;
				outerStartY = headY + miterDy;
				builder.addEdge(outerX1, outerY1, outerStartX, outerStartY, 512);
			}
		}
		// The new segment's edges become pending and the head becomes the anchor; these edges are
		// emitted at the next corner or by draw or drawTarget.
		outerX1 = outerStartX;
		outerY1 = outerStartY;
		outerX2 = outerEndX;
		outerY2 = outerEndY;
		innerX1 = innerStartX;
		innerY1 = innerStartY;
		innerX2 = innerEndX;
		innerY2 = innerEndY;
		offsetX = nx;
		offsetY = ny;
		anchorX = headX;
		anchorY = headY;
		headX = x;
		headY = y;
		distance = segLen;
		turnSign = turn;
		moveCount++;
		turnCount = 0;
		return true;
	}

	/**
	 * Turns (dx,dy) by 90 degrees and scales it to the width, widens it by 1 when axis-aligned or
	 * by 8 when diagonal, then halves it: dx=100, dy=0, threshold 32 gives -32, then -33, then
	 * -17. With updateEnd the head must already be in place.
	 */
	private void computeOffset(int dx, int dy, int dw, boolean updateEnd)
	{
		int right = dy * threshold / dw;
		int up = -(dx * threshold / dw);
		int step = 1;
		if (right != 0 && up != 0) {
			step = 8;
		}
		if (right < 0) {
			right -= step;
		} else if (right > 0) {
			right += step;
		}
		if (up < 0) {
			up -= step;
		} else if (up > 0) {
			up += step;
		}
		right >>= 1;
		up >>= 1;
		tangentX = right;
		tangentY = up;
		if (updateEnd) {
			// also store the offset and the edge ends at the current vertex
			offsetX = right;
			offsetY = up;
			outerX2 = headX + offsetX;
			innerX2 = headX - offsetX;
			outerY2 = headY + offsetY;
			innerY2 = headY - offsetY;
		}
	}

	private void jumpTo(int x, int y)
	{
		// Drops the current vertex: the head moves to the new point and the segment is rebuilt
		// from the anchor. A point within 16 units of the anchor changes nothing.
		int dx = x - anchorX;
		int dy = y - anchorY;
		int dist = Trig.sqrt((dx * dx >> 2) + (dy * dy >> 2)) << 1;
		if (dist > 16) {
			distance = dist;
			headX = x;
			headY = y;
			computeOffset(dx, dy, dist, true);
		}
	}

	// tests whether segment (x1,y1)-(x2,y2) crosses the last outer or inner
	// edge; on a crossing the crossing point is stored in tangentX/tangentY
	private boolean segmentsCross(int x1, int y1, int x2, int y2, boolean outer)
	{
		boolean crosses = true;
		int lineA = 0;
		int lineB = 0;
		int lineC = 0;
		int edgeX1;
		int edgeY1;
		int edgeX2;
		int edgeY2;
		if (outer) {
			// Coordinates are divided by 4 before building the line equations, which keeps the
			// products smaller.
			edgeX1 = outerX1 >> 2;
			edgeY1 = outerY1 >> 2;
			edgeX2 = outerX2 >> 2;
			edgeY2 = outerY2 >> 2;
		} else {
			edgeX1 = innerX1 >> 2;
			edgeY1 = innerY1 >> 2;
			edgeX2 = innerX2 >> 2;
			edgeY2 = innerY2 >> 2;
		}

		x1 >>= 2;
		y1 >>= 2;
		x2 >>= 2;
		y2 >>= 2;
		// The edge line is A*x + B*y + C = 0; a point lying on it counts as the negative side
		// because the test is strictly greater than zero.
		int edgeA = edgeY1 - edgeY2;
		int edgeB = edgeX2 - edgeX1;
		int edgeC = -(edgeX1 * edgeA + edgeY1 * edgeB);
		// both segment ends on the same side of the edge line
		if ((edgeA * x1 + edgeB * y1 + edgeC > 0) == (edgeA * x2 + edgeB * y2 + edgeC > 0)) {
			crosses = false;
		}
		if (crosses) {
			lineA = y1 - y2;
			lineB = x2 - x1;
			lineC = -(x1 * lineA + y1 * lineB);
			// both edge ends on the same side of the segment line
			if ((lineA * edgeX1 + lineB * edgeY1 + lineC > 0) == (lineA * edgeX2 + lineB * edgeY2 + lineC > 0)) {
				crosses = false;
			}
		}

		if (crosses) {
			// Cramer's rule: 2^30 over the determinant, shifted right by 28, divides by the
			// determinant and multiplies by 4, which restores full 1/8-pixel units.
			long scale = 1073741824L / (edgeA * lineB - lineA * edgeB);
			tangentX = (int) (scale * (lineC * edgeB - edgeC * lineB) + 32768L >> 28);
			tangentY = (int) (scale * (edgeC * lineA - lineC * edgeA) + 32768L >> 28);
		}

		return crosses;
	}

	// start the outline at the anchor with a start cap
	final boolean start(int x, int y)
	{
		turnCount = 0;
		turnSign = 0;
		x <<= 3;
		y <<= 3;
		int dx = x - anchorX;
		int dy = y - anchorY;
		distance = Trig.sqrt((dx * dx >> 2) + (dy * dy >> 2)) << 1;
		// A first segment under 32 units (4 pixels) is refused; nothing is emitted and moveCount
		// is unchanged.
		if (distance < 32) {
			// too short
			return false;
		}
		moveCount++;
		headY = y;
		headX = x;
		computeOffset(dx, dy, distance, true);
		// The pending edges start at the sides of the anchor; computeOffset has already set their
		// ends at the head.
		outerX1 = anchorX + offsetX;
		innerX1 = anchorX - offsetX;
		outerY1 = anchorY + offsetY;
		innerY1 = anchorY - offsetY;
        // Chamfered cap: l and r lie half an offset to either side of the anchor and half an
        // offset behind it along the segment, joined by three edges. Otherwise one straight edge
        // crosses the end.
        if (builder.needsSubdivision(outerX1, outerY1, innerX1, innerY1, 25))
        {
            int ox = -(this.offsetX / 2);
            int oy = -(this.offsetY / 2);
            int rx = this.anchorX + ox - oy;
            int ry = this.anchorY + oy + ox;
            int lx = this.anchorX - ox - oy;
            int ly = this.anchorY - oy + ox;
            this.builder.addEdge(this.outerX1, this.outerY1, lx, ly, 4864);
            this.builder.addEdge(this.innerX1, this.innerY1, rx, ry, 4608);
            this.builder.addEdge(lx, ly, rx, ry, 4864);
        } else
        {
            builder.addEdge(outerX1, outerY1, innerX1, innerY1, 4864);
        }
		return true;
	}

	// emit the last segment and close the outline with an end cap
	final void draw()
	{
		// distance stays 0 on a new tracer until start or a move sets it, so such a tracer emits
		// nothing here.
		if (distance <= 0) {
			return;
		}
		builder.addEdge(outerX1, outerY1, outerX2, outerY2, 512);
		builder.addEdge(innerX1, innerY1, innerX2, innerY2, 768);
        // The end cap mirrors the start cap, with its chamfer points half an offset ahead of the
        // head.
        if (builder.needsSubdivision(outerX2, outerY2, innerX2, innerY2, 25))
        {
            int tipX = this.offsetX / 2;
            int tipY = this.offsetY / 2;
            int upperX = this.headX + tipX - tipY;
            int upperY = this.headY + tipY + tipX;
            int lowerX = this.headX - tipX - tipY;
            int lowerY = this.headY - tipY + tipX;
            this.builder.addEdge(this.outerX2, this.outerY2, upperX, upperY, 4608);
            this.builder.addEdge(this.innerX2, this.innerY2, lowerX, lowerY, 4864);
            this.builder.addEdge(upperX, upperY, lowerX, lowerY, 4608);
        } else
        {
            builder.addEdge(outerX2, outerY2, innerX2, innerY2, 4608);
        }
	}

	// emit the last segment and close the outline with a pointed head
	final void drawTarget(int headWidth, int headLength, boolean lengthFirst)
	{
		if (distance <= 0) {
			return;
		}
		// The sizes shift by 4 while coordinates shift by 3, so each side of the head spans
		// headWidth pixels and the tip lies 2*headLength pixels past the head; headLength 3 puts
		// it 48 units ahead.
		headLength <<= 4;
		headWidth <<= 4;
		builder.addEdge(outerX1, outerY1, outerX2, outerY2, 512);
		builder.addEdge(innerX1, innerY1, innerX2, innerY2, 768);
		int dx = headX - anchorX;
		int dy = headY - anchorY;
		int ds = distance + headLength;
		if (lengthFirst) {
			int adx = dy;
			if (adx < 0) {
				adx = -adx;
			}
			int ady = dx;
			if (ady < 0) {
				ady = -ady;
			}
			// When lengthFirst is set and the segment is steeper than 45 degrees (|dy| > |dx|),
			// the tip moves a further third, 16 units for headLength 3.
			if (adx > ady) {
				ds += headLength / 3;
			}
		}
		int tx = anchorX + ds * dx / distance;
		int ty = anchorY + ds * dy / distance;
		// The base offset is the segment turned the same way as in computeOffset, so head plus
		// this offset lies on the outer side.
		int px = ((dy * headWidth / distance) + 1) >> 1;
		int py = ((-dx * headWidth / distance) + 1) >> 1;
		int lx = headX + px;
		int ly = headY + py;
		builder.addEdge(outerX2, outerY2, lx, ly, 512);
		builder.addEdge(lx, ly, tx, ty, 512);
		lx = headX - px;
		ly = headY - py;
		builder.addEdge(innerX2, innerY2, lx, ly, 768);
		builder.addEdge(lx, ly, tx, ty, 768);
	}
}
