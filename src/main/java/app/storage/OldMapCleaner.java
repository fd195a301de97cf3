/*
 * Background thread that deletes the directories isReady renamed. It lists root, and for every
 * entry whose name contains "maps.old_" it deletes each file inside and then the directory itself.
 * It then reports task 12345678 as complete through TaskRunner. Any exception silently ends the
 * run, leaving the remaining directories in place.
 */
package app.storage;

import app.ui.TaskRunner;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class OldMapCleaner extends Thread
{
    private final MapFileStore owner;

    public OldMapCleaner(MapFileStore mapFileStore)
    {
        owner = mapFileStore;
    }

    public final void run()
    {
        FileConnection dir = null;
        try
        {
            dir = (FileConnection) Connector.open(MapFileStore.getRoot(owner), Connector.READ_WRITE);
            Enumeration oldDirs = dir.list();
            if (oldDirs != null)
            {
                while (oldDirs.hasMoreElements())
                {
                    final String od = (String) oldDirs.nextElement();
                    // This is a substring match, so any entry containing the text counts, not only
                    // a prefix.
                    if (od.indexOf("maps.old_") != -1)
                    {
                        FileConnection oldDir = (FileConnection) Connector.open(MapFileStore.getRoot(owner) + od, Connector.READ_WRITE);
                        if (oldDir != null)
                        {
                            try
                            {
                            // Directory entries from list end in a slash, which is why od + fName
                            // at the next open forms a valid path. Only files one level deep are
                            // removed, and a directory must be empty before delete succeeds.
                            Enumeration cachedFiles = oldDir.list();
                            while (cachedFiles.hasMoreElements())
                            {
                                final String fName = (String) cachedFiles.nextElement();
                                FileConnection file = (FileConnection) Connector.open(MapFileStore.getRoot(owner) + od + fName, Connector.READ_WRITE);
                                file.delete();
                                file.close();
                            }
                            oldDir.delete();
                            }
                            finally
                            {
                                // oldDir is closed even when a delete throws, but the exception
                                // still reaches the outer catch and stops the loop.
                                oldDir.close();
                            }
                        }
                    }
                }
            }

            dir.close();
            // This is reached only if every matching directory was emptied and deleted without an
            // exception.
            TaskRunner.completeTask(12345678);
        }
        catch (Exception e)
        {
        }
        finally
        {
            // This runs after the close above too; closing a connection that is already closed has
            // no effect.
            if (dir != null)
            {
                try
                {
                    dir.close();
                }
                catch (Exception ignored)
                {
                }
            }
        }
    }
}
