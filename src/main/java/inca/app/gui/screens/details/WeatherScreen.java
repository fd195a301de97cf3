/*
 * Shows the details of one Place, with a body built from a screen description and filled with
 * weather rates. setVehicle stores the place and its attributes, then either starts a PageLoader
 * thread for the configured URL or reads the configured file on root1 straight into loadData,
 * after which it builds the item list and starts the screen. loadData parses the description with
 * ScreenBuilder, builds the scrolling body from it and requests type-4 rates for the place.
 * onRatesLoaded writes up to four entries into the components gathered by wrapComponent, and
 * onAction turns link, phone, navigation and SMS commands into app calls.
 */
package inca.app.gui.screens.details;

import app.core.Border;
import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.ImageComponent;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.map.util.StringPool;
import app.place.Place;
import app.screen.Alert;
import app.screen.ScreenManager;
import app.ui.builder.ScreenBuilder;
import app.core2.SmsMessage;
import app.ui.component.ContainerComponent;
import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import inca.app.gui.screens.cells.AdvertiseBanner;
import inca.app.gui.screens.settings.SettingsScreen;
import inca.protocol.PacketData;
import inca.protocol.PacketHandler;
import inca.app.rates.RateEntry;
import inca.app.rates.RateListener;
import inca.app.rates.RateRequest;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import widgets.WeatherComponent;

public final class WeatherScreen extends BaseDetailsScreen implements RateListener
{
    public MainApp app = null;

    private ComponentBuilder loader = null;

    private Place vehicle;

    private RateRequest network;

    /**
     * Components passed to wrapComponent, in call order; onRatesLoaded casts each of the first
     * four to WeatherComponent, so only such components should be wrapped before rates arrive.
     */
    private Vector components = null;

    /**
     * Attribute table taken from the place in setVehicle and handed to the component builder; it
     * is null until setVehicle runs.
     */
    private Hashtable properties;

    /**
     * MenuEntry objects added by addNamedImage, read from outside the instance through entriesOf.
     */
    private Vector entries;

    public WeatherScreen(MainApp app)
    {
        // 10100 is this screen's id; the screen that is current at construction time is passed
        // along with it.
        super(app, 10100, ScreenManager.getCurrentScreen());

        this.app = app;
        this.loader = new ComponentBuilder();
        new ScreenBuilder();

        this.components = new Vector(4);
        this.entries = new Vector();
    }

    public final Place getContext()
    {
        return this.vehicle;
    }

    public final Border getMapView()
    {

        // Runs a MapAction of kind 3 on the shown place, then returns the app's map controller.
        MapAction action = new MapAction(this.vehicle, 3);

        ((MainApp) this.app).runMapAction(action);

        return this.app.getMapController();
    }

    /**
     * Records the component for later rate updates and always returns null; the order of calls
     * decides which rate entry each component gets, the first wrapped taking r[0].
     */
    public final Component wrapComponent(Component component)
    {
        if (components != null)
        {
            components.addElement(component);

        }
        return null;
    }

    public final CommandListener2 getCommandListener()
    {
        return this;
    }

    public final void addNamedImage(ImageComponent component, String label)
    {
        this.entries.addElement(new MenuEntry(this, label, component));
    }

    public final void addNamedComponent(Component paramComponent, String paramString)
    {
    }

    public final void addImage(ImageComponent paramMapComponent)
    {
    }

    public final void addToScreen(Component paramComponent)
    {
        // Components given here become the header, not part of the body.
        setHeader(paramComponent);
    }

    public final void setRootComponent(Component composite)
    {
        this.mainItem = composite;
    }

