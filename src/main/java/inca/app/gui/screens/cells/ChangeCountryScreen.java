/*
 * Lets the user pick a country from a list that starts with the selected country, then the default
 * one if it differs, then a blank separator row, then every other country from the grouped
 * resource table. Typed text narrows the list to countries with a word starting with that text.
 * The group table and separator index are static and shared by all instances, while each screen
 * keeps its own visible array, which the picker's selected index addresses directly. Choosing a
 * row opens a destination screen or the content portal, or hands the place to the active overlay.
 */
package inca.app.gui.screens.cells;

import app.core.Command2;
import app.core.ComponentContainer;
import app.core.resource.Resource;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.layout.FlowLayout;
import app.core.event.SelectionListener;
import app.core2.SmsMessage;
import app.map.util.StringPool;
import app.net.HttpLink;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.textfield.AnimatedItem;
import app.textfield.AutoCompleteTextField;
import app.textfield.SelectableList;
import app.textfield.TextArea;
import inca.app.MainApp;
import inca.app.gui.screens.BaseMapScreen;
import inca.app.gui.screens.BaseScreen;
import inca.app.gui.screens.map2.DestinationScreen;
import inca.app.gui.screens.search.SearchScreen;
import inca.app.listener.LifecycleListener;
import inca.app.resource.CountryEntry;
import inca.app.resource.CountryLoader;
import inca.app.resource.ResourceManager;
import inca.app.settings.ItemStore;

import java.util.Vector;

public final class ChangeCountryScreen extends BaseScreen implements CommandListener2, SelectionListener
{
	protected AutoCompleteTextField countryList;
	protected SelectableList countryPicker;
	protected TextArea searchBox;
	ChangeCountryScreen self;
	private ComponentContainer searchPanel;
	/**
	 * Country entries grouped by the resource loader; reloaded by each constructor and walked by
	 * both list builders.
	 */
	private static CountryEntry[][] countryGroups;
	private CountryEntry[] visibleCountries;
	/**
	 * Position of the blank separator row in the visible list, or -1 when the list has none, as in
	 * the short list and in every filtered list.
	 */
	protected static int headerIndex;
	/**
	 * When it equals "ContentPortal", picking a country opens the content portal instead of a
	 * destination screen.
	 */
	private String origin = null;
	/**
	 * Title handed to the dialog or search started after a pick; it stays empty unless setTitle2
	 * gets a non-null value.
	 */
	private String title = "";
	private SearchResultCell countryListener;

	protected final String menuName()
	{
		return "ChangeCountryScreen";
	}

	public ChangeCountryScreen(final MainApp platform)
	{
		super(platform, 139);
		self = this;
		countryGroups = ResourceManager.getInstance().getImages().countries;
		// the current country (the map's, else the default) heads the list
		game.getRegion();
		// Must run before the picker is built below, because the picker is created from
		// visibleCountries.
		rebuildCountryList();
		final ChangeCountryScreen self = this;
		final ContentLayout tf = new ContentLayout(self);
		countryList = tf;
		self.game.addInputModeOption(countryList, self, 0, true);
		final AnimatedItem header = new AnimatedItem(StringPool.getString(132));
		header.setAlignment(4);
		HttpLink.loadSelection("ChangeCountryHeader", header);
		final ComponentContainer headerPanel = new ComponentContainer(new FlowLayout());
		HttpLink.loadSelection("SearchHeader", headerPanel);
		headerPanel.addConstrained("North", header);
		headerPanel.addConstrained("Center", countryList);
		setHeader(headerPanel);
		setCaption(StringPool.getString(8));
		setCommand(AppScreen.helpCommand);
		setSoftLabel(countryList);
		final Resource titleStyle = getStyle();
		titleStyle.setAlignment(null);
		countryPicker = new SelectableList(visibleCountries);
		countryListener = new SearchResultCell(self);
		countryPicker.setDataSource(countryListener);
		countryPicker.addActionListener(self);
		countryPicker.getStyle().setAlignment(null);
		countryPicker.getStyle().setPadding(2, 2, 0, 0);
		countryPicker.setSpacing(0);
		countryPicker.setScrollToSelected(true);
		countryPicker.setWrapAround(false);
		countryPicker.setMode(0);
		countryPicker.addSelectionListener(self);
		countryPicker.setLooping(true);
		// At most three rows of the no-match text.
		searchBox = new TextArea(StringPool.getString(134), 3);
		searchPanel = new ComponentContainer(new FlowLayout());
		searchPanel.setScrollable(false);
		searchPanel.addConstrained("Center", countryPicker);
		searchBox.setWrap(true);
		searchBox.getStyle().setAlignment(null);
		searchBox.setFocusable(false);
		setBody(searchPanel);
		addItem(AppScreen.spaceCommand);
		// The ids 1001, 1002 and 1003 given here are matched in onAction.
		addItem(new Command2(StringPool.getString(18), 1001));
		addItem(new Command2(StringPool.getString(20), 1002));
		addItem(AppScreen.spaceCommand);
		addItem(new Command2(StringPool.getString(19), 1003));
		addItem(game.yesCommand);
	}

