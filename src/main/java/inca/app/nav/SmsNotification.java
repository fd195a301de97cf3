/*
 * Shows received SMS texts in an icon notification, picking the message by the inherited retry
 * counter, whose limit is set to the number of messages. Online, the '#' key removes the
 * notification and dispatches an SMS command.
 */
package inca.app.nav;

import app.core.BaseImage;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.config.ResourceConfig;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.layout.FlowLayout;
import app.screen.Notification;
import app.screen.NotificationQueue;
import app.textfield.AnimatedItem;
import app.core2.SmsMessage;
import app.map.util.ImageLoader;
import inca.app.MainApp;
import app.net.HttpLink;

public final class SmsNotification 
	extends Notification 
	implements CommandListener2 {
	// variable fields
	private AnimatedItem textLabel;
	private String[] messages;
	private MainApp navigation;
	
	public SmsNotification(String[] messages, MainApp navigation) {
		super("SMS", 1, 0);
		this.messages = messages;
		this.navigation = navigation;
		this.width = 1;
		
		// set animation duration from config
		animDuration = ResourceConfig.getInstance().getInt("SmsNtfy.animDuration");
		
		// set number of repeats
		maxRetries = messages.length;
	}
	
	public final void onStep(int frame) {
		super.onStep(frame);
		// show the current message
		if (frame == 1) {
			// On frame 1 the label switches to the entry indexed by the current retry count.
			textLabel.setText(messages[retries]);
		}
	}
	
	public final Component createContainer() {
		ComponentContainer notification = new ComponentContainer();
		HttpLink.loadSelection("SMSNtfy", notification);
		notification.setOpaque(false);
		FlowLayout layout = new FlowLayout();
		notification.setLayout(layout);
		
		textLabel = new AnimatedItem();
		// Clamps the index to the last entry once retries reaches maxRetries, so three messages
		// with retries 3 give index 2; the array must be non-empty, since maxRetries 0 gives index
		// -1.
		int message = retries < maxRetries ? retries : maxRetries - 1;
		textLabel.setText(messages[message]);
		HttpLink.loadSelection("SMSNtfyTxt", textLabel);
		textLabel.setAnchor(4);

		BaseImage image = ImageLoader.loadImage("/i/general/received_sms.png", false);
		if (image == null) {
			// A missing icon is only reported on the console; the label still receives the null
			// image.
			System.out.println("ICON NULL");
		}
		textLabel.setImage(image);
		notification.addConstrained("Center", textLabel);
		return notification;
	}
	
	public final boolean canCancel(int action) {
		boolean nocancel = true;
		// 35 is the character code of '#', and matchesKey is also asked about '#'; in offline mode
		// neither is handled, and the method returns true only after removal and dispatch.
		if ((action == 35 || navigation.matchesKey((char) action, '#')) && !navigation.isOfflineMode()) {
			NotificationQueue.getInstance().remove(this, true);
			SmsMessage.handleCommand(navigation, 1674);
			nocancel = false; // dispatched, removed from the notification queue
		}
		return !nocancel;
	}
	
	public final void onAction(ActionEvent event) {
	}
}
