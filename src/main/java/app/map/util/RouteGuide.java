/*
 * Locates and moves positions along a route polyline. Static helpers read a Route's first pos
 * points from the parallel ids (x) and offsets (y) arrays to measure lengths, find the nearest
 * segment and interpolate points, using GeoMath. Instance methods need setLocator first, which
 * supplies the Session and creates the Route and Projection they work on. pointAlongPath and
 * advanceAlongPath hand back the static resultBuffer, so callers share one array that the next
 * call overwrites.
 */
package app.map.util;

import app.traffic.Route;
import app.traffic.Session;

public final class RouteGuide {
	private Session locator;
	private boolean hasRoute = false;
	private Route path;
	private Projection tracker;
	/**
	 * Three shared slots: x, y and heading in degrees; advanceAlongPath puts -1 in slot 2 when it
	 * cannot attach a route.
	 */
	private static int[] resultBuffer = new int[3];

	/**
	 * Until this runs, path and tracker are null and getTurnIndex returns -1 without touching the
	 * Session.
	 */
	public final void setLocator(Session x) {
		locator = x;
		path = new Route();
		hasRoute = true;
		tracker = new Projection();
	}

	public static final long scaleToMeters(int lat, int zoom) {
		// + and - bind tighter than >>, so the shift is 25 - zoom bits; adding 50000000 before
		// dividing by 100000000 rounds to nearest.
		long circumference = 40075004L * Trig.sin(lat);
		return ((circumference >> 17 - zoom + 8) + 50000000L) / 100000000L;
	}

	public static final int metersToPixels(int x, int y) {
		// Divides x, scaled by 100000000, by the same sin-weighted product shifted 25 bits, as
		// scaleToMeters does at zoom 0.
		long circumference = 40075004L * Trig.sin(y);
		return (int) (x * 100000000L / (circumference >> 25));
	}

	public final void updateFromLocator() {
		tracker.setCenter(locator.getCapacity(), locator.getLength(), locator.getCount());
	}

	public final void snapToPath(int x, int y, int[] out) {
		if (tracker.project(x, y)) {
			out[0] = tracker.screenX;
			out[1] = tracker.screenY;
		} else {
			out[0] = out[1] = -1;
		}
	}

	/**
	 * Writes screenY before screenX, or 0, 0 when tracker.unproject fails; getPointKey passes this
	 * order on as latitude, longitude.
	 */
	public final int[] snapToPathReversed(int x, int y, int[] out) {
		if (tracker.unproject(x, y)) {
			out[0] = tracker.screenY;
			out[1] = tracker.screenX;
		} else {
			out[0] = out[1] = 0;
		}
		return out;
	}

	/**
	 * Picks the segment with the smallest squared distance to the point, keeping the earliest
	 * segment on ties, then projects onto it going forward.
	 */
	public static void projectOntoPath(int x, int y, Route route, boolean flag, int[] out) {
		int minDist = Integer.MAX_VALUE;
		int bestSeg = 0;
		for (int i = 0; i < route.pos - 1; i++) {
			int dist;
			if ((dist = GeoMath.pointSegmentDistance(x, y, route.ids[i], route.offsets[i], route.ids[i + 1], route.offsets[i + 1])) < minDist) {
				minDist = dist;
				bestSeg = i;
			}
		}
		projectOntoSegment(x, y, route, bestSeg, true, out);
	}

	/**
	 * Writes into out[0..1] the point on segment seg nearest (x, y), and into out[2] its distance
	 * along the route: from the first point when forward, from the last point otherwise. The
	 * segment start is moved by the projection as a fraction in 1/10000. Example: segment
	 * (0,0)-(10,0) and point (4,7) give proj 4, fraction 4000, and out[0] = 0 + 4000*10/10000 = 4.
	 */
	public static void projectOntoSegment(int x, int y, Route route, int seg, boolean forward, int[] out) {
		int accumDist = 0;
		int proj, dx, dy;
		if (forward) {
			for (int i = 1; i <= seg; i++) {
				int segDx = route.ids[i] - route.ids[i - 1];
				int segDy = route.offsets[i] - route.offsets[i - 1];
				accumDist += Trig.sqrt((long) segDx * segDx + (long) segDy * segDy);
			}
			proj = GeoMath.projectionRatio(x, y, route.ids[seg], route.offsets[seg], route.ids[seg + 1], route.offsets[seg + 1]);
			dx = route.ids[seg + 1] - route.ids[seg];
			dy = route.offsets[seg + 1] - route.offsets[seg];
			out[0] = route.ids[seg];
			out[1] = route.offsets[seg];
		} else {
			// Backward, the segments after seg are summed, and the projection runs from seg+1
			// toward seg.
			for (int i = route.pos - 2; i > seg; i--) {
				int segDx = route.ids[i] - route.ids[i + 1];
				int segDy = route.offsets[i] - route.offsets[i + 1];
				accumDist += Trig.sqrt((long) segDx * segDx + (long) segDy * segDy);
			}
			proj = GeoMath.projectionRatio(x, y, route.ids[seg + 1], route.offsets[seg + 1], route.ids[seg], route.offsets[seg]);
			dx = route.ids[seg] - route.ids[seg + 1];
			dy = route.offsets[seg] - route.offsets[seg + 1];
			out[0] = route.ids[seg + 1];
			out[1] = route.offsets[seg + 1];
		}
		int fraction = proj * 10000;
		int segLen = Trig.sqrt(GeoMath.squaredDistance(route.ids[seg], route.offsets[seg], route.ids[seg + 1], route.offsets[seg + 1]));
		// A zero-length segment returns with out[0..1] at the segment start and out[2] left
		// unchanged.
		if (segLen <= 0) {
			return;
		}
		fraction /= segLen;
		out[0] += (int) ((long) fraction * dx / 10000L);
		out[1] += (int) ((long) fraction * dy / 10000L);
		out[2] = accumDist + proj;
	}

