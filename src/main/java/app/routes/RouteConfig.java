/*
 * Holds package-wide tuning numbers as mutable statics, so a change affects every reader at once.
 * Of these, the search code here reads only directionCode: extendRun treats a run mode equal to it
 * as single-step.
 */
package app.routes;

final class RouteConfig {
   static int minLinks = 2;
   static int maxDepth = 10;
   static int minPosition = 20;
   static int arcAngle = 120;
   static int limitHigh = 80;
   static int limitLow = 80;
   static int partialPercent = 50;
   static int bound = 200;
   static int span = 160;
   static int shortCut = 75;
   static int margin = 40;
   static int padding = 40;
   static int spacingA = 20;
   static int spacingB = 20;
   static int timeoutFast = 7000;
   static int timeoutSlow = 7000;
   static int timeoutMax = 6000;
   static int timeoutMid = 5000;
   static int timeoutLong = 5000;
   static int delayShort = 2000;
   static int timeoutLimit = 7000;
   static int directionCode = 3;
   static int widthCap = 250;
   static int heightCap = 150;
   static int sizeBase = 100;
   static int sizeStep = 130;
   static int groupSize = 20;
   static boolean debugEnabled = false;
   static int longLength = 20000;
   static int minRunLength = 400;
}
