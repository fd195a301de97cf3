package inca.app.gui.screens.myplaces;

import app.net.HttpLink;
import app.core.Command2;
import app.core.ComponentContainer;
import app.core.event.ActionEvent;
import app.core.layout.FlowLayout;
import app.core.list.RouteList;
import app.core.resource.Alignment;
import app.map.util.StringPool;
import app.core2.SmsMessage;
import app.place.Place;
import app.screen.Alert;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.textfield.AnimatedItem;
import app.textfield.AutoCompleteTextField;
import app.textfield.SelectableList;
import app.textfield.TextArea;
import app.textfield.WaitSprite;
import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import inca.app.gui.screens.BaseScreen;
import inca.app.gui.screens.cells.ToggleLabel;
import inca.app.gui.screens.details.DetailsScreen;
import inca.app.gui.screens.map2.DestinationScreen;
import inca.app.listener.Preparable;
import inca.app.settings.AppSettings;
import inca.app.settings.ItemStore;
import java.util.Vector;
import app.core.resource.Resource;

/**
 * "MyPlacesScreen" lists the saved places, with filters by record type and a search box.
 */
public final class MyPlacesScreen extends BaseScreen implements Preparable {

   /**
    * Search text field shown in the header.
    */
   private AutoCompleteTextField searchBox;

   /**
    * List of the places shown.
    */
   private SelectableList placesList;

   /**
    * Container holding the places list.
    */
   private ComponentContainer listContainer;

   /**
    * Currently selected filter (0 shows all places).
    */
   private byte filterMode;

   /**
    * List of locations tied to MyPlacesScreen
    */
   private Place[] places;

   /**
    * Number of valid entries in places.
    */
   private int placeCount;

   /**
    * The sort panel toggle label.
    */
   private ToggleLabel sortPanel;

   /**
    * Command used for loading the map.
    */
   private Command2 actionButton;

   /**
    * True when there is no place to show.
    */
   private boolean noPlaces;

   /**
    * Wait dialog shown while the places are not yet updated.
    */
   private Alert confirmDialog;

   /**
    * Specifies if a full list refresh is needed or not.
    */
   private boolean needsRefresh;

   /**
    * Restores the previous selected in the My Places list.
    */
   private Object savedSelection;

   /**
    * If we have valid user data or not.
    */
   private boolean offline;

   /**
    * Text the list was last filtered with.
    */
   private String lastFilter = "";

   /**
    * Cell renderer and listener of the places list.
    */
   private ContactListCell placesHandler;

   /**
    * Returns the fixed name "MyPlacesScreen" for this screen.
    */
   protected final String menuName() {
      return "MyPlacesScreen";
   }

   public MyPlacesScreen(MainApp game) {
      super(game, 152);

      needsRefresh = false;
      savedSelection = null;

      // A lastLoginTime of -1 marks the user as offline. The offline branch builds no search box
      // or list, so every method that touches them first checks offline.
      offline = AppSettings.lastLoginTime == -1L;
      if (offline) {
         showMessage(StringPool.getString(604));

         // Only help menu when offline.
         setCommand(AppScreen.helpCommand);

         // Change title.
         setHeader(createHeaderLabel(StringPool.getString(135)));
      } else {
         // The search box is a NumberInputField tied to this screen, so it must be created before
         // it is placed in the header.
         NumberInputField mpc = new NumberInputField(this);
         mpc.setEditable(true);
         mpc.setMaxLength(700);
         mpc.setFocusable(true);
         searchBox = mpc;

         // Header text
         AnimatedItem header = new AnimatedItem(StringPool.getString(135));
         header.setAlignment(4);
         HttpLink.loadSelection("ChangeCountryHeader", header);

         ComponentContainer cc = new ComponentContainer(new FlowLayout());
         HttpLink.loadSelection("SearchHeader", cc);
         cc.addConstrained("North", header);
         cc.addConstrained("Center", searchBox);

         setHeader(cc);
         searchBox.setText("");

         placesList = new SelectableList();
         placesList.setFocusable(true);
         HttpLink.loadSelection("MyPlacesList", placesList);
         placesHandler = new ContactListCell(placesList);
         placesList.setSelectionListener(placesHandler);
         placesList.setAnimator(placesHandler);
         // The cell draws the rows (name, details, the saved/recent/received icon).
         placesList.setDataSource(placesHandler);
         placesList.setSpacing(0);

         placesList.setFocusable(false);
         // The top and bottom padding of the list equal the heights of the cell's selected top and
         // bottom images.
         placesList.getStyle().setPadding(
               placesHandler.selectedTopImage.getHeight(),
               placesHandler.selectedBottomImage.getHeight(), 0, 0);

         // Place list inside of container, so we have scroll bars for listbox.
         listContainer = new ComponentContainer(new FlowLayout());
         listContainer.setScrollable(false);
         listContainer.setOpaque(false);
         listContainer.addConstrained("Center", placesList);

         // The body starts as the list container. refreshPlaces and showMessage may replace it
         // later.
         setBody(listContainer);
      }

      if (isFloating()) {
         getStyle().setBorder(game.getHistoryView());
      }
   }

