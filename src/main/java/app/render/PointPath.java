/*
 * Keeps a path of pos points, x in the inherited ids and y in offsets, rotates them in place and
 * passes clipped consecutive segments to an EdgeBuilder, walking from the end when direction is
 * negative.
 */
package app.render;

import app.traffic.Route;
import app.traffic.TimingState;

final class PointPath extends Route {
	int direction;

	PointPath() {
		new TimingState();
		direction = 0;
	}

	/**
	 * x' = (((x - centerX) << 10) + 512 + dx * cos - dy * sin) >> 9: x 100, centerX 60, cos 1024,
	 * sin 0 and a point 10 right of x give (41472 + 10240) >> 9 = 101.
	 */
	final void rotatePoints(int x, int y, int cosAngle, int sinAngle, int centerX, int centerY) {
		if(pos <= 0) {
			return;
		}

		long rotKeyCos = cosAngle;
		long rotKeySin = sinAngle;
		long rotSrcCx = (x - centerX << 10) + 512;
		long rotSrcCy = (y - centerY << 10) + 512;

		for(int idx = 0; idx < pos; ++idx) {
			long offX = ids[idx] - x;
			long offY = offsets[idx] - y;
			ids[idx] = (int)(rotSrcCx + offX * rotKeyCos - offY * rotKeySin >> 9);
			offsets[idx] = (int)(rotSrcCy + offX * rotKeySin + offY * rotKeyCos >> 9);
		}

	}

	final int walkSegments(Panner panner, EdgeBuilder edges) {
		if(pos <= 1) {
			return 0;
		}

		int cursor = pos;
		int step;
		int current;
		int last;
		if(direction < 0) {
			step = -1;
			current = cursor - 1;
			last = 0;
		} else {
			step = 1;
			current = 0;
			last = cursor - 1;
		}

		panner.clip(ids[current], offsets[current], false);

		while(--cursor > 0) {
			current += step;
			panner.clip(ids[current], offsets[current], true);
			if(!panner.isOutside()) {
				// A clipped segment that does not continue the stroke ends it and starts a new one
				// at its first point.
				if(edges.isNewPoint(panner.x0, panner.y0)) {
					edges.finishStroke();
					edges.lineTo(panner.x0, panner.y0, false);
				}

				edges.lineTo(panner.x1, panner.y1, current == last);
			}
		}

		return panner.getResult();
	}
}
