package app.map.util;

import app.core2.ResourceLoader;
import app.core.BaseImage;
import java.io.InputStream;
import java.util.Hashtable;

// Cache of the data loaded by name
public final class HyphenCache {

	// The cache of all loaded data
	private static Hashtable cache = new Hashtable();

	private static ResourceLoader loader = null;

	public static void setLoader(ResourceLoader loader) {
		HyphenCache.loader = loader;
	}

	public static InputStream openStream(String theName) {
		// setLoader must have been called first.
		return loader.openStream(theName);
	}

	/**
	 * Returns null for an empty name, no loader or an unavailable image. A failed load is cached
	 * as emptyImage even if cacheIt is false, so it is not retried until clearCache. Load
	 * exceptions count as unavailable.
	 */
	public static BaseImage getTree(String theTreeName, boolean cacheIt) {

		if (theTreeName == null || theTreeName.equals("") || loader == null)
			return null;

		// 1st, get it from the cache
		BaseImage aTree = (BaseImage) cache.get(theTreeName);

		// If not found
		if (aTree == null) {

			// 2nd, try to load it through the loader
			try {
				InputStream inpStrm = loader.openStream(theTreeName);
				if (inpStrm != null) {
					try {
						aTree = BaseImage.read(inpStrm);
					} finally {
						inpStrm.close();
					}
					if (cacheIt)
						cache.put(theTreeName, aTree);
				}
			} catch (Exception e) {
			}

			// In case it is not available, return an empty tree
			if (aTree == null) {
				aTree = ImageLoader.emptyImage;
				// Remember that this name is not available
				cacheIt = true;
			}

			if (cacheIt) {
				cache.put(theTreeName, aTree);
			}

		}

		if (aTree == ImageLoader.emptyImage)
			return null;

		return aTree;

	}

	public static void reset() {
		clearCache();
	}

	public static void clearCache() {
		// Also forgets the remembered misses.
		cache = new Hashtable();
	}
}
