package widgets;

import app.core.Command2;
import a.b.a.b.a_2;
import app.core.c_2;
import app.core.BaseImage;

import common.base.geo.Placemark;
import common.base.net.NetworkListener;
import app.network.NetworkRequest;
import app.map.util.ImageLoader;
import common.base.res.Strings;
import common.base.util.ContentUtils;
import common.base.util.GpsFix;

import inca.app.AppController;
import inca.app.forms.MainForm;
import inca.app.gui.screens.results.ResultsScreen;
import inca.app.search.model.MessageResponse;
import inca.app.search.model.ProtocolObject;
import inca.app.search.model.SearchRequest;
import inca.app.search.model.SearchResultSet;
import inca.core.errors.ErrorStrings;

import lib.ui.core.ActionCommand;
import app.screen.AppScreen;
import lib.ui.core.Notifier;
import lib.ui.core.ProgressPopup;
import app.screen.Widget;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Sends a placemark search built from the init parameters and blocks the screen with a progress
 * popup and a cancel command until a reply arrives. It then hands the results to the results
 * screen or shows a message. Replies come in as request types 38, 39 and 43.
 */
public class SearchResultsWaiterWidget extends Widget implements a_2, NetworkListener {

  /**
   * Defaults to 10. Only a positive NUM_OF_CURTAIN_RESULTS in init replaces it.
   */
  private int curtainResultsCount;

  private AppController app;

  protected Object[] savedCommands;

  protected int savedCommandCount;

  private Placemark searchCenter;

  private SearchResultSet searchResults;

  private SearchRequest searchRequest;

  protected boolean cancelled;

  private Hashtable params;

  private String description;

  private BaseImage icon;

  private BaseImage disabledIcon;

  private String imageName;

  private String noResultsStr;

  private String zoomToShowResultsStr;

  private String locManipulationMode;

  protected ProgressPopup savedPopup;

