/*
 * Decodes one packed binary table set into static arrays and then answers lookups on it: character
 * classes, small value lists packed by integer key, a sorted word list, and a conversion of text
 * into a sequence of codes. loadData must run first. Until then the tables are empty, so
 * getCharClass returns -1, findValues and hyphenate return null, and getEntryCount returns zero.
 * hyphenate turns letters into codes from the last 26 entries of digitCodes and turns digit runs
 * into digit codes, building numbers shorter than a language-dependent length from hundreds, tens
 * and units. All state is static and shared, and getWord and findWord take turns on the one
 * scratch buffer.
 */
package app.map.util;

// Embedded data for hyphenation
public final class HyphenData {

	/**
	 * These zero-length defaults let the lookups run before loadData and find nothing, instead of
	 * hitting null.
	 */
	private static final int[] EMPTY_INTS = new int[0];
	private static final short[] EMPTY_SHORTS = new short[0];
	private static final char[] EMPTY_CHARS = new char[0];

	// Binary content while loading : read sequentially
	private static int dataPos;
	/**
	 * Holds the input array only while the string section is being decoded, and is cleared when
	 * loadData ends.
	 */
	private static byte[] data = null;

	// Version number of the data structure
	private static int version;

	// Item keys search table
	private static int[] keys = EMPTY_INTS;

	// The values associated with the item keys
	private static long[] values;

	// Mapping of unicode to character classes
	private static short[] charClasses = EMPTY_SHORTS;

	// Codes for units (0-9), tens (10-18) and hundreds (19-27), in two forms,
	// followed by the codes of the letters A-Z
	private static short[] digitCodes = EMPTY_SHORTS;

	// Exceptions: map numbers to their own codes
	private static short[] exceptionKeys = EMPTY_SHORTS;
	/**
	 * Runs parallel to exceptionKeys: the value at index i belongs to the key at the same index,
	 * and getExceptionValue matches them with a linear scan.
	 */
	private static short[] exceptionValues = EMPTY_SHORTS;

	// Word lookup tables, strings are read-only
	private static short[] offsets = EMPTY_SHORTS;
	/**
	 * offsets[i] and lengths[i] give the start and the char count of entry i inside strings.
	 */
	private static short[] lengths = EMPTY_SHORTS;
	/**
	 * Entries are packed end to end with no separators; findWord needs them sorted by char value,
	 * with a shorter entry placed before a longer one that starts the same way.
	 */
	private static char[] strings = EMPTY_CHARS;

	// Fields below used for word search : optimize memory allocations
	private static char[] buffer = new char[128];

	// Prefix and suffix if any, all the words have the same
	private static char[] prefix = EMPTY_CHARS;
	/**
	 * getWord adds the prefix and suffix around every stored entry, and findWord strips them by
	 * length only, so both methods must see the same values.
	 */
	private static char[] suffix = EMPTY_CHARS;

	/**
	 * hyphenate reads this to decide how digit runs are built; a null value sends every number
	 * digit by digit.
	 */
	public static String language = ""; // current language used
	/**
	 * When false, each digit is coded on its own, and the second form is used only for the word's
	 * last char.
	 */
	private static boolean numbersEnabled = true;

