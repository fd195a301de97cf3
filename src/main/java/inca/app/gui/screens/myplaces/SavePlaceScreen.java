/*
 * Lets the user name a place and save it to My Places on a map view. editPlace must run first: it
 * stores the place, remembers the current location, zoom level and search state, moves the map to
 * the place and starts the screen, because onResume, onAdd and the save command all dereference
 * place. The save command (1001) writes the chosen name and current zoom into the place, files it
 * under record type 60 and shows a timed wait dialog. When that dialog reports back through
 * onLayout, the earlier map view is restored and the screen is popped; Cancel (1002) restores and
 * pops at once.
 */
package inca.app.gui.screens.myplaces;

import app.net.HttpLink;
import app.core.Command2;
import app.core.ComponentContainer;
import app.core.event.ActionEvent;
import app.core.layout.BoxLayout;
import app.core.layout.FlowLayout;
import app.curtain.Curtain;
import app.map.util.StringPool;
import app.place.Place;
import app.screen.Alert;
import app.screen.DialogContainer;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.textfield.AnimatedItem;
import app.textfield.AutoCompleteTextField;
import app.textfield.CompletionList;
import app.textfield.TextArea;
import app.textfield.WaitSprite;
import app.ui.callback.LayoutCallback;
import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import inca.app.gui.screens.BaseMapScreen;
import inca.app.resource.ResourceManager;
import inca.protocol.PacketData;
import inca.protocol.PacketHandler;
import app.core.resource.Resource;

/**
 * "SavePlaceScreen" is a map screen where the user names a place and saves it to My Places.
 */

public final class SavePlaceScreen extends BaseMapScreen implements LayoutCallback {

   /**
    * Name field.
    */
   private AutoCompleteTextField nameField;

   /**
    * Header label; onResume switches its text to string 111 when the place is a favorite.
    */
   private AnimatedItem locationField;

   private Place place;

   /**
    * Selects the change code sent on save: 1 when true, 2 otherwise.
    */
   private boolean isFavorite;

   /**
    * Non-null only while the saving dialog is up; onLayout compares against it to recognise that
    * dialog.
    */
   private Alert saveDialog;

   // State restored when the screen closes.

   /**
    * Location shown before this screen was opened.
    */
   private Place previousScreen;

   /**
    * Search state and zoom level from before editPlace, handed back to showMapAction by
    * restoreScreen together with previousScreen.
    */
   private byte previousMode;

   private int previousIndex;

   public SavePlaceScreen(MainApp game) {
      super(game, 115);
      tooltipsEnabled = false;

      mapComponent.setDirection((byte) 1, false);
      mapComponent.mode = 0;

      nameField = new AutoCompleteTextField(StringPool.getString(113));

      setCommand(new Command2(StringPool.getString(0), 1002));
      addCommand(new Command2(StringPool.getString(597), 1001));
      game.addInputModeOption(nameField, this, 0, true);

      addItem(AppScreen.spaceCommand);
      addItem(new Command2(StringPool.getString(18), 2553));
      addItem(new Command2(StringPool.getString(20), 2554));
      addItem(AppScreen.spaceCommand);
      addItem(new Command2(StringPool.getString(19), 2555));
      addItem(game.yesCommand);

      floatingTitleMode = true;

      ComponentContainer cc = new ComponentContainer(new BoxLayout(2));
      HttpLink.loadSelection("SaveLocationCont", cc);

      locationField = new AnimatedItem(StringPool.getString(112));
      HttpLink.loadSelection("SaveLocationName", locationField);

      cc.addComponent(locationField);
      cc.addComponent(nameField);

      Curtain scroller = getScrollable(true);

      scroller.setContent(cc);
      scroller.setEntry(nameField);

      // The name field is its own hover, press, release and focus listener: the toolkit delivers
      // those events to the focused component itself.

      listEnabled = false;

      setBackgroundColor(-1308622848);
      mapStyle = -1;
   }

