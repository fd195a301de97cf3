/*
 * Builds one list cell per TrafficEvent. The top row holds the event icon beside a two-line block
 * with the type name and the delay, and below it a position label such as "(3/8)"; under that sits
 * a text area with the description. TrafficWidget uses this renderer for its details list.
 */
package widgets;

import app.core.aa;
import app.core.c_2;
import a.b.a.g.a_2;

import common.base.res.ImageCache;
import common.base.res.Strings;
import app.traffic.TrafficEvent;

import app.core.ImageComponent;
import app.textfield.TextArea;

import theme.Styles;

public class TrafficEventRenderer
  implements a_2
{
  /**
   * item must be a TrafficEvent. index starts at zero but is shown starting at one.
   */
  public final c_2 a(aa table, Object item, int index, boolean selected)
  {
    TrafficEvent event = (TrafficEvent)item;

    a.b.a.a_2 cellContainer = new a.b.a.a_2();
    Styles.apply("TrafficDetailsCellContainer", cellContainer);
    cellContainer.a(new a.b.a.d.c_2());

    ImageComponent iconLabel = new ImageComponent(ImageCache.get(TrafficEvent.getIconPath(event.type)));
    Styles.apply("TrafficDetailsCellIcon", iconLabel);

    String trafficNtfyTitleStrTmp = TrafficEvent.getTypeName(event.type);
    ImageComponent infoTypeStr = new ImageComponent(trafficNtfyTitleStrTmp);
    Styles.apply("TrafficDetailsCellTitle", infoTypeStr);

    int delayTime;
    String delayLabelStr;
    // For 60 or more the delay is shown as hours and minutes with unit 255, for example 75 gives
    // "1:15" and 65 gives "1:05". Values from 1 to 59 are shown as plain numbers with unit 254,
    // and zero or a negative value uses string 581.
    if ((delayTime = event.delay) >= 60)	{
    	String fillerStr = "";
	if (delayTime % 60 < 10)
          fillerStr = "0";
  	delayLabelStr = Strings.format(202, "<delay>", new StringBuffer().append(delayTime / 60).append(":").append(fillerStr).append(delayTime % 60).append(' ').append(Strings.get(255)).toString());
    }
    else if (delayTime > 0) {
        delayLabelStr = Strings.format(202, "<delay>", new StringBuffer().append(String.valueOf(delayTime)).append(' ').append(Strings.get(254)).toString());
    }
    else {
        delayLabelStr = Strings.get(581);
    }
    ImageComponent delayMinutesStr = new ImageComponent(delayLabelStr);
    Styles.apply("TrafficDetailsCellSubTitle", delayMinutesStr);

    // For index 4 this shows "(5/N)", where N comes from the table argument.
    a.b.a.e_2 widgetTitle = new ImageComponent(new StringBuffer().append("(").append(index + 1).append("/").append(table.a_14()).append(")").toString());
    Styles.apply("TrafficDetailsCellDesc", widgetTitle);
    widgetTitle.m(4);

    TextArea strDesc = new TextArea(event.description);
    Styles.apply("TrafficDetailsCellDesc", strDesc);

    strDesc.b(false);
    strDesc.n(2);

    strDesc.c(true);
    strDesc.p(false);

    a.b.a.a_2 northContainer = new a.b.a.a_2();
    northContainer.a_13().a(0, 0, 0, 0);
    northContainer.a_13().b(0, 0, 0, 0);
    northContainer.a(new a.b.a.d.a_2(2));
    northContainer.a_14(infoTypeStr);
    northContainer.a_14(delayMinutesStr);

    a.b.a.a_2 innerNorthContainer;
    (innerNorthContainer = new a.b.a.a_2(new a.b.a.d.c_2())).a("West", iconLabel);
    // The icon goes West, the title and delay block goes Center, and the position label goes South
    // of the top row.
    innerNorthContainer.a("Center", northContainer);
    innerNorthContainer.a("South", widgetTitle);

    cellContainer.a("North", innerNorthContainer);
    cellContainer.a("Center", strDesc);

    if (table.h() > cellContainer.j())
      cellContainer.f(table.h());

    return cellContainer;
  }

  public final c_2 a(aa table)
  {
    return null;
  }
}
