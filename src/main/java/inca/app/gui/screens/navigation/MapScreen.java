/*
 * A map screen with a menu of toggle labels and commands, where keys 9, 0 and 2 act as shortcuts.
 * The shared flag game.routeRequested switches between two views. resetNavigation frames either
 * the route's box or the span from the current position to the destination, then sets a matching
 * tooltip and mapStyle 31 or 32. onResume re-frames the map unless the keyboard is locked or a
 * selection is pending from screen 138. onClose sets pendingClose so that the following onHide
 * only re-lays out the screen. OffRoadMapScreen extends this class and turns the shortcuts and the
 * re-framing off.
 */
package inca.app.gui.screens.navigation;

import app.core.BaseFont;
import app.core.Command2;
import app.core.event.ActionEvent;
import app.core.config.ResourceConfig;
import app.screen.AppScreen;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import app.screen.ScreenTooltip;
import app.curtain.Curtain;
import app.font.BitmapFont;
import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import inca.app.gui.screens.BaseMapScreen;
import inca.app.gui.screens.cells.ToggleLabel;
import inca.app.listener.LifecycleListener;
import inca.app.resource.ResourceManager;
import inca.app.settings.AppSettings;
import app.data.PositionFix;
import app.place.Place;
import app.map.util.Margins;
import app.map.util.GeoMath;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import map.tilecache.BoundingBox;

public class MapScreen extends BaseMapScreen implements LifecycleListener {
   protected ToggleLabel toggleButton;
   private ToggleLabel toolsButton;
   private ToggleLabel routeButton;
   public boolean keyboardLocked;
   /**
    * Set when a key is handled while listEnabled is true, or when command 1006 opens screen 138.
    * The next onResume clears it and skips re-framing the map.
    */
   private boolean selectionPending;
   private int tooltipTimeout;
   /**
    * Updated by onFocusChanged and passed to setDayMode on every tooltip this screen creates.
    */
   private boolean tooltipVisible = true;

   public MapScreen(MainApp app) {
      super(app, 124);
      this.spacing = AppScreen.defaultMargin | 8;
      this.keyboardLocked = false;
      this.selectionPending = false;
      this.captureKeys = true;
      this.hasTarget = true;
      this.mapComponent.setDirection((byte)2, false);
      this.mapComponent.mode = 1;
      // Builds the whole menu. In this constructor it runs before listEnabled and mapStyle are
      // assigned.
      this.onRouteClosed();
      this.tooltipTimeout = ResourceManager.getInstance().getSettings().getInt("TOOLTIP_TIMEOUT");
      this.listEnabled = false;
      this.setBackgroundColor(-1308622848);
      this.mapStyle = 31;
   }

   public final boolean handleKeyPressed(int keyCode) {
      // While the map is animating and the keyboard is unlocked, a shortcut key press is swallowed
      // here so that only the release acts on it.
      return this.mapComponent.isAnimating() && !this.keyboardLocked && this.isShortcutKey(keyCode) ? true : super.handleKeyPressed(keyCode);
   }

   // the keys 9, 0 and 2 are handled as shortcuts
   protected boolean isShortcutKey(int keyCode) {
      return keyCode == 57 || keyCode == 48 || keyCode == 50;
   }

   public final boolean handleKeyReleased(int keyCode) {
      // handleKey acts only under the same conditions as the press. When it returns false, the key
      // goes to the superclass.
      if (this.mapComponent.isAnimating() && !this.keyboardLocked && this.handleKey(keyCode)) {
         return true;
      } else {
         boolean handled;
         // A key the superclass handles while the list is enabled marks a pending selection, so
         // the next resume keeps the current framing.
         if ((handled = super.handleKeyReleased(keyCode)) && this.listEnabled) {
            this.selectionPending = true;
         }

         return handled;
      }
   }

   public boolean handleKey(int keyCode) {
      ScreenTooltip screenTooltip;
      // Each branch accepts either the raw code (57, 48 or 50, the ASCII codes of '9', '0' and
      // '2') or a code that game.matchesKey maps to that digit.
      if (keyCode != 57 && !this.game.matchesKey((char)keyCode, '9')) {
         if (keyCode != 48 && !this.game.matchesKey((char)keyCode, '0')) {
            // '2' works only when debugMode and soundEnabled are both set. These are the same
            // conditions under which onRouteClosed creates routeButton.
            if (AppSettings.debugMode && AppSettings.soundEnabled && (keyCode == 50 || this.game.matchesKey((char)keyCode, '2'))) {
               this.toggleTraffic(this.routeButton);
               this.refresh();
               return true;
            } else {
               // While a route is requested, a direction key or code 42 or 35 clears
               // routeRequested and shows tooltip string 146. The method still returns false, so
               // the key also goes to the superclass.
               if (this.game.routeRequested && (
                       keyCode == AppScreen.keyLeft || keyCode == AppScreen.keyRight || keyCode == AppScreen.keyUp || keyCode == AppScreen.keyDown
                               || keyCode == 42 || keyCode == 35)) {
                  this.game.routeRequested = false;
                  screenTooltip = new ScreenTooltip(this, BitmapFont.toRichText(
                          StringPool.getStringReplaced(146, "<btn>", "<img=/i/btn/9.png>")),
                          ResourceConfig.getInstance().getFont("ScreenTooltipTextRich"), false, 2, this.tooltipTimeout);
                  screenTooltip.setDayMode(this.tooltipVisible);
                  this.setTooltip(screenTooltip);
               }

               return false;
            }
         } else {
            this.startNavigation();
            return true;
         }
      } else {
         this.toggleTooltip();
         return true;
      }
   }

