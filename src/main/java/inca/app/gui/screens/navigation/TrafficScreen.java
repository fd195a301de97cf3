/*
 * Lists the table of a RouteState's route graph, with cells made by a TrafficCellRenderer through
 * an ItemCache. showRoutes stores that table as routeData, and onResume and onDestroy put it back
 * as the list's model after a pause has emptied it. Two menu commands forward fixed ids to
 * SmsMessage.handleCommand.
 */
package inca.app.gui.screens.navigation;

import app.core.Command2;
import app.core.event.ActionEvent;
import app.core.layout.FlowLayout;
import app.core.list.RouteList;
import app.screen.AppScreen;
import app.textfield.ItemCache;
import app.textfield.SelectableList;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.positioning.RouteState;
import app.core2.SmsMessage;
import app.map.util.StringPool;
import app.net.HttpLink;

public final class TrafficScreen extends BaseScreen {
   private RouteList routeData;
   private SelectableList trafficList = new SelectableList();

   public TrafficScreen(MainApp app) {
      super(app, 148);
      this.trafficList.setPadding(0);
      HttpLink.loadSelection("TrafficList", this.trafficList);
      HttpLink.loadSelection("TrafficListContainer", this.getBodyPanel());
      this.setHeader(this.createHeaderLabel(StringPool.getString(224)));
      this.setCommand(AppScreen.helpCommand);
      this.addItem(new Command2(StringPool.getString(18), 1001));
      this.addItem(new Command2(StringPool.getString(20), 1002));
      this.addItem(AppScreen.spaceCommand);
      this.addItem(this.game.yesCommand);
      this.getBodyPanel().setLayout(new FlowLayout());
      // The list is added in the center of the body panel, which gets a FlowLayout and does not
      // scroll itself.
      this.addComponent("Center", this.trafficList);
      this.getBodyPanel().setScrollable(false);
   }

   public final void showRoutes(RouteState routeState) {
      // The list shows the graph's table, not the updater list that ItineraryScreen2 uses.
      this.routeData = routeState.graph.getTable();
      TrafficCellRenderer renderer = new TrafficCellRenderer();
      ItemCache itemCache = new ItemCache(this.routeData, renderer);
      this.trafficList.setModel(this.routeData);
      this.trafficList.setDataSource(itemCache);
      this.onStart();
   }

   public final void onResume() {
      // Before showRoutes has run there is no table, so a resume only resets the selection on the
      // current model.
      if (this.routeData != null) {
         this.trafficList.setModel(this.routeData);
      }
      // Each resume selects the first row again.
      this.trafficList.setSelection(0, true);
      super.onResume();
   }

   /**
    * While paused the list holds an empty model. onResume and onDestroy put routeData back.
    */
   public final void onPause() {
      RouteList emptyList = new RouteList();
      this.trafficList.setModel(emptyList);
      super.onPause();
   }

   public final void onDestroy() {
      this.trafficList.setModel(this.routeData);
      super.onDestroy();
   }

   /**
    * Only ids 1001 and 1002 are consumed. Any other id returns early, unconsumed.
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
}
