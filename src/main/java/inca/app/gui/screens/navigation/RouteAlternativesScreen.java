/*
 * Lets the user compare traffic-based route alternatives on the map and pick one. setTooltip must
 * run first: it stores the TrafficAlternatives, builds one two-line list entry per alternative
 * with command id 2000 plus its index, and starts the screen. onResume then fits the map to the
 * combined bounds of the alternatives' ranges and highlights the first one. Selection changes
 * redraw the overlays so the chosen range uses the default route mode and the others use
 * alternativeColor, and set the two buttons on whether that alternative has a range. Choosing an
 * entry enqueues its file on the navigation engine or closes the screen, and onPause puts back the
 * primary route's overlay.
 */
package inca.app.gui.screens.navigation;

import app.core.Command2;
import app.core.event.ActionEvent;
import app.core.event.SelectionListener;
import app.core.config.ResourceConfig;
import app.map.util.GeoMath;
import app.map.util.StringPool;
import app.map.util.TextFormatter;
import app.curtain.CurtainMenu;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import app.ui.callback.LayoutCallback;
import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import inca.app.gui.screens.BaseMapScreen;
import inca.app.gui.screens.cells.ToggleLabel;
import inca.app.settings.AppSettings;
import inca.positioning.RouteState;
import inca.positioning.Segment;
import inca.positioning.TrafficAlternatives;

public final class RouteAlternativesScreen extends BaseMapScreen implements LayoutCallback, SelectionListener {
    /**
     * Read once when the class loads and shared by every instance; it is the route mode given to
     * each alternative that is not highlighted.
     */
    private static final int alternativeColor = ResourceConfig.getInstance().getInt("RouteAlternativeRenderingColor");

    /**
     * Commands 1001 and 1002; refreshRoutes sets their expanded flag to whether the selected
     * alternative has a range.
     */
    private ToggleLabel primaryButton;
    private ToggleLabel secondaryButton;

    private TrafficAlternatives alternatives;

    /**
     * True when the alternatives reached the maximum count. In that case setTooltip enqueues the
     * first alternative on its own, a chosen entry is enqueued with this flag, and picking closes
     * the screen and enables the sound player instead of opening the navigation screen.
     */
    private boolean forcedMultiple = false;

    public RouteAlternativesScreen(MainApp game) {
        super(game, 142, (byte) 0);

        primaryButton = new ToggleLabel(StringPool.getString(222), null, true, 1001);
        secondaryButton = new ToggleLabel(StringPool.getString(223), null, true, 1002);

        addItem((Command2) primaryButton);
        addItem((Command2) secondaryButton);
        addItem(AppScreen.spaceCommand);
        addItem(new Command2(StringPool.getString(18), 2553));
        addItem(new Command2(StringPool.getString(20), 2554));
        addItem(AppScreen.spaceCommand);
        addItem(new Command2(StringPool.getString(19), 2555));
        addItem(game.yesCommand);

        setCommand(AppScreen.helpCommand);
        setCaption(StringPool.getString(8));

        mapStyle = 31;
    }

    public void setTooltip(TrafficAlternatives trafficAlternatives) {
        alternatives = trafficAlternatives;
        forcedMultiple = alternatives.alternativeCount == TrafficAlternatives.maxAlternatives;

        // Each call builds a new list and replaces any previous overlay; this screen listens for
        // its selection changes.
        overlay = new CurtainMenu(this, new ScreenListRenderer(this));
        overlay.setSelectionListener(this);
        overlay.setExpanded(true);

        for(int i = 0; i < alternatives.alternatives.length; i++) {
            Segment segment = alternatives.alternatives[i];

            StringBuffer buffer = new StringBuffer();
            // in the user's units, as the other distances (the route flag is no unit: an
            // alternative without a route took the imperial form, whose scales a metric user
            // never sets, and divided by zero)
            buffer.append(TextFormatter.formatDistance(AppSettings.isMetric(), segment.start, (byte) 1, ' ', false));
            buffer.append(" : ");
            // Total time is the duration plus the position value, which the suffix below also
            // reports in minutes.
            buffer.append(TextFormatter.formatTime(segment.duration + segment.position, false, (byte) 2));

            if(segment.position > 0) {
                buffer.append(" ");
                // position / 60 fills <min> using integer division, so 150 gives "2". A position
                // of 0 or less adds no suffix.
                buffer.append(StringPool.getStringReplaced(220, "<min>", String.valueOf(segment.position / 60)));
            }

            String line1 = buffer.toString();

            segment = alternatives.alternatives[i];
            buffer = new StringBuffer();

            // The second line repeats the time without the distance and uses string 221 for the
            // suffix.
            buffer.append(TextFormatter.formatTime(segment.duration + segment.position, false, (byte) 2));

            if(segment.position > 0) {
                buffer.append(" ");
                buffer.append(StringPool.getStringReplaced(221, "<min>", String.valueOf(segment.position / 60)));
            }

            String line2 = buffer.toString();
            // Id i + 2000 lets onAction recover the index as id - 2000, so id 2002 is alternative
            // 2.
            overlay.addItem(new ToggleLabel(null, line1, line2, false, i + 2000));
        }

        getScrollable(true).setContent(overlay);
        getScrollable(true).show();

        setHeader(createHeaderLabel(StringPool.getString(218)));
        listEnabled = false;

        // onStart runs only after the list, scrollable and header have been set up.
        onStart();

        // Asked for once the screen is on top: its route is handed only to this screen when it
        // is the current one (NavigationController.onSensorDetached), so a quick answer was lost.
        if(forcedMultiple) {
            Segment segment = alternatives.alternatives[0];
            segment.file.position = 19;
            game.navigationEngine.enqueue(segment.kind, segment.file, true, false);
        }
    }

