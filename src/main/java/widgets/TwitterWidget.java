package widgets;

import app.core.BaseImage;

import app.network.NetworkRequest;
import common.base.res.Strings;
import common.base.util.ContentUtils;
import common.services.ServiceManager;

import inca.app.accounts.Accounts;
import inca.app.config.Settings;
import inca.core.protocol.Request;
import inca.app.model.Response;

import lib.ui.core.ActionCommand;
import app.screen.AppScreen;
import lib.ui.core.ProgressPopup;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Checks the Twitter account first. When Accounts.getStatus returns 0, an account request goes out
 * and the search runs only after its reply.
 */
public class TwitterWidget extends SearchResultsWaiterWidget
{
  /**
   * Does the same screen setup as the superclass onSelect, so the inherited cancel handling and
   * restoreScreen also cover the account request.
   */
  public final boolean isDisplayable()
  {
    int isTwitterAuthenticated;
    if ((isTwitterAuthenticated = Accounts.getStatus("twitter")) == 0) {
      this.cancelled = false;

      AppScreen appScreen = (AppScreen)this.screen;
      this.savedCommandCount = appScreen.s_3();
      this.savedCommands = appScreen.getCommands();
      this.screen.F();

      ActionCommand cancelCommand = new ActionCommand(Strings.get(25), 1001);
      cancelCommand.addActionListener(this);
      appScreen.c(cancelCommand);

      // The account is not linked yet, so the account request goes out instead of the search
      Request authRequest = new Request("twitter", (byte)1);
      authRequest.put("request_type", Integer.toString(9));
      ServiceManager.getInstance().send(authRequest, this);
      this.savedFocus = (this.screen.a_30() == this.widgetBar ? this.widgetBar.focusedItem : this.screen.a_30());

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
    return super.isDisplayable();
  }

  /**
   * A reply that parses as a Response is handled here and is always followed by the search,
   * whether the account was linked (10), unlinked (11) or neither. Replies that do not parse, such
   * as search replies, go to the superclass handler.
   */
  public final boolean onResponse(NetworkRequest networkRequest, byte requestType, byte[] responseData)
  {
    if (this.cancelled) {
      return true;
    }
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(responseData));
    Response response = new Response();

    if (response.parse(dis))
    {
      switch (Integer.parseInt(response.getString("response_type")))
      {
      case 10:
        {
          // Any value other than "false" enables geo.
          Settings.twitterGeoEnabled = !response.getString("geo_enabled").equals("false");

          byte[] userImage = response.getBytes("user_image");
          Settings.twitterUserImage = ContentUtils.makeAvatar(BaseImage.fromBytes(userImage, 0, userImage.length));

          Accounts.setLinked("twitter", true);
          break;
        }
      case 11:
        Accounts.setLinked("twitter", false);
        break;
      default:
        break;
      }

      sendSearchRequest();

      return false;
    }
    return super.onResponse(networkRequest, requestType, responseData);
  }
}