   /**
    * Loads the placesList of places based on the currently selected filter or search options.
    */
   private void refreshPlaces() {
      // The soft label is cleared before the search box is set again.
      setSoftLabel(null);

      setSoftLabel(searchBox);

      getStyle().setBorder((Alignment) null);
      // Filter 0 collects record types 62, 60 and 64. Filter 1 is the inbox of type 60. Filter 2
      // is only type 62, and filter 3 is only type 64. Any other value yields an empty array, so
      // places is never null after this switch.
      switch (filterMode) {
         case 0:
            byte[] trips = {62, 60, 64};
            places = game.locationRepository.collectItems(trips);
            break;
         case 1:
            places = game.locationRepository.collectInbox((byte) 60);
            break;
         case 2:
            byte[] selected = {62};
            places = game.locationRepository.collectItems(selected);
            break;
         case 3:
            byte[] secTrip = {64};
            places = game.locationRepository.collectItems(secTrip);
            break;
         default:
            places = new Place[0];
            break;
      }

      placeCount = places.length;
      noPlaces = placeCount <= 0;
      // When no places are found the old list model is kept. Only the message and the menu change.
      if (!noPlaces) {
         placesList.setModel(new RouteList(places));
         placesList.getModel().addSelectionListener(placesHandler);
      }
      buildMenu(!noPlaces);
   }

   /**
    * @param hasList if the currently selected list should be visible
    */
   private void buildMenu(boolean hasList) {
      clearAllItems();
      searchBox.detachListeners();
      setCommand(AppScreen.helpCommand);

      int index;
      if (hasList) {
         // Show the load map command if there items in the active list.
         if (actionButton == null) {
            actionButton = new Command2(StringPool.getString(8), 1009);
         }
         addCommand(actionButton);
         addItem(new Command2(StringPool.getString(42), 1002));
         if (sortPanel == null) {
            sortPanel = new ToggleLabel(StringPool.getString(89), StringPool.getString(110), true, 1001);
         }
         addItem(sortPanel);
         addItem(new Command2(StringPool.getString(40), 1013));
         addItem(new Command2(StringPool.getString(90), 1003));
         addItem(AppScreen.spaceCommand);
         index = 9;
      } else {
         // noPlaces is set here as well, so applyFilter can tell that the list was replaced by a
         // message and restore the list when matches come back.
         noPlaces = true;
         String query = searchBox.getText();

         // The "no places" text 139 appears only for the unfiltered view with an empty search. Any
         // filter or search text shows 137 instead.
         if (filterMode == 0 && (query == null || query.length() <= 0)) {
            showMessage(StringPool.getString(139));
         } else {
            // Nothing matches the current filter or search.
            showMessage(StringPool.getString(137));
         }
         index = 4;
      }

      // The command for the filter already active is left out, so three of the four filter
      // commands always appear.
      if (filterMode != 0) {
         addItem(new Command2(StringPool.getString(88), 1007));
      }

      if (filterMode != 1) {
         addItem(new Command2(StringPool.getString(85), 1004));
      }

      if (filterMode != 2) {
         addItem(new Command2(StringPool.getString(86), 1005));
      }

      if (filterMode != 3) {
         addItem(new Command2(StringPool.getString(87), 1006));
      }

      addItem(AppScreen.spaceCommand);
      // Full screen mode adds a second spacer before the last commands.
      if (AppScreen.fullScreen) {
         addItem(AppScreen.spaceCommand);
      }
      addItem(new Command2(StringPool.getString(19), 1008));
      addItem(game.yesCommand);

      // The index is 9 when the list commands were added and 4 otherwise.
      game.addInputModeOption(searchBox, this, index, false);
   }

