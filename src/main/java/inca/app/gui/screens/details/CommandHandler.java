/*
 * Carries out menu commands on a place-details screen by switching on the type of the command
 * inside each incoming event. Every branch reaches the application through
 * ScreenFactory.appOf(screenFactory), then opens a screen, starts navigation, shows an alert,
 * opens the help URL or exits. The search, save and share branches for the current location read
 * the app's current place, while the place-specific branches use the place given at construction.
 * Matched types consume the event and unmatched ones leave it as it was.
 */
package inca.app.gui.screens.details;

import app.core.BaseImage;
import app.core.Command2;
import app.core.event.ActionEvent;
import app.map.util.ServerParams;
import app.map.util.StringPool;
import app.place.Place;
import app.screen.Alert;
import app.screen.ScreenManager;
import inca.app.gui.screens.cells.AboutScreen;
import inca.app.gui.screens.myplaces.SavePlaceScreen;
import inca.app.gui.screens.myplaces.ShareScreen;
import inca.app.gui.screens.search.SearchScreen;

final class CommandHandler extends Command2
{
    /**
     * Read by the branches for types 13353, 13354, 13355, 13357 and 13359; it is null when this
     * handler was built with the constructor that takes a BaseImage.
     */
    private Place place;

    private final ScreenFactory screenFactory;

    public CommandHandler(ScreenFactory screenFactory, String label, BaseImage image, int type)
    {
        // Delegates with a null place, so handlers built this way suit only the types that do not
        // read the place field.
        this(screenFactory, label, type, null);
    }

    public CommandHandler(ScreenFactory screenFactory, String title, int type, Place place)
    {
        super(title, type);
        this.screenFactory = screenFactory;
        this.place = place;
    }

    public final void onAction(ActionEvent event)
    {
        // Dispatch uses the type of the command carried by the event, which need not be this
        // handler's own command.
        Command2 cmd = event.getCommand();
        switch (cmd.getType())
        {
            case 13346:
            {
                // Screen id 120 must yield a SearchScreen, or the cast throws ClassCastException.
                SearchScreen s = (SearchScreen) ScreenFactory.appOf(this.screenFactory).createScreen(120);
                s.onStart();
                break;
            }

            case 13347:
            {
                int limit = ScreenFactory.appOf(this.screenFactory).locationRepository.freeSlots();
                // Saving is allowed only while freeSlots() is positive. Otherwise string 153 gets 1 -
                // limit in its place, so an empty repository gives "1".
                if (limit > 0)
                {
                    Place location = ScreenFactory.appOf(this.screenFactory).getCurrentLocation();

                    // The current location is added to the repository first and only then shown on
                    // save screen 115 with the flag false.
                    ScreenFactory.appOf(this.screenFactory).locationRepository.add(location, true);

                    SavePlaceScreen s = (SavePlaceScreen) ScreenFactory.appOf(this.screenFactory).createScreen(115);
                    s.showPlace(false, location);
                } else
                {
                    String str = StringPool.getStringReplaced(153, "<num>", "" + (1 - limit));
                    Alert.createSimple(str, false);
                }
                break;
            }

            case 13348:
            {
                Place location = ScreenFactory.appOf(this.screenFactory).getCurrentLocation();
                // The app's current zoom level is written onto the returned Place object itself
                // before it goes to the share screen, so the shared place carries that zoom.
                location.setZoomLevel(ScreenFactory.appOf(this.screenFactory).getZoomLevel());
                ShareScreen s = (ShareScreen) ScreenFactory.appOf(this.screenFactory).createScreen(117);
                s.setPlace(location);
                break;
            }

            case 13349:
            {
                // The alert, with the OK command and a second command labelled by string 27,
                // appears only when the platform reports itself unavailable; otherwise this type
                // shows nothing but still consumes the event.
                if (!ScreenFactory.appOf(this.screenFactory).platform.isAvailable())
                {
                    String msg = StringPool.getStringReplaced(191, "<app_name>", ServerParams.serverName);
                    Alert alert = new Alert(msg, ScreenFactory.appOf(this.screenFactory).okCommand, new

                                    Command2(StringPool.getString(27)));
                    alert.attachToScreen();
                }
                break;
            }

            case 13350:
            {
                // The help URL comes from the screen factory, is logged to standard output and is
                // opened with string 362 as the second argument.
                String url = this.screenFactory.buildUrl();
                System.out.println("Help URL=:" + url);
                ScreenFactory.appOf(this.screenFactory).platform.openUrl(url, StringPool.getString(362));
                break;
            }

            case 13351:
                ScreenFactory.appOf(this.screenFactory).platform.exit();
                break;
            case 13353:
            {
                // The place is removed from its list, made the destination and the repository
                // saved before navigation starts. 13353 uses type 11 and 13354 uses type 10.
                // WeatherScreen maps its cases 3 and 4 the other way round.
                ScreenFactory.appOf(this.screenFactory).locationRepository.remove(this.place);
                ScreenFactory.appOf(this.screenFactory).locationRepository.setDestination(this.place);
                ScreenFactory.appOf(this.screenFactory).locationRepository.save();
                // navigationType must be set before startNavigating is called; a non-null string
                // it returns is shown in a simple alert.
                ScreenFactory.appOf(this.screenFactory).navigationType = 11;
                String str = ScreenFactory.appOf(this.screenFactory).startNavigating();
                if (str != null)
                {
                    Alert.createSimple(str, false);
                }
                break;
            }
            case 13354:
            {
                ScreenFactory.appOf(this.screenFactory).locationRepository.remove(this.place);
                ScreenFactory.appOf(this.screenFactory).locationRepository.setDestination(this.place);
                ScreenFactory.appOf(this.screenFactory).locationRepository.save();
                ScreenFactory.appOf(this.screenFactory).navigationType = 10;
                String str = ScreenFactory.appOf(this.screenFactory).startNavigating();
                if (str != null)
                {
                    Alert.createSimple(str, false);
                }
                break;
            }
            case 13355:
            {
                // 13355 and 13359 open the same save screen for the stored place and differ only
                // in the first showPlace flag: false here, true there.
                SavePlaceScreen s = (SavePlaceScreen) ScreenFactory.appOf(this.screenFactory).createScreen(115);
                s.showPlace(false, this.place);
                break;
            }
            case 13356:
            {
                AboutScreen about = (AboutScreen) ScreenFactory.appOf(this.screenFactory).createScreen(149);
                about.onStart();
                break;
            }

            case 13357:
            {
                ShareScreen s = (ShareScreen) ScreenFactory.appOf(this.screenFactory).createScreen(117);
                s.setPlace(this.place);
                break;
            }

            case 13358:
            {
                // Goes back to screen 112 through ScreenManager first; only when popToScreen
                // returns false is a new screen 112 created and started.
                boolean popped = ScreenManager.popToScreen(112, true);
                if (!popped)
                {
                    ScreenFactory.appOf(this.screenFactory).createScreen(112).onStart();
                }
                break;
            }

            case 13359:
            {
                SavePlaceScreen s = (SavePlaceScreen) ScreenFactory.appOf(this.screenFactory).createScreen(115);
                s.showPlace(true, this.place);
                break;
            }

            // Unknown types return before the consume call, so the event stays unconsumed.
            default:
                return;
        }

        // Reached by every handled case, including 13349 when nothing was shown.
        event.consume();
    }
}
