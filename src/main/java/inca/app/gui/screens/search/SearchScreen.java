package inca.app.gui.screens.search;

import app.core.Command2;
import app.textfield.AutoCompleteTextField;
import app.core.resource.Alignment;
import app.core.event.ActionEvent;
import app.core.layout.FlowLayout;
import app.map.util.StringPool;
import app.place.Place;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import app.ui.callback.EventSink;

import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.gui.screens.details.DetailsScreen;
import inca.app.gui.search.SearchList;
import inca.app.gui.search.SearchRequestHandler;
import inca.app.gui.search.SearchResultList;
import inca.app.listener.LifecycleListener;
import inca.app.listener.Settings;
import inca.app.model.Bundle;
import inca.app.model.Item;
import inca.app.model.Link;
import inca.app.model.Response;

/**
 * Screen 120: a query typed in the field goes to the server search (SearchRequestHandler); the
 * answer's rows are listed (SearchList over SearchResultList, which reads them from the answer
 * this screen holds, through its Settings), and the chosen one opens its details (screen 140),
 * or goes to the screen that asked for a place (startSearch's listener).
 */
public final class SearchScreen extends BaseScreen implements EventSink {

    /** Rows asked per page. */
    private static final int PAGE_SIZE = 10;

    private final AutoCompleteTextField queryField;
    /** The result list; its rows are drawn by cell (SearchResultCell), which reads the members below. */
    final SearchList contentList;
    private final SearchResultCell cell;
    /** The answer listed (null while none is, as after a failed search) and the latest answer. */
    Bundle activeSearch;
    Bundle lastSearch;
    /** The border of the last template row drawn, where the provider icon of a focused row goes. */
    static Alignment resultBorder;
    private final SearchResultList results;
    private final SearchRequestHandler handler;
    private Bundle bundle;
    /** The results' counts cached for SearchResultList (-1 = to count again). */
    private int resultIndex = -1;
    private int resultScale = -1;
    private int resultOffset = -1;
    private Link searchItem;
    private String filter;
    private LifecycleListener placeListener;

    public SearchScreen(MainApp app) {
        super(app, 120);
        queryField = new AutoCompleteTextField("");
        results = new SearchResultList(new ResultSource());
        contentList = new SearchList();
        contentList.setModel(results);
        cell = new SearchResultCell(121, this);
        contentList.setDataSource(cell);
        contentList.addActionListener(this);
        setLayout(new FlowLayout());
        addConstrained(FlowLayout.NORTH, queryField);
        addConstrained(FlowLayout.CENTER, contentList);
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
        int start = first ? 0 : getResultCount();
        handler.sendRequest(query == null ? "" : query.trim(), start, PAGE_SIZE, searchItem,
                more ? bundle : null, (byte) 2);
    }

    public final boolean isLoading() {
        return handler.loading;
    }

    /** Shows an answer: its rows (the layers, or the one layer's points) are listed. */
    public final void render(Bundle answer) {
        bundle = answer;
        activeSearch = lastSearch = answer;
        // a new answer is counted afresh (the list keeps the count of the rows it had listed)
        results.selectedRow = -1;
        buildItemList();
        showIfEmpty();
    }

    /** An answer without rows says so, as the search widget does (text 444). */
    private void showIfEmpty() {
        if (getResultCount() == 0 && ScreenManager.getCurrentScreen() == this) {
            DialogContainer.createSimple(StringPool.getString(444), false);
        }
    }

    /** Lists the answer shown from its first row. */
    public final void buildItemList() {
        cell.clearCells();
        results.resetSelection();
        contentList.refresh();
    }

    /** The rows listed. */
    public final int getResultCount() {
        return bundle == null ? 0 : results.getVisibleCount();
    }

    /** The place of a row (null for a row without one, such as a layer). */
    public final Place getResultPlace(int index) {
        Object row = results.getItemAt(index);
        return row instanceof Item ? ((Item) row).extra : null;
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
            ScreenManager.popScreen(true);
            listener.onComplete(place);
        } else {
            DetailsScreen details = (DetailsScreen) game.createScreen(140);
            details.showDetails(place);
        }
    }

    public void onAction(ActionEvent event) {
        if (event.getSource() == contentList) {
            if (contentList.getSelectedIndex() >= 0) {
                openResult(contentList.getSelectedIndex());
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
                ScreenManager.popScreen(true);
                if (placeListener != null) {
                    placeListener.onClose(null);
                    placeListener = null;
                }
                break;
            default:
                return;
        }
        event.consume();
    }

    /** What the result list reads of this screen: the answer, the list and the cached counts. */
    private final class ResultSource implements Settings {
        public Bundle getStyle() {
            return bundle;
        }

        public SearchList getPanel() {
            return contentList;
        }

        public int getIndex() {
            return resultIndex;
        }

        public void setIndex(int index) {
            resultIndex = index;
        }

        public void setScale(int value) {
            resultScale = value;
        }

        public void setOffset(int value) {
            resultOffset = value;
        }

        /** No rows come before the results. */
        public int getCount2() {
            return 0;
        }

        /** True while a page is being asked for. */
        public boolean isEnabled2() {
            return handler.loading;
        }

        public boolean isVisible() {
            return SearchScreen.this.isVisible();
        }
    }

    // ---- answers of the search request (EventSink) ----

    /**
     * An answer: a new one replaces the list, a page (type 1) extends the kept one. It comes on the
     * network thread; the list is rebuilt on the display thread, which paints its rows.
     */
    public final void post(final Object response, int type) {
        MainApp.runOnUi(new Runnable() {
            public void run() {
                if (response instanceof Bundle) {
                    render((Bundle) response);
                } else if (response instanceof Response) {
                    buildItemList();
                }
            }
        });
    }

    /** The request failed with this code: the list is emptied and says nothing was found. */
    public final void write(byte code) {
        MainApp.runOnUi(new Runnable() {
            public void run() {
                bundle = null;
                activeSearch = null;
                buildItemList();
                showIfEmpty();
            }
        });
    }

    /** The request is over. */
    public final void reset() {
        repaint();
    }
}
