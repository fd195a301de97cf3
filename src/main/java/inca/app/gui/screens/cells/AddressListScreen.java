/*
 * Lists up to a page limit of places from a bundle as rows of a curtain menu over the map, and
 * follows the selected row with the map panel and a location balloon in the header. setData caps
 * and stores the places, the center and a filter mode, then starts the screen. onResume expands
 * the curtain and calls refreshList, which packs the locations once, filters them through the app,
 * rebuilds the rows and restores the row saved by onHide. The "more" row and the empty-result row
 * raise commands that onAction turns into a refresh with filter mode 2 or 1.
 */
package inca.app.gui.screens.cells;

import inca.app.MainApp;
import inca.app.gui.map.MapCanvas;
import inca.app.gui.screens.BaseMapScreen;
import inca.app.gui.screens.details.DetailsScreen;
import inca.app.model.Bundle;
import app.map.MapObject;
import app.place.Place;
import app.map.util.StringPool;
import app.screen.AppScreen;
import app.core.Scheduler;
import app.screen.ScreenManager;
import app.curtain.Curtain;
import app.curtain.CurtainMenu;
import app.ui.carousel.Carousel;
import app.core.Command2;
import app.core.event.ActionEvent;
import app.core.event.SelectionListener;
import app.core.geom.Size;

import java.util.Vector;

public final class AddressListScreen extends BaseMapScreen implements SelectionListener {

    /**
     * Center place handed to filterPlaces; it is packed on the first refresh together with the
     * listed addresses.
     */
    private Place place = null;
    /**
     * Holds at most maxItems entries with nulls dropped, or whatever the bundle returned when that
     * was null or empty. refreshList treats both of those as an empty list.
     */
    private Vector addresses = null;

    /**
     * Set once the first refreshList has packed every place; setData does not clear it.
     */
    private boolean loaded = false;

    /**
     * Filter mode passed to filterPlaces on each resume; setData overwrites the default of 1.
     */
    private byte mode = 1;
    /**
     * Row index to select on the next refresh; every action handled here resets it to 0, so a
     * refreshed list starts on its first row.
     */
    private int savedScroll = 0;

    private String title = null;
    private String emptyMessage = null;
    /**
     * The cap is applied only inside setData, so setPageLimit must be called before setData to
     * take effect.
     */
    private int maxItems = 10;

    /**
     * Recomputed by each refreshList; while true, handleKeyReleased swallows the fire key.
     */
    private boolean empty = false;

    public AddressListScreen(MainApp app) {
        super(app, 136, (byte) 0);

        // With key capture off, handleKeyReleased returns false for any key it does not handle
        // itself instead of passing it to the base screen.
        this.captureKeys = false;

        this.panel.setDirection((byte) 1, false);
        this.panel.mode = (byte) 3;
        setCaption(StringPool.getString(8));
        setCommand(new Command2(StringPool.getString(23), 77782));
        addItem(new Command2(StringPool.getString(68), 77778));

        addItem(AppScreen.spaceCommand);
        addItem(new Command2(StringPool.getString(18), 2553));
        addItem(new Command2(StringPool.getString(20), 2554));
        addItem(AppScreen.spaceCommand);
        addItem(new Command2(StringPool.getString(19), 2555));

        addItem(this.app.yesCommand);

        // The curtain menu is the scrollable's content and reports row changes to
        // onSelectionChange; the base screen's own list is switched off.
        overlay = new CurtainMenu(this);
        overlay.addListener((SelectionListener) this);
        getScrollable(true).setContent(overlay);
        setListEnabled(false);

        setBackgroundColor(0xB2000000);

        mapStyle = 14;
        floatingTitleMode = true;

        // Type 81 builds a balloon with tip, distance and address labels and no pin image.
        infoPopup = new LocationBalloon((byte) 81, true);
        setHeader(infoPopup);
    }

    public final void setPageLimit(int limit) {
        maxItems = limit;
    }

    public final void setTitles(String title, String emptyMessage) {
        this.title = title;
        this.emptyMessage = emptyMessage;
    }

