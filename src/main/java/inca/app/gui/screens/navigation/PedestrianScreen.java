/*
 * Runs a walking-navigation screen: a map with an instruction panel underneath, a carousel
 * dashboard, and key handling that steps through the route's instruction list. The screen switches
 * between a route view (navigationPending true, view mode 1, map follows the latest fix) and map
 * browsing (navigationPending false, view mode 2, panel closed). Step view, where one selected
 * instruction is shown and highlighted, is kept in the static stepView together with the static
 * target point, so both carry over between showings. onHide records one of three flags
 * (resumeFlag, dashboardRequested, pausedFlag), and onResume reads that flag to decide whether to
 * rebuild the screen, restore it or go straight to browsing. Arrival and GPS-loss dialogs are
 * attached from onBack, and their buttons come back through onAction.
 */
package inca.app.gui.screens.navigation;

import app.screen.ScreenManager;
import app.screen.ScreenTooltip;
import app.screen.Widget;
import app.screen.DialogContainer;
import app.screen.ActionItem;
import app.screen.AppScreen;
import app.textfield.TextArea;
import app.textfield.AnimatedItem;
import app.font.BitmapFont;
import app.ui.carousel.Carousel;
import app.config.SkinRenderer;
import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.BaseImage;
import app.core.BaseFont;
import app.core.layout.FlowLayout;
import app.core.event.ActionEvent;
import app.core.event.DataChangedListener;
import app.core.config.ResourceConfig;
import app.core.list.RouteList;
import app.map.MapObject;
import app.map.util.GeoMath;
import app.map.util.RouteGuide;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import app.data.PositionFix;
import app.place.Place;
import app.core2.TimerToken;
import app.core2.KeyFilter;
import app.core2.TimerThread;
import app.net.HttpLink;
import inca.positioning.FileMetadata;
import inca.positioning.RouteStyle;
import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import inca.app.gui.map.MapCanvas;
import inca.app.gui.map.PinMarker;
import inca.app.gui.screens.BaseMapScreen;
import inca.app.gui.screens.cells.ToggleLabel;
import inca.app.resource.ResourceManager;
import inca.app.settings.AppSettings;
import inca.app.listener.LifecycleListener;

/**
 * Registered as the instruction list's listener while shown, which drives changeItems. It also
 * acts as the game's map listener and as the lifecycle listener for the place dialogs.
 */
public final class PedestrianScreen extends BaseMapScreen implements DataChangedListener, KeyFilter, LifecycleListener {
   /**
    * Token of the 10-second timer that startCompassWatch schedules. It is cancelled when step view
    * is left and on every onHide.
    */
   private TimerToken wt;
   /**
    * The navigation engine's own list of route steps, not a copy. Its selected index is the step
    * being shown, and changes to the list arrive through changeItems.
    */
   private RouteList instructionList;
   private ComponentContainer instructionContainer;
   private TextArea instructionText;
   private ToggleLabel toggleButton;
   private ToggleLabel dashboardButton;
   private Command2 backButton = null;
   private Command2 exitButton = null;
   /**
    * True in the route view and false in map browsing. switchToMapMode clears it, and resetToRoute
    * and restoreRouteView set it again.
    */
   private boolean navigationPending = true;
   /**
    * Last line style applyRouteStep saw. -1 makes the next style count as new, which marks all of
    * its flags dirty.
    */
   private byte lastNavState;
   /**
    * True while the instruction tooltip from showInstructionTooltip is up. resumeTooltip uses it
    * to put that tooltip back.
    */
   private boolean tooltipShown = false;
   /**
    * True while the left/right guidance tooltip is up. It is kept apart from tooltipShown so that
    * resumeTooltip restores the right tooltip.
    */
   private boolean tooltipOpen = false;
   private ScreenTooltip guidanceTooltip;
   /**
    * Set in onResume for navigation types 13, 14 and 15. In this mode setPedMode forces step view
    * on, and the map toggle button is hidden.
    */
   private boolean instructionMode;
   private boolean mapVisible;
   /**
    * Ensures the no-GPS styling is applied only once for each loss of fix. It is cleared as soon
    * as a fix is seen again.
    */
   private boolean noGpsShown = false;
   /**
    * Whether onBack last obtained a fix. It is one of the conditions that expand the dashboard
    * button.
    */
   private boolean hasRouteTarget;
   private Carousel pedNavPanel;
   private RouteStyle routeText;
   /**
    * Taken from the skin's right-to-left setting. It swaps the meaning of the '4' and '6' keys and
    * the sides of the guidance hints.
    */
   private boolean rightHandNav;
   /**
    * Only one of resumeFlag, dashboardRequested and pausedFlag is set by the three request
    * methods. onHide picks which one, and onResume acts on it.
    */
   private boolean resumeFlag;
   private boolean dashboardRequested;
   private boolean pausedFlag;
   /**
    * Asks onBack to show the continue/dismiss dialog about a missing fix. It is only raised when
    * there is no last fix or the list reports type 0.
    */
   private boolean gpsWarningPending;
   /**
    * Set once the arrival dialog is attached. It makes onBack do nothing until a fresh onResume
    * clears it.
    */
   private boolean alertShown;
   /**
    * Fix time in seconds when startCompassWatch last ran. onTimer measures elapsed time from it.
    */
   private int startTime;
   private boolean listenerRegistered;
   /**
    * 0 means no no-GPS tooltip is pending and 1 means it has been shown. updatePendingPhase turns
    * a 2 back into 0 once the screen is no longer current.
    */
   private byte pendingPhase;
   private boolean tooltipPending;
   /**
    * Two-slot output buffer handed to PinMarker.locate, so no array is allocated for each update.
    */
   private int[] tmpPoint;
   /** The navigation mode's icon (41 walk, 34 and 42 the instruction modes, 45 mixed). */
   private int modeIconId;
   /** The map is browsed (not following the route view). */
   private boolean mapBrowsing;
   /** Step view (one instruction at a time) stays chosen from one showing to the next. */
   static boolean stepView;
   /** The map point of the selected step (targetIndex -1: none). */
   static int targetX, targetY, targetIndex = -1;

