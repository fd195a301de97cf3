/*
 * A MapScreen for off-road guidance. It drops the 9 toggle, makes command 1020 stop navigation,
 * and turns off the shortcut keys and the re-framing of the map on resume. showOffRoadRoute shows
 * a tooltip and zooms to the given place, with the distance kept between 500 and 2000.
 */
package inca.app.gui.screens.navigation;

import app.core.Command2;
import app.core.event.ActionEvent;
import app.core.config.ResourceConfig;
import app.screen.ScreenManager;
import app.screen.ScreenTooltip;
import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import app.place.Place;
import app.map.util.StringPool;

public final class OffRoadMapScreen extends MapScreen {
   public OffRoadMapScreen(MainApp app) {
      super(app);
      this.screenIndex = 146;
      // toggleButton was created by the superclass constructor's onRouteClosed, so it exists to be
      // removed here.
      this.removeItem(this.toggleButton);
      this.setCommand(new Command2(StringPool.getString(231), 1020));
   }

   public final void showOffRoadRoute(Place place, int distance) {
      this.setTooltip(new ScreenTooltip(this, StringPool.getString(229),
              ResourceConfig.getInstance().getFont("OffRoadToolTipText"), false, 1, 0));
      int clampedDistance;
      // The distance is clamped before it becomes a zoom. For example, 120 becomes 500, 3500
      // becomes 2000 and 800 stays 800.
      if (distance < 500) {
         clampedDistance = 500;
      } else if (distance > 2000) {
         clampedDistance = 2000;
      } else {
         clampedDistance = distance;
      }

      int zoom = this.game.zoomForDistance(clampedDistance);
      // Mode 2 is passed here, where the MapScreen actions use 1.
      this.game.runMapAction(new MapAction(place, zoom, (byte)2));
      super.onStart();
   }

   public final void onBack() {
      // Each fix pops this screen once the guidance is no longer off the road (line style 2).
      if (this.game.navigationEngine.state.getLineStyle() != 2) {
         ScreenManager.popScreen(true);
      } else {
         super.onBack();
      }

   }

   public final void onAction(ActionEvent event) {
      int commandId;
      if ((commandId = event.getCommand().getId()) == 1020) {
         this.game.stopNavigation(true);
         event.consume();
      } else if (commandId == 1006) {
         RouteOptionsScreen locationScreen;
         (locationScreen = (RouteOptionsScreen)this.game.createScreen(138)).resetNavigation();
         locationScreen.onStart();
         event.consume();
      } else {
         super.onAction(event);
      }

   }

   /**
    * Left empty, so MapScreen.onResume never re-frames the map or replaces the tooltip on this
    * screen.
    */
   protected final void resetNavigation() {
   }

   /**
    * Returning false makes MapScreen.handleKeyPressed always pass keys to the superclass.
    */
   protected final boolean isShortcutKey(int keyCode) {
      return false;
   }

   /**
    * Returning false makes MapScreen.handleKeyReleased always fall through to the superclass path.
    */
   public final boolean handleKey(int keyCode) {
      return false;
   }
}