    /**
     * The base screen sees each event first. Only ids handled below are consumed; other ids fall
     * to the default branch and are left unconsumed.
     */
    public final void onAction(ActionEvent event) {
        super.onAction(event);
        if (event.isConsumed()) {
            return;
        }

        switch (event.getCommand().getId()) {

            case 77778: {
                app.screenStackActive = true;
                app.screenCount = app.getZoomLevel();
                if (getScrollable(false) != null) {
                    getScrollable(false).cancelAnimation();
                }

                // Without an active overlay, the screen stack is popped back to screen 112, or
                // that screen is created and started when it is not on the stack; otherwise only
                // the overlay is closed.
                if (app.getActiveOverlay() == null) {
                    if (!ScreenManager.popToScreen(112, true)) {
                        app.createScreen(112).onStart();
                    }
                } else {
                    app.getActiveOverlay().onClose(null);
                }

                break;
            }

            case 77782: {
                // clearOnExit comes from the persistent flag of setData; when it is set,
                // screenStackActive is left as it is.
                if (!app.clearOnExit) {
                    app.screenStackActive = true;
                }
                AppScreen.setInputEnabled(true);

                ScreenManager.popScreen(true);

                break;
            }

            case 77781: {
                // Raised by the empty-result row: rebuilds the list with filter mode 1.
                panel.refresh();
                refreshList((byte) 1);
                break;
            }

            case 77780: {
                // Raised by the "more" row: rebuilds the list with filter mode 2.
                panel.refresh();
                refreshList((byte) 2);
                break;
            }

            default: {
                //No action.
                return;
            }
        }

        event.consume();
        savedScroll = 0;
    }

    public final void onCreate() {
        app.pushScreen(this);
        super.onCreate();
    }

    public final void onPause() {
        // Unregisters from the app, then refreshes every item of the current carousel form, if
        // there is one.
        app.removeScreen(this);

        Carousel carouselForm = getCurrentForm();
        if (carouselForm != null) {
            carouselForm.refreshAll();
        }
    }

    public final void setData(Place place, Bundle vecLocalitiesBundle) {
        setData(place, vecLocalitiesBundle, (byte) 1, false);
    }

    /**
     * Example: with maxItems 10 and a bundle of 15 layers where index 3 is null, indices 0 to 9
     * are read and the null one skipped, leaving 9 addresses.
     */
    public final void setData(Place center, Bundle bundle, byte mode, boolean persistent) {
        app.clearOnExit = persistent;

        Vector addrs = bundle.getLayers();
        if (addrs != null && !addrs.isEmpty()) {
            this.addresses = new Vector(maxItems);
            for (int i = 0; i < maxItems && i < addrs.size(); i++) {
                Object obj = addrs.elementAt(i);
                if (obj != null) {
                    this.addresses.addElement(obj);
                }
            }
        } else {
            this.addresses = addrs;
        }

        this.place = center;
        this.mode = mode;

        // Starts the screen only after the places, center and mode are stored.
        super.onStart();
    }

    public final void onResume() {
        super.onResume();

        overlay.setExpanded(true);

        refreshList(mode);
    }

    /**
     * The selected row saved here is restored by the next refreshList.
     */
    public final void onHide() {
        MapCanvas.drawHidden = false;

        overlay.setExpanded(false);

        savedScroll = overlay.getSelectedIndex();

        super.onHide();
    }

