package app.textfield;

import app.config.SkinRenderer;
import app.core.BaseImage;
import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.WrapperPanel;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import app.net.HttpLink;
import app.screen.AppScreen;
import app.screen.MenuLayout;
import app.screen.PopUpScreen;
import app.screen.ScreenManager;
import app.ui.skin.ShadowSkin;
import app.core.resource.Alignment;
import app.core.resource.Resource;
import app.core.config.ResourceConfig;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.event.DataChangedListener;
import app.core.event.SelectionListener;
import app.core.layout.FlowLayout;
import app.core.list.CellRenderer;
import app.core.list.RouteList;
import app.core.geom.Size;

/**
 * The combo-box is a component model that represents a navigator
 * over a list. The navigator is spawned when the user selects the combo-box
 * menu.
 */

public final class ComboBox extends WrapperPanel
    implements CommandListener2, DataChangedListener, SelectionListener {

    // route
    private RouteList model;

    // generic list
    private SelectableList list;

    // internal list model
    private CellRenderer listModel;

    // alert
    private PopUpScreen popup;

    // deploy state
    private boolean popupShown;

    // custom title
    private String text;

    // selected item index
    private int selectedIndex;

    // the TMComboBox border last mirrored, so the shared images are mirrored once
    private static Alignment mirroredBorder;


    /**
     * Constructs a new instance of TMCombo.
     */
    public ComboBox() {
        super();

        // The combo box listens to its own commands, so opening it reaches onAction with this
        // component as the source.
        this.setMode(4);
        // adds the menu listener
        this.setListener((CommandListener2) this);

        // mirrors the TMCombo image in right-to-left mode
        Resource r1, r2;
        if (SkinRenderer.getInstance().isRightToLeft()
                && (r1 = ResourceConfig.getInstance().getResource("TMComboBox")).getImageSet() != mirroredBorder) {
            // swaps the images 2 and 3, rotated, in both resources
            // Images 2 and 3 trade places and each is rotated. ri1 and ri2 keep the originals, so
            // the second assignment uses the unswapped image. The borders are the theme's own,
            // shared by every combo box, so the first combo box built with them mirrors them once.
            // The same swap is applied to the border of the resource returned by loadResource
            // when it is another one than that of getResource.
            BaseImage ri1, ri2;
            mirroredBorder = r1.getImageSet();
            ri1 = r1.getImageSet().images[2];
            ri2 = r1.getImageSet().images[3];
            r1.getImageSet().images[2] = ImageLoader.rotate(ri2);
            r1.getImageSet().images[3] = ImageLoader.rotate(ri1);
            r2 = ResourceConfig.getInstance().loadResource("TMComboBox");
            if (r2.getImageSet() != mirroredBorder) {
                ri1 = r2.getImageSet().images[2];
                ri2 = r2.getImageSet().images[3];
                r2.getImageSet().images[2] = ImageLoader.rotate(ri2);
                r2.getImageSet().images[3] = ImageLoader.rotate(ri1);
            }
        }
    }

    /**
     * Returns the data source of the component, creating it on first use.
     * @return the model for retriving data of each cell
     */
    public final RouteList getModel() {

        // The model is created on first use. selectedIndex is taken from it once, at creation.
        if (this.model == null) {
            // creates an empty model
            this.model = new RouteList();

            this.model.addListener((DataChangedListener) this);
            this.model.addSelectionListener((SelectionListener) this);
            this.selectedIndex = this.model.getSelectedIndex();
        }

        return(this.model);
    }

    /** The renderer of the items, created on first use. */
    public final CellRenderer getRenderer() {
        if (this.listModel == null) {
            this.listModel = new ComboItemRenderer(this);
        }
        return(this.listModel);
    }

    /**
     * Sets a custom text for this component.
     * @param  label the text which will be displayed
     */
    public final void setText(String label) {
        this.text = label;
        // sets the text in the TMCombo
        this.setDisplayText(label);
    }

    /**
     * Tests if there is a custom text.
     * @return true if there is a custom text, otherwise false
     */
    public final boolean hasText() {
        // A non-null text overrides the display of the selected item until an item is accepted.
        if (this.text != null) {
            return(true);
        }

        return(false);
    }

    /**
     * Called when an action is occurred at the component.
     * @param  event the event data associated with this action
     */
    public final void onAction(ActionEvent event) {

        Object data = event.getSource();

        // There are three paths: a source of this opens the popup; a source of the list or command
        // 1001 accepts the selection; command 1002 restores the selection and the custom text.
        if (data == this) {
            if (this.model == null) {
                // no data source
                this.getModel();
            }

            if (this.list == null && this.listModel == null) {
                // default list model
                this.listModel = new ComboItemRenderer(this);

                // adds the custom model to the list component
                if (this.list != null) {
                    this.list.setDataSource(this.listModel);
                }
            }

            // The list and the popup are built on the first opening and reused afterwards.
            if (this.list == null) {
                // default UI
                this.list = new SelectableList(this.model);
                this.list.setMode(1);
                // sets the custom model
                this.list.setDataSource(this.listModel);
                // specifies the navigator bahaviour as none-cyclic
                this.list.setCyclic(false);
                this.list.setListener((CommandListener2) this);
                this.list.setSpacing(0);
                this.list.setAutoSize(false);
                // configures the list
                HttpLink.loadSelection("TMComboBoxList", this.list);
            }

            boolean firstOpening = this.popup == null;
            if (this.popup == null) {
                // creates the dialog screen
                this.popup =
                    new PopUpScreen(0, (AppScreen) this.getScheduler());

                // configures the popup header
                this.popup.getHeaderPanel().setSpacing(0);

                // configures the popup body layout
                this.popup.getBodyPanel().setLayout(new MenuLayout());

                // list area
                ComponentContainer area;
                area = new ComponentContainer(new FlowLayout());
                area.addConstrained("Center", this.list);

                // adds the shadow skin to the border
                area.getBorder().setSkin(new ShadowSkin(area));

                // adds the list area to the popup body
                this.popup.getBodyPanel().addComponent(area);
            }

            // commands
            int delta;
            // New commands are created on every opening. cmd1 carries id 1002, which restores the
            // selection and text, and cmd2 carries id 1001, which accepts the selection.
            Command2 cmd1 =
                new Command2(StringPool.getString(0), 1002);
            Command2 cmd2 =
                new Command2(StringPool.getString(24), 1001);

            // The list's parent is the area container built together with the popup.
            Component parent = this.list.getParent();

            // repositions the list
            delta = ResourceConfig.getInstance().getInt("TMComboBoxList.displayItems");

            // The height is the smaller of item height times displayItems and the list's full
            // height: items of 20 and 5 rows give 100, but a list of 60 keeps 60. The vertical
            // margins are added after that.
            delta = Math.min(this.list.measure(true).getHeight() * delta,
                this.list.getPreferredSize().getHeight());

            // scales the list heigth
            int n = parent.getResource().getMargin(0) +
                parent.getResource().getMargin(2);

            parent.setSize(new Size(this.getWidth(), delta + n));

            int bottomY;
            int listHeight;

            Component screen = ((AppScreen) this.getScheduler()).getBodyPanel().getParent();

            bottomY = this.getAbsoluteY() + 6;

            // The placement works from the configured rows, starting 6 pixels below the top of the combo box.
            delta = ResourceConfig.getInstance().getInt("TMComboBoxList.displayItems");

            delta = Math.min(this.list.measure(true).getHeight() * delta,
                this.list.getPreferredSize().getHeight());

            // scales the list heigth
            n = parent.getResource().getMargin(0) +
                parent.getResource().getMargin(2);

            listHeight = delta + n;

            int top   = screen.getAbsoluteY();
            int height = screen.getHeight();

            // Keeps the list on screen: with a screen top of 0, a height of 300, bottomY at 286
            // and a list of 120, 406 exceeds 300, so bottomY becomes 180.
            if ((bottomY + listHeight) > (top + height)) {
                bottomY = (top + height) - listHeight;
            }

            parent.setX(this.getX());
            parent.setY(bottomY);

            this.popup.setCommand(cmd1);
            if (firstOpening) {
                this.popup.addItem(cmd2);
            }
            this.popup.setModel((CommandListener2) this);

            // While this is true, onSelectionChange does not overwrite selectedIndex.
            this.popupShown = true;

            // shows the screen
            this.popup.onStart();
        } else if ((data == this.list) || 1001 == event.getCommand().getId()) {

            // removes the customized text
            this.text = null;
            // updates the selected item
            this.selectedIndex = this.model.getSelectedIndex();
            // Accepting clears the custom text, so the selected item's text is shown.
            this.model.setSelectedIndex(this.selectedIndex);

            Object result = this.model.getItemAt(this.model.getSelectedIndex());

            if (result != null) {
                // sets the display value into the screen
                this.setDisplayText(result.toString());
            }

            // hidePopup pops whatever screen is on top, taken here to be this popup. The list's
            // fire reaches this as the list's listener and again as the popup's form listener:
            // consumed, it pops only once.
            this.hidePopup();
            event.consume();
        } else if (1002 == event.getCommand().getId()) {
            this.model.setSelectedIndex(this.selectedIndex);
            // sets the display value into the screen
            if (this.text != null) {
                // Without a custom text, the display is left as it is.
                this.setDisplayText(this.text);
            }

            this.hidePopup();
        }
    }

    /**
     * Hides the menu list of this combo-box.
     */
    private void hidePopup() {
        // hides the menu
        ScreenManager.popScreen(true);
        this.popupShown = false;
    }

    /**
     * Called when the model reports an event.
     * @param  status the event status
     * @param  result the event result
     */
    public final void changeItems(int status, int result) {

        Object data;

        if (this.list != null) {

            // Only statuses 0 and 1 refresh the list buffer.
            if (status == 1 || status == 0) {
                // forces to update the list buffer
                this.list.refresh();
            }
        }

        // A custom text keeps precedence over the model's selected item.
        if (this.text == null) {
            data = this.model.getItemAt(this.model.getSelectedIndex());

            if (data != null) {

                // sets the display value into the screen
                this.setDisplayText(data.toString());
            }
        }
    }

    /**
     * Called when the selected list item changes.
     * @param  count the first value of the change
     * @param  selected the new selected index
     */
    public final void onSelectionChange(int count, int selected) {

        Object data;

        // Unlike onPopupEvent, this always replaces the display text, even when a custom text is
        // set.
        data = this.model.getItemAt(this.model.getSelectedIndex());

        if (data != null) {
            // sets the display value into the screen
            this.setDisplayText(data.toString());
        }

        if (!this.popupShown) {
            this.selectedIndex = selected;
        }
    }

    /**
     * Returns the index of the selected item.
     * @return the index of the selected item
     */
    final static int indexOf(ComboBox item) {
        // selectedIndex is the last value taken while no popup was open, or the value set on
        // accept.
        return(item.selectedIndex);
    }

    /**
     * Returns the name of this UI component.
     * @return  the name
     */
    protected final String getTypeName() {
        return("TMComboBox");
    }
}
