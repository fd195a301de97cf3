/*
 * Shows traffic events from the traffic service's event model as an expandable widget. While
 * collapsed, it offers a status icon chosen from the first event's type or the service status,
 * plus status text made from the age of that event. Expanding rebuilds a panel that shows either a
 * notice about the service state or the first event's delay with a summary of the events. The
 * details state opens a dialog that lists the events through TrafficEventRenderer. loadProperties
 * must run first, because it sets app, events and the collapse command that every other path uses.
 */
package widgets;

import app.core.Command2;
import a.b.a.b.a_2;
import a.b.a.b.b_2;
import a.b.a.g.c_2;
import app.core.BaseImage;

import common.base.res.ImageCache;
import common.base.res.Strings;
import common.base.res.TimeFormat;
import app.traffic.TrafficEvent;

import inca.app.AppController;
import inca.app.config.Settings;

import lib.ui.core.ActionCommand;
import app.screen.AppScreen;
import lib.ui.core.DetailsDialog;
import lib.ui.core.UiConstants;
import app.screen.Widget;
import lib.ui.core.components.DetailsContainer;
import lib.ui.core.components.ListRendererAdapter;
import app.core.ImageComponent;
import lib.ui.core.components.StyledList;
import app.textfield.TextArea;
import lib.ui.core.graphics.ImageFactory;
import lib.ui.core.text.RichText;

import theme.Styles;

import java.util.Hashtable;
import java.util.Vector;

