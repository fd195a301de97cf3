/*
 * Keeps map tiles and a cache index as files under root plus maps/, using the file connection API.
 * initialize must run first, since it sets the directory every other method builds paths from.
 * Each tile is a file named by a cache key plus ".tn": matches writes a bundle, canHandle deletes
 * a node's file and findItem reads one back. tryAdd and totalSize write and read DataFile.tn,
 * which holds a long total, an int count and then each node in list order. isReady swaps in an
 * empty maps directory and starts OldMapCleaner to delete the old one in the background.
 */
package app.storage;

import app.ui.Tracker;
import app.map.CacheNode;
import app.map.PlaceKey;
import app.map.TileBundle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class MapFileStore implements Tracker
{
    private String mapsDir = null;
    private String root = null;

    public final void initialize(String rootDir) throws IOException
    {
        root = rootDir;
        // rootDir is joined directly to "maps", so it has to end in a slash. The trailing slash
        // marks the URL as a directory.
        mapsDir = rootDir + "maps" + "/";
        FileConnection conn = (FileConnection) Connector.open(rootDir, Connector.READ_WRITE);
        if (!conn.exists())
        {
            // The root is created before maps/ because mkdir cannot create a missing parent.
            conn.mkdir();
	    }
	    conn.close();

        conn = (FileConnection) Connector.open(mapsDir, Connector.READ_WRITE);
        if (!conn.exists())
        {
            conn.mkdir();
    	}
    	conn.close();
    }

    public final boolean matches(TileBundle bundle)
    {
        FileConnection conn = null;
        DataOutputStream output = null;
        try
        {
            String n = "" + ((CacheNode) bundle).key;
            n += ".tn";

            conn = (FileConnection) Connector.open(mapsDir + n, Connector.READ_WRITE);
            if (!conn.exists())
            {
                // The file has to exist before a stream can be opened on it.
                conn.create();
        	}

            output = conn.openDataOutputStream();
            bundle.writeTo(output);
            output.close();
            conn.close();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On failure the stream and connection are closed and false is returned.
            release(conn, null, output);
        }
        return false;
    }

    public final boolean canHandle(CacheNode node)
    {
        String n = "" + node.key;
        n += ".tn";
        // delete the node's tile file
        try
        {
            FileConnection conn = (FileConnection) Connector.open(mapsDir + n, Connector.READ_WRITE);
            conn.delete();
            conn.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // If the file is missing or cannot be deleted, the method returns false.
            return false;
        }
        return true;
    }

    public final TileBundle findItem(PlaceKey key)
    {
        TileBundle file = new TileBundle();
        FileConnection conn = null;
        DataInputStream dis = null;
        try
        {
            // The name comes from CacheNode.computeKey(key), so a tile is found only if this
            // equals the key field of the node whose bundle was written.
            String n = "" + CacheNode.computeKey(key);
            n += ".tn";

            conn = (FileConnection) Connector.open(mapsDir + n, Connector.READ);
            dis = conn.openDataInputStream();
            file.readFrom(dis);
            dis.close();
            conn.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            release(conn, dis, null);
            // A missing file or a failed read gives null, never a partly filled bundle.
            return null;
        }
        return file;
    }

    /**
     * If maps/ exists it is renamed, a fresh empty maps/ is created and the cleaner thread is
     * started. The result is true even when there was nothing to clear, and false if any step
     * throws.
     */
    public final boolean isReady()
    {
        try
        {
            FileConnection con = (FileConnection) Connector.open(mapsDir, Connector.READ_WRITE);
            if (con.exists())
            {
                // rename takes a bare name, so the old directory stays under root, where the
                // cleaner looks. The millisecond suffix gives each rename a distinct name.
                con.rename("maps.old_" + System.currentTimeMillis());

                // A new connection is needed because con now refers to the renamed directory,
                // while the URL names a path that no longer exists.
                FileConnection newDir = (FileConnection) Connector.open(mapsDir, Connector.READ_WRITE);
                if (!newDir.exists())
                {
                    newDir.mkdir();
                }
                newDir.close();
                con.close();

                Thread th = new OldMapCleaner(this);
                // Priority 4 is one below Thread.NORM_PRIORITY, so the deletion yields to normal
                // threads.
                th.setPriority(4);
                th.start();
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * The header count is written as given and not checked against the list, yet totalSize reads
     * exactly that many nodes. The two must match: head A then B with size 2 writes total, 2, A,
     * B.
     */
    public final boolean tryAdd(CacheNode head, long total, int size)
    {
        final String fName = "DataFile.tn";
        FileConnection conn = null;
        DataOutputStream output = null;

        try
        {
            conn = (FileConnection) Connector.open(mapsDir + fName, Connector.READ_WRITE);
            if (!conn.exists())
            {
                conn.create();
            }

            output = conn.openDataOutputStream();
            output.writeLong(total);
            output.writeInt(size);

            CacheNode n = head;
            while (n != null)
            {
                n.write(output);
                n = n.next;
            }
            output.close();
            conn.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            release(conn, null, output);
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the index from DataFile.tn. Every node is put in hash, keyed by itself.
     * direction[0] gets the head and direction[1] the tail, linked through prev and next. It
     * returns the stored total, or -1 if the file is missing or unreadable; a failure partway can
     * leave hash partly filled.
     */
    public final long totalSize(Hashtable hash, CacheNode[] direction)
    {
        long totalSize = 0L;
        final String fName = "DataFile.tn";
        FileConnection conn = null;
        DataInputStream in = null;
        try
        {
            conn = (FileConnection) Connector.open(mapsDir + fName, Connector.READ);
            // Opening a missing file succeeds, so existence is checked before a stream is opened.
            if (!conn.exists())
            {
                conn.close();
                return -1;
            }

            in = conn.openDataInputStream();
            totalSize = in.readLong();
            final int size = in.readInt();
            CacheNode last = null;
            for (int i = 0; i < size; i++)
            {
                final CacheNode node = new CacheNode();
                node.read(in);
                hash.put(node, node);
                // With a count of 0, direction[0] is left untouched and direction[1] becomes null.
                if (i == 0)
                {
                    direction[0] = node;
                }
                else
                {
                    last.next = node;
                    node.prev = last;
                }
                last = node;
            }
            direction[1] = last;

            in.close();
            conn.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            release(conn, in, null);
            return -1L;
        }
        return totalSize;
    }

    /**
     * The stream is closed before its connection, each in its own try, so one failed close does
     * not skip the others. Null arguments are skipped.
     */
    private static void release(FileConnection conn, InputStream in, OutputStream out)
    {
        try { if (in != null) in.close(); } catch (IOException e) { }
        try { if (out != null) out.close(); } catch (IOException e) { }
        try { if (conn != null) conn.close(); } catch (IOException e) { }
    }

    // accessor for the cleaner thread
    static String getRoot(MapFileStore mapFileStore)
    {
        // Returns the directory given to initialize, or null before it has run.
        return mapFileStore.root;
    }
}
