/*
 * Turns a maneuver code and a style byte into an image path and loads that image, optionally
 * memoizing it in a caller-supplied table keyed by the full path.
 */
package inca.app.clientapi;

import app.core.BaseImage;
import app.map.util.ImageLoader;
import inca.app.MainApp;

import java.util.Hashtable;

public final class ManeuverIcons {
	static private StringBuffer buffer = new StringBuffer();
	
	public ManeuverIcons(MainApp navigation) {
	}
	
	public static BaseImage getManeuverIcon(int m, Hashtable cache, byte style) {
		String maneuver = null;
		String maneuverDir = null;
		String maneuverImageName = null;

		// maneuver type to image file name
		switch(m) {
		// Codes 0 to 23 map to the file one higher, 24 to 29 map to 25 to 30 in shuffled order (24
		// gives "28.png", 29 gives "25.png"), 30 and 31 give 31 and 32, and 41 to 43 keep their
		// own number.
		case 0:
			maneuver = "1.png";
			break;
		case 1:
			maneuver = "2.png";
			break;
		case 2:
			maneuver = "3.png";
			break;
		case 3:
			maneuver = "4.png";
			break;
		case 4:
			maneuver = "5.png";
			break;
		case 5:
			maneuver = "6.png";
			break;
		case 6:
			maneuver = "7.png";
			break;
		case 7:
			maneuver = "8.png";
			break;
		case 8:
			maneuver = "9.png";
			break;
		case 9: 
			maneuver = "10.png";
			break;
		case 10:
			maneuver = "11.png";
			break;
		case 11:
			maneuver = "12.png";
			break;
		case 12:
			maneuver = "13.png";
			break;
		case 13:
			maneuver = "14.png";
			break;
		case 14:
			maneuver = "15.png";
			break;
		case 15:
			maneuver = "16.png";
			break;
		case 16:
			maneuver = "17.png";
			break;
		case 17:
			maneuver = "18.png";
			break;
		case 18:
			maneuver = "19.png";
			break;
		case 19:
			maneuver = "20.png";
			break;
		case 20:
			maneuver = "21.png";
			break;
		case 21:
			maneuver = "22.png";
			break;
		case 22:
			maneuver = "23.png";
			break;
		case 23:
			maneuver = "24.png";
			break;
		case 24:
			maneuver = "28.png";
			break;
		case 25:
			maneuver = "27.png";
			break;
		case 26:
			maneuver = "30.png";
			break;
		case 27:
			maneuver = "29.png";
			break;
		case 28:
			maneuver = "26.png";
			break;
		case 29:
			maneuver = "25.png";
			break;
		case 30:
			maneuver = "31.png";
			break;
		case 31:
			maneuver = "32.png";
			break;
		case 41:
			maneuver = "41.png";
			break;
		case 42:
			maneuver = "42.png";
			break;
		case 43:
			maneuver = "43.png";
			break;
		}

		// Style 0 is the dark set, 1 the plain set, 3 the large dark set, and every other value, 2
		// included, gets the large plain set.
		switch(style) {
		case 0:
			maneuverDir = "/i/nav/maneuver_dark/dd";
			break;
		case 1:
			maneuverDir = "/i/nav/maneuver/m";
			break;
		case 3:
			maneuverDir = "/i/nav/maneuver_large_dark/dd";
			break;
		default:
			maneuverDir = "/i/nav/maneuver_large/m";
			break;
		}
		
		// The file name follows the directory prefix directly, so style 1 with code 0 gives
		// "/i/nav/maneuver/m1.png"; an unlisted code leaves maneuver null, which StringBuffer
		// appends as the text "null".
		maneuverImageName = new StringBuffer().append(maneuverDir).append(maneuver).toString();
		
		BaseImage image = null;
		if (maneuverImageName != null) {
			if (cache != null) {
				image = (BaseImage) cache.get(maneuverImageName);
			}
			if (image == null) {
				image = ImageLoader.loadImage(maneuverImageName, false);
				// Only successful loads are stored, so a missing image is loaded again on every
				// call; a null cache turns caching off.
				if (cache != null && image != null) {
					cache.put(maneuverImageName, image);
				}
			}
		}
		
		return image;
	}
}
