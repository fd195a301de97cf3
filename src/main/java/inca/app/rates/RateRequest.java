/*
 * Fetches parking rate entries for a place and hands them to a RateListener. request or
 * requestByType sets the request type, stores the listener and submits a RateRequestMessage
 * through RequestDispatcher with this object as its ItemListener. handleData decodes a type 40
 * reply into RateEntry objects and notifies the listener. onDone, onMessage and onFlagChanged drop
 * the listener, so any reply handled after them notifies nobody.
 */
package inca.app.rates;

import app.core2.Message;
import app.core2.ItemListener;
import app.place.Place;
import app.network.RequestDispatcher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Class RateRequest 
 * This class requests rate information from the parking server and passes the
 * received rates to a listener.
 */
 
public final class RateRequest implements ItemListener
{
    private static RateRequest instance = null;
    private RateEntry entries[];
    private RateListener listener;
    /**
     * Sent as the mode byte of the message: 1 from request and 4 from requestByType.
     */
    private byte requestType;
    
    public static RateRequest getInstance()
    {
        if(instance == null)
            instance = new RateRequest();
        return instance;
    }

    public RateRequest()
    {
        requestType = 1;
    }
    
    public void requestByType(Place requestPlace, byte _type, RateListener ratesListener)
    {
        requestType = 4;
        send(requestPlace, ratesListener);
    }

    public void request(Place requestPlace, RateListener ratesListener)
    {
        requestType = 1;
        send(requestPlace, ratesListener);
    }

    private void send(Place requestPlace, RateListener ratesListener)
    {
        listener = ratesListener;
        RateRequestMessage message = new RateRequestMessage(requestPlace, requestType);
        RequestDispatcher.getInstance().submit(message, this);
    }

    public void onDone(Message _message)
    {
        listener = null;
    }

    public void onMessage(Message _message, byte errorCode, String errorDescription)
    {
        listener = null;
    }

    public void onFlagChanged(Message _message, boolean isSessionTimedOut)
    {
        listener = null;
    }

    public boolean handleData(Message _message, byte _type, byte _data[])
    {
        switch(_type)
        {
        // Other reply types are ignored but still reported as handled.
        default:
            break;

        case 40: // rate list
            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(_data));
            try
            {
                // The count is a signed byte, so at most 127 entries. A negative count returns
                // without notifying the listener and keeps the previous entries.
                int count = inputStream.readByte();
                if(count < 0)
                    return true;
                entries = new RateEntry[count];
                for(int i = 0; i < count; i++)
                {
                    entries[i] = new RateEntry();
                    // RateEntry.readFrom catches its own IOException, so a short stream leaves
                    // later entries with default fields instead of reaching the catch below, which
                    // only covers the count byte.
                    entries[i].readFrom(inputStream);
                }

                if(listener != null)
                    listener.onRatesLoaded(entries);
            }
            catch(IOException ioexception)
            {
                return true;
            }
            break;
        }
        return true;
    }
}
