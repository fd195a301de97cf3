package inca.app.gui.sms;

import app.place.Place;

/**
 * SMS parse intermediate task
 */
final class SmsParseTask implements Runnable
{
  private final String text;
  private final LocationSmsSender owner;
  private final String sender;
  SmsParseTask(LocationSmsSender owner, String smsText)
  {
    this.owner = owner;
    this.text = smsText;
    this.sender = owner.sourceAddress;
  }
  
  public final void run()
  {
    Place target = new Place();
    // Parsing starts after the first line
    owner.setParsePos(text.indexOf('\n') + 1);
    target.setDetailText(owner.nextToken(text, '\n'));
    target.setFirstDescription(owner.nextToken(text, '\n'));
    // Phone
    target.setPhoneNumber(owner.nextToken(text, '\n'));
    // Secondary phone of point is equal to sender's phone from SMS
    target.setSecondaryPhone(sender);
    // Skip the next line
    owner.nextToken(text, '\n');
    try
    {
      // POI type
      target.category = Byte.parseByte(owner.nextToken(text, ';'));
      // Category 13 carries an additional city id
      if (13 == target.category)
      {
        target.setCityId(Integer.parseInt(owner.nextToken(text, ';')));
      }
      // Latitude
      target.latitude = Integer.parseInt(owner.nextToken(text, ';'));
      // Longitude
      target.longitude = Integer.parseInt(owner.nextToken(text, ';'));
    }
    catch (NumberFormatException e)
    {
      return;
    }
    Place[] targets = new Place[1];
    targets[0] = target;
    owner.callback.onLoadLayers(sender, targets);
  }
}
