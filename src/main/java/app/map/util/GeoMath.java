/*
 * Integer-only geometry for a world pixel grid: squared distances and projections of a point on a
 * segment, headings in whole degrees from Trig helpers, conversion between micro-degree
 * coordinates and pixel positions, and packing of two 32-bit coordinates into one long. Packed
 * values keep one coordinate in the high word and the other in the low word. Long.MIN_VALUE marks
 * a missing location. packPoint reduces each coordinate below pixelDiameter before packing.
 * RouteGuide uses the segment helpers on route points stored as x/y pairs.
 */
package app.map.util;

import app.place.Place;
import java.util.Vector;

public final class GeoMath {
	/**
	 * Size of the pixel grid on each axis; half of it is the origin that latLonToPacked and
	 * inverseMercator offset from.
	 */
	private static final int pixelDiameter = Trig.pow(2, 25);
	/**
	 * Ten times pixelDiameter / 360, rounded to nearest by the +180; the /10 in latLonToPacked and
	 * the *10 in inverseMercator undo the extra factor of ten.
	 */
	public static final int pixelsPerDegree = (pixelDiameter * 10 + 180) / 360;
	private static int scaleFactor = Trig.sqrt(1000000);

	/**
	 * Squared distance from P to segment AB, capped at Integer.MAX_VALUE. A zero-length segment,
	 * or a projection falling before A, measures to A; a projection past B measures to B;
	 * otherwise the result is cross² / |AB|². Example: A=(0,0), B=(10,0), P=(5,3) gives dot 50 ≤
	 * 100 and cross -30, so 900 / 100 = 9.
	 */
	public static final int pointSegmentDistance(int px, int py, int ax, int ay, int bx, int by) {
		long result; long dot;
		if (ax == bx && ay == by) {
			long dxA = ax - px;
			long dyA = ay - py;
			result = dxA * dxA + dyA * dyA;
		} else if ((dot = ((long) (ay - py) * (ay - by) + (long) (ax - px) * (ax - bx))) < 0L) {
			long dxA = ax - px;
			long dyA = ay - py;
			result = dxA * dxA + dyA * dyA;
		} else {
			long dist = (long) (ax - bx) * (ax - bx) + (long) (ay - by) * (ay - by);
			// A dot above |AB|² means the projection lies past B.
			if (dot > dist) {
				long dxB = bx - px;
				long dyB = by - py;
				result = dxB * dxB + dyB * dyB;
			} else {
				long cross = (long) (ay - py) * (bx - ax) - (long) (ax - px) * (by - ay);
				result = cross * cross / dist;
			}
		}
		// Long products for far-apart points can exceed int range, so the result saturates instead
		// of wrapping.
		return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
	}

	public static final long squaredDistance(int x1, int y1, int x2, int y2) {
		long dx = x1 - x2;
		long dy = y1 - y2;
		return dx * dx + dy * dy;
	}

	/**
	 * Straight-line distance in coordinate units, taken with Trig.sqrt of the squared difference.
	 */
	public static final int distanceMeters(int x1, int y1, int x2, int y2) {
		long dx = x1 - x2;
		long dy = y1 - y2;
		return Trig.sqrt(dx * dx + dy * dy);
	}

	public static final int bearingBetween(int x1, int y1, int x2, int y2) {
		return angleOf(x2 - x1, y2 - y1);
	}

	/**
	 * Heading of (dx, dy) in whole degrees. dy = 0 is handled first to avoid dividing by zero:
	 * negative dx gives 270, and anything else gives 90, including the zero vector.
	 */
	public static final int angleOf(int dx, int dy) {
		if (dy == 0) {
			if (dx < 0) {
				return 270;
			}
			return 90;
		}
		// The tangent is dx/dy scaled by 100000 and clamped to int range before the
		// Trig.indexOfTan lookup.
		long tan = (long) dx * 100000 / dy;
		int angle = Trig.indexOfTan(tan > Integer.MAX_VALUE ? Integer.MAX_VALUE : tan < -Integer.MAX_VALUE ? -Integer.MAX_VALUE : (int) tan);
		// indexOfTan sees only the ratio, so the signs of dy and dx choose the quadrant offset;
		// the final check lowers 360 or more by one turn.
		if (dy < 0) {
			angle += 180;
		} else if (dx < 0) {
			angle += 360;
		}
		if (angle >= 360) {
			angle -= 360;
		}
		return angle;
	}

	/**
	 * Smallest separation between two headings, 0 to 180 for inputs in 0..359. a1=350 and a2=10
	 * give -340 + 360 = 20; a1=10 and a2=350 give 360 - 340 = 20.
	 */
	public static final int angleDelta(int a1, int a2) {
		int sub = a2 - a1;
		if (sub < 0) {
			if (sub < -180) {
				sub += 360;
			} else {
				sub = -sub;
			}
		} else if (sub > 180) {
			sub = 360 - sub;
		}
		return sub;
	}