   public final void onAction(ActionEvent event) {
      super.onAction(event);
      if (event.isConsumed()) {
         return;
      }

      switch (event.getCommand().getId()) {
         case 1002:
            restoreScreen();
            AppScreen.setInputEnabled(true);
            ScreenManager.popScreen(true);
            break;
         case 1001:
            SavePlaceScreen self = this;
            // The report is queued before the name is checked, so it goes out even when the save
            // is then rejected.
            PacketHandler.getInstance().queueReport(self.place, PacketData.SAVE_PLACE, null);

            String finalName, altName;
            // The trimmed text is the name unless it is empty or still the hint text (string 113);
            // then a synced place falls back to its display name and any other place gets null.
            // Example: "  Home " saves as "Home"; a blank field on an unsynced place shows error
            // string 114.
            if ((altName = (finalName = self.nameField.getText()).trim()) == null || altName.length() == 0 || altName
                  .equals(StringPool.getString(113))) {
               // A synced place falls back to its own title.
               altName = self.place.synced ? self.place.getDisplayName() : null;
            }

            if (altName != null && altName.length() != 0) {
               Place place = self.place;
               // The name is stored as the street number, the first field MyPlacesScreen's search
               // matches against.
               place.setStreetNumber(altName);
               place.setZoomLevel(self.game.getZoomLevel());
               self.game.locationRepository.applyItem(place, (byte) 60);
               self.game.locationRepository.dispatchChange(place, self.isFavorite
                     ? (byte) 1 : (byte) 2);

               // Show saving message.
               ComponentContainer cc = new ComponentContainer(new FlowLayout());

               TextArea dialogText = new TextArea(StringPool.getString(155));
               HttpLink.loadSelection("SavingLocationLabel", dialogText);
               dialogText.setMaxWidth(2);
               dialogText.setAlignment(6);

               // The dialog has no commands; this screen is added as its listener so onLayout can
               // finish the save.
               self.saveDialog = new Alert(cc, null, null);

               self.saveDialog.addDialogListener((LayoutCallback) self);
               cc.addConstrained("Center", dialogText);
               cc.getStyle().setAlignment(0);
               WaitSprite waitImage = new WaitSprite(0);
               cc.addConstrained("North", waitImage);
               waitImage.setAnimated(true);
               self.saveDialog.setTimeout(2000);
               self.saveDialog.onRefresh();
               waitImage.start(true);
            } else {
               Alert.createSimple(StringPool.getString(114), false);
            }
            break;
         default:
            return;
      }
      event.consume();
   }

   /**
    * Swallows Fire while the name field is active.
    */
   public final boolean handleKeyPressed(int key) {
      // Fire is swallowed while typing in the name field so it does not reach the base map
      // screen's key handling.
      if (key == AppScreen.keyFire && nameField.isActive()) {
         return true;
      }
      return super.handleKeyPressed(key);
   }

   public final boolean handleKeyReleased(int key) {
      // Key releases are never handled here.
      return false;
   }

   public final void onResume() {
      super.onResume();

      if (isFavorite) {
         locationField.setText(StringPool.getString(111));
      }
      // The name, completion list and map target are set only when the place has a display name;
      // showItem and opening the scroller run either way.
      if (place.getDisplayName() != null) {
         nameField.setText(place.getDisplayName());
         nameField.takeFocus();

         resetNavigation();

         // Set the place data for the screen.
         showTarget(place);
      }
      game.locationRepository.showItem(place, true);

      getScrollable(true).open();
   }

   private void resetNavigation() {
      // Places of category 15 get a completion list for the name field.
      if (place.category == 15) {
         // Completion words come from the "default" word set of the resource manager's animations.
         CompletionList compList = new CompletionList(ResourceManager.getInstance().getAnimations().getWords(
               "default"));

         nameField.updateSuggestionSource(compList);
      }
   }


   public final void onAdd(Place item) {
      // Updates are matched by class name rather than by identity; a null item is ignored.
      if (item != null && place.getClassName().equals(item.getClassName())) {
         showTarget(item);
         resetNavigation();
      }
   }

   /**
    * Shows a place on the map so that it can be named and saved.
    */
   public final void editPlace(boolean isFavorite, Place place) {
      this.isFavorite = isFavorite;

      this.place = place;

      // A place whose class name is already listed under record type 60 is treated as a favorite
      // whatever the caller passed.
      if (game.locationRepository.listFor((byte) 60).contains(place.getClassName())) {
         // Already in My Places.
         this.isFavorite = true;
      }

      previousScreen = game.getCurrentLocation();
      previousIndex = game.getZoomLevel();
      previousMode = game.getSearchState();

      // A zoom level of -1 means none was stored; the map then opens at level 3.
      int zoomLevel = place.getZoomLevel();
      if (zoomLevel == -1) {
         zoomLevel = 3;
      }

      game.runMapAction(new MapAction(place, (byte) 1, zoomLevel, true));
      super.onStart();
   }

   /**
    * The name CommandHandler and ApiActionHandler use for editPlace.
    */
   public final void showPlace(boolean isFavorite, Place place) {
      editPlace(isFavorite, place);
   }

   private void restoreScreen() {
      game.showMapAction(new MapAction(previousScreen, previousIndex, previousMode), true);
   }

   public final void onLayout(DialogContainer alert, Command2 cmd) {
      // Only the saving dialog is handled; removing the listener and clearing the field keep a
      // second callback from restoring or popping again.
      if (alert == saveDialog) {
         restoreScreen();
         saveDialog.removeDialogListener(this);
         saveDialog = null;
         // Pop current screen.
         ScreenManager.popScreen(true);
      }
   }
}
