package midlet;

import app.screen.DialogContainer;

/**
 * Issues the platform request on its own thread, away from the caller.
 */
final class PhoneCallThread extends Thread {
    // Private fields
    private final byte    kind;
    private final String  number;
    private final boolean launchOnSuccess;
    private final String  errorMessage;
    private final BaseMidlet midlet;

    /**
     * Class constructor
     * 
     * @param parent parent Midlet
     * @param name   thread name
     * @param kind   request kind (0 = phone number, requested with the "tel:" scheme)
     */
    PhoneCallThread( BaseMidlet parent, String name, byte kind, String number, boolean launchOnSuccess, String errorMessage ) {
        // Call parent constructor
        super( name );

        midlet = parent;
        
        // Initialize private fields
        this.kind            = kind;
        this.number          = number;
        this.launchOnSuccess = launchOnSuccess;
        this.errorMessage    = errorMessage;
    }
    
    /**
     * Perform a phone call
     */
    public final void run() {
        // Wait 300ms
        try {
            // An interruption only shortens the delay; the request is still made.
            Thread.sleep( 300 );
        } catch( InterruptedException ie ) {
            // Ignore interruptions
        }

        try {
            // Kind 0 gets the "tel:" prefix. Any other kind passes number as the whole request
            // string.
            midlet.platformRequest( ( kind == 0 ? "tel:" : "" ) + number );

            // Shutdown happens only when the request returned without throwing.
            if( launchOnSuccess ) {
                // Shutdown the application
            	midlet.app.shutdown( true );
            }
        } catch( Exception e ) {
            // Check for messages
            if( errorMessage != null ) {
                // Dispatch an alert
                DialogContainer.createSimple( errorMessage, false );
            }
        }
    }
}
