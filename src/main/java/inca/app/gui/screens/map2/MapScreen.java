package inca.app.gui.screens.map2;

import app.ui.carousel.Carousel;
import app.curtain.Curtain;
import app.core.Command2;
import app.core.Display2;

import app.core2.KeyFilter;
import app.core2.TimerThread;
import app.core2.TimerToken;
import app.data.PositionFix;
import app.place.Place;
import app.map.util.RouteGuide;
import app.map.util.StringPool;
import app.screen.ScreenManager;

import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import inca.app.gui.map.MapCanvas;
import inca.app.gui.screens.cells.ItemActionHandler;
import inca.app.resource.CustomizationLoader;
import inca.app.resource.ResourceManager;
import inca.app.settings.AppSettings;

/**
 * The main map canvas.
 *
 */
public final class MapScreen
extends BaseMapScreen
implements KeyFilter {

    // set until the screen has been shown once
    private boolean firstShow = true;


	/**
	 * Creates a new <code>MapScreen</code> object.
	 *
	 * @param app the application MainApp instance
	 */
    public MapScreen(final MainApp app) {
        // The id 101 is the same one DestinationScreen uses to recreate this screen after popping
        // all screens.
        super(app, 101);
        // The main map shows the server's pending advert (BaseScreen.onResume) in its slot 1; the
        // weather screen's banner takes slot 2.
        advertSlot = 1;

        // A pending message switches the map component to mode 1, overriding the mode 0 that
        // BaseMapScreen sets.
        if (game.lastMessage != null) {
            mapComponent.mode = (byte) 1;
        }

        captureKeys = true;

        // get place
        Place p = null;
        // The start place is picked in this order: the current GPS fix, then the last selected
        // place, then the configured initial coordinates, then the fixed pair below.
        if (game.gpsReceiver.getLatestFix() != null) {
            PositionFix fix = game.gpsReceiver.getNavFix(false);
            if (fix != null) {
                p = new Place(fix);
                p.packLocation();
            }
        }
        if (p == null) {
            p = game.locationRepository.current;
        }
        if (p == null) {
            p = new Place((byte) 11);

            CustomizationLoader rm = ResourceManager.getInstance().getSettings();
            // A missing or non-numeric setting makes Integer.valueOf throw, which sends both
            // coordinates to the fixed fallback together, never one of each.
            try {
                p.latitude = Integer.valueOf(rm.getString("INITIAL_MAP_LATITUDE")).intValue();
                p.longitude = Integer.valueOf(rm.getString("INITIAL_MAP_LONGITUDE")).intValue();
            } catch (Exception e) {
                p.latitude = 32164819;
                p.longitude = 34812170;
            }
            // The coordinates are packed after they are set, the same as in the GPS branch.
            p.packLocation();
        }

        tileMode = 0;

        int zoom = p.getZoomLevel();
        if (game.autoRefresh) {
            // The setting is doubled, so it is read as a radius and dist is the width to fit. A
            // value of zero or less keeps the place's own zoom level.
            int dist = 2 * ResourceManager.getInstance().getSettings().getInt("MAP_STARTUP_MINIMUM_RADIUS");
            System.out.println("distanceToDisplay:"+dist);
            if (dist > 0) {
                // check map dimensions: the screen is not laid out yet, so the display's are taken
                int width  = Display2.getInstance().getWidth();
                int height = Display2.getInstance().getHeight()-getHeaderHeight(true);
                // scale the lowest map dimension
                long span = (width < height ? width : height) * RouteGuide.scaleToMeters(p.latitude, 0);
                int z = 0;
                // zoom out until the span covers the distance
                while (dist > span && z < 17) {
                    span <<= 1;
                    z++;
                }
                zoom = z;
            }
        }

        // request map data
        game.runMapAction(new MapAction(p, zoom, (byte) 2));
        // set location
        game.locationRepository.select(p, false, (game.lastMessage == null));

        setupScreen();
        resetNavigation();
        // The selected index moves up by one when screens are stacked, because BaseMapScreen puts
        // a go-back item at index 0.
        overlay.setSelectedIndex(1 + (game.hasScreens() ? 1 : 0));
        mapStyle = 22;
    }

    public final void onStart() {
        super.onStart();
        // The carousel opens only if the setting is on, this is the carousel's first run, the
        // content download is enabled, and a carousel exists.
        if (ResourceManager.getInstance().getSettings().getBoolean("AUTO_OPEN_CAROUSEL_UPON_LOGIN") && Carousel.firstRun && game.isDownloadEnabled() && getCurrentForm() != null) {
            toggleCarousel();
        }
    }

    /**
     * This repeats the onStart check, so the carousel can also open when the screen is activated
     * again.
     */
    public final void onActivate() {
        if (ResourceManager.getInstance().getSettings().getBoolean("AUTO_OPEN_CAROUSEL_UPON_LOGIN") && Carousel.firstRun && game.isDownloadEnabled() && getCurrentForm() != null) {
            toggleCarousel();
        }
    }

    protected final void buildItemList() {
        // The item for the place the constructor made current comes first and is only added while
        // a message is pending. A null or blank name is replaced by pooled string 151.
        if (game.lastMessage != null) {
            Place p = game.locationRepository.current;

            // try name
            String name = p.getDisplayName();
            if (name == null || name.trim().length() <= 0) {
                name = StringPool.getString(151);
            }
            overlay.addItem(new ItemActionHandler(name, 1018, game, p, (byte) 1));
        }
        overlay.addItem(new Command2(StringPool.getString(9), 1014));
        overlay.addItem(new Command2(StringPool.getString(68), 1015));
        overlay.addItem(new Command2(StringPool.getString(43), 1016));
    }


	/**
	 * Called when the displayed screen returns.
	 *
	 */
    public final void onBack() {
        // A fix at most 30 seconds old counts. With one the search state becomes 1 (the place of
        // the position is taken and looked up), without one 2 (which stops the search).
        PositionFix fix = game.gpsReceiver.getFixOrDemo(30 * 1000);
        game.setSearchState((fix != null) ? (byte) 1 : (byte) 2);

        super.onBack();

        int oldMode = mapStyle;
        if (fix != null) {
            mapStyle = 13;
        } else {
            mapStyle = 22;
        }

        // MapCanvas.zoomLevel is written only when the style actually changed.
        if (oldMode != mapStyle) {
            MapCanvas.zoomLevel = mapStyle;
        }
    }


	/**
	 * Called when this screen becomes visible.
	 *
	 */
    public final void onResume() {
        // The location is captured before super.onResume runs.
        currentMap = game.getCurrentLocation();

        super.onResume();

        if (game.lastMessage != null) {
            if (firstShow) {
                overlay.setSelectedIndex(1);
            }
            // An empty message clears the title instead of showing an empty one.
            if (game.lastMessage.length() > 0) {
                setTitle(game.lastMessage);
            } else {
                setTitle((String) null);
            }
        }

        // no longer first time
        firstShow = false;

        if (game.autoRefresh) {
            if (AppSettings.reroutingEnabled) {
                // save location
                if (currentMap != null) {
                    game.addRecentDestination(currentMap);
                }
            }

            // Timer ids 10 and 20 come back through setState: 10 checks roaming after 2 s, and 20
            // handles routes after 5 s.
            TimerThread.schedule(10, this, 2 * 1000);

            // check for routes
            TimerThread.schedule(20, this, 5 * 1000);
        }
        game.setMapVisible(true);
    }

    protected final void onSizeChanged2(final int w, final int h) {
        super.onSizeChanged2(w, h);
        // A size change cancels a pending shutdown timer and also clears the routes.
        if (pendingTimer != null) {
            TimerThread.cancel(pendingTimer);
            pendingTimer = null;
            game.clearRoutes();
        }
    }

    public final void onHide() {
        // A pending close only relayouts, restores focus and hides the curtain. The flag is reset
        // so the next hide takes the normal path.
        if (pendingClose) {
            pendingClose = false;

            onLayout();
            // give focus
            if (getScrollable(false) != null) {
                getScrollable(false).restore();
            }
            // remove curtain
            Curtain.setCurrent(getScrollable(true));

            if (getNotification() != null) {
                clearNotifications();
            }
        } else {
            game.setMapVisible(false);

            super.onHide();

            // record last location
            currentMap = game.getCurrentLocation();
        }
    }


	/**
	 * Display has been lost.
	 */
    public final void onPause() {
        // Leaving the screen with a pending message drops it, clears the selection, commits, and
        // ends navigation.
        if (game.lastMessage != null) {
            game.lastMessage = null;
            game.locationRepository.setSecondarySelection((Place) null);
            game.locationRepository.save();

            game.cleanupNavigation();
        }

        super.onPause();
    }

    /**
     * Ids 10, 20 and 6577 are handled here and every other id goes to the superclass. The method
     * always returns false.
     */
    public final boolean onTimer(final int state) {
        switch (state) {
            case 10:
                // A dialog that is up (an invocation's) waits for its answer; the roaming check
                // comes again 2 s later, so its notice comes after the dialog.
                if (ScreenManager.hasOverlay()) {
                    TimerThread.schedule(10, this, 2 * 1000);
                } else {
                    game.checkRoaming();
                }
                break;

            case 20:
                // When a stop is requested, token 6577 fires after 60 s. It is kept in
                // pendingTimer so onSizeChanged2 can cancel it.
                if (game.stopRequested) {
                    if (pendingTimer != null) {
                        TimerThread.cancel(pendingTimer);
                    }
                    pendingTimer = new TimerToken(6577);
                    TimerThread.schedule(pendingTimer, this, 60000);
                }
                if (!game.stopRequested && AppSettings.showSatellite) {
                    game.reloadRoutes();
                }
                break;

            case 6577:
                // Both flags are written under the shared lock before shutdown starts.
                synchronized (AppSettings.syncLock) {
                    AppSettings.showSatellite = true;
                    AppSettings.settingsDirty = true;
                }
                game.shutdown(false);
                break;

            default:
                super.onTimer(state);
        }
        return false;
    }

}
