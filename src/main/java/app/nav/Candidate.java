/*
 * Pooled node that scores how well the engine's current origin and heading fit one route path,
 * with links to child candidates. obtain takes an instance from Engine's pool or allocates one,
 * fills its timing state and path through Engine.locator, and sizes its child array; recycle
 * returns it to the pool once no parent holds it. addChild and removeChild keep refCount and
 * Engine's active list in step. computeScore and evaluate combine distance, angle and boundary
 * terms, weighted by Engine's settings, into bestScore.
 */
package app.nav;

import app.map.util.GeoMath;
import app.map.util.RouteGuide;
import app.traffic.Route;
import app.traffic.TimingState;

public final class Candidate {

	public TimingState route = new TimingState();
	public Route path = new Route();

	public boolean active = false;
	public Candidate[] children = null;

	/**
	 * -1 means nothing has scored yet; computeScore resets to this before each scan, so any
	 * in-range segment replaces it.
	 */
	public int bestScore = -1;
	public int bestIndex = -1;
	/**
	 * Set to the heading (or Integer.MIN_VALUE) by evaluate, and to the winning segment's bearing
	 * by computeScore.
	 */
	public int bestPos = Integer.MAX_VALUE;
	public boolean onBorder = false;
	public boolean hasVehicle = false;

	public int remaining = Integer.MAX_VALUE;
	/**
	 * Number of parent child-arrays holding this candidate; recycle does nothing while it is above
	 * zero.
	 */
	public byte refCount = 0;
	public int distance = 0;
	public int lastVisit = -1;

	/**
	 * Entry index from the locator, or the path length when the locator reports -1.
	 */
	public int offset = 0;

	private Candidate() {
	}

	/**
	 * Used by Engine.clearPools when the pools are destroyed.
	 */
	final void detach() {
		children = null;
		route = null;
		path = null;
	}

	/**
	 * Returns null, after recycling the instance, when either locator call does not return 1.
	 */
	public static Candidate obtain(int code) {
		Candidate trCache;

		// Pops from the top of Engine.pool only while more than one slot is filled; otherwise a
		// new instance is allocated.
		if (Engine.poolTop > 0) {
			trCache = Engine.pool[Engine.poolTop];
			Engine.pool[Engine.poolTop] = null;
			Engine.poolTop--;
		} else {
			trCache = new Candidate();
		}

		// On failure the partly filled instance goes back to the pool so it is not lost.
		if (Engine.locator.saveState(code, trCache.route) != 1) {
			trCache.recycle();
			return null;
		}

		if (Engine.locator.attachRoute(code, trCache.path) != 1) {
			trCache.recycle();
			return null;
		}

		// Enabled entries in the timing state decide how many child slots are needed.
		int count = 0;
		TimingState state = trCache.route;
		for (int i = 0; i < state.size; i++) {
			if (state.enabled[i])
				count++;
		}

		// The old array is reused and cleared when it can hold every enabled entry; otherwise a
		// new one gets at least 3 slots, so 2 enabled entries give 3 slots and 5 give 5.
		if (trCache.children != null && count <= trCache.children.length) {
			for (int i = 0; i < trCache.children.length; i++)
				trCache.children[i] = null;
		} else {
			trCache.children = new Candidate[Math.max((int) count, 3)];
		}

		trCache.offset = Engine.locator.getEntryIndex(code);

		if (trCache.offset == -1)
			trCache.offset = RouteGuide.pathLength(trCache.path);

		return trCache;
	}

	/**
	 * Skipped while any parent still references this; otherwise the path is reset and the instance
	 * pushed onto Engine.pool. Needs Engine.pool to be allocated.
	 */
	public final void recycle() {
		if (refCount > 0)
			return;
		if (path != null)
			path.reset();

		// With capacity 150 and poolTop 149, slot 149 is cleared, poolTop drops to 148, and the
		// push below lands this instance back in slot 149.
		if (Engine.poolTop == Engine.pool.length - 1) { // pool is full
			Engine.pool[Engine.poolTop] = null;
			Engine.poolTop--;
		}

		Engine.pool[++Engine.poolTop] = this;
		refCount = 0;
	}

