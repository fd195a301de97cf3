package inca.app.clientapi;

import app.place.Place;
import app.map.util.ServerParams;
import app.map.util.StringPool;
import app.map.util.TextUtil;

import inca.app.MainApp;
import inca.app.model.Link;
import inca.app.gui.map.MapAction;
import inca.app.gui.sms.LocationSmsSender;
import inca.app.gui.screens.map2.DestinationScreen;
import inca.app.gui.screens.myplaces.SavePlaceScreen;
import inca.app.gui.screens.myplaces.ShareScreen;
import inca.app.gui.screens.search.SearchScreen;
import inca.app.settings.ItemStore;

import app.screen.ScreenManager;

/**
 * Runs one client API request stored in args. Slot 2 names the action, 3 and 4 hold latitude and
 * longitude, 5 to 10 the address fields, 14 free text, 0 speed, 11 (number) and 12 (text) go to
 * the router, 13 is the stop flag, and 1 prefixes the usage note.
 */
public final class ApiActionHandler implements Runnable {

    private LocationSmsSender router;
    private String[] args = null;
    private MainApp app = null;

    public ApiActionHandler(MainApp inApp, LocationSmsSender inRouter) {
        String[] mR = {"RT_DRIVE", "RT_WALK", "RT_DRIVE_TRAFFIC_ALT", "RT_TRAFFIC_ALT_DIR", "RT_DRIVE_DIR", "RT_WALK_DIR"};
        this.app = inApp;
        this.router = inRouter;
    }

    /**
     * The array is kept as given and read when run executes, so set it before the handler is
     * scheduled.
     */
    public final void setArgs(String[] inParams) {
        args = inParams;
    }