   /**
    * Builds the commands, the bottom instruction panel and the pedNav carousel, then picks the
    * mode icon. 130 is this screen's id, the same one that popToScreen returns to.
    */
   public PedestrianScreen(MainApp app) {
      super(app, 130);
      this.listEnabled = false;
      this.rightHandNav = SkinRenderer.getInstance().isRightToLeft();
      this.captureKeys = true;
      this.floatingTitleMode = true;
      this.lastNavState = -1;
      this.tmpPoint = new int[2];
      // View mode 1 is the route view that restoreRouteView also uses; switchToMapMode uses 2 for
      // browsing.
      this.mapComponent.setViewMode((byte)1, false);
      this.mapComponent.mode = 1;
      this.instructionList = game.navigationEngine.primarySample.updater;
      String backLabel = StringPool.getString(10);
      this.backButton = new Command2(backLabel, 1003);
      this.exitButton = new Command2(StringPool.getString(64), 1006);
      // mapVisible is still false here, so the toggle starts collapsed. onResume sets the real
      // state.
      this.toggleButton = new ToggleLabel(ImageLoader.loadImage((String)null, false), StringPool.getString(62), StringPool.getString(61), this.mapVisible, 1005);
      this.dashboardButton = new ToggleLabel(ImageLoader.loadImage("/i/btn/0.png"), StringPool.getString(31), (String)null, stepView, 1001);
      this.initPedCommands();
      this.instructionContainer = new ComponentContainer(new FlowLayout());
      this.instructionText = new TextArea(" ");
      this.instructionContainer.setFocusable(false);
      // Styles are applied by selection name. onBack reloads the same two names to undo
      // showNoGpsInstruction.
      HttpLink.loadSelection("PedInstructionContainer", this.instructionContainer);
      HttpLink.loadSelection("PedInstructionText", this.instructionText);
      // The text grows with its content but stops at this number of lines, read from the resource
      // config.
      int growLimit = ResourceConfig.getInstance().getInt("PedInstructionTextGrows");
      this.instructionText.setMaxLines(growLimit);
      this.instructionText.setGrowByContent(true);
      this.instructionText.setEditable(false);
      this.instructionText.setCentered(true);
      this.instructionText.setAlignment(2);
      this.instructionText.setFocusable(false);
      this.instructionContainer.addComponent("Center", this.instructionText);
      this.setBottomPanel(this.instructionContainer);
      this.routeText = new RouteStyle();
      // The carousel's saved page is kept in game.updateChecker under the key "pedNav", which
      // onResume writes or removes.
      this.pedNavPanel = new Carousel("pedNav", ResourceManager.getInstance().getUiResource().getEntries("pedNav"), this, game, game.updateChecker);
      this.addComponent(this.pedNavPanel);
      this.setScrollable(false);
      this.setBackgroundColor(-1308622848);
      // instructionMode is still false here, so this leaves step view if stepView was already
      // set.
      this.setPedMode(false);
      // Any navigation type other than 11, 14, 15 and 17 falls back to icon 41. onResume repeats
      // this mapping, because the type can change between showings.
      switch(game.navigationType) {
      case 11:
         this.modeIconId = 41;
         break;
      case 14:
         this.modeIconId = 34;
         break;
      case 15:
         this.modeIconId = 42;
         break;
      case 17:
         this.modeIconId = 45;
         break;
      default:
         this.modeIconId = 41;
      }
   }

   /**
    * Registers the menu commands; their ids are handled in onAction. Ids 2553, 2554, 2555 and 2558
    * have no case there, so only super.onAction can act on them.
    */
   private void initPedCommands() {
      // The extra command with id 1007 exists only when this setting is true, and it opens the
      // same screen as the fire key.
      if(ResourceManager.getInstance().getSettings().getBoolean("USE_POSITIVE_AVOIDS_IN_SETTINGS")) {
         this.addCommand(new Command2(StringPool.getString(92), 1007));
      }

      this.setTitleCommand(this.backButton);
      this.setBackCommand(this.exitButton);
      this.addCommand((Command2)this.dashboardButton);
      this.addCommand(this.backButton);
      this.addCommand(this.exitButton);
      this.addCommand(new Command2(StringPool.getString(9), 1002));
      this.addCommand((Command2)this.toggleButton);
      // The label is string 60 for navigation types 12, 13 and 14, and string 50 otherwise.
      this.addCommand(new Command2(StringPool.getString(game.navigationType != 14 && game.navigationType != 12 && game.navigationType != 13?50:60), ImageLoader.loadImage("/i/btn/5.png"), 1004));
      this.addCommand(new Command2(StringPool.getString(11), ImageLoader.loadImage("/i/btn/btn_zoom_combo.png"), 2558));
      this.addCommand(AppScreen.spaceCommand);
      this.addCommand(new Command2(StringPool.getString(18), 2553));
      this.addCommand(new Command2(StringPool.getString(20), 2554));
      this.addCommand(AppScreen.spaceCommand);
      this.addCommand(new Command2(StringPool.getString(19), 2555));
      this.addCommand(game.yesCommand);
   }