	/**
	 * Scores moving from this candidate's end onto target's start and keeps the result if it beats
	 * bestScore; returns whether bestScore changed.
	 */
	public final boolean evaluate(Candidate target) {
		long distanceSq;

		// A positive route.index takes the last path point as the junction end, otherwise the
		// first.
		if(route.index > 0) {
			distanceSq = GeoMath.squaredDistance(Engine.origin[0], Engine.origin[1],
					path.ids[path.pos - 1], path.offsets[path.pos - 1]);
		} else {
			distanceSq = GeoMath.squaredDistance(Engine.origin[0], Engine.origin[1],
					path.ids[0], path.offsets[0]);
		}

		// A squared distance above 4900, that is a distance above 70, rejects the transition
		// outright.
		if (distanceSq > 4900L)
			return false;

		int distPenalty = distancePenalty((int) distanceSq);

		int anglePenalty = 0;

		int relativePos = Integer.MIN_VALUE;

		// A negative heading means none is known, so the angle term stays zero.
		if (Engine.heading >= 0) {
			int sourceBearing, destBearing;

			// Needs at least two path points on both candidates to form a bearing.
			if (route.index > 0) {
				sourceBearing = GeoMath.bearingBetween(path.ids[path.pos - 2], path.offsets[path.pos - 2], path.ids[path.pos - 1], path.offsets[path.pos - 1]);
			} else { // reverse
				sourceBearing = GeoMath.bearingBetween(path.ids[1], path.offsets[1], path.ids[0], path.offsets[0]);
			}

			if(target.route.index > 0) {
				destBearing = GeoMath.bearingBetween(target.path.ids[0], target.path.offsets[0], target.path.ids[1], target.path.offsets[1]);
			} else { // reverse
				destBearing = GeoMath.bearingBetween(target.path.ids[target.path.pos - 1], target.path.offsets[target.path.pos - 1], target.path.ids[target.path.pos - 2], target.path.offsets[target.path.pos - 2]);
			}

			// the heading counts only if it lies within the turn from source to destination
			int cw = GeoMath.clockwiseAngle(sourceBearing, destBearing);
			int gc;

			// Example: source 0, destination 90 gives cw 90; a heading of 45 gives gc 45, which is
			// below 90, so the heading counts.
			if (cw < 180) {
				gc = GeoMath.clockwiseAngle(Engine.heading, destBearing);

				if (gc < cw)
					relativePos = Engine.heading;
			} else {
				gc = GeoMath.clockwiseAngle(Engine.heading, destBearing);
				if (gc > cw)
					relativePos = Engine.heading;
			}

			// A heading inside the turn adds a fixed 9850 angle term.
			if (relativePos != Integer.MIN_VALUE)
				anglePenalty = 9850;
		}

		int turnBonus = onBorder ? Engine.maxDistance : 0;
		int hopWeight = hasVehicle ? Engine.bonus : 0;
		int timePenalty = 0;

		if (onBorder
				&& (remaining + offset) <= Engine.boundary) {
			timePenalty = 10000;
		}

		// Example with weights 20, 5, 0: distPenalty 5000 and anglePenalty 9850 give (100000 +
		// 49250) / 100 = 1492, before the two bonuses are added.
		int finalScore = (distPenalty * Engine.speedWeight
				+ anglePenalty * Engine.angleWeight + timePenalty * Engine.penaltyWeight) / 100
				+ hopWeight + turnBonus;

		boolean changed = false;
		if (finalScore > bestScore) {
			changed = true;
			bestScore = finalScore;
			// Forward paths record the start of their last segment, and reverse paths record
			// segment 0.
			bestIndex = route.index > 0 ? (path.pos - 2) : 0;
			bestPos = relativePos;
		}

		return changed;
	}

