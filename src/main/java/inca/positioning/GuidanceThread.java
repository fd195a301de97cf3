/*
 * Builds turn-by-turn instructions on a background thread while a route is followed. start() picks
 * a start point from the route context and launches a thread running run(), which repeatedly asks
 * a LineBreaker planner for the next route segment. Each found segment becomes a FileMetadata
 * entry with distance, street names, manoeuvre and text, and is appended to the shared updater
 * list. Two PathResult buffers swap roles after each segment, and the segment's last node sets the
 * next start point. Failed plans are retried every 500 ms up to 120 times. stop() ends the loop
 * and detaches the list, and the static adjustRouteSpeed trims and re-labels the front of that
 * list.
 */
package inca.positioning;

import app.font.BitmapFont;
import app.core.list.RouteList;
import app.model.ScanState;
import app.routes.Instruction;
import app.routes.PathResult;
import app.routes.RoutePlanner;
import app.traffic.TimingState;
import app.traffic.Record;
import app.traffic.Route;
import app.map.util.RouteGuide;
import app.map.util.StringPool;
import app.map.util.TextFormatter;
import app.routes.LineBreaker;
import app.routes.RouteLabelBuilder;

/**
 * A thread that stays in search of the next route instruction as the user is
 * navigating the current route.
 */
public final class GuidanceThread implements Runnable, RouteState.Worker {
	/**
	 * Shared route context that supplies the graph, guide, waypoint options, language and the
	 * updater list used as listener.
	 */
	private RouteState	    navContext;

	/* input 1: last identified route segments */
	private PathResult	nextRoute;

	/* input 2: the current route segments to identify */
	private PathResult	currentRoute;

	/* input 3: the starting information to find the next route */
	private ScanState	    graphNodeLocator;

	/* reusable instance to get the street information */
	private Route	        roadNetworkPlanner;

	/* flag to request the search to stop */
	private volatile boolean	        stopped;

	/* set while the search thread runs */
	private volatile boolean	        running;

	/* bit in the state word set when a search is started */
	private final static int	ROUTEFOUND_BIT	= 0x0001;

	/* bit position in the state word indicating that a route has been appended */
	private final static int	APPENDED_BIT	= 0x0004;

	/* bit position in the state word indicating that the destination is reached */
	private final static int	DESTREACHED_BIT	= 0x0008;

	/* bit position in the state word indicating that a timeout occured */
	private final static int	TIMEDOUT_BIT	= 0x0010;

	/* the state word, made of the bits above */
	private int	            stateFlags;

	/* the route mode the search was started with, -1 before the first start */
	private int	            lastSpeedClass;

	/* reusable instance to get the timing parameters */
	private TimingState	   costCalculator;

	/* first start value passed to the next search */
	private int	               targetDistance;

	/* second start value passed to the next search */
	private int	               segmentInterval;

	/* indicates if the destination is reached */
	private boolean	           arrivalPending;

	/* a reference to the object that needs to be notified about instructions (and map) updates */
	private RouteList	       listener;

	/**
	 * Limit above which the far text variants (index 0 to 3) are used and at or below which the
	 * near ones (4 or 5) are used. It is public and static, so a change affects every instance and
	 * both text builders.
	 */
	public static int          nearDistance	         = 30;

	/* number of instructions found since the search was started */
	private int	               segmentIndex;

	/* string ids of the instruction texts, by table, manoeuvre group, side and text variant */
	private static int	instructions[][][][]	= new int[2][8][3][6];

	/**
	 * Static, so it is shared by every instance; run() sets it to 0 on entry and after each
	 * successful plan.
	 */
	private static int	       retryCount;

