/*
 * Lists the route places carried by a packet as curtain menu rows over the map, with the map panel
 * following the selected route. setData stores the center, packet and filter mode, clears the
 * packed flag and starts the screen. Each onResume rebuilds the rows through refreshList and hides
 * map drawing until onHide. A "more" row raises command 77784, which onAction turns into a refresh
 * with mode 2.
 */
package inca.app.gui.screens.cells;

import inca.app.MainApp;
import inca.app.gui.map.MapCanvas;
import inca.app.gui.screens.BaseMapScreen;
import inca.protocol.PacketData;
import app.place.Place;
import app.map.util.StringPool;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.curtain.Curtain;
import app.curtain.CurtainMenu;
import app.core.BaseImage;
import app.core.Command2;
import app.core.event.ActionEvent;
import app.core.event.SelectionListener;

import java.util.Vector;

public final class RouteListScreen extends BaseMapScreen implements SelectionListener {

  /**
   * Its subMessages array is read on every refresh, so setData must run before the screen resumes.
   */
  private PacketData routes;
  private byte mode = 1;
  /**
   * Cleared by every setData, so each new packet's places are packed once.
   */
  private boolean loaded = false;
  /**
   * Center place handed to filterPlaces.
   */
  private Place selected = null;
  /**
   * Height of the last route icon seen; half of it lifts the selected place above the curtain in
   * both refreshList and onSelectionChange.
   */
  private int headerHeight = 0;

  public RouteListScreen(MainApp app) {
    super(app, 147, (byte) 0);

    this.panel.setDirection((byte) 1, false);
    this.panel.mode = (byte) 3;

    this.setCaption(StringPool.getString(8));
    this.setCommand(AppScreen.helpCommand);

    this.addItem(new Command2(StringPool.getString(68), 77778));
    this.addItem(AppScreen.spaceCommand);
    this.addItem(new Command2(StringPool.getString(18), 2553));
    this.addItem(new Command2(StringPool.getString(20), 2554));
    this.addItem(AppScreen.spaceCommand);
    this.addItem(new Command2(StringPool.getString(19), 2555));
    this.addItem(this.app.yesCommand);

    this.overlay = new CurtainMenu(this);
    this.overlay.setExpanded(true);
    this.overlay.addListener((SelectionListener) this);
    this.getScrollable(true).setContent(this.overlay);
    this.setListEnabled(false);

    this.setBackgroundColor(0xB2000000);

    this.mapStyle = 14;
  }

  public final void onResume() {
    super.onResume();

    this.overlay.setExpanded(true);

    // The rows are rebuilt before map drawing is hidden; onHide restores drawing.
    refreshList(mode);

    MapCanvas.drawHidden = true;
  }

  public final void onHide() {
    this.overlay.setExpanded(false);

    MapCanvas.drawHidden = false;

    super.onHide();
  }

  public final void onAction(ActionEvent event) {
    super.onAction(event);
    if (event.isConsumed()) {
      return;
    }

    switch (event.getCommand().getId()) {

      case 77778: {
        if (this.getScrollable(false) != null) {
          this.getScrollable(false).cancelAnimation();
        }

        // Pops back to screen 112, or creates and starts it when it is not on the stack.
        if (!ScreenManager.popToScreen(112, true)) {
          app.createScreen(112).onStart();
        }

        break;
      }

      case 77784: {
        this.panel.refresh();
        refreshList((byte) 2);
        break;
      }

      // Unhandled ids return here without being consumed.
      default: {
        return;
      }

    }

    event.consume();
  }

  public final void setData(Place center, PacketData origins, byte mode) {
    this.selected = center;
    this.routes = origins;
    this.mode = mode;
    this.loaded = false;

    super.onStart();
  }

  private void refreshList(byte mode) {
    Place[] routes = this.routes.subMessages;
    final int length = routes.length;
    // Places are packed only on the first refresh after setData.
    if (!loaded) {
      for (int i = 0; i < length; i++) {
        Place address = routes[i];
        address.packLocation();
      }

      loaded = true;
    }

    final int topOffset = this.getHeader(true).getHeight();
    this.panel.setViewport(topOffset, Curtain.DEFAULT_HEIGHT, 0, 0);

    Vector filtered = app.filterPlaces(selected, routes, mode);

    this.overlay.onBack2();

    // With no matches no rows are added, not even a "more" row, so the panel is not attached to
    // any place.
    int count = filtered.size();
    if (count != 0) {
      for (int i = 0; i < count; i++) {
        Place address = (Place) filtered.elementAt(i);

        // Route rows carry the whole packet as well as their place.
        final ItemActionHandler item = new ItemActionHandler(address.getDisplayName(), 77782, app, address, (byte) 6, this.routes);
        overlay.addItem(item);
      }

      if (count < length) {
        overlay.addItem(new Command2(StringPool.getString(71), 77784));
      }
    }

    this.getScrollable(true).show();
    // Always starts on the first row; no earlier selection is kept.
    this.overlay.selectItem(0, false);

    Object selection = this.overlay.getSelectedItem();
    if (selection instanceof ItemActionHandler) {
      ItemActionHandler action = (ItemActionHandler) selection;

      this.panel.attachHandler(action.place);

      BaseImage icon = action.place.getIcon((byte) 2);
      if (icon != null) {
        // headerHeight keeps the last icon height seen. It is reused by onSelectionChange.
        headerHeight = icon.getHeight();
      }

      // Example: a curtain 120 high and a 32-pixel icon give a viewport height of 136 and an
      // anchor offset of 16.
      this.panel.setViewport(topOffset, this.getScrollable(true).getHeight() + headerHeight / 2, 0, 0);
      this.panel.attachHandlerAt(((ItemActionHandler) selection).place, 0, headerHeight / 2);
    }
  }

  public final void onSelectionChange(int id, int itemIndex) {
    Object item = this.overlay.getSelectedItem();

    if (item instanceof ItemActionHandler) {
      ItemActionHandler selected = (ItemActionHandler) this.overlay.getSelectedItem();

      Place target = selected.place;

      this.panel.attachHandler(target);
      this.panel.attachHandlerAt(target, 0, headerHeight / 2);

      refreshOverlay();
    }
  }
}
