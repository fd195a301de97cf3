/*
 * Loads up to three character-set images for the current language's charset codes and keeps them
 * for lookup by code. load reads those codes and names from the language resource, so the
 * languages must already be loaded. It builds each file path from the prefix set by
 * setLanguagePrefix. Each inherited load fills pending through readData, and load copies pending
 * into the primary, secondary or tertiary slot before building the next path. findCharset then
 * matches a code against those slots.
 */
package inca.app.resource;

import app.chat.text.TextAreaImageData;
import app.textfield.AutoCompleteTextField;

import app.core2.RecordStoreManager;
import app.core2.ResourceLoader;

import java.io.DataInputStream;
import java.io.InputStream;

public final class CharsetResource extends ResourceLoader {

protected CharsetResource(RecordStoreManager host) {
	super(host);
	name = "charset";
}

// charsets
public TextAreaImageData primaryCharset;
public TextAreaImageData secondaryCharset;
private TextAreaImageData tertiaryCharset;
private TextAreaImageData pending;

// names
private String filePrefix = "/charset/simple_";

// methods
public final void setLanguagePrefix(String prefix) {

	// A null or empty prefix keeps the default; prefix "std" with code "de" gives
	// "/charset/std_de.bin".
	if( prefix != null && prefix.length() > 0 ) {
		filePrefix = "/charset/" + prefix + "_";
	}
}

public final boolean load() {

	boolean loaded = true;

	// Once loaded, this returns true without reading again; otherwise the returned value comes
	// from the last charset attempted.
	if( !this.loaded ) {
		// create path for primary charset
		LanguageResource langResource;
		langResource = ResourceManager.getInstance().getLanguages();

		String primaryCode = langResource.getLanguageCode(0);
		String secondaryCode = langResource.getLanguageCode(1);
		String tertiaryCode = langResource.getLanguageCode(2);

		path = (new StringBuffer()).append(filePrefix).append(primaryCode).append(".bin").toString();

		// load the primary charset
		loaded = super.load();
		// Reset so the next charset is read through the same inherited load; the tertiary branch
		// resets it the same way.
		this.loaded = false;

		if( loaded == true ) {
			primaryCharset = pending;
			primaryCharset.languageName = langResource.getLanguageName(0);
			primaryCharset.key = primaryCode;
			// The text fields' input modes and their icons come from the primary charset.
			AutoCompleteTextField.setPromptData(primaryCharset.labels, primaryCharset.imagePaths, true);
			path = (new StringBuffer()).append(filePrefix).append(secondaryCode).append(".bin").toString();

			// load the secondary charset
			pending = null;
			loaded = super.load();
			if( loaded == true ) {
				secondaryCharset = pending;
				secondaryCharset.languageName = langResource.getLanguageName(1);
				secondaryCharset.key = secondaryCode;
			}
			// The tertiary charset is loaded only for a non-null code that differs from both
			// others; otherwise its slot is cleared.
			if( tertiaryCode != null && !tertiaryCode.equals(primaryCode) && !tertiaryCode.equals(secondaryCode) ) {
				this.loaded = false;
				path = (new StringBuffer()).append(filePrefix).append(tertiaryCode).append(".bin").toString();

				// load the tertiary charset
				pending = null;
				loaded = super.load();
				if( loaded == true ) {
					tertiaryCharset = pending;
					tertiaryCharset.languageName = langResource.getLanguageName(2);
					tertiaryCharset.key = tertiaryCode;
				} else {
					tertiaryCharset = null;
				}

			} else {
				// no tertiary language
				tertiaryCharset = null;
			}
		}
	}

	return loaded;
}

public final TextAreaImageData findCharset(String code) {
	// Slots are checked in order, so a code shared by two slots returns the earlier one; null
	// comes back when none match.
	if( primaryCharset != null && primaryCharset.key.equals(code) ) {
		return primaryCharset;
	} else if( secondaryCharset != null && secondaryCharset.key.equals(code) ) {
		return secondaryCharset;
	} else if( tertiaryCharset != null && tertiaryCharset.key.equals(code) ) {
		return tertiaryCharset;
	} else {
		return null;
	}
}

public final InputStream openStream(String resourceName) {

	return ResourceManager.getInstance().openStream(name, resourceName);
}

// methods (protected)
protected final void readData(DataInputStream dis) {

	pending = new TextAreaImageData();
	pending.read(dis);
}
}
