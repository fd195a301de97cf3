/*
 * Renders rows of ChangeCountryScreen's country picker: the row at headerIndex is a separator
 * label, and every other row is one shared container. That container holds a flag-and-name label,
 * with an arrow at the east that shows only on the active row. Components and shadow images are
 * created on first use and reused, so each getItem call rewrites their state before returning
 * them. Border image slots topIndex and bottomIndex, chosen once from the right-to-left setting,
 * get shadow images on every call. A row directly above or below the picker's selected index gets
 * a selected-shadow image in the slot facing it.
 */
package inca.app.gui.screens.cells;

import app.config.SkinRenderer;
import app.core.BaseImage;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.ListBase;
import app.core.config.ResourceConfig;
import app.core.geom.Size;
import app.core.layout.FlowLayout;
import app.core.resource.Alignment;
import app.textfield.AnimatedItem;
import app.textfield.SelectableList;
import app.textfield.TickerRenderer;

import app.map.util.ImageLoader;
import app.map.util.StringPool;
import inca.app.resource.CountryEntry;
import inca.app.resource.CountryLoader;
import inca.app.resource.ResourceManager;
import app.net.HttpLink;

public final class SearchResultCell extends TickerRenderer {

    private AnimatedItem countryLabel;
    private CountryLoader countryNames;
    private ComponentContainer countryRow;
    /**
     * The same picker handed to the superclass; its selected index is read on every row.
     */
    private SelectableList itemModel;
    private AnimatedItem separatorLabel;
    private ComponentContainer listItem;
    private AnimatedItem arrowLabel;
    private BaseImage bottomShadow;
    private BaseImage topShadow;
    private BaseImage selectedBottomShadow;
    private BaseImage selectedTopShadow;
    private Alignment normalStyle;
    private Alignment selectedStyle;
    private Alignment separatorStyle;

    /**
     * Slot indices into the images arrays of the border styles, fixed in the constructor.
     */
    private int topIndex;
    private int bottomIndex;

    public SearchResultCell(final ChangeCountryScreen screen) {
        super(screen.countryPicker);
        setEnabled(true);
        screen.countryPicker.addSelectionListener(this);
        itemModel = screen.countryPicker;
        countryNames = ResourceManager.getInstance().getImages();

        // Picks the two border image slots used for the top and bottom images: 4 and 6 when this
        // check holds, else 5 and 7.
        if (SkinRenderer.getInstance().isRightToLeft()) {
            topIndex = 4;
            bottomIndex = 6;
        } else {
            topIndex = 5;
            bottomIndex = 7;
        }
    }

    public Component getDefaultItem(ListBase model) {
        return null;
    }

