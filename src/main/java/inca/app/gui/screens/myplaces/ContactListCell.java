package inca.app.gui.screens.myplaces;

import app.core.BaseFont;
import app.core.BaseImage;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.ListBase;
import app.core.layout.FlowLayout;
import app.core.resource.Alignment;
import app.core.resource.Resource;
import app.core.config.ResourceConfig;
import app.config.SkinRenderer;
import app.textfield.AnimatedItem;
import app.textfield.SelectableList;
import app.textfield.TickerRenderer;
import app.place.Place;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import app.map.util.TextUtil;
import app.net.HttpLink;

/**
 * Renders each My Places row. One set of components is built lazily and reused for every row, so
 * each render call must reset every label's style, text and border image.
 */
public final class ContactListCell extends TickerRenderer {

    // labels used in this cell
    private AnimatedItem nameLabel;
    private AnimatedItem descriptionLabel;
    private AnimatedItem detailsLabel;
    private AnimatedItem arrowLabel;


    private ComponentContainer myPlacesCell;
    private ComponentContainer searchCell;
    private Alignment myPlacesBorder;

    // for the normal and selected states
    private Resource[] nameStyles = new Resource[2];
    private Resource[] descriptionStyles = new Resource[2];
    private Resource[] detailsStyles = new Resource[2];
    private BaseFont textWrapper;
    // width available for the first line
    private int lineWidth;
    // normal border for non-focused cell
    private Alignment normalBorder;
    // normal border for focused cell
    private Alignment selectedBorder;
    // top part of the selection shadow
    BaseImage selectedTopImage;
    //bottom part for the shadow
    BaseImage selectedBottomImage;
    // top part of the unselected background
    private BaseImage topImage;
    // bottom part of the unselected background
    private BaseImage bottomImage;
    // icon for saved places
    private BaseImage savedIcon;
    // icon for received places
    private BaseImage receivedIcon;
    // icon for recent places
    private BaseImage recentIcon;
    // the list this cell renders
    private ListBase listModel;
    // border image slots, depending on the skin rotation
    private int topIndex;
    private int bottomIndex;

    /**
     * The shadow images are rotated with the skin, and the border slot indices follow the
     * rotation: 4 and 6 when rotated, 5 and 7 otherwise.
     */
    public ContactListCell(SelectableList listModel) {
        super(listModel);
        setEnabled(true);
        increment = 4;
        this.listModel = listModel;

        // initialize the top and bottom cell shadows
        selectedTopImage = ImageLoader.loadImage("/i/shk/shk_sel_sh_top.png", true);
        selectedBottomImage = ImageLoader.loadImage("/i/shk/shk_sel_sh_bottom.png", true);

        if (SkinRenderer.getInstance().isRightToLeft()) {
            selectedTopImage = ImageLoader.rotate(selectedTopImage);
            selectedBottomImage = ImageLoader.rotate(selectedBottomImage);
            topIndex = 4;
            bottomIndex = 6;
        } else {
            topIndex = 5;
            bottomIndex = 7;
        }
    }

    /**
     * Returns null, so no component is supplied for an empty list.
     */
    public final Component getDefaultItem(ListBase list) {
        return null;
    }