public class TrafficWidget extends Widget
  implements a_2, b_2
{
  private BaseImage statusIcon;
  /**
   * Set only by onClockTick; updateStatusText subtracts the first event's reportTime from it.
   */
  private int currentTime = -1;

  private boolean shortTimeUnits;
  /**
   * Filled by onExpand only when useCollapseCommand is true, and given back and set to null by
   * onCollapse.
   */
  private Command2 savedDefaultCommand;
  private Command2 savedBackCommand;
  private AppController app;
  private ActionCommand collapseCommand;
  /**
   * Also chooses the collapse command label: string 231 when true, 23 when false.
   */
  private boolean useCollapseCommand;
  private c_2 events;
  private String statusText;
  private BaseImage icon;
  private BaseImage disabledIcon;
  private String title;

  public final boolean loadProperties(Object context, Hashtable paremetersDict)
  {
    // When traffic is disabled, it returns before any field is set.
    if (!Settings.trafficEnabled) {
      return false;
    }
    this.useCollapseCommand = Settings.collapseCommandEnabled;

    this.title = Strings.get(99);
    this.icon = loadImage("/i/widgets/traffic/traffic_cicon.png", true);
    this.disabledIcon = loadImage("/i/widgets/traffic/traffic_cicon_dis.png", true);

    this.shortTimeUnits = Settings.useShortTimeUnits();

    this.app = ((AppController)context);

    this.collapseCommand = new ActionCommand(Strings.get(this.useCollapseCommand ? 231 : 23));
    this.collapseCommand.addActionListener(this);

    this.events = this.app.services.trafficService.eventStore.getModel();
    this.events.a(this);

    r(true);

    updateStatusIcon();

    setTextFont(RichText.fontFor("size=exsmall,style=rich"));

    return true;
  }

  /**
   * When events.f() is 0, or the difference is zero or negative, the status text becomes null. For
   * example, currentTime 130 and a first-event reportTime of 100 give 30, which is formatted as a
   * bold value followed by its unit.
   */
  private void updateStatusText()
  {
    int deltaMinutes = 0;
    if (this.events.f() > 0) {
      deltaMinutes = this.currentTime - ((TrafficEvent)this.events.a(0)).reportTime;
    }

    if (deltaMinutes <= 0)
      this.statusText = null;
    else
      this.statusText = RichText.toRichText(new StringBuffer().append("<b>").append(TimeFormat.formatValue(this.shortTimeUnits, deltaMinutes, (byte)0, '\0', false)).append("</b>").append(TimeFormat.formatUnit(this.shortTimeUnits, deltaMinutes, (byte)1)).toString());
  }

  /**
   * When useCollapseCommand is true, the screen's default command is swapped for the collapse
   * command and its back command is removed; both are saved for onCollapse.
   */
  public final void onExpand()
  {
    if (this.useCollapseCommand)
    {
      AppScreen appScreen = (AppScreen)this.screen;

      this.savedDefaultCommand = appScreen.b_18();
      appScreen.c(this.collapseCommand);

      this.savedBackCommand = appScreen.a_42();
      appScreen.b((Command2)null);
    }

    // The old components and background image are cleared first, so buildContent never adds to an
    // earlier layout.
    clearContent();

    buildContent();

    this.screen.p(this);
    i_4();
  }

  private void buildContent()
  {
    // The fourth argument is 30% of widgetBar.h(), rounded down by integer division; for example,
    // 50 gives 15.
    BaseImage widgetImg = ImageFactory.createGradient(10, widgetBar.h(), c_6().a(), widgetBar.h() * 30 / 100, 219, 0);
    c_6().a(widgetImg);
    c_6().a((byte)4);

    // The notice depends on the service status: 5 or 2 give string 599, 4 gives 108, 3 gives 109,
    // and any other status gives 107.
    if (this.events.f() == 0) {
      byte trafficStatus = this.app.services.trafficService.status;

      int trafficNtfyTitleStr = 107;
      switch (trafficStatus)
      {
      case 5:
      case 2:
        trafficNtfyTitleStr = 599;
        break;
      case 4:
        trafficNtfyTitleStr = 108;
        break;
      case 3:
        trafficNtfyTitleStr = 109;
        break;
      case 0:
      case 1:
      default:
        trafficNtfyTitleStr = 107;
      }

      this.a(new a.b.a.d.c_2());

      // Statuses 0 and 1 select the no_reports image and all other statuses select no_service, the
      // same rule that updateStatusIcon uses.
      boolean grayIcon = (trafficStatus == 1) || (trafficStatus == 0);

      String trafficNtfyIconStr = grayIcon ? "/i/traffic/no_reports.png" : "/i/traffic/no_service.png";

      ImageComponent trafficNtfyIcon = new ImageComponent(ImageCache.load(trafficNtfyIconStr, false));
      trafficNtfyIcon.a_13().c(0);
      this.a("West", trafficNtfyIcon);

      TextArea trafficNtfyTitle = new TextArea();
      Styles.apply("TrafficNtfyTitle", trafficNtfyTitle);
      trafficNtfyTitle.m(6);
      trafficNtfyTitle.n(2);
      trafficNtfyTitle.c(true);
      trafficNtfyTitle.b(Strings.get(trafficNtfyTitleStr));

      this.a("Center", trafficNtfyTitle);
    }
    else {
      ImageComponent trafficNtfyTitle;
      // A value of 1 uses the single-event string 200; any other value is put into string 199 in
      // place of <num events>.
      if (this.events.f() == 1)
        trafficNtfyTitle = new ImageComponent(Strings.get(200));
      else {
        trafficNtfyTitle = new ImageComponent(Strings.format(199, "<num events>", String.valueOf(this.events.f())));
      }
      Styles.apply("TrafficNtfyTitle", trafficNtfyTitle);

      String delayTimeStr = "";
      int delayTime;
      // Uses the first event's routeDelay, whereas the renderer uses delay. delayTimeStr briefly
      // holds the "0" pad before the full text overwrites it, so 125 gives "2:05".
      if ((delayTime = ((TrafficEvent)this.events.a(0)).routeDelay) >= 60) {
        if (delayTime % 60 < 10)
          delayTimeStr = "0";
        delayTimeStr = Strings.format(202, "<delay>", new StringBuffer().append(delayTime / 60).append(":").append(delayTimeStr).append(delayTime % 60).append(' ').append(Strings.get(255)).toString());
      } else if (delayTime > 0) {
        delayTimeStr = Strings.format(202, "<delay>", new StringBuffer().append(String.valueOf(delayTime)).append(' ').append(Strings.get(254)).toString());
      } else {
        delayTimeStr = Strings.get(581);
      }
      ImageComponent trafficNtfySubTitle = new ImageComponent(delayTimeStr);
      Styles.apply("TrafficNtfySubTitle", trafficNtfySubTitle);

      this.a(new a.b.a.d.c_2());

      a.b.a.a_2 panel = new a.b.a.a_2(new a.b.a.d.d_2(4));

      a.b.a.a_2 innerPanel = new a.b.a.a_2(new a.b.a.d.a_2(2));
      innerPanel.a_14(trafficNtfyTitle);
      innerPanel.a_14(trafficNtfySubTitle);

      BaseImage trafficNtfyIconImg = ImageCache.load(TrafficEvent.getIconPath(((TrafficEvent)this.events.a(0)).type), false);
      ImageComponent trafficNtfyIcon = new ImageComponent(trafficNtfyIconImg);
      Styles.apply("TrafficNtfyIcon", trafficNtfyIcon);

      panel.a_14(trafficNtfyIcon);
      panel.a_14(innerPanel);

      panel.b_8().b(0, 4);

      String trafficNtfyActionStr = RichText.toRichText(Strings.get(201));
      a.b.a.e_2 trafficNtfyAction = new ImageComponent(trafficNtfyActionStr);
      Styles.apply("TrafficNtfyAction", trafficNtfyAction);
      trafficNtfyAction.m(4);
      trafficNtfyAction.c(false);
      trafficNtfyAction.b(true);

      this.a("Center", panel);
      this.a("South", trafficNtfyAction);
    }

    x();
  }

  /**
   * Removes the background image set by buildContent along with the content.
   */
  private void clearContent() {
    h_5();

    c_6().a((BaseImage)null);
  }

  /**
   * Each saved command is restored only if it is non-null and then cleared, so a second collapse,
   * or a collapse after an expand without the collapse command, changes nothing.
   */
  public final void onCollapse() {
    AppScreen appScreen = (AppScreen)this.screen;

    if (this.savedDefaultCommand != null) {
      appScreen.c(this.savedDefaultCommand);
      this.savedDefaultCommand = null;
    }
    if (this.savedBackCommand != null) {
      appScreen.b(this.savedBackCommand);
      this.savedBackCommand = null;
    }

    clearContent();
  }

  public final void k_3()
  {
    super.k_3();
    this.events.b(this);
  }

  public final boolean isExpandable()
  {
    return true;
  }
  /**
   * The dialog opens only in STATE_DETAILS and only when events.f() is not 0.
   */
  public final void onStateChanged(int state) {
    if (state == UiConstants.STATE_DETAILS) {
      TrafficWidget trafficWidget = this;

      if (trafficWidget.events.f() != 0) {
        trafficWidget.events.a_3(0);

        StyledList trafficDetailsList;
        (trafficDetailsList = new StyledList(trafficWidget.events)).m(10);
        trafficDetailsList.b(true);
        Styles.apply("TrafficDetailsList", trafficDetailsList);

        trafficDetailsList.m(false);
        trafficDetailsList.o(0);
        // The adapter and the list share the same events model, and every row is built by
        // TrafficEventRenderer.
        trafficDetailsList.a(new ListRendererAdapter(trafficWidget.events, new TrafficEventRenderer()));

        a.b.a.a_2 scrollPanel = new a.b.a.a_2(new a.b.a.d.c_2());
        Styles.apply("TrafficDetailsListContainer", scrollPanel);
        scrollPanel.e(false);
        scrollPanel.a("Center", trafficDetailsList);

        a.b.a.a_2 borderPanel = new DetailsContainer();
        borderPanel.a("Center", scrollPanel);

        DetailsDialog dialog = new DetailsDialog(777, trafficWidget.screen);
        dialog.a((a_2)dialog);
        dialog.b_8().c(0);
        dialog.c(UiConstants.DIALOG_MODE);
        dialog.b_13().b_8().a(0, 0, 0, 0);
        dialog.b_13().e(false);
        dialog.a(new a.b.a.d.c_2());
        dialog.a("Center", borderPanel);

        dialog.a_();
      }
    }
  }

  public final boolean isDisplayable()
  {
    this.screen.p(this);
    return super.isDisplayable();
  }

  public final a.b.a.i.a_2 a_20()
  {
    return new a.b.a.i.a_2(a.b.a.k.a().b_5(), super.a_20().b());
  }

  /**
   * Refreshes the icon, the content and the status text on every call; i_4 runs only when type is
   * 0 or 1.
   */
  public final void b(int type, int state) {
    updateStatusIcon();
    clearContent();
    buildContent();
    updateStatusText();

    if ((type == 1) || (type == 0))
      i_4();
  }

  /**
   * With no events, the icon follows the service status. Otherwise the first event's type chooses
   * it: 1 accident, 5 traffic_high, 6 traffic_low, 2 closed, 4 construction, and 3 or any other
   * value general.
   */
  private void updateStatusIcon()
  {
    String widgetIconStr;
    if (this.events.f() == 0) {
      byte trafficStatus = this.app.services.trafficService.status;

      boolean grayIcon = (trafficStatus == 1) || (trafficStatus == 0);

      widgetIconStr = grayIcon ? "/i/widgets/traffic/cicon_no_reports.png" : "/i/widgets/traffic/cicon_no_service.png";
    }
    else {
      switch (((TrafficEvent)this.events.a(0)).type)
      {
      case 1:
        widgetIconStr = "/i/widgets/traffic/cicon_accident.png";
        break;
      case 5:
        widgetIconStr = "/i/widgets/traffic/cicon_traffic_high.png";
        break;
      case 6:
        widgetIconStr = "/i/widgets/traffic/cicon_traffic_low.png";
        break;
      case 2:
        widgetIconStr = "/i/widgets/traffic/cicon_closed.png";
        break;
      case 4:
        widgetIconStr = "/i/widgets/traffic/cicon_construction.png";
        break;
      case 3:
      default:
        widgetIconStr = "/i/widgets/traffic/cicon_general.png";
      }

    }

    this.statusIcon = ImageCache.load(widgetIconStr, false);
  }

  /**
   * Updates only the stored time and the status text; the expanded content is not rebuilt.
   */
  public final void onClockTick() {
    int serverTime = this.app.services.clock.getTime();

    this.currentTime = serverTime;
    updateStatusText();
  }

  /**
   * Only the collapse command is handled here; every other event passes through untouched.
   */
  public final void a(a.b.a.b.c_2 event)
  {
    if (event.a_4() == this.collapseCommand) {
      collapse();
      event.a_5();
    }
  }

  /**
   * The status icon is drawn only when greyscaleStatus is true, at the origin of the given bounds.
   */
  public final void paintOverlay(a.b.a.u widget, boolean greyscaleStatus, a.b.a.i.b_2 bounds)
  {
    if (greyscaleStatus)
      widget.a(this.statusIcon, bounds.a(), bounds.b());
  }

  public final String componentName()
  {
    return this.title;
  }

  public final BaseImage getNormalImage()
  {
    return this.icon;
  }

  public final BaseImage getSelectedImage()
  {
    return this.disabledIcon;
  }

  public final int getAnchor()
  {
    return 32;
  }

  public final Vector getItems()
  {
    return null;
  }

  public final String getStatusText()
  {
    return this.statusText;
  }
}
