package inca.app;

import inca.app.gui.screens.cells.LocationAdScreen;
import inca.app.gui.screens.options.SettingsListScreen;
import inca.app.gui.screens.settings.BluetoothSearchScreen;
import inca.app.gui.screens.settings.LoadingScreen;
import inca.app.gui.screens.purchase.ConfirmScreen;
import app.screen.AppScreen;

/**
 * Screen loader helper class.
 */
public final class ScreenLoader {
    
    /**
     * Must be called before createScreen, which otherwise throws a RuntimeException.
     */
    public final void setApp(MainApp app) {
        this.app = app;
    }
    
    /**
     * Every call returns a new screen; nothing is cached. An id without a case returns null,
     * including 102 to 109, 114, 121, 122, 134, 137, 154 and 155.
     */
    public final AppScreen createScreen(int id) {
        AppScreen as = null;
        
        if (app == null) {
            throw new RuntimeException("Screen loader was not initialized");
        }
        
        switch (id) {
        case 101: as = new inca.app.gui.screens.settings.SplashScreen(app); break;
        case 110: as = new inca.app.gui.screens.cells.MapScreen(app); break;
        case 111: as = new SettingsListScreen(app); break;
        case 112: as = new inca.app.gui.screens.settings.SettingsScreen(app); break;
        // Id 162 creates this same class.
        case 113: as = new inca.app.gui.screens.details.LocationDetailsScreen(app); break;
        case 115: as = new inca.app.gui.screens.settings.LanguageScreen(app); break;
        case 116: as = new inca.app.gui.screens.settings.UrlSelectionScreen(app); break;
        case 117: as = new LoadingScreen(app); break;
        case 118: as = new inca.app.gui.screens.search.SearchScreen(app); break;
        case 119: as = new BluetoothSearchScreen(app); break;
        // This screen is the only one given its own id.
        case 120: as = new inca.app.gui.screens.search.SearchBarScreen(app, 120); break;
        case 123: as = new inca.app.gui.screens.myplaces.MyPlacesScreen(app); break;
        case 124: as = new inca.app.gui.screens.myplaces.SavePlaceScreen(app); break;
        case 125: as = new LocationAdScreen(app); break;
        case 126: as = new inca.app.gui.screens.cells.AddressListScreen(app); break;
        case 127: as = new inca.app.gui.screens.cells.ChangeCountryScreen(app); break;
        // Id 112 creates a different class with the same simple name, from the settings package.
        case 128: as = new inca.app.gui.screens.cells.SettingsScreen(app); break;
        case 129: as = new inca.app.gui.screens.cells.AboutScreen(app); break;
        case 130: as = new inca.app.gui.screens.map2.DestinationScreen(app); break;
        case 131: as = new inca.app.gui.screens.cells.RouteListScreen(app); break;
        case 132: as = new inca.app.gui.screens.route.RouteBrowseScreen(app); break;
        case 133: as = new inca.app.gui.screens.route.RouteStartScreen(app); break;
        case 135: as = new inca.app.gui.screens.route.RouteWaitScreen(app); break;
        case 136: as = new inca.app.gui.screens.route.RouteSummaryScreen(app); break;
        case 138: as = new inca.app.gui.screens.route.RouteLoaderScreen(app); break;
        case 139: as = new inca.app.gui.screens.purchase.PrivacyScreen(app); break;
        case 140: as = new inca.app.gui.screens.route.RouteModeScreen(app); break;   
        case 141: as = new inca.app.gui.screens.details.WeatherScreen(app); break;
        case 142: as = new inca.app.gui.screens.purchase.DisclaimerScreen(app); break;
        case 143: as = new inca.app.gui.screens.purchase.PurchaseScreen(app); break;
        case 144: as = new inca.app.gui.screens.purchase.DetailScreen(app); break;
        case 145: as = new inca.app.gui.screens.navigation.MenuScreen(app); break;
        // Id 110 creates a different class with the same simple name, from the cells package.
        case 146: as = new inca.app.gui.screens.navigation.MapScreen(app); break;
        case 147: as = new inca.app.gui.screens.navigation.ItineraryScreen(app); break;
        case 148: as = new inca.app.gui.screens.navigation.RouteAlternativesScreen(app); break;
        case 149: as = new inca.app.gui.screens.navigation.RouteOptionsScreen(app); break;
        case 150: as = new inca.app.gui.screens.navigation.Map2Screen(app); break;        
        case 151: as = new inca.app.gui.screens.map2.CarouselScreen(app); break;
        case 152: as = new inca.app.gui.screens.navigation.ItineraryScreen2(app); break;
        case 153: as = new inca.app.gui.screens.toolbar.ParkingScreen(app); break;
        case 156: as = new inca.app.gui.screens.options.ParkingVehicleScreen(app); break;
        case 157: as = new inca.app.gui.screens.cells.ParkingInfoScreen(app); break;
        case 158: as = new inca.app.gui.screens.options.ParkingActivationScreen(app); break;
        case 159: as = new inca.app.gui.screens.details.ParkingErrorScreen(app); break;
        case 160: as = new inca.app.gui.screens.settings.FontScreen(app); break;
        case 161: as = new inca.app.gui.screens.navigation.OffRoadMapScreen(app); break;
        case 162: as = new inca.app.gui.screens.details.LocationDetailsScreen(app); break;
        case 163: as = new inca.app.gui.screens.purchase.PackageDetailScreen(app); break;
        case 164: as = new inca.app.gui.screens.navigation.TrafficScreen(app); break;
        case 165: as = new inca.app.gui.screens.navigation.TrafficInfoScreen(app); break;
        case 166: as = new ConfirmScreen(app); break;
        case 167: as = new inca.app.gui.screens.twitter.TwitterScreen(app); break;
        // Ids 10100 to 10103 sit outside the 101 to 167 range used by the other screens.
        case 10100: as = new inca.app.gui.screens.twitter.TwitterSignInScreen(app); break;
        case 10101: as = new inca.app.gui.screens.twitter.TweetComposeScreen(app); break;
        case 10102: as = new inca.app.gui.screens.twitter2.TwitterProfilesScreen(app); break;
        case 10103: as = new inca.app.gui.screens.myplaces.ShareScreen(app); break;
        }
                
        return as;
    }
    
    private MainApp app;
}