    public final void loadData(DataInputStream in)
    {
        ContainerComponent root;
        // A null stream returns at once; a parse failure below is printed and returns before any
        // body, rate request or loader is set up.
        if (in == null)
        {
            return;
        }

        ScreenBuilder screenBuilder = new ScreenBuilder();
        try
        {
            root = screenBuilder.readScreen(in);
        } catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        // Built from the attributes stored by setVehicle with this screen passed in, so setVehicle
        // must have run first.
        ComponentContainer center = this.loader.buildComponent(root, this.properties, this, false);
        // The body scrolls vertically only, with a visible scroll indicator.
        center.setScrollableY(true);
        center.setScrollableX(false);
        center.setScrollVisible(true);
        this.network = RateRequest.getInstance();
        // Asks the shared RateRequest for type-4 rates of the place; the result comes back to this
        // screen through the RateListener methods onRatesLoaded or onRequestFailed.
        this.network.requestByType(this.vehicle, (byte) 4, this);
        setBody(center);

        PageLoader pageLoader = new PageLoader(this, true, null);
        try
        {
            Thread th = new Thread(pageLoader);
            th.start();
        } catch (Exception ex)
        {
            // A failure to start the loader thread is printed and returns before the banner
            // lookup.
            ex.printStackTrace();
            return;
        }
        try
        {
            // Looks for packet message 11 and builds an AdvertiseBanner from it when one exists;
            // any error here is only printed and leaves the body in place.
            PacketData data = PacketHandler.getInstance().findMessage((byte) 11);
            if (data != null)
            {
                new AdvertiseBanner(data, null, (byte) 2);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void setVehicle(Place vehicle, Hashtable table)
    {
        // The attributes and the place are stored before any loading, because loadData reads both.
        this.properties = BaseDetailsScreen.copyHashtable(vehicle.attributes);
        this.vehicle = vehicle;

        // With takeXmlFromFile false, the description comes from xmlUrl on a PageLoader thread,
        // and nothing is loaded when xmlUrl is null; buildItemList and onStart then run without
        // waiting for that thread.
        if (!SettingsScreen.takeXmlFromFile)
        {
            if (SettingsScreen.xmlUrl != null)
            {
                PageLoader pageLoader = new PageLoader(this, false, SettingsScreen.xmlUrl);
                try
                {
                    System.out.println("loading from URL");
                    Thread th = new Thread(pageLoader);
                    th.start();
                } catch (Exception ex)
                {
                    ex.printStackTrace();

                    return;
                }
            }

        } else if (SettingsScreen.xmlFileName != null)
        {
            FileConnection fc = null;
            DataInputStream dis = null;
            try
            {
                String fName = "file:///root1/" + SettingsScreen.xmlFileName;
                System.out.println("the file name is: " + fName);
                fc = (FileConnection) Connector.open(
                        fName, Connector.READ_WRITE);
                // Existence is only logged; the stream is opened either way, and a failure there
                // lands in the catch below.
                if (fc.exists())
                {
                    System.out.println("the file connectione exists");
                } else
                {
                    System.out.println("the file connection does NOT exists");
                }

                dis = fc.openDataInputStream();
                System.out.println("loading from file");
                loadData(dis);

                // Closed only after loadData has finished reading from the stream.
                if (dis != null)
                {
                    dis.close();
                }
                if (fc != null)
                {
                    fc.close();
                }
            } catch (Exception e)
            {
                // Any failure opening or reading the file closes whatever was opened, ignores
                // close errors and returns before buildItemList and onStart, so the screen is not
                // started.
                e.printStackTrace();
                try
                {
                    if (dis != null)
                    {
                        dis.close();
                    }
                } catch (Exception ce)
                {
                }
                try
                {
                    if (fc != null)
                    {
                        fc.close();
                    }
                } catch (Exception ce)
                {
                }

                return;
            }
        }

        // Reached after the URL loader started or the file was loaded, and also when neither
        // source is configured.
        buildItemList();
        super.onStart();
    }

    public final void onRatesLoaded(RateEntry[] rates)
    {

        RateEntry[] r;

        // A null or empty result leaves the components as they were and skips the refresh.
        if ((rates == null) || (rates.length == 0))
        {

            return;

        }

        // Always four entries; when fewer arrive the second one fills the rest
        r = new RateEntry[4];

        r[0] = rates[0];
        r[1] = rates[rates.length > 1 ? 1 : 0];
        // Any length other than four, three or five included, gives [a, b, b, b] ([a, a, a, a]
        // for one entry). The third and later entries are dropped.
        if (rates.length == 4)
        {
            r[2] = rates[2];
            r[3] = rates[3];
        } else
        {
            r[2] = r[1];
            r[3] = r[1];
        }

        if (r.length > 0)
        {
            // Only the first updated component is told it shows today; every later one gets false.
            boolean isToday = true;
            // Updates at most four components, and no more than were wrapped; with two wrapped
            // components only r[0] and r[1] are used.
            int cnt = Math.min(r.length, this.components.size());
            for (int i = 0; i < cnt; i++)
            {
                WeatherComponent w = (WeatherComponent) this.components.elementAt(i);
                try
                {
                    Integer.parseInt(r[i].description);
                } catch (Exception e)
                {
                }

                w.update(r[i], isToday);
                if (isToday)
                {
                    isToday = false;
                }

            }

        }

        // One refresh after all updates.
        refresh();

    }

    /**
     * A failed request changes nothing on screen.
     */
    public final void onRequestFailed()
    {
    }

    public final void onAction(ActionEvent event)
    {
        Command2 cmd = event.getCommand();
        String msg = null;
        switch (cmd.getType())
        {
            case 2:
            {
                // Types 2 and 9 expect a ScreenEvent whose payload is a String: a URL opened with
                // string 362, or a phone number passed to showError.
                ScreenEvent evt = (ScreenEvent) cmd;
                String url = (String) evt.payload;
                this.app.platform.openUrl(url, StringPool.getString(362));
            }
            break;
            case 9:
            {
                ScreenEvent evt = (ScreenEvent) cmd;
                String phoneNumber = (String) evt.payload;
                this.app.platform.showError(phoneNumber, "error with phone call");
            }
            break;
            // These types are consumed without any action.
            case 5:
            case 6:
            case 8:
            case 10:
                break;
            case 3:
                // Navigation removes the place from the repository and saves it before setting the
                // type and starting; case 3 uses type 10 and case 4 uses type 11.
                this.app.locationRepository.remove(this.vehicle);
                this.app.locationRepository.save();
                this.app.navigationType = 10;
                msg = this.app.startNavigating();
                break;
            case 4:
                this.app.locationRepository.remove(this.vehicle);
                this.app.locationRepository.save();
                this.app.navigationType = 11;
                msg = this.app.startNavigating();
                break;

            // Each SMS command passes a fixed id; 1003 and 1004 take 1672 and 1671, not in
            // ascending order.
            case 1000:
                SmsMessage.handleCommand(this.app, 1668);
                break;
            case 1001:
                SmsMessage.handleCommand(this.app, 1669);
                break;
            case 1002:
                SmsMessage.handleCommand(this.app, 1670);
                break;
            case 1003:
                SmsMessage.handleCommand(this.app, 1672);
                break;
            case 1004:
                SmsMessage.handleCommand(this.app, 1671);
                break;
            case 1005:
                SmsMessage.handleCommand(this.app, 1673);
                break;
            default:
                // Unknown types leave the event unconsumed.
                return;
        }

        // The event is consumed before any message returned by startNavigating is shown in an
        // alert.
        event.consume();
        if (msg != null)
        {
            Alert.createSimple(msg, false);
        }
    }

    static Vector entriesOf(WeatherScreen screen)
    {
        return screen.entries;
    }
}
