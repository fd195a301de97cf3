/*
 * Gathers unrelated helpers: a holder of limits and timing values, a launcher for a message
 * screen, a formatter that turns a count-and-unit string into pooled localized text, and an avatar
 * fallback. formatRelativeTime splits its input with substringBefore and picks strings by unit
 * code. None of the static helpers reads or writes the instance fields.
 */
package app.data;

import app.map.util.StringPool;

import app.core.BaseImage;

import inca.app.gui.screens.twitter.TwitterMessageScreen;

import java.io.IOException;

public class TwitterUtil {

	public int minDistance;

    public int maxAge;

    public int fixId;

    public long createdAt;

    public long lastFixTime;

    /**
     * Limits start at Integer.MIN_VALUE and fixId and lastFixTime at -1 as unset markers; only
     * createdAt takes a caller value.
     */
    public TwitterUtil(long createdAt){
        this.minDistance = Integer.MIN_VALUE;
        this.maxAge = Integer.MIN_VALUE;
        this.fixId = -1;
        this.lastFixTime = -1;
        this.createdAt = createdAt;
    }

    /**
     * Leaves every field at the Java default 0, not at the unset markers used by the other
     * constructor.
     */
    public TwitterUtil() {
    }

    /**
     * Builds a new screen on every call and attaches it right away.
     */
    public static void openScreen(int screenIndex) {
    	TwitterMessageScreen screen = new TwitterMessageScreen(screenIndex, false, true);
    	screen.attachToScreen();
    }

	// returns relative time
    public static String formatRelativeTime(String relativeTime) {
      String result = "";
      if (relativeTime != null && !relativeTime.equals("")){
    	  // Input takes the form count#unit, with optional text after a space: "3#2 ago" gives
    	  // time "3" and type "2 ago", so tp is 2 and template 742 gets "3". The input must
    	  // contain '#', or the start index passes the end and substring throws
    	  // StringIndexOutOfBoundsException, which the catch does not cover.
    	  String time = substringBefore(relativeTime, '#');
    	  String type = relativeTime.substring(time.length() + 1, relativeTime.length());
          int tp = 0;
          try {
              tp =  Integer.parseInt(substringBefore(type, ' '));
              // Unit 0 returns the count text unparsed, so "5#0" yields "5".
              if (tp == 0) return time;
              int tm = Integer.parseInt(time);
              
              // Units 1 to 5 each use a singular string when the count is exactly 1, for example
              // "1#4" gives string 745, and otherwise a template with <time> replaced by the
              // count; other units leave the result empty.
              switch (tp) {
                  case 1:
                    if(tm==1){
        	      result = StringPool.getString(750);
        	    } else {
        	      result = StringPool.getStringReplaced(740, "<time>", Integer.toString(tm));
        	    }
                      break;

                  case 2:
                	if(tm==1){
                  	      result = StringPool.getString(741);
                  	} else {
                  	      result = StringPool.getStringReplaced(742, "<time>", Integer.toString(tm));
                  	}
                      break;

                  case 3:
                  if(tm==1){
                    	      result = StringPool.getString(743);
                    	} else {
                    	      result = StringPool.getStringReplaced(744, "<time>", Integer.toString(tm));
                    	}
                      break;

                  case 4:
                  if(tm==1){
                    	      result = StringPool.getString(745);
                    	} else {
                    	      result = StringPool.getStringReplaced(746, "<time>", Integer.toString(tm));
                    	}
                      break;

                  case 5:
                  if(tm==1){
                    	      result = StringPool.getString(747);
                    	} else {
                    	      result = StringPool.getStringReplaced(748, "<time>", Integer.toString(tm));
                    	}
                      break;

                  default:
                      break;
              }
          } catch (NumberFormatException ex) {
              // malformed numbers leave the result as it is
          }
      }
      // Null or empty input, unknown units and unparsable numbers all return the empty string.
      return result;
    }
    
    /**
     * Copies characters up to the first c; if c is absent the whole text comes back, so the result
     * alone doesn't show whether c was found.
     */
    private static String substringBefore(String text, char c) {
	   int i = 0;
	   StringBuffer result = new StringBuffer();
	   while (i < text.length() && text.charAt(i) != c) {
	     result.append(text.charAt(i));
	     i++;
	   }
	   return result.toString();
    }

    /**
     * Keeps the given image only when it is exactly 48 by 48; any other size is replaced by the
     * bundled default, and a load failure prints the trace and returns null. map must be non-null.
     */
    public static BaseImage defaultAvatar(BaseImage map) {
        int w = map.getWidth();
        int h = map.getHeight();
        BaseImage m = map;
        if (w != 48 || h != 48){
			try {
				m = BaseImage.load("/ctemplate/twitter_avatar_default.png");
			} catch (IOException e) {
				e.printStackTrace();
				m = null;
			}
		}
        return m;
    }
}