	/**
	 * Returns true when a child with the same route.index is already present or obj fills the
	 * first free slot, and false when every slot is taken. Only a new insertion raises refCount
	 * and, when dup is set, pushes obj onto Engine.active.
	 */
	public final boolean addChild(Candidate obj, boolean dup) {

		int si = -1;
		for (int i = 0; i < children.length; i++) {
			if (children[i] == null) {
				if (si == -1)
					si = i;
			} else if (children[i].route.index == obj.route.index) {
				return true;
			}
		}

		if (si == -1)
			return false;

		children[si] = obj;
		obj.refCount++;

		if (dup)
			Engine.active[++Engine.activeTop] = obj;

		return true;
	}

	/**
	 * Returns the removed child, or null for an out-of-range or empty slot. When its last
	 * reference goes, the child leaves Engine.active, its own children are removed recursively,
	 * and it is recycled.
	 */
	public final Candidate removeChild(int index) {

		if (index < 0 || index >= children.length)
			return null;

		if (children[index] != null) {
			Candidate rmv = children[index];
			children[index] = null;
			rmv.refCount--;
			if (rmv.refCount <= 0) {

				// remove the tr from active children list
				int i = 0;
				for (; i <= Engine.activeTop; i++) {
					if (Engine.active[i] != null
							&& Engine.active[i].route.index == rmv.route.index)
						break;
				}

				if (i <= Engine.activeTop) {
					// The last active entry fills the hole, so the order of Engine.active is not
					// preserved.
					Engine.active[i] = Engine.active[Engine.activeTop];
					Engine.active[Engine.activeTop] = null;
					Engine.activeTop--;

					// Recursion into the grandchildren happens only when the child was found in
					// the active list.
					for (int j = 0; j < (int) rmv.children.length; j++) {
						if (rmv.children[j] != null)
							rmv.removeChild(j);
					}
				}

				rmv.recycle();
			}
			return rmv;
		}

		return null;
	}

