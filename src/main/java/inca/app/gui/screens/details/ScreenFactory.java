/*
 * Builds and hands out the application's screen commands through one shared factory, which
 * initialize must create before getInstance returns anything but null. createScreen maps a numeric
 * command type to a command. Most types get a CommandHandler that holds a reference back to this
 * factory. Types 13445 to 13447 get a ScreenEvent bound to the application, and 13352 reuses the
 * application's yes command. Before building anything it returns a command already held in
 * screenCache under that type. buildUrl separately assembles a help request URL from settings, the
 * current screen and the application properties.
 */
package inca.app.gui.screens.details;

import app.core.BaseImage;
import app.core.Command2;
import app.map.util.StringPool;
import app.place.Place;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.resource.ResourceManager;
import inca.app.settings.AppSettings;

import java.util.Hashtable;

/**
 * <p>
 * Title: ScreenFactory
 * </p>
 * 
 * Factorized screen command creation .
 */
public final class ScreenFactory
{
    /**
     * Application we belong to .
     */
    
    private MainApp app;
    
    /**
     * Screens cache . 
     */
    
    private Hashtable screenCache;
    
    /**
     * Our instance . 
     */
    
    private static ScreenFactory instance;
    
    /**
     * Return the application . 
     */
    
    public final MainApp getApp()
    {
        return this.app;
    }

    /**
     * Static package-level accessor that gives the same value as getApp on the given factory; a
     * null factory throws NullPointerException.
     */
    static MainApp appOf(ScreenFactory factory)
    {
        return factory.app;
    }
    
    /**
     * Initialize the factory . 
     */
    
    public static final void initialize(final MainApp app)
    {
        // Each call replaces the shared instance, so the earlier factory's cache is dropped, while
        // handlers built by it still refer to the old factory.
        ScreenFactory.instance = new ScreenFactory(app);
    }
    
    /**
     * Return the factory instance . 
     */
    
    public static final ScreenFactory getInstance()
    {
        // Returns null until initialize has run at least once.
        return ScreenFactory.instance;
    }
    
    /**
     * Constructor .
     */

    private ScreenFactory(final MainApp app)
    {
        this.app = app;
        // Keys are Integer command types, matching the lookup in createScreen; the cache starts
        // empty.
        this.screenCache = new Hashtable();
    }
    
    /**
     * Create a screen command.
     * @param cmdType type of command.
     * @return the screen command. we could get null if command type if not
     * handled. 
     */
    
    public final Command2 createScreen(final int cmdType)
    {
        // With label, image, place and parameter all null, the label-override types fall back to
        // their pooled default string, and types outside the switch give null.
        return this.createScreen(cmdType, null, null, null, null);
    }
    
    /**
     * Create the 13447 screen command.
     * @param cmdType not used.
     * @param cmdLabel command label . 
     * @param param screen parameter . 
     * @return the screen command.
     */
    
    public final Command2 createAction(
        final int cmdType, 
        final String cmdLabel, 
        final Object param)
    {
        // The cmdType argument is ignored, so the result is always the 13447 ScreenEvent. It is
        // labelled cmdLabel, or pooled string 69 when cmdLabel is null, and carries param with no
        // image or place.
        return this.createScreen(13447, cmdLabel, null, null, param);
    }
    
    /**
     * Create a screen command.
     * @param cmdType type of command.
     * @param cmdLabel command label . 
     * @param cmdImg command image . 
     * @param place associated place . 
     * @param param screen parameter . 
     * @return the screen command. we could get null if command type if not
     * handled. 
     */
    