   public final void onPause() {
      // Clearing savedSelection here means onResume restores only a selection saved after this
      // pause.
      savedSelection = null;
      super.onPause();
   }

   public final void onHide() {
      if (placesHandler != null) {
         placesHandler.reset();
      }

      super.onHide();
   }

   public final void onShow(byte mode) {
      // Every show starts with the unfiltered view.
      filterMode = 0;

      if (!offline) {
         refreshPlaces();
      }
      super.onStart();
   }

   public final void onResume() {
      super.onResume();

      // Only refresh data when coming back from a menu and when the data has been updated.
      if (game.locationRepository.updated && needsRefresh && !offline) {
         refreshPlaces();
         if (savedSelection != null) {
            // Restore the previously selected element of the list.
            placesList.setSelectedItem(savedSelection);
            // Applies the selection again at the index that setSelectedItem found.
            placesList.setSelection(placesList.getSelectedIndex(), true);
            savedSelection = null;
         }
      }
      needsRefresh = false;
   }

   public final void onCreate() {
      super.onCreate();

      // While the repository is not updated, a wait dialog with an OK command (1012) is shown. The
      // screen also registers as view listener, and prepare later dismisses the dialog and
      // rebuilds the list.
      if (!offline && !game.locationRepository.updated) {
         ComponentContainer cc1 = new ComponentContainer(new FlowLayout());
         cc1.getStyle().setAlignment(0);

         TextArea dialogText = new TextArea(StringPool.getString(136), 4);
         dialogText.invalidateLayout(false);
         HttpLink.loadSelection("TMDialogContent", dialogText);
         dialogText.setAlignment(2);
         dialogText.setWrap(true);
         dialogText.invalidateLayout(false);
         cc1.addConstrained("North", dialogText);

         WaitSprite waitImage = new WaitSprite(0);
         cc1.addConstrained("South", waitImage);

         confirmDialog = new Alert(cc1, null, new Command2(StringPool.getString(0), 1012));
         confirmDialog.onRefresh();
         waitImage.start(true);

         // Its OK comes to this screen, the dialog's action target.
         game.locationRepository.setViewListener(this);
      }
   }

   /**
    * Controls whether to activate the sort toggle menu item based on the selection.
    */
   public final void afterOpen() {
      super.afterOpen();

      if (offline) {
         return;
      }
      placesList.stopAnimation();
      if (placesList.getItemCount() > 0) {
         // The toggle's expanded flag shows whether the selected place has record type 60. The
         // size check keeps getSelectedItem from being cast on an empty list.
         sortPanel.expanded = ((Place) placesList.getSelectedItem()).getRecordType() == 60;
      }
   }

   public final void onMenuChanged(int route) {
      super.onMenuChanged(route);
      if (!offline) {
         placesList.startAnimation();
      }
   }

   /**
    * Passes navigation keys to the places list and opens the delete confirmation on an empty search.
    */
   public final boolean handleKeyPressed(int key) {
      // Ignore input if we don't have user data.
      if (!offline && !isMenuFocused()) {
         // Keys are passed on only while the list has rows. Otherwise false lets the caller handle
         // them.
         if (placesList.getModel().size() > 0) {
            if (key == AppScreen.keyUp || key == AppScreen.keyDown || key == AppScreen.keyFire) {
               // Pass the key input to the selectable list.
               placesList.setFocus(true);
               placesList.handleKey(key);
               return true;
            } else if (key == AppScreen.alignLeft) {
               String s = searchBox.getText();
               if (s == null || s.length() <= 0) {
                  confirmDelete((Place) placesList.getSelectedItem());
                  return true;
               }
            }
         }
      }
      return false;
   }

   public final boolean handleKeyReleased(int key) {
      // Ignore input if we don't have user data.
      if (!offline && !isMenuFocused()) {
         if (placesList.getModel().size() > 0 && (key == AppScreen.keyUp || key == AppScreen.keyDown || key
               == AppScreen.keyFire)) {
            // Pass the key input to the selectable list.
            placesList.setFocus(true);
            placesList.scrollBy(key);
            return true;
         }
      }
      return false;
   }

