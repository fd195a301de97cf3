package inca.app.gui.screens.search;

import static org.junit.Assert.assertTrue;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.ImageComponent;
import app.core.TextComponent;
import inca.app.MainApp;
import inca.app.gui.search.SearchList;

import org.junit.BeforeClass;
import org.junit.Test;

/** The search screen's rows as SearchResultCell draws them, on the MIDlet started against the stand-in server. */
public class SearchResultCellTest {
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = testutil.Midlet.start(60000);
    }

    /** The texts of the labels and text areas under c. */
    private static String texts(Component c) {
        String s = c instanceof ImageComponent ? ((ImageComponent) c).getText() + "|"
                : c instanceof TextComponent ? ((TextComponent) c).getText() + "|" : "";
        if (c instanceof ComponentContainer) {
            ComponentContainer box = (ComponentContainer) c;
            for (int i = 0; i < box.getComponentCount(); i++) {
                s += texts(box.getComponent(i));
            }
        }
        return s;
    }

    @Test
    public void aRowOfTheAnswerShowsItsPlacesName() throws Exception {
        final SearchScreen[] screen = new SearchScreen[1];
        MainApp.runOnUi(() -> {
            screen[0] = (SearchScreen) app.createScreen(120);
            screen[0].startSearch("market cafe", null);
        });
        long end = System.currentTimeMillis() + 15000;
        while (screen[0].getResultCount() == 0) {
            assertTrue("no places came back", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        final String[] row = new String[1];
        MainApp.runOnUi(() -> {
            SearchList list = screen[0].contentList;
            row[0] = texts(list.getDataSource().getItem(list, list.getModel().get(0), 0, true));
        });
        assertTrue(row[0], row[0].startsWith("Market Corner Cafe|"));
    }
}
