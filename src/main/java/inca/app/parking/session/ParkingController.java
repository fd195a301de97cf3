/*
 * Holds the client-side parking state and turns server replies into it. A caller sets the session,
 * may select a vehicle and zone, and sends a ParamRequest through request, which records the
 * StatusListener and submits the message with this object as its ItemListener. handleData decodes
 * the reply with ParsedResponse, parseResponse copies the recognised values and arrays into the
 * fields, and the listener receives the response type. Failed or unreadable replies report status
 * 3 and call reset. One shared instance comes from getInstance, so every caller sees the same
 * cities, vehicles and results.
 */
package inca.app.parking.session;

import app.data.PositionFix;
import app.core2.Message;
import app.core2.ItemListener;
import app.place.Place;
import app.map.util.StringPool;
import app.network.RequestDispatcher;

import inca.app.parking.ParamRequest;
import inca.app.parking.ParsedResponse;
import inca.positioning.PositionEngine;

import app.screen.ScreenManager;
import app.textfield.AnimatedItem;
import app.textfield.WaitSprite;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.layout.FlowLayout;

import app.net.HttpLink;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class ParkingController
 * This class sends parking requests and keeps the parsed cities, vehicles,
 * activation and deactivation results and the selected vehicle and zone.
 */
public final class ParkingController
    implements ItemListener
{

    /**
     * All fields start empty, and the two index fields use -1 for nothing chosen.
     */
    protected ParkingController()
    {
        listener = null;
        session = null;
        selectedVehicle = null;
        selectedZone = null;
        cities = new Vector();
        vehicles = new Vector();
        activation = null;
        deactivation = null;
        disclaimer = null;
        currentCityIndex = -1;
        servicePhone = null;
        siteUrl = null;
        error = null;
        activationFee = null;
        selectedIndex = -1;
    }

    /**
     * Creates the shared controller on first use and returns that same object on every later call.
     */
    public static ParkingController getInstance()
    {
        if(instance == null)
            instance = new ParkingController();
        return instance;
    }

    /**
     * Clears everything the constructor sets except session, so the engine given to setSession
     * survives a reset. The cities and vehicles lists are replaced by new Vectors, so a caller
     * still holding a Vector from getCities or getVehicles keeps the old contents.
     */
    public void reset()
    {
        listener = null;
        selectedVehicle = null;
        selectedZone = null;
        cities = new Vector();
        vehicles = new Vector();
        activation = null;
        deactivation = null;
        disclaimer = null;
        currentCityIndex = -1;
        servicePhone = null;
        siteUrl = null;
        error = null;
        activationFee = null;
        selectedIndex = -1;
    }

    public void setSession(PositionEngine _session)
    {
        session = _session;
    }

    /**
     * Returns the live list that parseVehicles empties and refills in place.
     */
    public Vector getVehicles()
    {
        return vehicles;
    }

    public Vector getCities()
    {
        return cities;
    }

    public ActivationResult getActivation()
    {
        return activation;
    }

    public ParkingCharge getDeactivation()
    {
        return deactivation;
    }

    public String getDisclaimer()
    {
        return disclaimer;
    }

    public int getCurrentCityIndex()
    {
        return currentCityIndex;
    }

    public String getServicePhone()
    {
        return servicePhone;
    }

    public String getSiteUrl()
    {
        return siteUrl;
    }

    public String getError()
    {
        return error;
    }

    public String getActivationFee()
    {
        return activationFee;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void setSelectedIndex(int index)
    {
        selectedIndex = index;
    }

    /**
     * Only one listener is kept. A second request sent before the first is answered replaces it,
     * and whichever reply is handled next notifies the newer listener.
     */
    public void request(StatusListener _listener, ParamRequest param)
    {
        listener = _listener;
        RequestDispatcher.getInstance().submit(param, this);
    }

    /**
     * Requires setSession to have been called first, because the fix comes from
     * session.getFixOrDemo(30000).
     */
    public Place createRequest()
    {
        PositionFix fix = session.getFixOrDemo(30000);
        Place place = new Place(fix);
        return place;
    }

    public void onDone(Message _message)
    {
    }

    /**
     * On a reported error the listener gets status 3, the same code handleData sends when a reply
     * cannot be read; without a listener the overlay is hidden instead. reset then drops the
     * listener as well, so the next request must supply one again.
     */
    public void onMessage(Message _message, byte _type, String _description)
    {
        if(listener != null)
            listener.onStatus(3);
        else
            ScreenManager.hideOverlay();
        reset();
    }

    /**
     * Clears all state and hides the overlay without notifying the listener.
     */
    public void onFlagChanged(Message _message, boolean _timedOut)
    {
        reset();
        ScreenManager.hideOverlay();
    }

    /**
     * Returns true whether or not the reply parsed. On success the listener receives the
     * response_type value, or -1 when the reply carries none.
     */
    public boolean handleData(Message _message, byte _type, byte _data[])
    {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(_data));
        ParsedResponse response = new ParsedResponse();
        if(response.readFrom(stream))
        {
            int status = parseResponse(response);
            if(listener != null)
                listener.onStatus(status);
        } else
        {
            if(listener != null)
                listener.onStatus(3);
            reset();
            ScreenManager.hideOverlay();
        }
        return true;
    }

    public VehicleInfo getSelectedVehicle()
    {
        return selectedVehicle;
    }

    public void selectVehicle(int index)
    {
        // An index outside the list leaves the previous selection unchanged.
        if(index >= 0 && index < vehicles.size())
            selectedVehicle = (VehicleInfo)vehicles.elementAt(index);
    }

    /**
     * Stores the zone code, not the indexes. A city index out of range, or a zone index for which
     * getZone returns null, keeps the previous selection.
     */
    public void selectZone(int cityIndex, int zoneIndex)
    {
        if(cityIndex >= 0 && cityIndex < cities.size())
        {
            CityInfo city = (CityInfo)cities.elementAt(cityIndex);
            ZoneInfo zone = city.getZone(zoneIndex);
            if(zone != null)
                selectedZone = zone.getZoneCode();
        }
    }

    public String getSelectedZone()
    {
        return selectedZone;
    }

    /**
     * Each field is set only when its key is present, so values from an earlier reply stay until
     * reset.
     */
    private int parseResponse(ParsedResponse response)
    {
        int responseType = -1;
        for(Enumeration keys = response.getValues().keys(); keys.hasMoreElements();)
        {
            String key = (String)keys.nextElement();
            // Keys match case-insensitively, but the value is fetched with the lowercase name, so
            // a key spelled RESPONSE_TYPE finds no value and the type stays -1.
            if(key.equalsIgnoreCase("response_type"))
            {
                String typeValue = response.getValue("response_type");
                // Non-numeric text here, or in current_city_index below, makes Integer.parseInt
                // throw NumberFormatException out of this method.
                if(typeValue != null)
                    responseType = Integer.parseInt(typeValue);
                else
                    responseType = -1;
            }
            if(key.equalsIgnoreCase("disclaimer"))
                disclaimer = response.getValue(key);
            else
            if(key.equalsIgnoreCase("site_url"))
                siteUrl = response.getValue(key);
            else
            if(key.equalsIgnoreCase("service_phone_number"))
                servicePhone = response.getValue(key);
            else
            if(key.equalsIgnoreCase("current_city_index"))
                currentCityIndex = Integer.parseInt(response.getValue(key));
            else
            if(key.equalsIgnoreCase("error"))
                error = response.getValue(key);
            else
            if(key.equalsIgnoreCase("activation_fee"))
                activationFee = response.getValue(key);
        }

        for(Enumeration arrayKeys = response.getArrays().keys(); arrayKeys.hasMoreElements();)
        {
            String arrayKey = (String)arrayKeys.nextElement();
            if(arrayKey.equalsIgnoreCase("cities"))
            {
                // Refills the existing Vector, so references taken from getCities see the new
                // cities.
                cities.removeAllElements();
                // each city: name, zone count, then name and code of every zone
                String items[] = response.getArray("cities");
                // The condition i + 1 < length ensures a name and a count remain. Example:
                // A,2,Z1,c1,Z2,c2,B,0 gives city A with zones (Z1,c1) and (Z2,c2) and leaves i at
                // 5. i++ moves to 6 for city B, whose count 0 adds no zone, and the loop ends with
                // i at 8.
                for(int i = 0; i + 1 < items.length; i++)
                {
                    CityInfo city = new CityInfo(items[i++]);
                    int j;
                    try
                    {
                        j = Integer.parseInt(items[i]);
                    }
                    catch(NumberFormatException numberformatexception)
                    {
                        // A non-numeric count stops parsing, and the cities already added stay in
                        // the list.
                        break;
                    }
                    // With i on the count, 2j <= length-1-i keeps the last zone code at index i+2j
                    // inside the array. In the example, count 2 at i 1 passes because (8-1-1)/2 is
                    // 3.
                    if(j < 0 || j > (items.length - 1 - i) / 2)
                        break;
                    Vector zones = new Vector(j);
                    // k is the index of the last zone code. l steps over each name and code pair,
                    // and i ends on k, so the outer i++ lands on the next city name. With a count
                    // of 0, i stays on the count.
                    int k = i + (j << 1);
                    for(int l = i + 1; l < k;)
                    {
                        zones.addElement(new ZoneInfo(items[l++], items[l]));
                        i = l;
                        l++;
                    }

                    city.setZones(zones);
                    cities.addElement(city);
                }

            } else
            if(arrayKey.equalsIgnoreCase("vehicles"))
                parseVehicles(response);
            else
            if(arrayKey.equalsIgnoreCase("activate_result"))
            {
                // Exactly four items become city, zone, allowed time and end time. Any other
                // length stores an all-empty result rather than leaving the field unchanged.
                String activateItems[] = response.getArray("activate_result");
                if(activateItems.length != 4)
                    activation = new ActivationResult("", "", "", "");
                else
                    activation = new ActivationResult(activateItems[0], activateItems[1], activateItems[2], activateItems[3]);
            } else
            if(arrayKey.equalsIgnoreCase("deactivate_result"))
            {
                // Same rule with three items: total charge, hours and minutes.
                String deactivateItems[] = response.getArray("deactivate_result");
                if(deactivateItems.length != 3)
                    deactivation = new ParkingCharge("", "", "");
                else
                    deactivation = new ParkingCharge(deactivateItems[0], deactivateItems[1], deactivateItems[2]);
            }
        }

        return responseType;
    }

    private void parseVehicles(ParsedResponse response)
    {
        // Empties the shared Vector in place before refilling it.
        vehicles.removeAllElements();
        // eight entries per vehicle
        String items[] = response.getArray("vehicles");
        // The condition j + 7 < length ensures eight items remain, so trailing items short of a
        // full vehicle are skipped. j ends on the end time and the loop's j++ moves to the next
        // plate. Example: 17 items give two vehicles, and item 16 is ignored.
        for(int j = 0; j + 7 < items.length; j++)
        {
            String plateNumber = items[j++];
            // The wire order is SMS flag, then parking flag. Only text equal to true, ignoring
            // case, counts as true. VehicleInfo takes parkingActive first, which is why the two
            // flags appear in the other order in the constructor call.
            boolean haveSmsPackage = items[j++].equalsIgnoreCase("true");
            boolean parkingActive = items[j++].equalsIgnoreCase("true");
            String cityName = items[j++];
            String zoneName = items[j++];
            String zoneCode = items[j++];
            String startTime = items[j++];
            String endTime = items[j];
            VehicleInfo vehicle = new VehicleInfo(plateNumber, parkingActive, haveSmsPackage, cityName, zoneName, zoneCode, startTime, endTime);
            vehicles.addElement(vehicle);
        }

    }

    // builds the waiting dialog content: a spinner above a text item
    public static Component createDialog()
    {
        WaitSprite spinner = new WaitSprite(0);
        AnimatedItem animatedItem = new AnimatedItem(StringPool.getString(687));
        animatedItem.setAnchor(4);
        HttpLink.loadSelection("TMDialogContent", animatedItem);
        ComponentContainer container = new ComponentContainer(new FlowLayout());
        container.addConstrained("North", spinner);
        container.addConstrained("Center", animatedItem);
        // The spinner is started here, so callers receive it already running.
        spinner.start(true);
        return container;
    }

    /**
     * Set by getInstance on its first call.
     */
    private static ParkingController instance = null;

    private PositionEngine session;

    /**
     * Receives onStatus for the latest request and is cleared by reset.
     */
    private StatusListener listener;

    private VehicleInfo selectedVehicle;

    /**
     * Zone code chosen by selectZone, not an index.
     */
    private String selectedZone;

    private Vector cities;

    private Vector vehicles;

    private ActivationResult activation;

    private ParkingCharge deactivation;

    private String disclaimer;

    /**
     * Taken from current_city_index in a reply; -1 until one arrives, and again after reset.
     */
    private int currentCityIndex;

    private String servicePhone;

    private String siteUrl;

    private String error;

    private String activationFee;

    /**
     * Changed only through setSelectedIndex; -1 after reset.
     */
    private int selectedIndex;

}
