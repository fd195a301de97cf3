/*
 * Formats distances and clock times for display, and wraps text runs through TextUtil with fixed
 * separator and line-break sets. setUnits must run with a nonzero value before any imperial
 * formatting, because scaleLimit stays 0 until then and the imperial paths divide by it. Distance
 * strings are built in one static buffer. Unit names come from StringPool by fixed index,
 * switching to the larger unit once the value crosses a threshold.
 */
package app.map.util;

import app.core.BaseFont;

public final class TextFormatter {
	private static char[] separators = {',', ':', ';', '/', '\\'};
	private static char[] lineBreaks = {'\n', '\r'};
	private static int scaleSmall;
	private static int scaleMid;
	private static int scaleLarge;
	private static int scaleHuge;
	private static int scaleLimit;
	private static byte units;
	private static StringBuffer buffer = new StringBuffer();

	/**
	 * 0 keeps the previous settings; 3 selects one threshold set and any other value the second
	 * set, all measured in units of value*10000/scaleLimit.
	 */
	public static final void setUnits(byte x) {
		if (x == 0) {
			return;
		}
		units = x;
		if (units == 3) {
			scaleSmall = 528;
			scaleMid = 528;
			scaleLarge = 5280;
			scaleHuge = 528000;
			scaleLimit = 3048;
		} else {
			scaleSmall = 176;
			scaleMid = 880;
			scaleLarge = 1760;
			scaleHuge = 176000;
			scaleLimit = 9144;
		}
	}

	/**
	 * A non-positive lineWidth becomes 1, and the last wrapText flag is always true here, unlike
	 * splitText; returns the run count that wrapping left in x.
	 */
	public static final int splitWithDefaults(TextRunCursor x, BaseFont y, int lineWidth, int limit) {
		int lineCount = lineWidth <= 0 ? 1 : lineWidth;
		TextUtil.wrapText(x, y, separators, lineBreaks, lineCount, limit, true);
		return x.runCount;
	}

	public static final int splitText(TextRunCursor x, BaseFont y, int lineWidth, int limit, boolean z) {
		int _lineWidth = lineWidth <= 0 ? 1 : lineWidth;
		TextUtil.wrapText(x, y, separators, lineBreaks, _lineWidth, limit, z);
		return x.runCount;
	}

	public static String formatDistance(boolean x, int y, byte y2, char separator, boolean z) {
		// negative distances are always shown as "--"
		if (x) {
			return formatMetricDistance(y, y2, separator, false);
		}
		return formatImperialDistance(y, y2, separator, false);
	}

	/**
	 * From 100000 up, shows whole thousands. From 990 to 99999, shows thousands with one decimal
	 * rounded by +50, so 1234 gives 12 tenths, "1.2". Below 990, shows the nearest ten, so 984
	 * gives 980. Negative input gives "--" unless z allows a leading minus.
	 */
	private static String formatMetricDistance(int x, byte y, char separator, boolean z) {
		buffer.setLength(0);
		if (x < 0) {
			if (!z) {
				return "--";
			}
			buffer.append('-');
			x = -x;
		}
		if (x >= 100000) {
			int whole = x / 1000;
			buffer.append(whole);
		} else if (x >= 990) {
			x += 50;
			int decis = x / 100;
			int whole = decis / 10;
			buffer.append(whole);
			buffer.append('.');
			buffer.append(decis - whole * 10);
		} else if (x >= 0) {
			x += 5;
			x = x / 10 * 10;
			buffer.append(x);
		} else {
			buffer.append('0');
		}
		// x is already rounded here, so 990..999 reach shortUnitName as 1040..1049 and take the
		// large-unit name that fits their "1.0" display.
		if (y != 0) {
			if (separator != 0) {
				buffer.append(separator);
			}
			buffer.append(shortUnitName(x, y));
		}
		return buffer.toString();
	}

	private static String shortUnitName(int x, byte style) {
		String string;
		if (style == 1) {
			if (x < 1000) {
				string = StringPool.getString(256);
			} else {
				string = StringPool.getString(258);
			}
		} else if (x < 1000) {
			string = StringPool.getString(257);
		} else {
			string = StringPool.getString(259);
		}
		return string;
	}

	/**
	 * Same conversion the imperial paths use: x times 10000 over scaleLimit.
	 */
	public static int scaleDistance(int x) {
		int result;
		if (units == 3) {
			result = (int) ((long) x * 10000L / scaleLimit);
		} else {
			result = (int) ((long) x * 10000L / scaleLimit);
		}
		return result;
	}