    private void refreshList(byte mode) {
        removeTooltip();

        // With no addresses, only a tooltip (the title, or pooled string 444) is shown and the
        // back command is cleared; no rows are built.
        empty = (addresses == null || addresses.isEmpty());
        if (empty) {
            String error = (title == null) ? StringPool.getString(444) : title;
            showTooltip(error, false, 0, 1);
            setBackCommand((Command2) null);
            return;
        }

        final int length = addresses.size();
        // Every element is cast to Place, so the bundle's layers must all be places.
        if (!loaded) {
            place.packLocation();

            for (int i = 0; i < length; i++) {
                Place address = (Place) addresses.elementAt(i);
                address.packLocation();
                address.synced = true;
            }

            loaded = true;
        }

        final int topOffset = getHeader(true).getHeight();
        // Provisional viewport with the default curtain height; it is set again with the real
        // height once the rows are laid out.
        panel.setViewport(topOffset, Curtain.DEFAULT_HEIGHT, 0, 0);

        Vector filtered = app.filterPlaces(place, addresses, mode);

        overlay.onBack2();

        int count = (filtered == null) ? 0 : filtered.size();
        boolean list = (count == 0);
        if (!list) {
            for (int i = 0; i < count; i++) {
                Place address = (Place) filtered.elementAt(i);

                // Each row is an ItemActionHandler for command 77779 carrying its place; every
                // listed place also gets record type 66.
                final ItemActionHandler item = new ItemActionHandler(address.getDisplayName(), 77779, app, address, (byte) 5);
                overlay.addItem(item);

                address.setRecordType((byte) 66);
            }

            // Example: 8 addresses of which the filter keeps 5 gives 5 rows plus a "more" row that
            // refreshes with mode 2.
            if (count < length) {
                overlay.addItem(new Command2(StringPool.getString(71), 77780));
            }
        } else {
            // When nothing passes the filter, a single row (emptyMessage, or pooled string 72)
            // offers a refresh with mode 1, and a tooltip is added at the end.
            String str = (emptyMessage == null) ? StringPool.getString(72) : emptyMessage;
            overlay.addItem(new Command2(str, 77781));
        }

        // the curtain keeps the height its menu had without these rows (a container's laid-out
        // height is its preferred one): measured again from no height
        getScrollable(true).getContent().setHeight(0);
        getScrollable(true).revalidateNow();
        getScrollable(true).show();
        // Restores the row saved by onHide, or row 0 after any handled action.
        overlay.selectItem(savedScroll, true);

        Object selection = overlay.getSelectedItem();
        // The map panel follows the restored row only when it is a place row, not the "more" or
        // empty row.
        if (selection instanceof ItemActionHandler) {
            ItemActionHandler action = (ItemActionHandler) selection;

            panel.attachHandler(action.place);
        }

        if (list) {
            showTooltip(StringPool.getString(443), false, 0, 1);
        }

        // Final viewport uses the curtain's laid-out height so the map area ends above it.
        panel.setViewport(topOffset, getScrollable(true).getHeight(), 0, 0);
    }

    /**
     * For a place row, the panel follows the place, the pending event is shown and the balloon is
     * anchored by its size; any other row hides the balloon.
     */
    public final void onSelectionChange(int id, int itemIndex) {
        Object item = overlay.getSelectedItem();

        if (item instanceof ItemActionHandler) {
            MapCanvas.drawHidden = false;

            ItemActionHandler selected = (ItemActionHandler) overlay.getSelectedItem();

            Place target = selected.place;

            panel.attachHandler(target);
            showPendingEvent(target, (byte) 81, true);
            // Bounds are taken after setBalloonVisible rebuilds the balloon, so the anchor uses
            // its current size.
            infoPopup.setBalloonVisible(true);
            Size bounds = infoPopup.getBalloonSize();

            panel.attachHandlerAt(target, bounds.getWidth(), bounds.getHeight());

            refreshOverlay();
            return;
        }

        infoPopup.setBalloonVisible(false);
    }

    public final void onSuspend() {
        super.onSuspend();

        refreshOverlay();
    }

    public final void onComplete(MapObject obj) {
        //No action.
    }

    /**
     * When the list is enabled and the balloon is ready, key '1' (or a key the app matches to it)
     * creates screen 140 with the base screen's selectedTarget. Other keys reach the base screen
     * only while captureKeys is set.
     */
    public final boolean handleKeyReleased(int keyCode) {
        if (keyCode == AppScreen.keyFire) {
            if (empty) {
                return true;
            }
        }

        if (listEnabled) {
            if (keyCode == '1' || app.matchesKey((char) keyCode, '1')) {
                if (infoPopup != null && infoPopup.isReady()) {
                    DetailsScreen details = (DetailsScreen) app.createScreen(140);
                    details.setTarget(selectedTarget);

                    return true;
                }
            }
        }

        if (captureKeys) {
            return super.handleKeyReleased(keyCode);
        }

        return false;
    }
}