	/**
	 * Scores each path segment on closeness to the origin, alignment with the heading and whether
	 * the remaining distance crosses Engine.boundary. The best segment's score, index and bearing
	 * are kept.
	 */
	public final void computeScore() {
		int remainLength0, remainLength1;
		bestScore = -1;
		bestIndex = -1;

		// cumDist tracks the remaining distance at the segment being scanned; negative indices
		// start further along by offset.
		int cumDist = remaining;
		if (route.index < 0)
			cumDist += offset;

		for (int i = 0; i < path.pos - 1; i++) {
			int distance = GeoMath.distanceMeters(path.ids[i], path.offsets[i],
					path.ids[i + 1], path.offsets[i + 1]);

			// With cumDist 500 and a 100-long segment, forward gives 600 at the start and 500 at
			// the end; reverse gives 500 and 400.
			if (route.index > 0) {
				remainLength0 = cumDist + distance;
				remainLength1 = cumDist;
			} else {
				remainLength0 = cumDist;
				remainLength1 = cumDist - distance;
			}

			final int pt = GeoMath.pointSegmentDistance(Engine.origin[0], Engine.origin[1], path.ids[i], path.offsets[i], path.ids[i + 1], path.offsets[i + 1]);

			// Only segments within 4900 of the origin score; the others still advance cumDist
			// below.
			if (pt <= 4900) {
				int distPenalty = distancePenalty(pt);

				int smNodeOneId, smNodeTwoId, smNodeOneOffSet, smNodeTwoOffSet;

				if(route.index > 0) {
					smNodeOneId = path.ids[i];
					smNodeOneOffSet = path.offsets[i];
					smNodeTwoId = path.ids[i + 1];
					smNodeTwoOffSet = path.offsets[i + 1];

				} else { // reverse
					smNodeOneId = path.ids[i + 1];
					smNodeOneOffSet = path.offsets[i + 1];
					smNodeTwoId = path.ids[i];
					smNodeTwoOffSet = path.offsets[i];

				}

				int trBearing = GeoMath.bearingBetween(smNodeOneId, smNodeOneOffSet, smNodeTwoId, smNodeTwoOffSet);

				int anglePenalty = 0;
				if((Engine.heading >= 0)) {

					int angle = GeoMath.angleDelta(trBearing, Engine.heading);
					// Folding makes travel against the segment score like travel along it, so an
					// angle of 120 becomes 60.
					if(Engine.reverse) {
						if(angle > 90)
							angle = 180 - angle;
					}

					anglePenalty = anglePenalty(angle);
				}

				int turnBonus = onBorder ? Engine.maxDistance : 0;
				int hopWeight = hasVehicle ? Engine.bonus : 0;

				int timePenalty = 0;

				// Penalised when either end's remaining distance lies in [0, boundary], or when
				// the product is not positive because the ends have opposite signs or one is zero.
				if(onBorder
						&& (
								(remainLength0 >= 0 && remainLength0 <= Engine.boundary) ||
								(remainLength1 >= 0 && remainLength1 <= Engine.boundary) ||
								(remainLength0 * remainLength1 <= 0)
								)) {

					timePenalty = 10000;
				}

				int finalScore = (distPenalty * Engine.speedWeight + anglePenalty
						* Engine.angleWeight + timePenalty * Engine.penaltyWeight)/100 + hopWeight
						+ turnBonus;

				if (finalScore > bestScore) {
					bestScore = finalScore;
					bestIndex = i;
					bestPos = trBearing;
				}

			}
			cumDist = route.index > 0 ? remainLength0 : remainLength1;
		}

		// in reverse mode, shift the score by 3 depending on which direction is preferred
		if (Engine.reverse && bestIndex >= 0) {

			int handle = 0;

			// handle 0 lowers the score by 3 and handle 1 raises it by 3; the locator's phase
			// links are checked first, then the delay is compared with the opposite route's
			// length.
			if (Engine.locator.nextPhase(route.index) == -route.index) {
				handle = 0;
			} else if (Engine.locator.nextPhase(-route.index) == route.index) {
				handle = 1;
			} else {
				int delay = route.speed;
				int searchLength = Engine.locator.getRoute(-route.index);
				if (delay > 0 && searchLength > 0) {

					if (delay < (searchLength - offset)) {
						handle = 1;
					} else {

						// The projection writes into Engine.scratch, and slot 2 is read back as
						// the length along the best segment.
						RouteGuide.projectOntoSegment(Engine.origin[0], Engine.origin[1], path, bestIndex, route.index > 0, Engine.scratch);
						int routeLength = Engine.scratch[2];
						if ((delay - routeLength) < (searchLength - (offset - routeLength))) {
							handle = 1;
						}
					}
				} else {
					handle = 0;
				}
			}

			if (handle == 0) {
				// The score is lowered only when it stays non-negative, so 2 stays 2.
				if (bestScore >= 3)
					bestScore -= 3;
			} else {
				bestScore += 3;
			}
		}
	}

	/**
	 * Falls linearly from 10000 at distance 0 to 0 at maxRadius. With maxRadius 100, distance 25
	 * gives 7500. Non-negative distances never divide by a zero maxRadius, because they return 0
	 * first.
	 */
	public static int distancePenalty(int distance) {
		if (distance >= Engine.maxRadius)
			return 0;
		return 10000 - (distance * 10000 / Engine.maxRadius);
	}

	/**
	 * With theta 30: 10000 - 900 * 10000 / 3600 = 7500, and squaring scaled by 10000 gives 5625.
	 * Theta 0 gives 10000.
	 */
	public static int anglePenalty(int theta) {
		if (theta >= 60)
			return 0;
		int result = 10000 - ((theta * theta) * 10000 / 3600);
		return result * result / 10000;
	}
}
