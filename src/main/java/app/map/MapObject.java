/*
 * Wraps a Place as a drawable sprite placed on one tile. updatePosition turns the place's world
 * location into a pixel offset inside the tile, stored in tileKey, and drawImage centres an icon
 * on that offset. The stream form is a kind byte followed by a Place, present only for kind 110,
 * and write mirrors the constructor that reads it.
 */
package app.map;

import app.core.BaseImage;
import app.core.Canvas2;
import app.map.model.Sprite;
import app.map.util.GeoMath;
import app.place.Place;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MapObject extends Sprite {
	protected Place tile = null;
	public PlaceKey position = null;
	/**
	 * Keeps Long.MIN_VALUE until a Place is attached, because updatePosition returns early without
	 * one.
	 */
	public long worldPosition = Long.MIN_VALUE;

	public MapObject(byte type, Place object, PlaceKey at) {
		super(type);
		tile = object;
		position = at;
		updatePosition();
	}

	public MapObject(DataInputStream in, Tile at) throws IOException {
		super((byte) -1);
		position = at;
		// Only kind 110 carries a Place; for any other kind tile stays null and draw finds no
		// icon.
		kind = in.readByte();
		
		switch (kind) {
		case 110:
			tile = new Place(in);
			break;
		}
		updatePosition();
	}

	protected void updatePosition() {
		if (tile == null) {
			return;
		}

        int baseX = GeoMath.unpackX(tile.packedLocation);
        int baseY = GeoMath.unpackY(tile.packedLocation);
        worldPosition = GeoMath.packPoint(baseX, baseY);

        // Example: at zoom 2 a tile spans 64<<2 = 256 world units, so for tileX 3 the origin
        // passed in is 768, and baseX 800 yields (800-768)>>2 = 8 pixels.
        int tileSize = 64 << position.zoom;
        long tileOrigin = GeoMath.packPoint(position.tileX * tileSize, position.tileY * tileSize);
        int originX = GeoMath.unpackX(tileOrigin);
        int originY = GeoMath.unpackY(tileOrigin);

        // offset inside the tile, scaled down to the tile's zoom level
        this.tileKey = GeoMath.packXY((baseX - originX) >> position.zoom, (baseY - originY) >> position.zoom);
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeByte(kind);
		
		switch (kind) {
		case 110:
			tile.writeTo(out, true);
			break;
		}
	}

	public final Place getTile() {
		return tile;
	}

    public String toString() {
		String desrc = new StringBuffer().append("MapObject type is ").append(kind).toString();
		
		if (tile != null) {
			desrc = new StringBuffer().append(desrc).append(" and its m_loc type is ").append(tile.category).toString();
		}
		return desrc;
	}

	public final boolean isSameObject(MapObject other) {
		if (other == null) {
			return false;
		}

		// Equal only when both wrap places and Place.isSameClass agrees; two objects without
		// places never match.
		if (tile != null && other.tile != null) {
			return tile.isSameClass(other.tile);
		}
		return false;
	}

	public void draw(Canvas2 g, byte location) {
		BaseImage img = tile == null ? null : tile.getIcon(location);

		drawImage(g, img);
	}

	protected final void drawImage(Canvas2 g, BaseImage img) {
		if (img == null || tileKey == Long.MIN_VALUE) {
			return;
		}
		
		int drawX = GeoMath.unpackX(tileKey);
		int drawY = GeoMath.unpackY(tileKey);

		// Subtracting half the width and half the height centres the icon on the object's point.
		g.drawImage(img, drawX - (img.getWidth() >> 1),drawY - (img.getHeight() >> 1));
	}
}
