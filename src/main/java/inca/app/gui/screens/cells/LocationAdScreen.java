/*
 * Shows an advert delivered as a PacketData group, using its first sub-place as the screen's
 * place. onResume copies that place's attributes and marks them as a single or multiple-location
 * advert with a formatted distance. It then adds the group's URL and an availability list and lays
 * out the details file named by "xdt", or "adv.bin" when that is absent. onResume reads adGroup,
 * so showAdvert must store a group first. The group's body bytes give the only image, and command
 * 19 reports the advert and opens a route list for the group's places.
 */
package inca.app.gui.screens.cells;

import app.core.BaseImage;
import app.core.Border;
import app.core.Component;
import app.core.ImageComponent;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.map.util.StringPool;
import app.map.util.TextFormatter;
import app.place.Place;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import inca.app.gui.screens.details.BaseDetailsScreen;
import inca.app.settings.AppSettings;
import inca.protocol.PacketData;
import inca.protocol.PacketHandler;

import java.util.Enumeration;

public final class LocationAdScreen extends BaseDetailsScreen
{
	private PacketData adGroup;

	public LocationAdScreen(final MainApp mainApp)
	{
		super(mainApp, 135, ScreenManager.getCurrentScreen());
	}

	public final void showAdvert(final PacketData adGroup)
	{
		this.adGroup = adGroup;
		super.onStart();
	}

	@Override
	public final void onResume()
	{
		final LocationAdScreen locationAdScreen = this;
		String s = null;
		// Single means exactly one sub-place; subMessages[0] is read either way, so the group
		// needs at least one.
		final boolean b = locationAdScreen.adGroup.subCount == 1;
		locationAdScreen.place = locationAdScreen.adGroup.subMessages[0];
		final boolean metric = AppSettings.isMetric();
		final int distance = locationAdScreen.place.getDistance();
		// A negative distance means none is known, so FORMATTED_DISTANCE is left out.
		if (distance >= 0)
		{
			s = TextFormatter.formatDistance(metric, distance, (byte) 1, '\0', false);
		}
		locationAdScreen.attributes = BaseDetailsScreen.copyHashtable(locationAdScreen.place.attributes);
		if (b)
		{
			locationAdScreen.attributes.put("SINGLE_LOCATION_AD", "SINGLE_LOCATION_AD");
			if (s != null)
			{
				locationAdScreen.attributes.put("FORMATTED_DISTANCE", s);
			}
		}
		else
		{
			locationAdScreen.attributes.put("MULTIPLE_LOCATION_AD", "MULTIPLE_LOCATION_AD");
			if (s != null)
			{
				// With several places the distance gets pooled string 451 in front of it.
				final String string = StringPool.getString(451) + s;
				locationAdScreen.attributes.put("FORMATTED_DISTANCE", string);
			}
		}
		final Object ads_URL;
		// The group's URL always goes to the screen, but goes to the place only when the place has
		// none, so a place's own URL is kept there.
		if ((ads_URL = locationAdScreen.adGroup.attributes.get(new Byte(PacketData.kindI))) != null)
		{
			locationAdScreen.attributes.put("URL", ads_URL);
			if (!locationAdScreen.place.attributes.containsKey("URL"))
			{
				locationAdScreen.place.attributes.put("URL", ads_URL);
			}
		}
		locationAdScreen.place = locationAdScreen.appendAvailability(locationAdScreen.place);
		final LocationAdScreen locationAdScreen2 = this;
		final String s2;
		final String xdt_name;
		// The "xdt" attribute names the layout file, so a value of "promo" loads "promo.bin".
		if ((s2 = (String) locationAdScreen2.attributes.get("xdt")) == null)
		{
			xdt_name = "adv.bin";
		}
		else {
			xdt_name = s2 + ".bin";
		}
		locationAdScreen2.showDetails(BaseDetailsScreen.loadDetailsFile(xdt_name));
		locationAdScreen.buildItemList();
		// Back returns to the screen the advert was opened from.
		setCommand(backCommand);
		locationAdScreen.finishLayout();
		PacketHandler.getInstance().verifyAva(locationAdScreen.place, PacketData.kindB);
		PacketHandler.getInstance().verifyAva(locationAdScreen.place, PacketData.kindC);
		super.onResume();
		revalidateNow();
	}

	@Override
	public final void onHide()
	{
		super.onHide();
		removeAll();
		setHeader(null);
	}

	/**
	 * Writes the group's attribute keys as decimal text, each followed by a comma, into the
	 * place's "AVA" attribute; keys 3 and 7 give "3,7," or "7,3,", in the Hashtable's enumeration
	 * order. The place passed in is changed and returned.
	 */
	private Place appendAvailability(final Place place)
	{
		final int size = adGroup.attributes.size();
		final Enumeration<Byte> keys = adGroup.attributes.keys();
		final StringBuffer sb = new StringBuffer(size << 1);
		for (int i = 0; i < size; ++i)
		{
			sb.append(keys.nextElement());
			sb.append(",");
		}
		final String s = sb.toString();
		place.attributes.put("AVA", s);
		return place;
	}

	@Override
	public final Place getContext()
	{
		return place;
	}

	@Override
	public final Border getMapView()
	{
		return null;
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
		// Decodes bytes 0 to bodyLength of the group body; with no group, or when decoding returns
		// null, the image is left as it was.
		if (adGroup != null)
		{
			final BaseImage fromBytes;
			if ((fromBytes = BaseImage.fromBytes(adGroup.body, 0, adGroup.bodyLength)) != null)
			{
				imageComponent.setImage(fromBytes);
			}
		}
	}

	@Override
	public final void setRootComponent(final Component mainItem)
	{
		this.mainItem = mainItem;
	}

	@Override
	public final void onAction(final ActionEvent actionEvent)
	{
		// The base handler runs first, and an event it has consumed is not handled again here.
		super.onAction(actionEvent);
		if (actionEvent.isConsumed())
		{
			return;
		}
		switch (actionEvent.getCommand().getId())
		{
		case 19:
		{
			PacketHandler.getInstance().queueReport(place, PacketData.kindD, "");
			final Place[] subMessages = adGroup.subMessages;
			final LocationAdScreen locationAdScreen = this;
			final Place currentLocation = game.getCurrentLocation();
			// These Place objects belong to the group, so the icon and category 18 set here stay
			// on them.
			for (int length = subMessages.length, i = 0; i < length; ++i)
			{
				final Place place = subMessages[i];
				place.setIcon(locationAdScreen.adGroup.data);
				place.category = 18;
			}
			game.runMapAction(new MapAction(currentLocation, (byte) 1));
			final RouteListScreen routeListScreen;
			(routeListScreen = (RouteListScreen)game.createScreen(147)).setData(currentLocation, locationAdScreen.adGroup, (byte) 1);
			actionEvent.consume();
			return;
		}
		default:
		{
		}
		}
	}
}