    /**
     * Does nothing without arguments or an app. Any request that fails validation ends with alert
     * 654.
     */
    public final void run() {
        if (args == null || app == null) {
            return;
        }
        // block requests while navigating unless they are for location messages
        boolean pa = app.isNavigationActive();
        // While navigating, only LOCATION_MSG gets through. Other names are dropped without an
        // alert.
        if (pa && args[2] != null && !args[2].equalsIgnoreCase("LOCATION_MSG")) {
            return;
        }
        // Stays -1 when the name is unknown and no coordinates came with it, so run returns
        // silently.
        int action = -1;
        // choose the right action
        if (args[2] != null) {
            if (args[2].equalsIgnoreCase("LOCATION_MSG")) {
                action = 0;
            } else if (args[2].equalsIgnoreCase("DESTINATION")) {
                action = 1;
            } else if (args[2].equalsIgnoreCase("SEARCH")) {
                action = 2;
            } else if (args[2].equalsIgnoreCase("NAVIGATE")) {
                action = 4;
            } else if (args[2].equalsIgnoreCase("SHARE")) {
                action = 5;
            } else if (args[2].equalsIgnoreCase("SAVE")) {
                action = 6;
            } else if (args[2].equalsIgnoreCase("ROUTE_DURATION")) {
                action = 7;
            } else if (args[3] != null && args[4] != null) {
                action = 8;
            }
        } else {
            // A missing action name is the only case that alerts before dispatch.
            app.showMessage(StringPool.getString(654), 0);
            return;
        }
        if (action == -1) {
            return;
        }
        float speed = 0.0f;
        Place destinationPlace;
        switch (action) {
            // routing to a location message

            case 0: {
                // stop the current route first when requested
                if (args[13] != null && args[13].equalsIgnoreCase("true")) {
                    app.requestStop();
                }
                // check speed if supported
                String speedS = args[0];
                if (speedS != null) {
                    try {
                        // Examples: "5" or "12.5" sends directly, "4.9" shows the dialog, and
                        // "abc" is ignored and also shows the dialog.
                        speed = Float.parseFloat(speedS);
                        // a speed of 5 or more skips the dialog
                        if (speed >= 5.0f) {
                            // The number (slot 11, TEL) then the text (slot 12,
                            // DESCRIPTION), the same as for sendWithDialog below.
                            router.sendTo(args[11], args[12]);
                            return;
                        }
                    } catch (NumberFormatException e) {
                    }
                }
                // show dialog
                router.sendWithDialog(args[11], args[12]);
                break;
            }

            // destination at latitude, longitude
            case 1: {
                // check for valid latitude, longitude and show on the map
                if (isValidLatitude2(args[3]) && isValidLongitude2(args[4])) {
                    StringBuffer log = new StringBuffer();
                    log.append("ClientAPI Log- ApiHelper: Action=");
                    log.append("ACTION_ID_DESTINATION");
                    log.append(", Lat=");
                    log.append(args[3]);
                    log.append(" long=");
                    log.append(args[4]);
                    // Only requests that passed validation are recorded in the usage note.
                    recordAction();
                    destinationPlace = new Place();
                    destinationPlace.latitude = hashString(args[3]);
                    destinationPlace.longitude = hashString(args[4]);
                    // Latitude and longitude must both be assigned before packLocation and
                    // getZoomLevel run.
                    destinationPlace.packLocation();
                    MapAction action1 = new MapAction(destinationPlace, destinationPlace.getZoomLevel());
                    app.showMapAction(action1, true);
                    app.setSearchState((byte) 1);
                    // The place is added to the repository and selected (116 shows the selected
                    // place) before its icon index is looked up.
                    app.locationRepository.add(destinationPlace, true);
                    app.locationRepository.select(destinationPlace, true);
                    int idx = ItemStore.iconIndexFor(destinationPlace);
                    // The cast relies on createScreen(116) returning a DestinationScreen.
                    DestinationScreen setPath = (DestinationScreen) app.createScreen(116);
                    setPath.showMessage(idx);
                    // A point has no address yet: the server looks it up (request 10) for 116.
                    app.resolveLocation(destinationPlace);
                } else {
                    StringBuffer log = new StringBuffer();
                    log.append("ClientAPI Log- ApiHelper: ExecuteAction() ");
                    log.append("ACTION_ID_DESTINATION");
                    log.append(": LonLat not valid! Lat=");
                    log.append(args[3]);
                    log.append(" Lon=");
                    log.append(args[4]);
                    app.showMessage(StringPool.getString(654), 0);
                }
                break;
            }

            // search for free text or for the address fields
            case 2: {
                //check if the string parameters are valid
                String finalSearchString = "";
                boolean valid = false;
                StringBuffer searchString = new StringBuffer();
                String freeFormSearch = args[14];
                String postalCode = args[8];
                String province = args[9];
                String city = args[7];
                String streetName = args[5];
                String houseNum = args[10];
                String addKey = args[6];

                // When free text is present, the address fields are ignored. Text longer than 250
                // characters leaves valid false and ends in the alert.
                if (freeFormSearch != null && !freeFormSearch.equals("")) {
                    if (freeFormSearch.length() <= 250) {
                        valid = true;
                        searchString.append(freeFormSearch);
                    }
                } else {
                    // Fields are joined in the order postal code, province, city, street, house
                    // number, extra key. The chain stops at the first field over its limit (10 for
                    // province, 128 for the rest). Null and empty fields are skipped. For example, no
                    // postal code, province "AB", city "Lima" and street "Main" give "AB, Lima, Main".
                    if ((valid = appendIfValid(searchString, postalCode, 128, "")) && (valid = appendIfValid(searchString, province, 10, " ")) && (valid = appendIfValid(searchString, city, 128, ", ")) && (valid = appendIfValid(searchString, streetName, 128, ", ")) && (valid = appendIfValid(searchString, houseNum, 128, ", "))) {
                        valid = appendIfValid(searchString, addKey, 128, ", ");
                    }
                }
                // if invalid, notify user
                if (valid) {
                    finalSearchString = searchString.toString();
                } else {
                    finalSearchString = "";
                }
                // Also catches the case where every address field was null or empty, which yields an
                // empty but valid string.
                if (finalSearchString.equals("")) {
                    app.showMessage(StringPool.getString(654), 0);
                    return;
                }
                StringBuffer log = new StringBuffer();
                log.append("ClientAPI Log- ApiHelper: Action=");
                log.append("ACTION_ID_SEARCH");
                log.append(", ");
                log.append("text");
                log.append("=");
                log.append(finalSearchString);
                recordAction();
                // The search screen shows the text and asks the server at once.
                SearchScreen ss = (SearchScreen) app.createScreen(120);
                ss.setSearchItem(new Link((byte) 0, "addresses", null));
                ss.setHeaderTitle(finalSearchString);
                ss.startSearch(finalSearchString, null);
                break;
            }

            // navigation request only shows a message
            case 4: {
                // The server name replaces the <app_name> placeholder in the message.
                app.showMessage(StringPool.getStringReplaced(693, "<app_name>", ServerParams.serverName), 0);
                break;
            }

            // share the location at latitude, longitude
            case 5: {
                // check for valid latitude, longitude and show on the map
                if (isValidLatitude2(args[3]) && isValidLongitude2(args[4])) {
                    StringBuffer log = new StringBuffer();
                    log.append("ClientAPI Log- ApiHelper: Action=");
                    log.append("ACTION_ID_SHARE");
                    log.append(", Lat=");
                    log.append(args[3]);
                    log.append(" long=");
                    log.append(args[4]);
                    recordAction();
                    destinationPlace = new Place();
                    destinationPlace.latitude = hashString(args[3]);
                    destinationPlace.longitude = hashString(args[4]);
                    destinationPlace.packLocation();
                    MapAction action1 = new MapAction(destinationPlace, destinationPlace.getZoomLevel());
                    app.showMapAction(action1, true);
                    ShareScreen ssr = (ShareScreen) app.createScreen(117);
                    ssr.setPlace(destinationPlace);
                } else {
                    StringBuffer log = new StringBuffer();
                    log.append("ClientAPI Log- ApiHelper: ExecuteAction() ");
                    log.append("ACTION_ID_SHARE");
                    log.append(":latLon not valid! Lat=");
                    log.append(args[3]);
                    log.append(" Lon=");
                    log.append(args[4]);
                    app.showMessage(StringPool.getString(654), 0);
                }
                break;
            }

            // save the location at latitude, longitude
            case 6: {
                // check for valid latitude, longitude and show on the map
                if (isValidLatitude2(args[3]) && isValidLongitude2(args[4])) {
                    StringBuffer log = new StringBuffer();
                    log.append("ClientAPI Log- ApiHelper: Action=");
                    log.append("ACTION_ID_SAVE_LOC");
                    log.append(", Lat=");
                    log.append(args[3]);
                    log.append(" long=");
                    log.append(args[4]);
                    recordAction();
                    destinationPlace = new Place();
                    destinationPlace.latitude = hashString(args[3]);
                    destinationPlace.longitude = hashString(args[4]);
                    destinationPlace.packLocation();
                    MapAction action1 = new MapAction(destinationPlace, destinationPlace.getZoomLevel());
                    app.showMapAction(action1, true);
                    SavePlaceScreen sps = (SavePlaceScreen) app.createScreen(115);
                    sps.showPlace(true, destinationPlace);
                } else {
                    StringBuffer log = new StringBuffer();
                    log.append("ClientAPI Log- ApiHelper: ExecuteAction() ");
                    log.append("ACTION_ID_SAVE_LOC");
                    log.append(":latLon not valid! Lat=");
                    log.append(args[3]);
                    log.append(" Lon=");
                    log.append(args[4]);
                    app.showMessage(StringPool.getString(654), 0);
                }
                break;
            }

            // route duration is not handled
            case 7: {
                break;
            }

            // any other action carrying latitude, longitude

            case 8: {
                //check for valid latitude, longitude and show on the map
                if (isValidLatitude2(args[3]) && isValidLongitude2(args[4])) {
                    StringBuffer log = new StringBuffer();
                    log.append("ClientAPI Log- ApiHelper: Action=");
                    log.append("ACTION_ID_LAT_LONG");
                    log.append(", Lat=");
                    log.append(args[3]);
                    log.append(" long=");
                    log.append(args[4]);
                    // Only this generic coordinate path marks the request as external.
                    app.setExternalRequest(true);
                    recordAction();
                    destinationPlace = new Place();
                    destinationPlace.latitude = hashString(args[3]);
                    destinationPlace.longitude = hashString(args[4]);
                    destinationPlace.packLocation();

                    // Unlike the DESTINATION path, this one clears the whole screen stack before
                    // showing the map.
                    ScreenManager.popAll();

                    app.locationRepository.add(destinationPlace, true);
                    app.locationRepository.select(destinationPlace, true);
                    MapAction action1 = new MapAction(destinationPlace, destinationPlace.getZoomLevel());
                    app.showMapAction(action1, true);
                    app.setSearchState((byte) 1);
                    int idx1 = ItemStore.iconIndexFor(destinationPlace);
                    DestinationScreen showMessage = (DestinationScreen) app.createScreen(116);
                    showMessage.showMessage(idx1);
                } else {
                    StringBuffer log = new StringBuffer();
                    log.append("ClientAPI Log- ApiHelper: ExecuteAction() ");
                    log.append("ACTION_ID_LAT_LONG");
                    log.append(":latLon not valid! Lat=");
                    log.append(args[3]);
                    log.append(" Lon=");
                    log.append(args[4]);
                    app.showMessage(StringPool.getString(654), 0);
                }
                break;
            }

            default: {
                StringBuffer log = new StringBuffer();
                log.append("ClientAPI Log- ApiHelper: ExecuteAction() Action type not valid! Action = ");
                log.append(action);
                app.showMessage(StringPool.getString(654), 0);
                break;
            }
        }
    }

