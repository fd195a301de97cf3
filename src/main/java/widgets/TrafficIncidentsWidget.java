/*
 * A widget with no name, images, items or status text that passes a new c_2 to the screen's
 * command listener. When Settings.notifyOnClose is true, this happens when a widget closes; when
 * it is false, it happens when a widget opens.
 */
package widgets;

import a.b.a.b.c_2;
import app.core.BaseImage;

import inca.app.config.Settings;

import app.screen.Widget;
import lib.ui.core.events.WidgetListener;

import java.util.Hashtable;
import java.util.Vector;

public class TrafficIncidentsWidget extends Widget
  implements WidgetListener {
	
  public final void onWidgetClosed(Widget widget)
  {
    if (Settings.notifyOnClose) {
      c_2 com = new c_2(null);

      this.screen.getCommandListener().a(com);
    }
  }

  public final void onWidgetFocused(Widget widget)
  {
  }

  public final void onWidgetOpened(Widget widget) {
    if (!Settings.notifyOnClose) {
      c_2 com = new c_2(null);

      this.screen.getCommandListener().a(com);
    }
  }

  public final String componentName()
  {
    return null;
  }

  public final BaseImage getNormalImage()
  {
    return null;
  }

  public final BaseImage getSelectedImage()
  {
    return null;
  }

  public final int getAnchor()
  {
    return -1;
  }

  public final Vector getItems()
  {
    return null;
  }

  public final String getStatusText()
  {
    return null;
  }

  /**
   * Always returns false and ignores both arguments.
   */
  public final boolean loadProperties(Object context, Hashtable paremetersDict)
  {
    return false;
  }
}
