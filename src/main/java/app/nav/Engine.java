/*
 * Static state shared by the candidate scorer: tunable weights and limits read by Candidate, the
 * pool, cache and active stacks, locator and map references, and tracking counters and flags.
 * setReverse switches between two weight presets. initPools must run before any candidate is
 * recycled, since recycle reads Engine.pool.length. resetAll leaves pool null, so initPools is
 * needed again afterwards.
 */
package app.nav;

import app.data.PositionFix;
import app.map.util.RouteGuide;
import app.traffic.SearchTable;
import app.traffic.Session;

public final class Engine {

	// //// CONFIGURATION
	public static int minSpeed = 15;

	public static int maxSpeed = 30;

	public static int sampleCount = 5;

	public static int maxDistance = 1000;

	public static int speedWeight = 20;

	public static int angleWeight = 5;

	public static int penaltyWeight = 0;

	public static int threshold = 50;

	public static int bias = 0;

	public static int limitA = 55;
	public static int limitB = 360 + 1;
	public static int offsetL = 0;
	public static int offsetM = 0;

	// //// DATA FIELDS

	static Candidate[] pool = null;
	/**
	 * Index of the top filled slot in the array above it; -1 means empty. The same holds for
	 * cacheTop and activeTop.
	 */
	static int poolTop = -1;
	static Candidate[] cache = null;
	static int cacheTop = -1;
	static Candidate[] active = null;
	static int activeTop = -1;

	static Session locator;
	static RouteGuide mapData;
	static SearchTable gpsData;

	static int[] lastX = null;
	static int[] lastY = null;
	static int cycle = 0;
	static int stage = 0;
	static int retries = 0;
	static int[] position = new int[2];
	static PositionFix tracker = new PositionFix();
	static int generation = 0;
	static int[] origin = new int[2];
	static int hits = 0;
	static int bonus = 0;
	static int misses = 0;
	static PositionFix trackerB = new PositionFix();

	public static boolean enabled = false;
	public static boolean debug = false;
	public static boolean ready = false;
	/**
	 * Distance at which distancePenalty reaches 0.
	 */
	public static int maxRadius;
	/**
	 * -1 means no heading; Candidate skips its angle terms while this is negative.
	 */
	public static int heading = -1;
	public static int prevHeading = -1;
	public static int lastIndex = -1;
	public static int boundary = 0;
	public static boolean running = false;
	public static boolean paused = false;
	public static boolean locked = false;
	public static int counter = 0;
	public static int currentId = -1;
	public static int[] lastFix = new int[2];
	public static int pending = 0;
	public static int errors = 0;

	public static long timestamp = 0L;
	static int failCount = 0;
	static int retryCount = 0;
	static int lookahead = 0;
	static int bestPos = 0;
	static int offsetLimit = 0;
	static boolean endReached = false;
	static boolean primaryRoute = false;
	public static boolean hasFix = false;
	public static boolean hasHistory = false;
	public static int tick = 0;
	public static int frame = 0;

	public static boolean reverse = false;

	/**
	 * Three-slot output buffer for RouteGuide.projectOntoSegment; Candidate reads slot 2.
	 */
	static int[] scratch = null;

	// //// INITIALISERS

	public static void initPools() {
		// These sizes cap the stacks: 150 pooled, 20 cached and 100 active candidates.
		pool = new Candidate[150];
		cache = new Candidate[20];
		active = new Candidate[100];
		scratch = new int[3];
	}

	/**
	 * true restores the field initialisers' values except maxDistance, which becomes 0; false
	 * switches to the other preset. minSpeed, maxSpeed and sampleCount are left unchanged.
	 */
	public static void setReverse(boolean rev) {
		reverse = rev;
		if (reverse) {
			maxDistance = 0;
			speedWeight = 20;
			angleWeight = 5;
			penaltyWeight = 0;
			threshold = 50;
			bias = 0;
			offsetL = 0;
			offsetM = 0;
			limitA = 55;
			limitB = 360 + 1;
		} else {
			maxDistance = 1000;
			speedWeight = 30;
			angleWeight = 30;
			penaltyWeight = 10;
			threshold = 20;
			bias = 23;
			offsetL = 23;
			offsetM = 9;
			limitA = 55;
			limitB = 30;
		}
	}

	// //// CONTROL METHODS

	static void resetAll() {
		// clearLists recycles into pool, so it must run before clearPools sets pool to null.
		clearLists();
		clearPools();
		clearTrackers();
		setReverse(true);
	}

	// //// UTILITY METHODS

	public static Candidate findCandidate(int uid) {
		// Looks through active first, then cache, matching route.index; the first match wins and
		// null means none.
		int i = 0;

		for (; i <= activeTop; i++) {
			if (active[i] != null && active[i].route.index == uid)
				break;
		}
		if (i <= activeTop)
			return active[i];

		i = 0;
		for (; i <= cacheTop; i++) {
			if (cache[i] != null && cache[i].route.index == uid)
				break;
		}
		if (i <= cacheTop)
			return cache[i];

		return null;
	}

	/**
	 * refCount is forced to 0 so recycle does not skip entries that parents still hold. Every slot
	 * up to each top index must be non-null.
	 */
	public static void clearLists() {
		for (int i = 0; i <= cacheTop; i++) {
			cache[i].refCount = 0;
			cache[i].recycle();
		}
		cacheTop = -1;

		for (int i = 0; i <= activeTop; i++) {
			active[i].refCount = 0;
			active[i].recycle();
		}
		activeTop = -1;
	}

	/**
	 * Leaves pool null, gives cache and active fresh arrays, and resets most state. heading,
	 * prevHeading, lastIndex, maxRadius, frame, reverse and the configuration values are kept.
	 */
	public static void clearPools() { // destroy pools

		for (int i = 0; i <= poolTop; i++) {
			pool[i].detach();
			pool[i] = null;
		}

		pool = null;
		poolTop = -1;

		for (int i = 0; i <= poolTop; i++) {
			pool[i].detach();
			pool[i] = null;
		}

		pool = null;
		cache = new Candidate[20];
		cacheTop = -1;

		for (int i = 0; i <= activeTop; i++) {
			active[i].detach();
			active[i] = null;
		}

		active = null;
		active = new Candidate[100];
		activeTop = -1;

		lastX = null;
		lastY = null;
		cycle = 0;
		stage = 0;
		retries = 0;
		position = new int[2];
		origin = new int[2];
		hits = 0;
		bonus = 0;
		misses = 0;
		enabled = false;
		ready = false;
		boundary = 0;
		running = false;
		paused = false;
		locked = false;
		counter = 0;
		currentId = -1;
		lastFix = new int[2];
		pending = 0;
		errors = 0;
		timestamp = 0L;
		hasFix = false;
		hasHistory = false;
		tick = 0;
	}

	public static void clearTrackers() {
		tracker.reset();
		trackerB.reset();
		generation = 0;
	}

}