    /**
     * Rows other than headerIndex must hold a CountryEntry, since object is cast to it without a
     * check.
     */
    public Component getItem(ListBase model, Object object, int index, boolean active) {
        super.getItem(model, object, index, active);

        // Separator row
        if (index == ChangeCountryScreen.headerIndex) {
            // Built once; its border style is kept in separatorStyle and rewritten on each later
            // call.
            if (separatorLabel == null) {
                (separatorLabel = new AnimatedItem(StringPool.getString(133))).setAlignment(4);
                HttpLink.loadSelection("SearchSeperator", separatorLabel);
                separatorStyle = separatorLabel.getStyle().getBorder();
            }
            // Both slots are cleared first so a shadow from an earlier selection does not stay,
            // e.g. a header at 3 drawn with selection 4 gets a bottom shadow that is removed once
            // the selection moves to 7.
            separatorStyle.images[topIndex] = null;
            separatorStyle.images[bottomIndex] = null;

            final Alignment rowStyle = separatorStyle;
            final int offset = index;
            // When itemModel.getSelectedIndex() is the next index, the selected top shadow goes at this row's
            // bottom. When it is the previous index, the selected bottom shadow goes at the top.
            if (offset + 1 == itemModel.getSelectedIndex()) {
                rowStyle.images[bottomIndex] = selectedTopShadow;
            } else if (offset - 1 == itemModel.getSelectedIndex()) {
                rowStyle.images[topIndex] = selectedBottomShadow;
            }

            return this.separatorLabel;
        }

        // Container row
        if (listItem == null) {
            // Runs once: loads the arrow and the four shadow images, then builds both border
            // styles and the container with the arrow at its east.
            BaseImage arrowImage = ImageLoader.loadImage("/i/shk/shk_sel_indc_next.png");

            if (SkinRenderer.getInstance().isRightToLeft()) {
                arrowImage = ImageLoader.rotate(arrowImage);
            }

            (arrowLabel = new AnimatedItem(arrowImage)).getStyle().setAlpha(0);
            arrowLabel.getStyle().setPadding(0, 0, 0, 0);
            arrowLabel.getStyle().setMargin(0, 0, 0, 0);
            arrowLabel.setGap(0);

            topShadow = ImageLoader.loadImage("/i/shk/shk_top.png", true);
            bottomShadow = ImageLoader.loadImage("/i/shk/shk_bottom.png", true);
            selectedTopShadow = ImageLoader.loadImage("/i/shk/shk_sel_sh_top.png", true);
            selectedBottomShadow = ImageLoader.loadImage("/i/shk/shk_sel_sh_bottom.png", true);

            if (SkinRenderer.getInstance().isRightToLeft()) {
                selectedTopShadow = ImageLoader.rotate(selectedTopShadow);
                selectedBottomShadow = ImageLoader.rotate(selectedBottomShadow);
            }

            final BaseImage selectedBackground = ImageLoader.loadImage("/i/shk/shk_sel_bg.png", true);
            // normalStyle starts with topShadow and bottomShadow as its first two images;
            // selectedStyle has only selectedBackground, its last argument.
            normalStyle = Alignment.create(topShadow, bottomShadow, null, null, null, null, null, null, null);
            selectedStyle = Alignment.create(null, null, null, null, null, null, null, null, selectedBackground);

            listItem = new ComponentContainer(new FlowLayout());
            HttpLink.loadSelection("SearchListItemCell", listItem);
            listItem.addConstrained("East", arrowLabel);
        }

        // Built once, after listItem and arrowLabel exist, so the arrow's height can follow the
        // row's preferred height.
        if (countryRow == null) {
            countryRow = new ComponentContainer(new FlowLayout());
            countryLabel = new AnimatedItem();

            HttpLink.loadSelection("ChangeCountryListItem", countryLabel);

            // The gap between flag and name comes from the config key
            // ChangeCountryListItem.flagPadding.
            final int margin = ResourceConfig.getInstance().getInt("ChangeCountryListItem.flagPadding");
            countryLabel.setGap(margin);
            countryLabel.setLoop(true);
            countryRow.addConstrained("Center", countryLabel);

            if (listItem != null) {
                listItem.addConstrained("Center", countryRow);
            }

            final ComponentContainer rowRef = countryRow;
            // Sizes the arrow from its own preferred width and the row's preferred height.
            arrowLabel.setPreferredSize(new Size(arrowLabel.getPreferredSize().getWidth(), rowRef.getPreferredHeight()));
        }

        countryLabel.setFocus(active);
        countryLabel.setImage(countryNames.getFlag((CountryEntry) object));
        countryLabel.setText(((CountryEntry) object).name);
        countryLabel.setLoop(true);
        countryRow.setFocus(active);
        listItem.setFocus(active);

        // Active rows get the arrow and the selectedStyle border; the rest hide the arrow and use
        // normalStyle.
        if (active) {
            arrowLabel.setVisible(true);
            countryRow.getStyle().setBgImage(null);
            listItem.getStyle().setBorder(selectedStyle);
        } else {
            arrowLabel.setVisible(false);
            countryRow.getStyle().setBgImage(null);
            listItem.getStyle().setBorder(normalStyle);
        }

        // normalStyle is reset on every call, even for an active row: topIndex to bottomShadow and
        // bottomIndex to topShadow. Then, with selection at 5, row 4 gets selectedTopShadow in
        // bottomIndex and row 6 gets selectedBottomShadow in topIndex.
        normalStyle.images[topIndex] = bottomShadow;
        normalStyle.images[bottomIndex] = topShadow;

        if (index + 1 == itemModel.getSelectedIndex()) {
            normalStyle.images[bottomIndex] = selectedTopShadow;
        } else if (index - 1 == itemModel.getSelectedIndex()) {
            normalStyle.images[topIndex] = selectedBottomShadow;
        }

        final ComponentContainer rowRef = countryRow;
        return this.listItem;
    }

    /**
     * Null until the first non-header row is rendered.
     */
    public Component getContent() {
        return countryLabel;
    }

    public void onSelectionChange(int index, int prevIndex) {
        super.onSelectionChange(index, prevIndex);
    }
}
