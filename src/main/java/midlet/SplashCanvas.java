/*
 * Full-screen canvas that centers a splash image and draws a progress bar built from six image
 * pieces, filled in proportion to the public progress field (a percentage, 0 to 100). The
 * constructor reads the bar geometry from the "Splash-Vars" application property and loads every
 * image, and paint redraws from these fields each time. The first paint also starts application
 * loading through MainApp.setInitState, so the splash is on screen before loading begins.
 */
package midlet;

import inca.app.MainApp;

import app.map.util.LineBreaker;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
    // Private fields
    private MainApp      app;
    /**
     * Defaults: the bar's inset from each side edge, then its margin from the bottom edge; both
     * are replaced when Splash-Vars is present.
     */
    private int          splashSize[] = {50, 30};
    private boolean      progressReady; 
    private int          barWidth;
    private int          barX;
    private int          barY;
    private int          barMargin;
    private Image        splashImage;
    private Image        progressImages[];
    private boolean      pendingStart;
    
    // Accessible fields
    public int progress;
    
    /**
     * Class constructor
     * 
     * @param parent parent Midlet
     * @param app    application instance
     */
    public SplashCanvas( BaseMidlet parent, MainApp app ) {
        // Initialize private fields
        this.app     = app;
        // Cleared by the first paint, so the init step is requested exactly once.
        pendingStart = true;
        splashImage  = null;
        
        // Set some canvas flags
        setFullScreenMode( true );
        
        // Get splash-vars
        String splashVars = app.getAppProperty( "Splash-Vars" );
        if (splashVars == null) {
            // The defaults of splashSize stay
            System.err.println("Splash-Vars: loaded from jar failed");
        } else {
            // Splash-Vars is read as "inset,margin", e.g. "40,20"; a non-numeric part makes
            // parseInt throw out of the constructor.
            LineBreaker lb = new LineBreaker( splashVars, "," );
            splashSize[0] = Integer.parseInt(lb.next());
            splashSize[1] = Integer.parseInt(lb.next());
        }
        
        // Compute absolute 'y' value for progress bar
        int midletWidth  = getWidth();
        int midletHeight = getHeight();
        barX         = splashSize[0];
        barMargin    = splashSize[1];
        // The bar spans the width minus the inset on both sides, e.g. 240 pixels wide with inset
        // 50 gives 140.
        barWidth     = midletWidth - ( barX << 1 );
        
        progressImages = new Image[6];
        progressReady  = false;
        
        // Load progress bar images
        try {
            progressImages[0] = Image.createImage( "/i/gui/prog_bar/progbar_left_full.png" );
            progressImages[1] = Image.createImage( "/i/gui/prog_bar/progbar_full.png" );
            progressImages[2] = Image.createImage( "/i/gui/prog_bar/progbar_tip.png" );
            progressImages[3] = Image.createImage( "/i/gui/prog_bar/progbar_empty.png" );
            progressImages[4] = Image.createImage( "/i/gui/prog_bar/progbar_right.png" );
            progressImages[5] = Image.createImage( "/i/gui/prog_bar/progbar_right_full.png" );

            if( progressImages[0] != null ) {
                // The bar's bottom sits margin pixels above the screen bottom: height 320, margin
                // 30 and a 10-pixel-high piece give barY 280.
                barY = midletHeight - barMargin - progressImages[0].getHeight();
            }
            // Set only after all six images load; an IOException leaves it false, and paint then
            // skips the bar entirely.
            progressReady = true;
        } catch( IOException ioe ) {
            progressReady = false;
            ioe.printStackTrace();
        }
        
        // Load splash screen
        try {
            splashImage = Image.createImage( "/i/splash_screen.png" );
        } catch( IOException ioe ) {
            ioe.printStackTrace();
        }
    }
    
    /**
	 * Repaint the canvas
	 */
	protected final void paint( Graphics g ) {
        // Paint the logo
        if( splashImage != null ) {
        	g.drawImage( splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER );
        }
        
        // Paint the progress status
        if( progressReady ) {
            int x    = barX;
            // Filled length in pixels, e.g. progress 50 on a 140-pixel bar gives 70.
            int prog = progress * barWidth / 100;
            
            g.drawImage( progressImages[0], x, barY, 0 );
            x += progressImages[0].getWidth();
            // Full tiles repeat while the tip still fits before the filled length ends; the tip
            // then marks the boundary, and empty tiles continue up to where the right cap fits.
            for(; x < barX + prog - progressImages[2].getWidth(); x+= progressImages[1].getWidth() ) {
                g.drawImage( progressImages[1], x, barY, 0 );
            }
        
            g.drawImage( progressImages[2], x, barY, 0 );
            x += progressImages[2].getWidth();
            for(; x < barX + barWidth - progressImages[4].getWidth(); x+= progressImages[3].getWidth() ) {
                g.drawImage( progressImages[3], x, barY, 0 );
            }
            
            // The right cap switches to its full variant only once progress reaches 100.
            if( progress < 100 ) {
            	g.drawImage( progressImages[4], x, barY, 0 );
            } else {
            	g.drawImage( progressImages[5], x, barY, 0 );
            }
        }
        
        // Start initialization
        if( pendingStart ) {
            // Done after drawing, so loading starts only after the splash has been painted once.
            pendingStart = false;
            app.setInitState( MainApp.initStepLoad );
        }
	}
}
