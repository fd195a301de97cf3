/*
 * Follows a chain of node ids through a Session, where each node's mode gives the next id, to find
 * a qualifying stretch and record its costs, direction, turn and move type. Node and route objects
 * are borrowed from a NodePool and returned before each method ends, except the two cursor nodes,
 * which are held until release. search fills the id lists and cursors; extendRun lengthens
 * touched, mergeFrom folds a following search into this one, and resolveTurnType and selectCode
 * turn the recorded state into numeric codes.
 */
package app.routes;

import app.traffic.Route;
import app.traffic.Session;
import app.traffic.TimingState;
import app.store.ActiveNodeList;

public final class RouteSearch {
   public boolean searching;
   private NodePool pool;
   /**
    * Ids that make up the found stretch; its first and last entries are loaded into startCursor
    * and endCursor.
    */
   public ActiveNodeList visited = new ActiveNodeList();
   private Session ruleSet;
   TimingState startCursor;
   TimingState endCursor;
   /**
    * Next search in a chain; release frees the whole chain, and mergeFrom takes over the merged
    * search's successor.
    */
   public RouteSearch nextSearch;
   /**
    * Lowest route phase seen; reset starts it at 6, so only phases below 6 change it.
    */
   int minCost;
   int lengthCap;
   int maxCostSeen;
   private int targetAngle;
   public int direction;
   /**
    * Every id the walk passed, visited ones included; extendRun continues from its last entry.
    */
   ActiveNodeList touched = new ActiveNodeList();
   int baseCost;
   private byte kind;
   boolean hasTurn;
   int turnType;
   int cursorCost;
   int lastDistance;
   private int maxGoalCost;
   private int maxLowCost;
   public int moveType;
   int lateral;
   boolean blocked;
   int adjustedCost;
   int fromCost;
   int toCost;

   public RouteSearch(NodePool pool, Session ruleSet) {
      this.pool = pool;
      this.ruleSet = ruleSet;
      // Both cursor nodes stay borrowed for the object's life and go back to the pool only in
      // release.
      this.startCursor = this.pool.acquireNode();
      this.endCursor = this.pool.acquireNode();
      this.reset();
   }

