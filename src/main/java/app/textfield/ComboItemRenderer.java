/*
 * Renders every combo row with one shared AnimatedItem, setting its text and focus from each call.
 * The row whose index equals ComboBox.indexOf(owner) gets the focused header image when selected
 * and the normal one otherwise. Every other row gets a transparent image the size of the focused
 * image.
 */
package app.textfield;

import app.config.SkinRenderer;
import app.core.BaseImage;
import app.core.Component;
import app.core.ImageComponent;
import app.core.ListBase;
import app.core.list.CellRenderer;
import app.net.HttpLink;

final class ComboItemRenderer implements CellRenderer {
 
    /**
     * Reused for every index, so a returned component changes on the next getItem call.
     */
    private ImageComponent item;
    
    private BaseImage normalStyle;

    private BaseImage focusedStyle;
    
    private BaseImage unselectedStyle;
    
    private final ComboBox owner;
    
    public ComboItemRenderer(ComboBox box) {
        owner = box;
        item = new AnimatedItem();
        HttpLink.loadSelection("TMComboBoxItem", item);
        normalStyle = SkinRenderer.getInstance().headerImages[0];
        focusedStyle = SkinRenderer.getInstance().headerImages[1];
        unselectedStyle = BaseImage.create(focusedStyle.getWidth(), focusedStyle.getHeight(), 0xFFFFFFFF).setAlpha((byte) 0);
    }

    public final Component getItem(ListBase base, Object context, int index, boolean isselected) {
        // A null context throws here.
        item.setText(context.toString());
        
        if (isselected) {
            item.setFocus(true);
            
        } else {
            item.setFocus(false);
        }
        if (ComboBox.indexOf(owner) == index) {
            if (isselected) {
                item.setImage(focusedStyle);
                
            } else {
                item.setImage(normalStyle);
            }
            
        } else {
            item.setImage(unselectedStyle);
        }
            
        return item;
    }
    
    public final Component getDefaultItem(ListBase base) {
    
        // combo does not use a default component
        return null;
    }

}
