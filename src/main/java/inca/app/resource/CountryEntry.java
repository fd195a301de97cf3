package inca.app.resource;

/**
 * Holds all information about a single country.
 */
public final class CountryEntry
{
	/**
	 * Country code.
	 */
	public String code;
	/**
	 * Country name.
	 */
	public String name;
	/**
	 * Index of this country's flag image in the global set of icon images.
	 */
	public int flagIndex;
	/**
	 * Minimal digit count for a local phone number.
	 */
	public int minDigits;
	/**
	 * Maximal digit count for a local phone number.
	 */
	public int maxDigits;
	/**
	 * Delay in milliseconds.
	 */
	public int delayMillis;
	
	/**
	 * Instantiates a new country entry.
	 * 
	 * @param code country code
	 * @param name country name
	 * @param ncc unused
	 * @param ndd unused
	 * @param minDigits minimal phone number digit count
	 * @param maxDigits maximal phone number digit count
	 * @param delayMillis delay in milliseconds
	 * @param flagIndex flag image index
	 */
	public CountryEntry(String code, String name, int ncc, int ndd, int minDigits, int maxDigits, int delayMillis, int flagIndex)
	{
		// ncc and ndd are part of the constructor signature but are not kept. No field holds them.
		this.code = code;
		this.name = name;
		this.flagIndex = flagIndex;
		this.minDigits = minDigits;
		this.maxDigits = maxDigits;
		// CountryLoader passes a value already multiplied by 1000 from the file's seconds.
		this.delayMillis = delayMillis;
	}
}