   /**
    * Walks from startId, summing each node's distance, until a qualifying node or a hidden stretch
    * is found. Returns 1 when found. Returns -1 on a miss or when findNearest on the end cursor
    * gives Integer.MIN_VALUE. Returns -2 when the walk stopped at a selected node that is not
    * locked. Returns -4 when the last load gave status -3 while allowPending is set and the
    * session is open; that case keeps the collected state, while other misses reset it. statusOut
    * needs at least one element.
    */
   final int search(int startId, int minLevel, int maxDistance, boolean allowPending, int[] statusOut) {
      this.searching = true;
      boolean found = false;
      int currentId = startId;
      int distance = 0;
      int result = -1;
      TimingState node = this.pool.acquireNode();
      int status;
      if ((status = this.ruleSet.saveState(startId, node)) == 1) {
         this.baseCost = node.speed;
         this.maxGoalCost = this.baseCost;
         this.maxLowCost = this.baseCost;

         // The distance check counts the node just loaded, so a node that pushes the total past
         // maxDistance is never processed. Example: a limit of 100 with distances 40, 50 and 30
         // stops on the third node at 120. After a hidden stretch sets found, the ready and done
         // updates below still run before the loop ends.
         outer:
         for(; !found && (status = this.ruleSet.saveState(currentId, node)) == 1 && (distance += RouteLabelBuilder.computeDistance(this.ruleSet, node)) <= maxDistance; currentId = node.mode) {
            int level = minLevel;
            // only the first node is checked against the requested level
            minLevel = 0;
            if (this.isInRange(node.index, level)) {
               this.touched.add(node.index);
               this.visited.add(node.index);
               this.moveType = node.startTime;
               this.direction = node.elapsed;
               this.turnType = node.retries;
               this.lengthCap = node.minDelay;
               if (this.baseCost < 0) {
                  this.baseCost = node.speed;
               }

               this.adjustedCost = this.baseCost;
               if (this.ruleSet.hasEntry(node.index)) {
                  // Cost left after subtracting the session's kind for this node, clamped at 0;
                  // for example, speed 30 and kind 45 give 0.
                  this.cursorCost = node.speed - this.ruleSet.lookupKind(node.index);
                  this.cursorCost = this.cursorCost < 0 ? 0 : this.cursorCost;
                  this.fromCost = this.cursorCost;
                  this.toCost = this.cursorCost;
               }

               int firstId = this.visited.values[0];
               this.ruleSet.saveState(firstId, this.startCursor);
               int lastId = this.visited.values[this.visited.size - 1];
               this.ruleSet.saveState(lastId, this.endCursor);
               statusOut[0] = this.ruleSet.getStatus(node.index);
               found = true;
               break;
            }

            // The walk continues only through locked nodes; an unlocked node that does not qualify
            // ends it.
            if (!node.locked) {
               if (node.selected) {
                  result = -2;
               }
               break;
            }

            // The route is borrowed only for this lookup; every path below returns it to the pool.
            Route route = this.pool.acquireSlot();
            if (this.ruleSet.findRouteIndex(node.index, route) != 1) {
               this.pool.releaseSlot(route);
               break;
            }

            if (route.phase < this.minCost) {
               this.minCost = route.phase;
            }

            int rate;
            if ((rate = RouteLabelBuilder.computeRate(node, this.pool, this.ruleSet)) >= 0 && rate > this.maxCostSeen) {
               this.maxCostSeen = rate;
            }

            // A hidden node starts a stretch of up to tag - 1 further locked nodes, which are
            // added to visited. The inner loop stops at the first unlocked node, which must
            // qualify at level 0 or the whole walk ends.
            if (node.hidden) {
               this.pool.releaseSlot(route);
               this.visited.add(node.index);
               this.cursorCost = node.speed;
               this.fromCost = this.cursorCost - RouteLabelBuilder.computeDistance(this.ruleSet, node);
               this.fromCost = this.fromCost < 0 ? 0 : this.fromCost;
               byte tag = node.tag;
               int steps = 0;

               while(steps < tag - 1) {
                  this.touched.add(node.index);
                  int nextId = node.mode;
                  if ((status = this.ruleSet.saveState(nextId, node)) != 1) {
                     break outer;
                  }

                  if (node.locked) {
                     this.visited.add(node.index);
                     ++steps;
                     continue;
                  }

                  if (!this.isInRange(node.index, 0)) {
                     break outer;
                  }

                  this.visited.add(node.index);
                  break;
               }

               this.toCost = node.speed;
               boolean cursorsLoaded;
               if (this.visited.size > 0) {
                  int startStatus = this.ruleSet.saveState(this.visited.values[0], this.startCursor);
                  int endStatus = this.ruleSet.saveState(this.visited.values[this.visited.size - 1], this.endCursor);
                  if (startStatus != 1 || endStatus != 1) {
                     cursorsLoaded = false;
                  } else {
                     cursorsLoaded = true;
                  }
               } else {
                  cursorsLoaded = true;
               }

               if (!cursorsLoaded) {
                  break;
               }

               Route startRoute = this.pool.acquireSlot();
               Route endRoute = this.pool.acquireSlot();
               if (this.ruleSet.findRouteIndex(this.startCursor.index, startRoute) != 1 || this.ruleSet.findRouteIndex(this.endCursor.index, endRoute) != 1) {
                  this.pool.releaseSlot(startRoute);
                  this.pool.releaseSlot(endRoute);
                  break;
               }

               this.loadBlocked(this.startCursor);
               this.moveType = this.startCursor.startTime;
               this.targetAngle = this.startCursor.limit;
               this.direction = this.startCursor.elapsed;
               this.turnType = this.startCursor.retries;
               this.lastDistance = this.startCursor.maxDelay;
               this.hasTurn = this.startCursor.closed;
               this.kind = this.startCursor.rate;
               this.moveType = this.startCursor.startTime;
               this.lengthCap = this.startCursor.minDelay;
               // Only move types 1 and 4 choose the baseline by turn type: 15 takes the last done
               // node's cost, 14 takes the last ready node's cost, and anything else takes the
               // start cost.
               if (this.moveType != 1 && this.moveType != 4) {
                  this.adjustedCost = this.baseCost;
               } else if (this.turnType == 15) {
                  this.adjustedCost = this.maxLowCost;
               } else if (this.turnType == 14) {
                  this.adjustedCost = this.maxGoalCost;
               } else {
                  this.adjustedCost = this.baseCost;
               }

               this.pool.releaseSlot(startRoute);
               this.pool.releaseSlot(endRoute);
               found = true;
            } else {
               this.touched.add(node.index);
               this.pool.releaseSlot(route);
            }

            if (node.ready) {
               this.maxGoalCost = node.speed - RouteLabelBuilder.computeDistance(this.ruleSet, node);
            }

            if (node.done) {
               this.maxLowCost = node.speed - RouteLabelBuilder.computeDistance(this.ruleSet, node);
            }
         }
      }

      this.pool.releaseNode(node);
      // Any miss other than the pending case clears the partial state.
      if (!found) {
         if (allowPending && this.ruleSet.isOpen() && status == -3) {
            result = -4;
         } else {
            this.reset();
         }
      }

      if (found) {
         result = 1;
         if (RouteLabelBuilder.findNearest(this.endCursor, this.ruleSet) == Integer.MIN_VALUE) {
            result = -1;
         }
      }

      return result;
   }