	/**
	 * A null title keeps the earlier one; the screen is then started through the base onStart.
	 */
	public final void setTitle2(final String title)
	{
		if (title != null)
		{
			this.title = title;
		}
		super.onStart();
	}

	public final void setOrigin(final String origin)
	{
		this.origin = origin;
	}

	/**
	 * Returns true only when up, down or fire went to a non-empty picker; with the menu focused,
	 * or for any other key, the caller handles it.
	 */
	public final boolean handleKeyPressed(final int n)
	{
		if (isMenuFocused())
		{
			return false;
		}
		if (countryPicker.getModel().size() > 0)
		{
			if (n == AppScreen.keyUp || n == AppScreen.keyDown || n == AppScreen.keyFire)
			{
				countryPicker.setLooping(true);
				countryPicker.handleKey(n);
				return true;
			}
		}
		return false;
	}

	public final boolean handleKeyReleased(final int n)
	{
		if (isMenuFocused())
		{
			return false;
		}
		if (countryPicker.getModel().size() > 0)
		{
			if (n == AppScreen.keyUp || n == AppScreen.keyDown || n == AppScreen.keyFire)
			{
				countryPicker.setLooping(true);
				countryPicker.scrollBy(n);
				return true;
			}
		}
		if (n != AppScreen.alignBottom && n != AppScreen.alignTop)
		{
			return false;
		}
		return false;
	}

	public final void onAction(final ActionEvent actionEvent)
	{
		final Object source = actionEvent.getSource();
		// A row chosen in the list itself is selected straight away, without a command id.
		if (source == countryPicker)
		{
			selectCountry();
			return;
		}
		// Unknown ids return without doing anything; 1021 picks the highlighted country and then
		// forwards the same code as 1001.
		switch (actionEvent.getCommand().getId())
		{
		default:
		{
			return;
		}
		case 1001:
		{
			SmsMessage.handleCommand(game, 1670);
			break;
		}
		case 1021:
		{
			selectCountry();
			SmsMessage.handleCommand(game, 1670);
			break;
		}
		case 1003:
		{
			SmsMessage.handleCommand(game, 1671);
			break;
		}
		case 1002:
		{
			SmsMessage.handleCommand(game, 1672);
			break;
		}
		}
	}

	/**
	 * With no active overlay, the place is synced if needed, then either the portal opens or the
	 * screen stack is replaced by a destination screen. With an overlay, the place goes to it and
	 * is shown on the current map screen or in a new search screen.
	 */
	private void selectCountry()
	{
		int imageId = 0;
		// The picker index is used directly on visibleCountries, so the picker must hold the same
		// rows in the same order.
		final Place place = game.getPlaceFor(visibleCountries[countryPicker.getSelectedIndex()]);
		if (game.getActiveOverlay() == null)
		{
			if (!place.synced)
			{
				game.syncPlace(place);
			}
			if (origin != null && "ContentPortal".equals(origin))
			{
				SmsMessage.showContentPortal(game);
				return;
			}
			// The icon index is read before the screen stack is cleared and is then shown as a
			// message on the new destination screen.
			imageId = ItemStore.iconIndexFor(place);
			ScreenManager.popAll();
			game.locationRepository.select(place, true);
			final DestinationScreen destinationScreen = (DestinationScreen)game.createScreen(116);
			final DestinationScreen destinationScreen2 = destinationScreen;
			destinationScreen.pendingClose = true;
			destinationScreen2.showMessage(imageId);
			destinationScreen2.showDialog(title, null);
			return;
		}
		game.getActiveOverlay().onComplete(place);
		final AppScreen currentScreen = ScreenManager.getCurrentScreen();
		// A map screen shows the dialog itself, and passes itself as the listener only when it is
		// a LifecycleListener.
		if (currentScreen instanceof BaseMapScreen)
		{
			((BaseMapScreen)currentScreen).showDialog(title, ((!(currentScreen instanceof LifecycleListener)) ? null : ((LifecycleListener)currentScreen)));
			return;
		}
		// Otherwise the current screen becomes the active overlay when it can, and a search screen
		// starts with the title and whatever overlay is active at that point.
		if (currentScreen instanceof LifecycleListener)
		{
			game.setActiveOverlay((LifecycleListener)currentScreen);
		}
		final SearchScreen searchBarScreen = (SearchScreen)game.createScreen(120);
		searchBarScreen.startSearch(title, game.getActiveOverlay());
	}