	/**
	 * Turn from a1 to a2 in the increasing-angle direction, 0 to 359 for inputs in 0..359: a1=300
	 * and a2=30 give -270 + 360 = 90.
	 */
	public static final int clockwiseAngle(int a1, int a2) {
		int diff = a2 - a1;
		if (diff < 0) {
			diff += 360;
		}
		return diff;
	}

	/**
	 * Length of AP projected onto AB, clamped to 0 before A and to |AB| past B, and rounded to
	 * nearest. Example: A=(0,0), B=(10,0), P=(4,7) gives dot 40, segment length 10, and (40 + 5) /
	 * 10 = 4.
	 */
	public static final int projectionRatio(int px, int py, int ax, int ay, int bx, int by) {
		if (ax == bx && ay == by) {
			return 0;
		}
		long dot;
		if ((dot = (long) (ax - bx) * (ax - px) + (long) (ay - by) * (ay - py)) < 0) {
			return 0;
		}
		long segLenSq = squaredDistance(ax, ay, bx, by);
		if (segLenSq <= dot) {
			return Trig.sqrt(segLenSq);
		}
		int segLen = Trig.sqrt(segLenSq);
		return (int) ((dot + segLen / 2) / segLen);
	}

	/**
	 * Sums segment lengths over the first length points, from index 0 or backward from the end,
	 * until the total exceeds maxDist. If the whole polyline is shorter than maxDist, returns
	 * minus its length. Otherwise returns the index that ends the crossing segment, which is never
	 * the start index. Example, forward with segments 5, 5, 5 and maxDist 7: totals 5 then 10,
	 * returning 2.
	 */
	public static final int walkSegments(int[] xs, int[] ys, int length, int maxDist, boolean forward) {
		int accumulated = 0;
		int step;
		int start;
		int end;
		if (forward) {
			step = 1;
			start = 0;
			end = length - 1;
		} else {
			step = -1;
			start = length - 1;
			end = 0;
		}
		int i = start;
		while (i != end && maxDist >= accumulated) {
			accumulated += distanceMeters(xs[i], ys[i], xs[i + step], ys[i + step]);
			i += step;
		}
		if (maxDist > accumulated) {
			return -accumulated;
		}
		int cap = i;
		if (forward) {
			if (cap == 0) {
				cap++;
			}
		} else if (cap == length - 1) {
			cap--;
		}
		return cap;
	}

	// Mercator projection of micro-degree coordinates into packed world pixels
	public static final long latLonToPacked(int latMicro, int lonMicro) {
		// Longitude times pixelsPerDegree is rounded half away from zero by the signed 500000
		// before the micro-degree scale is divided out; the /10 then removes pixelsPerDegree's
		// extra factor.
		int x = (int) (((long)lonMicro * pixelsPerDegree + (lonMicro < 0 ? -1 : 1) * 500000) / 1000000L / 10L);
		long lat = (latMicro < 0) ? -1 : 1;
		// Latitude goes through fixed-point scaling, Trig.tan and Trig.ln; each signed ±500000 or
		// +5000 term rounds before the division that follows it.
		lat = ((latMicro * 17453292519L + lat * 500000) / 1000000L >> 1) + 785398163397L;
		lat = ((lat + 5000L) / 10000L * 5729577951L + 5000L) / 10000L;
		lat = Trig.ln(Trig.tan((int)((lat + ((lat < 0L) ? -1 : 1) * 500000) / 1000000L)));
		lat = (lat * 57295779L + ((lat < 0L) ? -1 : 1) * 500000) / 1000000L;
		long f = 1550000000L * ((lat < 0L) ? -1 : 1);
		int y = (int)((lat / 116L * (116L * (31L * pixelDiameter + 180L) / 360L) + f) / 100000000L / 31L);
		// y is subtracted from the grid centre, so a larger latitude gives a smaller pixel y;
		// packPoint then reduces both coordinates.
		return packPoint(pixelDiameter / 2 + x, pixelDiameter / 2 - y);
	}

	public static final long normalizePacked(long packed) {
		// The high word is used as x and the low word as an unsigned y.
		return inverseMercator(packed >> 32, packed & 0xFFFFFFFFL);
	}

	/**
	 * Recentres the pixel position on the grid centre with y flipped. Longitude is divided by
	 * pixelsPerDegree with rounding, then multiplied by 10; latitude goes through Trig.exp and
	 * Trig.atan. Longitude is packed in the high word and latitude in the low word, the reverse of
	 * latLonToPacked's argument order.
	 */
	public static final long inverseMercator(long px, long py) {
		long x = px - pixelDiameter / 2;
		long y = -(py - pixelDiameter / 2);
		int lonMicro = (int)((x * 1000000L + ((x * 1000000L < 0L) ? -1 : 1) * (pixelsPerDegree / 2)) / pixelsPerDegree) * 10;
		y = (y * 1000000L + ((y * 1000000L < 0L) ? -1 : 1) * (pixelsPerDegree / 2)) / pixelsPerDegree * 10L * 17453292519L / 100000000L / 100L;
		y = 1570796L - ((long) Trig.atan((int)(Trig.exp(-y * 1000000L / 1000000L) / 100)) << 1);
		int latMicro = (int)(y * 57295779L / 1000000L);
		return packXY(lonMicro, latMicro);
	}

