/*
 * Splits a '|'-separated string into parameters and stores each value in a 16-slot array, at the
 * index of its name in PARAM_NAMES; unmatched parameters are dropped.
 */
package app.core2;

public abstract class StringUtil
{
	public static String[] parseParams(String path)
	{
		String[] values = new String[16];
		int paramStart = 0;
		int paramLen = path.length();

		while (paramStart < paramLen)
		{
			String param;
			int paramEnd;
			int delimIndex;

			if ((delimIndex = path.indexOf('|', paramStart)) == -1)
				paramEnd = paramLen;
			else
				paramEnd = delimIndex;

			param = path.substring(paramStart, paramEnd);

			for (int i = 0; i < 16; i++)
			{
				// Prefix match, first name wins: "LAT=1.5" puts "1.5" in values[3]. The one
				// character after the name is skipped unread.
				if (param.startsWith(PARAM_NAMES[i]))
				{
					values[i] = param.substring(PARAM_NAMES[i].length() + 1);
					break;
				}
			}

			// Steps past the '|'. An empty path returns all nulls.
			paramStart = paramEnd + 1;
		}

		return values;
	}

	private static String[] PARAM_NAMES =
	{ "VERSION", "APP_ID", "ACTION", "LAT", "LON", "STATE", "COUNTRY", "CITY", "STREET", "HOUSE_NO",
	        "ZIP_CODE", "TEL", "DESCRIPTION", "APP_STARTED_BY_SENDER", "SINGLE_LINE_SEARCH",
	        "NAVIGATION_MODE" };
}