   /**
    * Shows the no-GPS tooltip (string 186) only when no such tooltip is pending. Phase 2 is
    * dropped back to 0 if another screen is current, so the tooltip can show again.
    */
   private void updatePendingPhase() {
      if(this.pendingPhase == 2 && ScreenManager.getCurrentScreen() != this) {
         this.pendingPhase = 0;
      }

      if(this.pendingPhase == 0) {
         this.pendingPhase = 1;
         this.showTooltip(StringPool.getString(186), false, 0, 2);
      }

   }

   /**
    * Does nothing while the arrival dialog is up. For types 13 to 15 before arrival, it only
    * checks whether the last fix lies inside the destination area. Otherwise it refreshes GPS
    * state, styles, dialogs and the map position from a new fix.
    */
   public final void onBack() {
      if(!this.alertShown) {
         PositionFix fix;
         // Each type has its own enabling setting: arrivalAlert15, arrivalAlert14, or traceEnabled
         // for type 13. The check is also skipped while another overlay is showing.
         if(!game.destinationReached && (game.navigationType == 15 || game.navigationType == 14 || game.navigationType == 13)) {
            fix = game.navigationEngine.getLastFix();
            if(fix != null && !ScreenManager.hasOverlay() && (game.navigationType == 15 && AppSettings.arrivalAlert15 || game.navigationType == 14 && AppSettings.arrivalAlert14 || game.navigationType == 13 && AppSettings.traceEnabled) && game.navigationEngine.isInside(fix.latitude, fix.longitude)) {
               // Once this is set, later calls take the other branch. The dialog therefore appears
               // only once for each destination.
               game.destinationReached = true;
               this.removeTooltip();
               this.alertShown = true;
               ActionItem confirmItem = new ActionItem(StringPool.getString(26), 1008);
               confirmItem.setListener(this);
               TextArea messageText = new TextArea(StringPool.getString(149), 2);
               Component message = messageText;
               messageText.setGrowByContent(true);
               // The text grows with its content, so it never scrolls.
               new DialogContainer(message, confirmItem, DialogContainer.TITLE_IMAGE).attachToScreen();
            }

         } else {
            // The fix request differs only in its extra argument, chosen by whether the engine has
            // data.
            if(game.navigationEngine.hasData()) {
               fix = game.gpsReceiver.getFix(10000);
            } else {
               fix = game.gpsReceiver.getFix(10000, false);
            }

            // The dashboard button is recomputed only when fix availability changes, not on every
            // update.
            if(this.hasRouteTarget != (fix != null)) {
               this.hasRouteTarget = fix != null;
               this.updateDashboardButton();
            }

            // This request decides whether GPS counts as lost. The no-GPS styling and tooltip
            // appear only for navigation type 11, and only on the first update that finds no fix.
            if(game.gpsReceiver.getFix(10000, true) == null) {
               if(game.navigationType == 11 && !this.noGpsShown) {
                  this.showNoGpsInstruction();
                  this.noGpsShown = true;
                  this.updatePendingPhase();
               }
            } else {
               this.noGpsShown = false;
               // A no-GPS tooltip was showing and a fix is back, so both tooltip flags are reset
               // and the route view is rebuilt.
               if(this.pendingPhase == 1) {
                  this.pendingPhase = 0;
                  this.tooltipOpen = false;
                  this.tooltipShown = false;
                  this.resetToRoute();
               }

               // Outside instruction mode the normal panel styles are reloaded on each update,
               // which reverses showNoGpsInstruction.
               if(!this.instructionMode) {
                  HttpLink.loadSelection("PedInstructionContainer", this.instructionContainer);
                  HttpLink.loadSelection("PedInstructionText", this.instructionText);
                  // The bubble is only rebuilt when the engine state reports dirty flags, so quiet
                  // updates skip the text work.
                  if(game.navigationEngine.state.getDirtyFlags() != 0) {
                     this.updateInfoBubble(false);
                  }

                  // Needs a pending warning, map browsing, no other overlay and a last fix.
                  // "Continue" (1009) returns to the route view and the other button (1010) just
                  // clears the warning.
                  if(this.gpsWarningPending && !this.navigationPending && !ScreenManager.hasOverlay() && (this.game.navigationEngine.getLastFix() != null)) {
                     ActionItem continueItem = new ActionItem(StringPool.getString(26), 1009);
                     continueItem.setListener(this);
                     ActionItem dismissItem;
                     (dismissItem = new ActionItem(StringPool.getString(27), 1010)).setListener(this);
                     (new DialogContainer(StringPool.getString(150), continueItem, dismissItem)).attachToScreen();
                     // Cleared at once so the dialog is attached only once for each warning.
                     this.gpsWarningPending = false;
                  }
               }
            }

            // In overview mode the map keeps following the last fix, and the pin is placed for the
            // current zoom.
            if(!stepView) {
               this.centerOn(game.navigationEngine.getLastFix());
               PinMarker.locate(game, this.mapComponent.getZoom(), this.tmpPoint);
            }

            this.game.updatePosition(fix);
            this.repaint();
         }
      }
   }

   /**
    * Switches the panel and text to the no-GPS styles. The next update with a fix outside
    * instruction mode reloads the normal ones.
    */
   private void showNoGpsInstruction() {
      HttpLink.loadSelection("PedInstructionContainerNoGPS", this.instructionContainer);
      this.instructionText.getStyle().setFont(ResourceConfig.getInstance().getFont("PedInstructionTextNoGPS"));
      this.instructionText.getStyle().setColor(ResourceConfig.getInstance().getColor("PedInstructionTextNoGPS"));
   }

