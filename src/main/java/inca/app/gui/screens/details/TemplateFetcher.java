/*
 * Downloads image data for each pending entry of the owning DetailsScreen and then hands the
 * images to the entries' components. run opens each entry's name as a URL through the owner's
 * connection provider, reads the whole body, and stores the decoded image in the entry's target.
 * After the loop it locks the owner's target object, sets the icon of every processed entry from
 * its target, and calls onFetchComplete while it still holds that lock.
 */
package inca.app.gui.screens.details;

import app.core.BaseImage;
import app.core2.HttpConnection2;
import app.core2.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * <p>
 * Title: TemplateFetcher
 * </p>
 * 
 * {@link DetailsScreen} fetching thread. For every entry in {@link DetailsScreen#getPendingEvents()}
 * vector , we get the image data from the entry URL.
 * 
 * @see DetailsScreen
 */
final class TemplateFetcher implements Runnable
{
    /**
     * Our parent screen . 
     */
    
    private final DetailsScreen owner;

    /**
     * Server response object . 
     */
    
    private HttpResponse response;

    /**
     * Connection to server
     */
    
    private HttpConnection2 connection;
    
    /**
     * Constructor . 
     */
    
    TemplateFetcher(final DetailsScreen owner)
    {
        this.owner = owner;
    }
    
    /**
     * Thread main code. We make a request for each entry 
     * we need to display
     */
    
    public final void run()
    {
        this.connection = this.owner.game.getConnectionProvider();
        // The count is read once, so entries added to the pending vector after this point are
        // neither fetched nor updated by this run.
        final int fetchSize = this.owner.getPendingEvents().size();
        
        // For each entry we fetch its image data . 
        
        for (int i=0; i<fetchSize; i++)
        {
            final MenuEntry m = (MenuEntry)this.owner.getPendingEvents().elementAt(i);
            DataInputStream in = null;
            ByteArrayOutputStream byteAcc = null;

            try
            {
                this.response = this.connection.open(m.name, 2, true);
                final int resCode;
                
                // A non-200 status only logs the URL; the entry keeps its previous target and the
                // loop moves on to the next one.
                if ((resCode = this.response.getResponseCode()) != 200)
                {
                    System.out.println("got error from server on url " + m.name);
                }
                else
                {
                    in = new DataInputStream(this.response.openInputStream());
                    int len = (int)this.response.getLength();
                    final byte[] iconData;
                    final BaseImage i2End;
                    
                    // A length of -1 means the server gave no size, so the body is read one byte
                    // at a time into a growing buffer. Otherwise readFully fills exactly len
                    // bytes, or throws EOFException, which the IOException handler catches.
                    if (len != -1)
                    {
                        iconData = new byte[len];
                        in.readFully(iconData);
                    }
                    else
                    {
                        // Unknown length : read until end of stream
                        byteAcc = new ByteArrayOutputStream();
                        
                        while ((len = in.read()) != -1)
                        {
                            byteAcc.write(len);
                        }
                        
                        iconData = byteAcc.toByteArray();
                        byteAcc.close();
                        byteAcc = null;
                    }
                    
                    in.close();
                    in = null;
                    
                    // If decoding returns null, the entry keeps its earlier target.
                    if ((i2End = BaseImage.createImage(iconData, 0, iconData.length)) != null)
                    {
                        m.target = i2End;
                    }
                }
            }
            catch (final IOException iio)
            {
                // Every failure is caught per entry, so one bad URL or corrupt body does not stop
                // the remaining fetches.
                iio.printStackTrace();
            }
            catch (final SecurityException se)
            {
                se.printStackTrace();
            }
            catch (final Throwable any)
            {
                any.printStackTrace();
            }
            finally
            {
                // After a normal read both streams are closed and set to null, so these closes run
                // only when an exception interrupted the read.
                if (in != null)
                {
                   try
                   {
                        in.close();
                   }
                   catch (final IOException e)
                   {
                   }
                }
                if (byteAcc != null)
                {
                   try
                   {
                        byteAcc.close();
                   }
                   catch (final IOException e)
                   {
                   }
                }
            }
         }

         // Finished to fetch , warn the client screen now all is ok . 
        
         final Object target;
         
        // Any code that synchronizes on the same target object cannot run between the icon updates
        // and onFetchComplete.
        synchronized(target = this.owner.getTarget())
        {
            for (int i=0; i<fetchSize; i++)
            {
                final MenuEntry m = (MenuEntry)this.owner.getPendingEvents().elementAt(i);
                // Entries whose fetch failed also get setIcon, with whatever target they held
                // before this run.
                m.component.setIcon(m.target);
            }

            this.owner.onFetchComplete();
        }
     }
}
