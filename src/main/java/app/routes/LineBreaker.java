/*
 * Plans a route from a scan cursor and writes its nodes and instructions into a PathResult. plan
 * runs a first RouteSearch from the cursor and, when allowed, chains follow-up searches from each
 * end node through nextSearch, folding a follow-up into its predecessor when both continue the
 * same road. It then copies the touched nodes of the leading run of searching links into the path
 * and, for each bit set in useNextChance, adds mark, number, name, route, level, marker and type
 * 32 instructions. The name collectors fill the shared SearchState, which is reset for each link
 * and then read by emitMarker and the label builder. init must run before matches or plan, because
 * it sets the session and creates the node list, pool and search state.
 */
package app.routes;

import app.map.util.GeoMath;
import app.map.util.HyphenData;
import app.map.util.RouteGuide;
import app.map.util.StringPool;
import app.model.ScanState;
import app.traffic.TimingState;
import app.traffic.BaseState;
import app.traffic.Marker;
import app.traffic.Record;
import app.traffic.Route;
import app.traffic.Session;
import app.store.ActiveNodeList;
import app.event.Event;
import app.event.EventBatch;

/**
 * Plans a route from a scan state and fills a {@link PathResult} with the
 * nodes of the route and the instructions (names, numbers, markers) along it.
 */
public final class LineBreaker implements RoutePlanner {

  /**
   * Node ids gathered for the mark instruction; it is a field, so plan clears it before each use.
   */
  private ActiveNodeList activeNodes;

  /**
   * Lends TimingState nodes and Route slots. Every acquire in plan is paired with a release, and
   * the pool is reset once a plan completes.
   */
  private NodePool nodePool;

  /**
   * Reused for every link of the chain; plan resets it before collecting each link's names.
   */
  private SearchState searchState;

  /**
   * Session that every lookup goes through; set by init.
   */
  private Session metrics;

  /**
   * Per-plan flags, reset before the name loop: overflowed allows the distance instructions only
   * once per plan, and markerAdded tells later links to rewrite the latest route instruction as a
   * turn.
   */
  private boolean overflowed = false, markerAdded = false;

  /**
   * Running sum of cursorCost - fromCost over the links seen so far, compared against the far and
   * near limits.
   */
  private int accumulatedWidth = 0;

  /**
   * Passed unchanged to every search; init sets it to false.
   */
  private boolean forward;

  /**
   * Language code; plan compares it with "enus" to pick one of the near limits.
   */
  private String language = null;

  /** Work area */
  private int state;

  /**
   * Prepares the planner.
   * 
   * @param m
   *          session to plan on
   * @param optimize
   *          not used
   * @param fontType
   *          language code of the instructions
   */
  @Override
  public final void init(Session m, boolean optimize, String fontType) {
    metrics = m;
    // Each call builds fresh helpers, so calling init again drops everything left from earlier
    // plans.
    activeNodes = new ActiveNodeList();
    forward = false;
    // The search state starts at 1 and is then carried from search to search by plan.
    state = 1;
    language = fontType;
    nodePool = new NodePool();
    searchState = new SearchState();
  }