	static {
		// The first index is the table, where 1 is read by buildInstructionText and 0 by run()
		// when options.enabled is false; the rest is [angle][routePosition][index] as chosen by
		// those methods.
		instructions[1][0][0][0] = 363;
		instructions[1][0][1][0] = 364;
		instructions[1][0][0][1] = 365;
		instructions[1][0][1][1] = 366;
		instructions[1][0][0][2] = 367;
		instructions[1][0][1][2] = 368;
		instructions[1][0][0][3] = 369;
		instructions[1][0][1][3] = 370;
		instructions[1][0][0][4] = 371;
		instructions[1][0][1][4] = 372;
		instructions[1][0][0][5] = 373;
		instructions[1][0][1][5] = 374;

		instructions[1][1][0][0] = 375;
		instructions[1][1][1][0] = 376;
		instructions[1][1][2][0] = 377;
		instructions[1][1][0][1] = 378;
		instructions[1][1][1][1] = 379;
		instructions[1][1][2][1] = 380;
		instructions[1][1][0][2] = 381;
		instructions[1][1][1][2] = 382;
		instructions[1][1][2][2] = 383;
		instructions[1][1][0][3] = 384;
		instructions[1][1][1][3] = 385;
		instructions[1][1][2][3] = 386;
		instructions[1][1][0][4] = 387;
		instructions[1][1][1][4] = 388;
		instructions[1][1][2][4] = 389;
		instructions[1][1][0][5] = 390;
		instructions[1][1][1][5] = 391;
		instructions[1][1][2][5] = 392;

		instructions[1][5][0][0] = 393;
		instructions[1][5][1][0] = 394;
		instructions[1][5][0][1] = 395;
		instructions[1][5][1][1] = 396;
		instructions[1][5][0][2] = 397;
		instructions[1][5][1][2] = 398;
		instructions[1][5][0][3] = 399;
		instructions[1][5][1][3] = 400;
		instructions[1][5][0][4] = 401;
		instructions[1][5][1][4] = 402;
		instructions[1][5][0][5] = 403;
		instructions[1][5][1][5] = 404;

		instructions[1][6][0][0] = 405;
		instructions[1][6][1][0] = 406;
		instructions[1][6][2][0] = 407;
		instructions[1][6][0][1] = 408;
		instructions[1][6][1][1] = 409;
		instructions[1][6][2][1] = 410;
		instructions[1][6][0][2] = 411;
		instructions[1][6][1][2] = 412;
		instructions[1][6][2][2] = 413;
		instructions[1][6][0][3] = 414;
		instructions[1][6][1][3] = 415;
		instructions[1][6][2][3] = 416;
		instructions[1][6][0][4] = 417;
		instructions[1][6][1][4] = 418;
		instructions[1][6][2][4] = 419;
		instructions[1][6][0][5] = 420;
		instructions[1][6][1][5] = 421;
		instructions[1][6][2][5] = 422;

		instructions[1][7][0][0] = 423;
		instructions[1][7][1][0] = 424;
		instructions[1][7][2][0] = 425;
		instructions[1][7][0][1] = 426;
		instructions[1][7][1][1] = 427;
		instructions[1][7][2][1] = 428;
		instructions[1][7][0][2] = 429;
		instructions[1][7][1][2] = 430;
		instructions[1][7][2][2] = 431;
		instructions[1][7][0][4] = 432;
		instructions[1][7][1][4] = 433;
		instructions[1][7][2][4] = 434;

		instructions[0][0][0][0] = 471;
		instructions[0][0][1][0] = 472;
		instructions[0][0][0][1] = 473;
		instructions[0][0][1][1] = 474;
		instructions[0][0][0][2] = 475;
		instructions[0][0][1][2] = 476;
		instructions[0][0][0][3] = 477;
		instructions[0][0][1][3] = 478;
		instructions[0][0][0][4] = 479;
		instructions[0][0][1][4] = 480;
		instructions[0][0][0][5] = 481;
		instructions[0][0][1][5] = 482;

		instructions[0][2][0][0] = 483;
		instructions[0][2][1][0] = 484;
		instructions[0][2][0][1] = 485;
		instructions[0][2][1][1] = 486;
		instructions[0][2][0][2] = 487;
		instructions[0][2][1][2] = 488;
		instructions[0][2][0][3] = 489;
		instructions[0][2][1][3] = 490;
		instructions[0][2][0][4] = 491;
		instructions[0][2][1][4] = 492;
		instructions[0][2][0][5] = 493;
		instructions[0][2][1][5] = 494;

		instructions[0][3][0][0] = 495;
		instructions[0][3][1][0] = 496;
		instructions[0][3][0][1] = 497;
		instructions[0][3][1][1] = 498;
		instructions[0][3][0][2] = 499;
		instructions[0][3][1][2] = 500;
		instructions[0][3][0][3] = 501;
		instructions[0][3][1][3] = 502;
		instructions[0][3][0][4] = 503;
		instructions[0][3][1][4] = 504;
		instructions[0][3][0][5] = 505;
		instructions[0][3][1][5] = 506;

		instructions[0][4][0][0] = 507;
		instructions[0][4][1][0] = 508;
		instructions[0][4][0][1] = 510;
		instructions[0][4][1][1] = 511;
		instructions[0][4][0][2] = 513;
		instructions[0][4][1][2] = 514;
		instructions[0][4][0][3] = 516;
		instructions[0][4][1][3] = 517;
		instructions[0][4][0][4] = 519;
		instructions[0][4][1][4] = 520;
		instructions[0][4][0][5] = 522;
		instructions[0][4][1][5] = 523;
		instructions[0][4][2][0] = 509;
		instructions[0][4][2][1] = 512;
		instructions[0][4][2][2] = 515;
		instructions[0][4][2][3] = 518;
		instructions[0][4][2][4] = 521;
		instructions[0][4][2][5] = 524;

		instructions[0][5][0][0] = 525;
		instructions[0][5][1][0] = 526;
		instructions[0][5][0][1] = 527;
		instructions[0][5][1][1] = 528;
		instructions[0][5][0][2] = 529;
		instructions[0][5][1][2] = 530;
		instructions[0][5][0][3] = 531;
		instructions[0][5][1][3] = 532;
		instructions[0][5][0][4] = 533;
		instructions[0][5][1][4] = 534;
		instructions[0][5][0][5] = 535;
		instructions[0][5][1][5] = 536;

		instructions[0][6][2][0] = 537;
		instructions[0][6][2][1] = 538;
		instructions[0][6][2][2] = 539;
		instructions[0][6][2][3] = 540;
		instructions[0][6][2][4] = 541;
		instructions[0][6][2][5] = 542;

		instructions[0][7][0][0] = 543;
		instructions[0][7][1][0] = 544;
		instructions[0][7][0][1] = 546;
		instructions[0][7][1][1] = 547;
		instructions[0][7][0][2] = 549;
		instructions[0][7][1][2] = 550;
		instructions[0][7][0][4] = 552;
		instructions[0][7][1][4] = 553;
		instructions[0][7][2][0] = 545;
		instructions[0][7][2][1] = 548;
		instructions[0][7][2][2] = 551;
		instructions[0][7][2][4] = 554;
	}

