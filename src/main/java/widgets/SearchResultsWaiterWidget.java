/*
 * Runs a place search when the widget is chosen, and shows the outcome on a separate results
 * screen or dialog instead of displaying itself. isDisplayable saves the menu items, focus and
 * tooltip, puts a single cancel item and a locked progress tooltip in their place, and calls
 * sendSearchRequest. The request is built from the configured properties and a centre point, and
 * is submitted with this object as listener. Replies reach handleData or onMessage, and a cancel
 * reaches onAction; each of these paths calls restoreScreen. The cancelled flag makes replies that
 * arrive after a cancel do nothing.
 */
package widgets;

import app.core.Command2;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.Component;
import app.core.BaseImage;

import app.place.Place;
import app.core2.ItemListener;
import app.core2.Message;
import app.data.PositionFix;
import app.data.TwitterUtil;
import app.map.util.ImageLoader;
import app.map.util.StringPool;

import inca.app.MainApp;
import inca.app.gui.screens.cells.AddressListScreen;
import inca.app.model.Bundle;
import inca.app.model.InfoResponse;
import inca.app.model.ItemRequest;
import inca.app.model.Response;
import inca.app.settings.AppSettings;
import inca.positioning.Waypoint;

import app.screen.ActionItem;
import app.screen.DialogContainer;
import app.screen.MainMenu;
import app.screen.ScreenTooltip;
import app.screen.Widget;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SearchResultsWaiterWidget extends Widget implements CommandListener2, ItemListener {

  /**
   * Used both as the result count in the request and as the page limit of the results screen. It
   * starts at 10 and is replaced only by a positive NUM_OF_CURTAIN_RESULTS value.
   */
  private int curtainResultsCount;

  private MainApp app;

  /**
   * Filled by isDisplayable from the menu before it is cleared, and handed back together with
   * savedCommandCount by restoreScreen.
   */
  protected Object[] savedCommands;

  protected int savedCommandCount;

  private Place searchCenter;

  private Bundle searchResults;

  private ItemRequest searchRequest;

  /**
   * Reset at each isDisplayable and set by the cancel command. While it is true, handleData
   * ignores replies and onMessage shows no dialog.
   */
  protected boolean cancelled;

  /**
   * The whole property table from loadProperties; sendSearchRequest copies most of its entries
   * into every request.
   */
  private Hashtable params;

  private String description;

  private BaseImage icon;

  private BaseImage disabledIcon;

  private String imageName;

  private String noResultsStr;

  private String zoomToShowResultsStr;

  /**
   * Only the value "twitter" turns on the created_at rewrite in formatCreationDates.
   */
  private String locManipulationMode;

  protected ScreenTooltip savedPopup;

  protected Component savedFocus;

  public SearchResultsWaiterWidget()
  {
    super();

    this.curtainResultsCount = 10;

    this.app = null;

    this.savedCommands = null;

    this.savedCommandCount = 0;

    this.searchCenter = null;

    this.searchResults = null;

    this.searchRequest = null;

    this.cancelled = false;

    this.savedPopup = null;

    this.cancelled = false;

    this.noResultsStr = null;

    this.zoomToShowResultsStr = null;

    this.locManipulationMode = null;
  }

  /**
   * app and params are stored before the try block, so they stay set even when parsing fails. Any
   * exception, such as a non-numeric count or a non-String value, is printed and makes the result
   * false.
   */
  public final boolean loadProperties(Object obj, Hashtable paremetersDict) {
    this.app = (MainApp) obj;
    this.params = paremetersDict;

    boolean parsingSucceeded = true;
    try {
      this.description = (String) paremetersDict.get("DESC");
      this.imageName = (String) paremetersDict.get("IMAGE");
      this.noResultsStr = (String) paremetersDict.get("NO_RESULTS_STR");
      this.locManipulationMode = (String) paremetersDict.get("LOC_MANIPULATION_MODE");
      this.zoomToShowResultsStr = (String) paremetersDict.get("ZOOM_TO_SHOW_RESULTS_STR");

      String numOfResultsStr;
      // For example, "25" gives 25 results, while "0", "-3" or an empty string keep the current
      // count of 10.
      if (((numOfResultsStr = (String) paremetersDict.get("NUM_OF_CURTAIN_RESULTS")) != null)
          && (numOfResultsStr.length() > 0)) {
        int res;
        if ((res = Integer.valueOf(numOfResultsStr)) > 0) {
          this.curtainResultsCount = res;
        }
      }

      // Both file names come from IMAGE; for example, "search" gives search.png and
      // search_dis.png.
      this.icon = this.loadImage(new StringBuffer().append(this.imageName).append(".png").toString(), true);
      this.disabledIcon = this.loadImage(new StringBuffer().append(this.imageName).append("_dis.png").toString(), true);
    }
    catch (Exception e1) {
      e1.printStackTrace();
      parsingSucceeded = false;
    }
    return parsingSucceeded;
  }

  /**
   * Always returns false after starting the search. The order matters: the item count is read and
   * the items are saved before the menu is cleared, so restoreScreen can put back the same set.
   */
  public boolean isDisplayable() {
    this.cancelled = false;

    MainMenu appScreen = (MainMenu)this.screen;
    this.savedCommandCount = appScreen.optionsMenu.getItems().size();

    this.savedCommands = appScreen.saveItems();
    appScreen.clearAllItems();

    // Command id 1001 is recognized as "cancel" in onAction
    ActionItem cancelCommand = new ActionItem(StringPool.getString(25), 1001);
    cancelCommand.setListener(this);

    appScreen.addItem(cancelCommand);

    // The request goes out before the focus and tooltip are captured, so the values saved are the
    // ones in place before the progress popup replaces them.
    sendSearchRequest();

    this.savedFocus = this.screen.getFocused();

    this.savedPopup = this.screen.getTooltip();
    ScreenTooltip progressPopup = new ScreenTooltip(this.screen, StringPool.getString(449), null, true, 2, 0);
      progressPopup.lock(true);
    this.screen.setTooltip(progressPopup);

    this.screen.setFocused(progressPopup);

    return false;
  }

  /**
   * Undoes isDisplayable. It runs on results, message replies, errors and cancel, so it can run more
   * than once per request. The saved popup is cleared after being reshown so a second call does
   * not show it again.
   */
  private void restoreScreen()
  {
    // Without a screen there is nothing to restore, and the saved fields are left as they are.
    if (this.screen != null) {
      this.screen.hideTooltip();
      ((MainMenu) this.screen).clearAllItems();

      this.screen.setItems(this.savedCommands, this.savedCommandCount);

      if (this.savedPopup != null) {
        this.screen.setTooltip(this.savedPopup);
        this.savedPopup = null;
      }
      this.screen.setFocused(this.savedFocus);
    }
  }

  /**
   * Reports a zero size in both dimensions.
   */
  public final app.core.geom.Size computeLayoutSize()
  {
    return new app.core.geom.Size(0, 0);
  }

  /**
   * Builds a Place whose attributes hold the filtered properties, picks the centre, wraps both in
   * an ItemRequest and submits it. searchRequest is kept so onAction can cancel it, and
   * searchCenter is kept for the results screen.
   */
  public final void sendSearchRequest()
  {
    Place localTwitterRequest = new Place(true);

    Hashtable thisHashtable = localTwitterRequest.attributes;
    Enumeration enumder = this.params.keys();
    while (enumder.hasMoreElements()) {
      String currKey;
      // DESC, IMAGE, CLASS and ID are left out; every other property, pageID included, is copied
      // as is.
      if (!(currKey = (String)enumder.nextElement()).equals("DESC")) {
        if (!currKey.equals("IMAGE")) {
          if (!currKey.equals("CLASS")) {
            if (!currKey.equals("ID")) {
              thisHashtable.put(currKey, this.params.get(currKey));
            }
          }
        }
      }
    }

    String pageID = (String)this.params.get("pageID");

    // Put after the copy loop, so the description replaces any N property copied from params.
    localTwitterRequest.attributes.put("N", this.description);

    String bearerToken = "";
    // A GPS fix is used only when GPS is on and a fix at most 30 s old exists. Otherwise the
    // application's current location is the centre.
    this.searchCenter = null;
    PositionFix twitterConnection;
    if ((AppSettings.gpsAutoStart && AppSettings.gpsAllowed) &&
      ((twitterConnection = this.app.gpsReceiver.getRecentFix(30000, false)) != null)) {
      this.searchCenter = new Place(twitterConnection);
    }
    if (this.searchCenter == null)
      this.searchCenter = this.app.getCurrentLocation();

    String baseURLStr = AppSettings.serverUrl;

    // Four ints in the order latitude, latitude, longitude, longitude, all taken from the chosen
    // centre.
    int[] serversAttempts = { this.searchCenter.latitude, this.searchCenter.latitude, this.searchCenter.longitude, this.searchCenter.longitude };

    this.searchRequest = new ItemRequest(serversAttempts, this.searchCenter, baseURLStr, bearerToken, pageID, localTwitterRequest, this.curtainResultsCount, 0, (byte)0);

    // Registers this widget as listener, so the replies come back through handleData and
    // onMessage.
    MainApp.getPlatform().submit(this.searchRequest, this);
  }

  /**
   * Returns true on every path, including after a cancel and after an exception.
   */
  public boolean handleData(Message networkRequest, byte requestType, byte[] responseData) {
    if (this.cancelled) {
      return true;
    }
    try
    {
      // A type 38 reply is parsed into a new Bundle that replaces any earlier one; the screen
      // stays in its waiting state.
      if (requestType == 38) {
        this.searchResults = ((Bundle)Response.read(new DataInputStream(new ByteArrayInputStream(responseData)), null));
      }
      else if (requestType == 39) {
        // A type 39 reply is read into the search section of the bundle from the type 38 reply. If
        // no such bundle exists, the exception handler below restores the screen.
        Response.read(new DataInputStream(new ByteArrayInputStream(responseData)), this.searchResults.getSearchSection());

        Vector componentsVector = this.searchResults.getLayers();
        // The menu and focus are restored before the results screen or dialog opens, whether or
        // not there are layers.
        this.restoreScreen();
        if ((componentsVector != null) &&
          (!componentsVector.isEmpty()))
        {
          this.formatCreationDates(componentsVector);

          // Screen 136 must be an AddressListScreen, or the cast throws and the catch below only
          // restores the screen.
          AddressListScreen resultsScreen = (AddressListScreen)this.app.createScreen(136);
          // Called when either string is set, so the other one may be passed as null.
          if ((this.noResultsStr != null) || (this.zoomToShowResultsStr != null)) {
            resultsScreen.setTitles(this.zoomToShowResultsStr, this.noResultsStr);
          }
          resultsScreen.setPageLimit(this.curtainResultsCount);

          resultsScreen.setData(this.searchCenter, this.searchResults);
        }
        else {
          // A configured NO_RESULTS_STR takes precedence over the pool string.
          String errorMessage = this.noResultsStr != null ? this.noResultsStr : StringPool.getString(444);
          DialogContainer.createSimple(errorMessage, false);
        }
      }
      else if (requestType == 43) {
        Response response = Response.read(new DataInputStream(new ByteArrayInputStream(responseData)), null);

        // Any other Response type leaves the progress popup and cancel item in place.
        if ((response instanceof InfoResponse)) {
          this.restoreScreen();

          // When the message is null or empty, the screen is restored but no dialog appears.
          if ((((InfoResponse)response).message != null) && (((InfoResponse)response).message.length() > 0))
            DialogContainer.createSimple(((InfoResponse)response).message, false);
        }
      }
    } catch (Throwable e) {
      // Any parse, cast or null error ends the wait by restoring the screen, with no dialog.
      e.printStackTrace();
      this.restoreScreen();
    }
    return true;
  }

  /**
   * The screen is restored before the cancelled check, so a message that arrives after a cancel
   * only repeats the restore.
   */
  public final void onMessage(Message networkRequest, byte requestType, String resultStr) {
    this.restoreScreen();
    String errorStr = Waypoint.describeCode(requestType, null);
    if (this.cancelled) {
      System.out.println("user asked to cancel the search request");
      return;
    }
    DialogContainer.createSimple(errorStr, false);
  }

  public final void onFlagChanged(Message networkRequest, boolean hasPartialResponse) {
  }

  public final void onDone(Message networkRequest) {
  }

  /**
   * Commands with any id other than 1001 are not consumed and pass on unchanged.
   */
  public final void onAction(ActionEvent any) {
    Command2 thisCommand;
    if (((thisCommand = any.getCommand()) != null) && (thisCommand.getId() == 1001)) {
      // The request is cancelled and the flag is set before the restore, so a reply that still
      // arrives is ignored by handleData.
      MainApp.getPlatform().cancel(this.searchRequest, false);

      this.cancelled = true;
      any.consume();

      this.restoreScreen();

      this.screen.refresh();
    }
  }

  /**
   * Changes the Place attributes in place before they reach the results screen. Each element of
   * the vector must be a Place, or the cast fails.
   */
  private void formatCreationDates(Vector componentsVector) {
    if ((this.locManipulationMode != null) && (this.locManipulationMode.equals("twitter"))) {
      for (int compIdx = 0; compIdx < componentsVector.size(); compIdx++)
      {
        Place currComponent;
        Hashtable thisHashtable;
        // The formatted value overwrites the raw created_at, so running this twice on the same
        // bundle would format text that is already formatted.
        String timestampStr = TwitterUtil.formatRelativeTime((String)(thisHashtable = (currComponent = (Place)componentsVector.elementAt(compIdx)).attributes).get("created_at"));

        thisHashtable.put("created_at", timestampStr);
      }
    }
  }

  protected final BaseImage loadImage(String str, boolean dimmed)
  {
    return ImageLoader.loadImage(str, true);
  }

  public final int getAnchor()
  {
    return 0;
  }

  public final String componentName()
  {
    return this.description;
  }

  public final BaseImage getNormalImage()
  {
    return this.icon;
  }

  public final BaseImage getSelectedImage()
  {
    return this.disabledIcon;
  }

  public final Vector getItems()
  {
    // The selection images are looked up by the IMAGE property, the same base name as the icons.
    return Widget.loadSelectionImages(this, this.imageName);
  }

  public final String getLabel()
  {
    return null;
  }
}