    public void onResume() {
        super.onResume();

        showTooltip(StringPool.getString(219), false, 2000, 1);
        revalidateNow();

        // The bounds are computed the first time only and cached on the alternatives object, so
        // later resumes reuse them.
        if(alternatives.routeIds == null) {
            // Each value starts at the opposite extreme: indices 0 and 2 keep the largest value
            // seen and 1 and 3 the smallest. If no alternative has a range, they stay at these
            // limits.
            int w = Integer.MIN_VALUE;
            int s = Integer.MIN_VALUE;
            int n = Integer.MAX_VALUE;
            int e = Integer.MAX_VALUE;

            Segment[] segment = alternatives.alternatives;

            for(int i = 0; i < segment.length; i++) {
                RouteState routeState;

                if((routeState = segment[i].range) != null) {
                    w = Math.max(w, routeState.segmentIds[0]);
                    n = Math.min(n, routeState.segmentIds[1]);
                    e = Math.min(e, routeState.segmentIds[3]);
                    s = Math.max(s, routeState.segmentIds[2]);
                }
            }

            alternatives.routeIds = new int[4];
            alternatives.routeIds[0] = w;
            alternatives.routeIds[1] = n;
            alternatives.routeIds[3] = e;
            alternatives.routeIds[2] = s;
        }

        int[] routeIds = alternatives.routeIds;

        Place position = new Place((byte) 11);
        // The center is the halved sum of each pair; for example, indices 3 and 2 of 100 and 300
        // give an x of 200.
        position.packedLocation = GeoMath.packXY((routeIds[3] + routeIds[2]) >> 1, (routeIds[1] + routeIds[0]) >> 1);
        position.unpackLocation();

        // The header and list heights go to the map viewport before the map action is shown with
        // the rectangle from the same four bounds.
        mapComponent.setViewport(getHeader(true).getHeight(), getScrollable(true).getHeight(), 0, 0);

        game.showMapAction(new MapAction(position, game.computeRect(routeIds[0], routeIds[1], routeIds[3], routeIds[2]), (byte) 1), true);

        // Every resume highlights the first alternative, whatever the list selection is.
        highlightAlternative(0);
    }

    /**
     * Clears all route overlays and re-adds every other alternative that has a range in
     * alternativeColor. It then adds the alternative at index last, in the default route mode.
     * index must be a valid array position; entries without a range are skipped.
     */
    private void highlightAlternative(int index) {
        game.getRouteSession().clearOverlays();

        Segment[] segment = alternatives.alternatives;

        for(int i = 0; i < segment.length; i++) {
            RouteState routeState;

            if(i != index) {
                if((routeState = segment[i].range) != null) {
                    routeState.routeMode = alternativeColor;
                    routeState.remainingLength = RouteState.DEFAULT_REMAINING_LENGTH;
                    routeState.travelTime = RouteState.DEFAULT_TRAVEL_TIME;

                    game.getRouteSession().addOverlay(routeState);
                }
            }
        }

        RouteState routeState;

        if((routeState = segment[index].range) != null) {
            routeState.routeMode = RouteState.DEFAULT_ROUTE_MODE;
            routeState.remainingLength = RouteState.DEFAULT_REMAINING_LENGTH;
            routeState.travelTime = RouteState.DEFAULT_TRAVEL_TIME;

            game.getRouteSession().addOverlay(routeState);
        }
    }