	/**
	 * The listener is taken from navContext.updater and must be non-null, because resetState()
	 * clears it at the end of construction; the planner buffers and scratch objects are allocated
	 * once here and reused by every search.
	 */
	GuidanceThread(RouteState navContextt) {
		navContext = navContextt;
		listener = navContext.updater;
		nextRoute = null;
		this.currentRoute = null;
		graphNodeLocator = null;
		costCalculator = null;
		roadNetworkPlanner = null;
		stateFlags = 0;
		targetDistance = 0;
		segmentInterval = 1;
		segmentIndex = 0;
		arrivalPending = false;
		stopped = false;
		running = false;
		lastSpeedClass = -1;
		nextRoute = new PathResult();
		this.currentRoute = new PathResult();
		graphNodeLocator = new ScanState();
		costCalculator = new TimingState();
		roadNetworkPlanner = new Route();
		temp = new int[2];
		resetState();
	}

	/**
	 * Drops all state from an earlier search: both route buffers, the locator, timing and street
	 * scratch objects, and every instruction in the listener list.
	 */
	private void resetState() {
		resetRoute(nextRoute);
		resetRoute(currentRoute);
		graphNodeLocator.clear();
		costCalculator.reset();
		roadNetworkPlanner.reset();
		listener.clear();
	}

