package inca.app.gui.screens.details;

import app.core.Command2;
import app.core.Display2;
import app.core.event.ActionEvent;
import app.core.geom.Size;
import app.map.util.StringPool;
import app.screen.AppScreen;
import app.textfield.AnimatedItem;
import app.textfield.AutoCompleteTextField;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;

/**
 * <p>
 * Title: LocationDetailsScreen
 * </p>
 * <p>
 * Description: Screen to edit the location details template URL
 * </p>
 */
public final class LocationDetailsScreen extends BaseScreen
{
    
    
    // Template URL
    
    private static String templateUrl =
        "http://localhost:8080/locationDetailsTemplate.xml";

    // Template URL input field
    
    private AutoCompleteTextField templateField;
    
    /**
     * Constructor
     * 
     * @param mApp application
     */    
    public LocationDetailsScreen(final MainApp mApp)
    {
        // The base screen gets id 10101, and this screen adds command id 1001.
        super(mApp, 10101);

        this.insertAtFront(new AnimatedItem("XML TEMPLATE URL"));
        
        // Setup template text field
        this.templateField = new AutoCompleteTextField();
        // The field spans the full display width and keeps its own preferred height.
        this.templateField.setPreferredSize(new Size(Display2.getInstance().getDisplayWidth(), this.templateField.getPreferredHeight()));
        this.templateField.setEditable(true);
        // templateUrl is static, so each new screen shows the last stored value rather than
        // resetting to the default.
        this.templateField.setText(this.templateUrl);
        this.insertAtFront(this.templateField);
        
        // Setup commands
        setBackCommand(AppScreen.helpCommand);
        // The id 1001 must match the case in onAction that stores the field text.
        addCommand(new Command2(StringPool.getString(110), 1001));
    }

    /**
     * Handle a command event
     */    
    public final void onAction(final ActionEvent evt)
    {
        final Command2 cmd = evt.getCommand();
        
        switch (cmd.getId())
        {
            // The text is stored as entered, with no checks, so empty text is kept as is. The
            // static value is seen by every later instance.
            case 1001:
              // Store the entered template URL
              this.templateUrl = this.templateField.getText();
              break ;
              
            // Any other command, including back, is handled by BaseScreen.
            default:
                super.onAction(evt);
        }
    }
}
