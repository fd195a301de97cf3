package inca.app.resource;

import app.core.BaseImage;
import app.core2.RecordStoreManager;
import app.core2.ResourceLoader;
import app.map.util.ServerParams;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements a country definitions loader.
 */
public final class CountryLoader extends ResourceLoader
{
	/**
	 * List of countries, represented by as a matrix.
	 */
	public CountryEntry[][] countries;
	/**
	 * The default country.
	 */
	public CountryEntry defaultCountry;
	/**
	 * The selected country.
	 */
	public CountryEntry selectedCountry = null;	
	/**
	 * Total number of countries.
	 */
	public int totalCount = 0;
	/**
	 * Data of the loaded flag images.
	 */
	private byte flagData[][];
	/**
	 * Loaded flag images.
	 */
	private BaseImage flagImages[];
	/**
	 * Indicates if the countries list is loaded.
	 */
	private boolean countriesLoaded;
	
	/**
	 * Instantiates a new country loader.
	 * 
	 * @param callback loading completion callback
	 */
	public CountryLoader(RecordStoreManager callback)
	{
    	super(callback);
    	
    	name = "countries";
    	path = "/countries.bin";   
    	countriesLoaded = false;
	}
	
	/**
	 * Given a country code, find it in the list and mark it as selected.
	 * If no code is specified, or it is not found, the default country
	 * is selected.
	 * 
	 * @param code country code
	 */
	public final void selectCountry(String code)
	{
		CountryLoader obj;
		
		if (code == null)
		{
			selectedCountry = defaultCountry;
			return;
		}

		obj = this;
		selectedCountry = null;
		
		// If load() reports failure, the flag stays false and the next call tries loading again.
		if (!obj.countriesLoaded) obj.countriesLoaded = obj.load();
		if (obj.countriesLoaded == true)
		{
			// "----" explicitly asks for the default country.
			if (code.equals("----"))
			{
				// Default
				selectedCountry = obj.defaultCountry;
			}
			else
			{			
				// Find its matching country code
				for (int i = 0; i < obj.countries.length; i++)
				{
					for (int j = 0; j < obj.countries[i].length; j++)
					{
						if (obj.countries[i][j].code.equals(code))
						{
							selectedCountry = obj.countries[i][j];
							// Only the inner loop is left here. If a code appears in several
							// categories, the last match wins.
							break;
						}
					}
				}		
			}
		}

		// An unknown code or a failed load falls back to the default. That default is null if no
		// entry matched the default code.
		if (selectedCountry == null)
		{
			selectedCountry = defaultCountry;
		}
	}
	
	/**
	 * Determines the default country code from the server parameters or,
	 * failing that, from the customization settings.
	 * 
	 * @return default country code
	 */
	public static String getDefaultCountryCode()
	{
		// Precedence is server parameter 15, then the DEFAULT_COUNTRY_CODE customization
		// setting.
		if (ServerParams.hasParam((short) 15))
			return ServerParams.getParam((short) 15);
		return ResourceManager.getInstance().getSettings().getString("DEFAULT_COUNTRY_CODE");		
	}

	protected final void readData(DataInputStream is) throws IOException
	{
		// Layout is a flag count, then each flag as a short length plus bytes. Next comes a
		// category count, each category with an ignored title, a short entry count and its
		// entries.
		int count = is.readShort();
		int size;
		byte catCount;
		int i;
		short c;
		String code;
		String name;
		short ncc;
		short ndd;
		int minDigits;
		int maxDigits;
		int delay;
		int flagIndex;

		// Read the flags' images
		flagImages = new BaseImage[count];
		flagData = new byte[count][];
		for(i = 0; i < count; i++)
		{
			size = (int)is.readShort();
			flagData[i] = new byte[size];
			is.readFully(flagData[i]);
		}

		// Read the country codes, names and other parameters
		catCount = is.readByte();
		countries = new CountryEntry[catCount][];
		
		// Get the default country code
		String countryCode = CountryLoader.getDefaultCountryCode();

		// Process all categories
		for(i = 0; i < catCount; i++)
		{
			is.readUTF();
			count = is.readShort();
			countries[i] = new CountryEntry[count];
			totalCount += count;

			for(c = 0; c < count; c++)
			{
				code = is.readUTF();
				name = is.readUTF();
				ncc = is.readShort();
				ndd = is.readShort();
				minDigits = is.readInt();
				maxDigits = is.readInt();
				delay = is.readInt();
				// The file holds seconds, so 3 becomes 3000 ms.
				delay = (delay * 1000);
				flagIndex = is.readShort();
				countries[i][c] = new CountryEntry(code, name, (int)ncc, (int)ndd, minDigits, maxDigits, delay, flagIndex);
				
				if (code.equals(countryCode)) 
				{
					defaultCountry = countries[i][c];
				}
			}
		}

		countriesLoaded = true;
	}

	public final InputStream openStream(String name)
	{
		return ResourceManager.getInstance().openStream(this.name, name);
	}

	/**
	 * Gets the flag image for one of the countries specified in the given
	 * CountryEntry.
	 * 
	 * @param country the country of the needed flag
	 * @return the flag image
	 */
	public final BaseImage getFlag(CountryEntry country)
	{
		// Flags are decoded from their raw bytes on first request and cached by index. flagIndex
		// must be below the flag count read in readData.
		BaseImage img;
		int index = country.flagIndex;

		img = flagImages[index];
		if (img == null)
		{
			img = BaseImage.fromBytes(flagData[index], 0, flagData[index].length);
			flagImages[index] = img;
		}
		
		return img;
	}
}