   /**
    * Clears the static target, then sets it only in step view or instruction mode when the list is
    * not empty. A selected step with priority 23 or timeout 0 leaves the target at none (index
    * -1).
    */
   private void refreshRouteTarget() {
      targetX = 0;
      targetY = 0;
      targetIndex = -1;
      if((stepView || this.instructionMode) && this.instructionList.size() > 0) {
         int selected = this.instructionList.getSelectedIndex();
         FileMetadata step;
         if((step = (FileMetadata)this.instructionList.getItem(selected)).priority != 23 && step.timeout != 0) {
            // 30L keeps the product in long before the cast to int. If scaleToMeters returned 4 at
            // the current zoom, the target would sit 120 along the step's segment.
            // The target is the step's own point on its segment.
            long projected = GeoMath.normalizePacked(step.lastModified);
            targetX = GeoMath.unpackX(projected);
            targetY = GeoMath.unpackY(projected);
            // The step's timeout value becomes the target index. For example, a step with timeout
            // 5 sets targetIndex to 5.
            targetIndex = step.timeout;
         }
      }

   }

   /**
    * A new line style marks every flag of the style dirty, so the whole step is redrawn. Outside
    * step view, a set 0x8000 flag moves the highlight to the style's timestamp point.
    */
   private void applyRouteStep(RouteStyle style) {
      if(this.lastNavState != style.getLineStyle()) {
         this.lastNavState = style.getLineStyle();
         style.setAllFlags(true);
      }

      int dirtyFlags = style.getDirtyFlags();
      if(!stepView && (dirtyFlags & 0x8000) != 0) {
         this.setHighlightPoint(style.getTimestamp());
      }

   }

   /**
    * Makes the next onResume skip the rebuild and go straight to forced map browsing. onHide uses
    * it when the screen was already browsing.
    */
   public final void resetNavigation() {
      this.resumeFlag = true;
      this.dashboardRequested = false;
      this.pausedFlag = false;
   }

   /**
    * Makes the next onResume keep the screen's state and return to the route view if needed.
    * onHide uses it when the route view was showing.
    */
   public final void requestDashboard() {
      this.dashboardRequested = true;
      this.resumeFlag = false;
      this.pausedFlag = false;
   }

   /**
    * Makes the next onResume rebuild the view around the current selection instead of starting at
    * the first step.
    */
   public final void requestPaused() {
      this.dashboardRequested = false;
      this.resumeFlag = false;
      this.pausedFlag = true;
   }

   /**
    * Applies the flag that onHide left, sets up or restores step view and the selection, and opens
    * the panel. Finally it registers the screen as map listener again.
    */
   public final void onResume() {
      // The setting key is read exactly as it is spelled. For types 11 and 17, the id of the
      // widget found by string 98 is saved as the carousel's page.
      if(ResourceManager.getInstance().getSettings().getBoolean("SHOW_DASHBOARD_BY_DEFUALT")) {
         if(game.navigationType != 11 && game.navigationType != 17) {
            game.updateChecker.remove("pedNav");
         } else {
            Widget widget;
            String page = (widget = MainApp.findWidget(this.pedNavPanel, StringPool.getString(98))).getWidgetId();
            game.updateChecker.put("pedNav", page);
         }
      }

      // Map icons stay hidden while this screen is shown; onHide turns them back on.
      MapCanvas.suppressIcons = true;
      // The request is consumed here; the screen goes back to the route view only if map browsing
      // had been entered.
      if(this.dashboardRequested && !this.pausedFlag) {
         this.dashboardRequested = false;
         this.tooltipOpen = false;
         this.tooltipShown = false;
         if(!this.navigationPending) {
            this.navigationPending = true;
            this.mapBrowsing = false;
            this.restoreRouteView(false);
            this.setBottomPanel(this.instructionContainer);
         }
      }

      // The flag prevents adding the list listener twice. onHide removes the listener and clears
      // the flag.
      if(!this.listenerRegistered) {
         this.instructionList.addListener(this);
         this.listenerRegistered = true;
      }

      Place startPlace = null;
      // Without resumeFlag the per-showing state is rebuilt. The map is shown unless
      // AppSettings.locked is set.
      if(!this.resumeFlag) {
         this.hasRouteTarget = false;
         this.instructionMode = game.navigationType == 14 || game.navigationType == 15 || game.navigationType == 13;
         this.toggleButton.hidden = this.instructionMode;
         this.pendingPhase = 0;
         this.alertShown = false;
         this.mapVisible = !AppSettings.locked;
         this.toggleButton.expanded = this.mapVisible;
         this.lastNavState = -1;
         // stepView is first set to the opposite of the target state so that setPedMode sees a
         // change and runs its side effects. Example: selected 3 gives stepView false, then
         // setPedMode(true) turns it on and selects 0, and the next line restores 3. Selected 0
         // leaves step view through restoreRouteView.
         if(this.pausedFlag) {
            int selected = this.instructionList.getSelectedIndex();
            stepView = selected == 0;
            this.setPedMode(selected != 0);
            this.instructionList.setSelectedIndex(selected);
            this.mapComponent.setViewMode((byte)1, false);
            this.navigationPending = true;
            this.mapBrowsing = false;
            this.setBottomPanel(this.instructionContainer);
            this.gpsWarningPending = false;
         } else {
            // Outside instruction mode the start is the current place, with the repository origin
            // as fallback. The map action gets mode 1 in instruction mode and 2 otherwise.
            if(!this.instructionMode) {
               startPlace = game.getCurrentPlace(false);
            }

            if(startPlace == null) {
               startPlace = game.locationRepository.origin;
            }

            game.runMapAction(new MapAction(startPlace, 0, (byte)(this.instructionMode?1:2)));
         }
      }

      if(this.instructionMode) {
         this.showNoGpsInstruction();
      }

      switch(game.navigationType) {
      case 11:
         this.modeIconId = 41;
         break;
      case 14:
         this.modeIconId = 34;
         break;
      case 15:
         this.modeIconId = 42;
         break;
      case 17:
         this.modeIconId = 45;
         break;
      default:
         this.modeIconId = 41;
      }

      // The panel is opened after super.onResume, because setBottomPanel only opens it while this
      // screen is current.
      super.onResume();
      if(this.navigationPending) {
         this.getScrollable(true).open();
      }

      if(this.pausedFlag) {
         this.showScreenTooltip();
         this.refreshRouteTarget();
         this.updateInfoBubble(true);
      } else if(!this.resumeFlag) {
         this.dashboardButton.expanded = false;
         if(!stepView) {
            if(game.navigationType == 11) {
               game.showPlace(game.getCurrentPlace(true), (byte)2);
            }

            this.instructionList.setSelectedIndex(0);
         }

         stepView = this.instructionMode;
         if(!this.instructionMode) {
            this.instructionList.setSelectedIndex(0);
            this.centerOn(game.navigationEngine.getLastFix());
         }

         this.updateInfoBubble(true);
         this.showScreenTooltip();
      } else {
         stepView = this.instructionMode;
         this.switchToMapMode(true);
         this.resumeFlag = false;
      }

      this.game.setMapListener(this);
      game.clearListener((LifecycleListener)this);
      this.refresh();
   }

