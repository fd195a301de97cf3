package app.map;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Bundler for tiles stored in a geofile.
 */
public final class TileBundle extends CacheNode
{
    /**
     * Tiles.
     */
    public Tile[] tiles = null;
    
    /**
     * Creates an empty bundle.
     */
    public TileBundle()
    {
        // Sixteen slots, one per location from computeIndex; level holds one bit per filled slot.
        this.tiles = new Tile[16];
    }
    
    /**
     * Creates a bundle holding the given tile.
     * 
     * @param tile
     */
    public TileBundle(final Tile tile)
    {
        super(tile);
        this.tiles = new Tile[16];
        
        this.addTile(tile);
    }
    
    /**
     * Creates a node with this bundle's key, index and level, without the tiles.
     */
    public final CacheNode copy()
    {
        // The copy keeps key, index and level but holds no tiles.
        return new CacheNode(super.key, super.index, super.level);
    }
    
    /**
     * Adds a tile, if its first layer has data.
     * 
     * @param tile
     */
    public final void addTile(final Tile tile)
    {
        final byte[][] layers = tile.layerData;
        final byte[] layer0 = layers[0];

        // Tiles whose first layer is null are dropped without changing level or index.
        if (layer0 != null)
        {
            // The location must be 0 to 15, both as an array slot and as a bit of level.
            final byte location = (byte)CacheNode.computeIndex(tile);
            
            this.tiles[location] = tile;
            this.level |= (1<<location);
            
            // index accumulates the size of every added tile: layer0 length plus extraS, extraT
            // and one.
            final int tileSize =  layer0.length + tile.extraHead + tile.extraTail + 1;    
            this.index += tileSize;
        }
    }
    
    /**
     * Returns the hashcode of this object.
     */
    public final int hashCode()
    {
        return super.key;
    }
    
    /**
     *
     * @param location
     * @return whether a tile is stored at the location.
     */
    private boolean hasTile(final byte location)
    {
        return TileBundle.isBitSet(this.level, location);
    }

    /**
     * Writes this object.
     */
    public final void writeTo(final DataOutputStream dos) throws IOException
    {
        this.write(dos);
        
        // Tiles follow the header in ascending slot order; readFrom reads them back in the same
        // order.
        for (byte i = 0; i < 16; i++)
        {
            if(this.hasTile(i))
            {
                final Tile tile = this.tiles[i];
                tile.write(dos, true);
            }
        }
    }    
    
    /**
     * Reads this object.
     */
    public final void readFrom(final DataInputStream dis) throws IOException
    {
        this.read(dis);

        for (byte i = 0; i < 16; i++)
        {
            if(this.hasTile(i))
            {
                // The first int is discarded; the next three values construct the tile before it
                // reads its own data.
                dis.readInt();
                final int stickyBase = dis.readInt();
                final int tileBase = dis.readInt();
                final short cellSize = dis.readShort();
                final Tile aTile = new Tile(stickyBase, tileBase, cellSize, 0);
                aTile.read(dis, true);
                this.tiles[i] = aTile;
            }
        }        
    }
    
    /**
     *
     * @param n
     * @return whether the bit is set in n.
     */
    public final static boolean isBitSet(final int n, final byte bitNumber)
    {
        // Only bits 0 to 15 are used here; for bit 31 the signed test would report false.
        if ( (n & (1 <<bitNumber)) > 0 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     *
     * @param n
     * @return How many of the lowest 16 bits are set.
     */
    public final static int countBits(final int n)
    {
        int count = 0;
        
        // Bits above 15 are ignored, e.g. 0x10005 counts 2.
        for (byte i = 0; i < 16; i++)
        {
            if ( ((1 << i) & n ) > 0 )
            {
                count++;
            }
        }
        
        return count;
    }    
}
