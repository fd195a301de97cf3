package app.routes;

import app.model.ScanState;
import app.traffic.Session;

/** Finds the stretch of a route graph up to the next manoeuvre and its instructions. */
public interface RoutePlanner {
   /** Binds the planner to a graph; language is the language code of the instructions. */
   void init(Session graph, boolean optimize, String language);

   /** True while the position lies on the stretch of the result. */
   boolean matches(ScanState position, PathResult result);

   /**
    * Fills out with the stretch from the position (previous: the stretch before) and the
    * instructions of the kinds in mask. Returns 1 when found, -2 for a position not on a road,
    * -3 or -4 when none was found, -1 on an error.
    */
   int plan(ScanState position, PathResult previous, PathResult out, boolean metric,
         boolean chain, int mask, boolean extended);
}