   /**
    * Shows a message instead of the places list.
    */
   private void showMessage(String message) {
      ComponentContainer cc1 = new ComponentContainer(new FlowLayout());
      HttpLink.loadSelection("SearchScreenMsg", cc1);
      cc1.setOpaque(false);
      cc1.setScrollable(false);
      cc1.getStyle().setBgImage(null);

      TextArea noPlacesText = new TextArea(message);
      HttpLink.loadSelection("SearchScreenMsg", noPlacesText);
      noPlacesText.setAlignment(6);
      noPlacesText.setMaxLines(2);
      noPlacesText.setWrap(true);
      noPlacesText.setSelectable(false);
      noPlacesText.invalidateLayout(false);
      cc1.addConstrained("Center", noPlacesText);
      // The message container replaces the body. buildItemList or applyFilter put listContainer
      // back.
      setBody(cc1);
      if (getScrollable(false) != null) {
         getScrollable(false).cancelAnimation();
      }
   }

   public final void onAction(ActionEvent e) {
      if (offline) {
         return;
      }

      Place p = (Place) placesList.getSelectedItem();
      // A fire on a row comes from the list with no command: it selects the row (actionButton).
      switch (e.getSource() == placesList ? actionButton.getId() : e.getCommand().getId()) {
         case 1001:// Save
            if (p != null) {
               // Record type 60 counts as a favorite, and only non-favorites need a free slot.
               boolean isFavorite = p.getRecordType() == 60;
               boolean saveable = true;
               if (!isFavorite) {
                  // Limit the number of favorites.
                  int leftItems = game.locationRepository.freeSlots();
                  if (leftItems <= 0) {
                     // The number shown is 1 - leftItems: 0 free slots shows 1, and -2 shows 3.
                     Alert.createSimple(StringPool.getStringReplaced(153, "<num>", String.valueOf(1
                           - leftItems)), false);
                     saveable = false;
                  }
               }
               if (saveable) {
                  game.locationRepository.setSecondarySelection(p);
                  SavePlaceScreen sm = (SavePlaceScreen) game.createScreen(115);
                  sm.editPlace(isFavorite, p);
                  // Marks the list for a refresh on resume and saves the selection so onResume can
                  // restore it.
                  needsRefresh = true;
                  savedSelection = placesList.getSelectedItem();
               }
            }
            break;
         case 1002:// Edit/Info
            DetailsScreen ms = (DetailsScreen) game.createScreen(140);
            ms.onClose(p);
            break;
         case 1013:// Share
            ShareScreen shareScreen = (ShareScreen) game.createScreen(117);
            shareScreen.setPlace(p);
            break;
         case 1003:
            //Process deletion
            confirmDelete(p);
            // Set as soon as the confirmation opens, before the user answers it.
            needsRefresh = true;
            savedSelection = placesList.getSelectedItem();
            break;
         case 1004:
            filterMode = 1;
            buildItemList();
            break;
         case 1005:
            filterMode = 2;
            buildItemList();
            break;
         case 1006:
            filterMode = 3;
            buildItemList();
            break;
         case 1007:// Show all places.
            filterMode = 0;
            buildItemList();
            break;
         case 1008:
            SmsMessage.handleCommand(game, 1671);
            break;
         case 1009:// Load map
            Place pm = p;
            BaseScreen bm = this;
            if (pm != null) {
               int zoomLevel = pm.getZoomLevel();
               // A zoom level of -1 falls back to 3, the same default used by
               // SavePlaceScreen.editPlace.
               if (zoomLevel == -1) {
                  zoomLevel = 3;
               }

               bm.game.runMapAction(new MapAction(pm, (byte) 1, zoomLevel, true));
               // With no active overlay, all screens are popped and the destination screen opens.
               // Otherwise the place is shown in the overlay.
               if (bm.game.getActiveOverlay() == null) {
                  ScreenManager.popAll();
                  bm.game.locationRepository.setSecondarySelection(pm);
                  int icon = ItemStore.iconIndexFor(pm);
                  DestinationScreen ds = (DestinationScreen) bm.game.createScreen(116);
                  ds.showMessage(icon);
               } else {
                  // Only unsynced places are added as recent destinations.
                  if (!pm.synced) {
                     bm.game.addRecentDestination(pm);
                  }
                  bm.game.getActiveOverlay().onComplete(pm);
               }
            }
            break;
         case 1010:// Delete
            if (p != null) {
               // Update our backing data model.

               int selIndex = placesList.getSelectedIndex();

               String pointer = ((Place) placesList.getSelectedItem()).getClassName();
               placesList.getModel().removeItem(selIndex);
               // Only the first place with the same class name is removed. For example, with
               // placeCount 5 and a match at i=1, elements 2..4 move to 1..3 and placeCount
               // becomes 4. The last array slot keeps its old reference beyond placeCount.
               for (int i = 0; i < placeCount; ++i) {
                  // Avoid using pointer comparison.
                  if (places[i].getClassName().equals(pointer)) {
                     System.arraycopy(places, i + 1, places, i, placeCount - i - 1);
                     --placeCount;
                     break;
                  }
               }

               // If the model is empty, add the "no places" msg.
               if (placesList.getItemCount() <= 0) {
                  showMessage(StringPool.getString(137));
                  buildMenu(false);
               }
               // The repository is updated after the local list and array, using the class name
               // and record type of the deleted place.
               game.locationRepository.removeFromList(p.getClassName(), p.getRecordType());
               game.locationRepository.dispatchChange(p, (byte) 3);
            }
            break;
         case 1012:// confirmDialog Ok
            confirmDialog.hide();
            AppScreen.setInputEnabled(true);
            ScreenManager.popScreen(true);
            break;
         case 1011:// Delete cancelled
            break;
         default:
            // Unknown command ids leave the event unconsumed.
            return;
      }
      e.consume();
   }

