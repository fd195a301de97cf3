/*
 * Shows an about page laid out from the "TNabout.bin" details file, filled from an attributes
 * table holding the format version, the user id shown as the build, the platform version number
 * and the last login time. The table is filled only while it is still null. The image and
 * named-part layout callbacks do nothing, so only the root component is kept. The map view runs a
 * map action on the screen's place before returning the shared map controller.
 */
package inca.app.gui.screens.cells;

import app.core.Border;
import app.core.Component;
import app.core.ImageComponent;
import app.core.event.CommandListener2;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import inca.app.gui.screens.details.BaseDetailsScreen;
import inca.app.settings.AppSettings;

import java.util.Hashtable;

public final class AboutScreen extends BaseDetailsScreen
{
	public AboutScreen(final MainApp mainApp)
	{
		super(mainApp, 149, ScreenManager.getCurrentScreen());
		if (attributes == null)
		{
			attributes = new Hashtable<>();
			attributes.put("Version", AppSettings.formatVersion);
			attributes.put("Build", AppSettings.userId);
			attributes.put("OrangeVersionNumber", game.platform.getVersionNumber());
			// Concatenating with an empty string stores the time as its decimal text.
			attributes.put("SerialNumber", "" + AppSettings.lastLoginTime);
		}
		showDetails(BaseDetailsScreen.loadDetailsFile("TNabout.bin"));
		setCommand(AppScreen.helpCommand);
		finishLayout();
	}

	@Override
	public final void onHide()
	{
		super.onHide();
		// Hiding drops every laid-out component and the header.
		removeAll();
		setHeader(null);
	}

	@Override
	protected final void buildItemList()
	{
		setCommand(AppScreen.helpCommand);
	}

	@Override
	public final Place getContext()
	{
		return place;
	}

	@Override
	public final Border getMapView()
	{
		game.runMapAction(new MapAction(place, 3));
		return game.getMapController();
	}

	@Override
	public final Component wrapComponent(final Component component)
	{
		return null;
	}

	@Override
	public final CommandListener2 getCommandListener()
	{
		return this;
	}

	@Override
	public final void addNamedImage(final ImageComponent imageComponent, final String s)
	{
	}

	@Override
	public final void addNamedComponent(final Component component, final String s)
	{
	}

	@Override
	public final void addImage(final ImageComponent imageComponent)
	{
	}

	@Override
	public final void setRootComponent(final Component mainItem)
	{
		this.mainItem = mainItem;
	}
}
