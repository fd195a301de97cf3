/*
 * Wraps a MIDP HttpConnection behind HttpResponse. The constructor opens the URL with an access
 * mode from a small code, and each method passes straight through to the connection, cast to the
 * matching interface for streams, close and length. A separate static helper loads a selection
 * resource into a Component from ResourceConfig.
 */
package app.net;

import app.core.Component;
import app.core.resource.Resource;
import app.core.config.ResourceConfig;
import app.core2.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class HttpLink implements HttpResponse
{
    private HttpConnection connection;

    public HttpLink( String url, int mode, boolean createFlag ) throws IOException
    {
        this.connection = null;

        // Codes 1, 2 and 3 map to READ, READ_WRITE and WRITE; any other code passes -1 unchanged
        // to Connector.open.
        int access_mode = -1;

        switch ( mode )
        {
            case 1:
                access_mode = Connector.READ;
                break;
            case 2:
                access_mode = Connector.READ_WRITE;
                break;
            case 3:
                access_mode = Connector.WRITE;
                break;
            default:
                break;
        }

        this.connection = (HttpConnection)Connector.open( url.toString(), access_mode, createFlag );
    }

    public final void setMethod( String method ) throws IOException
    {
        this.connection.setRequestMethod( method );
    }

    public final void close() throws IOException
    {
        ( (Connection)this.connection ).close();
    }

    public final int getResponseCode() throws IOException
    {
        return this.connection.getResponseCode();
    }

    /**
     * Reads the request property set through setHeader, not a response header.
     */
    public final String getHeader( String key )
    {
        return this.connection.getRequestProperty( key );
    }

    public final void setHeader( String key, String value ) throws IOException
    {
        this.connection.setRequestProperty( key, value );
    }

    public final InputStream openInputStream() throws IOException
    {
        return ( (InputConnection)this.connection ).openInputStream();
    }

    public final OutputStream openOutputStream() throws IOException
    {
        return ( (OutputConnection)this.connection ).openOutputStream();
    }

    /**
     * ContentConnection reports -1 when the length is not known.
     */
    public final long getLength() throws IOException
    {
        return ( (ContentConnection)this.connection ).getLength();
    }

    /**
     * Leaves connection null, so every instance method needs the URL constructor.
     */
    public HttpLink()
    {
    }

    /**
     * The base is always the resource at selectionPath. The selected value comes from getSelection
     * only when an entry named selectionPath + ".sel#" exists. For "menu", it checks "menu.sel#",
     * and falls back to the base resource when that entry is absent.
     */
    public static void loadSelection( String selectionPath, Component target )
    {
        Resource selectionRs = ResourceConfig.getInstance().get( selectionPath );
        target.setBase( selectionRs );
        Resource loadedRs = selectionRs;

        String firstResItem = selectionPath + ".sel#";
        if ( ResourceConfig.getInstance().exists( firstResItem ) )
            loadedRs = ResourceConfig.getInstance().getSelection( selectionPath );

        target.setSelected( loadedRs );
    }
}