	/**
	 * With one country, or two where the default differs, the list holds just those and has no
	 * separator. Otherwise the array has totalCount + 1 rows, which assumes totalCount counts all
	 * grouped entries. Group entries go to j + n; each skipped selected or default entry lowers n
	 * so later entries move up, and n grows by the group length afterwards. Example: selected S
	 * equals default, groups [A, S, B] and [C], totalCount 4: S at 0, separator at 1, n = 2, A at
	 * 2, S skipped so n = 1, B at 3, n becomes 4, C at 4.
	 */
	private void rebuildCountryList()
	{
		final CountryLoader images = ResourceManager.getInstance().getImages();
		if (images.totalCount == 1 || (images.totalCount == 2 && images.defaultCountry != images.selectedCountry))
		{
			visibleCountries = new CountryEntry[images.totalCount];
			visibleCountries[0] = images.selectedCountry;
			if (images.defaultCountry != images.selectedCountry)
			{
				visibleCountries[1] = images.defaultCountry;
			}
			headerIndex = -1;
			return;
		}
		visibleCountries = new CountryEntry[images.totalCount + 1];
		int n = 0;
		visibleCountries[n++] = images.selectedCountry;
		if (images.defaultCountry != images.selectedCountry)
		{
			visibleCountries[n++] = images.defaultCountry;
		}
		// an empty entry separates the current countries from all the others
		headerIndex = n;
		visibleCountries[headerIndex] = new CountryEntry(null, null, 0, 0, 0, 0, 0, 0);
		++n;
		for (int i = 0; i < ChangeCountryScreen.countryGroups.length; ++i)
		{
			for (int j = 0; j < ChangeCountryScreen.countryGroups[i].length; ++j)
			{
				if (ChangeCountryScreen.countryGroups[i][j] != images.selectedCountry)
				{
					if (ChangeCountryScreen.countryGroups[i][j] != images.defaultCountry)
					{
						visibleCountries[j + n] = ChangeCountryScreen.countryGroups[i][j];
						continue;
					}
				}
				--n;
			}
			n += ChangeCountryScreen.countryGroups[i].length;
		}
	}

	/**
	 * n is the old index and n2 the new one. Landing on the separator moves one row further in the
	 * same direction, so going down from 0 onto separator 1 ends at 2; if no row lies beyond it,
	 * nothing changes.
	 */
	public final void onSelectionChange(final int n, final int n2)
	{
		// the separator row is never left selected
		if (n2 == headerIndex)
		{
			if (n < n2 && n2 + 1 < countryPicker.getItemCount())
			{
				countryPicker.setSelectedIndex(n2 + 1, true);
			}
			else if (n > n2 && n2 - 1 >= 0)
			{
				countryPicker.setSelectedIndex(n2 - 1, true);
			}
		}
	}

	/**
	 * Empty text restores the full list. Otherwise matching ignores case, and each country is
	 * added at most once, in group order, with no separator. The selected and default countries
	 * are kept only if they match.
	 */
	static void filterCountries(final ChangeCountryScreen changeCountryScreen, final String s)
	{
		if (s.length() <= 0)
		{
			changeCountryScreen.rebuildCountryList();
			return;
		}
		final Vector v = new Vector();
		final String lowerCase = s.toLowerCase();
		ChangeCountryScreen.headerIndex = -1;
		for (int i = 0; i < ChangeCountryScreen.countryGroups.length; ++i)
		{
			for (int j = 0; j < ChangeCountryScreen.countryGroups[i].length; ++j)
			{
				final String lowerCase2 = ChangeCountryScreen.countryGroups[i][j].name.toLowerCase();
				// the text has to match at the start of a word
				for (int index = lowerCase2.indexOf(lowerCase); index >= 0; index = lowerCase2.indexOf(lowerCase, index + 1))
				{
					// A hit counts at the start of the name or after a space or hyphen; mid-word
					// hits are skipped and the search moves on. For "her", Bosnia-Herzegovina
					// matches after the hyphen, while Netherlands does not.
					if (index == 0 || " -".indexOf(lowerCase2.charAt(index - 1)) >= 0)
					{
						v.addElement(ChangeCountryScreen.countryGroups[i][j]);
						break;
					}
				}
			}
		}
		changeCountryScreen.visibleCountries = new CountryEntry[v.size()];
		for (int n2 = 0; n2 < v.size(); ++n2)
		{
			changeCountryScreen.visibleCountries[n2] = (CountryEntry)v.elementAt(n2);
		}
	}

	/**
	 * These static accessors give other classes in the package the screen's own array, cell source
	 * and panel, not copies.
	 */
	static CountryEntry[] getVisibleCountries(final ChangeCountryScreen changeCountryScreen)
	{
		return changeCountryScreen.visibleCountries;
	}

	static SearchResultCell getCountryListener(final ChangeCountryScreen changeCountryScreen)
	{
		return changeCountryScreen.countryListener;
	}

	static ComponentContainer getSearchPanel(final ChangeCountryScreen changeCountryScreen)
	{
		return changeCountryScreen.searchPanel;
	}
}
