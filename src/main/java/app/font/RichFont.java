package app.font;

import app.config.SkinRenderer;
import app.core.BaseImage;
import app.core.Canvas2;
import app.core.text.BidiReorderer;
import app.core.config.ResourceConfig;
import app.map.util.ImageLoader;

import java.util.Hashtable;

final class RichFont extends BitmapFont {
  /**
   * Font used for the next text run; <b> and </b> swap it between boldFont and plainFont.
   */
  private BitmapFont activeFont;
  private BitmapFont plainFont;
  private BitmapFont boldFont;
  private boolean markupEnabled = false;
  /**
   * True while drawChars continues a rich run begun by an earlier call; it only changes while
   * markupEnabled is true.
   */
  private boolean inRichSpan = false;
  private int currentColor;
  /**
   * Colour restored on </color>; -1 means nothing is saved.
   */
  private int savedColor = -1;
  /**
   * Images for <img> tags, keyed by the tag value. A failed load is not stored, so it is retried
   * on the next use.
   */
  private Hashtable imageCache;

  public RichFont(BitmapFont f1, BitmapFont f2) {
    this.plainFont = f1;
    this.boldFont = f2;
    this.activeFont = this.plainFont;
    this.imageCache = new Hashtable();
    this.styleIndex = 10;
  }

  public final void reset() {}

  /**
   * Passes left and right straight through as offset and length.
   */
  public final int measureString(String str, int left, int right) {
    return this.getTextWidth(str.toCharArray(), left, right);
  }

  /**
   * With markup enabled, the whole string is measured as markup even without the leading marker.
   */
  public final int getStringWidth(String s) {
    if (this.markupEnabled) {
      return s != null && s.length() != 0 ? this.parseMarkup(null, s.toCharArray(), 0, s.length(), 0, 0) : 0;
    }
    return s != null && s.length() != 0 ? this.measureString(s, 0, s.length()) : 0;
  }

  public final int getCharWidth(char ch) {
    return this.plainFont.getCharWidth(ch);
  }

  public final int getHeight() {
    return this.plainFont.getHeight();
  }

  public final void drawChar(Canvas2 g, char ch, int x, int y) {
    this.plainFont.drawChar(g, ch, x, y);
  }

  /**
   * Turning markup off also returns to the plain font and closes any open rich span.
   */
  public final void setMarkupEnabled(boolean markupEnabled) {
    this.markupEnabled = markupEnabled;
    if(!markupEnabled) {
      this.activeFont = this.plainFont;
      this.inRichSpan = false;
    }

  }

