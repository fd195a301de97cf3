/*
 * Base for map screens: it holds a MapPanel, a location balloon shown as the header, a zoom-hint
 * curtain and a place-search state machine kept in game.searchState. Focus and move events from
 * the map set or clear a pending map object. showPendingObject either shows it in the balloon at
 * once or stores it while the screen is deferred or paused, until resumePending. While
 * navigationActive is set, onBack (with fresh GPS fixes) and repository onAdd and onRemove call
 * advanceState, which moves through states 0 to 3. onResume registers the screen with the game and
 * the repository and onHide removes it, unless pendingClose from showDialog keeps both while the
 * search screen is on top. onPause nulls mapComponent and onResume restores it from panel, and
 * toggleTraffic flips render flags and polls the map's mode on timer 187.
 */
package inca.app.gui.screens;

import app.textfield.AnimatedItem;
import app.textfield.TextArea;
import app.textfield.WaitSprite;
import app.curtain.Curtain;
import app.curtain.CurtainMenu;
import app.font.BitmapFont;
import app.ui.carousel.Carousel;
import app.screen.MenuLayout;
import app.screen.AppScreen;
import app.screen.ScreenTooltip;

import app.core.config.ResourceConfig;
import app.core.event.ActionEvent;
import app.core.BaseImage;
import app.core.Command2;

import app.data.PositionFix;
import app.map.MapObject;
import app.map.MapTile;
import app.map.PlaceKey;
import app.map.util.GeoMath;
import app.map.util.StringPool;
import app.map.util.TextFormatter;
import app.net.HttpLink;
import app.place.Place;

import app.core2.KeyFilter;
import app.core2.SmsMessage;
import app.core2.TimerToken;
import app.core2.TimerThread;

import inca.app.MainApp;
import inca.app.gui.map.MapCanvas;
import inca.app.gui.map.MapListener;
import inca.app.gui.map.MapPanel;
import inca.app.gui.screens.cells.LocationBalloon;
import inca.app.gui.screens.cells.ToggleLabel;
import inca.app.gui.screens.details.DetailsScreen;
import inca.app.gui.screens.navigation.TrafficInfoScreen;
import inca.app.gui.screens.search.SearchScreen;
import inca.app.listener.ItemListener;
import inca.app.listener.LifecycleListener;
import inca.app.resource.ResourceManager;
import inca.app.settings.AppSettings;
import inca.cache.TileCache;

