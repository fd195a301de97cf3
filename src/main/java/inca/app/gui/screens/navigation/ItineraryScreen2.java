/*
 * Lists the itinerary entries of a RouteState's updater list, drawn by an ItineraryCellRenderer in
 * day colors through an ItemCache. showRoutes must run before the screen resumes or hides, because
 * onResume, onHide and onDestroy all use the routeData it stores. While the screen is shown it
 * listens to selection changes on that list. Two menu commands forward fixed ids to
 * SmsMessage.handleCommand.
 */
package inca.app.gui.screens.navigation;

import app.core.Command2;
import app.core.ComponentContainer;
import app.core.event.ActionEvent;
import app.core.event.SelectionListener;
import app.core.layout.FlowLayout;
import app.core.list.RouteList;
import app.core.config.ResourceConfig;
import app.screen.AppScreen;
import app.textfield.ItemCache;
import app.textfield.SelectableList;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.positioning.RouteState;
import app.core2.SmsMessage;
import app.map.util.StringPool;
import app.net.HttpLink;

public final class ItineraryScreen2 extends BaseScreen implements SelectionListener {
   private RouteList routeData;
   private SelectableList itineraryList = new SelectableList();

   public ItineraryScreen2(MainApp app) {
      super(app, 144);
      HttpLink.loadSelection("ItScreenList", this.itineraryList);
      this.itineraryList.setPadding(0);
      HttpLink.loadSelection("ItScreenContentPane", this.getBodyPanel());
      this.setHeader(this.createHeaderLabel(StringPool.getString(60)));
      this.setCommand(AppScreen.helpCommand);
      this.addItem(new Command2(StringPool.getString(18), 1001));
      this.addItem(new Command2(StringPool.getString(20), 1002));
      this.addItem(AppScreen.spaceCommand);
      this.addItem(this.game.yesCommand);
      ComponentContainer bodyPanel;
      (bodyPanel = this.getBodyPanel()).setLayout(new FlowLayout());
      HttpLink.loadSelection("ItScreenContentPane", bodyPanel);
      bodyPanel.addConstrained("Center", this.itineraryList);
      bodyPanel.setScrollable(false);
      bodyPanel.setFocusable(true);
   }

   public final void showRoutes(RouteState routeState) {
      // The day background key is used whatever the mode, which matches the renderer below being
      // built with dayMode true.
      int backgroundColor = ResourceConfig.getInstance().getColor("ItineraryCell.day.bg");
      this.getBodyPanel().getStyle().setBackground(backgroundColor);
      this.itineraryList.getStyle().setBackground(backgroundColor);
      this.routeData = routeState.updater;
      ItineraryCellRenderer renderer = new ItineraryCellRenderer(this.game, true);
      // The cache builds list cells from routeData with the renderer, and the same routeData is
      // the list's model.
      ItemCache itemCache = new ItemCache(this.routeData, renderer);
      this.itineraryList.setModel(this.routeData);
      this.itineraryList.setDataSource(itemCache);
      this.onStart();
   }

   public final void onResume() {
      this.itineraryList.setModel(this.routeData);
      // Each resume selects the first entry again.
      this.itineraryList.setSelection(0, true);
      // The listener added here is removed in onHide, so each resume and hide pair leaves exactly
      // one registration.
      this.routeData.addSelectionListener(this);
      super.onResume();
   }

   public final void onHide() {
      this.routeData.removeSelectionListener(this);
      super.onHide();
   }

   /**
    * The model is emptied on pause and restored from routeData on resume and on destroy, the same as in
    * TrafficScreen.
    */
   public final void onPause() {
      RouteList emptyList = new RouteList();
      this.itineraryList.setModel(emptyList);
      super.onPause();
   }

   public final void onDestroy() {
      this.itineraryList.setModel(this.routeData);
      super.onDestroy();
   }

   /**
    * Only ids 1001 and 1002 are consumed. Any other id returns early, unconsumed, so it stays
    * available to other handlers.
    */
   public final void onAction(ActionEvent event) {
      switch (event.getCommand().getId()) {
         case 1001:
            SmsMessage.handleCommand(this.game, 1670);
            break;
         case 1002:
            SmsMessage.handleCommand(this.game, 1672);
            break;
         default:
            return;
      }

      event.consume();
   }

   /**
    * When the selection stays on index 0, item 0 of the current model is written back to itself.
    * No other selection change does anything.
    */
   public final void onSelectionChange(int oldIndex, int newIndex) {
      if (oldIndex == 0 && newIndex == 0) {
         ((RouteList)this.itineraryList.getModel()).setItemAt(0, this.itineraryList.getModel().getItemAt(0));
      }

   }
}
