/*
 * Header balloon that shows a place's tip, address and distance labels, with an optional pin
 * image, and fades in after a short delay. setBalloonVisible(true) empties every panel and
 * rebuilds the nesting labelRow, contentPanel, balloonPanel, this container, styling each part
 * through HttpLink.loadSelection, then schedules timer token 1; onTimer calls fade(true), which
 * shows the panels and starts the address ticker. Pin sizes are static fields shared by all
 * instances and recomputed by every constructor. The non-floating branches place the balloon above
 * the point set by setPosition and paint a pin highlight and shadow there.
 */
package inca.app.gui.screens.cells;

import app.core2.KeyFilter;
import app.core2.TimerThread;
import app.core2.TimerToken;
import app.map.model.PinHighlight;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import app.net.HttpLink;
import app.textfield.AnimatedItem;
import app.core.BaseImage;
import app.core.Border;
import app.core.Canvas2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.Display2;
import app.core.config.ResourceConfig;
import app.core.geom.Size;
import app.core.resource.Resource;
import app.core.layout.FlowLayout;

public final class LocationBalloon extends ComponentContainer
  implements KeyFilter
{
  /**
   * Read once from the resource config key "PinOverlapH" when the class loads.
   */
  private static final int pinOverlapHeight;
  /**
   * These stay -1 until the first constructor runs.
   */
  private static int pinHighlightSize = -1;
  private static int maxBalloonWidth = -1;
  private static int pinHalfSize = -1;
  private static int pinBottomOffset = -1;
  /**
   * Type 81 builds labelTip; any other type builds tipLabel and pinPanel. setBalloonVisible lays
   * out content only for types 80 and 81.
   */
  public byte locationType = -1;
  private boolean floating = true;
  /**
   * At 1 paintBackground skips the pin; at 0 a non-floating balloon is shown at once instead of
   * waiting for the fade.
   */
  private byte state = -1;
  private AnimatedItem labelTip = null;
  private AnimatedItem labelAddress = null;
  private AnimatedItem labelDistance = null;
  private AnimatedItem tipLabel = null;
  private AnimatedItem pinPanel = null;
  private PinHighlight pinIcon = null;
  private ComponentContainer balloonPanel = null;

  private static BaseImage shadowImage = null;
  /**
   * Pin anchor point given to setPosition, used both for placement and for painting the pin.
   */
  private int posX = 0;
  private int posY = 0;
  private ComponentContainer labelRow = null;
  private ComponentContainer contentPanel = null;

  /**
   * Example: a 240-pixel screen with margins 4 and 4 in the "LocationBalloonDouble" style gives
   * 232; setPin accepts only images shorter than this.
   */
  private int maxWidth = 0;
  /**
   * Token id 1 is the one onTimer answers with fade(true).
   */
  private TimerToken fadeAnimation = null;

  static {
    pinOverlapHeight = ResourceConfig.getInstance().getInt("PinOverlapH");
  }

  protected final String componentName()
  {
    return "LocContainer";
  }

  public LocationBalloon(byte paramByte, boolean paramBoolean)
  {
    this.fadeAnimation = new TimerToken(1);


    this.locationType = paramByte;
    // The balloon is always created in floating mode.
    this.floating = true;

    pinHighlightSize = ImageLoader.loadImage("/i/map/pins/pin_highlight.png", true).getHeight();
    maxBalloonWidth = Display2.getInstance().getScreenWidth();
    // Example: a 30-pixel pin highlight gives a half size of 15, and with an overlap of 6 a bottom
    // offset of 24.
    pinHalfSize = pinHighlightSize >> 1;
    pinBottomOffset = pinHighlightSize - pinOverlapHeight;

    setLayout(new FlowLayout());
    this.balloonPanel = new ComponentContainer(new FlowLayout());
    this.labelRow = new ComponentContainer(new FlowLayout());
    this.contentPanel = new ComponentContainer(new FlowLayout());
    if (this.locationType == 81) {
      this.labelTip = new AnimatedItem();
      this.labelTip.setAlignment(4);
    }
    this.labelAddress = new AnimatedItem();
    this.labelAddress.setAlignment(4);
    this.labelDistance = new AnimatedItem();
    this.labelDistance.setAlignment(4);

    if (this.locationType != 81) {
      this.tipLabel = new AnimatedItem();
      this.tipLabel.setAlignment(4);
      this.pinPanel = new AnimatedItem();
      this.pinPanel.getStyle().setMargin(0);
    }

    if (!this.floating) {
      if (this.pinIcon == null) {
        this.pinIcon = new PinHighlight((byte)120);
        this.pinIcon.visible = true;
      }
      if (shadowImage == null)
        shadowImage = ImageLoader.loadImage("/i/map/pin_shadow/pin_shadow.png");
    }

    // A throwaway container styled as "LocationBalloonDouble" only so its left and right margins
    // can be read.
    Component localComponent = new ComponentContainer();
    HttpLink.loadSelection("LocationBalloonDouble", localComponent);
    this.maxWidth = (maxBalloonWidth - (localComponent.getStyle().getMargin(0) + localComponent.getStyle().getMargin(2)));
  }

  /**
   * Also counts as ready while a fade is pending, so paintBackground already draws during that
   * delay.
   */
  public final boolean isReady()
  {
    if ((super.isReady()) || ((this.fadeAnimation != null) && (this.fadeAnimation.isLinked()))) {
      return true;
    }
    return false;
  }
  /**
   * Empties the nested panels as well as this container, so setBalloonVisible can rebuild them
   * from the current texts.
   */
  public final void removeAll() {
    if (this.labelRow != null) {
      this.labelRow.removeAll();
    }
    if (this.contentPanel != null) {
      this.contentPanel.removeAll();
    }
    if (this.balloonPanel != null) {
      this.balloonPanel.removeAll();
    }
    super.removeAll();
  }
  public final void setLabelTipText(String paramString) {
    this.labelTip.setText(paramString);
  }
  /**
   * A null address falls back to pooled string 600. The alignment is reapplied on every call; a
   * long address scrolls (AnimatedItem's ticker) instead of wrapping.
   */
  public final void setAddressText(String paramString) {
    if (paramString != null) {
      this.labelAddress.setText(paramString);
    }
    else {
      this.labelAddress.setText(StringPool.getString(600));
    }

    this.labelAddress.setAlignment(4);
  }

  public final void setTipText(String paramString) {
    this.tipLabel.setText(paramString);
  }

  public final void setDistanceText(String paramString) {
    this.labelDistance.setText(paramString);
  }

  /**
   * A null image or one not shorter than maxWidth clears the pin, which makes isDisplayable false
   * and leaves the West slot empty.
   */
  public final void setPin(BaseImage paramBaseImage) {
    if ((paramBaseImage != null) && (paramBaseImage.getHeight() < this.maxWidth))
      this.pinPanel.setImage(paramBaseImage);
    else
      this.pinPanel.setImage((BaseImage)null);
  }

  /**
   * A missing item, or missing, empty or single-space text, counts as no text.
   */
  private static boolean hasText(AnimatedItem item) {
    String str;
    if ((item == null) || ((str = item.getText()) == null) || (str.length() <= 0) || (" ".equals(str)))
    {
      return false;
    }
    return true;
  }

  private boolean isDisplayable()
  {
    if ((this.pinPanel == null) || (this.pinPanel.getImage() == null)) {
      return false;
    }
    return true;
  }
  /**
   * Hiding only drops the panel border here; the panels are hidden by fade(false) at the end.
   */
  public final void setBalloonVisible(boolean paramBoolean) {
    if (paramBoolean) {
      removeAll();
      // Type 81: tip in the center and distance east on the label row, address below it.
      if (this.locationType == 81) {
        if (hasText(this.labelTip)) {
          HttpLink.loadSelection("LocContainerLabelTip", this.labelTip);
          this.labelRow.addConstrained("Center", this.labelTip);
        }

        if (hasText(this.labelDistance)) {
          HttpLink.loadSelection("LocContainerLabelDistance", this.labelDistance);
          this.labelRow.addConstrained("East", this.labelDistance);
        }

        this.contentPanel.addConstrained("Center", this.labelRow);
        if (hasText(this.labelAddress)) {
          HttpLink.loadSelection("LocContainerLabelAddressBottom", this.labelAddress);
          this.contentPanel.addConstrained("South", this.labelAddress);
        }
      }
      else if (this.locationType == 80) {
        if (hasText(this.labelAddress)) {
          // Type 80 picks the single-label address style when getLabelCount is 1.
          if (getLabelCount() == 1)
            HttpLink.loadSelection("LocContainerLabelAddressSingle", this.labelAddress);
          else {
            HttpLink.loadSelection("LocContainerLabelAddress", this.labelAddress);
          }
          this.labelRow.addConstrained("Center", this.labelAddress);
        }
        if (hasText(this.labelDistance)) {
          HttpLink.loadSelection("LocContainerLabelDistance", this.labelDistance);
          this.labelRow.addConstrained("East", this.labelDistance);
        }
        this.contentPanel.addConstrained("Center", this.labelRow);
        if (hasText(this.tipLabel)) {
          HttpLink.loadSelection("LocContainerLabelTip", this.tipLabel);
          this.contentPanel.addConstrained("South", this.tipLabel);
        }

      }

      this.balloonPanel.addConstrained("Center", this.contentPanel);
      if (isDisplayable()) {
        this.balloonPanel.addConstrained("West", this.pinPanel);
      }

      // Floating balloons take the "FloatingTitle" style; otherwise the style follows the label
      // count and the margins are reset using pinBottomOffset.
      if (this.floating)
        HttpLink.loadSelection("FloatingTitle", this.balloonPanel);
      else {
        if (getLabelCount() == 1)
          HttpLink.loadSelection("LocationBalloonSingle", this.balloonPanel);
        else if (getLabelCount() == 2) {
          HttpLink.loadSelection("LocationBalloonDouble", this.balloonPanel);
        }
        Resource panelStyle = this.balloonPanel.getStyle();
        panelStyle.setMargin(panelStyle.getMargin(0), pinBottomOffset, panelStyle.getMargin(1), panelStyle.getMargin(3));
      }
      addConstrained("Center", this.balloonPanel);
      updateLayout(true);
      repaint();

      // Reapplies the anchor point now that the rebuilt balloon has a size.
      updatePosition();
    } else {
      this.balloonPanel.getStyle().setBorder((Border)null);
    }

    revalidateNow();

    // A floating balloon with neither address nor tip text stays hidden even when asked to show.
    // For example, only distance text set means fade(false).
    int i = hasText(this.labelAddress) ? 1 : 0;
    if (i == 0) {
      i = hasText(this.labelTip) ? 1 : 0;
    }

    if ((i == 0) && (this.floating)) {
      paramBoolean = false;
    }

    if (paramBoolean) {
      // The fade is scheduled 100 ms ahead unless one is already pending.
      if (!this.fadeAnimation.isLinked()) {
        TimerThread.schedule(this.fadeAnimation, this, 100);
      }

      if ((!this.floating) && (this.state == 0)) {
        super.setVisible(paramBoolean);
        return;
      }
    }
    else {
      // Hiding cancels any pending fade and hides at once.
      TimerThread.cancel(this.fadeAnimation);
      fade(paramBoolean);
    }
  }
  /**
   * Shows or hides the inner panel and then this container. The address ticker is started or
   * stopped only when it has text and is not already in the requested state.
   */
  public final void fade(boolean paramBoolean) {
    this.balloonPanel.setVisible(paramBoolean);
    super.setVisible(paramBoolean);
    // the header it is in takes its new height at the screen's next layout
    if (getScheduler() != null) {
      getScheduler().requestLayout();
    }

    if (hasText(this.labelAddress))
    {
      // setActive starts the ticker only for an address wider than the label, and stops it.
      this.labelAddress.setActive(paramBoolean);
    }

    repaint();
  }
  /**
   * Counts the address plus the tip label of the current type; a displayable pin forces 2.
   * Example: address and tip with no pin give 2; address alone gives 1; address alone with a pin
   * gives 2.
   */
  private int getLabelCount() {
    int i = 0;
    i += (hasText(this.labelAddress) ? 1 : 0);
    switch (this.locationType) {
    case 80:
      i += (hasText(this.tipLabel) ? 1 : 0);
      break;
    case 81:
      i += (hasText(this.labelTip) ? 1 : 0);
    }

    if (isDisplayable()) {
      i = 2;
    }
    return i;
  }
  /**
   * Floating example: top offset 2, panel height 40 and a 30-pixel highlight give a width of 0 and
   * a height of 2 + 40 + 30 - 15 = 57. AddressListScreen anchors the selected place with these
   * values.
   */
  public final Size getBalloonSize() {
    Size localSize;
    if (!this.floating)
      localSize = new Size(this.balloonPanel.getWidth(), this.balloonPanel.getHeight() + pinBottomOffset - pinHalfSize);
    else {
      localSize = new Size(0, getStyle().getOffset(0) + this.balloonPanel.getHeight() + pinHighlightSize - pinHalfSize);
    }

    return localSize;
  }

  public final void paintBackground(Canvas2 paramCanvas) {
    if (!isReady()) {
      return;
    }
    super.paintBackground(paramCanvas);
    if (this.state == 1) {
      return;
    }

    if (this.pinIcon != null) {
      if ((shadowImage != null) && (this.balloonPanel.isReady())) {
        // The shadow is centered on posX. Example: shadow 20×10, pin 30, overlap 6 and posY 100
        // give j = 100 - 10 - 15 + 6 = 81.
        int i = this.posX - (shadowImage.getWidth() >> 1);
        int j = this.posY - shadowImage.getHeight() - (pinHighlightSize >> 1) + pinOverlapHeight;
        paramCanvas.drawImage(shadowImage, i, j);
      }
      // The highlight is drawn after the shadow, so it paints over it.
      this.pinIcon.drawHighlight(paramCanvas, this.posX, this.posY);
    }
  }

  public final void setPosition(int paramInt1, int paramInt2) {
    this.posX = paramInt1;
    this.posY = paramInt2;
    updatePosition();
  }

  private void updatePosition() {
    if (!this.floating) {
      // Centers the balloon on posX and puts its bottom on posY, or half a pin lower when a pin
      // icon exists.
      super.setX(this.posX - (getBalloonSize().getWidth() >> 1));
      int i = this.pinIcon == null ? getHeight() : getHeight() - pinHalfSize;
      super.setY(this.posY - i);
    }
  }

  public final boolean onTimer(int paramInt)
  {
    if (paramInt == 1) {
      fade(true);
    }
    // Returns false for every timer id.
    return false;
  }

  protected final Size computeLayoutSize()
  {
    Size localSize;
    // Width is clamped to the screen width; the height is kept.
    if ((localSize = super.computeLayoutSize()).getWidth() > Display2.getInstance().getScreenWidth()) {
      localSize.setWidth(Display2.getInstance().getScreenWidth());
    }
    return localSize;
  }
}
