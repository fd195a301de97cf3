/*
 * Owns one loader per resource kind and is reached as a single shared instance created by init.
 * The constructor registers each loader in resourceTable under the loader's name. That name is the
 * key invalidate uses and the record store name openStream reads from. The load checks call each
 * loader's load in a fixed order, with settings first because language data reads from them. The
 * getters hand out a loader only once its loaded flag is set and return null before that.
 */
package inca.app.resource;

import app.core2.Config;
import app.core2.RecordStoreManager;
import app.core2.ResourceLoader;

import app.map.util.HyphenCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceManager {

	// private, the instance is created through init()
	private ResourceManager(RecordStoreManager host, Config config) {

		// create and register the data loaders

		countryResource = new CountryLoader(host);
		resourceTable.put(countryResource.name, countryResource);

		// sounds
		soundResource = new SoundResource(host);
		resourceTable.put(soundResource.name, soundResource);

		// languages and text
		languageResource = new LanguageResource(host);
		resourceTable.put(languageResource.name, languageResource);
		textResource = new TextResource(host);
		resourceTable.put(textResource.name, textResource);

		imageResource = new ImageLoader(host);
		resourceTable.put(imageResource.name, imageResource);

		fontResource = new FontLoader(host);
		resourceTable.put(fontResource.name, fontResource);

		// charsets
		charsetResource = new CharsetResource(host);
		// The prefix is set at construction, so charset paths use it from the first load.
		charsetResource.setLanguagePrefix(config.getLanguagePrefix());
		resourceTable.put(charsetResource.name, charsetResource);

		templateResource = new TemplateLoader(host);
		resourceTable.put(templateResource.name, templateResource);

		carouselResource = new CarouselLoader(host);
		resourceTable.put(carouselResource.name, carouselResource);

		dictionaryResource = new DictionaryLoader(host);
		resourceTable.put(dictionaryResource.name, dictionaryResource);

		// settings
		settings = new CustomizationLoader(host);
		resourceTable.put(settings.name, settings);

		// lwuit data
		themeResource = new LwuitLoader(host);
		resourceTable.put(themeResource.name, themeResource);
	}

	// create the one and only resource manager
	public static void init(RecordStoreManager host, Config config) {
		// Later calls are ignored, so the host and config passed the first time stay in use;
		// getInstance returns null until init runs.
		if( instance == null ) {
			instance = new ResourceManager(host, config);
		}
	}

	public static ResourceManager getInstance() { return instance; }

	// data
	private static ResourceManager instance = null;

	private CountryLoader countryResource;
	private SoundResource soundResource;
	private LanguageResource languageResource;
	private TextResource textResource;
	private ImageLoader imageResource;
	private FontLoader fontResource;
	private CharsetResource charsetResource;
	private TemplateLoader templateResource;
	private CarouselLoader carouselResource;
	private DictionaryLoader dictionaryResource;
	private CustomizationLoader settings;
	private LwuitLoader themeResource;

	private Hashtable resourceTable = new Hashtable();

	// methods
	public final void invalidate(String what) {
		
		ResourceLoader resource;
		resource = (ResourceLoader)resourceTable.get(what);
		// The name must match a registered loader; clearing its flag makes the next load read it
		// again, and its getter returns null until then.
		resource.loaded = false;
		// Invalidating images also empties the image and hyphen caches and resets the loader
		// registered as "lwuit".
		if (what.equals("images")){
		    app.map.util.ImageLoader.clearCache();
		    HyphenCache.clearCache();
		    resource=(ResourceLoader) resourceTable.get("lwuit");
		    resource.loaded=false;
		}
	}

	public final boolean isAllLoaded() {

		boolean allLoaded = true;
		// The && chain stops at the first failure, so later loaders are not attempted in that
		// call; charsets are not part of this check.
		allLoaded = allLoaded && settings.load();
		allLoaded = allLoaded && textResource.load();
		allLoaded = allLoaded && countryResource.load();
		allLoaded = allLoaded && imageResource.load();
		allLoaded = allLoaded && soundResource.load();
		allLoaded = allLoaded && languageResource.load();
		allLoaded = allLoaded && templateResource.load();
		allLoaded = allLoaded && fontResource.load();
		allLoaded = allLoaded && carouselResource.load();
		allLoaded = allLoaded && dictionaryResource.load();
		allLoaded = allLoaded && themeResource.load();

		return allLoaded;
	}
	
	public final boolean isCoreLoaded() 
	{
		boolean isSettingsLoaded = settings.load();
		boolean isFontsLoaded = true;
		
		// When MULTI_LANGUAGE_MODE is 1, fonts are skipped and counted as loaded.
		if(isSettingsLoaded && instance.getSettings().getInt("MULTI_LANGUAGE_MODE") != 1) {
			isFontsLoaded= fontResource.load();
		}
						
		boolean isLanguagesLoaded = languageResource.load();
		// Languages are always attempted. Images and text are attempted only if fonts and
		// languages succeeded, and in that order.
		boolean allLoaded = isFontsLoaded && isLanguagesLoaded && imageResource.load() && textResource.load() && isSettingsLoaded;
		if (allLoaded) return true;
		else return false;
	}
	
	public final boolean reloadFonts(){
		// Clearing the flag forces a fresh read instead of returning the cached result;
		// reloadAnimations does the same for the theme loader.
		fontResource.loaded = false;
		return fontResource.load();
	}
	
	public final boolean isLanguageLoaded() {
		return languageResource.load();
	}
	
	public final boolean reloadAnimations() {
		themeResource.loaded = false;
		return themeResource.load();
	}
	
	public final boolean isCharsetLoaded() {
		// Charsets read the current language's codes, so this should follow a successful language
		// load.
		return charsetResource.load();
	}

	public final CountryLoader getImages() {
		// Each getter returns its loader only after a successful load, else null.
		if( countryResource.loaded ) {
            		return countryResource;
        	} else {
            		return null;
        	}
    }

    	public final SoundResource getSounds() {
		if( soundResource.loaded ) {
			return soundResource;
		} else {
			return null;
		}
    	}

	public final LanguageResource getLanguages() {
		if( languageResource.loaded ) {
			return languageResource;
		} else {
			return null;
		}
	}

    	public final FontLoader getFonts() {
		if( fontResource.loaded ) {
			return fontResource;
		} else {
			return null;
		}
    	}

	public final CharsetResource getCharsets() {
		if( charsetResource.loaded ) {
			return charsetResource;
		} else {
			return null;
		}
	}

	public final ImageLoader getImageLoader() {
		if( imageResource.loaded ) {
			return imageResource;
		} else {
			return null;
		}
	}

	public final CarouselLoader getUiResource() {
		if( carouselResource.loaded ) {
			return carouselResource;
		} else {
			return null;
		}
	}
	
	public final TemplateLoader getLevels() {
		if( templateResource.loaded ) {
			return templateResource;
		} else {
			return null;
		}
	}
	
	public final DictionaryLoader getAnimations() {
		if( dictionaryResource.loaded ) {
			return dictionaryResource;
		} else {
			return null;
		}
	}

	public final CustomizationLoader getSettings() {
		if( settings.loaded ) {
			return settings;
		} else {
			return null;
		}
	}
	
	final InputStream openStream(String resourceName, String resourcePath) {

		InputStream inputStream;
		// Bytes stored under the loader's name take precedence; otherwise the same path is opened
		// from the bundled resources, which may give null.
		byte[] bytes = ResourceStore.readResourceBytes(resourceName, resourcePath);

		if( bytes != null ) {
			inputStream = new ByteArrayInputStream(bytes);

		} else {
			inputStream = getClass().getResourceAsStream(resourcePath);
		}

		return inputStream;
	}
}