	/**
	 * Subtracts pixelDiameter until the value is below it; negative values pass through unchanged.
	 */
	private static final int wrapCoordinate(int val) {
		int v = val;
		while (pixelDiameter <= v) {
			v -= pixelDiameter;
		}
		return v;
	}

	public static final int unpackX(long packed) {
		// The shift binds before the mask, so this returns the high word.
		return (int)(0xFFFFFFFFL & packed >> 32);
	}

	public static final int unpackY(long packed) {
		return (int) packed;
	}

	public static final boolean isValidPacked(long packed) {
		return packed != Long.MIN_VALUE;
	}

	public static final long packXY(int x, int y) {
		// The mask on y is needed: without it, a negative y would sign-extend over all of x's
		// bits.
		return (0xFFFFFFFFL & x) << 32 | (0xFFFFFFFFL & y);
	}

	public static final long wrapPacked(long packed) {
		return packPoint(unpackX(packed), (int) packed);
	}

	public static final long packPoint(int x, int y) {
		return packXY(wrapCoordinate(x), wrapCoordinate(y));
	}

	public static int shiftForZoom(long packed, int zoom) {
		// + binds tighter than >>, so the whole packed value shifts by zoom + 6 bits; zoom 2
		// shifts by 8.
		return (int)(packed >> zoom + 8 - 2);
	}

	/**
	 * Screen offsets are shifted left by zoom before being added, so at zoom 3 a dx of 5 becomes
	 * 40 grid units; packPoint then reduces the sum.
	 */
	public static long offsetPacked(int dx, int dy, int zoom, long packed) {
		int x = (dx << zoom) + unpackX(packed);
		return packPoint(x, (dy << zoom) + (int) packed);
	}

	/**
	 * Reverses the scaling of offsetPacked: the reduced difference from the packed point is
	 * shifted right by zoom.
	 */
	public static long unoffsetPacked(int ox, int oy, int zoom, long packed) {
		int x = wrapCoordinate(ox - unpackX(packed)) >> zoom;
		return packXY(x, wrapCoordinate(oy - (int) packed) >> zoom);
	}

	public static final int distanceBetween(Place p1, Place p2) {
		// Each Place's latitude is passed as the first coordinate and its longitude as the second.
		return distanceApprox(p1.latitude, p1.longitude, p2.latitude, p2.longitude);
	}

	/**
	 * The first-coordinate difference is scaled by 691/10, and the second by 691 times Trig.sin of
	 * the averaged first coordinate, divided by 1000000000. If either result exceeds 1000000 in
	 * magnitude, both are divided by scaleFactor before squaring, which keeps the sum in range.
	 */
	public static final int distanceApprox(int originX, int originY, int destX, int destY) {
		int avgLat = originX + destX >> 1;
		long dLon = destX - originX;
		long dLat = destY - originY;
		int div1 = 1;
		int div2 = 1000000;
		if (dLon > 13347861124247142L || dLat > 13347861124247142L) {
			dLon /= scaleFactor;
			dLat /= scaleFactor;
		}
		dLon = 691L * dLon / 10L;
		dLat = 691L * dLat * Trig.sin(avgLat) / 1000000000L;
		if ((dLon > 0L ? dLon : -dLon) > 1000000L || (dLat > 0L ? dLat : -dLat) > 1000000L) {
			div1 = scaleFactor;
			div2 = scaleFactor;
		}
		long dist = Trig.sqrt(dLon / div1 * (dLon / div1) + dLat / div1 * (dLat / div1));
		return (int)(dist * 1609344L / 1000L / div2);
	}

	/**
	 * Bounding box of the Places' packed locations, skipping any that hold the Long.MIN_VALUE
	 * marker. minX and maxX come from the low word, minY and maxY from the high word. An empty or
	 * all-invalid vector yields Integer.MAX_VALUE minima and Integer.MIN_VALUE maxima.
	 */
	public static final Margins boundsOf(Vector vector) {
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		int size = vector.size();
		for (int i = 0; i < size; i++) {
			Place p = (Place) vector.elementAt(i);
			if (!isValidPacked(p.packedLocation)) continue;
			long packed = p.packedLocation;
			int x = (int) packed;
			int y = unpackX(p.packedLocation);
			if (x < minX) {
				minX = x;
			}
			if (x > maxX) {
				maxX = x;
			}
			if (y < minY) {
				minY = y;
			}
			if (y > maxY) {
				maxY = y;
			}
		}
		return new Margins(minX, maxX, minY, maxY);
	}
}
