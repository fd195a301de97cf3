package inca.app.gui.sms;

import app.core2.SmsChannel;

import java.util.Enumeration;

/**
 * Thread that sends the message to every phone number of the owner
 */
final class SmsSendThread extends Thread
{
  private final boolean withPort;
  private final String message;
  private final LocationSmsSender owner;
  
  SmsSendThread(LocationSmsSender sender, String name, boolean withPort, String message)
  {
    super(name);
    this.owner = sender;
    this.withPort = withPort;
    this.message = message;
  }
  
  public final void run()
  {
    SmsChannel sms = owner.getContext().platform.getSmsChannel();
    try
    {
      Enumeration dest = owner.phoneNumbers.elements();
      while (dest.hasMoreElements())
      {
        String number = (String) dest.nextElement();
        String url;
        if (withPort)
          url = new StringBuffer().append("sms://").append(number).toString();
        else
          url = new StringBuffer().append("sms://").append(number).append(":").append(
              16700).toString();
        try
        {
          sms.open(url);
          sms.send(url, message);
        }
        finally
        {
          sms.close();
        }
        owner.finishSend(null, withPort);
      }
    }
    catch (Exception cnce)
    {
      owner.finishSend(cnce, withPort);
    }
  }
}
