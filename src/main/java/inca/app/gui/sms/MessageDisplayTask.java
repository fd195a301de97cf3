package inca.app.gui.sms;

/**
 * Display message intermediate task
 */
final class MessageDisplayTask implements Runnable
{
  private final String text;
  private final LocationSmsSender owner;
  MessageDisplayTask(LocationSmsSender sender, String text)
  {
    owner = sender;
    this.text = text;
  }
  
  public final void run()
  {
    owner.callback.onLoad(text);
  }
}
