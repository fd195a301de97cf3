/*
 * Shows a weather reading in a two-column grid: a condition icon and a separator always come
 * first, followed either by an animated wait sprite while no entry is set or by text labels once
 * one is. update stores the entry, rebuilds the children through buildLabels, then fills the
 * labels with converted temperatures and swaps in the icon named by the entry. The compact flag,
 * fixed at construction, chooses between three labels (location, average, high) and a single label
 * with the current reading. setActive reaches the sprite only while it is attached.
 */
package widgets;

import app.textfield.AnimatedItem;
import app.textfield.WaitSprite;
import app.core.ComponentContainer;
import app.core.BaseImage;
import app.map.util.ImageLoader;
import app.net.HttpLink;
import app.core.layout.GridLayout;
import app.core.geom.Size;
import inca.app.rates.RateEntry;
import inca.app.settings.AppSettings;

public class WeatherComponent extends ComponentContainer {
    protected final String componentName() { return "WeatherComponent"; }

    private AnimatedItem iconLabel = null;
    private AnimatedItem separatorLabel = null;
    private AnimatedItem plainLabel = null;
    private AnimatedItem boldLabel = null;
    private AnimatedItem secondPlainLabel = null;
    private AnimatedItem singleBoldLabel = null;
    private RateEntry entry = null;
    private boolean compact = false;
    private WaitSprite sprite = null;
    
    public WeatherComponent(boolean compactMode) {
        setLayout(new GridLayout(2));
        compact = compactMode;
        iconLabel = new AnimatedItem();
        iconLabel.setImage(ImageLoader.loadImage("/i/widgets/weather/weather_0.png", true));
        HttpLink.loadSelection("WeatherComponentLabelIcon", iconLabel);
        iconLabel.setAlignment(0);
        separatorLabel = new AnimatedItem();
        separatorLabel.setImage(ImageLoader.loadImage("/i/widgets/weather/weather_separator.png", false));
        HttpLink.loadSelection("WeatherComponentLabelIcon", separatorLabel);
        separatorLabel.setAlignment(0);
        separatorLabel.setAlignment(4);
        BaseImage spriteImage = ImageLoader.loadImage("/i/widgets/weather/anim_sprite.png", false);
        // The sprite sheet holds 13 frames side by side, so the size set next takes a thirteenth
        // of the sheet width as one frame's width.
        sprite = new WaitSprite(spriteImage, spriteImage, 13, 100);
        sprite.setSize(new Size(spriteImage.getWidth()/13, sprite.getHeight()));
        HttpLink.loadSelection("WeatherComponentSprite", sprite);
        buildLabels();
    }

    /**
     * Grows the grid's own measure so it is never smaller than the separator image in either
     * dimension; for example, a 40x10 grid with a 2x16 separator yields 40x16.
     */
    protected final Size computeLayoutSize() {
        Size size = super.computeLayoutSize();
        Size separator = separatorLabel.getPreferredSize();
        size.setWidth(Math.max(size.getWidth(), separator.getWidth()));
        size.setHeight(Math.max(size.getHeight(), separator.getHeight()));
        return size;
    }
    
    /**
     * Rebuilds the children from scratch on every call, so labels are recreated with placeholder
     * text and any text set earlier is lost; update relies on this running before it writes new
     * text. revalidateNow at the end measures the new set at once.
     */
    private void buildLabels() {
        removeAll();
        addComponent(iconLabel);
        addComponent(separatorLabel);
        if (entry == null) {
            // Resets the icon to the default image, since a previous entry may have replaced it.
            iconLabel.setImage(ImageLoader.loadImage("/i/widgets/weather/weather_0.png", true));
            addComponent(sprite);
            sprite.start(true);
        } else if (compact) {
            plainLabel = new AnimatedItem(" ");
            plainLabel.setAlignment(4);
            HttpLink.loadSelection("WeatherComponentLabelPlain", plainLabel);
            addComponent(plainLabel);
            boldLabel = new AnimatedItem(" ");
            boldLabel.setAlignment(4);
            HttpLink.loadSelection("WeatherComponentLabelBold", boldLabel);
            addComponent(boldLabel);
            secondPlainLabel = new AnimatedItem(" ");
            secondPlainLabel.setAlignment(4);
            HttpLink.loadSelection("WeatherComponentLabelPlain", secondPlainLabel);
            addComponent(secondPlainLabel);
        } else {
            singleBoldLabel = new AnimatedItem(" ");
            singleBoldLabel.setAlignment(4);
            HttpLink.loadSelection("WeatherComponentLabelBold", singleBoldLabel);
            addComponent(singleBoldLabel);
        }
        revalidateNow();
    }
    