   /**
    * Replaces any tooltip with the rich-text hint, in which the <btn> tag becomes the button icon
    * image. It appears only once until tooltipShown is cleared again.
    */
   private void showInstructionTooltip() {
      if(!this.tooltipShown) {
         this.tooltipOpen = false;
         this.tooltipShown = true;
         this.tooltipPending = false;
         this.removeTooltip();
         // String 617 has its <btn> placeholder replaced with an image tag before the rich-text
         // conversion.
         String text = BitmapFont.toRichText(StringPool.getStringReplaced(617, "<btn>", "<img=/i/btn/0.png>"));
         BaseFont font = ResourceConfig.getInstance().getFont("ScreenTooltipTextRich");
         this.setTooltip(new ScreenTooltip(this, text, font, false, 2, 0));
      }
   }

   /**
    * With a no-GPS tooltip pending, it re-shows that tooltip once through updatePendingPhase.
    * Otherwise it shows the left/right guidance tooltip, which is built on first use and then
    * cached.
    */
   private void showScreenTooltip() {
      if(this.pendingPhase == 1) {
         if(!this.tooltipPending) {
            this.tooltipPending = true;
            this.tooltipShown = false;
            this.pendingPhase = 0;
            this.updatePendingPhase();
         }

      } else {
         if(!this.tooltipOpen) {
            this.tooltipShown = false;
            this.tooltipOpen = true;
            this.removeTooltip();
            if(this.guidanceTooltip == null) {
               AnimatedItem leftItem = new AnimatedItem(StringPool.getString(619));
               AnimatedItem rightItem = new AnimatedItem(StringPool.getString(618));
               // Mirrored layouts swap the left and right hints
               if(this.rightHandNav) {
                  AnimatedItem swap = leftItem;
                  leftItem = rightItem;
                  rightItem = swap;
               }

               HttpLink.loadSelection("ScreenTooltipTextPedLR", leftItem);
               HttpLink.loadSelection("ScreenTooltipTextPedLR", rightItem);
               leftItem.setAlignment(1);
               leftItem.setTickerEnabled(false);
               rightItem.setAlignment(3);
               rightItem.setTickerEnabled(false);

               // If an icon fails to load, the stack trace is printed and the tooltip is built
               // without it.
               try {
                  leftItem.setIcon(BaseImage.load("/i/btn/4.png"));
                  rightItem.setIcon(BaseImage.load("/i/btn/6.png"));
               } catch (Exception ex) {
                  ex.printStackTrace();
               }

               // With rightHandNav, the swap above and this choice cancel out for the texts:
               // string 619 still comes first and 618 second. The first item then has alignment 3
               // and icon 6.png.
               this.guidanceTooltip = new ScreenTooltip(this, (BaseFont)null, false, 2, 0, this.rightHandNav?rightItem:leftItem, this.rightHandNav?leftItem:rightItem, "ScreenTooltipPed");
            }

            this.setTooltip(this.guidanceTooltip);
         }
      }
   }

   /**
    * Leaves a flag for the next onResume: requestDashboard if the route view was showing,
    * resetNavigation if browsing. It then stops the timer and list listening.
    */
   public final void onHide() {
      MapCanvas.suppressIcons = false;
      if(this.navigationPending) {
         this.requestDashboard();
      } else {
         this.resetNavigation();
      }

      this.game.setMapListener(null);
      // pendingClose is set by onClose. Notifications are only cleared if more than one screen is
      // still stacked.
      if(this.pendingClose) {
         this.pendingClose = false;
         TimerThread.cancel(this.wt);
         this.instructionList.removeListener(this);
         this.listenerRegistered = false;
         super.onHide();
         if(ScreenManager.getStackSize() > 1) {
            this.clearNotifications();
         }
      } else {
         TimerThread.cancel(this.wt);
         this.instructionList.removeListener(this);
         this.listenerRegistered = false;
         super.onHide();
      }

   }

