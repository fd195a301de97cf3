/*
 * Hosts a WeatherComponent on a map screen and keeps it fed with rate entries for the map centre.
 * onEnable creates the component on first use and starts a RateRequest when there is no place yet
 * or the centre has moved more than 10000. The answer comes back through onRatesLoaded, which
 * fills or resets the component and lays the widget out again. onStateChanged, registered during
 * onEnable, resumes and refetches inside the service zone or suspends painting outside it.
 * onLayout tears everything down, so the next onEnable starts fresh.
 */
package widgets;

import app.screen.AppScreen;
import app.screen.Widget;

import app.map.util.StringPool;
import app.map.util.GeoMath;
import app.core.BaseImage;
import app.core.Canvas2;
import app.core.layout.FlowLayout;
import app.core2.TimerThread;
import app.core2.KeyFilter;
import app.core2.TimerToken;
import app.place.Place;
import inca.app.rates.RateEntry;
import inca.app.rates.RateListener;
import inca.app.rates.RateRequest;
import inca.app.listener.StateListener;
import inca.app.MainApp;
import inca.app.gui.map.MapCanvas;

import java.util.Hashtable;
import java.util.Vector;

public class WeatherWidget extends Widget implements KeyFilter, RateListener, StateListener {
    private WeatherComponent component; 
    private RateRequest rateRequest;
    private boolean noRates;
    /**
     * While true, paint draws nothing; onStateChanged sets it outside the service zone when
     * suspension is allowed, and re-entry or onLayout clears it.
     */
    private boolean suspended;
    private Place place;
    private TimerToken timer;
    private boolean allowSuspend;
    private BaseImage icon;
    private BaseImage disabledIcon;
    
    private MainApp app = null;
    
    public final boolean loadProperties(Object context, Hashtable props) {
        timer = null;
        allowSuspend = true;
        // On the screen with index 130 the widget never suspends.
        if (((AppScreen) screen).screenIndex == 130) allowSuspend = false;
    	app = (MainApp) context;
    	noRates = false;
        setLayout(new FlowLayout());
        setPendingAnim(true);
        setDefaultAnchor(1);
        getStyle().setMargin(3);
        icon = loadImage("/i/widgets/weather/weather_cicon.png", true);
        disabledIcon = loadImage("/i/widgets/weather/weather_cicon_dis.png", true);
    	return true;
    }

    public final void paint(Canvas2 c) {
        if (suspended) return;
        super.paint(c);
    }

    public final void onEnable() {
        boolean fresh = component == null;
        if (fresh) {
            component = new WeatherComponent(false);
            addComponent("Center", component);
        }
        // The centre is measured against the last fetched place; distance stays 0 when there is
        // none, but a null place forces a fetch anyway.
        Place curLoc =  app.getMapCenter(false);
        int distance = 0;
        if (place != null)
            distance = GeoMath.distanceBetween(curLoc, place);
        
        // Rates are fetched when the component is new, there is no place yet or the location moved
        // more than 10000.
        // Until results arrive, the component shows its wait sprite.
        if (fresh || place == null || distance > 10000) {
            place = curLoc;
            rateRequest = RateRequest.getInstance();
            rateRequest.request(place, this);
            component.update(null, false);
        }
        MapCanvas.setStateListener(this, 2);
        component.setActive(true);
        setActive(true);
    }

    public final void onRatesLoaded(RateEntry[] rates) {
        // Results that arrive after the widget was detached or its component dropped are dropped.
        if (getParent() == null || component == null) return;
        // A missing or empty array, or a first entry whose description is "0", counts as no data,
        // and the component goes back to its wait sprite.
        if (rates == null || rates.length <= 0 || rates[0].description.equals("0")) {
            component.update(null, false);
            noRates = true;
        } else {
            noRates = false;
            // Only the first entry is shown, and its label is blanked before display.
            rates[0].label = "";
            component.update(rates[0], false);
        }
        // The labels are wider than the wait sprite the widget was laid out with, and a laid-out
        // container answers its width as the one it prefers: the widget and its component measure
        // their content again, and the screen lays the widget out.
        component.setWidth(0);
        setWidth(0);
        updateLayout(true);
        screen.requestLayout();
    }

    public final void onStateChanged(boolean inGprsServiceZone) {
        // rateRequest is only assigned in onEnable right after place, so place is non-null when
        // the distance is computed here.
        if (inGprsServiceZone && rateRequest != null) {
            Place curLoc =  app.getMapCenter(false);
            int distance = GeoMath.distanceBetween(curLoc, place);
            if (distance > 10000) {
                rateRequest.request(curLoc, this);
                component.update(null, false);
                place = curLoc;
            }
            suspended = false;
            setActive(true);
        } else if (allowSuspend) {
            suspended = true;
            setActive(false);
        }
        updateLayout(true);
    }

    public final void onLayout() {
        // Undoes what onEnable builds: cancels any pending timer, unregisters the state listener
        // and drops the component, so the next onEnable treats it as fresh and fetches again.
        if (timer != null) {
            TimerThread.cancel(timer);
            timer = null;
        }
        setActive(true);
        suspended = false;
        MapCanvas.setStateListener((StateListener) null, -1);
        removeAll();
        component = null;
    }

    public final boolean onTimer(int key) {
        animateHide();
        // Forgets the token once it has fired, so onLayout does not try to cancel it.
        timer = null;
        return false;
    }


    public final String componentName() {
        return StringPool.getString(101);
    }

    //properties
    
    public final int getAnchor() {
        return 5;
    }
    
    public final BaseImage getNormalImage() {
        return icon;
    }
    
    /**
     * The disabled icon doubles as the selected image.
     */
    public final BaseImage getSelectedImage() {
        return disabledIcon;
    }
    
    public final Vector getItems() {
        // Selection images are looked up under the same path prefix as the normal and disabled
        // icons.
        return loadSelectionImages(this, "/i/widgets/weather/weather_cicon");
    }
    
    public final String getLabel() {
        return null;
    }
    
}
