package inca.app.nav;

import app.core.BaseImage;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.Display2;
import app.core.geom.Size;
import app.core.layout.FlowLayout;
import app.screen.Notification;
import app.textfield.AnimatedItem;
import app.net.HttpLink;

/**
 * Notification with an optional icon on the West, the primary text in the centre and an optional
 * secondary text below it. The labels exist only after createContainer; until then the setters
 * just store values that createContainer picks up.
 */
public class NavNotification extends Notification {
	BaseImage icon;
	private String text;
	private String secondaryText;
	private AnimatedItem iconLabel;
	private AnimatedItem textLabel;
	private AnimatedItem secondaryLabel;
	private ComponentContainer contentPanel;
	private boolean dismissable;
	
	protected ComponentContainer notification;
	
	/**
	 * Constructor.
	 * @param type The notification type ID.
	 * @param width Ignored.
	 * @param icon The notification icon.
	 * @param text The text of the notification.
	 * @param secondaryText The description text.
	 */
	public NavNotification(String type, int width, BaseImage icon, String text, String secondaryText, boolean dismissable) {
		super(type, 8, 0);
		this.icon = icon;
		this.text = text;
		this.secondaryText = secondaryText;
		this.dismissable = dismissable;
	}
	
	public final boolean isPersistent() {
		return dismissable;
	}
	
	/**
	 * Sets the text displayed in the notification.
	 * @param text The text to be displayed.
	 * @param secondaryText The optional description text.
	 */
	public final void setText(String text, String secondaryText) {
		this.text = text;
		this.secondaryText = secondaryText;
		
		// Before createContainer has run there are no labels to update, so only the stored values
		// change.
		if(notification == null) {
			return;
		}
		
		textLabel.setText(text);
		// Null and empty secondary text both mean no secondary label, so the label is created or
		// removed to match.
		if (secondaryText != null && !secondaryText.equals("")) {
			if (secondaryLabel == null) {
				addSecondaryLabel();
				// Revalidation runs only when the set of components changes; a plain text change
				// needs only refreshLayout.
				notification.revalidateNow();
			}
			
			secondaryLabel.setText(secondaryText);
		} else if (secondaryLabel != null) {
			removeSecondaryLabel();
			notification.revalidateNow();
		}
		notification.requestLayout();
	}
	
	/**
	 * Sets the notification icon.
	 * @param icon Image representing the icon, or {@code null}.
	 */
	public final void setIcon(BaseImage icon) {
		this.icon = icon;
		if(notification == null) {
			return;
		}
		
		// A null icon removes the label and clears the reference, so a later non-null icon builds
		// a new one.
		if(iconLabel != null) {
			if(this.icon != null) {
				iconLabel.setImage(this.icon);
			} else {
				notification.removeComponent(iconLabel);
				notification.revalidateNow();
				iconLabel = null;
			}
		} else if(icon != null) {
			iconLabel = new AnimatedItem(this.icon);
			iconLabel.getStyle().setAlignment(0);
			notification.addConstrained("West", iconLabel);
			notification.revalidateNow();
		}
		notification.requestLayout();
	}
	
	/**
	 * Needs contentPanel, so it may only run during or after createContainer.
	 */
	private void addSecondaryLabel() {
		// add secondary text label
		secondaryLabel = new AnimatedItem(secondaryText);
		secondaryLabel.setAnchor(4);
		HttpLink.loadSelection("NavNotificationText", secondaryLabel);
		contentPanel.addConstrained("South", secondaryLabel);
	}
	
	private void removeSecondaryLabel() {
		if (secondaryLabel != null) {
			contentPanel.removeComponent(secondaryLabel);
			secondaryLabel = null;
		}
	}

	/**
	 * Each call builds new containers and labels, replacing any from an earlier call.
	 */
	public Component createContainer() {
		notification = new ComponentContainer();
		notification.setOpaque(false);
		FlowLayout layout = new FlowLayout();
		notification.setLayout(layout);
		HttpLink.loadSelection("NavNotification", notification);

		if (icon != null) {
			iconLabel = new AnimatedItem(icon);
			notification.addConstrained("West", iconLabel);
			HttpLink.loadSelection("NavNotificationIcon", iconLabel);
		}
		
		contentPanel = new ComponentContainer();
		contentPanel.setLayout(new FlowLayout());

		// add primary text label
		textLabel = new AnimatedItem(text);
		textLabel.setAnchor(4);
		HttpLink.loadSelection("NavNotificationText", contentPanel);
		HttpLink.loadSelection("NavNotificationText", textLabel);
		contentPanel.addConstrained("Center", textLabel);
		
		if (secondaryText != null && !secondaryText.equals("")) {
			addSecondaryLabel();
		}

		notification.addConstrained("Center", contentPanel);

		// preferred size: display width minus the side paddings, height from the border images if any
		int width = Display2.getInstance().getWidth() 
			- notification.getStyle().getPadding(1) 
			- notification.getStyle().getPadding(3);
		int height;
		// With border images the height is taken from entry 2, so the array needs at least three
		// entries.
		BaseImage[] borders = notification.getStyle().getBorder().images;
		if(borders != null) {
			height = borders[2].getHeight();
		} else {
			height = notification.getPreferredHeight();
		}
		notification.setPreferredSize(new Size(width, height));

		return notification;
	}
}