	/**
	 * Converts x by 10000/scaleLimit, then applies the setUnits thresholds: whole scaleLarge units
	 * from scaleHuge up, tenths in scaleSmall steps from scaleMid, and the nearest ten below that.
	 * Example with non-3 units: 1000 → 1093, then (1093 + 88) / 176 = 6, shown as "0.6".
	 */
	private static String formatImperialDistance(int x, byte style, char separator, boolean z) {
		buffer.setLength(0);
		if (x < 0) {
			if (!z) {
				return "--";
			}
			buffer.append('-');
			x = -x;
		}
		int scaled = (int) ((long) x * 10000L / (long) scaleLimit);
		if (scaled >= scaleHuge) {
			int whole = scaled / scaleLarge;
			buffer.append(whole);
		} else if (scaled >= scaleMid) {
			int decis = (scaled + (scaleSmall >> 1)) / scaleSmall;
			int whole = decis / 10;
			buffer.append(whole);
			buffer.append('.');
			buffer.append(decis - whole * 10);
		} else if (scaled >= 0) {
			int rounded = (scaled + 5) / 10 * 10;
			buffer.append(rounded);
		} else {
			buffer.append('0');
		}
		if (style != 0) {
			if (separator != 0) {
				buffer.append(separator);
			}
			// The unconverted x is passed because longUnitName applies the same conversion itself.
			buffer.append(longUnitName(x, style));
		}
		return buffer.toString();
	}

	/**
	 * z chooses the short or the long name, always with style 1.
	 */
	public static String formatDistanceUnit(boolean z, int y, byte x) {
		if (z) {
			return shortUnitName(y, (byte) 1);
		}
		return longUnitName(y, (byte) 1);
	}

	/**
	 * Rescales value as formatImperialDistance does and switches to the large-unit name at
	 * scaleMid; units 3 and type 1 each change which StringPool index is used.
	 */
	private static String longUnitName(int value, byte type) {
		value = (int) ((long) value * 10000L / scaleLimit);
		String name;
		if (units == 3) {
			if (type == 1) {
				if (value < scaleMid) {
					name = StringPool.getString(264);
				} else {
					name = StringPool.getString(262);
				}
			} else if (value < scaleMid) {
				name = StringPool.getString(265);
			} else {
				name = StringPool.getString(263);
			}
		} else if (type == 1) {
			if (value < scaleMid) {
				name = StringPool.getString(260);
			} else {
				name = StringPool.getString(262);
			}
		} else if (value < scaleMid) {
			name = StringPool.getString(261);
		} else {
			name = StringPool.getString(263);
		}
		return name;
	}

	/**
	 * Splits totalSeconds into hours, minutes and optional seconds; negative input gives "--:--".
	 * With localTz, hours wrap at 24; otherwise they may exceed it. Format 1 adds seconds, format
	 * 2 appends a suffix string, and format 3 uses a 12-hour clock with one of two suffixes.
	 */
	public static String formatTime(long totalSeconds, boolean localTz, byte format) {
		if (totalSeconds < 0L) {
			return "--:--";
		}
		StringBuffer buf = new StringBuffer();
		int totalHours = (int) (totalSeconds / 3600L);
		int hoursOfDay = localTz ? totalHours % 24 : totalHours;
		int amPm = 0;
		if (format == 3) {
			amPm = 1;
			// A value of hour % 12 below the hour means 12 or later: 13 becomes 1 with suffix 269,
			// and 12 stays 12 with suffix 269. Hour 0 becomes 12 with suffix 268.
			int hourInt = hoursOfDay % 12;
			if (hourInt < hoursOfDay) {
				amPm = 2;
				if (hourInt == 0) {
					hourInt = 12;
				}
				hoursOfDay = hourInt;
			} else if (hoursOfDay == 0) {
				hoursOfDay = 12;
			}
		}
		// The hour is padded to two digits in every format except the 12-hour one.
		if (hoursOfDay < 10 && format != 3) {
			buf.append('0');
		}
		buf.append(hoursOfDay);
		buf.append(':');
		int minutesOfHour = (int) ((totalSeconds - totalHours * 3600) / 60L);
		if (minutesOfHour < 10) {
			buf.append('0');
		}
		buf.append(minutesOfHour);
		if (format == 1) {
			buf.append(':');
			int remainingSeconds = (int) (totalSeconds - totalHours * 3600 - minutesOfHour * 60);
			if (remainingSeconds < 10) {
				buf.append('0');
			}
			buf.append(remainingSeconds);
		} else if (format == 2) {
			return new StringBuffer().append(buf.toString()).append(" ").append(StringPool.getString(270)).toString();
		} else if (format == 3) {
			if (amPm == 2) {
				return new StringBuffer().append(buf.toString()).append(" ").append(StringPool.getString(269)).toString();
			}
			return new StringBuffer().append(buf.toString()).append(" ").append(StringPool.getString(268)).toString();
		}
		return buf.toString();
	}
}
