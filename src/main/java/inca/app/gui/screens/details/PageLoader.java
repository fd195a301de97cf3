package inca.app.gui.screens.details;

import app.core.BaseImage;
import app.core2.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * WeatherScreen's loading thread. With a url it downloads the screen description and hands it to
 * loadData; without one (images set) it downloads the images the built template names by url and
 * sets them on their components.
 */
final class PageLoader implements Runnable
{
    private final WeatherScreen screen;

    private final boolean images;

    private final String url;

    PageLoader(WeatherScreen screen, boolean images, String url)
    {
        this.screen = screen;
        this.images = images;
        this.url = url;
    }

    public final void run()
    {
        if (!images)
        {
            DataInputStream in = null;
            try
            {
                in = new DataInputStream(open(url));
                screen.loadData(in);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                close(in);
            }
            return;
        }
        Vector entries = WeatherScreen.entriesOf(screen);
        for (int i = 0; i < entries.size(); i++)
        {
            MenuEntry m = (MenuEntry) entries.elementAt(i);
            InputStream in = null;
            try
            {
                in = open(m.name);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1)
                {
                    bytes.write(b);
                }
                byte[] data = bytes.toByteArray();
                BaseImage image = BaseImage.createImage(data, 0, data.length);
                if (image != null)
                {
                    m.component.setIcon(image);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                close(in);
            }
        }
        screen.refresh();
    }

    private InputStream open(String address) throws java.io.IOException
    {
        HttpResponse response = screen.app.getConnectionProvider().open(address, 2, true);
        if (response.getResponseCode() != 200)
        {
            throw new java.io.IOException("HTTP " + response.getResponseCode() + " " + address);
        }
        return response.openInputStream();
    }

    private static void close(InputStream in)
    {
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (java.io.IOException e)
            {
            }
        }
    }
}
