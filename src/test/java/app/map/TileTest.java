package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import app.map.util.GeoMath;
import server.tiles.TileService;
import testutil.Emu;

/** Tiles arrive from the server as layer records, are decoded, and are kept in the store. */
public class TileTest {

    @BeforeClass
    public static void emu() {
        Emu.init();
    }

    /** The tile holding a town point at zoom z. */
    private static Tile townTile(int z) {
        long p = GeoMath.latLonToPacked(52093100, 5118200); // Harbour Fish Restaurant
        return new Tile(GeoMath.unpackX(p) >> (z + 6), GeoMath.unpackY(p) >> (z + 6), (short) z, 0x10001);
    }

    private static List<Object[]> ask(Tile t) throws Exception {
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(req);
        out.writeInt(1);
        // as the tile cache queues it
        t.mask.updateNeeded();
        t.mask.applyOp(TileMask.OP_ADD_PENDING, t.mask.getToRequest());
        t.write(out, false);
        List<Object[]> chunks = new ArrayList<>();
        TileService.shared().serve(new DataInputStream(new ByteArrayInputStream(req.toByteArray())),
                (type, data) -> chunks.add(new Object[] {type, data}));
        return chunks;
    }

    @Test
    public void readsTheServersLayerRecordAndDecodesTheImage() throws Exception {
        Tile t = townTile(4);
        List<Object[]> chunks = ask(t);
        assertEquals(30, chunks.get(0)[0]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) chunks.get(0)[1]));
        assertEquals(1, in.readInt());
        in.readInt();
        assertTrue(t.isAt(in.readInt(), in.readInt(), in.readShort()));
        t.read(in, false);
        assertTrue(t.updateLayers());
        assertEquals(64, t.layerImages[0].getWidth());
        assertEquals("GB--", new String(t.text)); // the label: the town's country code
        // the places chunk follows, for the same tile, in the app's Place records
        assertEquals(7, chunks.get(1)[0]);
        in = new DataInputStream(new ByteArrayInputStream((byte[]) chunks.get(1)[1]));
        int n = in.readInt();
        assertTrue(t.isAt(in.readInt(), in.readInt(), in.readShort()));
        assertTrue(n >= 1);
        assertEquals("Harbour Fish Restaurant", new app.place.Place(in).getName());
    }

    @Test
    public void storedTileReadsBackWithoutAServerText() throws Exception {
        Tile t = townTile(1);
        t.layerData[0] = new byte[] {1, 2, 3};
        t.rank = 4;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        t.write(new DataOutputStream(buf), true);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf.toByteArray()));
        in.readInt();
        Tile back = new Tile(in.readInt(), in.readInt(), in.readShort(), 1);
        assertEquals(t, back);
        assertEquals(t.hashCode(), new PlaceKey(t.tileX, t.tileY, t.zoom).hashCode());
        back.read(in, true);
        assertNotNull(back.layerData[0]);
        assertEquals(3, back.layerData[0].length);
        assertEquals(4, back.rank);
        assertEquals(t.origin, back.origin);
    }
}