   /**
    * Drops the lifecycle listener so place dialogs stop reporting to this screen while it is
    * paused.
    */
   public final void onPause() {
      game.clearListener((LifecycleListener)this);
      super.onPause();
   }

   /**
    * Highlights the selected step; in step view with focusStep it also moves the map to that step.
    * The text shows the first step in overview mode, or the selected step otherwise. In step view
    * its icon, segment, width and title also go to the carousel.
    */
   private void updateInfoBubble(boolean focusStep) {
      int count;
      if((count = this.instructionList.size()) > 0) {
         int selected = this.instructionList.getSelectedIndex();
         FileMetadata step = (FileMetadata)this.instructionList.getItem(selected);
         this.setHighlightPoint(step.lastModified);
         if(focusStep && stepView) {
            game.showPlace(placeAt(step.lastModified), (byte)1);
         }
      }

      // With an empty list in overview mode the text is left unchanged. In step view an empty list
      // sets a null text and a null title.
      if(!stepView && !this.instructionMode) {
         if(count > 0) {
            FileMetadata first = (FileMetadata)this.instructionList.getItem(0);
            this.instructionText.setText(first.path);
         }
      } else {
         String text = null;
         if(count > 0) {
            int selected = this.instructionList.getSelectedIndex();
            FileMetadata step;
            text = (step = (FileMetadata)this.instructionList.getItem(selected)).path;
            if(this.pedNavPanel != null) {
               this.routeText.setPaint(this.game.loadIcon(step.priority, null, (byte) 0));
               this.routeText.setSegment(step.priority, -1);
               this.routeText.setWidth(step.limit);
               this.routeText.setTitle(step.author);
            }
         } else {
            this.routeText.setTitle((String)null);
         }

         this.instructionText.setText(text);
         if(this.pedNavPanel != null) {
            this.pedNavPanel.broadcast(this.routeText);
         }
      }

      this.repaint();
   }

   /**
    * The parameter hides the static field of the same name. Instruction mode always ends in step
    * view whatever is passed, and a request equal to the current state only refreshes the button.
    */
   private void setPedMode(boolean stepView) {
      if(this.instructionMode) {
         if(!PedestrianScreen.stepView) {
            this.instructionList.setSelectedIndex(0);
         }

         PedestrianScreen.stepView = true;
      } else if(PedestrianScreen.stepView != stepView) {
         // PedestrianScreen.stepView is set before restoreRouteView runs, so its own
         // setPedMode(false) call finds no change and does not recurse.
         PedestrianScreen.stepView = stepView;
         // Entering step view selects the first step and starts the inactivity timer, except for
         // type 17. With no last fix it also queues the GPS warning.
         if(stepView) {
            this.instructionList.setSelectedIndex(0);
            if(!this.instructionMode) {
               if(game.navigationType != 17) {
                  this.startCompassWatch();
               }

               if(!this.gpsWarningPending) {
                  this.gpsWarningPending = !(this.game.navigationEngine.getLastFix() != null);
               }
            }
         } else {
            if(!this.instructionMode && game.navigationType != 17) {
               TimerThread.cancel(this.wt);
            }

            this.restoreRouteView(true);
         }
      }

      this.updateDashboardButton();
   }

   private void updateDashboardButton() {
      // Expanded only when step view is on or the map is being browsed, the type is 11 or 17, and
      // the last update found a fix.
      this.dashboardButton.expanded = (stepView || !this.navigationPending) && (game.navigationType == 11 || game.navigationType == 17) && this.hasRouteTarget;
   }

   /**
    * Restarts the 10-second timer and records the current fix time as the point from which onTimer
    * measures.
    */
   private void startCompassWatch() {
      TimerThread.cancel(this.wt);
      this.wt = TimerThread.schedule(this.wt, this, 10000);
      this.startTime = this.positionTime();
   }

   /**
    * Adds the selected place to the location repository with tag 62, then opens screen 138.
    */
   private void openMenu() {
      Place selectedPlace = game.getSelectedPlace();
      this.game.locationRepository.add(selectedPlace, (byte)62);
      this.game.createScreen(138).show();
   }

