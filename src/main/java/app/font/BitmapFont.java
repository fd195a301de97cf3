/*
 * Defines the shared contract for bitmap fonts and the static factory that turns comma-separated
 * descriptors into font instances. loadFontParams reads global parameters through resourceLoader.
 * readFontParams stores them in static fields and in FontRange.maxCacheBytes. createFont parses
 * size, style and effect keys and looks up or builds a base font under its buildKey form. It
 * builds a rich font from a plain and a bold font of the same size, and wraps the result in a new
 * StyledFont when any effect key appears. All built fonts live in one static cache, which
 * clearCache resets without emptying.
 */
package app.font;

import app.core.BaseFont;
import app.core.Canvas2;
import app.map.util.LineBreaker;
import app.core2.ResourceLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class BitmapFont extends BaseFont {
  /**
   * readFontParams sets this to true whenever the stored flag string is anything other than
   * "true"; when true, createFont builds FontWrapper instances instead of BitmapFont2.
   */
  private static boolean fallbackDisabled = false;
  public static ResourceLoader resourceLoader;
  /** Built fonts by descriptor and by buildKey form. */
  private static Hashtable fontCache = new Hashtable();
  public static String fontName;
  public static String fontRanges;
  public static String fontSize;
  /**
   * Indices in the numbering used by buildKey; RichFont sets styleIndex to 10.
   */
  int sizeIndex;
  int styleIndex;

  public void reset() {}

  public abstract int getHeight();

  public abstract int getFontType();

  public abstract int getCharWidth(char ch);

  public abstract int getTextWidth(char[] chars, int offset, int len);

  public abstract int measureChars(char[] chars, int offset, int len, int breakWidth);

  public abstract void drawChar(Canvas2 g, char ch, int x, int y);

  public abstract void drawChars(Canvas2 g, char[] chars, int offset, int len, int x, int y);

  public abstract int getBaseline();

  /** Height of a glyph above the baseline (a capital letter's). */
  public int getGlyphHeight() {
    return getBaseline();
  }

  public abstract String getDescriptor();

  void setColor(int c) {}

  void beginUnderline(int userClip0) {}

  void endUnderline(int i) {}

  public void setGradient(boolean gradient) {}

  public void setStroke(boolean stroke) {}

  public void setUnderline(boolean ul) {}

  public void setHighlight(boolean hl) {}

  public void setGradientColors(int gradColStart, int gradColEnd) {}

  public void setOpacity(int opacity) {}

  public void setStrokeStyle(int strokeColor, int strokePower) {}

  public void setHighlightColor(int highlightCol) {}

  public int getSpacing() {
    return 0;
  }

  /**
   * A plain font is its own base; RichFont returns its plain font instead.
   */
  public BitmapFont getBaseFont() {
    return this;
  }

  public void setMarkupEnabled(boolean b) {}

  /**
   * Maps indices to the canonical cache key, e.g. (1, 1) gives "size=small,style=bold". Unknown
   * sizes fall back to medium and unknown styles to plain, so (7, 5) gives
   * "size=medium,style=plain". Style 10 gives the rich form.
   */
  public static String buildKey(int sizeIndex, int styleIndex) {
    String sizeStr = null;
    switch (sizeIndex) {
      case 0:
        sizeStr = "size=exsmall";
        break;
      case 1:
        sizeStr = "size=small";
        break;
      case 2:
        sizeStr = "size=medium";
        break;
      case 3:
        sizeStr = "size=large";
        break;
      case 4:
        sizeStr = "size=exlarge";
        break;
      default:
        sizeStr = "size=medium";
        break;
    }

    String styleStr = null;
    switch (styleIndex) {
      case 0:
        styleStr = "style=plain";
        break;
      case 1:
        styleStr = "style=bold";
        break;
      case 10:
        styleStr = "style=rich";
        break;
      default:
        styleStr = "style=plain";
    }

    return sizeStr + "," + styleStr;
  }

  /**
   * The body is empty, so every message passed here is discarded.
   */
  static void logEvent(boolean event, String msg) {}

  /**
   * Returns false without reading when no loader is set, otherwise the result of readFontParams.
   * The stream is closed in finally even if parsing throws, and a failure to close is ignored.
   */
  public static boolean loadFontParams() {
    if (resourceLoader == null) {
      return false;
    } else {
      InputStream is = resourceLoader.openStream("/fonts/font_params.bin");
      DataInputStream dataIs = new DataInputStream(is);
      try {
        return readFontParams(dataIs);
      } finally {
        try {
          dataIs.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Reads in this fixed order a leading int that is discarded, then five UTF strings: fallback
   * flag, name, ranges, size and the cache memory limit as a decimal integer. An IOException is
   * printed and the checks below still run, so a truncated stream leaves the later fields at their
   * previous values.
   */
  public static boolean readFontParams(DataInputStream dataIs) {
    boolean result = true;

    try {
      dataIs.readInt();
      String fallbackDisabledString = dataIs.readUTF();
      fallbackDisabled = !fallbackDisabledString.equals("true");
      fontName = dataIs.readUTF();
      fontRanges = dataIs.readUTF();
      fontSize = dataIs.readUTF();
      String fontMaxMemory = dataIs.readUTF();
      FontRange.maxCacheBytes = Integer.parseInt(fontMaxMemory);
    } catch (IOException e) {
      IOException ex = e;
      ex.printStackTrace();
    }

    // Only the first missing parameter is logged. A memory limit of zero or less counts as
    // missing.
    if (fontName == null) {
      logEvent(false, "'Font-Name' param is missing!");
      result = false;
    } else if (fontRanges == null) {
      logEvent(false, "'Font-Ranges' param is missing!");
      result = false;
    } else if (fontSize == null) {
      logEvent(false, "'Font-Size' param is missing!");
      result = false;
    } else if (FontRange.maxCacheBytes <= 0) {
      logEvent(false, "'Font-MaxMemory' param is missing!");
      result = false;
    }

    return result;
  }

  /**
   * Returns the zero-based index-th field by skipping index commas. For example, ("a,b,c", 1)
   * gives "b", and ("a,b,c", 2) gives "c" because no comma follows it.
   */
  protected static String getCsvItem(String s, int index) {
    int start = 0;

    for (int i = 0; i < index; ++i) {
      start = s.indexOf(',', start);
      ++start;
    }

    int end;
    if ((end = s.indexOf(',', start)) == -1) {
      end = s.length();
    }

    return s.substring(start, end);
  }

  /**
   * Returns the text after the first occurrence of key, up to the next comma, so key should
   * include its '='. For example, ("size=small,style=bold", "style=") starts at 11 + 6 = 17 and
   * gives "bold"; null input gives null.
   */
  protected static String getCsvValue(String s, String key) {
    if (s == null) {
      return null;
    } else {
      int start = s.indexOf(key) + key.length();
      int end;
      if ((end = s.indexOf(',', start)) == -1) {
        end = s.length();
      }

      return s.substring(start, end);
    }
  }

  // Parses a comma-separated descriptor such as "size=small,style=bold" and
  // returns a cached font, wrapped in a StyledFont when effects are requested.
  public static BitmapFont createFont(String s) {
    // Hits only when s equals a stored key exactly, i.e. a buildKey form or a "...,style=rich"
    // form. Descriptors with effects are never stored, so each such call builds a new StyledFont.
    BitmapFont font = (BitmapFont)fontCache.get(s);
    if (font != null) {
      return font;
    } else {
      String sizeValue = null;
      // These defaults match the fallbacks in buildKey: medium size, plain style, no effects.
      int heightFactor = 2;
      int styleFactor = 0;
      int effectsFlag = 0;
      boolean underline = false;
      boolean gradient = false;
      boolean stroke = false;
      boolean highlight = false;
      // Effect defaults. The stroke style, gradient colours, opacity and highlight colour are only
      // passed on below when they differ from these or are set.
      int gradColStart = 0;
      int gradColEnd = 255;
      int opacity = -1;
      int strokeColor = 16777215;
      int strokePower = 60;
      int highlightCol = 16711680;
      LineBreaker tokenizer = new LineBreaker(s, ",");

      // Runs once, because its body always ends in return.
      while (true) {
        while (tokenizer.hasNextBreak()) {
          String str = tokenizer.next();
          // Splits each token at its first '='. A token without one gives delimPos 0, and
          // substring(0, -1) then throws StringIndexOutOfBoundsException.
          int delimPos = str.indexOf("=") + 1;
          String key = str.substring(0, delimPos - 1);
          String value = str.substring(delimPos);
          if (key.equals("size")) {
            // Keeps the whole "size=..." token so the rich branch can rebuild plain and bold
            // descriptors from the same text.
            sizeValue = str;
            if (value.equals("exsmall")) {
              heightFactor = 0;
            } else if (value.equals("small")) {
              heightFactor = 1;
            } else if (value.equals("medium")) {
              heightFactor = 2;
            } else if (value.equals("large")) {
              heightFactor = 3;
            } else if (value.equals("exlarge")) {
              heightFactor = 4;
            }
          } else if (key.equals("style")) {
            if (value.equals("plain")) {
              styleFactor = 0;
            } else if (value.equals("bold")) {
              styleFactor = 1;
            } else if (value.equals("rich")) {
              styleFactor = 10;
            }
          } else if (key.equals("stroke")) {
            // Naming the key turns effects on and enables the stroke unless the value is exactly
            // "false".
            effectsFlag = 1;
            stroke = true;
            if (value.equals("true")) {
              stroke = true;
            } else if (value.equals("false")) {
              stroke = false;
            }
          } else if (key.equals("hightlight")) {
            // Any value other than true or false is parsed as a hex highlight colour and also
            // enables highlighting, e.g. "hightlight=ff00" sets highlightCol to 0xff00.
            effectsFlag = 1;
            highlight = true;
            if (value.equals("true")) {
              highlight = true;
            } else if (value.equals("false")) {
              highlight = false;
            } else {
              highlightCol = Integer.parseInt(value, 16);
            }
          } else if (key.equals("opacity")) {
            opacity = Integer.parseInt(value);
            effectsFlag = 1;
          } else if (key.equals("underline")) {
            underline = value.equals("true");
            effectsFlag = 1;
          } else if (key.equals("gradient")) {
            gradient = value.equals("true");
            effectsFlag = 1;
          } else if (key.equals("effects")) {
            value.equals("true");
            effectsFlag = 1;
          } else if (key.equals("stroke_power")) {
            strokePower = Integer.parseInt(value);
            effectsFlag = 1;
          } else if (key.equals("stroke_color")) {
            strokeColor = Integer.parseInt(value, 16);
            effectsFlag = 1;
          } else if (key.equals("gradient_from")) {
            gradColStart = Integer.parseInt(value, 16);
            effectsFlag = 1;
          } else if (key.equals("gradient_to")) {
            gradColEnd = Integer.parseInt(value, 16);
            effectsFlag = 1;
          }
        }

        // Rich fonts are cached under the size token plus ",style=rich".
        if (styleFactor == 10) {
          String heightFactorStr = sizeValue != null ? sizeValue : "size=medium";
          String richStyleKey = heightFactorStr + ",style=rich";
          if ((font = (BitmapFont)fontCache.get(richStyleKey)) == null) {
            // These descriptors carry only size and style keys, so the recursion ends in the
            // base-font branch, which caches the plain and bold fonts first.
            BitmapFont plainFont = createFont(heightFactorStr + ",style=plain");
            BitmapFont boldFont = createFont(heightFactorStr + ",style=bold");
            font = new RichFont(plainFont, boldFont);
            fontCache.put(heightFactorStr + ",style=rich", font);
            logEvent(false, "Create Rich: style=Rich," + heightFactorStr);
          }
        } else {
          // Base fonts are cached under buildKey, so "style=bold,size=small" and
          // "size=small,style=bold" share one instance.
          String key = buildKey(heightFactor, styleFactor);
          if ((font = (BitmapFont)fontCache.get(key)) == null) {
            if (fallbackDisabled) {
              font = new FontWrapper(heightFactor, styleFactor);
            } else {
              font = new BitmapFont2(heightFactor, styleFactor);
            }

            fontCache.put(key, font);
            logEvent(false, "Create TMBitmapFont3: " + key);
          }
        }

        // Any effect key wraps the cached font in a new StyledFont; the cached base itself stays
        // unwrapped, so its settings are not altered here.
        if (effectsFlag == 1) {
          ((StyledFont)(font = new StyledFont((BitmapFont)font))).setUnderline(underline);
          ((StyledFont)font).setGradient(gradient);
          ((StyledFont)font).setStroke(stroke);
          ((StyledFont)font).setHighlight(highlight);
          if (strokeColor != 16777215 || strokePower != 60) {
            ((StyledFont)font).setStrokeStyle(strokeColor, strokePower);
          }

          if (gradColStart != 0 || gradColEnd != 255) {
            ((StyledFont)font).setGradientColors(gradColStart, gradColEnd);
          }

          // The default of -1 means opacity was not given.
          if (opacity >= 0) {
            ((StyledFont)font).setOpacity(opacity);
          }

          if (highlight) {
            ((StyledFont)font).setHighlightColor(highlightCol);
          }
        }

        return (BitmapFont)font;
      }
    }
  }

  public static String toRichText(String s) {
    return RichFont.toRichText(s);
  }

  /**
   * Calls reset on every cached font but keeps all of them cached. The entry count is read once
   * and bounds the enumeration.
   */
  public static void clearCache() {
    Enumeration e = fontCache.elements();
    int cacheSize = fontCache.size();

    for (int i = 0; i < cacheSize; ++i) {
      BitmapFont font = (BitmapFont)e.nextElement();
      font.reset();
    }
  }
}
