package inca.app.gui.screens.search;

import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;
import static testutil.Midlet.texts;

import app.core.Command2;
import app.core.Scheduler;
import app.core.event.ActionEvent;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.gui.search.SearchList;
import inca.app.settings.AppSettings;

import org.junit.BeforeClass;
import org.junit.Test;

/** The search screen's rows as SearchResultCell draws them, on the MIDlet started against the stand-in server. */
public class SearchResultCellTest {
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        // The one-time roaming notice was seen on an earlier run (a dialog here would be taken for the answer's).
        AppSettings.roamingNoticePending = false;
        app = testutil.Midlet.start(60000);
    }

    /** The drawn texts of row i of the screen's list. */
    private static String row(SearchScreen screen, int i) {
        final String[] row = new String[1];
        MainApp.runOnUi(() -> {
            SearchList list = screen.contentList;
            row[0] = texts(list.getDataSource().getItem(list, list.getModel().get(i), i, false));
        });
        return row[0];
    }

    /** Presses the keys of one letter each, waiting out the multi-tap between letters. */
    private static void type(int[]... letters) throws Exception {
        for (int[] letter : letters) {
            keys(letter);
            Thread.sleep(700);
        }
    }

    private static void search(SearchScreen screen) {
        MainApp.runOnUi(() -> screen.onAction(new ActionEvent(new Command2("", 1201))));
    }

    @Test
    public void aRowShowsItsPlacesNameAddressAndPhoneAndAnUnknownNameFindsNothing() throws Exception {
        // The map's search entry (the curtain's Navigate, 1014) opens the screen; "mill" typed, then Search
        MainApp.runOnUi(() -> ScreenManager.getCurrentScreen().onAction(new ActionEvent(new Command2("", 1014))));
        SearchScreen screen = (SearchScreen) ScreenManager.getCurrentScreen();
        type(new int[] {'6'}, new int[] {'4', '4', '4'}, new int[] {'5', '5', '5'}, new int[] {'5', '5', '5'});
        search(screen);
        long end = System.currentTimeMillis() + 15000;
        while (screen.getResultCount() == 0) {
            assertTrue("no places came back", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        // world.txt: Mill Lane Fuel (30 Mill Lane) and Mill Pizza (12 Mill Lane), each row its own
        String rows = row(screen, 0) + "\n" + row(screen, 1);
        assertTrue(rows, rows.contains("Mill Lane Fuel|30 Mill Lane, Lindenport|") && rows.contains("|+3110555012|"));
        assertTrue(rows, rows.contains("Mill Pizza|12 Mill Lane, Lindenport|") && rows.contains("|+3110555016|"));
        // the field cleared with the clear key, "zyz" typed, then Search
        keys(Scheduler.KEY_CLEAR, Scheduler.KEY_CLEAR, Scheduler.KEY_CLEAR, Scheduler.KEY_CLEAR);
        type(new int[] {'9', '9', '9', '9'}, new int[] {'9', '9', '9'}, new int[] {'9', '9', '9', '9'});
        search(screen);
        while (screen.getResultCount() > 0 || !ScreenManager.hasOverlay()) {
            assertTrue("nothing said no place was found", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