  /**
   * Applies one tag and returns the horizontal advance it adds, which is only nonzero for an
   * image. The tag name arrives lower-cased, and value is the attribute text with its quotes
   * removed. Unknown tags are ignored.
   */
  private int handleTag(String tag, String value, Canvas2 g, int x, int y, boolean reverse) {
    if(tag.equals("b")) {
      this.activeFont = this.boldFont;
      return 0;
    }

    if(tag.equals("/b")) {
      this.activeFont = this.plainFont;
      return 0;
    }

    if(tag.equals("ul")) {
      this.activeFont.beginUnderline(1);
      return 0;
    }

    if(tag.equals("/ul")) {
      this.activeFont.endUnderline(1);
      return 0;
    }

    if(tag.equals("color")) {
      // While measuring there is no canvas, so colour tags do not affect the width.
      if(g == null) {
        return 0;
      }

      // Only one colour is saved, so with nested colour tags both closing tags restore the colour
      // that was current before the inner tag.
      this.savedColor = g.getColor();

      try {
        // A value that is not hex is reported and the colour left unchanged, but savedColor has
        // already been replaced.
        this.currentColor = Integer.parseInt(value, 16);
        g.setColor(this.currentColor);
      } catch (Exception e) {
        System.out.println("Illegal color: " + value);
      }

      return 0;
    }

    if(tag.equals("/color")) {
      if(g == null) {
        return 0;
      }

      this.currentColor = this.savedColor;
      g.setColor(this.currentColor);
      return 0;
    }

    if(tag.equals("img")) {
      BaseImage image;
      if((image = (BaseImage)this.imageCache.get(value)) == null && (image = ImageLoader.loadImage(value, false)) != null) {
        this.imageCache.put(value, image);
      }

      if(image != null) {
        int imageWidth = image.getWidth();
        if(g != null) {
          // In right-to-left drawing, x is the right edge, so the image is placed to its left.
          int drawX = reverse?x - imageWidth:x;
          if(image != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Images taller than a line are clipped to the line height
            if(image.getHeight() > this.plainFont.getHeight()) {
              int clipW = image.getWidth();
              g.clipRect(drawX, y, clipW, this.plainFont.getHeight());
            }

            // Centres the image on the line. A 20-pixel image on a 14-pixel line is drawn (14 -
            // 20) / 2 = -3, i.e. 3 pixels above y, and is clipped to the line.
            g.drawImage(image, drawX, y + (this.plainFont.getHeight() - image.getHeight()) / 2);
            image.getWidth();
            if(image.getHeight() > this.plainFont.getHeight()) {
              // Puts back the clip that was saved before drawing.
              g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
          }
        }

        return imageWidth;
      }

      return 0;
    }

    return 0;
  }

  /**
   * The width is taken before bidi reordering. In right-to-left mode, x is the right edge, so the
   * run is drawn ending at x.
   */
  private int drawText(char[] str, Canvas2 g, int x, int y, boolean reverse) {
    int width = this.activeFont.getTextWidth(str, 0, str.length);
    BidiReorderer bidi;
    if(ResourceConfig.getInstance().getBidiSetting().isEnabled() && (bidi = ResourceConfig.getInstance().getBidiReorderer()) != null) {
      str = BidiReorderer.reorder(str);
    }

    this.activeFont.drawChars(g, str, 0, str.length, reverse?x - width:x, y);
    return width;
  }

  private int measureChar(char ch) {
    int width = this.activeFont.getCharWidth(ch);
    return width;
  }

  // Measures (g == null) or draws text containing <b>, <ul>, <color>, <img> tags and &gt; &lt; &amp; entities.
  private int parseMarkup(Canvas2 g, char[] s, int offset, int len, int x, int y) {
    BitmapFont prevFont = this.activeFont;
    SkinRenderer renderer = SkinRenderer.getInstance();
    boolean reverse = renderer.isRightToLeft();
    int dx;
    // dx is -1 only when drawing right-to-left. In that case x first moves to the right end of the
    // whole run and then advances leftward.
    if((dx = g != null && reverse ? -1 : 1) < 0 && g != null) {
      x += this.getTextWidth(s, offset, len);
    }

    int width = 0;
    StringBuffer tag = new StringBuffer();
    StringBuffer attr = new StringBuffer();
    StringBuffer text = new StringBuffer();
    // The character that opened the sequence picks its end: '>' for a tag and ';' for an entity.
    char terminator = '>';
    boolean isTag = false;
    boolean isAttr = false;
    char ch = 0;

    for(int i = 0; i < len; ++i) {
      ch = s[offset + i];
      if(isTag) {
        if(ch == terminator) {
          isTag = false;
          String tag1 = tag.toString().toLowerCase();
          // 62 is '>', so this branch handles tags and the else branch handles entities.
          if(terminator == 62) {
            int tw = this.handleTag(tag1, attr.toString(), g, x, y, reverse);
            width += tw;
            x += tw * dx;
            isAttr = false;
            attr.delete(0, attr.length());
          } else {
            // Only &gt;, &lt; and &amp; are known. Other entities are dropped.
            char stripped = '?';
            if(tag1.equals("gt")) {
              stripped = 62;
            } else if(tag1.equals("lt")) {
              stripped = 60;
            } else if(tag1.equals("amp")) {
              stripped = 38;
            }

            if(stripped != '?') {
              if(g == null) {
                width += this.measureChar(stripped);
              } else {
                text.append(stripped);
              }
            }
          }

          tag.delete(0, tag.length());
        } else if(ch == 61 && terminator == 62) {
          isAttr = true;
        } else if(isAttr) {
          if(ch != 34 && ch != 39) {
            attr.append(ch);
          }
        } else {
          tag.append(ch);
        }
      } else if(ch == '\uE000') {
        // The rich-text marker itself is neither measured nor drawn
      } else if(ch == 60) {
        // Pending text is drawn before the tag is read, so font and colour changes apply only to
        // what follows.
        if(g != null && text.length() > 0) {
          x += this.drawText(text.toString().toCharArray(), g, x, y, reverse) * dx;
          text.delete(0, text.length());
        }

        isTag = true;
        terminator = 62;
      } else if(ch == 38) {
        isTag = true;
        terminator = 59;
      } else {
        // Measuring sums the per-character widths of the active font, so text inside <b> is
        // measured with the bold font.
        if(g == null) {
          width += this.measureChar(ch);
        } else {
          text.append(ch);
        }
      }
    }

    if(g != null && text.length() > 0) {
      this.drawText(text.toString().toCharArray(), g, x, y, reverse);
    }

    // Outside markup mode, the font and saved colour do not outlive this call. In markup mode they
    // carry over to the next call.
    if(!this.markupEnabled) {
      this.activeFont = this.plainFont;
      if(this.savedColor != -1) {
        if(g != null) {
          g.setColor(this.savedColor);
        }

        this.savedColor = -1;
      }
    }

    // Measuring puts back the font active on entry, so it never changes activeFont.
    if(g == null && !this.markupEnabled) {
      this.activeFont = prevFont;
    }

    return width;
  }

  /**
   * The first character picks the path. 57345 switches markup on and 57346 switches it off, both
   * measuring 0. The rich marker, or an open rich span, is parsed as markup. Anything else is
   * measured by the plain font. For example, toRichText("<b>x</b>") is measured with the bold
   * width of x.
   */
  public final int getTextWidth(char[] chars, int offset, int len) {
    if(chars != null && len != 0) {
      if(chars[offset] == 57345) {
        this.setMarkupEnabled(true);
        return 0;
      } else {
        if(chars[offset] == 57346) {
          this.setMarkupEnabled(false);
        } else {
          if(chars[offset] != '\uE000' && !this.inRichSpan) {
            return this.plainFont.getTextWidth(chars, offset, len);
          }

          BitmapFont prevFont = this.activeFont;
          int result = this.parseMarkup((Canvas2)null, (char[])chars, offset, len, 0, 0);
          this.activeFont = prevFont;
          return result;
        }

        return 0;
      }
    } else {
      return 0;
    }
  }

  /**
   * A run is rich when it starts with the marker or, with markup enabled, follows a rich run;
   * inRichSpan records this for the next call. The switch characters are not handled here.
   */
  public final void drawChars(Canvas2 g, char[] chars, int offset, int len, int x, int y) {
    if(chars != null && len != 0) {
      boolean richMarkup = false;
      if(chars[offset] == '\uE000') {
        richMarkup = true;
      }

      if(this.markupEnabled) {
        if(this.inRichSpan) {
          richMarkup = true;
        }

        this.inRichSpan = richMarkup;
      }

      if(!richMarkup) {
        this.plainFont.drawChars(g, chars, offset, len, x, y);
      } else {
        this.parseMarkup(g, chars, offset, len, x, y);
      }
    }
  }

  public final BitmapFont getBaseFont() {
    return this.plainFont;
  }

  public final String getDescriptor() {
    return BitmapFont.buildKey(this.sizeIndex, this.styleIndex);
  }

  public final int getFontType() {
    return 3;
  }

  /**
   * Follows the active font, so it can differ between plain and bold spans.
   */
  public final int getBaseline() {
    return this.activeFont.getBaseline();
  }

  public final void setStrokeStyle(int strokeColor, int strokePower) {
    this.boldFont.setStrokeStyle(strokeColor, strokePower);
    this.plainFont.setStrokeStyle(strokeColor, strokePower);
  }

  public final void setGradientColors(int clr1, int clr2) {
    this.boldFont.setGradientColors(clr1, clr2);
    this.plainFont.setGradientColors(clr1, clr2);
  }

  public final void setOpacity(int opacity) {
    this.boldFont.setOpacity(opacity);
    this.plainFont.setOpacity(opacity);
  }

  public final void setHighlightColor(int hlcol) {
    this.boldFont.setHighlightColor(hlcol);
    this.plainFont.setHighlightColor(hlcol);
  }

  /**
   * Colour, underline and effect settings go to both fonts, so they survive a <b> switch.
   */
  final void setColor(int color) {
    this.boldFont.setColor(color);
    this.plainFont.setColor(color);
  }

  final void beginUnderline(int value) {
    this.boldFont.beginUnderline(value);
    this.plainFont.beginUnderline(value);
  }

  final void endUnderline(int value) {
    this.boldFont.endUnderline(value);
    this.plainFont.endUnderline(value);
  }

  /**
   * No tags are parsed here. With markup enabled, the font chosen by the last tag is used;
   * otherwise the plain font is used.
   */
  public final int measureChars(char[] text, int offset, int len, int breakWidth) {
    return this.markupEnabled
      ? this.activeFont.measureChars(text, offset, len, breakWidth)
      : this.plainFont.measureChars(text, offset, len, breakWidth);
  }

  /**
   * Prefixes the marker that getTextWidth and drawChars check to choose the markup path.
   */
  public static String toRichText(String text) {
    return '\uE000' + text;
  }
}
