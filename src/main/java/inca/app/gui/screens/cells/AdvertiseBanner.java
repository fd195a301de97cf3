package inca.app.gui.screens.cells;

import app.core.BaseImage;

import app.place.Place;
import app.map.util.StringPool;
import inca.app.MainApp;
import inca.protocol.PacketData;
import inca.protocol.PacketHandler;
import app.net.HttpLink;

/**
 * Banner for one advert packet. Type 1 shows an icon with title and body text; any other type
 * shows a buy hint above an image.
 */
public final class AdvertiseBanner extends a.b.a.a_2 {

    public int displayMillis = 0;
    private a.b.a.e_2 countdownLabel;
    private PacketData advert;
    private MainApp app;

    public AdvertiseBanner(final PacketData packet, final MainApp app,
                            final byte placeIndex) {
        advert = packet;
        advert.propagate(placeIndex);
        this.app = app;
        k(true);

        switch (packet.type) {
            case 1:
                a(new a.b.a.d.c_2());
                HttpLink.loadSelection("AdvertiseBannerIconAndText", this);

                // The icon bytes are the first dataLength bytes of data.
                final BaseImage icon = BaseImage.fromBytes(advert.data, 0, advert.dataLength);
                final a.a.a.b.e_2 iconLabel;
                (iconLabel = new a.a.a.b.e_2(icon)).a_13().c(0);

                a("West", iconLabel);

                final a.b.a.a_2 textPanel;
                (textPanel = new a.b.a.a_2()).a(new a.b.a.d.a_2(2));

                countdownLabel = new a.a.a.b.e_2(a.a.a.c.c_2.a_10(advert.title));
                countdownLabel.a_13().a(a.a.a.c.c_2.a_8("size=medium,style=rich"));
                countdownLabel.b(true);
                countdownLabel.a_13().c(0);

                textPanel.a_14(countdownLabel);
                final a.a.a.b.e_2 promo;
                (promo = new a.a.a.b.e_2()).b(a.a.a.c.c_2.a_10(advert.body));
                promo.m(4);

                final a.b.a.a.b_2 promoStyle;
                (promoStyle = promo.a_13()).a(a.a.a.c.c_2.a_8("size=small,style=rich"));
                promoStyle.c(0);
                textPanel.a_14(promo);

                a("Center", textPanel);
                break;
            default:
                a(new a.b.a.d.c_2());

                final int screenWidth = a.b.a.k.a().b_5();
                final a.a.a.b.e_2 buyBar;

                (buyBar = new a.a.a.b.e_2()).b(a.a.a.c.c_2.a_10(StringPool.getStringReplaced(653, "<button>", "<img=/i/btn/3.png>")));
                buyBar.m(4);
                final a.b.a.a.b_2 buyStyle;
                (buyStyle = buyBar.a_13()).a(a.a.a.c.c_2.a_8("size=small,style=rich"));
                buyStyle.a(a.b.a.a.a_2.a().a("SearchScreenMsg").a());
                buyStyle.a(0, 0, 0, 0);
                buyStyle.b(0, 0, 0, 0);
                final int height = buyBar.j();
                buyBar.a(new a.b.a.i.a_2(screenWidth, height));
                this.a("North", buyBar);

                HttpLink.loadSelection("AdvertiseBannerImageOnly", this);
                // The image-only layout reads dataImage and dataLengthImage, not data.
                final BaseImage advertImg = BaseImage.fromBytes(advert.dataImage, 0, advert.dataLengthImage);

                final a.a.a.b.e_2 advertLabel = new a.a.a.b.e_2(advertImg);
                advertLabel.m(4);
                final a.b.a.a.b_2 canvas;
                (canvas = advertLabel.a_13()).c(0);
                canvas.a(0, 0, 0, 0);
                canvas.b(0, 0, 0, 0);
                canvas.a(14496563);
                a("Center", advertLabel);
                break;
        }

        // Converts seconds to milliseconds, e.g. 5 becomes 5000.
        displayMillis = PacketHandler.getInstance().displaySeconds * 1000;
    }

    public void reportClick() {
        // Nothing is reported without at least one sub-message, and only the first one is sent.
        if (advert == null || advert.subCount <= 0 || advert.subMessages == null) {
            return;
        }

        final Place clickedAdvert = advert.subMessages[0];
        PacketHandler.getInstance().report(clickedAdvert, (byte) 0, null);
    }

    /**
     * countdownLabel exists only for type 1 banners, so other types just report.
     */
    protected final void B() {
        super.B();

        if (countdownLabel != null) {
            countdownLabel.a(30L, true);
        }

        reportClick();
    }

    public void handleKey(final int keyCode) {
        // key code 51 is the '3' key
        if (keyCode == 51 || app.matchesKey((char) keyCode, '3')) {
            // Only a negative subCount blocks opening; zero still opens the advert screen.
            if (advert.subCount < 0) {
                return;
            }

            final LocationAdScreen adScreen;
            (adScreen = (LocationAdScreen) app.createScreen(135)).showAdvert(advert);

            k(true);
        } else {
            k(false);
        }
    }
}