    /**
     * The list selection index is one ahead of the alternatives array, so selection 1 reads
     * alternative 0.
     */
    private void refreshRoutes() {

        boolean canSelected;
        canSelected = alternatives.alternatives[overlay.getSelectedIndex() - 1].range != null;

        primaryButton.expanded = canSelected;
        secondaryButton.expanded = canSelected;
    }

    /**
     * Ids from 2000 up are list entries, and other ids act on the selected alternative. Unknown
     * ids return and leave the event unconsumed.
     */
    public void onAction(ActionEvent event) {
        super.onAction(event);

        if(event.isConsumed())
            return;

        Segment alternative;
        RouteState routeState;

        int id;
        if((id = event.getCommand().getId()) >= 2000) {
            alternative = alternatives.alternatives[id - 2000];

            // Choosing the alternative whose range is already the engine's primary route only
            // closes the screen.
            if((alternative.range != null) && (alternative.range == game.navigationEngine.primarySample)) {
                ScreenManager.popScreen(true);
            }
            else if(alternatives.expired) {
                DialogContainer dialogContainer = DialogContainer.createSimple(StringPool.getString(602), false);
                dialogContainer.addDialogListener(this);
            } else {
                // For a file of kind 2, the route is enqueued and the primary route's worker is
                // started while the screen stays open.
                if(alternative.file.kind == 2) {
                    game.navigationEngine.enqueue(alternative.kind, alternative.file, true, false);
                    game.navigationEngine.primarySample.startWorker();
                }
                else {
                    // Other kinds get position 19 before enqueueing, as the forced first
                    // alternative does in setTooltip.
                    alternative.file.position = 19;
                    game.navigationEngine.enqueue(alternative.kind, alternative.file, false, forcedMultiple);

                    if(forcedMultiple) {
                        ScreenManager.popScreen(true);
                        game.soundPlayer.setEnabled(true);
                    }
                    else {
                        ScreenManager.popScreen(false);
                        game.showNavigationScreen(true);
                    }
                }
            }
        }
        else {
            alternative = alternatives.alternatives[overlay.getSelectedIndex() - 1];
            // Commands 1001 and 1002 use this range and do nothing when the selected
            // alternative has none.
            routeState = alternative.range;

            switch(id) {
                case 1002:
                    if(routeState == null)
                        break;
                    // The traffic screen opens only when the range's graph table has entries;
                    // otherwise a message dialog is shown.
                    if(routeState.graph.getTable().size() > 0)
                        ((TrafficScreen)game.createScreen(148)).showRoutes(routeState);
                    else
                        DialogContainer.createSimple(StringPool.getString(603), false);
                    break;

                case 1001:
                    if(routeState == null)
                        break;
                    // The worker is started before the itinerary screen receives the range.
                    routeState.startWorker();
                    ((ItineraryScreen2)game.createScreen(144)).showRoutes(routeState);
                    break;

                default:
                    return;
            }
        }

        event.consume();
    }

    /**
     * Replaces the range of the first alternative, not the selected one, then redraws the overlays
     * and updates the buttons for the current selection.
     */
    public void onRouteSelected(RouteState routeState) {
        alternatives.alternatives[0].range = routeState;

        highlightAlternative(overlay.getSelectedIndex() - 1);
        refreshRoutes();
    }

    public void onLayout(DialogContainer dialogContainer, Command2 command) {
        ScreenManager.popScreen(true);
    }

    public void onSelectionChange(int from, int to) {
        // to is a list position, so it is shifted down by one to the alternative index, as in
        // refreshRoutes.
        highlightAlternative(to - 1);
        refreshRoutes();
    }

    /**
     * Drops the alternatives' overlays and restores the engine's primary route, if any, in the
     * default mode, resetting the same three fields that highlightAlternative sets.
     */
    public void onPause() {
        game.getRouteSession().clearOverlays();

        if(game.navigationEngine.primarySample != null) {
            RouteState routeState = game.navigationEngine.primarySample;
            routeState.routeMode = RouteState.DEFAULT_ROUTE_MODE;
            routeState.remainingLength = RouteState.DEFAULT_REMAINING_LENGTH;
            routeState.travelTime = RouteState.DEFAULT_TRAVEL_TIME;

            game.getRouteSession().addOverlay(routeState);
        }

        super.onPause();
    }
}