public abstract class BaseMapScreen
        extends BaseScreen
        implements KeyFilter, ItemListener, MapListener {
    protected LocationBalloon sideInfo;
    protected LocationBalloon bottomInfo;
    /**
     * Null between onPause and the next onResume, so code that can run in that window checks it
     * first.
     */
    protected MapPanel mapComponent = null;
    /** game and mapComponent under the names the list screens (cells) use. */
    protected final MainApp app;
    /**
     * Holds the same MapPanel for the screen's whole life; onResume copies it back into
     * mapComponent.
     */
    protected MapPanel panel;
    /**
     * When null, closeRoute and command 2558 hide or show the curtain itself; otherwise the
     * overlay is put back as the curtain's content.
     */
    protected CurtainMenu overlay = null;
    protected int mapStyle = -1;
    /**
     * Set by showDialog and reset by the next onHide, which then skips the full teardown.
     */
    public boolean pendingClose;
    /**
     * When set, handleKeyReleased offers each key to the map panel before anything else.
     */
    public boolean captureKeys = false;
    /**
     * Set by setupScreen; it gates every call into advanceState from onResume, onBack, onAdd,
     * onRemove and refreshIfActive.
     */
    protected boolean navigationActive;
    /**
     * Passed to the map panel's key handling; when set, pausing, resuming and route keys also act
     * on the carousel and the curtain.
     */
    protected boolean hasTarget;
    /**
     * Set by showPendingEvent and cleared by hideTargetInfo and setPendingObject; the details key
     * prefers it to the game's current location.
     */
    protected Place selectedTarget;
    /** A map point whose details open once its address lookup answers (onAdd). */
    private Place detailsPending;
    /**
     * While set, new map objects are stored rather than shown, and the balloon and title label
     * stay hidden.
     */
    private boolean paused;
    /**
     * The tooltip that a traffic toast pushed aside; removeTooltip puts it back.
     */
    private ScreenTooltip pendingToast;
    private TextArea zoomBar = null;
    /**
     * Handle of timer 187; toastTicks counts its polls, and polling stops after more than 10 ticks
     * with no message.
     */
    private TimerToken toastTask;
    private int toastTicks;
    protected boolean navigating = false;
    protected LocationBalloon infoPopup = null;
    protected boolean listEnabled;
    protected boolean tooltipsEnabled = true;
    /**
     * Set on each onResume; until resumePending clears it, non-null map objects are stored in the
     * three fields below.
     */
    private boolean deferred;
    /**
     * Only the arguments of the last deferred call are kept; onHide drops the object.
     */
    private MapObject pendingEvent;
    private byte pendingType;
    private boolean pendingFlag;
    /**
     * True while a map object is focused; showMessage, the title clearing in resetNavigation and
     * the state 3 balloon update are then skipped so the object's balloon stays.
     */
    private boolean suppressPrompt;
    /**
     * Set when there is no fix and the GPS stream has ended, so later fixless onBack calls skip
     * advanceState; a fix or onResume clears it.
     */
    private boolean waitingTarget;
    /**
     * The last distance written into the balloon; -1 forces the next positive distance to be
     * written.
     */
    private int lastDistance;
    /**
     * When false, setTitle falls through to super, and showTarget, setPendingObject and
     * clearPending do nothing.
     */
    protected boolean floatingTitleMode = false;
    private AnimatedItem titleLabel;
    private static final String DETAIL_BUTTON_TEXT;

    public BaseMapScreen(MainApp game, int screenId, byte useFloatingTitle) {
        this(game, screenId);
    }

    public BaseMapScreen(MainApp game, int screenId) {
        super(game, screenId);
        pendingEvent = null;
        pendingType = -1;
        pendingFlag = true;
        titleLabel = null;
        hasTarget = false;
        deferred = false;
        suppressPrompt = false;
        this.pendingClose = false;
        this.navigationActive = false;
        // A single MapPanel backs both mapComponent and panel.
        this.mapComponent = new MapPanel(game, this);
        this.app = game;
        this.panel = this.mapComponent;
        setLayout(new MenuLayout());
        addComponent(this.mapComponent);
        getBodyPanel().setScrollable(false);
        HttpLink.loadSelection("MapComponent", this.mapComponent);
        // Subclasses may override this; AbstractMapScreen sets 2.
        this.mapComponent.setDirection((byte) 1, false);

        this.infoPopup = new LocationBalloon((byte) 80, true);

        // String 621 gets its <zoomOut> and <zoomIn> markers replaced by the asterisk and hashtag
        // button images before it becomes rich text.
        String zoomText = BitmapFont.toRichText(StringPool.replace(StringPool.getStringReplaced(621, "<zoomOut>", "<img=/i/btn/" + "asterisk.png" + ">"), "<zoomIn>", "<img=/i/btn/" + "hashtag.png" + ">"));
        this.zoomBar = new TextArea(zoomText);
        HttpLink.loadSelection("ZoomBarNotification", this.zoomBar);
        this.zoomBar.setMargin(4);
        // The hint is only shown, never focused; command 2558 puts it into the curtain.
        this.zoomBar.setFocusable(false);
        this.zoomBar.setEnabled(true);
        this.zoomBar.onLayoutChanged(true);
    }

    public void onResume() {
        // Objects that arrive before the map reports back through resumePending are stored, not
        // shown.
        deferred = true;
        lastDistance = -1;
        // Restores the panel that onPause set to null.
        this.mapComponent = this.panel;
        game.setMapListener(this);
        game.resetSearchView();
        super.onResume();

        ResourceConfig cfg = ResourceConfig.getInstance();
        int paddingTop = cfg.getInt("MapPaddingTop");
        this.mapComponent.setViewport(paddingTop, 0, 0, 0);
        this.game.locationRepository.addListener(this);
        // mapStyle is -1 unless a subclass sets it; AbstractMapScreen uses 11.
        this.mapComponent.saveState(this.mapStyle);
        this.waitingTarget = false;
        // Nudges the state machine once on each resume while no message is pending.
        if ((this.navigationActive) && (this.game.lastMessage == null)) {
            advanceState(null);
        }
    }

    public void onHide() {
        // Timer 187 is cancelled and any stored object dropped in both branches below.
        if (toastTask != null) {
            TimerThread.cancel(toastTask);
            toastTask = null;
        }
        pendingEvent = null;
        // Kept open for the search screen: layout, curtain and notifications are reset, but the
        // listeners and map state stay.
        if (pendingClose) {
            pendingClose = false;
            onLayout();
            if (this.getScrollable(false) != null) {
                this.getScrollable(false).cancelAnimation();
            }
            Curtain.setCurrent(this.getScrollable(true));
            if (getNotification() != null) {
                clearNotifications();
            }
        } else {
            super.onHide();
            this.mapComponent.reset();
            // Removes this screen as repository listener, matching the addListener(this) in
            // onResume.
            this.game.locationRepository.addListener((ItemListener) null);
            if (floatingTitleMode) {
                updateInfoBubble(false);
                setTitle(null);
            }
            this.game.setMapListener(null);
        }
    }

    /**
     * Publishes the current fix to the game, refreshes the balloon distance in search state 1, and
     * advances the state machine while navigation is active and no message is pending.
     */
    public void onBack() {
        super.onBack();
        PositionFix fix = this.game.gpsReceiver.getFixOrDemo(30000);
        this.game.setGpsFix(fix);
        if ((fix != null)
                && (this.game.getSearchState() == 1) && (floatingTitleMode) && (infoPopup.getParent() != null) && (infoPopup.isReady()) && (infoPopup.locationType == 80)) {
            updateDistance(game.getCurrentLocation(), infoPopup);
        }
        // As in onResume, the state machine waits while a message is pending (its title stays).
        if ((this.navigationActive) && (this.game.lastMessage == null)) {
            if (fix == null) {
                // Without a fix, advanceState runs on each call until the GPS stream ends; once
                // waitingTarget is set, further fixless calls skip it.
                if (!this.waitingTarget) {
                    if (this.game.gpsReceiver.isStreamDone()) {
                        this.waitingTarget = true;
                    }
                    advanceState(null);
                }
            } else {
                if (this.waitingTarget) {
                    this.waitingTarget = false;
                }
                // States 3 and 4 are not advanced from here; for states 0 to 2 a missing
                // currentLocation is first loaded from the location store.
                if (this.game.searchState < 3) {
                    if (this.game.currentLocation == null) {
                        this.game.currentLocation = this.game.getLocationStore(true);
                    }
                    advanceState(null);
                }
            }
        }
    }

    /**
     * Repository callbacks pass the changed place into the state machine, where state 2 compares
     * it with currentLocation. A map point waiting for its details opens them once the lookup has answered.
     */
    public void onAdd(Place added) {
        // Compared by identity, so only the very Place object handed to resolveLocation by the
        // details key opens its details.
        if (added == detailsPending) {
            detailsPending = null;
            // No address near: named as the balloon names it (string 600).
            if (added.getDisplayName().length() == 0) {
                added.attributes.put("N", StringPool.getString(600));
            }
            ((DetailsScreen) this.game.createScreen(140)).showDetails(added);
        }
        if (navigationActive) {
            advanceState(added);
        }
    }

    /**
     * Feeds removed places into the same state handling as onAdd.
     */
    public final void onRemove(Place removed) {
        if (navigationActive) {
            advanceState(removed);
        }
    }

    /**
     * Drives the balloon if it is attached, otherwise the floating title label; either is shown
     * only when flag is true and the screen is not paused.
     */
    private void updateInfoBubble(boolean flag) {
        if (floatingTitleMode) {
            if ((this.infoPopup != null) && (this.infoPopup.getParent() != null)) {
                this.infoPopup.setBalloonVisible((flag) && (!this.paused));
            } else if ((this.titleLabel != null) && (this.titleLabel.getParent() != null)) {
                this.titleLabel.setActive((flag) && (!this.paused));
            }
        }
    }

    /**
     * Only in floating title mode; a null target hides the balloon through showPendingEvent.
     */
    protected final void showTarget(Place target) {
        if (this.floatingTitleMode) {
            showPendingEvent(target, (byte) 80, true);
        }
    }

    protected final void showPendingEvent(Place place, byte locationType, boolean showPopup) {
        if (place == null) {
            hideTargetInfo(locationType, true);
        } else {
            // packLocation runs first because packedLocation is read on the next lines.
            place.packLocation();
            // The packed position is shifted to the game's current zoom level to form the tile key
            // of the wrapper object.
            int mapX = GeoMath.shiftForZoom(GeoMath.unpackX(place.packedLocation), this.game.getZoomLevel());
            int mapY = GeoMath.shiftForZoom(GeoMath.unpackY(place.packedLocation), this.game.getZoomLevel());
            PlaceKey tileKey = new PlaceKey(mapX, mapY, (short) this.game.getZoomLevel());
            this.selectedTarget = place;
            // Wrapped as a type-113 map object and shown with show true; selectedTarget is already
            // set even if the object is only stored.
            showPendingObject(new MapObject((byte) 113, place, tileKey), locationType, true);
        }
    }

    private void hideTargetInfo(byte locationType, boolean hide) {
        // With hide false there is no holder and only selectedTarget is cleared.
        LocationBalloon infoHolder = hide ? this.infoPopup : null;
        if (infoHolder != null) {
            infoHolder.setBalloonVisible(false);
        }
        selectedTarget = null;
    }

    /**
     * Only a non-null object is deferred, and the last one wins; while paused (the map moving) it
     * is stored too, for resumePending to show where the map lands. A null object is handled at once.
     * When show is false there is no holder, and the method returns before changing anything.
     */
    private void showPendingObject(MapObject mapObject, byte locationType, boolean show) {
        if ((deferred || paused) && (mapObject != null)) {
            pendingEvent = mapObject;
            pendingType = locationType;
            pendingFlag = show;
        } else {
            // getTile gives the Place behind the map object.
            Place place = mapObject != null ? mapObject.getTile() : null;
            // Reset so the distance is written again for the new place, even if it equals the old
            // one.
            lastDistance = -1;
            BaseImage infoIcon = null;
            // Each caller in this class passes show as true (pendingFlag is only ever set from
            // it), so the holder is the info popup.
            LocationBalloon infoHolder = show ? this.infoPopup : null;
            if (infoHolder == null) {
                return;
            }
            if ((place == null) || (this.paused)) {
                infoHolder.setBalloonVisible(false);
            } else {
                String addressText;
                // For category 20 a blank second description becomes null, and the icon comes only
                // from a MapTile's style image; any other object kind returns and leaves the
                // balloon unchanged.
                if (place.category == 20) {
                    addressText = place.getSecondDescription();
                    if ((addressText != null) && (addressText.trim().length() <= 0)) {
                        addressText = null;
                    }
                    if (mapObject instanceof MapTile) {
                        infoIcon = ((MapTile) mapObject).getStyleImage();
                    } else {
                        return;
                    }
                } else {
                    // Other places show their display name, or string 600 when it is empty;
                    // category 15 also gets icon 1.
                    if (place.category == 15) {
                        infoIcon = place.getIcon((byte) 1);
                    }
                    addressText = place.getDisplayName();
                    if (addressText.equals("")) {
                        addressText = StringPool.getString(600);
                    }
                }
                // The balloon becomes the header only if it is not already there.
                if ((show) && (!getHeader(true).containsComponent(this.infoPopup))) {
                    setHeader(this.infoPopup);
                }
                // Type 80 shows the address and, when tooltips are enabled, the details hint that
                // also turns on the call and details keys; type 81 turns the keys on always.
                if (locationType == 80) {
                    if (!show) {
                        infoHolder.setPin(infoIcon);
                    }
                    infoHolder.setAddressText(addressText);

                    String tipText = null;
                    this.listEnabled = false;
                    if ((place != null) && (this.tooltipsEnabled)) {
                        this.listEnabled = true;
                        tipText = DETAIL_BUTTON_TEXT;
                    }
                    infoHolder.setTipText(tipText);
                } else if (locationType == 81) {
                    infoHolder.setLabelTipText(DETAIL_BUTTON_TEXT);
                    this.listEnabled = true;
                }
                // In search state 1 the distance to the fix is shown, except for type 81.
                if ((this.game.getSearchState() == 1) && (locationType != 81)) {
                    updateDistance(place, infoHolder);
                }
                if (!show) {
                    updateInfoBubble(false);
                    infoHolder.setBalloonVisible(true);
                } else {
                    updateInfoBubble(true);
                }
                if (!show) {
                    long mapPos = GeoMath.unoffsetPacked(GeoMath.unpackX(place.packedLocation), GeoMath.unpackY(place.packedLocation), this.game.getZoomLevel(), this.game.getLocationAge());

                    infoHolder.setPosition(GeoMath.unpackX(mapPos), GeoMath.unpackY(mapPos));
                }
                if (show) {
                    getHeader(true).release();
                }
            }
        }
    }

    private void updateDistance(Place place, LocationBalloon infoHolder) {
        if (infoHolder != null) {
            // With no place or no fix the distance line is cleared.
            PositionFix fix = this.game.gpsReceiver.getFixOrDemo(30000);
            if ((place == null) || (fix == null)) {
                infoHolder.setDistanceText(null);
            } else {
                int distance = GeoMath.distanceApprox(place.latitude, place.longitude, fix.latitude, fix.longitude);
                // A zero distance or an unchanged one leaves the text as it is; for example, with
                // lastDistance -1 a distance of 120 is written from string 695 in the user's
                // units, and a second 120 is skipped.
                if ((distance > 0) && (lastDistance != distance)) {
                    lastDistance = distance;
                    infoHolder.setDistanceText(BitmapFont.toRichText(StringPool.getStringReplaced(695, "<distance>", TextFormatter.formatDistance(AppSettings.isMetric(), distance, (byte) 1, ' ', false))));
                }
            }
        }
    }

    public final void setTitle(String title) {
        if (this.floatingTitleMode) {
            // A blank or null title removes the header, which is also where the balloon sits.
            if ((title == null) || (title.trim().length() == 0)) {
                setHeader(null);
            } else {
                // An attached label is reused; otherwise the label is created once, styled and
                // installed as the header.
                if ((titleLabel != null) && (titleLabel.getParent() != null)) {
                    titleLabel.setText(title);
                } else {
                    // Inside this branch floating is always true, so the label always gets the
                    // FloatingTitle style.
                    boolean floating = this.floatingTitleMode;
                    if ((this.titleLabel == null) && (title != null)) {
                        this.titleLabel = new AnimatedItem(title);
                    }
                    this.titleLabel.setText(title);
                    if (floating) {
                        HttpLink.loadSelection("FloatingTitle", this.titleLabel);
                    } else {
                        HttpLink.loadSelection("HeaderLabel", this.titleLabel);
                    }
                    setHeader(titleLabel);
                }
                // Showing a title also shows the balloon or the label again, unless the screen is
                // paused.
                updateInfoBubble(true);
            }
        } else {
            super.setTitle(title);
        }
    }

    public final void resumePending() {
        // pendingEvent is not cleared here, so each later call shows the stored object again until
        // onHide drops it.
        this.deferred = false;
        if (pendingEvent != null) {
            showPendingObject(pendingEvent, pendingType, pendingFlag);
        }
    }

    /** Shows the place in the balloon over the map (null hides it). */
    public final void showPlace(Place place) {
        showPendingEvent(place, (byte) 80, true);
    }

    /** With false the curtain's content stays where it is instead of scrolling by itself. */
    public final void setAutoScroll(boolean auto) {
        getScrollable(true).setScrollable(auto);
    }

    /** Lays the screen out again and repaints it (after a layer was switched). */
    public final void refreshLayout() {
        refresh();
    }

    /** Stops the curtain's slide. */
    public final void stopScrolling() {
        if (getScrollable(false) != null) {
            getScrollable(false).cancelAnimation();
        }
    }

    /** Takes a toggle item out of the menu. */
    public final void hideComponent(ToggleLabel item) {
        removeItem((Command2) item);
    }

    /** Repaints the map and what is drawn over it. */
    public final void refreshView() {
        if (this.mapComponent != null) {
            this.mapComponent.refresh();
        }
        repaint();
    }

    /** Redraws the curtain menu after the map moved to its selected entry. */
    protected final void refreshOverlay() {
        if (overlay != null) {
            overlay.repaint();
        }
    }

    /** Turns the call and details keys on or off (the balloon's next update sets them again). */
    protected final void setListEnabled(boolean enabled) {
        this.listEnabled = enabled;
    }

    /** Turns the place-search state machine on; the map screens call it from their constructors. */
    protected final void setupScreen() {
        this.navigationActive = true;
    }

    public boolean handleKeyReleased(int keyCode) {
        // A key that the map panel accepts in route mode ends that mode; with a target the
        // tooltip, curtain and carousel focus are closed as well.
        if ((this.captureKeys) && (this.mapComponent != null) && (this.mapComponent.handleKey(keyCode, this.hasTarget))) {
            closeRoute();
            if (this.hasTarget) {
                removeTooltip();
                if (getScrollable(false) != null) {
                    getScrollable(false).close(true);
                }
                Carousel currentForm = getCurrentForm();
                if ((currentForm != null) && (currentForm.isReady())) {
                    currentForm.leave(true);
                }
            }
            return true;
        }
        if (this.listEnabled) {
            // The call key dials the current location's phone number, with string 360, and is
            // consumed even when there is no number.
            if (keyCode == AppScreen.defaultKeyFlags) {
                String phone = this.game.getCurrentLocation().getPhoneNumber();
                if (phone != null) {
                    this.game.platform.dial(phone, StringPool.getString(360));
                }
                return true;
            }
            if ((keyCode == 49) || (this.game.matchesKey((char) keyCode, '1'))) {
                Place place = this.game.getCursorLocation(true);
                // Category 20 opens traffic info when the traffic layer is shown; a street number
                // that is missing or does not fit a byte ("12a", "200") gives -1.
                if ((place.category == 20) && (AppSettings.trafficLayerVisible)) {
                    byte streetNumber = -1;
                    String streetNumStr = place.getStreetNumber();
                    if (streetNumStr != null) {
                        try {
                            streetNumber = Byte.parseByte(streetNumStr);
                        } catch (NumberFormatException e) {
                        }
                    }
                    TrafficInfoScreen trafficScreen = (TrafficInfoScreen) this.game.createScreen(150);
                    trafficScreen.showTrafficDialog(streetNumber, place.getDescription());
                } else {
                    // Details go to the selected target, else to the current location; an unnamed
                    // place is first resolved and opened later from onAdd.
                    Place target = selectedTarget != null ? selectedTarget : this.game.getCurrentLocation();
                    if (target.getDisplayName().length() > 0) {
                        DetailsScreen detailsScreen = (DetailsScreen) this.game.createScreen(140);
                        detailsScreen.showDetails(target);
                    } else {
                        // A bare map point has no details until its address is looked up.
                        detailsPending = target;
                        this.game.resolveLocation(target);
                    }
                }
                return true;
            }
        }
        return super.handleKeyReleased(keyCode);
    }

    /**
     * True when the target lies under 50 from the fix; without a fix the caller's noFix decides
     * the answer.
     */
    private boolean isNearTarget(Place target, boolean noFix) {
        PositionFix lastFix = game.gpsReceiver.getFixOrDemo(30000);
        if (lastFix == null) {
            return noFix;
        }
        return GeoMath.distanceApprox(target.latitude, target.longitude, lastFix.latitude, lastFix.longitude) < 50;
    }

    protected final void advanceState(Place changed) {
        // State 4 or an ended GPS stream freezes the machine, and each case leaves the state where
        // it is unless it names a new one.
        if ((this.game.searchState != 4) && (!this.game.gpsReceiver.isStreamDone())) {
            switch (this.game.searchState) {
                case 0:
                    showMessage(154);
                    this.game.searchState = 1;
                    break;
                case 1:
                    // From state 1 a synced location passes straight into state 2 by recursion;
                    // otherwise resolveLocation is asked and state 2 waits for a changed place
                    // from onAdd or onRemove.
                    if (this.game.currentLocation != null) {
                        this.game.searchState = 2;
                        if (this.game.currentLocation.synced) {
                            advanceState(this.game.currentLocation);
                        } else {
                            this.game.resolveLocation(this.game.currentLocation);
                        }
                    } else {
                        showMessage(154);
                    }
                    break;
                case 2:
                    // With no changed place, a current location near the fix shows message 610,
                    // and anything else resets.
                    if ((this.game.currentLocation == null) || (changed == null)) {
                        if ((this.game.currentLocation != null) && (isNearTarget(this.game.currentLocation, false))) {
                            showMessage(610);
                        } else {
                            resetNavigation();
                        }
                    } else {
                        // Changed places of another class name are ignored; for example, a synced
                        // one 30 from the fix, or one with no fix at all, moves to state 3 and
                        // runs it at once.
                        if (this.game.currentLocation.getClassName().equals(changed.getClassName())) {
                            if (changed.synced) {
                                if (isNearTarget(changed, true)) {
                                    this.game.searchState = 3;
                                    advanceState(null);
                                } else {
                                    resetNavigation();
                                }
                            } else if (isNearTarget(changed, false)) {
                                showMessage(610);
                            } else {
                                resetNavigation();
                            }
                        }
                    }
                    break;
                case 3:
                    if (this.game.currentLocation == null) {
                        resetNavigation();
                    } else if (!this.suppressPrompt) {
                        Place current = this.game.getCurrentLocation();
                        // The stored currentLocation is measured against getCurrentLocation(); the
                        // balloon shows under 50 and hides otherwise.
                        int distance = GeoMath.distanceBetween(this.game.currentLocation, current);
                        if (distance < 50) {
                            showPendingEvent(this.game.currentLocation, (byte) 80, true);
                        } else {
                            hideTargetInfo((byte) 80, true);
                        }
                    }
                    break;
            }
        }
    }

    private void resetNavigation() {
        // The game's search is always reset, but the title and balloon are left alone while a
        // message is pending or a map object is focused.
        this.game.resetSearch();
        if ((this.game.lastMessage == null) && (!this.suppressPrompt)) {
            setTitle(null);
            hideTargetInfo((byte) 80, true);
        }
    }

    private void showMessage(int messageKey) {
        if (!suppressPrompt) {
            setTitle(StringPool.getString(messageKey));
        }
    }

    public void setPendingObject(MapObject mapObject) {
        // Ignored while the game holds a non-empty message; a non-null object turns on
        // suppressPrompt, a null one turns it off.
        if ((floatingTitleMode) && ((this.game.lastMessage == null) || (this.game.lastMessage.length() <= 0))) {
            this.suppressPrompt = (mapObject != null);
            // The details key opens the focused item (the cursor's place), not an earlier target.
            selectedTarget = null;
            showPendingObject(mapObject, (byte) 80, true);
        }
    }

    public void clearPending() {
        if (floatingTitleMode) {
            this.suppressPrompt = false;
            hideTargetInfo((byte) 80, true);
        }
    }

    public final void refreshIfActive() {
        if (navigationActive) {
            resetNavigation();
        }
    }

    public void onSuspend() {
    }

    public void pauseNavigation() {
        // From now on new objects are stored, not shown, and the call and details keys stay off
        // until the balloon next enables them.
        this.paused = true;
        if (this.hasTarget) {
            Carousel currentForm = getCurrentForm();
            if (currentForm != null) {
                currentForm.hideFocused();
            }
            updateInfoBubble(false);
            showTarget(null);
        }
        this.listEnabled = false;
    }

    public void resumeNavigation() {
        // Only clears the pause; objects stored meanwhile appear on the next resumePending.
        this.paused = false;
        if (this.hasTarget) {
            Carousel currentForm = getCurrentForm();
            if (currentForm != null) {
                getCurrentForm().isDisplayable();
            }
            if (hasTooltip()) {
                removeTooltip();
            }
            if ((overlay != null) && (getScrollable(false) != null)) {
                getScrollable(false).open();
            }
        }
    }

    public final void removeTooltip() {
        super.hideTooltip();
        if (pendingToast != null) {
            setTooltip(pendingToast);
            this.pendingToast = null;
        }
    }

    /**
     * Flips traffic. Render bit 0x20000 (131072, the value also passed to applyFlags) always
     * toggles, and bit 2 only when AppSettings.incidentsHidden is off. lastRenderFlags is synced so the change
     * is not treated as new. Enabling starts timer 187, which polls setState.
     */
    public final void toggleTraffic(ToggleLabel widget) {
        AppSettings.trafficLayerVisible = !AppSettings.trafficLayerVisible;
        widget.expanded = AppSettings.trafficLayerVisible;
        AppSettings.settingsDirty = true;
        MapCanvas.renderFlags ^= 0x20000;
        if (!AppSettings.incidentsHidden) {
            MapCanvas.renderFlags ^= 2;
        }
        MapCanvas.lastRenderFlags = MapCanvas.renderFlags;
        if (AppSettings.trafficLayerVisible) {
            TileCache.getInstance().applyFlags(131072);
            if (!AppSettings.incidentsHidden) {
                TileCache.getInstance().applyFlags(2);
            }
            this.toastTicks = 0;
            this.toastTask = TimerThread.schedule(187, this, 500);
        } else {
            TimerThread.cancel(toastTask);
            this.toastTask = null;
            TileCache.getInstance().refreshAll();
            if (!AppSettings.incidentsHidden) {
                TileCache.getInstance().markLayerUpdate();
            }
        }
    }

    /**
     * Each return of false goes with toastTask cleared and ends the poll; true asks to be called
     * again.
     */
    public boolean onTimer(int stateId) {
        // 187 is the timer scheduled by toggleTraffic
        if (stateId == 187) {
            toastTicks += 1;

            String toastMsg = null;
            byte trafficState = mapComponent.getMode();
            // Modes -1, 1, 3, 4 and 5 end the poll with a toast, 6 ends it silently, and others
            // keep polling; a mode that stays 0 stops on the 11th tick.
            switch (trafficState) {
                case -1:
                    toastMsg = StringPool.getString(571);
                    break;
                case 0:
                case 2:
                default:
                    break;
                case 1:
                    toastMsg = StringPool.getString(567);
                    break;
                case 3:
                    toastMsg = StringPool.getString(568);
                    break;
                case 4:
                    toastMsg = StringPool.getString(569);
                    break;
                case 5:
                    toastMsg = StringPool.getString(570);
                    break;
                case 6:
                    return false;
                case 7:
                    toastMsg = null;
                    break;
            }
            if (toastMsg != null) {
                // The current tooltip is saved so that removeTooltip can put it back after the
                // toast.
                pendingToast = getTooltip();
                setTooltip(new ScreenTooltip(this, toastMsg, null, false, 2, 5000));
                this.toastTask = null;
                return false;
            }
            if (this.toastTicks > 10) {
                this.toastTask = null;
                return false;
            }
            return true;
        }
        return false;
    }

    public void onAction(ActionEvent evt) {
        // Ids this switch does not list are left unconsumed for subclasses.
        switch (evt.getCommand().getId()) {
            case -101:
                closeRoute();
                evt.consume();
                break;
            case 2555:
                SmsMessage.handleCommand(this.game, 1671);
                evt.consume();
                break;
            case 2554:
                SmsMessage.handleCommand(this.game, 1672);
                evt.consume();
                break;
            case 2553:
                SmsMessage.handleCommand(this.game, 1670);
                evt.consume();
                break;
            case 2558:
                // Enters zoom mode: the menu is cleared, the select command becomes the title and
                // the only command, and the zoom hint is opened in the curtain; while already in
                // that mode the event is only consumed.
                if (!navigating) {
                    removeTooltip();
                    clearAllItems();
                    setTitleCommand(AppScreen.selectCommand);
                    navigating = true;
                    addCommand(AppScreen.selectCommand);
                    Curtain curtain = getScrollable(true);
                    zoomBar.setVisible(true);
                    curtain.setEntry(zoomBar);
                    if (curtain.getContent() == zoomBar) {
                        curtain.open();
                    } else {
                        curtain.setContent(zoomBar);
                    }
                    if (overlay == null) {
                        curtain.setVisible(true);
                    }
                    refresh();
                }
                evt.consume();
        }
    }

    public final void showDialog(String text, LifecycleListener overlay) {
        if (overlay != null) {
            this.game.setActiveOverlay(overlay);
        }
        // The curtain is closed and hidden before the search screen opens.
        Curtain curtain = getScrollable(false);
        if (curtain != null) {
            curtain.close(true);
            curtain.setVisible(false);
        }
        // Makes the next onHide keep listeners and map state while search screen 120 is on top.
        this.pendingClose = true;
        SearchScreen searchManager = (SearchScreen) this.game.createScreen(120);
        searchManager.startSearch(text, overlay);
    }

    public void onPause() {
        // Until onResume restores it from panel, mapComponent users must expect null.
        this.mapComponent = null;
        super.onPause();
    }

    public final void showTooltip(String text, boolean busy, int delay, int styleId) {
        ScreenTooltip toolTip = new ScreenTooltip(this, text, null, busy, styleId, delay);
        // With this setting on, the tooltip also carries a WaitSprite.
        if (ResourceManager.getInstance().getSettings().getBoolean("USE_BRIGHT_SPRITE_ON_TOOL_TIP")) {
            WaitSprite sprite = new WaitSprite(1);
            toolTip.setContent(true, sprite);
        }
        setTooltip(toolTip);
    }

    // ---- what the map tells its screen (MapListener), on the screen's own handlers ----

    public void onItemsCleared() {
        // onItemsCleared, onRectReset and onPointVisible each end the onResume deferral and replay
        // the stored object.
        resumePending();
    }

    public void onMapMoved() {
        clearPending();
    }

    public void onRedraw() {
        onSuspend();
    }

    public void onFocus(MapObject item) {
        setPendingObject(item);
    }

    public void onStopped() {
        pauseNavigation();
    }

    public void onFirstFix() {
        refreshIfActive();
    }

    public void onRectReset() {
        resumePending();
    }

    public void onPointVisible() {
        resumePending();
    }

    public void start4() {
    }

    public void stop() {
    }

    protected void closeRoute() {
        // Leaves zoom mode: without an overlay the curtain is hidden and its entry dropped,
        // otherwise the overlay returns as content; the menu is emptied and onRouteClosed lets
        // subclasses react.
        if (navigating) {
            navigating = false;
            if (overlay == null) {
                Curtain curtain = getScrollable(false);
                if (curtain != null) {
                    curtain.close(true);
                    curtain.setVisible(false);
                    curtain.setEntry(null);
                }
            } else {
                getScrollable(true).setContent(overlay);
                getScrollable(false).restore();
            }
            clearAllItems();
            onRouteClosed();
            refresh();
        }
    }

    protected void onRouteClosed() {
    }

    static {
        String callIcon = BitmapFont.toRichText(StringPool.getStringReplaced(210, "<call button>", "<img=/i/btn/call.png>"));

        // The details hint shown in the balloon is string 211 with its <detail button> marker
        // replaced by the button image.
        String detailsIcon = BitmapFont.toRichText(StringPool.getStringReplaced(211, "<detail button>", "<img=/i/btn/1.png>"));

        DETAIL_BUTTON_TEXT = detailsIcon;
    }
}
