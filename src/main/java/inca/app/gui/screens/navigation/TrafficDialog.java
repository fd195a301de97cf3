/*
 * Builds a full-width traffic message panel for one event type. A header row holds the type's icon
 * and label, and below it sits a read-only, wrapping text area with the message. The two rows are
 * placed in a two-row grid inside a ShadowTextField, which is put at the north of this container.
 */
package inca.app.gui.screens.navigation;

import app.core.ComponentContainer;
import app.core.Display2;
import app.core.layout.FlowLayout;
import app.core.layout.GridLayout;
import app.map.util.ImageLoader;
import app.net.HttpLink;
import app.textfield.AnimatedItem;
import app.textfield.ShadowTextField;
import app.textfield.TextArea;
import app.traffic.TrafficEvent;

public final class TrafficDialog extends ComponentContainer {
    public TrafficDialog(byte eventType, String msg) {
        super();

        setLayout(new FlowLayout());
        setWidth(Display2.getInstance().getWidth());

        AnimatedItem header1 = new AnimatedItem(ImageLoader.loadImage(TrafficEvent.getIconPath(eventType), false));
        // Each component is passed to HttpLink.loadSelection under its own name right after it is
        // created.
        HttpLink.loadSelection("MapTrafficDialogIcon", header1);

        AnimatedItem trafficEventLabel = new AnimatedItem(TrafficEvent.getLabel(eventType));
        HttpLink.loadSelection("MapTrafficDialogTitle", trafficEventLabel);

        // The same color is set for the normal and selected styles, so selection does not change
        // the label's color.
        trafficEventLabel.getStyle().setColor(255);
        trafficEventLabel.getSelectedStyle().setColor(255);

        ComponentContainer headerWrapper = new ComponentContainer();
        headerWrapper.setLayout(new FlowLayout());
        headerWrapper.addConstrained("West", header1);
        headerWrapper.addConstrained("Center", trafficEventLabel);
        HttpLink.loadSelection("MapTrafficDialogHeader", headerWrapper);

        ComponentContainer contentWrapper = new ComponentContainer();
        contentWrapper.setLayout(new FlowLayout());

        TextArea trafficText = new TextArea(msg);
        HttpLink.loadSelection("MapTrafficDialogTextArea", trafficText);
        trafficText.setEditable(false);
        trafficText.setWrap(true);
        trafficText.setFocusable(true);
        contentWrapper.addConstrained("Center", trafficText);
        ComponentContainer wrapper2 = new ComponentContainer();
        wrapper2.setLayout(new GridLayout(2));

        wrapper2.addComponent(headerWrapper);
        wrapper2.addComponent(contentWrapper);

        ShadowTextField btnShadow = new ShadowTextField();
        btnShadow.addConstrained("Center", wrapper2);
        addConstrained("North", btnShadow);
    }
}
