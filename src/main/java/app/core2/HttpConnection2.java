/*
 * Connection-style service: opens responses by URL, takes a command listener and value-listener
 * requests, and looks up places per tile, images, a location report, a position fix and int codes.
 */
package app.core2;

import app.core.BaseImage;
import app.map.Tile;
import app.place.Place;
import java.util.Vector;

public interface HttpConnection2
{
	HttpResponse open(String url, int index, boolean flag);

	void setCommandListener(CommandListener response);

	byte getMode();

	void request(ValueListener loader, String source, boolean flag);

	app.report.LocationReport getLocationReport();

	Vector findPlaces(byte b, Tile tile);

	Place findPlace(byte b, Tile tile);

	app.data.PositionFix getPositionFix();

	int count();

	boolean isConnected();

	BaseImage getImage(int i);

	BaseImage getImage(Place place, byte b);

	boolean isValid(int[] a, int length1, int length2);

	int getCode(int i);
}
