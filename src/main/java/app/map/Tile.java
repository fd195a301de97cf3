/*
 * A map tile keyed by tileX, tileY and zoom holds up to four layers of raw image bytes with their
 * decoded images, seven slots of map objects and a few server properties. read parses a server
 * record into layers, objects and properties, and write produces either a layer request or a full
 * record. updateLayers decodes the bytes of needed layers into images, and drawLayer paints them.
 * A TileMask follows each layer flag from needed through requested, sent and available; read,
 * write and the clearing methods all update it.
 */
package app.map;

import app.core.BaseImage;
import app.core.Canvas2;
import app.map.model.Sprite;
import app.map.util.GeoMath;
import app.core2.HttpConnection2;
import app.place.Place;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Tile extends PlaceKey {

	public static byte KIND_EMPTY;
	public static byte KIND_READY;
	public static byte KIND_LOADED;
	private static BaseImage sharedImage = null;
	/**
	 * Sent as property 6 in the non-full request that write produces, and counted per value by
	 * countStat.
	 */
	public int loadStage = -1;
	// LRU order in the tile cache, and the cache clock when the tile's objects were last asked for
	public int stamp = 0;
	public int fetchTime = 0;
	/**
	 * Top-left corner in world units, with 64 << zoom units per side; setPosition sets it, and
	 * containsPoint and drawLayer read it.
	 */
	public long origin;
	public TileMask mask = new TileMask();
	private boolean dirty = false;
	public int bestDistance = Integer.MAX_VALUE - 1;
	public int revision = 0;
	/**
	 * Indexed 0..3; read maps the layer flags 0x1, 0x2, 0x4 and 0x8 to indexes 0, 1, 2 and 3.
	 */
	public byte[][] layerData = null;
	public BaseImage[] layerImages = null;
	public byte[] layerKinds;
	/**
	 * Seven object slots: slot 0 is filled by a full read, slots 2, 4, 5 and 6 by loadObjects, and
	 * clearObjects drops slot 1.
	 */
	public Sprite[][] objects = null;
	public int extraHead = 0;
	public int extraTail = 0;
	/**
	 * Becomes 6 once layer flag 0x2 arrives; reset restores 7.
	 */
	public byte layerType = 7;
	public boolean flagged = false;
	public int version = -1;
	public char[] text;
	public boolean hasExtra = false;
	public int rank = -1;
	public int extraId = -1;

	static {
		KIND_EMPTY = 0;
		KIND_READY = 1;
		KIND_LOADED = 2;
	}

	public Tile() {
		initArrays();
	}

	public Tile(int tileX, int tileY, short zoom, int bitmask) {
		super(tileX, tileY, zoom);
		// A new tile starts with the given layers marked needed and nothing requested yet.
		mask.applyOp(TileMask.OP_ADD_NEEDED, bitmask);
		initArrays();
	}

	public Tile(PlaceKey coords, int bitmask) {
		this(coords.tileX, coords.tileY, coords.zoom, bitmask);
	}

	private void initArrays() {
		objects = new Sprite[7][];
		layerData = new byte[LAYER_COUNT][];
		layerImages = new BaseImage[LAYER_COUNT];
		layerKinds = new byte[LAYER_COUNT];
	}

	public final void setLoadStage(int i) {
		loadStage = i;
	}

	public final void setPosition(int tileX, int tileY, short zoom) {
		super.setPosition(tileX, tileY, zoom);
		// Example: tileX 3 at zoom 1 has 128-unit sides, so the x passed in for the origin is 384.
		int tileScaled = 64 << this.zoom;
		long originPoint = GeoMath.packPoint(tileX * tileScaled, tileY * tileScaled);
		origin = originPoint;
	}

	/**
	 * Each known stage bumps its own static counter in PlaceKey, and unknown stages are ignored;
	 * each hex case equals the decimal suffix of its counter, for example 0x6f is 111.
	 */
	public final void countStat() {
		switch (loadStage) {
			case ACT_LOAD_OBJECTS :
				PlaceKey.stageCount11++;
				break;
			case ACT_APPLY_OBJECT_PATCH :
				PlaceKey.stageCount12++;
				break;
			case ACT_REFRESH_VISIBLE :
				PlaceKey.stageCount13++;
				break;
			case ACT_APPLY_OBJECT_MASK_WAIT :
				PlaceKey.stageCount14++;
				break;
			case ACT_APPLY_OBJECT_TEXT :
				PlaceKey.stageCount15++;
				break;
			case ACT_UPDATE_FROM_MASK :
				PlaceKey.stageCount16++;
				break;
			case ACT_SEND_MASK_REQUEST :
				PlaceKey.stageCount17++;
				break;
			case ACT_SEND_MASK_REVISION :
				PlaceKey.stageCount18++;
				break;
			case ACT_REQUEST_OBJECT_LIST :
				PlaceKey.stageCount19++;
				break;
			case ACT_SWITCH_RECV_MODE :
				PlaceKey.stageCount20++;
				break;
			case ACT_REQ_RESIZE_OBJ :
				PlaceKey.stageCount21++;
				break;
			case ACT_LOAD_FULL_OBJECTS :
				PlaceKey.stageCount22++;
				break;
			case ACT_WAIT_OBJECT_REQ :
				PlaceKey.stageCount31++;
				break;
			case ACT_PROCESS_LOAD_RESPONSE :
				PlaceKey.stageCount32++;
				break;
			case ACT_MOVE_DIST_CHECK :
				PlaceKey.stageCount33++;
				break;
			case ACT_RESET_IMAGE :
				PlaceKey.stageCount34++;
				break;
			case ACT_SEND_BATCH_REQ :
				PlaceKey.stageCount41++;
				break;
			case ACT_LOAD_DEFAULTS_ONLY :
				PlaceKey.stageCount42++;
				break;
			case ACT_PROCESS_IMAGE_RESULT :
				PlaceKey.stageCount43++;
				break;
			case ACT_REMOVE_PAGE :
				PlaceKey.stageCount45++;
				break;
			case 0x6f :
				PlaceKey.stageCount111++;
				break;
			case 0x70 :
				PlaceKey.stageCount112++;
				break;
			case 0x71 :
				PlaceKey.stageCount113++;
				break;
			case 0x72 :
				PlaceKey.stageCount114++;
				break;
			case 0x73 :
				PlaceKey.stageCount115++;
				break;
			case 0x74 :
				PlaceKey.stageCount116++;
				break;
			case 0x75 :
				PlaceKey.stageCount117++;
				break;
			case 0x76 :
				PlaceKey.stageCount118++;
				break;
			case 0x77 :
				PlaceKey.stageCount119++;
				break;
			case 0x78 :
				PlaceKey.stageCount120++;
				break;
			case 0x79 :
				PlaceKey.stageCount121++;
				break;
			case 0x7a :
				PlaceKey.stageCount122++;
				break;
			case 0x83 :
				PlaceKey.stageCount131++;
				break;
			case 0x84 :
				PlaceKey.stageCount132++;
				break;
			case 0x85 :
				PlaceKey.stageCount133++;
				break;
			case 0x86 :
				PlaceKey.stageCount134++;
				break;
			case 0x8d :
				PlaceKey.stageCount141++;
				break;
			case 0x8e :
				PlaceKey.stageCount142++;
				break;
			case 0x8f :
				PlaceKey.stageCount143++;
				break;
			case 0x91 :
				PlaceKey.stageCount145++;
				break;
		}
	}

	public final boolean matches(int tileX, int tileY, short zoom) {
		return this.tileX == tileX && this.tileY == tileY && this.zoom == zoom? true : false;
	}

	public final boolean equals(Object obj1) {
		// Any PlaceKey with the same three coordinates counts as equal, whatever its class.
		PlaceKey coords = (PlaceKey) obj1;
		return this.tileX == coords.tileX && this.tileY == coords.tileY && this.zoom == coords.zoom ? true : false;
	}

	public final String toString() {
		// Example output: "x3y5z2".
		return new StringBuffer().append("x").append(tileX).append("y").append(tileY).append("z").append(zoom).toString();
	}

	public final boolean containsPoint(long point) {
		int size = 64 << zoom;
		int px = GeoMath.unpackX(point);
		int py = GeoMath.unpackY(point);
		int ox = GeoMath.unpackX(origin);
		int oy = GeoMath.unpackY(origin);
		// Both edges are inclusive, so a point on a shared border belongs to both neighbouring
		// tiles; at zoom 0 with origin x 128, any x from 128 to 192 passes.
		return px >= ox && px <= ox + size && py >= oy && py <= oy + size ? true : false;
	}

	public final int read(DataInputStream in, boolean full) throws IOException {
		int layerFlag = in.readInt();
		int length = in.readInt();
		// An empty layer 0x2 is marked available at once, and the record ends there, without
		// objects or properties.
		if (layerFlag == 2 && length == 0) {
			mask.applyOp(TileMask.OP_ADD_AVAILABLE, layerFlag);
			return 0;
		}
		if (length < 0) {
			throw new IOException("Negative layer length: " + length);
		}
		// The bytes are consumed even for an unknown flag, so the stream stays aligned for the
		// fields that follow.
		byte[] data = readBytes(in, length);
		int layerIndex = -1;
		switch (layerFlag) {
			case 0x1 :
				layerIndex = 0;
				break;
			case 0x8 :
				layerIndex = 3;
				break;
            case 0x4:
                layerIndex = 2;
                break;
            case 0x2:
            	layerIndex = 1;
				layerType = 6;
				break;
		}
		if (layerIndex >= 0) {
			// A full record stores the bytes whether or not the layer is needed; otherwise they
			// are kept only for needed layers.
			if (full) {
				layerData[layerIndex] = data;
				mask.applyOp(TileMask.OP_ADD_AVAILABLE, 0x1);
			} else if (mask.hasFlag(layerFlag)) {
				layerData[layerIndex] = data;
				mask.applyOp(TileMask.OP_ADD_AVAILABLE, layerFlag);
			}
		}
		if (full) {
			hasExtra = full;
			extraHead = in.readInt();
			// The object count is an unsigned byte, so a full record holds 0 to 255 objects,
			// matching the single byte that write emits.
			int size = in.readUnsignedByte();
			if (objects == null) {
				objects = new Sprite[7][];
			}
			objects[0] = new MapObject[size];
			for (int i = 0; i < objects[0].length; i++) {
                objects[0][i] = new MapObject(in, this);
            }
			mask.applyOp(TileMask.OP_ADD_AVAILABLE, VSN_NEAREST_OBJECTS);
		}
		int propCount = in.readInt();
		for (int i = 0; i < propCount; i++) {
			int propId = in.readInt();
			byte propType = in.readByte();
			// Known ids are read at a fixed size whatever their type byte; ids 1, 4 and 5 are read
			// only to skip them.
			switch (propId) {
                case 1:
                    in.readByte();
                    break;
				case 2 :
					extraId = in.readInt();
					break;
				case 3 :
					rank = in.readInt();
					break;
				case 7 :
					text = in.readUTF().toCharArray();
					break;
                case 4:
                    in.readInt();
                    break;

				case 5 :
					in.readByte();
					break;
				default :
					// unknown property: skip its value by type
					switch (propType) {
						case 1 :
							in.readByte();
							break;
						case 2 :
							in.readShort();
							break;
						case 3 :
							in.readInt();
							break;
						case 4 :
							in.readLong();
							break;
						case 5 :
							in.readBoolean();
							break;
						case 6 :
							in.readUTF();
							break;
						case 7 :
							in.readChar();
							break;

					}
			}
		}

		int sizeResponse = length;
		if (full) {
			// Example: a 1000-byte layer with extraHead 200 and extraTail 0 reports 1200.
			sizeResponse = length + extraHead + extraTail;
		}
		return sizeResponse;
	}

	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		// Reading in chunks of at most 4096 bytes lets the buffer grow with the data that actually
		// arrives, instead of being sized from the declared length up front; readFully throws
		// EOFException if the stream ends first. Example: 10000 bytes arrive as 4096, 4096 and
		// 1808, and a length of 0 returns an empty array.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] chunk = new byte[Math.min(length, 4096)];
		int remaining = length;
		while (remaining > 0) {
			int count = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, count);
			buffer.write(chunk, 0, count);
			remaining -= count;
		}
		return buffer.toByteArray();
	}

	public final void write(DataOutputStream out, boolean full) throws IOException {
		// Both forms start with 1, tileX, tileY and zoom.
		out.writeInt(1);
		out.writeInt(tileX);
		out.writeInt(tileY);
		out.writeShort(zoom);
		if (full) {
			// The full form follows the layout that read expects: layer flag 0x1 with its bytes,
			// then extraHead, the object count and objects, and finally three properties.
			out.writeInt(1);
			if (layerData[0] != null) {
				out.writeInt(layerData[0].length);
				out.write(layerData[0]);
			} else {
				out.writeInt(0);
			}
			out.writeInt(extraHead);
			MapObject[] mo_top = (MapObject[]) objects[0];
			if (mo_top == null) {
				mo_top = new MapObject[0];
			}
			out.writeByte(mo_top.length);

			for (int i = 0; i < mo_top.length; ++i) {
				mo_top[i].write(out);
			}
			out.writeInt(3);
			// Property id 7 carries type code 6, the code that read's skipper uses for a UTF
			// string; ids 3 and 2 below carry type 3, an int.
			out.writeInt(7);
			out.writeByte(6);
			out.writeUTF(text != null ? new String(text) : "");
			out.writeInt(3);
			out.writeByte(3);
			out.writeInt(rank);
			out.writeInt(2);
			out.writeByte(3);
			out.writeInt(extraId);
		} else {
			// The pending bits are taken before OP_ADD_SENT runs, because that call clears them
			// from pending.
			int request_mask = mask.getPending();
			out.writeInt(request_mask);
			out.writeInt(1);
			out.writeInt(6);
			out.writeByte(3);
			out.writeInt(loadStage);
			mask.applyOp(TileMask.OP_ADD_SENT, request_mask);
		}
		return;
	}

	public final boolean updateLayers() {
		boolean updated = false;
		// Only layers whose flag is needed are decoded. dirty latches on any ready layer until
		// consumeDirty clears it, and the result is true only when layer 0 is ready. Since
		// loadLayer also reports an already decoded image as ready, this returns true on every
		// later call once layer 0 is in.
		for (byte layerIndex = 0; layerIndex < layerData.length; ++layerIndex) {
			int flag = TileLayers.flagOf(layerIndex);
			if (mask.hasFlag(flag)) {
				boolean ready = loadLayer(layerIndex);
				if (!dirty && ready) {
					dirty = true;
				}
				if (layerIndex == 0 && ready) {
					updated = true;
				}
			}
		}
		return updated;
	}

	public final void clearAllLayers(boolean skipFirst) {
		for (byte layerIndex = 0; layerIndex < layerData.length; ++layerIndex) {
			// skipFirst is passed as includeData, so true drops the bytes as well as the images.
			clearLayer(layerIndex, skipFirst);
		}
	}

	public final void clearObjects() {
		objects[1] = null;
		// Removes bit 131072 from every stage of the mask, whatever stage it was in.
		mask.applyOp(TileMask.OP_REMOVE_LAYER, OBJ_MASK_SIZE);
	}

	public final void resetObjects() {
		clearLayer(1, true);
		// Layer flag 2 maps to index 1 in read, so this clears that layer's bytes, its image and
		// its mask bit together.
		mask.applyOp(TileMask.OP_REMOVE_LAYER, TM_OBJECTS);
	}

	public final boolean isDirty() {
		return dirty;
	}

	public final boolean consumeDirty() {
		// Read-and-clear: returns true once for each period in which the tile was dirty.
		boolean wasDirty = dirty;
		if (dirty) {
			dirty = false;
		}
		return wasDirty;
	}

	public final void loadObjects(HttpConnection2 connection) {
		for (int objectType = 0; objectType < 7; ++objectType) {
			Vector nodes = null;
			int typeCode = 0;
			int kind = 0;
			// Only slots 2 and 4 are queried here, with place type codes 60 and 64 and object
			// kinds 112 and 114; slots 0, 1 and 3 keep what they hold.
			switch (objectType) {
				case 2 :
					typeCode = 60;
					kind = 112;
					break;
				case 4 :
					typeCode = 64;
					kind = 114;
					break;
				default :
					continue;
			}
			// A null result leaves the slot unchanged, while an empty result clears it.
			if ((nodes = connection.findPlaces((byte) typeCode, this)) != null) {
				int nCount = nodes.size();
				objects[objectType] = null;
				if (nCount > 0) {
					objects[objectType] = new MapObject[nCount];
					for (int idx = 0; idx < nCount; ++idx) {
						Place nodeObj = (Place) nodes.elementAt(idx);
						objects[objectType][idx] = new MapObject((byte) kind, nodeObj, this);
					}
				}
			}
		}
		// Slots 5 and 6 are always cleared first and then hold at most one object each.
		objects[5] = null;
		objects[6] = null;
		Place marketNode;
		if ((marketNode = connection.findPlace((byte) 81, this)) != null) {
			objects[5] = new MapObject[1];
			objects[5][0] = new MapObject((byte) 115, marketNode, this);
		}
		Place plainNode;
		if ((plainNode = connection.findPlace((byte) 80, this)) != null) {
			objects[6] = new MapObject[1];
			objects[6][0] = new MapObject((byte) 116, plainNode, this);
		}
		// Records the connection count at the moment the objects were loaded.
		version = connection.count();
		return;
	}

	public final boolean consumeMaskChange() {
		boolean changed = mask.availableChanged;
		mask.availableChanged = false;
		return changed;
	}

	public final void reset() {
		clearAllLayers(true);
		for (int layerIndex = 0; layerIndex < 7; ++layerIndex) {
			objects[layerIndex] = null;
		}
		extraHead = 0;
		extraTail = 0;
		layerType = 7;
		flagged = false;
		version = -1;
		text = null;
		hasExtra = false;
		rank = -1;
		extraId = -1;
		// 196623 is 0x3000F: the four layer flags plus 65536 and 131072, the two object bits.
		mask.applyOp(TileMask.OP_REMOVE_LAYER, TM_RESET_ALL);
	}

	private boolean loadLayer(int layerIndex) {
		boolean ready = true;
		// An already decoded image counts as ready. Otherwise the bytes are decoded and marked
		// KIND_LOADED, while missing bytes or a decode failure leave the image null and return
		// false.
		if (layerImages[layerIndex] == null) {
			if (layerData[layerIndex] != null) {
				try {
					layerImages[layerIndex] = BaseImage.fromBytes(layerData[layerIndex], 0, layerData[layerIndex].length);
					layerKinds[layerIndex] = Tile.KIND_LOADED;
					return true;
				} catch (Exception ex) {
					ex.printStackTrace();
					layerImages[layerIndex] = null;
				}
			}
			ready = false;
		}
		return ready;
	}

	public final void clearLayer(int layerIndex, boolean includeData) {
		if (includeData) {
			// Without includeData the bytes stay, so a later updateLayers can decode the image
			// again.
			layerData[layerIndex] = null;
		}
		layerImages[layerIndex] = null;
		layerKinds[layerIndex] = KIND_EMPTY;
	}

	public final boolean drawLayer(int layerIndex, Canvas2 g, long centerPoint) {
        long renderPoint = GeoMath.unoffsetPacked(GeoMath.unpackX(origin), GeoMath.unpackY(origin), zoom, centerPoint);
		// Returns true only when the real layer image was drawn; the placeholder is whatever
		// buildPattern built last.
		if (layerImages[layerIndex] != null) {
			g.drawImage(layerImages[layerIndex], GeoMath.unpackX(renderPoint), GeoMath.unpackY(renderPoint));
			return true;
		}

		// layer not loaded yet: draw the placeholder pattern
		g.drawImage(sharedImage, GeoMath.unpackX(renderPoint),GeoMath.unpackY(renderPoint));
		return false;
	}

	// builds the shared checkerboard placeholder from the given image
	public static void buildPattern(BaseImage tileImage) {
        int tileWidth = tileImage.getWidth();
        int canvasSize = 64;
        sharedImage = BaseImage.createImage(canvasSize, canvasSize, -1);
        Canvas2 g = sharedImage.getCanvas();
        int imageWidth = sharedImage.getWidth();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 64, 64);

        int cols = imageWidth / tileWidth;
        boolean draw = true;
        // Cells alternate down each column of the grid, and after an even count the flag is back
        // at its start, so it is flipped to offset the next row. Example: a 16-pixel image gives a
        // 4x4 grid with 8 copies in a checkerboard; with an odd count such as 3, the next row
        // already starts opposite and no flip is needed.
        for (int row = 0; row < cols; row++) {
            boolean startDraw = draw;
            for (int col = 0; col < cols; col++) {
                int x = (row * tileWidth);
                int y = (col * tileWidth);
				if (draw) {
					g.drawImage(tileImage, x, y);
				}
				draw = !draw;
			}
            if (draw == startDraw) {
                draw = !draw;
            }
		}
	}

	public static final int VSN_NEAREST_OBJECTS = 65536;
	public static final int LAYER_COUNT = 4;
	public static final int OBJ_MASK_SIZE = 131072;
	public static final int TM_OBJECTS = 2;
	public static final int TM_RESET_ALL = 196623;
	public static final int ACT_LOAD_OBJECTS = 11;
	public static final int ACT_APPLY_OBJECT_PATCH = 12;
	public static final int ACT_REFRESH_VISIBLE = 13;
	public static final int ACT_APPLY_OBJECT_MASK_WAIT = 14;
	public static final int ACT_APPLY_OBJECT_TEXT = 15;
	public static final int ACT_UPDATE_FROM_MASK = 16;
	public static final int ACT_SEND_MASK_REQUEST = 17;
	public static final int ACT_SEND_MASK_REVISION = 18;
	public static final int ACT_REQUEST_OBJECT_LIST = 19;
	public static final int ACT_SWITCH_RECV_MODE = 20;
	public static final int ACT_REQ_RESIZE_OBJ = 21;
	public static final int ACT_LOAD_FULL_OBJECTS = 22;
	public static final int ACT_WAIT_OBJECT_REQ = 31;
	public static final int ACT_PROCESS_LOAD_RESPONSE = 32;
	public static final int ACT_MOVE_DIST_CHECK = 33;
	public static final int ACT_RESET_IMAGE = 34;
	public static final int ACT_SEND_BATCH_REQ = 41;
	public static final int ACT_LOAD_DEFAULTS_ONLY = 42;
	public static final int ACT_PROCESS_IMAGE_RESULT = 43;
	public static final int ACT_REMOVE_PAGE = 45;
}
