package inca.app.gui.screens.search;

import app.core.Command2;
import app.core.ListBox;
import app.core.TextBox;
import app.core.event.ActionEvent;
import app.core.layout.FlowLayout;
import app.map.util.StringPool;
import app.place.Place;
import app.screen.ScreenManager;
import app.search.SearchSection;
import app.ui.callback.EventSink;

import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.gui.screens.details.DetailsScreen;
import inca.app.gui.search.SearchRequestHandler;
import inca.app.listener.LifecycleListener;
import inca.app.model.Bundle;
import inca.app.model.Group;
import inca.app.model.Item;
import inca.app.model.Layer;
import inca.app.model.Link;
import inca.app.model.Response;

import java.util.Vector;

/**
 * Screen 120: a query typed in the field goes to the server search (SearchRequestHandler); the
 * places of the answer are listed, and the chosen one opens its details (screen 140), or goes to
 * the screen that asked for a place (startSearch's listener).
 */
public final class SearchScreen extends BaseScreen implements EventSink {

    /** Rows asked per page. */
    private static final int PAGE_SIZE = 10;

    private final TextBox queryField;
    private final ListBox resultList;
    private final SearchRequestHandler handler;
    /** The items listed, in list order; each carries its place in extra. */
    private final Vector items = new Vector();
    private Bundle bundle;
    private Link searchItem;
    private String filter;
    private LifecycleListener placeListener;

    public SearchScreen(MainApp app) {
        super(app, 120);
        queryField = new TextBox("");
        resultList = new ListBox();
        resultList.addActionListener(this);
        setLayout(new FlowLayout());
        addConstrained(FlowLayout.NORTH, queryField);
        addConstrained(FlowLayout.CENTER, resultList);
        setTitle(StringPool.getString(9));
        setCommand(new Command2(StringPool.getString(10), 1202));
        addItem(new Command2(StringPool.getString(9), 1201));
        handler = new SearchRequestHandler(this);
        handler.addListener(this);
    }

    /**
     * Opens the screen for a search; with a listener, the chosen place goes to it instead of the
     * details screen. A null text leaves the field empty.
     */
    public final void startSearch(String text, LifecycleListener listener) {
        placeListener = listener;
        queryField.setText(text == null ? "" : text);
        onStart();
        if (text != null && text.length() > 0) {
            loadResults(true, false);
        }
    }

    /** The text the search sends. */
    public final void setSavedTitle(String text) {
        queryField.setText(text);
    }

    public final void setHeaderTitle(String title) {
        setTitle(title);
    }

    /** A category (link) the search is made in; null searches by the text alone. */
    public final void setSearchItem(Link link) {
        searchItem = link;
    }

    /** The name of the section the screen shows (for example "ContentPortal"). */
    public final void setFilter(String name) {
        filter = name;
    }

    public final String getFilter() {
        return filter;
    }

    /**
     * Asks the server for the current text: first from the first row, else the page after the rows
     * listed; more keeps the kept answer as the one the next page extends.
     */
    public final void loadResults(boolean first, boolean more) {
        String query = queryField.getText();
        int start = first ? 0 : items.size();
        handler.sendRequest(query == null ? "" : query.trim(), start, PAGE_SIZE, searchItem,
                more ? bundle : null, (byte) 2);
    }

    public final boolean isLoading() {
        return handler.loading;
    }

    /** Shows an answer: its layers' points become the list rows. */
    public final void render(Bundle answer) {
        bundle = answer;
        buildItemList();
    }

    /** Fills the list from the answer shown. */
    public final void buildItemList() {
        items.removeAllElements();
        resultList.getModel().clear();
        SearchSection section = bundle == null ? null : bundle.getSearchSection();
        if (section != null && section.places != null) {
            for (int i = 0; i < section.places.size(); i++) {
                Layer layer = (Layer) section.places.elementAt(i);
                for (int g = 0; g < layer.groups.size(); g++) {
                    Group group = (Group) layer.groups.elementAt(g);
                    if (group.points == null) {
                        continue;
                    }
                    for (int k = 0; k < group.points.size(); k++) {
                        Item item = (Item) group.points.elementAt(k);
                        items.addElement(item);
                        resultList.addItem(item.getTitle());
                    }
                }
            }
        }
        if (items.size() > 0) {
            resultList.setSelectedIndex(0);
        }
        resultList.refresh();
    }

    /** The rows listed. */
    public final int getResultCount() {
        return items.size();
    }

    /** The place of a row (null for a row without one). */
    public final Place getResultPlace(int index) {
        return ((Item) items.elementAt(index)).extra;
    }

    /**
     * Opens a row: the asking screen gets its place, else the details screen shows it.
     */
    public final void openResult(int index) {
        Place place = getResultPlace(index);
        if (place == null) {
            return;
        }
        if (placeListener != null) {
            LifecycleListener listener = placeListener;
            placeListener = null;
            ScreenManager.popScreen(false);
            listener.onComplete(place);
        } else {
            DetailsScreen details = (DetailsScreen) game.createScreen(140);
            details.showDetails(place);
        }
    }

    public void onAction(ActionEvent event) {
        if (event.getSource() == resultList) {
            if (resultList.getSelectedIndex() >= 0) {
                openResult(resultList.getSelectedIndex());
            }
            event.consume();
            return;
        }
        if (event.getCommand() == null) {
            return;
        }
        switch (event.getCommand().getId()) {
            case 1201:
                loadResults(true, false);
                break;
            case 1202:
                handler.cancelRequest(game);
                if (placeListener != null) {
                    placeListener.onClose(null);
                    placeListener = null;
                }
                ScreenManager.popScreen(false);
                break;
            default:
                return;
        }
        event.consume();
    }

    // ---- answers of the search request (EventSink) ----

    /** An answer: a new one replaces the list, a page (type 1) extends the kept one. */
    public final void post(Object response, int type) {
        if (response instanceof Bundle) {
            render((Bundle) response);
        } else if (response instanceof Response) {
            buildItemList();
        }
    }

    /** The request failed with this code: the list says nothing was found. */
    public final void write(byte code) {
        items.removeAllElements();
        resultList.getModel().clear();
        resultList.refresh();
    }

    /** The request is over. */
    public final void reset() {
        repaint();
    }
}
