package inca.app.gui.screens;

import app.screen.Banner;
import app.screen.MainMenu;

import app.core2.Config;

import inca.app.MainApp;
import inca.app.gui.screens.cells.AdvertiseBanner;
import inca.protocol.PacketData;
import inca.protocol.PacketHandler;

/**
 * Base for application screens. It holds the MainApp and supplies its platform as the layout root.
 */
public class BaseScreen
        extends MainMenu {
    public MainApp game;

    public BaseScreen(MainApp game, int screenId) {
        super(screenId);
        this.game = game;
    }

    /**
     * The slot an advert banner takes on this screen (PacketData.propagate), -1 for none; a screen
     * that shows adverts sets it in its constructor.
     */
    protected byte advertSlot = -1;

    protected void onSizeChanged2(int width, int height) {
    }

    protected byte getAdvertSlot() {
        return advertSlot;
    }

    /**
     * game is assigned after super(screenId) returns. A call made during the superclass
     * constructor gets null.
     */
    protected final Config createLayoutRoot() {
        if (this.game != null) {
            return this.game.platform;
        }
        return null;
    }

    public void onResume() {
        // Shows an advertisement banner when this screen has an ad slot
        byte adPosition = getAdvertSlot();
        // -1 means no ad slot. Any exception while fetching or building the banner is printed, and
        // super.onResume still runs.
        if (adPosition != -1) {
            try {
                PacketData adContent = PacketHandler.getInstance().findMessage((byte) 11);
                if (adContent != null) {
                    AdvertiseBanner adPopup = new AdvertiseBanner(adContent, this.game, adPosition);

                    // The banner reports itself shown (status 0) when it is attached.
                    Banner.enqueue(new Banner(this, adPopup, adPopup.displayMillis, true, true));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onResume();
    }
}
