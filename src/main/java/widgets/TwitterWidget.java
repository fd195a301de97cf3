package widgets;

import app.core.BaseImage;

import app.core2.Message;
import app.data.TwitterUtil;
import app.map.util.StringPool;

import inca.app.MainApp;
import inca.app.handlers.ServiceHandler;
import inca.app.settings.AppSettings;
import inca.app.parking.ParamRequest;
import inca.app.parking.ParsedResponse;

import app.screen.ActionItem;
import app.screen.MainMenu;
import app.screen.ScreenTooltip;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Checks the Twitter account first. When the service state is 0, an account request goes out
 * and the search runs only after its reply.
 */
public class TwitterWidget extends SearchResultsWaiterWidget
{
  /**
   * Does the same screen setup as the superclass isDisplayable, so the inherited cancel handling and
   * restoreScreen also cover the account request.
   */
  public final boolean isDisplayable()
  {
    int isTwitterAuthenticated;
    if ((isTwitterAuthenticated = ServiceHandler.getServiceState("twitter")) == 0) {
      this.cancelled = false;

      MainMenu appScreen = (MainMenu)this.screen;
      this.savedCommandCount = appScreen.optionsMenu.getItems().size();
      this.savedCommands = appScreen.saveItems();
      appScreen.clearAllItems();

      ActionItem cancelCommand = new ActionItem(StringPool.getString(25), 1001);
      cancelCommand.setListener(this);
      appScreen.addItem(cancelCommand);

      // The account is not linked yet, so the account request goes out instead of the search
      ParamRequest authRequest = new ParamRequest("twitter", (byte)1);
      authRequest.putValue("request_type", Integer.toString(9));
      MainApp.getPlatform().submit(authRequest, this);
      this.savedFocus = this.screen.getFocused();

      this.savedPopup = this.screen.getTooltip();

      ScreenTooltip progressPopup = new ScreenTooltip(this.screen, StringPool.getString(449), null, true, 2, 0);
        progressPopup.lock(true);
      this.screen.setTooltip(progressPopup);

      this.screen.setFocused(progressPopup);

      return false;
    }
    return super.isDisplayable();
  }

  /**
   * A reply that parses as a ParsedResponse is handled here and is always followed by the search,
   * whether the account was linked (10), unlinked (11) or neither. Replies that do not parse, such
   * as search replies, go to the superclass handler.
   */
  public final boolean handleData(Message networkRequest, byte requestType, byte[] responseData)
  {
    if (this.cancelled) {
      return true;
    }
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(responseData));
    ParsedResponse response = new ParsedResponse();

    if (response.readFrom(dis))
    {
      switch (Integer.parseInt(response.getValue("response_type")))
      {
      case 10:
        {
          // Any value other than "false" enables geo.
          AppSettings.wasMigrated = !response.getValue("geo_enabled").equals("false");

          byte[] userImage = response.getBinary("user_image");
          AppSettings.routeOptions = TwitterUtil.defaultAvatar(BaseImage.fromBytes(userImage, 0, userImage.length));

          ServiceHandler.setServiceState("twitter", true);
          break;
        }
      case 11:
        ServiceHandler.setServiceState("twitter", false);
        break;
      default:
        break;
      }

      sendSearchRequest();

      return false;
    }
    return super.handleData(networkRequest, requestType, responseData);
  }
}