   /**
    * Ends the object's use: it resets state, returns both cursor nodes to the pool and releases
    * every chained search. The cursors are still referenced afterwards, so the object must not
    * search again.
    */
   final void release() {
      this.reset();
      this.pool.releaseNode(this.startCursor);
      this.pool.releaseNode(this.endCursor);
      if (this.nextSearch != null) {
         this.nextSearch.release();
         this.nextSearch = null;
      }

   }

   private void loadBlocked(TimingState cursor) {
      this.blocked = cursor.checked;
   }

   /**
    * Uses -1 as the unset value for codes and costs, 180 for the angle and last distance, and 6
    * for minCost. hasTurn, blocked, kind, the two cost maxima and nextSearch are left as they are.
    */
   private void reset() {
      this.touched.clear();
      this.visited.clear();
      this.lateral = -1;
      this.moveType = -1;
      this.direction = -1;
      this.minCost = 6;
      this.turnType = -1;
      this.adjustedCost = -1;
      this.baseCost = -1;
      this.cursorCost = -1;
      this.fromCost = -1;
      this.toCost = -1;
      this.lengthCap = -1;
      this.targetAngle = 180;
      this.lastDistance = 180;
      this.maxCostSeen = 0;
      this.searching = false;
      this.startCursor.reset();
      this.endCursor.reset();
   }

   // rounds to the nearest multiple of 45 degrees
   private static int roundAngle(int angle) {
      // Integer division truncates toward zero, so 67 gives 89 / 45 = 1, which is 45, while 68
      // gives 90. Every angle from -66 to 22 rounds to 0.
      return (angle + 22) / 45 * 45;
   }

   private boolean isInRange(int id, int minLevel) {
      boolean inRange = false;
      if (this.ruleSet.hasEntry(id)) {
         inRange = minLevel <= this.ruleSet.lookupKind(id);
      }

      return inRange;
   }

