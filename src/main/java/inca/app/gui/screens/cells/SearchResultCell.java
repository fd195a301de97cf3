package inca.app.gui.screens.cells;

import app.textfield.m;
import app.core.aa;
import app.core.BaseImage;

import app.map.util.ImageLoader;
import app.map.util.StringPool;
import inca.app.resource.CountryEntry;
import inca.app.resource.CountryLoader;
import inca.app.resource.ResourceManager;
import app.net.HttpLink;

/**
 * Renders rows of the country picker. The row at ChangeCountryScreen.headerIndex becomes a
 * separator label. Every other row reuses one shared country cell, refilled for each index.
 */
public final class SearchResultCell extends m {

    private a.a.a.b.e_2 countryLabel;
    private CountryLoader countryNames;
    private a.b.a.a_2 countryRow;
    private aa itemModel;
    private a.a.a.b.e_2 separatorLabel;
    private a.b.a.a_2 listItem;
    private a.a.a.b.e_2 arrowLabel;
    private BaseImage bottomShadow;
    private BaseImage topShadow;
    private BaseImage selectedBottomShadow;
    private BaseImage selectedTopShadow;
    private a.b.a.a.c_2 normalStyle;
    private a.b.a.a.c_2 selectedStyle;
    private a.b.a.a.c_2 separatorStyle;

    private int topIndex;
    private int bottomIndex;

    public SearchResultCell(final ChangeCountryScreen screen) {
        super(screen.countryPicker);
        a(true);
        screen.countryPicker.a((a.b.a.b.e_2) this);
        itemModel = screen.countryPicker;
        countryNames = ResourceManager.getInstance().getImages();

        // Picks the two a_4 style slots used for the top and bottom images: 4 and 6 when this
        // check holds, else 5 and 7.
        if (a.a.a.g.a_2.a_6().b()) {
            topIndex = 4;
            bottomIndex = 6;
        } else {
            topIndex = 5;
            bottomIndex = 7;
        }
    }

    public a.b.a.c_2 a(aa model) {
        return null;
    }

    public a.b.a.c_2 a(aa model, Object object, int index, boolean active) {
        super.a(model, object, index, active);

        // Separator row
        if (index == ChangeCountryScreen.headerIndex) {
            if (separatorLabel == null) {
                (separatorLabel = new a.a.a.b.e_2(StringPool.getString(133))).m(4);
                HttpLink.loadSelection("SearchSeperator", separatorLabel);
                separatorStyle = separatorLabel.b_8().a_13();
            }
            // separatorStyle is shared across calls, so both slots are cleared before deciding
            // which selected shadow, if any, to draw.
            separatorStyle.a_4[topIndex] = null;
            separatorStyle.a_4[bottomIndex] = null;

            final a.b.a.a.c_2 rowStyle = separatorStyle;
            final int offset = index;
            // When itemModel.b() is the next index, the selected top shadow goes at this row's
            // bottom. When it is the previous index, the selected bottom shadow goes at the top.
            if (offset + 1 == itemModel.b()) {
                rowStyle.a_4[bottomIndex] = selectedTopShadow;
            } else if (offset - 1 == itemModel.b()) {
                rowStyle.a_4[topIndex] = selectedBottomShadow;
            }

            return this.separatorLabel;
        }

        // Container row
        if (listItem == null) {
            BaseImage arrowImage = ImageLoader.loadImage("/i/shk/shk_sel_indc_next.png");

            if (a.a.a.g.a_2.a_6().b()) {
                arrowImage = ImageLoader.rotate(arrowImage);
            }

            (arrowLabel = new a.a.a.b.e_2(arrowImage)).b_8().c(0);
            arrowLabel.b_8().b(0, 0, 0, 0);
            arrowLabel.b_8().a(0, 0, 0, 0);
            arrowLabel.p(0);

            topShadow = ImageLoader.loadImage("/i/shk/shk_top.png", true);
            bottomShadow = ImageLoader.loadImage("/i/shk/shk_bottom.png", true);
            selectedTopShadow = ImageLoader.loadImage("/i/shk/shk_sel_sh_top.png", true);
            selectedBottomShadow = ImageLoader.loadImage("/i/shk/shk_sel_sh_bottom.png", true);

            // The selected shadows are rotated under the same condition as the arrow image.
            if (a.a.a.g.a_2.a_6().b()) {
                selectedTopShadow = ImageLoader.rotate(selectedTopShadow);
                selectedBottomShadow = ImageLoader.rotate(selectedBottomShadow);
            }

            final BaseImage selectedBackground = ImageLoader.loadImage("/i/shk/shk_sel_bg.png", true);
            normalStyle = a.b.a.a.c_2.a(topShadow, bottomShadow, null, null, null, null, null, null, null);
            selectedStyle = a.b.a.a.c_2.a(null, null, null, null, null, null, null, null, selectedBackground);

            listItem = new a.b.a.a_2(new a.b.a.d.c_2());
            HttpLink.loadSelection("SearchListItemCell", listItem);
            listItem.a("East", arrowLabel);
        }

        if (countryRow == null) {
            countryRow = new a.b.a.a_2(new a.b.a.d.c_2());
            countryLabel = new a.a.a.b.e_2();

            HttpLink.loadSelection("ChangeCountryListItem", countryLabel);

            final int margin = a.b.a.a.a_2.a().a_5("ChangeCountryListItem.flagPadding");
            countryLabel.p(margin);
            countryLabel.b(true);
            countryRow.a("Center", countryLabel);

            if (listItem != null) {
                listItem.a("Center", countryRow);
            }

            final a.b.a.a_2 rowRef = countryRow;
            // Sizes the arrow from its own a_4() and the row's j().
            arrowLabel.a(new a.b.a.i.a_2(arrowLabel.a_14().a_4(), rowRef.j()));
        }

        countryLabel.l(active);
        countryLabel.a(countryNames.getFlag((CountryEntry) object));
        countryLabel.b(((CountryEntry) object).name);
        countryLabel.b(true);
        countryRow.l(active);
        listItem.l(active);

        if (active) {
            arrowLabel.h(true);
            countryRow.a_13().a((a.b.a.m) null);
            listItem.a_13().a(selectedStyle);
        } else {
            arrowLabel.h(false);
            countryRow.a_13().a((a.b.a.m) null);
            listItem.a_13().a(normalStyle);
        }

        // normalStyle is shared, so both shadows are reset on every call before the neighbour
        // check overrides one of them.
        normalStyle.a_4[topIndex] = bottomShadow;
        normalStyle.a_4[bottomIndex] = topShadow;

        if (index + 1 == itemModel.b()) {
            normalStyle.a_4[bottomIndex] = selectedTopShadow;
        } else if (index - 1 == itemModel.b()) {
            normalStyle.a_4[topIndex] = selectedBottomShadow;
        }

        final a.b.a.a_2 rowRef = countryRow;
        return this.listItem;
    }

    public a.b.a.c_2 a_5() {
        return countryLabel;
    }

    public void b_(int index, int prevIndex) {
        super.b_(index, prevIndex);
    }
}