    // parses a decimal coordinate into a fixed-point value with 6 decimals
    private static int hashString(String S) {
        // The callers' validators limit input to 9 characters, so the short length cannot
        // overflow. The 6 passed on is the decimal count.
        char[] dS = S.toCharArray();
        short p = (short) dS.length;
        return TextUtil.parseDecimal(dS, p, 0, 6);
    }

    /*  Check for valid latitude values and length */
    private static boolean isValidLatitude2(String latitude) {
        if (latitude == null) {
            return false;
        }
        int length = latitude.length();
        // check length
        if (length > 9 || length <= 0) {
            return false;
        }
        double latitudeD = 0.0;
        try {
            latitudeD = Double.parseDouble(latitude);
        } catch (NumberFormatException nfe) {
            //not a valid number format log error
            StringBuffer log = new StringBuffer();
            log.append("ClientAPI Log- ApiHelper: isValidLatitude() string not a valid number format, latitude=");
            log.append(latitudeD);
            return false;
        }
        if (latitudeD > 90.0 || latitudeD < -90.0) {
            //latitude value out of range, log
            StringBuffer log = new StringBuffer();
            log.append("ClientAPI Log- ApiHelper: isValidLatitude() latitude value OutOfRange = ");
            log.append(latitudeD);
            return false;
        }
        return true;
    }