   /**
    * Absorbs a search that continues this one. The other search's visited and touched ids pass to
    * this one through mergeInto, and its end cursor is copied over by copyTo. The other search is
    * left with empty lists and reset cursors, but keeps its pooled nodes. The results are the
    * lower minCost, the higher maxCostSeen and lengthCap, the other's toCost, and turn type 16.
    */
   public final void mergeFrom(RouteSearch other, NodePool slotPool) {
      other.visited.mergeInto(this.visited);
      other.endCursor.copyTo(this.endCursor);
      other.visited.clear();
      other.endCursor.reset();
      other.startCursor.reset();
      other.touched.mergeInto(this.touched);
      other.touched.clear();
      int ownDirection = this.direction;
      int otherDirection = other.direction;
      // This search's direction picks the pair 1-2 or 3-4, and the other's direction picks odd or
      // even within it. For example, own 4 with other 1 gives 3, and own 2 with other 4 gives 2. A
      // value outside 1..4 on either side gives 1.
      int combined = 1;
      if (ownDirection != 2 && ownDirection != 1) {
         if (ownDirection == 4 || ownDirection == 3) {
            if (otherDirection != 1 && otherDirection != 3) {
               if (otherDirection == 2 || otherDirection == 4) {
                  combined = 4;
               }
            } else {
               combined = 3;
            }
         }
      } else if (otherDirection != 1 && otherDirection != 3) {
         if (otherDirection == 2 || otherDirection == 4) {
            combined = 2;
         }
      } else {
         combined = 1;
      }

      this.direction = combined;
      this.turnType = 16;
      this.minCost = other.minCost < this.minCost ? other.minCost : this.minCost;
      this.maxCostSeen = other.maxCostSeen > this.maxCostSeen ? other.maxCostSeen : this.maxCostSeen;
      this.toCost = other.toCost;
      this.adjustedCost = this.baseCost;
      this.lengthCap = other.lengthCap > this.lengthCap ? other.lengthCap : this.lengthCap;
      // blocked is refreshed only when the start cursor's route lookup succeeds.
      Route route = slotPool.acquireSlot();
      if (this.ruleSet.findRouteIndex(this.startCursor.index, route) == 1) {
         this.loadBlocked(this.startCursor);
      }

      slotPool.releaseSlot(route);
      this.nextSearch = other.nextSearch;
      this.searching |= other.searching;
      this.hasTurn |= other.hasTurn;
   }

   /**
    * Appends the nodes that follow the last touched id, until the summed distance reaches
    * maxDistance, the next id qualifies at level 0, or a load fails. Returns how many nodes were
    * added, and touched must not be empty. lateral becomes the part of the last node that lies
    * within the limit. Example: with a limit of 100 and distances 60 and 70, the total of 130
    * overshoots by 30, so lateral is 70 - 30 = 40.
    */
   public final int extendRun(int maxDistance, int runMode) {
      int added = 0;
      TimingState node = this.pool.acquireNode();
      int currentId = this.touched.values[this.touched.size - 1];
      int distance = 0;
      int status = -1;
      boolean singleStep = false;
      if (runMode == RouteConfig.directionCode) {
         singleStep = true;
      }

      if (this.ruleSet.saveState(currentId, node) == 1) {
         while(distance < maxDistance) {
            int nextId = node.mode;
            // The qualifying test runs first, so a qualifying next node is never loaded or
            // counted, and status keeps its previous value.
            if (this.isInRange(nextId, 0) || (status = this.ruleSet.saveState(nextId, node)) != 1) {
               break;
            }

            distance += RouteLabelBuilder.computeDistance(this.ruleSet, node);
            if (!singleStep) {
               this.touched.add(node.index);
               ++added;
               continue;
            }

            // Single-step mode adds exactly one node; if it stays within the limit, lateral is its
            // own distance minus 7.
            if (distance <= maxDistance) {
               this.touched.add(node.index);
               ++added;
               this.lateral = RouteLabelBuilder.computeDistance(this.ruleSet, node) - 7;
            } else {
               this.touched.add(node.index);
               ++added;
               this.lateral = RouteLabelBuilder.computeDistance(this.ruleSet, node) - (distance - maxDistance);
            }
            break;
         }

         // status starts at -1, so lateral stays unchanged when nothing was loaded, for example
         // when maxDistance is 0.
         if (status == 1 && !singleStep) {
            this.lateral = RouteLabelBuilder.computeDistance(this.ruleSet, node) - (distance - maxDistance);
         }
      }

      this.pool.releaseNode(node);
      return added;
   }