    public final void update(RateEntry weatherRate, boolean highlight) {
        entry = weatherRate;
        buildLabels();
        if (entry != null) {
            // The entry's fields carry the reading: maxMinutes is the high, freeMinutes the
            // average, id the current value, label the location and description the icon id.
            int maxTemp = entry.maxMinutes;
            int avgTemp = entry.freeMinutes;
            int currentTemp = entry.id;
        	String location = entry.label;
        	String iconId = entry.description;
            String highString, avgString, currentString;
        	if (AppSettings.useCelsius) {
        		highString = new StringBuffer().append(toCelsius(maxTemp)).append(" \u00b0C").toString();
        		avgString = new StringBuffer().append(toCelsius(avgTemp)).append(" \u00b0C").toString();
        		currentString = new StringBuffer().append(toCelsius(currentTemp)).append(" \u00b0C").toString();
        	} else {
        		highString = new StringBuffer().append(toFahrenheit(maxTemp)).append(" \u00b0F").toString();
        		avgString = new StringBuffer().append(toFahrenheit(avgTemp)).append(" \u00b0F").toString();
        		currentString = new StringBuffer().append(toFahrenheit(currentTemp)).append(" \u00b0F").toString();
        	}	
            // Only labels that buildLabels created in this instance's mode are non-null, so each
            // mode receives just its own strings: compact shows location, average and high, and
            // the other mode shows the current reading.
            if (secondPlainLabel!= null) secondPlainLabel.setText(highString);
            if (boldLabel != null) boldLabel.setText(avgString);
            if (singleBoldLabel != null) singleBoldLabel.setText(currentString);
            if (plainLabel != null) plainLabel.setText(location);
            // The icon id picks the image, so a description of "3" loads
            // "/i/widgets/weather/weather_3.png".
            iconLabel.setImage(ImageLoader.loadImage(new StringBuffer().append("/i/widgets/weather/weather_").append(iconId).append(".png").toString(), true));
            if (highlight) HttpLink.loadSelection("WeatherComponentHighlight", this);
        }
        // Runs with or without an entry, so a freshly attached wait sprite starts animating
        // through setActive.
        setActive(true);
    }

    // input is in tenths of a degree Celsius, result is rounded
    private static int toFahrenheit(int temperature) {
    	// Adds half a unit away from zero before integer division truncates, which rounds to
    	// nearest: 215 (21.5 °C) gives (1935+25)/50+32 = 71, and -100 gives (-900-25)/50+32 =
    	// -18+32 = 14.
    	temperature = (temperature * 9 + ((temperature > 0) ? 25 : -25)) / 50 + 32;
    	return temperature;
    }
    
    // input is in tenths of a degree Celsius, result is rounded
    private static int toCelsius(int temperature) {
    	// Same rounding away from zero: 215 gives 220/10 = 22, -15 gives -20/10 = -2, and 0 gives
    	// -5/10 = 0.
    	temperature = (temperature + ((temperature > 0) ? 5 : -5)) / 10;
    	return temperature;
    }
    
    public final void setActive(boolean active) {
        // Forwards to the sprite only while it is a child, that is while no entry is shown;
        // otherwise only the container is switched.
        if (sprite != null && sprite.getParent() != null) sprite.setActive(active);
        super.setActive(active);
    }
    

}
