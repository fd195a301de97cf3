package inca.app.gui.sms;

import app.core2.SmsChannel;
import javax.wireless.messaging.TextMessage;

/**
 * App SMS Receiver thread which respond to incoming SMS requests
 */
final class SmsListenerThread extends Thread
{
  private int port;
  private SmsChannel connection;
  private final LocationSmsSender owner;
  
  public SmsListenerThread(LocationSmsSender sender)
  {
    super("SmsReceiver");
    owner = sender;
    connection = null;
  }
  
  public final void setPort(int new_port)
  {
    port = new_port;
  }
  
  public final void run()
  {
    try
    {
      connection = owner.getContext().platform.getSmsChannel();
      connection.open(new StringBuffer().append("sms://:").append(port).toString());
      while (owner.isStopped() == false)
      {
        TextMessage msg = connection.receive();
        if (msg != null)
        {
          if (port == 16700)
            owner.onLocationRequest(msg.getPayloadText(), msg.getAddress());
          else
            owner.onIncomingMessage(msg.getPayloadText(), msg.getAddress());
        }
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      close();
    }
  }
  
  public final void close()
  {
    if (connection != null)
    {
      try
      {
        connection.close();
      }
      catch (Throwable ex)
      {
      }
      connection = null;
    }
  }
}