   /**
    * Closes any open route first, then handles map keys. The character codes 53, 109, 48, 54 and
    * 52 are '5', 'm', '0', '6' and '4', matched either directly or through matchesKey.
    */
   public final boolean handleKeyReleased(int keyCode) {
      this.closeRoute();
      if(!this.mapComponent.isActive()) {
         return super.handleKeyReleased(keyCode);
      } else {
         boolean handled = true;
         if(keyCode == AppScreen.keyFire) {
            this.openMenu();
            return true;
         } else if(keyCode == 32) {
            this.toggleDashboard();
            return true;
         } else if(53 != keyCode && !this.game.matchesKey((char)keyCode, '5')) {
            if(109 != keyCode && !this.game.matchesKey((char)keyCode, 'm')) {
               // '0' returns to the route view only while browsing or while the dashboard button
               // is expanded.
               if((!this.navigationPending || this.dashboardButton.expanded) && (48 == keyCode || this.game.matchesKey((char)keyCode, '0'))) {
                  this.resetToRoute();
                  return true;
               } else {
                  boolean stepHandled = false;
                  // Step keys act only in the route view and not while the map is panning.
                  if(this.navigationPending && !this.mapComponent.isPanning()) {
                     boolean nextKey = 54 == keyCode || this.game.matchesKey((char)keyCode, '6');
                     boolean previousKey = 52 == keyCode || this.game.matchesKey((char)keyCode, '4');
                     if(nextKey || previousKey) {
                        this.mapComponent.setViewMode((byte)1, true);
                        this.showScreenTooltip();
                        int selected = this.instructionList.getSelectedIndex();
                        int count = this.instructionList.size();
                        boolean focusStep = true;
                        // In mirrored layouts '4' moves forward and '6' back. Example: three
                        // steps, step view, selected 2: forward cannot move past the last step and
                        // does not refocus the map. Back from step 0 leaves step view.
                        if(nextKey && !this.rightHandNav || previousKey && this.rightHandNav) {
                           if(stepView) {
                              if(selected < count - 1) {
                                 this.instructionList.setSelectedIndex(selected + 1);
                              } else {
                                 focusStep = false;
                              }
                           } else {
                              this.setPedMode(true);
                           }
                        } else if(stepView) {
                           if(selected > 0) {
                              this.instructionList.setSelectedIndex(selected - 1);
                           } else {
                              this.setPedMode(false);
                              focusStep = false;
                           }
                        }

                        this.refreshRouteTarget();
                        this.updateInfoBubble(focusStep);
                        stepHandled = true;
                     }
                  }

                  // Arrow keys not used as step keys switch to map browsing. Every other key goes
                  // to the base screen.
                  if(!stepHandled && (keyCode == AppScreen.keyLeft || keyCode == AppScreen.keyRight || keyCode == AppScreen.keyUp || keyCode == AppScreen.keyDown) && !this.mapComponent.isPanning()) {
                     this.switchToMapMode(false);
                  } else {
                     handled = super.handleKeyReleased(keyCode);
                  }

                  // Any key press in step view restarts the inactivity timer, so step view is only
                  // left after 20 seconds without input.
                  if(stepView && !this.instructionMode && game.navigationType != 17) {
                     this.startCompassWatch();
                  }

                  return handled;
               }
            } else {
               this.toggleMapMode();
               return true;
            }
         } else {
            this.openRouteDetails();
            return true;
         }
      }
   }

   /**
    * Returns to the route view from browsing or a dialog and drops any pending GPS warning.
    */
   private void resetToRoute() {
      this.navigationPending = true;
      this.mapBrowsing = false;
      this.showScreenTooltip();
      this.restoreRouteView(false);
      this.setBottomPanel(this.instructionContainer);
      this.gpsWarningPending = false;
   }

   /**
    * With force false it only acts from the route view. The instruction tooltip is shown even when
    * nothing changed.
    */
   private void switchToMapMode(boolean force) {
      if(force || this.navigationPending) {
         this.navigationPending = false;
         this.updateDashboardButton();
         this.mapBrowsing = true;
         this.mapComponent.setViewMode((byte)2, true);
         this.setBottomPanel(null);
         if(!this.gpsWarningPending) {
            this.gpsWarningPending = !(this.game.navigationEngine.getLastFix() != null);
         }
      }

      this.showInstructionTooltip();
   }

   /**
    * Map objects can only be picked while browsing; the list is enabled until clearPending.
    */
   public final void setPendingObject(MapObject mapObject) {
      if(!this.navigationPending) {
         this.listEnabled = true;
         super.setPendingObject(mapObject);
      }
   }

   public final void clearPending() {
      this.listEnabled = false;
      super.clearPending();
   }

   /**
    * Returns to the following route view, optionally back at the first step. lastNavState is reset
    * so the next route style redraws in full.
    */
   private void restoreRouteView(boolean resetSelection) {
      this.navigationPending = true;
      this.mapBrowsing = false;
      this.mapComponent.setViewMode((byte)1, true);
      this.setPedMode(false);
      game.showPlace(game.getCurrentPlace(true), (byte)2);
      if(resetSelection) {
         this.instructionList.setSelectedIndex(0);
      }

      this.lastNavState = -1;
      this.centerOn(game.navigationEngine.getLastFix());
      this.updateInfoBubble(true);
   }

   /**
    * Runs only for events the base screen left unconsumed. Ids without a case return without
    * consuming the event.
    */
   public final void onAction(ActionEvent event) {
      super.onAction(event);
      if (!event.isConsumed()) {
         switch (event.getCommand().getId()) {
            case 1001:
               this.resetToRoute();
               break;
            case 1002:
               this.showDialog((String) null, (LifecycleListener) this);
               break;
            case 1003:
               this.toggleDashboard();
               break;
            case 1004:
               this.openRouteDetails();
               break;
            case 1005:
               this.toggleMapMode();
               break;
            case 1006:
               this.game.shutdown(true);
               break;
            case 1007:
               this.openMenu();
               break;
            case 1008:
               ScreenManager.hideOverlay();
               // After the arrival dialog closes, a true result from PinMarker.handleKey asks the
               // next onResume to handle the dashboard request.
               if (PinMarker.handleKey(this.game)) {
                  this.dashboardRequested = true;
               }
               break;
            case 1009:
               ScreenManager.hideOverlay();
               this.resetToRoute();
               break;
            case 1010:
               ScreenManager.hideOverlay();
               this.gpsWarningPending = false;
               break;
            default:
               return;
         }
         event.consume();
      }
   }