  /**
   * Returns <code>true</code> if the node of <i>c</i> is a node in path
   * <i>p</i>; on the last node of the path the cell must also lie before the
   * path's limit, if it has one.
   * 
   * @param c
   *          cursor
   * @param p
   *          path to search
   */
  @Override
  public final boolean matches(ScanState c, PathResult p) {
    // Only cursors of kind 1 or 4 can match; any other kind returns false without looking at the
    // path.
    if (isValidState(c)) {
      // Linear scan over the first nodeCount nodes; the first equal entry decides the result.
      for (int i = 0; i < p.nodeCount; i++) {
        if (c.count == p.nodes[i]) {
          // A limit of -1 means no limit, and only the last node checks cellId against it. With
          // nodes {7, 9} and limit 4, count 9 matches with cellId 3 but not with cellId 4, while
          // count 7 matches for any cellId.
          if (i == (p.nodeCount - 1) && p.limit != (-1)) {
            return c.cellId < p.limit;
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Searches a route from the position of <i>c</i> and fills <i>p</i> with its
   * nodes and, depending on the bits of <i>useNextChance</i>, with its
   * instructions.
   * 
   * @return 1 on success, -2 for an illegal scan state, -4 for a timed out
   *         search, -3 for other failures and -1 on an error
   */
  @Override
  public final int plan(ScanState c, PathResult rr, PathResult p,
      boolean constructor_breakLinesIntelligently, boolean endAfterNbr,
      int useNextChance, boolean extendSuperSearch) {
    // Stays unset until one branch assigns it; any throwable ends as -1.
    int result;
    try {
      if (isValidState(c)) {
        // Decides which turnType (14 or 15) allows two searches to merge, and is passed to
        // selectCode.
        boolean ignoreCosts = metrics.isClosed();

        // The first search and every follow-up share the same pool and session.
        RouteSearch searcher = new RouteSearch(nodePool, metrics);
        NodePool mem = nodePool;
        SearchState searchData = searchState;

        // Holds the result of the latest follow-up search and stays -1 when none runs, so only a
        // follow-up can trigger the timeout branch further down.
        int javaNeam = -1;
        RouteSearch last = searcher;
        // A one-element array lets each search hand back its updated state, which is copied into
        // the field right after.
        int[] stateRef = new int[] { state };
        // The first search starts at the cursor's count and cellId with no cost cap.
        int ok = searcher.search(c.count, c.cellId, Integer.MAX_VALUE, forward,
            stateRef);
        state = stateRef[0];

        // On a timeout of the first search, the path gets only that search's nodes through
        // fillPath, and the return code is still 1.
        if (ok == -4) {
          fillPath(p, searcher, mem, searchData);
        } else if (ok == 1) {
          // Number of nodes to copy into the path; it grows with each successful follow-up and
          // with extendRun.
          int nbrBad = searcher.touched.size;
          // Counts links that stay separate, starting with the first search; the loop stops once
          // it reaches directionCode.
          int h = 1;
          // keep searching while succeeding
          if (!extendSuperSearch && endAfterNbr && searcher.moveType != 5) {
            boolean first = true;
            boolean succeeded;
            do {
              RouteSearch prev = last;
              // Each follow-up starts from the end node of the previous link.
              int nextNode = last.endCursor.index;
              int factor;
              // Budget by minCost: 1 or 2 takes widthCap, 3 or 4 takes heightCap, and anything
              // else takes sizeBase; a slip road adds sizeStep on top.
              if (last.minCost != 1 && last.minCost != 2) {
                if (last.minCost != 3 && last.minCost != 4) {
                  factor = RouteConfig.sizeBase;
                } else {
                  factor = RouteConfig.heightCap;
                }
              } else {
                factor = RouteConfig.widthCap;
              }
              if (RouteLabelBuilder.isSlipRoad(last)) {
                factor += RouteConfig.sizeStep;
              }
              // Only the first follow-up keeps the full budget; later ones use integer two thirds,
              // for example 300 gives 600 / 3 = 200.
              if (!first) {
                // follow-up searches get two thirds of the budget
                factor = (factor << 1) / 3;
              }
              // After a merge, last points back to prev, so the next round starts again from
              // prev's end cursor and replaces prev.nextSearch with a new search.
              last.nextSearch = new RouteSearch(mem, metrics);
              last = last.nextSearch;
              // Every follow-up restarts the state from the session limit instead of carrying on
              // from the previous search.
              stateRef[0] = state = metrics.getLimit();
              // continue a new search proceeding from the end node
              javaNeam = last.search(nextNode, 0, factor, forward, stateRef);
              state = stateRef[0];
              // The loop goes on only while follow-ups succeed; a failed follow-up ends it and is
              // not counted.
              succeeded = javaNeam == 1;
              if (succeeded) {
                // Nodes are counted on success, whether or not the search is merged afterwards.
                nbrBad += last.touched.size;

                int threshold;
                // The threshold comes from the smaller minCost of the two searches: 1 or 2 gives
                // 35, 3 or 4 gives 30, and anything else gives 25.
                switch ((last.minCost < prev.minCost) ? last.minCost
                    : prev.minCost) {
                  case 1:
                    threshold = 35;
                    break;
                  case 2:
                    threshold = 35;
                    break;
                  case 3:
                    threshold = 30;
                    break;
                  case 4:
                    threshold = 30;
                    break;
                  case 5:
                    threshold = 25;
                    break;
                  default:
                    threshold = 25;
                    break;
                }

                // The base costs must sum, modulo 360, to within bound of 180. With a bound of 20,
                // base costs 90 and 95 give 185 and pass, while 90 and 30 give 120 and fail.
                int d = (prev.baseCost + last.baseCost) % 360;
                // merge the two searches if they continue the same road
                if ((prev.moveType == 1 || prev.moveType == 3)
                    && (last.moveType == 1 || last.moveType == 3)
                    && prev.turnType == last.turnType
                    && (prev.turnType == 14 && ignoreCosts
                        || prev.turnType == 15 && !ignoreCosts)
                    && prev.fromCost - last.fromCost < threshold
                    && prev.searching && last.searching
                    && d >= 180 - RouteConfig.bound
                    && d <= 180 + RouteConfig.bound
                    && last.adjustedCost >= last.cursorCost) {
                  prev.mergeFrom(last, mem);
                  last = prev;
                } else {
                  // The newer search stays a separate link.
                  h++;
                }
              }
              first = false;
            } while (succeeded && h < RouteConfig.directionCode
                && last.moveType != 5);
          }

          // javaNeam can only be -4 from a follow-up; the path then holds only the first search,
          // as in the timeout case above.
          if (javaNeam == -4) {
            // timed out
            fillPath(p, searcher, mem, searchData);
          } else {
            // find the last search that is still searching
            RouteSearch returnBy = searcher;
            // Walks the leading run of searching links; returnBy ends on the last link of that
            // run, whose successor is null or not searching. If the first search is not searching,
            // returnBy stays the first search.
            for (RouteSearch returnValue = searcher; returnValue != null
                && returnValue.searching; returnValue = returnValue.nextSearch) {
              if (returnValue.nextSearch == null
                  || !returnValue.nextSearch.searching) {
                returnBy = returnValue;
              }
            }
            RouteSearch tail = returnBy;
            // The tail is not extended for move type 5; a slip-road tail extends by sizeStep and
            // any other tail by groupSize, with h passed along.
            if (returnBy.moveType != 5) {
              if (RouteLabelBuilder.isSlipRoad(tail)) {
                nbrBad += tail.extendRun(RouteConfig.sizeStep, h);
              } else {
                nbrBad += tail.extendRun(RouteConfig.groupSize, h);
              }
            }
            // The nodes array is reused when it is large enough and replaced only when it is too
            // small.
            if (p.nodes.length < nbrBad) {
              p.nodes = new int[nbrBad];
            }
            p.nodeCount = nbrBad;

            // Copies the touched nodes of each link in the leading run, in chain order, into one
            // flat array.
            int pDest = 0;
            for (RouteSearch returnValue = searcher; returnValue != null
                && returnValue.searching; returnValue = returnValue.nextSearch) {
              int srcLim = returnValue.touched.size;
              for (int i = 0; i < srcLim; i++, pDest++) {
                p.nodes[pDest] = returnValue.touched.values[i];
              }
            }
            // Becomes the cellId limit that matches applies to the last node.
            p.limit = tail.lateral;

            // Grows the array to more than six slots when it is shorter, so the first slots can be
            // written without further checks.
            ensureInstructions(p, 6);
            // Next free slot for the mark and number instructions; the name loop continues from it
            // through index.
            int nextIndex = 0;

            // marked nodes of the route
            if ((useNextChance & 4) != 0) {
              // Bit 4 adds a single mark instruction (type 4) in slot 0. It holds node ids from
              // before the start through the chain to past the end, one Event each, together with
              // a centre point and a start position.
              if (searcher != null && searcher.searching) {
                ensureInstructions(p, 1);
                p.instructions[0].type = 4;
                EventBatch marks = p.instructions[0].marks;
                // The list is a field shared by all plans, so it must start empty here.
                activeNodes.clear();
                int[] range = new int[2];
                boolean done = false;
                // How far back from the start and on past the end the mark reaches.
                int span = RouteLabelBuilder.spanOf(searcher);
                // When the first search is of move type 5, only its start node is added, and done
                // skips both the chain walk and the end walk.
                if (searcher.moveType == 5) {
                  int stepLen = RouteLabelBuilder.computeDistance(metrics, searcher.startCursor);
                  int kind = metrics.lookupKind(searcher.startCursor.index);
                  if (stepLen >= span << 1) {
                    range[0] = kind - span;
                    range[1] = kind + span;
                  } else {
                    range[0] = 0;
                    range[1] = stepLen;
                  }
                  activeNodes.add(searcher.startCursor.index);
                  done = true;
                } else {
                  int startIndex;
                  // Walks back through touched from the start node, adding node distances until
                  // span is covered or index 0 is reached. With span 100 and distances 40, 30, 50,
                  // the length grows 40, 70, 120, and the two nodes before the start are added,
                  // but not the start itself.
                  if ((startIndex = searcher.touched.indexOf(searcher.startCursor.index)) > 0) {
                    int iter = startIndex;
                    int nodeId = searcher.touched.values[startIndex];
                    // Every node taken from the pool here is released right after the walk.
                    TimingState node = mem.acquireNode();
                    if (metrics.saveState(nodeId, node) == 1) {
                      int len;
                      for (len = RouteLabelBuilder.computeDistance(metrics, node); len < span
                          && iter > 0; len += RouteLabelBuilder.computeDistance(metrics, node)) {
                        iter--;
                        int prevId = searcher.touched.values[iter];
                        if (metrics.saveState(prevId, node) != 1) {
                          break;
                        }
                      }
                      for (int k = iter; k < startIndex; k++) {
                        activeNodes.add(searcher.touched.values[k]);
                      }
                      range[0] = len - span;
                    }
                    mem.releaseNode(node);
                  }
                }
                // Unless done, adds the touched nodes of every follow-up and the visited nodes of
                // every link, the first included. A link of move type 5 also adds its start node
                // and sets done, which skips the end walk.
                if (!done) {
                  for (RouteSearch s = searcher; s != null && s.searching; s = s.nextSearch) {
                    if (s != searcher) {
                      int count = s.touched.size;
                      for (int k = 0; k < count; k++) {
                        activeNodes.add(s.touched.values[k]);
                      }
                      if (s.moveType == 5) {
                        range[1] = metrics.lookupKind(s.startCursor.index) + span;
                        activeNodes.add(s.startCursor.index);
                        done = true;
                      }
                    }
                    int count = s.visited.size;
                    for (int k = 0; k < count; k++) {
                      activeNodes.add(s.visited.values[k]);
                    }
                  }
                }
                int endSpan = RouteLabelBuilder.spanOf(searcher);
                // Walks forward from the last collected node along node.mode, adding each node
                // until endSpan is covered or a lookup fails.
                if (!done && activeNodes.size > 0) {
                  int lastId = activeNodes.values[activeNodes.size - 1];
                  TimingState node = mem.acquireNode();
                  if (metrics.saveState(lastId, node) == 1) {
                    activeNodes.add(node.index);
                    int len = RouteLabelBuilder.computeDistance(metrics, node);
                    while (len < endSpan) {
                      int next = node.mode;
                      if (metrics.saveState(next, node) != 1) {
                        break;
                      }
                      len += RouteLabelBuilder.computeDistance(metrics, node);
                      activeNodes.add(node.index);
                    }
                    range[1] = RouteLabelBuilder.computeDistance(metrics, node) - (len - endSpan);
                  }
                  mem.releaseNode(node);
                }
                int before;
                // Half the span on each side, or a fixed 10 on each side when extendSuperSearch is
                // set.
                int after = before = RouteLabelBuilder.spanOf(searcher) / 2;
                if (extendSuperSearch) {
                  before = 10;
                  after = 10;
                }
                // Returns the start node, the offset on it, the end node and the offset on it.
                int[] bounds = findBounds(searcher, mem, before, after);
                int activeCount = activeNodes.size;
                // Each collected node becomes one Event. The start bound node gets the offset as
                // arg and kind 3. The end bound node gets its offset as value, with type 1 when
                // the session has an entry for it and type 2 otherwise. One node can be both.
                for (int k = 0; k < activeCount; k++) {
                  int id = activeNodes.values[k];
                  Event mark = new Event();
                  mark.id = id;
                  if (mark.id == bounds[0]) {
                    mark.arg = (short) bounds[1];
                    mark.kind = 3;
                  }
                  if (mark.id == bounds[2]) {
                    mark.value = (short) bounds[3];
                    if (metrics.hasEntry(mark.id)) {
                      mark.type = 1;
                    } else {
                      mark.type = 2;
                    }
                  }
                  resolveIndex(mem, mark.id);
                  marks.add(mark);
                }
                // add the connected nodes of type 4 behind searches of type 2
                for (RouteSearch s = searcher; s != null && s.searching; s = s.nextSearch) {
                  // For links of move type 2, finds the last visited node of kind 4, then follows
                  // enabled, flagged links of kind 4 one at a time, marking each new node. It
                  // stops at a node that is already marked, at a node with no such link, or at a
                  // node with fewer than minLinks links.
                  if (s.moveType == 2) {
                    int k;
                    for (k = s.visited.size - 1; k >= 0
                        && metrics.getKind(s.visited.values[k]) != 4; k--) {
                    }
                    TimingState node = mem.acquireNode();
                    int found = metrics.saveState(s.visited.values[k], node);
                    boolean stop = false;
                    boolean more = true;
                    while (found == 1 && !stop && more) {
                      more = false;
                      if (node.size < RouteConfig.minLinks) {
                        break;
                      }
                      for (int m = 0; m < node.size; m++) {
                        if (node.enabled[m] && node.flags[m]
                            && (more = metrics.getKind(node.ids[m]) == 4)) {
                          int linkId = node.ids[m];
                          boolean known = false;
                          for (int n = 0; n < marks.count; n++) {
                            if (marks.events[n].id == linkId) {
                              known = true;
                              break;
                            }
                          }
                          if (!known) {
                            Event mark = new Event();
                            mark.id = node.ids[m];
                            resolveIndex(mem, mark.id);
                            marks.add(mark);
                            found = metrics.saveState(node.ids[m], node);
                            break;
                          }
                          stop = true;
                          break;
                        }
                      }
                    }
                    mem.releaseNode(node);
                  }
                }
                // center of the marked parts
                int[] center = null;
                // One slot is reused for every route lookup while the centre is computed.
                Route route = mem.acquireSlot();
                int sumX = 0;
                int sumY = 0;
                int parts = 0;
                boolean failed = false;
                // Each link adds one point and counts as one part; the centre is the integer mean
                // of those points. A single failed route lookup drops the centre, and the mark
                // keeps its earlier routeX and routeY.
                outer: for (RouteSearch s = searcher; s != null && s.searching; s = s.nextSearch) {
                  int x = 0;
                  int y = 0;
                  if (s.moveType != 5) {
                    // A link of move type 2 averages the route end points of its visited kind-4
                    // nodes, then keeps stepping along kind-4 links from its second-to-last
                    // visited node.
                    if (s.moveType == 2) {
                      int n = 0;
                      for (int k = 0; k < s.visited.size; k++) {
                        int id = s.visited.values[k];
                        if (metrics.findRouteIndex(id, route) != 1) {
                          failed = true;
                          break outer;
                        }
                        if (((BaseState) route).kind == 4) {
                          // The sign of an id chooses the end of its route: a positive id takes
                          // the last point (pos - 1), and any other id takes the first.
                          if (id > 0) {
                            x += route.ids[route.pos - 1];
                            y += route.offsets[route.pos - 1];
                          } else {
                            x += route.ids[0];
                            y += route.offsets[0];
                          }
                          n++;
                        }
                      }
                      TimingState node = mem.acquireNode();
                      int found = metrics.saveState(s.visited.values[s.visited.size - 2], node);
                      // The walk is capped once n reaches 100 points.
                      for (; found == 1 && n < 100; n++) {
                        boolean hit = false;
                        for (int m = 0; m < node.size; m++) {
                          if (node.enabled[m] && node.flags[m]
                              && (found = metrics.findRouteIndex(node.ids[m], route)) == 1
                              && ((BaseState) route).kind == 4) {
                            hit = true;
                            found = metrics.saveState(node.ids[m], node);
                            break;
                          }
                        }
                        // Stops when a lookup fails, when no kind-4 link is found, or when it
                        // reaches a node already in visited.
                        if (found != 1 || !hit || s.visited.contains(node.index)) {
                          break;
                        }
                        if (node.index > 0) {
                          x += route.ids[route.pos - 1];
                          y += route.offsets[route.pos - 1];
                        } else {
                          x += route.ids[0];
                          y += route.offsets[0];
                        }
                      }
                      sumX += x / n;
                      sumY += y / n;
                      mem.releaseNode(node);
                    } else {
                      // Any other link except move type 5 averages the end points of its visited
                      // nodes, leaving out the last one.
                      for (int k = s.visited.size - 2; k >= 0; k--) {
                        int id = s.visited.values[k];
                        if (metrics.findRouteIndex(id, route) != 1) {
                          failed = true;
                          break outer;
                        }
                        if (id > 0) {
                          x += route.ids[route.pos - 1];
                          y += route.offsets[route.pos - 1];
                        } else {
                          x += route.ids[0];
                          y += route.offsets[0];
                        }
                      }
                      sumX += x / (s.visited.size - 1);
                      sumY += y / (s.visited.size - 1);
                    }
                  } else {
                    // A link of move type 5 adds the point that lies lookupKind along its start
                    // route; if pointAlongPath returns null, the link still counts as a part.
                    int id = s.startCursor.index;
                    if (metrics.findRouteIndex(id, route) != 1) {
                      failed = true;
                      break;
                    }
                    int[] point;
                    if ((point = RouteGuide.pointAlongPath(route, id > 0, metrics.lookupKind(id))) != null) {
                      sumX += point[0];
                      sumY += point[1];
                    }
                  }
                  parts++;
                }
                // The slot is released whether or not a centre was found.
                if (!failed) {
                  center = new int[2];
                  center[0] = sumX / parts;
                  center[1] = sumY / parts;
                }
                mem.releaseSlot(route);
                if (center != null) {
                  marks.routeX = center[0];
                  marks.routeY = center[1];
                }
                int distance = 0;
                Route slot = mem.acquireSlot();
                int startId = searcher.startCursor.index;
                if (metrics.findRouteIndex(startId, slot) == 1) {
                  int from = 0;
                  boolean reverse = true;
                  if (startId > 0) {
                    reverse = false;
                    from = slot.pos - 1;
                  }
                  int at;
                  if ((at = GeoMath.walkSegments(slot.ids, slot.offsets, slot.pos,
                      RouteLabelBuilder.spanOf(searcher), reverse)) < 0) {
                    if (reverse) {
                      at = slot.pos - 1;
                    } else {
                      at = 0;
                    }
                  }
                  distance = GeoMath.distanceMeters(slot.ids[at], slot.offsets[at], slot.ids[from], slot.offsets[from]);
                }
                mem.releaseSlot(slot);
                int walked = 0;
                TimingState node = mem.acquireNode();
                for (int k = searcher.touched.size - 1; k > 0; k--) {
                  int id = searcher.touched.values[k];
                  if (metrics.saveState(id, node) == 1
                      && (walked += RouteLabelBuilder.computeDistance(metrics, node)) >= RouteConfig.minRunLength) {
                    break;
                  }
                }
                mem.releaseNode(node);
                // Mark position is the first search's cursorCost, raised to minPosition if lower.
                int cursorCost = searcher.cursorCost;
                p.instructions[0].position = cursorCost < RouteConfig.minPosition
                    ? RouteConfig.minPosition : cursorCost;
                // The mark uses slot 0, so the instructions that follow start at slot 1.
                nextIndex++;
                p.instructionCount++;
              }
            }

            // number instructions
            if ((useNextChance & 8) != 0) {
              // Bit 8 adds one number instruction (type 8) per searching link, with a width from
              // selectCode. spaceCode is the turnType for move type 2 and -1 otherwise. Positions
              // are raised to minPosition, so a cursorCost of 5 with minPosition 10 gives 10.
              for (RouteSearch s = searcher; s != null && s.searching; s = s.nextSearch) {
                int width = s.selectCode(ignoreCosts, state);
                ensureInstructions(p, nextIndex + 1);
                int cursorCost = s.cursorCost;
                addNumberInstruction(p, width,
                    cursorCost < RouteConfig.minPosition ? RouteConfig.minPosition : cursorCost,
                    nextIndex, s.moveType == 2 ? s.turnType : -1);
                nextIndex++;
              }
            }

            // Name, route, level and later instructions continue after the mark and number slots.
            int index = nextIndex;
            int segment = 0;
            // Two slots are reused for every link and released after the loop.
            Route fromRoute = mem.acquireSlot();
            Route toRoute = mem.acquireSlot();
            // These are fields, so they are reset for each plan.
            overflowed = false;
            markerAdded = false;
            accumulatedWidth = 0;
            for (RouteSearch s = searcher; s != null && s.searching; s = s.nextSearch) {
              // Links are numbered from 1; the level pass uses the number, and so does the lateral
              // of a rewritten turn.
              segment++;
              boolean isFirst = s == searcher;
              int cursorCost = s.cursorCost;
              int cost = cursorCost < RouteConfig.minPosition ? RouteConfig.minPosition : cursorCost;
              // Reset for each link, so names from one link never carry into the next.
              searchData.reset();
              // The direction sets the order of the tests. Direction 2 tries the start code first,
              // then the end code. Direction 3 tries the end code first and pairs the destination.
              // Direction 4 tries like 2 but pairs the destination. Any other direction only loads
              // turn names. If either route lookup fails, no names are collected for the link.
              switch (s.direction) {
                case 2: {
                  // The side comes from the sign of the start cursor index.
                  boolean rhs = s.startCursor.index > 0;
                  if (metrics.findRouteIndex(s.startCursor.count, fromRoute) == 1
                      && metrics.findRouteIndex(s.endCursor.count, toRoute) == 1) {
                    // Example: a from route with entries 5 and 11 and rhs true gives startCode 5,
                    // endCode -1, midCode 11 and finalCode -1, so direction 2 calls
                    // collectNamesWithSearch with 5.
                    int flags = flagsOf(fromRoute);
                    int startCode = lineStartCode(flags, rhs);
                    int endCode = lineEndCode(flags, rhs);
                    int midCode = lineMidCode(flags, rhs);
                    int finalCode = lineFinalCode(flags, rhs);
                    if (startCode != -1) {
                      collectNamesWithSearch(useNextChance, fromRoute, toRoute, searchData,
                          startCode, midCode, finalCode, s, false);
                      break;
                    }
                    if (endCode != -1) {
                      collectNamesByKind(useNextChance, fromRoute, toRoute, searchData,
                          endCode, midCode, finalCode, false);
                      break;
                    }
                    // Only when there is no start, end, mid or final code does the link fall back
                    // to the turn names at its end.
                    if (midCode == -1 && finalCode == -1) {
                      loadTurnNames(useNextChance, s, searchData, toRoute, mem);
                      break;
                    }
                    collectNames(useNextChance, fromRoute, toRoute, searchData, midCode, finalCode, false);
                  }
                  break;
                }
                case 3: {
                  boolean rhs = s.startCursor.index > 0;
                  if (metrics.findRouteIndex(s.startCursor.count, fromRoute) == 1
                      && metrics.findRouteIndex(s.endCursor.count, toRoute) == 1) {
                    int flags = flagsOf(fromRoute);
                    int startCode = lineStartCode(flags, rhs);
                    int endCode = lineEndCode(flags, rhs);
                    int midCode = lineMidCode(flags, rhs);
                    int finalCode = lineFinalCode(flags, rhs);
                    if (endCode != -1) {
                      collectNamesByKind(useNextChance, fromRoute, toRoute, searchData,
                          endCode, midCode, finalCode, true);
                      break;
                    }
                    if (startCode != -1) {
                      collectNamesWithSearch(useNextChance, fromRoute, toRoute, searchData,
                          startCode, midCode, finalCode, s, true);
                      break;
                    }
                    if (midCode == -1 && finalCode == -1) {
                      loadTurnNames(useNextChance, s, searchData, toRoute, mem);
                      break;
                    }
                    collectNames(useNextChance, fromRoute, toRoute, searchData, midCode, finalCode, true);
                  }
                  break;
                }
                case 4: {
                  boolean rhs = s.startCursor.index > 0;
                  if (metrics.findRouteIndex(s.startCursor.count, fromRoute) == 1
                      && metrics.findRouteIndex(s.endCursor.count, toRoute) == 1) {
                    int flags = flagsOf(fromRoute);
                    int startCode = lineStartCode(flags, rhs);
                    int endCode = lineEndCode(flags, rhs);
                    int midCode = lineMidCode(flags, rhs);
                    int finalCode = lineFinalCode(flags, rhs);
                    if (startCode != -1) {
                      collectNamesWithSearch(useNextChance, fromRoute, toRoute, searchData,
                          startCode, midCode, finalCode, s, true);
                      break;
                    }
                    if (endCode != -1) {
                      collectNamesByKind(useNextChance, fromRoute, toRoute, searchData,
                          endCode, midCode, finalCode, true);
                      break;
                    }
                    if (midCode == -1 && finalCode == -1) {
                      loadTurnNames(useNextChance, s, searchData, toRoute, mem);
                      break;
                    }
                    collectNames(useNextChance, fromRoute, toRoute, searchData, midCode, finalCode, true);
                  }
                  break;
                }
                default:
                  loadTurnNames(useNextChance, s, searchData, toRoute, mem);
                  break;
              }

              // road names
              if ((useNextChance & 1) != 0) {
                // Bit 1 adds one text instruction per link, built from startNode, leftNode and
                // label and placed at the link's cost. A link of move type 5 adds a second text
                // from the string pool at its fromCost.
                int fromCost = s.fromCost;
                int moveType = s.moveType;
                ensureInstructions(p, index + 1);
                addTextInstruction(p, RouteLabelBuilder.buildRouteLabel(searchData.startNode,
                    searchData.leftNode, searchData.label), cost, index);
                index++;
                if (moveType == 5) {
                  ensureInstructions(p, index + 1);
                  int position = fromCost < RouteConfig.minPosition ? RouteConfig.minPosition : fromCost;
                  addTextInstruction(p, StringPool.getString(271), position, index);
                  index++;
                }
              }

              // route instructions
              if ((useNextChance & 2) != 0) {
                // Bit 2 keeps this sum for every link, but the distance instructions below are
                // added at most once per plan, on the first link with lengthCap of 3 or more while
                // extendSuperSearch is off.
                accumulatedWidth += s.cursorCost - s.fromCost;
                if (!extendSuperSearch && s.lengthCap >= 3 && !overflowed) {
                  ensureInstructions(p, index + 2);
                  int farLimit;
                  int farCode;
                  int nearLimit;
                  int nearCode;
                  // Long links (maxCostSeen at least longLength) use 2000/500 or 3218/644, and
                  // shorter links use 500/200 or 644 with 322 for "enus" and 274 for any other
                  // language. The constructor_breakLinesIntelligently flag picks the first set in
                  // each case.
                  if (s.maxCostSeen >= RouteConfig.longLength) {
                    if (constructor_breakLinesIntelligently) {
                      farLimit = 2000;
                      farCode = 6;
                      nearLimit = 500;
                      nearCode = 4;
                    } else {
                      farLimit = 3218;
                      farCode = 10;
                      nearLimit = 644;
                      nearCode = 8;
                    }
                  } else if (constructor_breakLinesIntelligently) {
                    farLimit = 500;
                    farCode = 4;
                    nearLimit = 200;
                    nearCode = 3;
                  } else {
                    farLimit = 644;
                    farCode = 8;
                    if (language.equals("enus")) {
                      nearLimit = 322;
                    } else {
                      nearLimit = 274;
                    }
                    nearCode = 7;
                  }
                  // Each limit the running sum reaches adds an instruction at fromCost plus that
                  // limit. Below the near limit, a partial instruction (code 2) is added at
                  // partialPercent of it, but not for move type 5 or turnType 16. With nearLimit
                  // 200 and partialPercent 50, a sum of 150 adds code 2 at fromCost + 100.
                  if (accumulatedWidth >= farLimit) {
                    addRouteInstruction(extendSuperSearch, p, s, searchData, farCode, false,
                        s.fromCost + farLimit, -1, -1, 5, index);
                    index++;
                  }
                  if (accumulatedWidth >= nearLimit) {
                    addRouteInstruction(extendSuperSearch, p, s, searchData, nearCode, false,
                        s.fromCost + nearLimit, -1, -1, 3, index);
                    index++;
                  } else if (accumulatedWidth >= nearLimit * RouteConfig.partialPercent / 100
                      && s.moveType != 5 && s.turnType != 16) {
                    int partial = nearLimit * RouteConfig.partialPercent / 100;
                    addRouteInstruction(extendSuperSearch, p, s, searchData, 2, false,
                        s.fromCost + partial, -1, -1, 3, index);
                    index++;
                  }
                  // Set even when no instruction was added, so no later link gets the distance
                  // pass.
                  overflowed = true;
                }
                // Links with lengthCap of 2 or more add a turn instruction (code 1). Any link
                // after the first, once a marker exists, first rewrites the latest type 2
                // instruction as a turn, with lateral 10 + (10 - segment), so segment 3 gives 17,
                // and with minPos set to its fromCost.
                if (s.lengthCap >= 2) {
                  int startLimit = Integer.MAX_VALUE;
                  if (!isFirst && markerAdded) {
                    // rewrite the last route instruction as a turn
                    for (int k = p.instructionCount - 1; k >= 0; k--) {
                      if (p.instructions[k].type == 2) {
                        emitMarker(extendSuperSearch, s, searchData, 1, true, p.instructions[k]);
                        p.instructions[k].lateral = 10 + (10 - segment);
                        p.instructions[k].minPos = s.fromCost;
                        break;
                      }
                    }
                    startLimit = s.cursorCost;
                  }
                  // A turn distance beyond adjustedCost is cut back to it and clears the offset to
                  // -1; the position is then raised to minPosition, with the offset as distance,
                  // fromCost as extra and lateral 9.
                  int offset = RouteLabelBuilder.turnOffset(s, extendSuperSearch);
                  ensureInstructions(p, index + 1);
                  int turnDistance;
                  if ((turnDistance = RouteLabelBuilder.turnDistance(s,
                      s.nextSearch != null && s.nextSearch.searching, extendSuperSearch)) > s.adjustedCost) {
                    turnDistance = s.adjustedCost;
                    offset = -1;
                  }
                  addRouteInstruction(extendSuperSearch, p, s, searchData, 1, false,
                      turnDistance < RouteConfig.minPosition ? RouteConfig.minPosition : turnDistance,
                      offset, s.fromCost, 9, index);
                  // startLimit stays Integer.MAX_VALUE for the first link or while no marker
                  // exists, and becomes cursorCost otherwise.
                  p.instructions[index].startLimit = startLimit;
                  p.instructions[index].minPos = Integer.MIN_VALUE;
                  index++;
                  markerAdded = true;
                }
              }

              // level instructions
              if ((useNextChance & 0x40) != 0) {
                // Bit 0x40 adds a level instruction (type 64) when the collectors set a non-zero
                // level. Links after the first with no level add one with level 0 and mode -1.
                boolean multi = segment > 1;
                if (searchData.level != 0) {
                  ensureInstructions(p, index + 1);
                  Instruction w;
                  (w = p.instructions[index]).type = 64;
                  w.position = cost;
                  w.level = searchData.level;
                  w.mode = searchData.mode;
                  p.instructionCount++;
                  index++;
                } else if (multi) {
                  ensureInstructions(p, index + 1);
                  Instruction w = p.instructions[index];
                  w.type = 64;
                  w.position = cost;
                  w.level = 0;
                  w.mode = -1;
                  p.instructionCount++;
                  index++;
                }
              }
            }
            mem.releaseSlot(fromRoute);
            mem.releaseSlot(toRoute);

            // markers along the route
            if ((useNextChance & 2) != 0) {
              // Bit 2 also turns session markers between the first link's cursorCost and the last
              // searching link's toCost into marker instructions; the end is lowered by 800 when
              // that link is of move type 4.
              RouteSearch end = searcher;
              if (searcher.touched.size > 0) {
                for (; end.nextSearch != null && end.nextSearch.searching; end = end.nextSearch) {
                }
                int startCost = searcher.cursorCost;
                int endCost = end.toCost;
                if (end.moveType == 4) {
                  endCost -= 800;
                }
                // gap = min(cursorCost, c.signal) - kindCode. At 800 or more a long instruction
                // sits at +800, and from 400 up to 800 a middle one at +400. Any gap of 100 or
                // more also adds code 24 at +100, so a gap of 500 gives both a middle and a code
                // 24 instruction.
                int reach = Math.min(searcher.cursorCost, c.signal);
                // The flag chooses codes 25 and 26 when set, and 27 and 28 when not.
                int longCode = constructor_breakLinesIntelligently ? 25 : 27;
                int midCode = constructor_breakLinesIntelligently ? 26 : 28;
                Marker[] markers;
                if ((markers = metrics.getMarkers(startCost, endCost)) != null) {
                  for (int k = 0; k < markers.length; k++) {
                    ensureInstructions(p, index + 2);
                    Marker marker = markers[k];
                    int gap;
                    if ((gap = reach - marker.kindCode) >= 800) {
                      addMarkerInstruction(p, longCode, marker.kindCode, 800, 1, index);
                      index++;
                    } else if (gap >= 400) {
                      addMarkerInstruction(p, midCode, marker.kindCode, 400, 1, index);
                      index++;
                    }
                    if (gap >= 100) {
                      addMarkerInstruction(p, 24, marker.kindCode, 100, 0, index);
                      index++;
                    }
                  }
                }
              }
            }

            // the first roundabout
            if ((useNextChance & 0x20) != 0) {
              // Bit 0x20 marks the path as arrived and adds a type 32 instruction at the fromCost
              // of the first link of move type 5 only.
              for (RouteSearch s = searcher; s != null && s.searching; s = s.nextSearch) {
                if (s.moveType == 5) {
                  int fromCost = s.fromCost;
                  p.arrived = true;
                  ensureInstructions(p, index + 1);
                  p.instructions[index].type = 32;
                  p.instructions[index].position = fromCost < RouteConfig.minPosition
                      ? RouteConfig.minPosition : fromCost;
                  index++;
                  p.instructionCount++;
                  break;
                }
              }
            }

            int moveType;
            // For move types other than 1 and 3, the start cost is just fromCost. For 1 and 3, it
            // adds half the mean Route.delayFor value over the start links other than the one
            // pointing back to the start. Values 40 and 60 give 100 / (2 * 2) = 25.
            if ((moveType = searcher.moveType) != 1 && moveType != 3) {
              p.startCost = searcher.fromCost;
            } else {
              // add half of the mean speed of the other links at the start
              TimingState start = searcher.startCursor;
              int extra = 0;
              int counted = 0;
              int total = 0;
              if (start != null && start.size > 0 && start.ids != null
                  && start.ids.length >= start.size) {
                for (int k = 0; k < start.size; k++) {
                  int link = start.ids[k];
                  int speed;
                  if (start.index != -link
                      && (speed = Route.delayFor(metrics.getTag(link))) > 0) {
                    total += speed;
                    counted++;
                  }
                }
                if (counted > 0 && total > 0) {
                  extra = total / (counted * 2);
                }
              }
              p.startCost = searcher.fromCost + extra;
            }
            // The end cost comes from the first search; the end node comes from last, which is the
            // merged predecessor when the final round merged.
            p.endCost = searcher.cursorCost;
            // Uses last, so this is the end of the final link from the loop rather than the tail
            // found above.
            p.endNode = last.endCursor.index;
          }
        }
        int retVal;
        // Search results map to return codes: 1 or -4 returns 1, -2 returns -4, and anything else
        // returns -3.
        if (ok != 1 && ok != -4) {
          if (ok == -2) {
            retVal = -4;
          } else {
            retVal = -3;
          }
        } else {
          retVal = 1;
        }
        // Runs after both the timeout and the full path; the pool reset frees every node and slot
        // for the next plan.
        searcher.release();
        mem.resetNodes();
        mem.resetSlots();
        result = retVal;
      } else {
        result = -2; /* illegal search type */
      }
    } catch (Throwable t) {
      result = -1;
    }
    return result;
  }

  /**
   * Fills <i>p</i> with the nodes of a single search and its name and number
   * instructions.
   * 
   * @param p
   *          path to create instructions over
   */
  private void fillPath(PathResult p, RouteSearch searcher, NodePool mem,
      SearchState searchData) {
    // The path is marked ready even when the search touched no nodes.
    p.ready = true;
    p.startCost = searcher.fromCost;
    int count = searcher.touched.size;
    // Only the first search's nodes are copied; follow-ups play no part here.
    p.nodeCount = count;
    if (count > 0) {
      if (p.nodes.length < count) {
        p.nodes = new int[count];
      }
      for (int i = 0; i < count; i++) {
        p.nodes[i] = searcher.touched.values[i];
      }

      // Without at least two nodes, the route lookup uses id 0 and the position stays -1.
      // Otherwise the position is the speed of the first node.
      int routeNodeId = 0, rowIndex = -1;

      if (searcher.touched.size > 1) {
        int firstNodeId = searcher.touched.values[0];
        routeNodeId = searcher.touched.values[searcher.touched.size - 1];
        TimingState moveAttr = mem.acquireNode();
        if (metrics.saveState(firstNodeId, moveAttr) == 1) {
          rowIndex = moveAttr.speed;
        }
        mem.releaseNode(moveAttr);
      }

      // When the last node's route is found, a text instruction fills slot 0 and the number
      // instruction slot 1. Otherwise only the number instruction is written, in slot 0.
      boolean preferredOutline = true;
      Route route = mem.acquireSlot();
      ensureInstructions(p, 2);
      if (metrics.findRouteIndex(routeNodeId, route) == 1) {
        preferredOutline = false;
        searchData.reset();
        // Passing only bit 1 collects names but no end node or pivot.
        collectStepNames(1, searcher, route, searchData);
        String text = RouteLabelBuilder.buildRouteLabel(searchData.startNode, searchData.leftNode, searchData.label);
        addTextInstruction(p, text, rowIndex, 0);
      }
      addNumberInstruction(p, 0, rowIndex, preferredOutline ? 0 : 1, -1);
      mem.releaseSlot(route);
    }
  }

  /**
   * Collects the names of <i>r</i> with the ids <i>startId</i> and
   * <i>altId</i> into the label of <i>searchData</i>.
   *
   * @param d
   *          bit vector of what to extract
   * @param pairTextIds
   *          if <code>true</code>, the destination of <i>nextr</i> is taken too
   */
  private void collectNames(int d, Route r, Route nextr, SearchState searchData,
      int startId, int altId, boolean pairTextIds) {
    // text1 gathers names with startId and text2 names with altId.
    StringBuffer text1 = new StringBuffer(),
        text2 = new StringBuffer();
    for (int i = 0; i < r.count2; i++) {
      Record entry = r.entries[i];
      // With pairTextIds, entries with id 3 become the pivot (under bit 2) and are never taken as
      // names.
      if (pairTextIds && entry.id == 3) {
        if ((d & 2) != 0) {
          searchData.pivotNode = entry;
        }
      } else if (entry.id == startId) {
        if ((d & 1) != 0) {
          appendName(entry, text1);
        }
      } else if (entry.id == altId && (d & 1) != 0) {
        appendName(entry, text2);
      }
    }
    // applyDestination can replace that pivot with the next route's visible entry 3.
    if (pairTextIds) {
      applyDestination(d, searchData, nextr);
    }
    if ((d & 1) != 0) {
      // Set whenever bit 1 is on; it becomes null when neither id had names.
      searchData.label = joinSlashed(text1, text2);
    }
    // Under bit 0x40, a pivot takes the level from the next route with mode 3. Otherwise, a given
    // startId takes the level from this route with mode startId.
    if ((d & 0x40) != 0) {
      if (searchData.pivotNode != null) {
        searchData.level = nextr.count;
        searchData.mode = 3;
        return;
      }
      if (startId != -1) {
        searchData.level = r.count;
        searchData.mode = startId;
      }
    }
  }

  /**
   * Like <tt>collectNamesByKind</tt>, but takes up to two entries of
   * <i>startId</i> and sets the level depending on the direction of
   * <i>searcher</i>.
   */
  private void collectNamesWithSearch(int d, Route r, Route nextr,
      SearchState searchData, int startId, int altId, int endId,
      RouteSearch searcher, boolean pairTextIds) {
    StringBuffer text1 = new StringBuffer(),
        text2 = new StringBuffer();
    for (int i = 0; i < r.count2; i++) {
      Record entry = r.entries[i];
      // The first two startId entries fill endNode then rightNode (bit 2) and startNode then
      // leftNode (bit 1); the route count is kept with the first end node.
      if (entry.id == startId) {
        if ((d & 2) != 0) {
          if (searchData.endNode == null) {
            searchData.endNode = entry;
            searchData.count = r.count;
          } else if (searchData.rightNode == null) {
            searchData.rightNode = entry;
          }
        }
        if ((d & 1) != 0) {
          if (searchData.startNode == null) {
            searchData.startNode = entry;
          } else if (searchData.leftNode == null) {
            searchData.leftNode = entry;
          }
        }
      } else if (entry.id == altId) {
        if ((d & 1) != 0) {
          appendName(entry, text1);
        }
      } else if (entry.id == endId && (d & 1) != 0) {
        appendName(entry, text2);
      }
    }
    if (pairTextIds) {
      applyDestination(d, searchData, nextr);
    }
    // The label is written only when an alt or end id exists; otherwise it keeps its current
    // value.
    if ((d & 1) != 0 && (altId != -1 || endId != -1)) {
      searchData.label = joinSlashed(text1, text2);
    }
    if ((d & 0x40) != 0) {
      // Only direction 3 checks the pivot first; every other case takes the level from this route
      // with mode startId.
      if (searcher.direction == 3) {
        if (searchData.pivotNode != null) {
          searchData.level = nextr.count;
          searchData.mode = 3;
          return;
        }
        searchData.level = r.count;
        searchData.mode = startId;
        return;
      }
      searchData.level = r.count;
      searchData.mode = startId;
    }
  }

  /**
   * Takes the first entry of <i>startId</i> as start and end node and
   * collects the names of <i>altId</i> and <i>endId</i> into the label.
   */
  private void collectNamesByKind(int d, Route r, Route nextr,
      SearchState searchData, int startId, int altId, int endId,
      boolean pairTextIds) {
    StringBuffer text1 = new StringBuffer(),
        text2 = new StringBuffer();
    for (int i = 0; i < r.count2; i++) {
      Record entry = r.entries[i];
      // Only the first startId entry is taken for each role, because later ones find the slots
      // already filled.
      if (entry.id == startId) {
        if ((d & 2) != 0 && searchData.endNode == null) {
          searchData.endNode = entry;
          searchData.count = r.count;
        }
        if ((d & 1) != 0 && searchData.startNode == null) {
          searchData.startNode = entry;
        }
      } else if (entry.id == altId) {
        if ((d & 1) != 0) {
          appendName(entry, text1);
        }
      } else if (entry.id == endId && (d & 1) != 0) {
        appendName(entry, text2);
      }
    }
    if (pairTextIds) {
      applyDestination(d, searchData, nextr);
    }
    if ((d & 1) != 0 && (altId != -1 || endId != -1)) {
      searchData.label = joinSlashed(text1, text2);
    }
    // This collector sets a level only when a pivot exists.
    if ((d & 0x40) != 0 && searchData.pivotNode != null) {
      searchData.level = nextr.count;
      searchData.mode = 3;
    }
  }

  /**
   * Joins two string buffers using a slash.
   * 
   * @return concatenated buffers or <code>null</code> if both buffers are empty
   */
  private static String joinSlashed(StringBuffer b1, StringBuffer b2) {
    // b1 is extended in place, so "A" and "B/C" give "A/B/C". Two empty buffers give null.
    if (b1.length() > 0) {
      if (b2.length() > 0) {
        b1.append("/");
        b1.append((Object) b2);
        return b1.toString();
      } else {
        return b1.toString();
      }
    } else if (b2.length() > 0) {
      return b2.toString();
    }
    return null;
  }

  /**
   * Appends the name of a record to a buffer, separated by a slash from the
   * names before it.
   */
  private static void appendName(Record r, StringBuffer text) {
    // The separator goes only between names, so "Main" then "Elm" gives "Main/Elm".
    if (text.length() > 0) {
      text.append("/");
    }
    text.append(r.readName());
  }

  /**
   * Scans the entries of <i>r</i> for the ids 4 to 15 and returns one bit for
   * each id found.
   */
  private static int flagsOf(Route r) {
    // Id n sets bit 1 << (n - 4), and ids outside 4 to 15 are ignored. Entries 4 and 9 give 0x21,
    // and duplicates set the same bit again.
    int cfg = 0;
    for (int i = 0; i < r.count2; i++) {
      switch (r.entries[i].id) {
        case 4:
          cfg |= 1;
          break;
        case 5:
          cfg |= 2;
          break;
        case 6:
          cfg |= 4;
          break;
        case 7:
          cfg |= 8;
          break;
        case 8:
          cfg |= 0x10;
          break;
        case 9:
          cfg |= 0x20;
          break;
        case 10:
          cfg |= 0x40;
          break;
        case 11:
          cfg |= 0x80;
          break;
        case 12:
          cfg |= 0x100;
          break;
        case 13:
          cfg |= 0x200;
          break;
        case 14:
          cfg |= 0x400;
          break;
        case 15:
          cfg |= 0x800;
          break;
        default:
          break;
      }
    }
    return cfg;
  }

  /**
   * Returns the id 4, or 5 or 6 depending on the side, whose bit is set in
   * <i>cfg</i>, or -1.
   */
  private static int lineStartCode(int cfg, boolean rhs) {
    // Id 4 wins on either side; otherwise rhs picks 5 and the other side 6. cfg 0x6 with rhs false
    // gives 6.
    int t = -1;
    if ((cfg & 1) != 0) {
      t = 4;
    } else if (rhs) {
      if ((cfg & 2) != 0) {
        t = 5;
      }
    } else if ((cfg & 4) != 0) {
      t = 6;
    }
    return t;
  }

  /**
   * Returns the id 7, or 8 or 9 depending on the side, whose bit is set in
   * <i>cfg</i>, or -1.
   */
  private static int lineEndCode(int cfg, boolean rhs) {
    // Same pattern one group up: 7 on either side, else 8 for rhs or 9 for the other side.
    int t = -1;
    if ((cfg & 8) != 0) {
      t = 7;
    } else if (rhs) {
      if ((cfg & 0x10) != 0) {
        t = 8;
      }
    } else if ((cfg & 0x20) != 0) {
      t = 9;
    }
    return t;
  }

  /**
   * Returns the id 10, or 11 or 12 depending on the side, whose bit is set in
   * <i>cfg</i>, or -1.
   */
  private static int lineMidCode(int cfg, boolean rhs) {
    // Same pattern: 10 on either side, else 11 for rhs or 12 for the other side.
    int t = -1;
    if ((cfg & 0x40) != 0) {
      t = 10;
    } else if (rhs) {
      if ((cfg & 0x80) != 0) {
        t = 11;
      }
    } else if ((cfg & 0x100) != 0) {
      t = 12;
    }
    return t;
  }

  /**
   * Returns the id 13, or 14 or 15 depending on the side, whose bit is set in
   * <i>cfg</i>, or -1.
   */
  private static int lineFinalCode(int cfg, boolean rhs) {
    // Same pattern: 13 on either side, else 14 for rhs or 15 for the other side.
    int t = -1;
    if ((cfg & 0x200) != 0) {
      t = 13;
    } else if (rhs) {
      if ((cfg & 0x400) != 0) {
        t = 14;
      }
    } else if ((cfg & 0x800) != 0) {
      t = 15;
    }
    return t;
  }

  /**
   * When the search has its turn flag set, only a terminator is appended. Otherwise the code is
   * the search's direction, with 4 turned into 1 unless blocked. Move type 3 becomes 1 when rhs is
   * false and currentCode is 1 or 2. For move type 2, the raw turnType is passed as the extra
   * value and resolveTurnType gives the road type. The shared nodes, count, pivot, active flag and
   * state field are handed on.
   */
  private void emitMarker(boolean rhs, RouteSearch d, SearchState searchData,
      int currentCode, boolean hasTurn, Instruction objectData) {
    if (d.hasTurn) {
      RouteLabelBuilder.appendTerminator(objectData);
      return;
    }
    int code;
    if ((code = d.direction) == 4 && !d.blocked) {
      code = 1;
    }
    int ft = d.moveType;
    if (!rhs && d.moveType == 3 && (currentCode == 1 || currentCode == 2)) {
      ft = 1;
    }
    int roadType = d.turnType;
    int dunno = -1;
    if (ft == 2) {
      dunno = d.turnType;
      roadType = d.resolveTurnType();
    }
    RouteLabelBuilder.emitInstructions(rhs, ft, code, currentCode, hasTurn, roadType, dunno,
        objectData, searchData.endNode, searchData.count, searchData.rightNode,
        searchData.pivotNode, state, searchData.active);
  }

  /**
   * Appends a text instruction
   */
  private static void addTextInstruction(PathResult p, String text,
      int position, int offset) {
    if (text != null && (text.startsWith("**"))) {
      System.out.println(text);
    }
    // Writes straight into slot offset; callers must have grown the array with ensureInstructions
    // first.
    Instruction w;
    (w = p.instructions[offset]).type = 1;
    w.text = text;
    w.position = position;
    p.instructionCount++;
  }

  /**
   * Appends a number instruction
   */
  private static void addNumberInstruction(PathResult p, int spaceWidth,
      int position, int offset, int spaceCode) {
    // Like the text instruction, it needs the slot to exist already and raises instructionCount by
    // one.
    Instruction w;
    (w = p.instructions[offset]).type = 8;
    w.spaceWidth = spaceWidth;
    w.spaceCode = spaceCode;
    w.position = position;
    p.instructionCount++;
  }

  /**
   * Fills slot offset as a type 2, subtype 1 instruction. emitMarker writes its content first,
   * always with hasTurn false. Then position gets minPos, distance gets distance, extra gets
   * maxPos and lateral gets the value passed as extra.
   */
  private void addRouteInstruction(boolean rhs, PathResult p,
      RouteSearch d, SearchState searchData, int currentCode,
      boolean hasTurn, int minPos, int distance, int maxPos, int extra,
      int offset) {
    Instruction w;
    (w = p.instructions[offset]).type = 2;
    w.subType = 1;
    emitMarker(rhs, d, searchData, currentCode, false, w);
    w.position = minPos;
    w.distance = distance;
    w.extra = maxPos;
    w.lateral = extra;
    p.instructionCount++;
  }

  /**
   * @return index of <i>nodeId</i> on its route or <tt>(-1)</tt> if no index
   *         exists
   */
  private short resolveIndex(NodePool mem, int nodeId) {
    // Compares the node with the session's total and size ids. Equal to total gives the stride,
    // equal to size gives the flags, and the negated node equal to total gives the route length
    // minus the stride. Any other node gives -1, and results are narrowed to short.
    short value = -1;
    if (metrics.getTotal() == nodeId) {
      value = (short) metrics.getStride();
    } else if (metrics.getSize() == nodeId) {
      value = (short) metrics.getFlags();
    } else if (metrics.getTotal() == -nodeId) {
      Route r = mem.acquireSlot();
      if (metrics.findRouteIndex(nodeId, r) == 1) {
        value = (short) (RouteGuide.pathLength(r) - metrics.getStride());
      }
      mem.releaseSlot(r);
    }
    return value;
  }

  /**
   * Returns the start node, the offset on it, the end node and the offset on
   * it of the part of the route that reaches <i>increment</i> back from the
   * start and <i>itemType</i> on from the end.
   */
  private int[] findBounds(RouteSearch d, NodePool mem, int increment, int itemType) {
    int[] res = new int[4];
    boolean rhs = false;
    TimingState node = mem.acquireNode();
    int startIndex;
    // If the start node is not in touched, iter is -1, no backward walk runs and the start cursor
    // index is used.
    int iter = startIndex = d.touched.indexOf(d.startCursor.index);
    int position = 0;
    int s = startIndex >= 0 ? d.touched.values[startIndex] : d.startCursor.index;
    if (metrics.saveState(s, node) == 1) {
      position = RouteLabelBuilder.computeDistance(metrics, node);
    }
    // Adds node distances backwards until increment is covered. With increment 10 and distances 6
    // then 8, the position reaches 14, so the offset is 4.
    while ((position < increment) && (iter > 0)) {
      iter--;
      s = d.touched.values[iter];
      if (metrics.saveState(s, node) == 1) {
        position += RouteLabelBuilder.computeDistance(metrics, node);
      }
    }
    res[0] = s;
    res[1] = position - increment;
    // For move type 5 the end bound is the start cursor itself, at lookupKind.
    if (d.moveType == 5) {
      int kind = metrics.lookupKind(d.startCursor.index);
      res[2] = d.startCursor.index;
      res[3] = kind;
      rhs = true;
    }
    if (!rhs) {
      TimingState lastCursor = null;
      // After the loop, rhs tells whether the last searching link is of move type 5.
      for (RouteSearch lastRound = d; lastRound != null && lastRound.searching; lastRound = lastRound.nextSearch) {
        lastCursor = lastRound.endCursor;
        if (lastRound.moveType == 5) {
          rhs = true;
        } else {
          rhs = false;
        }
      }
      if (rhs) {
        try {
          res[2] = lastCursor.index;
        } catch (Exception e) {
          System.err.println(":");
        }
        // The end offset is set only when the session has an entry for the node; otherwise it
        // stays 0.
        if (metrics.hasEntry(lastCursor.index)) {
          res[3] = metrics.lookupKind(lastCursor.index);
        }
      } else {
        // Walks forward along mode until itemType is covered; the offset is the last step length
        // minus the overshoot. With itemType 10, a 4 then a 9 reach 13, so the offset is 9 - 3 =
        // 6.
        position = RouteLabelBuilder.computeDistance(metrics, lastCursor);
        int reserve = lastCursor.mode;
        int rhs2 = lastCursor.index;
        int stepLen = RouteLabelBuilder.computeDistance(metrics, lastCursor);
        for (; position < itemType && metrics.saveState(reserve, node) == 1; reserve = node.mode) {
          position += RouteLabelBuilder.computeDistance(metrics, node);
          rhs2 = node.index;
          stepLen = RouteLabelBuilder.computeDistance(metrics, node);
        }
        res[2] = rhs2;
        res[3] = stepLen - (position - itemType);
      }
    }

    mem.releaseNode(node);

    return res;
  }

  /**
   * Increases size of instructions array to <i>instructionCount</i>.
   */
  private static void ensureInstructions(PathResult p, int instructionCount) {
    // Grows only when the length is at most the requested count, to count + 5 slots; old entries
    // are kept and new slots get fresh Instructions. Length 7 with count 7 gives 12, so slot 7 is
    // valid afterwards.
    if (p.instructions.length <= instructionCount) {
      Instruction instructions[] = new Instruction[instructionCount + 5];
      for (int i = 0; i < instructions.length; i++) {
        if (i < p.instructions.length) {
          instructions[i] = p.instructions[i];
        } else {
          instructions[i] = new Instruction();
        }
      }
      p.instructions = instructions;
    }
  }

  /**
   * Returns <tt>true</tt> if <i>c</i> is of kind 1 or 4.
   */
  private static boolean isValidState(ScanState c) {
    if ((c.kind == 1) || (c.kind == 4)) {
      return true;
    }
    return false;
  }

  /**
   * Appends a marker instruction
   */
  private static void addMarkerInstruction(PathResult p, int index, int minPos, int maxPos,
      int extra, int offset) {
    // Writes a type 2, subtype 2 instruction at minPos + maxPos, with two char classes, the second
    // from the code passed as index. minPos is 200 earlier but never below minPos: kindCode 1000
    // with +800 gives 1800/1600, and with +100 it gives 1100/1000.
    Instruction w;
    (w = p.instructions[offset]).type = 2;
    w.subType = 2;
    w.position = minPos + maxPos;
    w.lateral = extra;
    w.buffer[w.pos++] = HyphenData.getCharClass(23);
    w.buffer[w.pos++] = HyphenData.getCharClass(index);
    w.minPos = w.position - 200;
    p.instructionCount++;
    if (w.minPos < minPos) {
      w.minPos = minPos;
    }
  }

  /**
   * Stores the visible entry of id 3 of <i>r</i> as pivot node in <i>b</i> if
   * bit 2 of <i>d</i> is set.
   */
  private static void applyDestination(int d, SearchState b, Route r) {
    Record entry;
    // Only a visible entry, one whose dataIndex is not -1, replaces the pivot.
    if ((d & 2) != 0 && (entry = r.findEntry(3)) != null && entry.dataIndex != -1) {
      b.pivotNode = entry;
    }
  }

  /**
   * Collects the names at the end of <i>d</i>; for a search of type 4 also
   * marks whether the road behind the start has the same name.
   */
  private void loadTurnNames(int canAppendNames, RouteSearch d, SearchState searchData, Route r, NodePool mem) {
    int proxyNode;
    // Names come from the route nearest the end cursor, and only when that lookup returns a
    // positive id and the route is found.
    if ((proxyNode = RouteLabelBuilder.findNearest(d.endCursor, metrics)) > 0
        && metrics.findRouteIndex(proxyNode, r) == 1) {
      collectStepNames(canAppendNames, d, r, searchData);
    }
    // active is true only for move type 4 when the road behind the start has the same non-empty
    // end-node name as the road ahead. The back road is read into a separate state, so the forward
    // names stay untouched.
    searchData.active = false;
    if (d.moveType == 4) {
      boolean pairTextIds = false;
      SearchState b2 = new SearchState();
      b2.reset();
      Route rr = mem.acquireSlot();
      int id;
      if ((id = Math.abs(d.startCursor.index)) > 0 && metrics.findRouteIndex(id, rr) == 1) {
        collectStepNames(2, d, rr, b2);
        String backroad = null;
        String forwdroad = null;
        if (b2.endNode != null && b2.endNode.dataIndex != -1) {
          backroad = b2.endNode.readName();
        }
        if (searchData.endNode != null && searchData.endNode.dataIndex != -1) {
          forwdroad = searchData.endNode.readName();
        }
        if (backroad != null && forwdroad != null && backroad.length() > 0
            && backroad.equals(forwdroad)) {
          pairTextIds = true;
        }
      }
      mem.releaseSlot(rr);
      searchData.active = pairTextIds;
    }
  }

  /**
   * Stores the names of route <i>r</i> in <i>searchData</i> and sets its
   * level.
   * 
   * @param canAppendNames
   *          bit vector of what to extract
   * @param d
   *          search
   * @param searchData
   *          storage
   * @param r
   *          route
   */
  private void collectStepNames(int canAppendNames, RouteSearch d, Route r, SearchState searchData) {
    if ((canAppendNames & 1) != 0 || (canAppendNames & 2) != 0) {
      int firstType;
      int secondType;
      // Non-simple routes whose direction is neither 2 nor 4 try entry type 0 first; all others
      // try type 1 first. The other type is the fallback when the first is missing or invisible.
      if (!RouteLabelBuilder.isSimple(r) && d.direction != 4 && d.direction != 2) {
        firstType = 0;
        secondType = 1;
      } else {
        firstType = 1;
        secondType = 0;
      }
      if (!tryAssign(r, canAppendNames, searchData, firstType)) {
        tryAssign(r, canAppendNames, searchData, secondType);
      }
      Record entry;
      // Under bit 2, a visible entry 3 becomes the pivot.
      if ((canAppendNames & 2) != 0 && (entry = r.findEntry(3)) != null && entry.dataIndex != -1) {
        searchData.pivotNode = entry;
      }
    }
    if ((canAppendNames & 0x40) != 0) {
      // Direction 3 prefers the pivot, taking mode 3 with this route's level. Any direction takes
      // mode 1 when the end node has id 1, and otherwise no level is set.
      if (d.direction == 3) {
        if (searchData.pivotNode != null) {
          searchData.level = r.count;
          searchData.mode = 3;
          return;
        }
        if (searchData.endNode != null && searchData.endNode.id == 1) {
          searchData.level = r.count;
          searchData.mode = 1;
          return;
        }
      } else if (searchData.endNode != null && searchData.endNode.id == 1) {
        searchData.level = r.count;
        searchData.mode = 1;
      }
    }
  }

  /**
   * Returns false when the entry is missing or invisible. Type 1 also sets the end node, and takes
   * left and right nodes from a visible entry 2. Any other type sets the end node only when none
   * is set yet.
   */
  private static boolean tryAssign(Route rr, int canAppendNames,
      SearchState searchData, int itemType) {
    Record entry = rr.findEntry(itemType);
    if (entry != null && entry.dataIndex != -1) {
      if ((canAppendNames & 1) != 0) {
        searchData.startNode = entry;
      }
      if (itemType == 1) {
        if ((canAppendNames & 2) != 0) {
          searchData.endNode = entry;
          searchData.count = rr.count;
        }
        entry = rr.findEntry(2);
        if (entry != null && entry.dataIndex != -1) {
          if ((canAppendNames & 1) != 0) {
            searchData.leftNode = entry;
          }
          if ((canAppendNames & 2) != 0) {
            searchData.rightNode = entry;
          }
        }
      } else {
        if ((canAppendNames & 2) != 0) {
          if (searchData.endNode == null) {
            searchData.endNode = entry;
            searchData.count = rr.count;
          }
        }
      }
      return true;
    }
    return false;
  }
}
