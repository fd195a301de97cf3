/*
 * Maps numeric screen ids to newly built screen objects. setApp must run first: createScreen
 * checks the stored MainApp on every call, throws if it is absent, and otherwise passes it to
 * whichever screen constructor the id selects. ScreenUpdateTask depends on this table when it asks
 * for id 111 and casts the result to LanguageScreen.
 */
package inca.app;

import app.screen.AppScreen;

/**
 * Screen loader helper class.
 */
public final class ScreenLoader {
    
    /**
     * Calling this again replaces the app for later createScreen calls, while screens already
     * built keep the instance they were given.
     */
    public final void setApp(MainApp app) {
        this.app = app;
    }
    
    /**
     * Every call returns a new screen; nothing is cached. Each id is the one the screen passes to
     * its super constructor, which its callers cast to. An id without a case returns null.
     */
    public final AppScreen createScreen(int id) {
        AppScreen as = null;
        
        // The check runs on every call because the loader has no constructor that takes the app,
        // so a loader nobody called setApp on reaches this point with null.
        if (app == null) {
            throw new RuntimeException("Screen loader was not initialized");
        }
        
        // The ids are not contiguous: 101, then 110 to 167 without 114, 121, 122, 132, 134, 137,
        // 153 to 155 and 158, then 10100 to 10102. Any gap value matches no case and leaves as
        // null.
        switch (id) {
        // The map2 and navigation packages each have a class named MapScreen (ids 101 and 124), so
        // every case uses fully qualified names to keep them apart.
        case 101: as = new inca.app.gui.screens.map2.MapScreen(app); break;
        case 110: as = new inca.app.gui.screens.purchase.PrivacyScreen(app); break;
        case 111: as = new inca.app.gui.screens.settings.LanguageScreen(app); break;
        case 112: as = new inca.app.gui.screens.map2.CarouselScreen(app); break;
        case 113: as = new inca.app.gui.screens.settings.PreferencesScreen(app); break;
        case 115: as = new inca.app.gui.screens.myplaces.SavePlaceScreen(app); break;
        case 116: as = new inca.app.gui.screens.map2.DestinationScreen(app); break;
        case 117: as = new inca.app.gui.screens.myplaces.ShareScreen(app); break;
        case 118: as = new inca.app.gui.screens.route.RouteStartScreen(app); break;
        case 119: as = new inca.app.gui.screens.route.RouteBrowseScreen(app); break;
        case 120: as = new inca.app.gui.screens.search.SearchScreen(app); break;
        case 123: as = new inca.app.gui.screens.route.RouteSummaryScreen(app); break;
        case 124: as = new inca.app.gui.screens.navigation.MapScreen(app); break;
        case 125: as = new inca.app.gui.screens.purchase.DisclaimerScreen(app); break;
        case 126: as = new inca.app.gui.screens.purchase.PurchaseScreen(app); break;
        case 127: as = new inca.app.gui.screens.purchase.DetailScreen(app); break;
        case 128: as = new inca.app.gui.screens.purchase.ConfirmScreen(app); break;
        case 129: as = new inca.app.gui.screens.navigation.MenuScreen(app); break;
        case 130: as = new inca.app.gui.screens.navigation.PedestrianScreen(app); break;
        case 131: as = new inca.app.gui.screens.route.RouteLoaderScreen(app); break;
        case 133: as = new inca.app.gui.screens.route.RouteModeScreen(app); break;
        case 135: as = new inca.app.gui.screens.cells.LocationAdScreen(app); break;
        case 136: as = new inca.app.gui.screens.cells.AddressListScreen(app); break;
        case 138: as = new inca.app.gui.screens.navigation.RouteOptionsScreen(app); break;
        case 139: as = new inca.app.gui.screens.cells.ChangeCountryScreen(app); break;
        case 140: as = new inca.app.gui.screens.details.DetailsScreen(app); break;
        case 141: as = new inca.app.gui.screens.route.RouteWaitScreen(app); break;
        case 142: as = new inca.app.gui.screens.navigation.RouteAlternativesScreen(app); break;
        // cells.SettingsScreen under 143 is a different class from settings.SettingsScreen under
        // 10102.
        case 143: as = new inca.app.gui.screens.cells.SettingsScreen(app); break;
        // ItineraryScreen2 takes 144 and ItineraryScreen takes 145, so the higher id belongs to
        // the class without the suffix.
        case 144: as = new inca.app.gui.screens.navigation.ItineraryScreen2(app); break;
        case 145: as = new inca.app.gui.screens.navigation.ItineraryScreen(app); break;
        case 146: as = new inca.app.gui.screens.navigation.OffRoadMapScreen(app); break;
        case 147: as = new inca.app.gui.screens.cells.RouteListScreen(app); break;
        case 148: as = new inca.app.gui.screens.navigation.TrafficScreen(app); break;
        case 149: as = new inca.app.gui.screens.cells.AboutScreen(app); break;
        case 150: as = new inca.app.gui.screens.navigation.TrafficInfoScreen(app); break;
        case 151: as = new inca.app.gui.screens.settings.FontsScreen(app); break;
        case 152: as = new inca.app.gui.screens.myplaces.MyPlacesScreen(app); break;
        case 156: as = new inca.app.gui.screens.settings.ApnSettingsScreen(app); break;
        case 157: as = new inca.app.gui.screens.purchase.PackageDetailScreen(app); break;
        case 159: as = new inca.app.gui.screens.pango.PangoParkingInfoScreen(app); break;
        case 160: as = new inca.app.gui.screens.pango.PangoErrorScreen(app); break;
        case 161: as = new inca.app.gui.screens.pango.PangoActivateDeactivateParkingScreen(app); break;
        case 162: as = new inca.app.gui.screens.pango.PangoVehicleScreen(app); break;
        case 163: as = new inca.app.gui.screens.pango.PangoScreen(app); break;
        case 164: as = new inca.app.gui.screens.twitter.TweetComposeScreen(app); break;
        case 165: as = new inca.app.gui.screens.twitter.TwitterScreen(app); break;
        case 166: as = new inca.app.gui.screens.twitter.TwitterSignInScreen(app); break;
        case 167: as = new inca.app.gui.screens.twitter2.TwitterProfilesScreen(app); break;
        case 10100: as = new inca.app.gui.screens.details.WeatherScreen(app); break;
        case 10101: as = new inca.app.gui.screens.details.LocationDetailsScreen(app); break;
        // The developer settings screen passes 113 like PreferencesScreen; its callers ask 10102.
        case 10102: as = new inca.app.gui.screens.settings.SettingsScreen(app); break;
        }
                
        // For an unknown id this returns null rather than throwing, so a caller that casts and
        // uses the result must pass an id listed above.
        return as;
    }
    
    /**
     * Null until setApp runs.
     */
    private MainApp app;
}