   /**
    * Shows the delete confirm dialog for the selected place.
    */
   private void confirmDelete(Place p) {
      // A null place opens no dialog. Yes sends 1010 and No sends 1011 back to onAction.
      if (p != null) {
         Alert confirmDlg = new Alert(StringPool.getStringReplaced(138, "<name>", p
               .getDisplayName()), new Command2(StringPool.getString(26), 1010), new Command2(StringPool.getString(27), 1011));
         confirmDlg.attachToScreen();
      }
   }

   /**
    * Refreshes the model based on the last search.
    */
   public final void buildItemList() {
      if (!offline) {

         // refreshPlaces always assigns places again, and placeCount follows its length.
         places = null;

         refreshPlaces();

         // Force the filter to apply even if the text is the same.
         lastFilter = "";
         applyFilter();

         if (!noPlaces) {
            // Reattaches the list, which showMessage may have replaced.
            setBody(listContainer);
            placesList.setSelection(0, true);
         }
      }
   }

   /**
    * Applies the string from searchBox to the model's backing data model.
    */
   private void applyFilter() {
      String filter = searchBox.getText();
      if (filter == null) {
         filter = "";
      }

      //No need to apply the same filter more than once
      if (!lastFilter.equals(filter)) {
         lastFilter = filter;
         Vector matches = new Vector();
         // Matching is a case-insensitive substring test. An empty query matches every place
         // because indexOf("") is 0.
         String query = filter.toLowerCase();
         for (int i = 0; i < placeCount; i++) {
            // Searchable fields are joined with a '\u0081' separator.
            String text = places[i].getStreetNumber() + '\u0081';
            // Only record type 64 also searches its detail text.
            if (places[i].getRecordType() == 64) {
               text = text + places[i].getSecondDescription() + '\u0081';
            }
            // The name comes from the title, then the address, then the display name. An empty
            // display name is replaced by string 600.
            String name = places[i].getName();
            if (name == null) {
               name = places[i].getFirstDescription();
            }
            if (name == null && (name = places[i].getDisplayName()).equals("")) {
               name = StringPool.getString(600);
            }
            String searchText = (text + name).toLowerCase();
            if (searchText != null && searchText.indexOf(query) >= 0) {
               matches.addElement(places[i]);
            }
         }

         // The list model is always replaced by the matches, even when there are none.
         placesList.setModel(new RouteList(matches));
         placesList.getModel().addSelectionListener(placesHandler);

         if (matches.size() > 0) {
            if (noPlaces) {
               noPlaces = false;

               // Back to normal.
               buildMenu(true);
               setBody(listContainer);
            }
            placesList.setSelection(0, true);
         } else if (!noPlaces) {
            buildMenu(false);
         }
      }
   }

   public final void prepare() {
      // Acts only when onCreate built the wait dialog, that is, when the repository was not yet
      // updated at creation.
      if (confirmDialog != null && !offline) {
         confirmDialog.hide();
         buildItemList();
      }
   }

   /**
    * Re-applies the search filter of the given screen.
    */
   static void filterChanged(MyPlacesScreen screen) {
      // Lets code outside this class re-run the search filter, for example after the search text
      // changes.
      screen.applyFilter();
   }

}
