package inca.app.gui.sms;

import app.core2.SmsChannel;
import app.core2.SmsMessage;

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
        SmsMessage msg = connection.receive();
        if (msg != null)
        {
          owner.sourceAddress = msg.getSender();
          if (port == 16700)
            owner.requestLocation(msg.getText());
          else
            owner.dispatchIncoming(msg.getText());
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