   /**
    * Command id 1006 is added twice: as a menu item when the settings flag is set, and always as
    * the curtain-icon command. Both reach the same branch in onAction.
    */
   protected final void onRouteClosed() {
      if (ResourceManager.getInstance().getSettings().getBoolean("USE_SELECT_LOCATION_FROM_MAP_MENU_COMMAND")) {
         this.addItem(new Command2(StringPool.getString(92), 1006));
      }

      if (AppSettings.showIncidents) {
         this.addItem(new Command2("Update", 1007));
      }

      this.addCommand(new Command2("", ImageLoader.loadImage("/i/general/curtain_icon.png"), 1006));
      this.setCommand(AppScreen.helpCommand);
      // The 9 toggle starts expanded when a route is already requested. The 0 tools toggle starts
      // expanded.
      this.toggleButton = new ToggleLabel(ImageLoader.loadImage("/i/btn/9.png", false), StringPool.getString(14),
              StringPool.getString(15), this.game.routeRequested, 1001);
      this.addItem(this.toggleButton);
      this.toolsButton = new ToggleLabel(ImageLoader.loadImage("/i/btn/0.png", false), StringPool.getString(31), null, true, 1003);
      this.addItem(this.toolsButton);
      this.addItem(new Command2(StringPool.getString(9), 1002));
      this.addItem(new Command2(StringPool.getString(11), ImageLoader.loadImage("/i/btn/btn_zoom_combo.png"), 2558));
      if (AppSettings.debugMode && AppSettings.soundEnabled) {
         this.routeButton = new ToggleLabel(ImageLoader.loadImage("/i/btn/2.png", false), StringPool.getString(13),
                 StringPool.getString(12), AppSettings.trafficEnabled, 1005);
         this.addItem(this.routeButton);
      }

      this.addItem(AppScreen.spaceCommand);
      this.addItem(new Command2(StringPool.getString(18), 2553));
      this.addItem(new Command2(StringPool.getString(20), 2554));
      this.addItem(AppScreen.spaceCommand);
      this.addItem(new Command2(StringPool.getString(19), 2555));
      this.addItem(this.game.yesCommand);
   }

   public void onAction(ActionEvent event) {
      // The superclass handles the event first. This method acts only on events it left
      // unconsumed.
      super.onAction(event);
      if (!event.isConsumed()) {
         boolean refresh = false;
         switch (event.getCommand().getId()) {
            case 1001:
               this.toggleTooltip();
               break;
            case 1002:
               this.showDialog((String) null, this);
               break;
            case 1003:
               this.startNavigation();
               break;
            case 1005:
               this.toggleTraffic(this.routeButton);
               refresh = true;
               break;
            case 1006:
               this.selectionPending = true;
               this.game.createScreen(138).onStart();
               break;
            case 1007:
               this.game.navigationEngine.retryConnect(false);
               break;
            default:
               // Unknown ids return without consuming, so the refresh below never runs for them.
               return;
         }

         event.consume();
         // Only 1005 refreshes the screen, and only after the event has been consumed.
         if (refresh) {
            this.refresh();
         }
      }
   }

   private void toggleTooltip() {
      // Flips the view and then re-frames the map, updates the toggle and sets the tooltip to
      // match.
      this.game.routeRequested = !this.game.routeRequested;
      this.resetNavigation();
   }

   private void startNavigation() {
      // Without a GPS fix, a simple dialog with string 185 is shown and nothing is started.
      if (this.game.hasGpsFix()) {
         this.game.setNavigating(true);
         this.game.startRoute(this.game.getLocationStore(true), (byte)2);
         this.game.clearDestinationFlag();
      } else {
         DialogContainer.createSimple(StringPool.getString(185), false);
      }

   }

   public final void onResume() {
      if (!this.keyboardLocked && !this.selectionPending) {
         this.resetNavigation();
      }

      // Cleared on every resume, so a pending selection skips re-framing only once.
      this.selectionPending = false;
      super.onResume();
      // super.onResume made this screen the map's listener.
      this.game.clearOverlay(this);
      this.getScrollable(true).show();
   }

   public final void onPause() {
      this.game.clearOverlay(this);
      super.onPause();
   }

