/*
 * Search bar screen whose resetTitle also calls onResume after the base reset. The handler
 * argument is not kept.
 */
package inca.app.clientapi;

import inca.app.MainApp;
import inca.app.gui.screens.search.SearchBarScreen;

final class SearchResults extends SearchBarScreen {
    SearchResults(ApiActionHandler handler, MainApp app) {
        super(app);
    }

    public final void resetTitle() {
        super.resetTitle();
        this.onResume();
    }
}
