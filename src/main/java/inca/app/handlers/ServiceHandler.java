/*
 * Handles the reply that lists social network services and keeps a state byte for each service in
 * AppSettings. A type 2 reply yields one state per listed service, 2 for "false" and 1 otherwise,
 * which is passed to the bound ProfileListener together with AppSettings.recentSearches. A type 3
 * reply, or a transport message, pops the current screen and opens the profile screen with an
 * error code. The static helpers find a service by exact name in recentSearches and then read or
 * write the byte at the same index in cachedBlob, so the two arrays must stay aligned.
 */
package inca.app.handlers;

import app.core2.ItemListener;
import app.core2.Message;
import app.map.util.StringPool;
import inca.app.gui.screens.twitter2.ProfileListener;
import inca.app.settings.AppSettings;
import inca.app.parking.ParsedResponse;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class ServiceHandler implements ItemListener {

	private ProfileListener screen;

	public ServiceHandler(ProfileListener screenToBind) {
		screen = screenToBind;
	}

	public final void onDone(Message conn) {
	}

	public final void onMessage(Message conn, byte reason, String text) {
		ScreenManager.popScreen(true);
		screen.openProfile(22);
	}

	public final void onFlagChanged(Message conn, boolean success) {
	}

	public final boolean handleData(Message conn, byte type, byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		ParsedResponse resp = new ParsedResponse();
		if (resp.readFrom(in) == true) {
			int responseType = Integer.parseInt(resp.getValue("response_type"));
			switch (responseType) {
				case 2:
					String[] methods = resp.getArray("socialnets");
					// With methods {"a","true","b","false"} the loop below takes "true" and
					// "false", so newSt becomes {1, 2}. An odd trailing entry is dropped because
					// the loop needs i + 1 to exist.
					Vector newMethods = new Vector();
					// entries come as name/value pairs; only the values are kept
					for (int i = 0; i + 1 < methods.length; i++)
						newMethods.addElement(methods[++i]);
					byte[] newSt = new byte[newMethods.size()];
					for (int i = 0; i < newMethods.size(); i++)
						if (newMethods.elementAt(i).equals("false"))
							newSt[i] = 2;
						else
							newSt[i] = 1;
					screen.setProfiles(AppSettings.recentSearches, newSt);
					break;

				case 3:
					int error_code = Integer.parseInt(resp.getValue("error_message"));
					ScreenManager.popScreen(true);
					screen.openProfile(error_code);
					break;
			}
		} else {
			// An unreadable reply shows a dialog with pooled string 324 and keeps the current
			// screen.
			DialogContainer dg = new DialogContainer(StringPool.getString(324), false);
			dg.attachToScreen();
		}

		return false;
	}

	/**
	 * A name not found is ignored. A found name gets 1 for enabled and 2 for disabled; the search
	 * stops at the first match.
	 */
	public static void setServiceState(String service, boolean isEnabled) {
		String[] methods = AppSettings.recentSearches;
		int index = -1;

		for (int i = 0; i < methods.length; i++)
			if (methods[i].equals(service)) {
				index = i;
				break;
			}

		if (index != -1)
			if (isEnabled)
				AppSettings.cachedBlob[index] = 1;
			else
				AppSettings.cachedBlob[index] = 2;
	}

	/**
	 * Returns 0 for an unknown name, otherwise the stored byte, so 0 means unknown and 1 or 2
	 * follow setServiceState.
	 */
	public static int getServiceState(String service) {
		String[] methods = AppSettings.recentSearches;
		int index = -1;

		for (int i = 0; i < methods.length; i++)
			if (methods[i].equals(service)) {
				index = i;
				break;
			}

		if (index != -1)
			return AppSettings.cachedBlob[index];
		else
			return 0;
	}

	/**
	 * Returns false for null or if any element is 0, and true otherwise, including for an empty
	 * array.
	 */
	public static boolean hasNoZeroBytes(byte[] array) {
		if (array == null)
			return false;

		for (int i = 0; i < array.length; i++)
			if (array[i] == 0)
				return false;

		return true;
	}

}