   /**
    * pendingClose comes from onClose. That hide only re-lays out and re-registers the scrollable
    * with Curtain. Any other hide (Close) unlocks the keyboard; the guidance under it goes on.
    */
   public final void onHide() {
      if (this.pendingClose) {
         this.pendingClose = false;
         this.onLayout();
         if (this.getScrollable(false) != null) {
            this.getScrollable(false).reset();
         }

         Curtain.setCurrent(this.getScrollable(true));
         if (this.getNotification() != null) {
            this.clearNotifications();
         }
      } else {
         this.keyboardLocked = false;
         super.onHide();
      }

   }

   protected void resetNavigation() {
      // Keeps the 9 toggle's expanded state in step with the shared flag.
      this.toggleButton.expanded = this.game.routeRequested;
      BaseFont font = ResourceConfig.getInstance().getFont("ScreenTooltipTextRich");
      String message;
      if (this.game.routeRequested) {
         message = BitmapFont.toRichText(StringPool.getStringReplaced(145, "<btn>", "<img=/i/btn/9.png>"));
      } else {
         message = BitmapFont.toRichText(StringPool.getStringReplaced(146, "<btn>", "<img=/i/btn/9.png>"));
      }

      ScreenTooltip screenTooltip = new ScreenTooltip(this, message, font, false, 2, this.tooltipTimeout);
      screenTooltip.setDayMode(this.tooltipVisible);
      this.setTooltip(screenTooltip);
      BoundingBox boundingBox = new BoundingBox();
      if (this.game.routeRequested) {
         // The route's box in map units, as the route reply gave it.
         Margins box = this.game.navigationEngine.primarySample.cache;
         boundingBox.include(box.left, box.top);
         boundingBox.include(box.right, box.bottom);
      } else {
         // The part of the route still ahead: from the current position to the destination,
         // both ends packed as RouteSummaryScreen packs them.
         Place from = this.game.getLocationStore(true);
         Place to = this.game.locationRepository.destination;
         if (from != null) {
            from.packLocation();
            boundingBox.include(GeoMath.unpackX(from.packedLocation), GeoMath.unpackY(from.packedLocation));
         }
         if (to != null) {
            to.packLocation();
            boundingBox.include(GeoMath.unpackX(to.packedLocation), GeoMath.unpackY(to.packedLocation));
         }
      }

      // The bounds are re-ordered, so the center and zoom below do not depend on which field of
      // the box holds the larger value.
      int minY = Math.min(boundingBox.maxY, boundingBox.minY);
      int maxY = Math.max(boundingBox.maxY, boundingBox.minY);
      int minX = Math.min(boundingBox.maxX, boundingBox.minX);
      int maxX = Math.max(boundingBox.maxX, boundingBox.minX);
      final Place place = new Place((byte)11);
      // The center is the midpoint by arithmetic shift. For example, minX 100 and maxX 300 give
      // 200.
      int minLocationX = (maxX + minX) >> 1;
      int minLocationY = (maxY + minY) >> 1;
      place.packedLocation = GeoMath.packXY(minLocationX, minLocationY);
      place.unpackLocation();
      // The zoom is computed from the span of the box, and the map moves to the packed center
      // point.
      this.game.runMapAction(new MapAction(place, this.game.computeZoom(minY, maxY, minX, maxX), (byte)1));
      // Style 31 goes with the requested-route view and 32 with the remaining-route view, as in
      // the constructor's initial 31.
      this.mapStyle = this.game.routeRequested ? 31 : 32;
   }

   public void onBack() {
      super.onBack();
      // toolsButton is shown expanded only when gpsReceiver.getFix(30000) returns a fix and the
      // search state is 1. Otherwise it is collapsed.
      ToggleLabel toggleLabel = this.toolsButton;
      PositionFix fix;
      boolean expanded = false;
      if ((fix = this.game.gpsReceiver.getFix(30000)) == null) {
         toggleLabel = this.toolsButton;
         expanded = false;
      } else {
         toggleLabel = this.toolsButton;
         if (this.game.getSearchState() == 1) {
            expanded = true;
         }
      }

      toggleLabel.expanded = expanded;
   }

   /**
    * A null place returns to screen 124. Otherwise the stack is popped to screen 129 and screen
    * 138 is opened again.
    */
   public final void onComplete(Place place) {
      this.game.clearOverlay(this);
      if (place == null) {
         ScreenManager.popToScreen(124, true);
      } else {
         ScreenManager.popToScreen(129, false);
         this.game.createScreen(138).onStart();
      }
   }

   /**
    * pendingClose is set after the pop, so the onHide that follows takes its re-layout branch. The
    * map then moves to the place at the place's own zoom.
    */
   public final void onClose(Place place) {
      ScreenManager.popToScreen(124, true);
      this.pendingClose = true;
      this.game.runMapAction(new MapAction(place, place.getZoomLevel(), (byte)1));
   }

   public final void flush() {
      this.game.clearOverlay(this);
      ScreenManager.popToScreen(124, true);
   }

   public final void onFocusChanged(boolean visible) {
      super.onFocusChanged(visible);
      // The focus state is kept so tooltips created later use it as their day mode.
      this.tooltipVisible = visible;
   }
}
