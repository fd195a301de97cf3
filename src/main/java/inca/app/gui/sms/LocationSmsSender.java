package inca.app.gui.sms;

import app.screen.DialogContainer;

import app.map.util.ServerParams;
import app.map.util.StringPool;

import app.core2.ItemListener;
import app.core2.Message;
import app.core2.MessageListener;

import inca.app.MainApp;
import inca.app.protocol.GuidanceRecord;
import inca.app.protocol.NotifyRecord;
import inca.app.resource.ResourceManager;
import inca.app.settings.AppSettings;
import inca.track.ResourceListener;

import app.place.Place;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class LocationSmsSender implements ItemListener, MessageListener
{
  // Phone numbers to send SMSs to
  Vector phoneNumbers;
  
  // Address of the sender of the last received SMS
  String sourceAddress = null;

  private boolean stopped = false;

  private boolean busy = false;

  private int parsePos;

  private int parseEnd;

  private SmsListenerThread receiverMain;

  private SmsListenerThread receiverSecondary;

  /**
   * Listener for received locations and messages.
   */
  public ResourceListener callback = null;

  private MainApp context;

  public static int lastStatus = 0;

  /**
   * Constructor. Initializes sender for sending SMS requests with selected locations
   */
  public LocationSmsSender(MainApp context)
  {
    this.context = context;
  }

  public final void send(Place source, Vector phoneNumbers, String text)
  {
    synchronized (AppSettings.syncLock) {
        AppSettings.showPoiLabels = true;
        AppSettings.settingsDirty = true;        
    }
    
    // Send SMS with request message with list of locations
    this.phoneNumbers = phoneNumbers;
    NotifyRecord request = new NotifyRecord();
    request.route = source;
    request.name = text;
    MainApp.getPlatform().submit(request, this);
  }

  /**
   * Send SMS with message to specified phone number.
   * @param number phone number to send SMS to
   * @param text contents of SMS message
   */
  public final void sendTo(String number, String text)
  {
    phoneNumbers = new Vector();
    phoneNumbers.addElement(number);
    startSending(text, true);
  }

  /**
   * Shows the text and sends it to the number only when the user confirms (OK); Cancel drops it.
   * The dialog closes itself before it hands the command on.
   */
  public final void sendWithDialog(final String number, final String text)
  {
    final DialogContainer dialog = new DialogContainer(text,
        new app.core.Command2(StringPool.getString(3), 1), new app.core.Command2(StringPool.getString(25), 2));
    dialog.setListener(new app.core.event.CommandListener2() {
      public void onAction(app.core.event.ActionEvent event)
      {
        if (event.getCommand().getType() == 1)
          sendTo(number, text);
        event.consume();
      }
    });
    dialog.onRefresh();
  }

  private void startSending(String text, boolean notifyUser)
  {
    if (phoneNumbers == null || phoneNumbers.isEmpty())
      return;
    new SmsSendThread(this, "sendSMS", notifyUser, text).start();
  }

  /**
   * Starts the SMS listeners for incoming requests.
   */
  public final void startListening()
  {
    stopped = false;
    receiverMain = new SmsListenerThread(this);
    receiverMain.setPort(16700);
    receiverMain.start();
    receiverSecondary = new SmsListenerThread(this);
    receiverSecondary.setPort(16792);
    receiverSecondary.start();
  }

  /**
   * Stops the SMS listeners for incoming requests.
   */
  public final void stopListening()
  {
    stopped = true;
    receiverMain.close();
    receiverSecondary.close();
  }

  /**
   * Request location data using SMS protocol.
   * @param smsText request received as SMS
   */
  public final void requestLocation(String smsText)
  {
    stripSenderPrefix();
    
    // Extract the id value that follows "id="
    int begins = smsText.indexOf("id=");
    if (begins < 0)
      return;
    begins += 3;
    int equals = begins;
    String numbers = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz,.";
    
    while (equals < smsText.length() && numbers.indexOf(smsText.charAt(equals)) >= 0)
      equals++;
    
    String id = smsText.substring(begins, equals);

    // Processing request
    GuidanceRecord command = new GuidanceRecord();
    command.laneTypes[0] = 7;
    command.laneIds[0] = lastStatus;
    command.laneCount = 1;
    command.laneNote = id;
    context.getDataRequestHandler().request(command, this, false);
  }

  private void stripSenderPrefix()
  {
    // Strip the "sms://" prefix and any ":<port>" suffix from the sender address
    sourceAddress = sourceAddress.substring(6);
    int begins = sourceAddress.indexOf(':');
    if (begins >= 0)
      sourceAddress = sourceAddress.substring(0, begins);
  }

  private void handleIncoming(String smsText)
  {
    try
    {
      stripSenderPrefix();
      // version
      String ver = smsText.substring(smsText.lastIndexOf(';') + 1);
      byte version = Byte.parseByte(ver);

      // parsing SMS
      if (version <= 2)
        MainApp.runOnUiAsync(new SmsParseTask(this, smsText));
    }
    catch (Exception e)
    {
      return;
    }
  }

  public final void onLocationRequest(String smsText, String source)
  {
    synchronized (this)
    {
      sourceAddress = source;
      requestLocation(smsText);
    }
  }

  public final void onIncomingMessage(String smsText, String source)
  {
    synchronized (this)
    {
      sourceAddress = source;
      handleIncoming(smsText);
    }
  }

  public final void onDone(Message event)
  {
  }

  public final void onSent(Message event)
  {
    if (event.getType() == 15)
    {
      GuidanceRecord status = (GuidanceRecord) event;
      lastStatus = status.laneIds[0];
      if (status.alternateRoutes != null
          && (status.alternateRoutes.length > 0))
      {
        Place[] routes = new Place[status.alternateRoutes.length];
        for (int i = 0; i < status.alternateRoutes.length; i++)
        {
          routes[i] = status.alternateRoutes[i];
          routes[i].setSecondaryPhone(sourceAddress);
          if (context.stopRequested)
            routes[i].enableSms();
        }
        callback.onLoadLayers(sourceAddress, routes);
      }
    }
  }

  public final void onMessage(Message event, byte errorCode, String errorMessage)
  {
    if (phoneNumbers.size() > 1)
      DialogContainer.createSimple(StringPool.getString(291), false);
    else
      DialogContainer.createSimple(StringPool.getStringReplaced(292,
          "<contact>", (String) phoneNumbers.elementAt(0)), false);
    
    StringBuffer msg = new StringBuffer();
    msg.append("LocationSMS: network error occured while sending locaion (").append(errorCode)
        .append("): ").append(errorMessage);
    msg.toString();
  }

  public final void onFlagChanged(Message event, boolean success)
  {
  }
  
  public final boolean handleData(Message event, byte port, byte[] data)
  {
    switch (port)
    {
      case 37:
        // Read the message from data stream
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
          // Get the message
          startSending(dis.readUTF(), false);
        }
        catch (IOException e)
        {
          // If we can not get the message then ignore it
        }
        break;
    }
    return true;
  }
  
  public final void onReply(Message event, String text)
  {
  }

  MainApp getContext()
  {
    return context;
  }

  boolean isStopped()
  {
    return stopped;
  }

  void dispatchIncoming(String smsText)
  {
    handleIncoming(smsText);
  }

  void setParsePos(int pos)
  {
    parsePos = pos;
  }

  /**
   * Returns the text from the current parse position up to the delimiter
   * (or the end of the text) and moves the parse position past it.
   */
  String nextToken(String text, char delimiter)
  {
    String token = "";
    parseEnd = text.indexOf(delimiter, parsePos);
    if (parseEnd == -1)
      parseEnd = text.length();
    if (parseEnd > parsePos)
      token = text.substring(parsePos, parseEnd);
    parsePos = parseEnd + 1;
    return token;
  }

  /**
   * Called by the send thread after a message was sent or when sending failed.
   */
  void finishSend(Exception error, boolean plainSms)
  {
    synchronized (AppSettings.syncLock) {
        AppSettings.showPoiLabels = false;
        AppSettings.settingsDirty = true;
    }
    String text = null;
    if (plainSms)
    {
      if (error != null)
      {
        if (ServerParams.hasParam((short) 16))
          AppSettings.smsEnabled = false;
        if (ResourceManager.getInstance().getSettings().getBoolean("USE_PRIVACY")
            && ServerParams.hasParam((short) 8))
        {
          text = StringPool.getString(294);
          AppSettings.privacyNoticeShown = true;
        }
      }
    }
    else if (error == null && !plainSms)
    {
      text = StringPool.getString(289);
      context.onSmsSent();
    }
    else if (error instanceof SecurityException)
    {
      text = StringPool.getString(290);
    }
    else if (error instanceof IllegalArgumentException)
    {
      text = StringPool.getString(357);
    }
    else
    {
      text = StringPool.getString(291);
    }
    if (text != null)
      MainApp.runOnUiAsync(new MessageDisplayTask(this, text));
    busy = false;
  }
}
