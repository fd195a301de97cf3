/*
 * Builds an advert banner from a PacketData and picks its layout from packet.type. Type 1 puts an
 * icon decoded from data at the west, with a column of a looping title and a body text in the
 * centre. Any other type puts a full-width rich-text bar at the north over an image decoded from
 * extra. Each attach rewinds the title, when there is one, and queues a report for the advert's
 * first sub-message; scrollBy opens screen 135 with the packet when '3' is released.
 */
package inca.app.gui.screens.cells;

import app.core.BaseImage;
import app.core.ComponentContainer;
import app.core.Display2;
import app.core.ImageComponent;
import app.core.config.ResourceConfig;
import app.core.geom.Size;
import app.core.layout.BoxLayout;
import app.core.layout.FlowLayout;
import app.core.resource.Resource;
import app.font.BitmapFont;
import app.textfield.AnimatedItem;

import app.place.Place;
import app.map.util.StringPool;
import inca.app.MainApp;
import inca.protocol.PacketData;
import inca.protocol.PacketHandler;
import app.net.HttpLink;

public final class AdvertiseBanner extends ComponentContainer {

    public int displayMillis = 0;
    /**
     * Only created in the type 1 branch; for other types it stays null, which onAttach checks for.
     */
    private AnimatedItem countdownLabel;
    private PacketData advert;
    private MainApp app;

    public AdvertiseBanner(final PacketData packet, final MainApp app,
                            final byte placeIndex) {
        advert = packet;
        // propagate(placeIndex) runs before any packet field is read below.
        advert.propagate(placeIndex);
        this.app = app;
        setFocusable(true);

        // Only type 1 gets the icon-and-text layout; every other value, including 0, falls to the
        // image-only default.
        switch (packet.type) {
            case 1:
                setLayout(new FlowLayout());
                HttpLink.loadSelection("AdvertiseBannerIconAndText", this);

                final BaseImage icon = BaseImage.fromBytes(advert.data, 0, advert.dataLength);
                final AnimatedItem iconLabel;
                (iconLabel = new AnimatedItem(icon)).getStyle().setAlpha(0);

                addConstrained("West", iconLabel);

                final ComponentContainer textPanel;
                (textPanel = new ComponentContainer()).setLayout(new BoxLayout(2));

                countdownLabel = new AnimatedItem(BitmapFont.toRichText(advert.title));
                countdownLabel.getStyle().setFont(BitmapFont.createFont("size=medium,style=rich"));
                countdownLabel.setLoop(true);
                countdownLabel.getStyle().setAlpha(0);

                textPanel.addComponent(countdownLabel);
                // A null body gives empty text; otherwise the first bodyLength bytes are decoded
                // with the platform default charset.
                final AnimatedItem promo;
                (promo = new AnimatedItem()).setText(BitmapFont.toRichText(advert.body == null ? "" : new String(advert.body, 0, advert.bodyLength)));
                promo.setAlignment(4);

                final Resource promoStyle;
                (promoStyle = promo.getStyle()).setFont(BitmapFont.createFont("size=small,style=rich"));
                promoStyle.setAlpha(0);
                textPanel.addComponent(promo);

                addConstrained("Center", textPanel);
                break;
            default:
                setLayout(new FlowLayout());

                final int screenWidth = Display2.getInstance().getDisplayWidth();
                final AnimatedItem buyBar;

                (buyBar = new AnimatedItem()).setText(BitmapFont.toRichText(StringPool.getStringReplaced(653, "<button>", "<img=/i/btn/3.png>")));
                buyBar.setAlignment(4);
                final Resource buyStyle;
                (buyStyle = buyBar.getStyle()).setFont(BitmapFont.createFont("size=small,style=rich"));
                // This font replaces the one set just above, and it is in place, with margin and
                // padding zeroed, before the preferred height is read.
                buyStyle.setFont(ResourceConfig.getInstance().getComponentStyle("SearchScreenMsg").getFont());
                buyStyle.setMargin(0, 0, 0, 0);
                buyStyle.setPadding(0, 0, 0, 0);
                final int height = buyBar.getPreferredHeight();
                // Width is forced to the full display width while the height stays the measured
                // one, e.g. a 240 px display and a 30 px text row give 240 by 30.
                buyBar.setPreferredSize(new Size(screenWidth, height));
                this.addConstrained("North", buyBar);

                HttpLink.loadSelection("AdvertiseBannerImageOnly", this);
                // The image-only layout reads the extra image bytes, not data.
                final BaseImage advertImg = BaseImage.fromBytes(advert.extra, 0, advert.extraLength);

                final AnimatedItem advertLabel = new AnimatedItem(advertImg);
                advertLabel.setAlignment(4);
                final Resource canvas;
                (canvas = advertLabel.getStyle()).setAlpha(0);
                canvas.setMargin(0, 0, 0, 0);
                canvas.setPadding(0, 0, 0, 0);
                canvas.setBgColor(14496563);
                addConstrained("Center", advertLabel);
                break;
        }

        // Seconds to milliseconds, e.g. a displaySeconds of 8 gives 8000.
        displayMillis = PacketHandler.getInstance().displaySeconds * 1000;
    }

    /**
     * Returns without reporting when there is no packet, subCount is 0 or less, or subMessages is
     * null; otherwise only subMessages[0] is queued, with code 0 and a null third argument.
     * onAttach calls it, so each attach queues one report.
     */
    public void reportClick() {
        if (advert == null || advert.subCount <= 0 || advert.subMessages == null) {
            return;
        }

        final Place clickedAdvert = advert.subMessages[0];
        PacketHandler.getInstance().queueReport(clickedAdvert, (byte) 0, null);
    }

    protected final void onAttach() {
        super.onAttach();

        if (countdownLabel != null) {
            // Sets the title's animation position to 30; skipped for banners other than type 1,
            // which have no title label.
            countdownLabel.setPosition(30L, true);
        }

        reportClick();
    }

    /**
     * A key released on the screen the banner is shown on (AppScreen hands it to the banner's
     * content first): '3' opens the advert's details (135) and is taken; other keys go on.
     */
    public void scrollBy(final int keyCode) {
        // Cleared on every call, so it is true afterwards only when '3' actually opened the advert
        // screen.
        handled = false;
        // key code 51 is the '3' key
        if (keyCode == 51 || app.matchesKey((char) keyCode, '3')) {
            // A negative subCount leaves the key unhandled; a subCount of 0 still opens the
            // screen, unlike reportClick, which needs at least 1.
            if (advert.subCount < 0) {
                return;
            }

            final LocationAdScreen adScreen;
            (adScreen = (LocationAdScreen) app.createScreen(135)).showAdvert(advert);

            handled = true;
        }
    }
}