    public final Component getItem(ListBase list, Object item, int index, boolean isselected) {
        super.getItem(list, item, index, isselected);

        // create sub components
        if (searchCell == null) {
            topImage = ImageLoader.loadImage("/i/shk/shk_top.png", true);
            bottomImage = ImageLoader.loadImage("/i/shk/shk_bottom.png", true);
            savedIcon = ImageLoader.loadImage("/i/general/saved.png", true);
            receivedIcon = ImageLoader.loadImage("/i/general/received.png", true);
            recentIcon = ImageLoader.loadImage("/i/general/recent.png", true);
            BaseImage selectedImage = ImageLoader.loadImage("/i/shk/shk_sel_bg.png", true);
            normalBorder =
                    Alignment.create(topImage, bottomImage, null, null, null, null, null, null, null);
            selectedBorder = Alignment.create(null, null, null, null, null, null, null, null, selectedImage);
            searchCell = new ComponentContainer(new FlowLayout());
            HttpLink.loadSelection("SearchListItemCell", searchCell);

            BaseImage arrowImage = ImageLoader.loadImage("/i/shk/shk_sel_indc_next.png");
            if (SkinRenderer.getInstance().isRightToLeft()) {
                arrowImage = ImageLoader.rotate(arrowImage);
            }

            arrowLabel = new AnimatedItem(arrowImage);
            arrowLabel.getStyle().setAlignment(0);
            // no padding or margin around the arrow
            arrowLabel.getStyle().setPadding(0, 0, 0, 0);
            arrowLabel.getStyle().setMargin(0, 0, 0, 0);
            lineWidth = ResourceConfig.getInstance().getInt("MyPlacesLineW");
        }

        if (myPlacesCell == null) {
            myPlacesCell = new ComponentContainer(new FlowLayout());
            nameLabel = new AnimatedItem();
            descriptionLabel = new AnimatedItem();
            detailsLabel = new AnimatedItem();
            detailsLabel.setTickerEnabled(true);
            // normal and selected styles
            nameStyles[0] = ResourceConfig.getInstance().get("MyPlacesNameItem");
            descriptionStyles[0] = ResourceConfig.getInstance().get("MyPlacesDescItem1");
            detailsStyles[0] = ResourceConfig.getInstance().get("MyPlacesDescItem2");
            nameStyles[1] = ResourceConfig.getInstance().getSelected("MyPlacesNameItem");
            descriptionStyles[1] = ResourceConfig.getInstance().getSelected("MyPlacesDescItem1");
            detailsStyles[1] = ResourceConfig.getInstance().getSelected("MyPlacesDescItem2");
            HttpLink.loadSelection("MyPlacesListItem", myPlacesCell);
            myPlacesBorder = myPlacesCell.getStyle().getBorder();
            // set normal state resources
            nameLabel.setBase(nameStyles[0]);
            descriptionLabel.setBase(descriptionStyles[0]);
            detailsLabel.setBase(detailsStyles[0]);
            //set selected state resources
            nameLabel.setSelected(nameStyles[1]);
            descriptionLabel.setSelected(descriptionStyles[1]);
            detailsLabel.setSelected(detailsStyles[1]);
            textWrapper = detailsLabel.getStyle().getFont();
            myPlacesCell.addConstrained("West", nameLabel);
            myPlacesCell.addConstrained("Center", descriptionLabel);
            myPlacesCell.addConstrained("South", detailsLabel);

            // On the first call searchCell was built just above, so myPlacesCell is nested into it
            // here.
            if (searchCell != null) {
                searchCell.addConstrained("West", myPlacesCell);
            }

            // Runs once, when row 0 is the first row rendered, so the list's shadow slots are set
            // before any selection change arrives.
            if (index == 0) {
                onSelectionChange(0, 0);
            }
        }
        nameLabel.setHighlighted(isselected);
        descriptionLabel.setHighlighted(isselected);
        detailsLabel.setHighlighted(isselected);
        Place p = (Place) item;
        byte type = p.getRecordType();
        String nameStr = p.getStreetNumber(); // the name Save place (115) gives it
        // first line of details
        String detailsStr = null;
        // second line of details
        String detailsStr2 = null;

        // A place without a name of its own shows its name label in the description style.
        if (nameStr == null) {
            nameLabel.setBase(descriptionStyles[0]);
            nameLabel.setSelected(descriptionStyles[1]);
        } else {
            nameLabel.setBase(nameStyles[0]);
            nameLabel.setSelected(nameStyles[1]);
        }

        // Category 15 places whose record type is not 60 swap styles: the description line uses
        // the name style, and the name label is left empty below.
        if (p.category == 15 && type != 60) {
            descriptionLabel.setBase(nameStyles[0]);
            descriptionLabel.setSelected(nameStyles[1]);
        } else {
            descriptionLabel.setBase(descriptionStyles[0]);
            descriptionLabel.setSelected(descriptionStyles[1]);
        }

        // Type 64 rows show the display name. The second line holds the sender's number (the
        // secondary phone the received SMS set) after a pooled label, but only when a number exists.
        if (type == 64) {
            detailsStr2 = p.getSecondaryPhone();

            if (detailsStr2 != null) {
                detailsStr2 = StringPool.getString(217) + " " + detailsStr2;
            }

            nameStr = p.getDisplayName();
            nameLabel.setText(nameStr);
        } else {
            if (p.category == 15 && type != 60) {
                nameLabel.setText((String) null);
                detailsStr = p.getName();
                detailsStr2 = p.getAreaAlias();
            } else {
                String fullText = p.getFormattedName();

                if (fullText == null) {
                    fullText = p.getFormattedType();
                }

                // The display name is used only when there is no formatted name, no formatted type
                // and no name of its own. Otherwise a bullet separates the name from the text.
                if (fullText == null && nameStr == null) {
                    fullText = p.getDisplayName();
                } else if (nameStr != null) {
                    nameStr += " \u2022 ";
                }

                nameLabel.setText(nameStr);

                // if the text is too wide for the first line, split it and
                // move the rest to the second line
                if (fullText != null && fullText.length() > 0) {
                    // Width left after the name label. For example, lineWidth 200 with a 70 pixel
                    // name leaves 130 for the first details line.
                    int maxWidth = lineWidth;

                    if (nameStr != null && nameStr.length() > 0) {
                        maxWidth -= nameLabel.getPreferredWidth();
                    }

                    if (maxWidth > 1) {
                        // The result is used as a prefix of fullText, and the rest, from its
                        // length on, goes to the second line.
                        detailsStr = TextUtil.splitToWidth(fullText, textWrapper,
                                maxWidth, " ;,:-/\\\n\r\t");

                        if (detailsStr.length() < fullText.length()) {
                            detailsStr2 = fullText.substring(detailsStr.length());
                        }
                    } else {
                        // no room left on the first line
                        detailsStr2 = fullText;
                    }
                }
            }
        }

        // keep the second line non-empty
        if (detailsStr2 == null || detailsStr2.length() <= 0) {
            // A missing or empty second line becomes one space, so detailsLabel never gets null or
            // empty text.
            detailsStr2 = " ";
        }

        descriptionLabel.setText(detailsStr);
        detailsLabel.setText(detailsStr2);

        // An unsynced place with no name shows a pooled placeholder string instead.
        if ((nameLabel.getText() == null || "".equals(nameLabel.getText()))
                && !p.synced) {
            nameLabel.setText(StringPool.getString(600));
        }

        myPlacesCell.setHighlighted(isselected);
        searchCell.setHighlighted(isselected);

        // rebuild the cell contents
        searchCell.removeAll();
        searchCell.addConstrained("Center", myPlacesCell);

        if (isselected) {
            BaseImage icon = null;

            // Types -1 and 62 share the recent icon. Any other type leaves the icon slot empty.
            switch (type) {
                case -1:
                case 62:
                    icon = recentIcon;
                    break;
                case 60:
                    icon = savedIcon;
                    break;
                case 64:
                    icon = receivedIcon;
                    break;
                default:
                    break;
            }

            // The icon slot follows the skin rotation. The unselected branch clears both slots.
            if (SkinRenderer.getInstance().isRightToLeft()) {
                myPlacesBorder.images[6] = icon;
            } else {
                myPlacesBorder.images[7] = icon;
            }

            // set label's focus state to whatever the component focus state is
            arrowLabel.setFocused(searchCell.hasFocus());
            // right arrow icon
            searchCell.addConstrained("East", arrowLabel);
            searchCell.getStyle().setBorder(selectedBorder);
        } else {
            myPlacesBorder.images[6] = null;
            myPlacesBorder.images[7] = null;
            searchCell.getStyle().setBorder(normalBorder);
        }

        // normalBorder is shared, so both slots are reset on every call before the last-row
        // override below.
        normalBorder.images[topIndex] = bottomImage;
        normalBorder.images[bottomIndex] = topImage;

        // The last row gets the selection top shadow in its bottom slot.
        if ((index + 1) == list.getItemCount()) {
            normalBorder.images[bottomIndex] = selectedTopImage;
        } else if ((index - 1) == list.getItemCount()) {
            normalBorder.images[topIndex] = selectedBottomImage;
        }

        return searchCell;
    }

    /**
     * Updates shadows on the list's own border. The top shadow shows when the move is upward or in
     * place and either end is the focused index. The bottom shadow shows only when the target is
     * the last row and more than one row is visible.
     */
    public final void onSelectionChange(int from, int to) {
        super.onSelectionChange(from, to);
        Alignment border;

        if (null != (border = listModel.getStyle().getBorder())) {
            if (to - from <= 0 && (to == listModel.getSelectedIndex() || from == listModel.getSelectedIndex())) {
                border.images[topIndex] = selectedTopImage;
            } else {
                border.images[topIndex] = null;
            }

            // bottom shadow only on the last row of a list with several rows
            if (to == listModel.getModel().getSize() - 1 && listModel.getVisibleCount() > 1) {
                border.images[bottomIndex] = selectedBottomImage;
                return;
            }

            border.images[bottomIndex] = null;
        }
    }

    /**
     * The exposed content is detailsLabel, the ticker-enabled label.
     */
    public final Component getContent() {
        return detailsLabel;
    }

}