    /*  Check for valid longitude values and length */
    private static boolean isValidLongitude2(String longitude) {
        if (longitude == null) {
            return false;
        }
        int length = longitude.length();
        // check length
        if (length > 9 || length <= 0) {
            return false;
        }
        double longitudeD = 0.0;
        try {
            longitudeD = Double.parseDouble(longitude);
        } catch (NumberFormatException nfe) {
            //not a valid number format log error
            StringBuffer log = new StringBuffer();
            log.append("ClientAPI Log- ApiHelper: isValidLongitude() string not a valid number format, longitude=");
            log.append(longitudeD);
            return false;
        }
        if (longitudeD > 180.0 || longitudeD < -180.0) {
            //longitude value out of range, log
            StringBuffer log = new StringBuffer();
            log.append("ClientAPI Log- ApiHelper: isValidLongitude() latitude value OutOfRange,longitude = ");
            log.append(longitudeD);
            return false;
        }
        return true;
    }

    /* This function appends the 'Address' string if valid and delimts the sections with the
     * specified delimiter
     */
    private static boolean appendIfValid(StringBuffer searchString, String addressField,
                                         int maxLength, String delimiter) {

        boolean valid = true;

        // check for null
        if (addressField != null && !addressField.equals("")) {
            int length = addressField.length();
            // check for length
            if (length <= maxLength) {
                // check if this is not the first section
                if (searchString.length() > 0) {

                    searchString.append(delimiter);

                }

                searchString.append(addressField);

            } else {

                StringBuffer log = new StringBuffer();
                log.append("ClientAPI Log- ApiHelper: appendIfAddressValid()");
                log.append(addressField);
                log.append(" length invalid! max length = ");
                log.append(maxLength);

                valid = false;
            }
        }

        return valid;

    }

    /**
     * Appends "slot1:ACTION" to the usage note, separated by "|". For example, a note of
     * "x:SEARCH" plus slot 1 "y" and action "save" gives "x:SEARCH|y:SAVE".
     */
    private void recordAction() {
        String value = "";
        // Slot 2 is non-null here, because run returns earlier when it is missing.
        value += args[1] + ":" + args[2].toUpperCase();
        if (app.usageLog == null) {
            return;
        }
        // Assumes note is non-null whenever usageLog exists.
        if (app.usageLog.note.length() == 0) {
            app.usageLog.note = value;
        } else {
            StringBuffer temp = new StringBuffer();
            temp.append(app.usageLog.note);
            temp.append("|");
            temp.append(value);
            app.usageLog.note = temp.toString();
        }
    }
}