	/**
	 * Reads big-endian fields in a fixed order: a 32-bit version, the 16-bit counts, the short
	 * tables, the key/value pairs, and then the length-prefixed UTF-8 entries. Nothing checks
	 * bounds, so truncated input throws ArrayIndexOutOfBoundsException after some tables have
	 * already been replaced.
	 */
	public final static void loadData(byte[] hyphenData) {

		dataPos = 0;

		// Version number
		version = ((hyphenData[dataPos++] & 0xff) << 24) + ((hyphenData[dataPos++] & 0xff) << 16)
				+ ((hyphenData[dataPos++] & 0xff) << 8) + ((hyphenData[dataPos++] & 0xff));

		// Header read
		int nbMap = ((hyphenData[dataPos++] & 0xff) << 8) + ((hyphenData[dataPos++] & 0xff));
		int nbDigits = ((hyphenData[dataPos++] & 0xff) << 8) + ((hyphenData[dataPos++] & 0xff));
		int nbExceptions = 0;
		// The exception count field is present only from version 2 on; older data leaves both
		// exception tables empty.
		if (version >= 2) {
			nbExceptions = ((hyphenData[dataPos++] & 0xff) << 8) + ((hyphenData[dataPos++] & 0xff));
		}
		int nbHashed = ((hyphenData[dataPos++] & 0xff) << 8) + ((hyphenData[dataPos++] & 0xff));
		int numOffsets = ((hyphenData[dataPos++] & 0xff) << 8) + ((hyphenData[dataPos++] & 0xff));
		int size = ((hyphenData[dataPos++] & 0xff) << 8) + ((hyphenData[dataPos++] & 0xff));

		// Character classes
		charClasses = new short[nbMap];
		for (int i = 0; i < nbMap; i++)
			charClasses[i] = (short) (((hyphenData[dataPos++] & 0xff) << 8) + ((hyphenData[dataPos++] & 0xff)));

		digitCodes = new short[nbDigits];
		for (int i = 0; i < nbDigits; i++)
			digitCodes[i] = (short) (((hyphenData[dataPos++] & 0xff) << 8) + ((hyphenData[dataPos++] & 0xff)));

		exceptionKeys = new short[nbExceptions];
		exceptionValues = new short[nbExceptions];
		for (int i = 0; i < nbExceptions; i++)
			exceptionKeys[i] = (short) (((hyphenData[dataPos++] & 0xff) << 8) + ((hyphenData[dataPos++] & 0xff)));
		for (int i = 0; i < nbExceptions; i++)
			exceptionValues[i] = (short) (((hyphenData[dataPos++] & 0xff) << 8) + ((hyphenData[dataPos++] & 0xff)));

		keys = new int[nbHashed];
		values = new long[nbHashed];
		// Each pair takes 12 bytes: a 32-bit key, then two 32-bit halves joined as the high and
		// low words of one long.
		for (int i = 0; i < nbHashed; i++) {
			// Key
			int k1 = (((hyphenData[dataPos++] & 0xff) << 24) + ((hyphenData[dataPos++] & 0xff) << 16)
					+ ((hyphenData[dataPos++] & 0xff) << 8) + ((hyphenData[dataPos++] & 0xff)));
			// Value
			int x1 = (((hyphenData[dataPos++] & 0xff) << 24) + ((hyphenData[dataPos++] & 0xff) << 16)
					+ ((hyphenData[dataPos++] & 0xff) << 8) + ((hyphenData[dataPos++] & 0xff)));
			int x2 = (((hyphenData[dataPos++] & 0xff) << 24) + ((hyphenData[dataPos++] & 0xff) << 16)
					+ ((hyphenData[dataPos++] & 0xff) << 8) + ((hyphenData[dataPos++] & 0xff)));
			keys[i] = k1;
			// The mask on x2 stops its sign from spilling into the high word: x1 = 1 and x2 = -1
			// give 0x00000001FFFFFFFF.
			values[i] = ((((long) x1) << 32) + (x2 & 0xffffffffL));
		}

		// Names lookup tables
		offsets = new short[numOffsets];
		lengths = new short[numOffsets];
		strings = new char[size];

		data = hyphenData;
		int offset = 0;
		// Each entry is a 16-bit byte count followed by that many UTF-8 bytes; its chars are
		// written at the running offset, so strings must be sized for the total decoded length.
		for (int i = 0; i < numOffsets; i++) {

			offsets[i] = (short) offset;

			int length = ((data[dataPos++] & 0xff) << 8) + (data[dataPos++] & 0xff);
			int li = 0, base = dataPos, pos = offset;
			char codePoint;
			byte b1, b2;
			CP: {
				// Bytes below 0x80 map directly, two- and three-byte sequences are rebuilt from
				// their payload bits, and stray continuation bytes or four-byte leads are skipped.
				// For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
				while (li < length) {
					int c = data[base + li] & 0xff;
					switch (c >> 4) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						// 0xxxxxxx
						li += 1;
						codePoint = (char) c;
						break;
					case 12:
					case 13:
						// 110x xxxx 10xx xxxx
						li += 2;
						// A sequence that is cut off by the end of the entry, or that lacks a
						// continuation byte, ends decoding of this entry, and the chars already
						// written are kept.
						if ((li <= length)
								&& (((b1 = data[base + li - 1]) & 0xc0) == 0x80))
							codePoint = (char) (((c & 0x1f) << 6) | (b1 & 0x3f));
						else
							break CP;
						break;
					case 14:
						// 1110 xxxx 10xx xxxx 10xx xxxx
						li += 3;
						if ((li <= length)
								&& (((b1 = data[base + li - 2]) & 0xc0) == 0x80)
								&& (((b2 = data[base + li - 1]) & 0xc0) == 0x80))
							codePoint = (char) (((c & 0x0f) << 12)
									| ((b1 & 0x3f) << 6) | (b2 & 0x3f));
						else
							break CP;
						break;

					default:
						// 10xxxxxx and 1111xxxx : not handled
						li += 1;
						continue;
					}
					strings[pos++] = codePoint;
				}
			}

			// The cursor moves by the declared byte count rather than by what was decoded, so a
			// broken entry does not shift the next one.
			dataPos += length;
			// The length counts decoded chars, which can be fewer than the bytes: C3 A9 is stored
			// as one char.
			lengths[i] = (short) (pos - offset);
			offset += lengths[i];

		}