    public final Command2 createScreen(
        final int cmdType, 
        final String cmdLabel,
        final BaseImage cmdImg,
        final Place place,
        final Object param)
    {
        // The cache is checked before anything else, so a hit returns the stored command whatever
        // label, image, place or param is passed this time.
        Object theCmd = 
        this.screenCache.get(new Integer(cmdType));
        
        String lab2Use = null;
        
        // A caller's label is kept only by the cases that test cmdLabel; the fixed-label cases
        // read their text from the string pool and ignore it.
        if (cmdLabel != null)
        {
            lab2Use = cmdLabel;
        }
        
        if (theCmd != null)
        {
            return (Command2)theCmd;
        }
        
        // There is no default branch, so an unhandled type leaves theCmd null and null is
        // returned. The fixed-label handlers take the image but no place, while the label-override
        // handlers take the place but no image.
        switch (cmdType)
        {
            case 13346 :
                theCmd = new CommandHandler(this, StringPool.getString(18), cmdImg, cmdType);
                break ;
                
            case 13347 :
                theCmd = new CommandHandler(this, StringPool.getString(110), cmdImg, cmdType);
                break ;
                
            case 13348 :
                theCmd = new CommandHandler(this, StringPool.getString(40), cmdImg, cmdType);
                break ;
                
            case 13349 :
                theCmd = new CommandHandler(this, StringPool.getString(18), cmdImg, cmdType);
                break ;
                
            case 13350 :
                theCmd = new CommandHandler(this, StringPool.getString(19), cmdImg, cmdType);
                break ;
                
            case 13351 :
                theCmd = new CommandHandler(this, StringPool.getString(20), cmdImg, cmdType);
                break ;
                
            case 13352 :
                // Returns the application's own yes command object rather than a new one, so a
                // change to it shows everywhere that object is used.
                theCmd = this.app.yesCommand;
                break ;
                
            case 13353 :
                // For example, createScreen(13353) with a null label uses pooled string 29, while
                // passing "Open" keeps "Open"; the same pattern holds for the other label-override
                // cases.
                if (cmdLabel == null)
                {
                    lab2Use = StringPool.getString(29);
                }
                theCmd = new CommandHandler(this, lab2Use, cmdType, place);
                break ;
                
            case 13354 :
                if (cmdLabel == null)
                {
                    lab2Use = StringPool.getString(28);
                }
                theCmd = new CommandHandler(this, lab2Use, cmdType, place);
                break ;
                
            case 13355 :
                if (cmdLabel == null)
                {
                    lab2Use = StringPool.getString(110);
                }
                theCmd = new CommandHandler(this, lab2Use, cmdType, place);
                break ;
                
            case 13356 :
                theCmd = new CommandHandler(this, StringPool.getString(34), cmdImg, cmdType);
                break ;
                
            case 13357 :
                if (cmdLabel == null)
                {
                    lab2Use = StringPool.getString(40);
                }
                theCmd = new CommandHandler(this, lab2Use, cmdType, place);
                break ;
                
            case 13358 :
                if (cmdLabel == null)
                {
                    lab2Use = StringPool.getString(68);
                }
                theCmd = new CommandHandler(this, lab2Use, cmdType, place);
                break ;
                
            case 13359 :
                if (cmdLabel == null)
                {
                    lab2Use = StringPool.getString(89);
                }
                theCmd = new CommandHandler(this, lab2Use, cmdType, place);
                break ;
                
            case 13445:
                if (cmdLabel == null)
                {
                    lab2Use = StringPool.getString(18);
                }
                // The three ScreenEvent types are built with the application instead of the
                // factory, and they are the only commands here that receive param.
                theCmd = new ScreenEvent(this.app, lab2Use, cmdImg, cmdType, place, param);
                break ;
          
            case 13446:
                if (cmdLabel == null)
                {
                    lab2Use = StringPool.getString(69);
                }
                theCmd = new ScreenEvent(this.app, lab2Use, cmdImg, cmdType, place, param);
                break ;
            
            case 13447:
                if (cmdLabel == null)
                {
                    lab2Use = StringPool.getString(69);
                }
                theCmd = new ScreenEvent(this.app, lab2Use, cmdImg, cmdType, place, param);
                break ;
        }
        
        // Casting null succeeds, so an unhandled type returns null without throwing.
        return (Command2)theCmd;
    }
    
    /**
     * Build the select URL with handset, version, language, project and
     * device parameters .
     */
    public final String buildUrl()
    {
        // The two branches differ only in the proj value: a carrier id chosen from the platform
        // country, or AppSettings.cacheKey.
        if (ResourceManager.getInstance().getSettings().getBoolean("USE_SELECT_URL"))
        {
            String projId; 
            
            // A UK build (the platform's country GB) gets carrier_uk. Every other build gets
            // carrier_fr.
            String country = this.app.platform.getCountry();
            // Matching ignores case, so "gb" or "Uk" also select carrier_uk. A null country fails
            // both tests and gives carrier_fr.
            if ("GB".equalsIgnoreCase(country) || "UK".equalsIgnoreCase(country))
            {
                projId = "carrier_uk";
            }
            else
            {
                projId = "carrier_fr";
            }
            
            // With help URL P, index string 3, token T, language en and device D, a UK build
            // gives P?hId=3&ver=T&lan=en&proj=carrier_uk&dev=D.
            return 
                new StringBuffer()
                    .append(AppSettings.helpUrl)
                    .append("?hId=")
                    .append(ScreenManager.getCurrentScreen().getIndexString())
                    .append("&ver=")
                    .append(AppSettings.sessionToken)
                    .append("&lan=")
                    .append(MainApp.getCurrentLanguage())
                    .append("&proj=")
                    .append(projId)
                        .append("&dev=")
                        .append(this.app.getAppProperty("Build-Device"))
                        .toString();
        }
        else
        {
            // Both branches call getIndexString on the current screen, so a current screen must
            // exist whenever this method runs.
            return 
                new StringBuffer()
                    .append(AppSettings.helpUrl)
                    .append("?hId=")
                    .append(ScreenManager.getCurrentScreen().getIndexString())
                    .append("&ver=")
                    .append(AppSettings.sessionToken)
                    .append("&lan=")
                    .append(MainApp.getCurrentLanguage())
                        .append("&proj=")
                        .append(AppSettings.cacheKey)
                        .append("&dev=")
                        .append(this.app.getAppProperty("Build-Device"))
                        .toString();
        }
    }
}
