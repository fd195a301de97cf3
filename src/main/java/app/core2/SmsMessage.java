/*
 * Name/value pair that also holds static menu-command dispatch. handleCommand maps command ids
 * 1668-1675 to MainApp actions on the current location, help and about pages, the phone's platform
 * services, my places and a content portal search. Each screen is created through app.createScreen
 * by numeric id, then configured and shown. Unknown ids do nothing.
 */
package app.core2;

import app.map.util.ServerParams;
import app.map.util.StringPool;
import app.core.Command2;
import app.screen.DialogContainer;
import app.place.Place;
import app.search.SearchSection;
import inca.app.MainApp;
import inca.app.gui.screens.cells.AboutScreen;
import inca.app.gui.screens.details.ScreenFactory;
import inca.app.gui.screens.myplaces.MyPlacesScreen;
import inca.app.gui.screens.myplaces.SavePlaceScreen;
import inca.app.gui.screens.myplaces.ShareScreen;
import inca.app.gui.screens.search.SearchScreen;
import inca.app.model.Bundle;

public class SmsMessage
{

	public SmsMessage(String n, String v)
	{
		name = n;
		value = v;
	}

	public final String getValue()
	{
		return value;
	}

	public final String getName()
	{
		return name;
	}

	public static void handleCommand(inca.app.MainApp app, int cmd)
	{
		switch (cmd)
		{
		case 1668:
			int count;
			// Needs free slots. The place is stored first, then opened for editing, with the flag
			// true when its record type is 60.
			if ((count = app.locationRepository.freeSlots()) > 0)
			{
				Place place = app.getCurrentLocation();

				app.locationRepository.add(place, true);

				((SavePlaceScreen) app.createScreen(115)).editPlace(place.getRecordType() == 60, place);
			}
			else
			{
				// With count <= 0, <num> becomes 1 - count: 0 free slots gives "1", -2 gives "3".
				DialogContainer.createSimple(StringPool.getStringReplaced(153, "<num>",
				        (1 - count) + ""), false);
			}
			break;

		case 1669:
			// The current location takes the app's zoom level before it is handed to the share
			// screen.
			Place place;
			(place = app.getCurrentLocation()).setZoomLevel(app.getZoomLevel());
			((ShareScreen) app.createScreen(117)).setPlace(place);
			break;

		case 1670:
			// Only when the platform takes no requests: a dialog shows string 191 with <app_name>
			// replaced by the server name.
			if (!app.platform.isAvailable())
			{
				final String text;
				text = StringPool.getStringReplaced(191, "<app_name>",
				        ServerParams.serverName);

				DialogContainer dialog;

				(dialog = new DialogContainer(text, app.okCommand, new Command2(
				        StringPool.getString(27)))).attachToScreen();
			}
			break;
		case 1671:

			final String url;
			new StringBuffer().append("opening help: URL=").append(
			        (url = ScreenFactory.getInstance().buildUrl())).toString();
			// The help URL comes from ScreenFactory; string 362 is shown if the browser cannot
			// open it.
			app.platform.openUrl(url, StringPool.getString(362));
			break;
		case 1672:
			app.platform.launch();
			break;
		case 1673:
			AboutScreen aboutScreen;
			(aboutScreen = (AboutScreen) app.createScreen(149)).show();
			break;
		case 1674:
			MyPlacesScreen myPlaces;
			(myPlaces = (MyPlacesScreen) app.createScreen(152)).onShow((byte) 0);
			break;
		case 1675:
			showContentPortal(app);
			break;
		}
	}

	/**
	 * Creates search screen 120 and renders an empty contentPortal section. Then it sets the
	 * ContentPortal filter and builds the item list, in that order, before showing it.
	 */
	public static void showContentPortal(MainApp app)
	{
		SearchScreen searchScreen;
		(searchScreen = (SearchScreen) app.createScreen(120))
		        .render(new Bundle(new SearchSection(null, "contentPortal", "", null, "", "", "", "",
		                null)));

		searchScreen.setFilter("ContentPortal");

		searchScreen.buildItemList();

		searchScreen.show();
	}

	public SmsMessage()
	{
	}

	private String value;
	private String name;
}