  protected c_2 savedFocus;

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
   * A NUM_OF_CURTAIN_RESULTS that is not an integer throws, which is caught and makes this return
   * false. Zero or a negative value keeps the default. The parameter table is kept and read again
   * on every search.
   */
  public final boolean loadProperties(Object obj, Hashtable paremetersDict) {
    this.app = (AppController) obj;
    this.params = paremetersDict;

    boolean parsingSucceeded = true;
    try {
      this.description = (String) paremetersDict.get("DESC");
      this.imageName = (String) paremetersDict.get("IMAGE");
      this.noResultsStr = (String) paremetersDict.get("NO_RESULTS_STR");
      this.locManipulationMode = (String) paremetersDict.get("LOC_MANIPULATION_MODE");
      this.zoomToShowResultsStr = (String) paremetersDict.get("ZOOM_TO_SHOW_RESULTS_STR");

      String numOfResultsStr;
      if (((numOfResultsStr = (String) paremetersDict.get("NUM_OF_CURTAIN_RESULTS")) != null)
          && (numOfResultsStr.length() > 0)) {
        int res;
        if ((res = Integer.valueOf(numOfResultsStr)) > 0) {
          this.curtainResultsCount = res;
        }
      }

      // With IMAGE set to "x" the icons load from "x.png" and "x_dis.png". A missing IMAGE gives
      // "null.png".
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
   * Saves the current commands, popup and focus so restoreScreen can put them back, then adds the
   * cancel command before sending. cancelled is reset so replies to this new request are not
   * dropped.
   */
  public boolean isDisplayable() {
    this.cancelled = false;

    AppScreen appScreen = (AppScreen)this.screen;
    this.savedCommandCount = appScreen.s_3();

    this.savedCommands = appScreen.getCommands();
    this.screen.F();

    // Command id 1001 is recognized as "cancel" in a(c_2)
    ActionCommand cancelCommand = new ActionCommand(Strings.get(25), 1001);
    cancelCommand.addActionListener(this);

    appScreen.c(cancelCommand);

    sendSearchRequest();

    // Captured before the progress popup is shown; restoreScreen hands it back to the screen.
    this.savedFocus = (this.screen.a_30() == this.widgetBar ? this.widgetBar.focusedItem : this.screen.a_30());

    // A popup that is already open is kept and shown again by restoreScreen after the progress
    // popup is hidden.
    this.savedPopup = this.screen.getPopup();
    ProgressPopup progressPopup = new ProgressPopup(this.screen, Strings.get(449), null, true, 2, 0);
      progressPopup.setBlocking(true);
      progressPopup.setKeyHandler (progressPopup);
      progressPopup.setPointerHandler (progressPopup);
      progressPopup.setPaintHandler (progressPopup);
      progressPopup.setFocusHandler  (progressPopup);
    this.screen.showPopup(progressPopup);

    this.screen.p(progressPopup);

    return false;
  }

  /**
   * Undoes onSelect. It runs on results, message replies, errors and cancel, so it can run more
   * than once per request. The saved popup is cleared after being reshown so a second call does
   * not show it again.
   */
  private void restoreScreen()
  {
    if (this.screen != null) {
      this.screen.hidePopup();
      this.screen.F();

      this.screen.setCommands(this.savedCommands, this.savedCommandCount);

      if (this.savedPopup != null) {
        this.screen.showPopup(this.savedPopup);
        this.savedPopup = null;
      }
      this.screen.p(this.savedFocus);
    }
  }

  public final a.b.a.i.a_2 a_20()
  {
    return new a.b.a.i.a_2(0, 0);
  }

  public final void sendSearchRequest()
  {
    if ((this.screen instanceof MainForm))
    {
      this.app.setMainForm((MainForm)this.screen);
    }

    // Every init parameter except DESC, IMAGE, CLASS and ID is copied into the placemark
    // attributes, so keys such as pageID and NUM_OF_CURTAIN_RESULTS are sent too.
    Placemark localTwitterRequest = new Placemark(true);

    Hashtable thisHashtable = localTwitterRequest.attributes;
    Enumeration enumder = this.params.keys();
    while (enumder.hasMoreElements()) {
      String currKey;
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

    localTwitterRequest.setName(this.description);

    String bearerToken = "";
    // A GPS fix is used only when GPS is on, the location is not set manually and getFix returns
    // one. Otherwise the application's current location is the centre.
    this.searchCenter = null;
    GpsFix twitterConnection;
    if ((this.app.services.isGpsEnabled()) &&
      (!this.app.services.isManualLocation()) &&
      ((twitterConnection = this.app.locationProvider.getFix(30000)) != null)) {
      this.searchCenter = new Placemark(twitterConnection);
    }
    if (this.searchCenter == null)
      this.searchCenter = this.app.getCurrentLocation();

    String baseURLStr = this.app.getServerUrl();

    // Holds the centre point twice per axis, e.g. latitude 100 and longitude 200 give {100, 100,
    // 200, 200}.
    int[] serversAttempts = { this.searchCenter.latitude, this.searchCenter.latitude, this.searchCenter.longitude, this.searchCenter.longitude };

    this.searchRequest = new SearchRequest(serversAttempts, this.searchCenter, baseURLStr, bearerToken, pageID, localTwitterRequest, this.curtainResultsCount, 0, (byte)0);

    AppController.getNetworkManager().send(this.searchRequest, this);
  }

  /**
   * Always returns true, and any throwable from parsing or display is printed and swallowed. After
   * cancel, every reply is ignored.
   */
  public boolean onResponse(NetworkRequest networkRequest, byte requestType, byte[] responseData) {
    if (this.cancelled) {
      return true;
    }
    try
    {
      // Type 39 is read against the schema of the set read under type 38, so a 38 reply must
      // arrive first for the same request.
      if (requestType == 38) {
        this.searchResults = ((SearchResultSet)ProtocolObject.read(new DataInputStream(new ByteArrayInputStream(responseData)), null));
      }
      else if (requestType == 39) {
        this.app.onSearchResponse();

        ProtocolObject.read(new DataInputStream(new ByteArrayInputStream(responseData)), this.searchResults.getSchema());

        // The object returned by the type 39 read is not kept; the results are taken from the set
        // read under type 38.
        Vector componentsVector = this.searchResults.getResults();
        this.restoreScreen();
        if ((componentsVector != null) &&
          (!componentsVector.isEmpty()))
        {
          this.formatCreationDates(componentsVector);

          ResultsScreen resultsScreen = (ResultsScreen)this.app.getScreen(136);
          if ((this.noResultsStr != null) || (this.zoomToShowResultsStr != null)) {
            resultsScreen.setMessages(this.noResultsStr, this.zoomToShowResultsStr);
          }
          resultsScreen.setCurtainResultsCount(this.curtainResultsCount);

          resultsScreen.showResults(this.searchCenter, this.searchResults);
        }
        else {
          // Null or empty results show NO_RESULTS_STR when given, else string 444.
          String errorMessage = this.noResultsStr != null ? this.noResultsStr : Strings.get(444);
          Notifier.show(errorMessage, false);
        }
      }
      else if (requestType == 43) {
        ProtocolObject response = ProtocolObject.read(new DataInputStream(new ByteArrayInputStream(responseData)), null);

        // Other objects under type 43 leave the progress popup up. An empty message is not shown,
        // but the screen is still restored.
        if ((response instanceof MessageResponse)) {
          this.restoreScreen();

          if ((((MessageResponse)response).message != null) && (((MessageResponse)response).message.length() > 0))
            Notifier.show(((MessageResponse)response).message, false);
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * The screen is restored even after cancel; only the error dialog is suppressed then.
   */
  public final void onError(NetworkRequest networkRequest, byte requestType, String resultStr) {
    this.restoreScreen();
    String errorStr = ErrorStrings.getMessage(requestType, null);
    if (this.cancelled) {
      System.out.println("user asked to cancel the search request");
      return;
    }
    AppController.showError(errorStr);
  }

  public final void onConnectionStateChanged(NetworkRequest networkRequest, boolean hasPartialResponse) {
  }

  public final void onRequestSent(NetworkRequest networkRequest) {
  }

  /**
   * Other commands pass through untouched. After cancel, onResponse drops late replies and onError
   * shows nothing.
   */
  public final void a(a.b.a.b.c_2 any) {
    Command2 thisCommand;
    if (((thisCommand = any.a_4()) != null) && (thisCommand.a() == 1001)) {
      AppController.getNetworkManager().cancel(this.searchRequest, false);

      this.cancelled = true;
      any.a_5();

      this.restoreScreen();

      this.screen.i_4();
    }
  }

  /**
   * Runs only in "twitter" mode, before the results are shown. It rewrites each result's
   * created_at attribute in place.
   */
  private void formatCreationDates(Vector componentsVector) {
    if ((this.locManipulationMode != null) && (this.locManipulationMode.equals("twitter"))) {
      for (int compIdx = 0; compIdx < componentsVector.size(); compIdx++)
      {
        Placemark currComponent;
        Hashtable thisHashtable;
        String timestampStr = ContentUtils.formatTimestamp((String)(thisHashtable = (currComponent = (Placemark)componentsVector.elementAt(compIdx)).attributes).get("created_at"));

        thisHashtable.put("created_at", timestampStr);
      }
    }
  }

  protected final p loadImage(String str, boolean dimmed)
  {
    return ImageLoader.load(str, true);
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
    return Widget.loadFrames(this, this.imageName);
  }

  public final String getStatusText()
  {
    return null;
  }
}