   /**
    * The value passed on is the state before the flip. For example, with mapVisible false,
    * setMapVisible(false) is called and the field then becomes true.
    */
   private void toggleMapMode() {
      this.game.setMapVisible(this.mapVisible);
      this.mapVisible = !this.mapVisible;
      this.toggleButton.expanded = this.mapVisible;
   }

   private void openRouteDetails() {
      ((ItineraryScreen)this.game.createScreen(145)).applyDayNightTheme(true);
   }

   /**
    * Returns false once step view has been left through restoreRouteView, and true while waiting.
    * Without a fix positionTime is 0, so elapsed stays negative for a non-negative startTime and
    * step view stays on.
    */
   public final boolean onTimer(int timerId) {
      int elapsed;
      // Both times come from navigator.position. Once the current time exceeds startTime by more
      // than 20, step view is left and the selection returns to the first step.
      if((elapsed = this.positionTime() - this.startTime) > 20) {
         // Example: with startTime 100, a fix at 121 seconds gives 21, which is over 20, so the
         // route view returns at the first step.
         this.restoreRouteView(true);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Type 1 leaves step view, recomputes the target and clears the GPS warning. Type 0 refreshes
    * the bubble and queues the warning. Any other type is ignored.
    */
   public final void changeItems(int type, int index) {
      if(type == 1) {
         this.setPedMode(false);
         this.refreshRouteTarget();
         this.updateInfoBubble(true);
         this.gpsWarningPending = false;
      } else if(type == 0) {
         this.updateInfoBubble(true);
         this.gpsWarningPending = true;
      }

   }

   /**
    * A null place returns to this screen with true. Otherwise it returns with false and opens
    * screen 138.
    */
   public final void onComplete(Place place) {
      this.game.clearListener((LifecycleListener)this);
      if(place == null) {
         ScreenManager.popToScreen(130, true);
      } else {
         ScreenManager.popToScreen(130, false);
         this.game.createScreen(138).show();
      }
   }

   /**
    * Moves the map to the place at its own zoom. The flag tells the next onHide to clear
    * notifications.
    */
   public final void onClose(Place place) {
      this.game.runMapAction(new MapAction(place, place.getZoomLevel(), (byte)1));
      ScreenManager.popToScreen(130, true);
      this.pendingClose = true;
   }

   public final void flush() {
      this.game.clearListener((LifecycleListener)this);
      ScreenManager.popToScreen(130, true);
   }

   /**
    * Hides the tooltip and the instruction panel while paused; resumeNavigation brings back
    * whichever tooltip was active.
    */
   public final void pauseNavigation() {
      this.removeTooltip();
      super.pauseNavigation();
      this.setBottomPanel(null);
      this.repaint();
   }

   public final void resumeNavigation() {
      super.resumeNavigation();
      this.resumeTooltip();
   }

   /**
    * Re-shows the instruction tooltip if it was up. For the guidance tooltip it also reopens the
    * instruction panel. Each flag is cleared first, so the show methods do not return early.
    */
   private void resumeTooltip() {
      if(this.tooltipShown) {
         this.tooltipShown = false;
         this.showInstructionTooltip();
      } else if(this.tooltipOpen) {
         this.tooltipOpen = false;
         this.setBottomPanel(this.instructionContainer);
         this.showScreenTooltip();
      }

      this.repaint();
   }

   /**
    * Toggles the pedNav carousel: leaves it when open, otherwise opens it through componentNames.
    */
   private void toggleDashboard() {
      if(this.pedNavPanel.isOpen()) {
         this.pedNavPanel.leave(false);
      } else {
         this.pedNavPanel.componentNames();
      }

   }

   /**
    * Acts only while a route is being navigated, and restores the tooltip before the base class
    * closes the route.
    */
   protected final void closeRoute() {
      if(this.navigating) {
         this.resumeTooltip();
         super.closeRoute();
      }

   }

   /**
    * The instruction panel under the map, or none (null). A screen not shown yet opens it in
    * onResume: a curtain opened off screen keeps its slide, and with it the keys, forever.
    */
   private void setBottomPanel(ComponentContainer panel) {
      if(panel != null) {
         this.getScrollable(true).setContent(panel);
         if(ScreenManager.getCurrentScreen() == this) {
            this.getScrollable(true).open();
         }
      } else if(this.getScrollable(false) != null) {
         this.getScrollable(false).close(true);
      }
   }

   /** Moves the map to the position (nothing without one). */
   private void centerOn(PositionFix position) {
      if(position != null) {
         // The own position the map draws (its saved fix) moves with it.
         this.game.getLocationStore(true);
         this.game.runMapAction(new MapAction(new Place(position), (byte)2));
      }
   }

   /** The time of the latest fix in seconds, 0 without one. */
   private int positionTime() {
      // Example: a fix timestamp of 123456 ms gives 123 seconds.
      PositionFix fix = this.game.navigationEngine.getLastFix();
      return fix == null ? 0 : (int)(fix.timestamp / 1000L);
   }

   /** Shows the packed point (the next manoeuvre, or the chosen step) on the map. */
   private void setHighlightPoint(long packed) {
      // Steps without a point carry Long.MIN_VALUE.
      if(packed != Long.MIN_VALUE) {
         this.game.showPlace(placeAt(packed), (byte)1);
      }
   }

   /**
    * Builds a place of type 11 from a packed point. updateInfoBubble and setHighlightPoint use it
    * to move the map.
    */
   private static Place placeAt(long packed) {
      Place place = new Place((byte)11);
      // The step's point is in world pixels; unpacking gives its latitude and longitude.
      place.packedLocation = packed;
      place.unpackLocation();
      return place;
   }
}