		data = null;
		dataPos = -1;
	}

	public static void setPrefix(String theImg) {
		if (theImg != null)
			prefix = theImg.toCharArray();
	}

	public static void setSuffix(String theImg) {
		if (theImg != null)
			suffix = theImg.toCharArray();
	}

	/**
	 * Returns -1 for any value outside the loaded table, which covers every char while nothing is
	 * loaded.
	 */
	public final static int getCharClass(int theChar) {
		if (theChar >= 0 && theChar < charClasses.length)
			return charClasses[theChar];
		else
			return -1;
	}

	/**
	 * Binary search, so keys must be sorted ascending; returns null when the key is absent.
	 */
	public final static int[] findValues(int theKey) {
		boolean found = false;
		int position = -1;
		int[] result = null;
		int first = 0;
		int last = keys.length - 1;
		if (last < 0)
			return null;
		int k;
		while (!found && last >= first) {
			position = (first + last) / 2;
			k = keys[position];
			if (theKey == k)
				found = true;
			else if (theKey < k)
				last = position - 1;
			else if (theKey > k)
				first = position + 1;
		}

		if (found) {
			// Unpack the values
			long lVal = values[position];
			// The low 4 bits hold the count, and each value follows in the next 8 bits, lowest
			// first: 0x34122 gives a count of 2, then 0x12 and 0x34.
			int nbVal = (int) (lVal & 0xF);
			result = new int[nbVal];
			lVal = (lVal >> 4);
			for (int i = 0; i < nbVal; i++) {
				result[i] = (int) (lVal & 0xFF);
				lVal = (lVal >> 8);
			}
		}
		return result;
	}

	public final static int getEntryCount() {
		return offsets.length;
	}

	/**
	 * Builds prefix, entry chars and suffix in the shared 128-char buffer while holding its lock,
	 * so all three together must fit in 128 chars; an index outside the table returns null.
	 */
	public final static String getWord(int index) {
		int p = 0;
		String result = null;
		synchronized (buffer) {
			if (index >= 0 && index < offsets.length) {
				int sz = prefix.length;
				for (int i = 0; i < sz; i++)
					buffer[p++] = prefix[i];
				int offset = offsets[index];
				int len = offset + lengths[index];
				for (int i = offset; i < len; i++)
					buffer[p++] = strings[i];
				sz = suffix.length;
				for (int i = 0; i < sz; i++)
					buffer[p++] = suffix[i];
				result = new String(buffer, 0, p);
			}
		}
		return result;
	}

	/**
	 * Compares only the part of theWord between prefix.length and its length minus suffix.length,
	 * without checking that those ends match; a word shorter than prefix plus suffix makes
	 * getChars throw. Returns the entry index, or -1.
	 */
	public final static int findWord(String theWord) {

		int first = 0;
		int last = offsets.length - 1;
		int pos = -1;
		boolean ok = false;
		int offset;
		int rc = 0;
		int sz = prefix.length;
		int size = 0;
		int wsz = theWord.length() - suffix.length;
		int isz = wsz - sz;
		while (ok == false && last >= first) {
			pos = (first + last) / 2;
			offset = offsets[pos];
			rc = 0;
			synchronized (buffer) {
				// The middle part is copied again on each probe because the lock is released
				// between probes, and getWord may overwrite buffer in the meantime.
				theWord.getChars(sz, wsz, buffer, 0);
				size = (lengths[pos] < isz) ? lengths[pos] : isz;
				// Char differences decide first; if none differ, the length difference decides.
				// For "AB" against a stored "ABC", rc = 2 - 3 = -1 and the search moves left.
				for (int i = 0; i < size && rc == 0; i++)
					rc = buffer[i] - strings[offset++];
			}
			if (rc == 0)
				rc = isz - lengths[pos];
			if (rc == 0)
				ok = true;
			else if (rc < 0)
				last = pos - 1;
			else if (rc > 0)
				first = pos + 1;
		}
		if (ok == false)
			pos = -1;
		return pos;
	}

	/**
	 * Returns int[] containing valid hyphenation (may be null)
	 */
	public static int[] hyphenate(String theWord) {
		int[] result = null;
		// Returns null for null or empty input and before loadData. Letters need digitCodes to end
		// with 26 letter codes, since their index is counted back from its end.
		if (theWord != null && theWord.length() != 0 && digitCodes.length > 0) {
			// Cook the word characters
			char[] chars = theWord.toCharArray();
			result = new int[chars.length];
			int i = 0, j = 0;

			while (i < chars.length) {
				// Only ASCII letters and digits produce codes; every other char is dropped with no
				// output, so the result can be shorter than the word.
				if ((chars[i] >= 'A' && chars[i] <= 'Z') || (chars[i] >= 'a' && chars[i] <= 'z')) {
					// Letter
					char c = chars[i];
					if (c >= 'a' && c <= 'z')
						c = (char) (c - 'a' + 'A');
					short code = -1;
					if (c >= 'A' && c <= 'Z') {
						// Lowercase letters are folded first, so both cases share the code at
						// digitCodes.length - 26 + (c - 'A').
						code = digitCodes[c - 'A' + (digitCodes.length - 26)];
					}
					result[j] = code;
					i++;
					j++;
				} else if (chars[i] >= '0' && chars[i] <= '9') {
					// Number
					if (numbersEnabled) {
						int start = i;
						while (i < chars.length && chars[i] >= '0' && chars[i] <= '9')
							i++;
						int end = i;
						int len = end - start;
						String number = new String(chars, start, len);
						// Only short runs are parsed; longer ones go digit by digit.
						int n = (len < 4) ? Integer.parseInt(number) : -1;
						boolean composed = false;
						if (language != null) {
							// Short enough numbers are composed from
							// hundreds, tens and units
							composed = (language.equals("fr") && len < 4)
									|| (language.equals("he") && len < 3) || (language.equals("ar") && len < 4)
									|| (language.equals("de") && len < 4)
									|| (language.equals("esmx") && len < 4) || (language.equals("it") && len < 4)
									|| (language.equals("pl") && len < 4) || (language.equals("tr") && len < 4)
									|| (language.equals("es") && len < 4) || (language.equals("nl") && len < 4)
									|| ((language.equals("enuk") || language.equals("enus")) && (len < 3 || (len < 4 && (n % 100 >= 10 || (n % 100 == 0)))));
						}

						if (composed) {
							// Hyphenate the number
							int d2 = -1;
							int d1 = -1;
							int d0 = -1;
							int dm = -1, dm1, dm2;
							int prefix = -1;
							int rest = n;
							int count = 0;

							// Hundreds: an exception for the whole number replaces all parts;
							// otherwise the hundreds code is chosen and the remainder carries on,
							// or rest becomes -1 when the remainder is zero.
							if (rest >= 100) {
								// Centaines

								// Search for prefix key in exceptions
								dm = getExceptionValue(rest);

								// Use the exception if found, else apply standard rule
								if (dm >= 0) {
									d2 = dm;
									count++;
									rest = -1;
								} else {
									dm1 = (rest / 100) * 100;
									dm2 = rest - dm1;
									// enuk select between "One
									// Hundred"/"Hundred and"
									if (language.equals("enuk") && dm2 == 0) {
										d2 = getDigit(dm1 / 100, false);
										d1 = getDigit(0, false);
										d0 = getDigit(0, true);
										count++;
										count++;
									} else if ((language.equals("enus") || language.equals("enuk")) && dm2 > 0) {
										d2 = getDigit(dm1 / 100, (dm2 <= 0));
									} else if (language.equals("ar")) {
										// Arabic hundred
										if (dm1 > 200) {
											count++;
											d2 = getDigit(dm1 / 100, true);
											prefix = getDigit(100, (dm2 <= 0));
										} else {
											d2 = getDigit(dm1, (dm2 <= 0));
										}
									} else {
										d2 = getDigit(dm1, (dm2 <= 0));
									}
									count++;
									rest = (dm2 == 0 ? -1 : dm2);
								}
							}

							// Tens: for enuk after the hundreds step the exception lookup is
							// skipped, so dm keeps its negative value from that step.
							if (rest >= 10) {
								// Dizaines

								// Search for prefix key in exceptions
								// But not with enuk once the hundreds
								// have been defined
								if (!(language.equals("enuk") && d2 != -1)) {
									dm = getExceptionValue(rest);
								}

								// Use the exception if found, else apply standard rule
								if (dm >= 0) {
									d1 = dm;
									count++;
									rest = -1;
								} else {
									dm1 = (rest / 10) * 10;
									// French
									if (language.equals("fr")) {
										// French treats 70-79 and 90-99 as 60 or 80 plus a
										// remainder: 75 gives a tens code for 60 and a units part
										// of 15, which is then looked up among the exceptions.
										if (rest >= 70 && rest < 80)
											dm1 = 60;
										else if (rest >= 90 && rest < 100)
											dm1 = 80;
									}
									dm2 = rest - dm1;

									// English alone rest should not change
									if (language.equals("enuk") && d2 != -1 && dm2 >= 0) {
										d1 = getDigit(dm1 / 10, (dm2 <= 0));
										if (dm2 == 0) {
											d0 = getDigit(0, true);
											count++;
										}
									} else {
										d1 = getDigit(dm1, (language.equals("ar")) ? (true) : (dm2 <= 0));
									}
									count++;
									rest = (dm2 == 0 ? -1 : dm2);
								}
							}

							// Units: only French looks up exceptions here; for other languages dm
							// is still negative from the earlier steps. For ar and nl the second
							// form is used only when no tens code was set.
							if (rest >= 0) {
								// unités
								// French
								if (language.equals("fr")) {
									dm = getExceptionValue(rest);
								}
								if (dm >= 0) {
									d0 = dm;
								} else if (language.equals("ar") || language.equals("nl")) {
									// Arabic and dutch
									// Problem with the alone unit
									if (d1 == -1)
										d0 = getDigit(rest, true); // Alone
									else
										d0 = getDigit(rest, false);
								} else {
									d0 = getDigit(rest, true);
								}
								count++;
							}

							// For example, de 42 with no exceptions gives d1 = getDigit(40, false)
							// and d0 = getDigit(2, true), and the order below puts d0 first.
							int[] validValues = null;
							if (count > 0) {
								if (language.equals("nl") && d0 > 0 && d1 > 0) {
									// Add string for Dutch connector
									validValues = new int[count + 1];
								} else {
									validValues = new int[count];
								}
								int index = 0;
								if (d2 >= 0) {
									validValues[index] = d2;
									index++;
									if (prefix != -1) {
										validValues[index] = prefix;
										index++;
									}
								}
								// For arabic, german and dutch : units before tens
								if (language.equals("ar") || language.equals("de") || language.equals("nl")) {
									if (d0 >= 0) {
										validValues[index] = d0;
										index++;
									}
									if (language.equals("nl") && d0 != -1 && d1 != -1) {
										int value = getCharClass(4);
										validValues[index] = value;
										index++;
									}
									if (d1 >= 0) {
										validValues[index] = d1;
										index++;
									}
								} else {
									if (d1 >= 0) {
										validValues[index] = d1;
										index++;
									}
									if (d0 >= 0) {
										validValues[index] = d0;
										index++;
									}
								}
							}

							int[] values = validValues;
							int size = values.length;

							// Grows result when this number's codes plus one per remaining char
							// would not fit, since a built number can give more codes than it has
							// digits, as 100 does in enuk with three.
							if (result.length - j < size + chars.length - i) {
								int[] temp = result;
								result = new int[j + size + chars.length - i];
								java.lang.System.arraycopy(temp, 0, result, 0, temp.length);
							}
							if (values != null) {
								java.lang.System.arraycopy(values, 0, result, j, size);
								j = j + size;
							}
						} else {
							// Digit by digit hyphenation
							for (int k = start; k < chars.length && k < end; k++) {
								int code = 0;
								int val = (int) (chars[k] - '0');
								code = getDigit(val, (k == chars.length - 1) || language.equals("ar"));
								result[j] = code;
								j++;
							}
						}
					} else {
						// Simply use the digits
						int code = 0;
						int val = (int) (chars[i] - '0');
						code = getDigit(val, (i == chars.length - 1));
						result[j] = code;
						i++;
						j++;
					}
				} else {
					i++;
				}
			}
			// Trims result to the codes actually written.
			if (j != result.length) {
				int[] temp = result;
				result = new int[j];
				java.lang.System.arraycopy(temp, 0, result, 0, j);
			}
		}
		return result;
	}

	/**
	 * Maps 0-9 to indexes 0-9, 10-90 to 10-18 and 100-900 to 19-27, and returns -1 for anything
	 * else. A true flag shifts into the second form, half of the non-letter codes further on: with
	 * 82 codes, getDigit(30, true) reads index 12 + 28 = 40.
	 */
	private static int getDigit(int theVal, boolean theFlag) {
		short result = -1;
		int index = -1;
		if (theVal >= 0 && theVal <= 9)
			index = theVal;
		else if ((theVal >= 10 && theVal <= 90))
			index = theVal / 10 + 9;
		else if (theVal >= 100 && theVal <= 900)
			index = theVal / 100 + 18;
		if (index >= 0) {
			if (theFlag)
				index += (digitCodes.length - 26) / 2;
			result = digitCodes[index];
		}
		return result;
	}

	/**
	 * Returns the value for the first matching key, or -1 when the number has no exception.
	 */
	private static int getExceptionValue(int theVal) {
		short result = -1;
		int key;
		for (int i = 0; i < exceptionKeys.length; i++) {
			key = exceptionKeys[i];
			if (key == theVal) {
				result = exceptionValues[i];
				break;
			}
		}
		return result;
	}

}
