/*
 * Renders each language list row by reusing one container of two items, a flag and a name, for
 * every cell. Each list item is an Object[] whose element 0 is the normal image and element 1 is
 * the image shown when the row is active. The row whose index equals the screen's
 * currentLanguageIndex gets the second skin footer image as its flag, and other rows get the
 * first.
 */
package inca.app.gui.screens.settings;

import app.core.BaseImage;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.ListBase;
import app.config.SkinRenderer;
import app.net.HttpLink;
import app.textfield.AnimatedItem;
import app.core.config.ResourceConfig;
import app.core.layout.GridLayout;
import app.core.list.CellRenderer;

final class LanguageRenderer extends ComponentContainer implements CellRenderer
{
    private AnimatedItem nameItem;

    private AnimatedItem flagItem;

    /**
     * default image
     */
    private BaseImage normalImage;

    /**
     * image of the current language
     */
    private BaseImage selectedImage;

    private final LanguageScreen screen;

    public LanguageRenderer(LanguageScreen screen)
    {
        this.screen = screen;

        nameItem = new AnimatedItem(" ");
        flagItem = new AnimatedItem(" ");

        HttpLink.loadSelection("LanguageScreenComp", nameItem);
        HttpLink.loadSelection("LanguageScreenComp", flagItem);

        setLayout(new GridLayout(1));
        addComponent(flagItem);
        addComponent(nameItem);

        HttpLink.loadSelection("TMComboBoxItem", this);
        getStyle().setMargin(0,0,0,0);
        getStyle().setPadding(0,0,0,0);

        // Both marker images come from the skin's footer images, index 0 for normal rows and index
        // 1 for the current language.
        normalImage   = ((SkinRenderer)ResourceConfig.getInstance().getSkin()).footerImages[0];
        selectedImage = ((SkinRenderer)ResourceConfig.getInstance().getSkin()).footerImages[1];
    }

    // implement the CellRenderer interface

    public final Component getItem(ListBase list, Object item, int index, boolean active)
    {
        // The same container is returned for every row, so each call must set every property that
        // differs between rows.
        setHighlighted(active);
        BaseImage image;

        if (active) {
            image = (BaseImage)((Object[])item)[1];
            nameItem.setImage(image);
            // An active row gets alpha 128 and an inactive row alpha 0, so only the highlighted
            // row shows a tinted background.
            getStyle().setAlpha(128);
        } else {
            image = (BaseImage)((Object[])item)[0];
            nameItem.setImage(image);
            getStyle().setAlpha(0);
        }

        if (index == screen.currentLanguageIndex){
            flagItem.setImage(selectedImage);
        } else {
            flagItem.setImage(normalImage);
        }

        return this;
    }

    public final Component getDefaultItem(ListBase list)
    {
        // No default item is supplied, so the list has nothing to render as its default.
        return null;
    }
}