	public final int getTurnIndex(int x) {
		int pts = -1;
		// Only a return of 1 from attachRoute counts as a filled path.
		if (hasRoute && locator.attachRoute(x, path) == 1) {
			pts = pathLength(path);
		}
		return pts;
	}

	/**
	 * Total length of all segments of r in coordinate units: 0 for null, -1 for no points, 0 for a
	 * single point.
	 */
	public static int pathLength(Route r) {
		if (r == null) {
			return 0;
		}
		int pts = r.pos;
		int segStart = 0;
		int count = pts;
		int total = 0;
		Route route = r;
		if (r == null || segStart > route.pos - 1 || count <= 0 || count > route.pos) {
			return -1;
		}
		// index of the last point covered by the range
		if ((count = segStart + count - 1) > route.pos - 1) {
			return -1;
		}
		for (int i = segStart; i != count; i++) {
			total += GeoMath.distanceMeters(route.ids[i], route.offsets[i], route.ids[i + 1], route.offsets[i + 1]);
		}
		pts = total;
		return pts;
	}

	/**
	 * Point and heading at dist from the start of r (forward) or from its end. Each segment's
	 * length is subtracted from dist until it turns negative, and the overshoot then steps back
	 * from that segment's far end. Example: points (0,0), (10,0), (20,0) with dist 15 forward go
	 * 15 → 5 → -5 at seg 2, giving 20 + 10 * -5 / 10 = 15. A dist at or beyond the total gives the
	 * end point with the last segment's heading; a negative dist returns null.
	 */
	public static int[] pointAlongPath(Route r, boolean forward, int dist) {
		if (r == null || dist < 0) {
			return null;
		}
		int dx = 0;
		int dy = 0;
		int segLen = 1;
		int seg;
		if (forward) {
			seg = 1;
			for (; dist >= 0 && seg < r.pos; dist -= segLen, seg++) {
				dx = r.ids[seg] - r.ids[seg - 1];
				dy = r.offsets[seg] - r.offsets[seg - 1];
				segLen = Trig.sqrt((long) dx * dx + (long) dy * dy);
			}
			seg--;
		} else {
			seg = r.pos - 2;
			for (; dist >= 0 && seg >= 0; dist -= segLen, seg--) {
				dx = r.ids[seg] - r.ids[seg + 1];
				dy = r.offsets[seg] - r.offsets[seg + 1];
				segLen = Trig.sqrt((long) dx * dx + (long) dy * dy);
			}
			seg++;
		}
		if (dist < 0) {
			resultBuffer[2] = GeoMath.angleOf(dx, dy);
			int interpX = dx * dist / segLen;
			int interpY = dy * dist / segLen;
			resultBuffer[0] = r.ids[seg] + interpX;
			resultBuffer[1] = r.offsets[seg] + interpY;
		} else if (forward) {
			resultBuffer[0] = r.ids[r.pos - 1];
			resultBuffer[1] = r.offsets[r.pos - 1];
			resultBuffer[2] = GeoMath.angleOf(r.ids[r.pos - 1] - r.ids[r.pos - 2], r.offsets[r.pos - 1] - r.offsets[r.pos - 2]);
		} else {
			resultBuffer[0] = r.ids[0];
			resultBuffer[1] = r.offsets[0];
			resultBuffer[2] = GeoMath.angleOf(r.ids[0] - r.ids[1], r.offsets[0] - r.offsets[1]);
		}
		return resultBuffer;
	}

	/**
	 * Snaps (x, y) through the tracker, then converts the result, read as latitude and longitude,
	 * to a packed world pixel; a null scratch gets a new two-slot array.
	 */
	public final long getPointKey(int x, int y, int[] scratch) {
		if (scratch == null) {
			scratch = new int[2];
		}
		snapToPathReversed(x, y, scratch);
		long packed = GeoMath.latLonToPacked(scratch[0], scratch[1]);
		return GeoMath.wrapPacked(packed);
	}

	/**
	 * Moves offset y within entry x forward by y2, crossing to locator.nextPhase entries until the
	 * distance is used up. When no next entry exists (0), y stops at the end of the current entry.
	 * Example: entry length 100, y 80, y2 50 uses 20, the next entry starts at 0, and y ends at
	 * 30. The final entry is walked forward only when x is positive.
	 */
	public final int[] advanceAlongPath(int x, int y, int y2) {
		while (y2 > 0) {
			int segLen = locator.getEntryIndex(x);
			// An offset past the reported length counts as that length, so the remaining distance
			// is never negative.
			if (y > segLen) {
				segLen = y;
			}
			if (segLen - y < y2) {
				int nextSeg;
				if ((nextSeg = locator.nextPhase(x)) != 0) {
					y2 -= segLen - y;
					y = 0;
					x = nextSeg;
					continue;
				}
				y2 = 0;
				y = segLen;
				continue;
			}
			y += y2;
			y2 = 0;
		}
		if (locator.attachRoute(x, path) == 1) {
			resultBuffer = pointAlongPath(path, x > 0, y);
		} else {
			resultBuffer[2] = -1;
		}
		return resultBuffer;
	}
}