	/**
	 * Removes leading instructions whose count exceeds the given value and
	 * recomputes the limit of the first remaining one.
	 * 
	 * @return true if any instruction was removed or changed
	 */
	public static boolean adjustRouteSpeed(RouteState context,
			int newRouteType) {
		boolean updated = false;
		// At least one entry is always kept: with counts 200, 120, 40 and a value of 150, only the
		// 200 entry is removed, since 120 is not above 150.
		while (context.updater.size() > 1) {
			FileMetadata metadata = (FileMetadata) context.updater.get(0);
			if (metadata.count > newRouteType) {
				context.updater.removeAt(0);
				updated = true;
			} else
				break;
		}
		if (context.updater.size() > 0) {
			FileMetadata metadata = (FileMetadata) context.updater.get(0);
			// The rest of the value becomes the first entry's limit, so in the example 150 − 120 =
			// 30; text is rebuilt only when this differs from the old limit, otherwise false is
			// returned.
			newRouteType -= metadata.count;
			if (metadata.limit != newRouteType) {
				metadata.limit = newRouteType;
				buildInstructionText(metadata,
						context.waypoint.options.mode);
				updated = true;
			}
		}
		return updated;
	}

	/**
	 * Clears the given route segments and all of their steps.
	 */
	private static void resetRoute(PathResult nextRouteSegment) {
		nextRouteSegment.clear();
		// Every slot of the instructions array is cleared, not only the first instructionCount, so
		// no step from an earlier plan is left behind.
		for (int i = 0; i < nextRouteSegment.instructions.length; ++i)
			nextRouteSegment.instructions[i].clear();
	}

	/**
	 * Starts an asynchronous search for the route, unless a search is already
	 * running. The search state is reset first when the route mode has changed.
	 */
	public final void start() {
		// Does nothing while a search thread runs.
		if (!running) {
			// The full reset runs when the route mode changed, or when the state word is exactly
			// TIMEDOUT_BIT as run() leaves it after 120 failed attempts; lastSpeedClass starts at
			// -1, so the first start resets unless the mode itself is -1.
			if (lastSpeedClass != navContext.waypoint.options.mode
					|| stateFlags == TIMEDOUT_BIT) {
				stateFlags = 0;
				stopped = true;
				arrivalPending = false;
				resetState();
			}
			stateFlags = 0;

			// arrivalPending is set by run() when a destination step is seen; while it stays set,
			// no new thread starts until a mode change or timeout resets it.
			if (!arrivalPending) {

				// Set before the thread is created so that later start() calls return at once;
				// run() clears it on exit.
				running = true;
				stateFlags |= ROUTEFOUND_BIT;
				// Buffers of kind 1 or 4 give the start point directly; otherwise it comes from
				// the graph's current index and offset. run() copies these two values into the
				// locator's count and cellId.
				if (navContext.context.lastBuffer.kind == 1
						|| navContext.context.lastBuffer.kind == 4) {
					targetDistance = navContext.context.lastBuffer.count;
					segmentInterval = navContext.context.lastBuffer.cellId;
				} else {
					targetDistance = navContext.graph.getIndex();
					segmentInterval = navContext.graph.getOffset();
				}
				segmentIndex = 0;
				lastSpeedClass = navContext.waypoint.options.mode;
				stopped = false;
				Thread itinerary = new Thread(this, "itinerary");
				itinerary.setPriority(Thread.NORM_PRIORITY);
				itinerary.start();
			}
		}
	}