   /**
    * Maps the rounded targetAngle to a turn type: exactly 180 gives 13, 0 gives 16, below 180
    * gives 15, and above 180 gives 14. For example, 100 rounds to 90 and gives 15, 340 rounds to
    * 360 and gives 14, and the reset value 180 gives 13.
    */
   public final int resolveTurnType() {
      int angle = roundAngle(this.targetAngle);
      int type;
      if (angle == 180) {
         type = 13;
      } else if (angle == 0) {
         type = 16;
      } else if (angle < 180) {
         type = 15;
      } else {
         type = 14;
      }

      return type;
   }

   /**
    * Picks a code from moveType, then from direction, turn type and the start cursor's mode.
    * primary chooses between paired codes for turn type 16 and for angles; for the other pairs,
    * turn type 14 chooses the first code. Returns -1 when no rule matches, or 0 in that case when
    * the turn type is 13.
    */
   public final int selectCode(boolean primary, int variant) {
      int code = -1;
      boolean alternate = this.turnType == 14;
      if (this.moveType == 1) {
         if (this.turnType == 16) {
            code = primary ? 21 : 22;
         } else if (this.direction != 1 && this.direction != 2) {
            if (this.direction == 3) {
               code = alternate ? 24 : 25;
            } else if (this.direction == 4) {
               if (0 == this.startCursor.mode) {
                  code = alternate ? 30 : 31;
               } else {
                  code = alternate ? 3 : 4;
               }
            }
         } else {
            code = alternate ? 1 : 2;
         }
      } else if (this.moveType == 4) {
         if (this.direction == 3) {
            code = alternate ? 24 : 25;
         } else if (this.direction == 4) {
            if (0 == this.startCursor.mode) {
               code = alternate ? 30 : 31;
            } else {
               code = alternate ? 3 : 4;
            }
         } else if (this.direction == 1 || this.direction == 2) {
            // Here the code depends on kind; kinds other than 1 and 2 leave -1.
            switch(this.kind) {
            case 1:
               code = alternate ? 26 : 27;
               break;
            case 2:
               code = alternate ? 3 : 4;
               break;
            default:
               break;
            }
         }
      } else if (this.moveType == 3) {
         // For move type 3, the 21/22 code stands only when direction is outside 1..4, because the
         // direction checks below assign the code again.
         if (this.turnType == 16) {
            code = primary ? 21 : 22;
         }

         if (this.direction != 1 && this.direction != 2) {
            if (this.direction == 3) {
               code = alternate ? 24 : 25;
            } else if (this.direction == 4) {
               if (0 == this.startCursor.mode) {
                  code = alternate ? 30 : 31;
               } else {
                  code = alternate ? 3 : 4;
               }
            }
         } else {
            code = alternate ? 28 : 29;
         }
      } else if (this.moveType == 2) {
         // Example: targetAngle 100 rounds to 90, giving 14 when primary and 10 otherwise; rounded
         // values outside 0..360 leave -1.
         switch(roundAngle(this.targetAngle)) {
         case 0:
         case 45:
            code = primary ? 13 : 11;
            break;
         case 90:
            code = primary ? 14 : 10;
            break;
         case 135:
            code = primary ? 15 : 9;
            break;
         case 180:
            code = primary ? 16 : 8;
            break;
         case 225:
            code = primary ? 17 : 7;
            break;
         case 270:
            code = primary ? 18 : 6;
            break;
         case 315:
            code = primary ? 19 : 5;
            break;
         case 360:
            code = primary ? 20 : 12;
            break;
         default:
            break;
         }
      } else if (this.moveType == 5) {
         switch(variant) {
         case 0:
            code = 23;
            break;
         case 2:
            code = 23;
            break;
         default:
            code = 23;
            break;
         }
      }

      if (code == -1 && this.turnType == 13) {
         code = 0;
      }

      return code;
   }
}
