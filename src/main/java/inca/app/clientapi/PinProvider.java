/*
 * Implements HttpConnection2 for a MainApp, mostly by forwarding calls to it: sound lookups,
 * readiness, place queries on the location repository, HTTP opens, location reports, GPS fixes and
 * download-manager layers. Its own logic is choosing pin images, where getImage(Place, byte) tries
 * several sources in a fixed order and falls back to getImage(int) for branded places. request
 * queues an AboutTask, which reaches back into the app through the static getApp.
 */
package inca.app.clientapi;

import app.data.PositionFix;
import app.core2.HttpConnection2;
import app.core2.CommandListener;
import app.core2.HttpResponse;
import app.core2.ValueListener;
import app.place.Place;
import app.report.LocationReport;
import app.map.Tile;
import app.map.util.ImageLoader;

import inca.app.MainApp;
import inca.app.settings.ItemStore;

import app.core.BaseImage;

import java.util.Vector;

public final class PinProvider implements HttpConnection2 {

    private MainApp app;
    private int pinCount = 0;

    public PinProvider(MainApp app) {
        this.app = app;
    }

    /**
     * Loads "/i/branded_poi/<type>.png" (type 42 gives "/i/branded_poi/42.png") and falls back to
     * the generic location pin when that load returns null.
     */
    public final BaseImage getImage(int type) {
        String filename = null;
        filename = Integer.toString(type) + ".png";
        BaseImage icon = null;
        String path = "/i/branded_poi/" + filename;
        icon = ImageLoader.loadImage(path, true);
        if (icon == null) {
            icon = ImageLoader.loadImage("/i/map/pins/pin_location.png", true);
        }
        return icon;
    }

    // picks the pin image for a place
    public final BaseImage getImage(Place place, byte pinType) {
        // Precedence is: highlight flag, then the new record type, then the record type (both only
        // for pinType 2 or 3), then category. Each later stage runs only while icon is still null.
        // The result can be null, for example for an unflagged place with pinType 1 whose category
        // is not 11, 15 or 17.
        BaseImage icon = null;

        // highlighted places first
        if (place.isBblFlagged()) {
            icon = ImageLoader.loadImage("/i/map/pins/pin_highlight.png", true);
        }

        if (icon == null && (pinType == 2 || pinType == 3)) {
            switch (place.getRecordNewType()) {
                // With pinType 2 there is no break here, so 'P' falls through into 'S' and gets
                // the highlight pin. With pinType 3 it gets the destination pin.
                case 'P':
                    if (pinType != 2) {
                        icon = ImageLoader.loadImage("/i/map/pins/pin_destination.png", true);
                        break;
                    }
                case 'S':
                    icon = ImageLoader.loadImage("/i/map/pins/pin_highlight.png", true);
                    break;
                case 'Q':
                    if (pinType == 2) {
                        icon = ImageLoader.loadImage("/i/map/pins/pin_location.png", true);

                    } else {
                        icon = ImageLoader.loadImage("/i/map/pins/pin_location.png", true);
                    }
            }
            // if no icon is found, check the record type
            if (icon == null) {
                // Reached only when the new record type gave no image. Characters other than '<',
                // '@' and 'B' leave icon null for the category stage.
                switch (place.getRecordType()) {
                    case '<':
                        icon = ImageLoader.loadImage("/i/map/pins/pin_saved.png", true);
                        break;
                    case '@':
                        icon = ImageLoader.loadImage("/i/map/pins/pin_received.png", true);
                        break;
                    case 'B':
                        icon = ImageLoader.loadImage("/i/map/pins/pin_location.png", true);
                }
            }
        }
        // check for the category
        if (icon == null) {
            switch (place.category) {
                case 11:
                    icon = ImageLoader.loadImage("/i/general/pin.png", true);
                    break;
                case 15:
                    // For category 15 the place's city id is used as the branded POI image number.
                    icon = getImage(place.getCityId());
                    break;
                case 17:
                    icon = ImageLoader.loadImage("/i/map/pins/pin_location.png", true);
                    break;
                default:
                    if (pinType == 2 || pinType == 3) {
                        icon = ImageLoader.loadImage("/i/map/pins/pin_location.png", true);
                    }
            }
        }
        return icon;
    }

    public final byte getMode() {
        return 0;
    }

    public final void setCommandListener(CommandListener layer) {
        app.getDownloadManager().addLayer(layer);
    }

    public final void request(ValueListener listener, String message, boolean appName) {
        // When the state returned is initStepDone, the request is dropped. In every other state
        // the dialog task is posted to the UI thread.
        int state = app.awaitInitState(MainApp.initStepScreen);
        if (state == MainApp.initStepDone) {
            return;
        }
        MainApp.runOnUiAsync(new AboutTask(this, appName, message, listener));
    }

    public final int getCode(int type) {
        return app.getSoundDuration(type);
    }

    public final boolean isConnected() {
        return app.isReady();
    }

    public final boolean isValid(int[] position, int zoom, int type) {
        return app.playSounds(position, zoom, type);
    }

    public final Vector findPlaces(byte querytype, Tile tile) {
        return app.locationRepository.findPlaces(querytype, tile);
    }

    public final Place findPlace(byte querytype, Tile tile) {
        return app.locationRepository.findPlace(querytype, tile);
    }

    public final int count() {
        return ItemStore.getModCount();
    }

    /**
     * The appendparam and waitForConnection arguments are not used; every open passes 2 and true
     * to the platform.
     */
    public final HttpResponse open(String url, int appendparam, boolean waitForConnection) {
        return app.platform.open(url, 2, true);
    }

    public final LocationReport getLocationReport() {
        LocationReport request = new LocationReport();
        app.platform.fillReport(request);
        return request;
    }

    public final PositionFix getPositionFix() {
        // Stays null when the app has no GPS receiver.
        PositionFix gpsInfo = null;
        if (app.gpsReceiver != null) {
            gpsInfo = app.gpsReceiver.getFix(30000, true);
        }
        return gpsInfo;
    }

    /**
     * Static package-level accessor so AboutTask can read the app's platform properties.
     */
    static MainApp getApp(PinProvider provider) {
        return provider.app;
    }
}
