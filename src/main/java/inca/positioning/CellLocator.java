/*
 * Resolves a position fix from the current cell info by caching the last server answer along with
 * its validity window. getLocation serves that cache while it is fresh. Otherwise requestLocation
 * reads the cell through CellSource. If the cell id matches the last successful lookup, it reuses
 * the cached answer; if not, it submits a RouteDataWriter through RequestDispatcher with this
 * object as listener. The reply comes back through handleData, which parses it and calls
 * storeLocation. A failure goes through storeLocation(false), which starts the 60000 ms back-off
 * that getLocation checks before starting another lookup.
 */
package inca.positioning;

import app.connection.CellSource;
import app.core2.Message;
import app.core2.ItemListener;
import app.data.PositionFix;
import app.data.TwitterUtil;
import app.map.util.ServerParams;
import app.network.RequestDispatcher;
import app.report.LocationReport;
import app.screen.ScreenManager;
import inca.track.Renderer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class CellLocator implements ItemListener {
   private CellSource cellSource;
   private Renderer listener;
   /**
    * The lookup in flight. While it is non-null, getLocation starts no other lookup, and
    * storeLocation clears it on success and on failure.
    */
   private RouteDataWriter pendingRequest;
   /**
    * Cell info read by the most recent requestLocation call. storeLocation copies it into
    * lastRequestCell on success and logs its cell id on failure.
    */
   private LocationReport lastCellInfo = new LocationReport();
   private TwitterUtil cachedLocation;
   /**
    * Cell info that produced the current cachedLocation, used by requestLocation to detect that
    * the cell has not changed.
    */
   private LocationReport lastRequestCell = new LocationReport();
   /**
    * Time of the last failed lookup, or 0 after a success. The same-cell reuse path only runs
    * while this is 0.
    */
   private long lastFailureTime = 0L;

   public CellLocator(CellSource cellSource, Renderer listener) {
      this.cellSource = cellSource;
      this.listener = listener;
   }

   /**
    * Returns the cached position while now is before createdAt + lastFixTime. Otherwise a lookup
    * starts only if none is in flight and the last failure is over 60000 ms old; null means the
    * answer arrives later through handleData.
    */
   public final PositionFix getLocation() {
      PositionFix fix = null;
      if (this.cachedLocation != null) {
         TwitterUtil cached;
         // The cache expires lastFixTime ms after createdAt; for example, createdAt 1000 with
         // lastFixTime 60000 stays valid until 61000.
         boolean valid = System.currentTimeMillis() < (cached = this.cachedLocation).createdAt + cached.lastFixTime;
         if (valid) {
            fix = new PositionFix();
            // Cached fields map as minDistance to latitude, maxAge to longitude and fixId to
            // accuracy, the same mapping used for a fresh answer below.
            fix.latitude = this.cachedLocation.minDistance;
            fix.longitude = this.cachedLocation.maxAge;
            fix.accuracy = this.cachedLocation.fixId;
            fix.fixAge = 1;
            fix.source = 1;
            return fix;
         }
      }

      TwitterUtil location = null;
      // A failure at time 5000 blocks new lookups until the clock passes 65000.
      if (this.pendingRequest == null && this.lastFailureTime + 60000L < System.currentTimeMillis()) {
         // Non-null only when the same-cell reuse path applies; otherwise a request is submitted
         // and null is returned, so the caller gets its answer later.
         location = this.requestLocation();
      }

      if (location != null) {
         fix = new PositionFix();
         fix.latitude = location.minDistance;
         fix.longitude = location.maxAge;
         fix.accuracy = location.fixId;
         fix.fixAge = 1;
         fix.source = 1;
      }

      return fix;
   }

   private TwitterUtil requestLocation() {
      TwitterUtil location = null;
      LocationReport report = new LocationReport();
      this.cellSource.fillReport(report);
      this.lastCellInfo = report;
      // local cell lookup is switched off
      boolean knownLocally = false;
      if (report.valid && knownLocally) {
         if (ServerParams.enabled) {
            logDebug(new StringBuffer("cellID:").append(report.cellId).append(" has location!").toString());
         }

         location = new TwitterUtil(System.currentTimeMillis());

         try {
            location.minDistance = Integer.parseInt((String)null);
            location.maxAge = Integer.parseInt((String)null);
            location.lastFixTime = 60000L;
            this.storeLocation(true, location);
         } catch (NumberFormatException e) {
            location = null;
         }
      }

      // Reuse path: the cell id equals the one behind the cache, a cache exists, and no failure
      // has happened since. This runs even when the cache has expired, which renews it without a
      // server round trip.
      if (!knownLocally && report.valid && report.cellId != null && this.lastRequestCell != null && this.cachedLocation != null && report.cellId.equals(this.lastRequestCell.cellId) && this.lastFailureTime == 0L) {
         if (ServerParams.enabled) {
            logDebug(new StringBuffer("Same cellId: ").append(report.cellId).toString());
         }

         // The cached values are copied under the cached object's lock, and createdAt is then
         // reset to now, so the same answer gets a fresh window of lastFixTime ms.
         location = new TwitterUtil(System.currentTimeMillis());
         TwitterUtil cached;
         synchronized(cached = this.cachedLocation) {
            location.minDistance = cached.minDistance;
            location.maxAge = cached.maxAge;
            location.fixId = cached.fixId;
            location.createdAt = cached.createdAt;
            location.lastFixTime = cached.lastFixTime;
         }

         this.cachedLocation = location;
         this.cachedLocation.createdAt = System.currentTimeMillis();
         location = this.cachedLocation;
      }

      if (location == null) {
         if (ServerParams.enabled) {
            logDebug(new StringBuffer("SendRequest CellId:").append(report.cellId).toString());
         }

         // Any earlier request is cancelled before the new one replaces it, so only one
         // RouteDataWriter stays outstanding.
         if (this.pendingRequest != null) {
            RequestDispatcher.getInstance().cancel(this.pendingRequest, false);
         }

         this.pendingRequest = null;
         this.pendingRequest = new RouteDataWriter(report);
         RequestDispatcher.getInstance().submit(this.pendingRequest, this);
      }

      return location;
   }

   /**
    * Reads four big-endian ints in this order: the value later used as latitude, the one used as
    * longitude, accuracy, and validity. Data shorter than 16 bytes throws EOFException, which
    * handleData turns into a failure.
    */
   private synchronized TwitterUtil parseLocation(byte[] data) throws IOException {
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
      TwitterUtil location;
      synchronized(location = new TwitterUtil(System.currentTimeMillis())) {
         location.minDistance = input.readInt();
         location.maxAge = input.readInt();
         location.fixId = input.readInt();
         location.lastFixTime = input.readInt();
      }

      // validity arrives in seconds
      if (location.lastFixTime <= 0L) {
         // A validity of zero or less falls back to 60000 ms; for example, 30 becomes 30000 ms.
         location.lastFixTime = 60000L;
      } else {
         location.lastFixTime = 1000L * location.lastFixTime;
      }

      return location;
   }

   public final void onDone(Message message) {
   }

   public final void onMessage(Message message, byte code, String text) {
      // A message of type 19 counts as a failed lookup: it starts the back-off and forwards the
      // code to the listener's setMode.
      if (message.getType() == 19) {
         this.storeLocation(false, (TwitterUtil)null);
         if (this.listener != null) {
            this.listener.setMode(code);
         }
      }

   }

   public final void onFlagChanged(Message message, boolean status) {
   }

   /**
    * Only code 29 is consumed, and any other code returns false. An exception while parsing
    * records a failure instead of a fix.
    */
   public final boolean handleData(Message message, byte code, byte[] data) {
      boolean handled = false;
      if (code == 29) {
         handled = true;

         try {
            TwitterUtil location = this.parseLocation(data);
            this.pendingRequest = null;
            this.storeLocation(true, location);
            if (this.listener != null) {
               this.listener.reset();
            }
         } catch (Exception e) {
            this.storeLocation(false, (TwitterUtil)null);
         }
      }

      return handled;
   }

   /**
    * Clears pendingRequest in both branches so getLocation may start a new lookup once the
    * back-off allows it.
    */
   private void storeLocation(boolean found, TwitterUtil location) {
      this.pendingRequest = null;
      if (found) {
         this.cachedLocation = location;
         this.lastRequestCell = this.lastCellInfo;
         this.lastFailureTime = 0L;
      } else {
         if (ServerParams.enabled) {
            logDebug(new StringBuffer("Loc of cellID:").append(this.lastCellInfo.cellId).append(" not found!").toString());
         }

         this.lastFailureTime = System.currentTimeMillis();
      }

   }

   /**
    * The text is stored in ServerParams.sessionToken and the current screen, if any, is refreshed
    * so it shows up.
    */
   private static void logDebug(String text) {
      ServerParams.sessionToken = text;
      if (ScreenManager.getCurrentScreen() != null) {
         ScreenManager.getCurrentScreen().refresh();
      }

   }
}