	/**
	 * Loops and searches for the next segment of the route to the destination.
	 * Each identified segment is turned into an instruction for the listener.
	 * Search continues until the destination is reached, the search times out
	 * or the thread is stopped after a call to stop().
	 * 
	 * A failed search is retried after a pause, up to a given number of times.
	 */
	public final void run() {
		// A new planner is made and initialised on each run, with the graph and the context
		// language.
		RoutePlanner lastPosition = new LineBreaker();
		lastPosition.init(navContext.graph, false, navContext.context.language);
		retryCount = 0;
		do {
			try {
				if (!stopped) {
					// The locator is rebuilt on every pass from targetDistance and
					// segmentInterval, which the end of the previous pass updates.
					graphNodeLocator.clear();
					graphNodeLocator.kind = 1;
					graphNodeLocator.count = targetDistance;
					graphNodeLocator.cellId = segmentInterval;
					resetRoute(currentRoute);
					// The planner fills currentRoute, with nextRoute holding the previous segment;
					// the boolean tells it whether the mode is 0.
					int status = lastPosition.plan(
							graphNodeLocator, nextRoute, currentRoute,
							lastSpeedClass == 0, false,
							41,
							navContext.waypoint.options.enabled);
					// Cleared before each result, so only bits set in this pass decide whether the
					// loop ends.
					stateFlags = 0;
					// Statuses -1, -2 and -3 count as a failed attempt. The continue skips the 100
					// ms pause at the loop end, so 120 failures take about 120 × 500 ms = 60 s of
					// waiting before TIMEDOUT_BIT is set.
					if (status == -1
							|| status == -2
							|| status == -3) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (stopped)
							break;
						if (++retryCount >= 120) {
							stateFlags = TIMEDOUT_BIT;
							break;
						} else
							continue;
					} else {
						retryCount = 0;
						// Only status 1 creates an instruction; any other non-failure status goes
						// straight to computing the next start point.
						if (status == 1
								&& currentRoute != null) {
							// A value of -1, null or Long.MIN_VALUE marks a field that no later
							// step has filled in.
							FileMetadata nextInstruction = new FileMetadata();
							nextInstruction.priority = -1;
							nextInstruction.size = -1;
							nextInstruction.title = null;
							nextInstruction.author = null;
							nextInstruction.path = null;
							nextInstruction.lastModified = Long.MIN_VALUE;
							nextInstruction.count = -1;
							nextInstruction.retries = -1;
							nextInstruction.limit = -1;
							nextInstruction.timeout = 0;
							// A step of type 1 gives the text for the next street placeholder,
							// type 8 gives the manoeuvre (priority) and exit number (size), and
							// type 32 marks the destination, which ends the loop after this pass.
							for (int i = 0; i < currentRoute.instructionCount; ++i) {
								Instruction step = currentRoute.instructions[i];
								switch (step.type) {
								case 1:
									nextInstruction.author = step.text;
									break;
								case 8:
									nextInstruction.priority = step.spaceWidth;
									nextInstruction.size = step.spaceCode;
									break;
								case 32:
									stateFlags |= DESTREACHED_BIT;
									arrivalPending = true;
									break;
								default:
									break;
								}
							}
							// When start costs are known the limit is their difference, for
							// example 900 − 650 = 250. Otherwise it is the graph distance from the
							// first to the last node, which is 0 if either lookup is negative, or
							// the guide's turn index for a single node.
							int metric;
							if (nextRoute.startCost > 0)
								metric = nextRoute.startCost
										- currentRoute.startCost;
							else {
								if (currentRoute.nodeCount > 1) {
									int dist1, dist2, edgeId1, edgeId2;
									edgeId1 = currentRoute.nodes[0];
									edgeId2 = currentRoute.nodes[currentRoute.nodeCount - 1];
									dist1 = navContext.graph.getRoute(edgeId1);
									dist2 = navContext.graph.getRoute(edgeId2);
									if (dist1 >= 0 && dist2 >= 0)
										metric = dist1 - dist2;
									else
										metric = 0;
								} else
									metric = navContext.guide.getTurnIndex(currentRoute.nodes[0]);
							}
							nextInstruction.limit = metric;
							// Only when costs were not used: with a limit of 250 and a
							// segmentInterval of 40 the limit becomes 210, and a limit of 40 or
							// less is kept as it is.
							if (nextRoute.startCost <= 0
									&& nextInstruction.limit > segmentInterval)
								nextInstruction.limit -= segmentInterval;
							String next = "";
							// The title stays "" unless the locator has a non-zero start and the
							// street lookup returns 1.
							if (graphNodeLocator.count != 0) {

								/*
								 * Looks up the name of the street the search
								 * started from
								 */
								status = navContext.graph.findRouteIndex(graphNodeLocator.count, roadNetworkPlanner);
								if (status == 1) {
									Record current = RouteLabelBuilder.pickSegment(roadNetworkPlanner);
									Record next2 = null;
									// A second record is joined to the label only when the first
									// has id 1 and entry 2 exists with a dataIndex other than -1.
									if (current != null && current.id == 1
											&& (next2 = roadNetworkPlanner.findEntry(2)) != null
											&& next2.dataIndex == -1)
										next2 = null;
									next = RouteLabelBuilder.buildRouteLabel(current, next2, null);
								}
							}
							nextInstruction.title = next;
							nextInstruction.timeout = currentRoute.endNode;
							// For priority 23, count and retries are 0 and the key comes from lane
							// and frame for a negative node. Other priorities need saveState to
							// return 1; otherwise count, retries and lastModified keep their unset
							// values.
							if (nextInstruction.priority == 23) {
								nextInstruction.count = 0;
								nextInstruction.retries = 0;
								if (nextInstruction.timeout < 0)
									nextInstruction.lastModified = navContext.guide.getPointKey(
											navContext.graph.getLane(nextInstruction.timeout),
											navContext.graph.getFrame(nextInstruction.timeout), temp);
								else
									nextInstruction.lastModified = navContext.guide.getPointKey(
											navContext.graph.getPriority(nextInstruction.timeout),
											navContext.graph.getDelay(nextInstruction.timeout), temp);
							} else {
								status = navContext.graph.saveState(
										nextInstruction.timeout, costCalculator);
								if (status == 1) {
									nextInstruction.count = costCalculator.speed;
									nextInstruction.retries = costCalculator.delayLimit;
									// Here a positive node uses lane and frame and any other uses
									// priority and delay, the reverse of the sign test in the
									// priority 23 branch.
									if (nextInstruction.timeout > 0)
										nextInstruction.lastModified = navContext.guide.getPointKey(
												navContext.graph.getLane(nextInstruction.timeout),
												navContext.graph.getFrame(nextInstruction.timeout), temp);
									else
										nextInstruction.lastModified = navContext.guide.getPointKey(
												navContext.graph.getPriority(nextInstruction.timeout),
												navContext.graph.getDelay(nextInstruction.timeout), temp);
								}
							}
							// With options enabled, text comes from table 1 through
							// buildInstructionText. Otherwise it comes from table 0 through the
							// mapping below, which differs from that method's: priority 0 maps to
							// angle 1 here but angle 0 there.
							if (navContext.waypoint.options.enabled)
								buildInstructionText(
										nextInstruction,
										lastSpeedClass);
							else {
								int speed = lastSpeedClass;
								int angle = -1;
								int routePosition = -1;
								switch (nextInstruction.priority) {
								case 0:
									angle = 1;
									routePosition = 2;
									break;
								case 1:
									angle = 0;
									routePosition = 0;
									break;
								case 2:
									angle = 0;
									routePosition = 1;
									break;
								case 3:
									angle = 2;
									routePosition = 0;
									break;
								case 4:
									angle = 2;
									routePosition = 1;
									break;
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
								case 10:
								case 11:
								case 12:
								case 13:
								case 14:
								case 15:
								case 16:
								case 17:
								case 18:
								case 19:
								case 20:
									angle = 6;
									routePosition = 2;
									break;
								case 21:
									angle = 0;
									routePosition = 1;
									break;
								case 22:
									angle = 0;
									routePosition = 0;
									break;
								case 23:
									angle = 7;
									routePosition = 2;
									break;
								case 24:
									angle = 4;
									routePosition = 0;
									break;
								case 25:
									angle = 4;
									routePosition = 1;
									break;
								case 26:
									angle = 2;
									routePosition = 0;
									break;
								case 27:
									angle = 2;
									routePosition = 1;
									break;
								case 28:
									angle = 5;
									routePosition = 0;
									break;
								case 29:
									angle = 5;
									routePosition = 1;
									break;
								case 30:
									angle = 3;
									routePosition = 0;
									break;
								case 31:
									angle = 3;
									routePosition = 1;
									break;
								default:
									break;
								}
								// The index is 0 with both street names, 1 with only the next
								// street, 2 with only the current street and 3 with neither; near
								// instructions use 4 or 5. For example, a limit of 250 with only a
								// next street gives index 1.
								boolean far = nextInstruction.limit > nearDistance;
								boolean hasCurrentStreet = (nextInstruction.title != null && nextInstruction.title.length() != 0);
								boolean hasNextStreet = (nextInstruction.author != null && nextInstruction.author
										.length() != 0);
								int index;
								if (far) {
									if (hasNextStreet) {
										if (hasCurrentStreet)
											index = 0;
										else
											index = 1;
									} else if (hasCurrentStreet)
										index = 2;
									else
										index = 3;
								} else if (hasNextStreet)
									index = 4;
								else
									index = 5;
								String nextText = "";
								// A priority outside 0 to 31 leaves angle at -1, so the text stays
								// "" and an empty rich text is stored.
								if (angle != -1 && routePosition != -1 && index != -1) {
									// Unlike buildInstructionText, the distance here is not
									// rounded to tens.
									String distance = TextFormatter.formatDistance(
											speed == 0,
											nextInstruction.limit, (byte) 1,
											'\0',
											false);
									nextText = StringPool.getStringReplaced(
											instructions[0][angle][routePosition][index],
											"<distance>", distance);
									nextText = StringPool.replace(nextText,
											"<current street>",
											nextInstruction.title);
									nextText = StringPool.replace(nextText,
											"<next street>",
											nextInstruction.author);

									// The exit number picks string id 555 + size − 1, so a size of
									// 2 uses 556; a size of 0 or less leaves the placeholder in
									// place.
									if (nextInstruction.size > 0) {
										nextText = StringPool.replace(nextText,
												"<num exit>", StringPool.getString(555
														+ nextInstruction.size - 1));
									}
								}
								nextInstruction.path = BitmapFont.toRichText(nextText);
							}

							// Counted even when the instruction is not added because the thread
							// was stopped.
							segmentIndex++;
							// The null test and add share the lock that stop() uses, so stop()
							// cannot clear the listener between them.
							if (!stopped)
								synchronized (this) {
									if (listener != null)
										listener.add(nextInstruction);
								}
							stateFlags |= APPENDED_BIT;
							// The found segment becomes nextRoute, which is the previous segment
							// for the next plan and the source of the next start point. The old
							// buffer is reused as currentRoute, so nothing is allocated per step.
							PathResult switcher = nextRoute;
							nextRoute = currentRoute;
							currentRoute = switcher;
						}
					}

					/*
					 * The next search starts from the last node of the
					 * identified segments, using its timing parameters.
					 */
					if (nextRoute.nodeCount > 0) {
						// Both lookups use the last node of nextRoute. When no new segment was
						// found this pass, that is still the earlier segment.
						status = navContext.graph.saveState(
								nextRoute.nodes[nextRoute.nodeCount - 1],
								costCalculator);
						int status2 = navContext.graph.findRouteIndex(
								nextRoute.nodes[nextRoute.nodeCount - 1],
								roadNetworkPlanner);
						// For example, a stored limit of 40 on a path of length 100 restarts at
						// costCalculator.index with interval 40. A limit of 150, or -1, restarts
						// at costCalculator.mode with interval 1, which is also the fallback when
						// either lookup fails.
						int detourThreshold = nextRoute.limit;
						if (status == 1 && status2 == 1) {
							if (detourThreshold == -1
									|| detourThreshold >= RouteGuide.pathLength(roadNetworkPlanner)) {
								segmentInterval = 1;
								targetDistance = costCalculator.mode;
							} else {
								segmentInterval = detourThreshold;
								targetDistance = costCalculator.index;
							}
						} else {
							segmentInterval = 1;
							targetDistance = costCalculator.mode;
						}
					} else {
						// An empty segment is treated as arrival: the state word is replaced and
						// the loop ends at once.
						stateFlags = DESTREACHED_BIT;
						break;
					}
				} else
					stateFlags |= ROUTEFOUND_BIT;
			} catch (Exception e) {
				// Exceptions count toward the same 120 limit as failed plans, but they are
				// followed by the normal 100 ms pause, not 500 ms.
				e.printStackTrace();
				if (++retryCount >= 120) {
					stateFlags = TIMEDOUT_BIT;
					break;
				}
			}
			// Pause between passes after a successful or exceptional pass.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (stopped)
				break;
		} while ((stateFlags & DESTREACHED_BIT) == 0 && !stopped);
		// Cleared after the loop, so that a later start() can launch a new search.
		running = false;
	}

	/**
	 * A way to stop the background thread upon having received the route
	 * cancellation.
	 */
	public final void stop() {
		// Set first so that the loop ends at its next check; the thread is not interrupted and may
		// finish a plan call or a sleep before it exits.
		stopped = true;
		synchronized (this) {
			listener = null;
		}
	}

	/**
	 * Builds the instruction text of the given instruction from its manoeuvre,
	 * distance and street names.
	 */
	private static void buildInstructionText(
			FileMetadata metadata, int method) {
		// Uses a different manoeuvre mapping from run()'s inline one. The title is still
		// substituted into the current street placeholder, even though only the variants without
		// it (1, 3, 4, 5) are chosen.
		int angle = -1;
		int routePosition = -1;
		switch (metadata.priority) {
		case 0:
			angle = 0;
			routePosition = 2;
			break;
		case 1:
			angle = 0;
			routePosition = 0;
			break;
		case 2:
			angle = 0;
			routePosition = 1;
			break;
		case 3:
			angle = 1;
			routePosition = 0;
			break;
		case 4:
			angle = 1;
			routePosition = 1;
			break;
		case 5:
			angle = 6;
			routePosition = 0;
			break;
		case 6:
			angle = 6;
			routePosition = 0;
			break;
		case 7:
			angle = 6;
			routePosition = 0;
			break;
		case 8:
			angle = 6;
			routePosition = 2;
			break;
		case 9:
			angle = 6;
			routePosition = 1;
			break;
		case 10:
			angle = 6;
			routePosition = 1;
			break;
		case 11:
			angle = 6;
			routePosition = 1;
			break;
		case 12:
			angle = 6;
			routePosition = 2;
			break;
		case 13:
			angle = 6;
			routePosition = 1;
			break;
		case 14:
			angle = 6;
			routePosition = 1;
			break;
		case 15:
			angle = 6;
			routePosition = 1;
			break;
		case 16:
			angle = 6;
			routePosition = 2;
			break;
		case 17:
			angle = 6;
			routePosition = 0;
			break;
		case 18:
			angle = 6;
			routePosition = 0;
			break;
		case 19:
			angle = 6;
			routePosition = 0;
			break;
		case 20:
			angle = 6;
			routePosition = 0;
			break;
		case 21:
			angle = 0;
			routePosition = 1;
			break;
		case 22:
			angle = 0;
			routePosition = 0;
			break;
		case 23:
			angle = 7;
			routePosition = 2;
			break;
		case 24:
			angle = 1;
			routePosition = 0;
			break;
		case 25:
			angle = 1;
			routePosition = 1;
			break;
		case 26:
			angle = 1;
			routePosition = 0;
			break;
		case 27:
			angle = 1;
			routePosition = 1;
			break;
		case 28:
			angle = 5;
			routePosition = 0;
			break;
		case 29:
			angle = 5;
			routePosition = 1;
			break;
		case 30:
			angle = 1;
			routePosition = 0;
			break;
		case 31:
			angle = 1;
			routePosition = 1;
			break;
		default:
			break;
		}
		// Same 30 threshold as run(): a limit of 31 or more is far.
		boolean far = metadata.limit > nearDistance;
		boolean hasNextStreet = (metadata.author != null && metadata.author
				.length() != 0);
		int index;
		if (far) {
			if (hasNextStreet)
				index = 1;
			else
				index = 3;
		} else if (hasNextStreet)
			index = 4;
		else
			index = 5;
		String nextText = "";
		if (angle != -1 && routePosition != -1 && index != -1) {
			/* distance rounded to the nearest ten */
			int rounded = (metadata.limit + 5) / 10 * 10;
			// A limit of 247 becomes 252 / 10 * 10 = 250 and 244 becomes 240. A method of 0 gives
			// the same boolean that run() passes as speed == 0.
			String distance = TextFormatter.formatDistance(method == 0,
					rounded, (byte) 1,
					'\0', false);
			nextText = StringPool.getStringReplaced(
					instructions[1][angle][routePosition][index],
					"<distance>", distance);
			nextText = StringPool.replace(nextText,
					"<current street>", metadata.title);
			nextText = StringPool.replace(nextText, "<next street>", metadata.author);
		}
		// Always assigned, so an unmapped priority leaves the rich text of an empty string rather
		// than an older text.
		metadata.path = BitmapFont.toRichText(nextText);
	}

	/**
	 * Two-int scratch array passed to each getPointKey call; it is created once in the constructor
	 * and reused by the search thread.
	 */
	private int[] temp;

}
