/*
 * Reads the table of available languages and tracks which one is current. readData parses each
 * entry from the binary file and takes the third charset code and name from the settings, so
 * settings must load first. selectLanguage picks the current entry by id and falls back to the
 * FIRST_LANGUAGE setting. The getters and setDataFile then read from or change that entry.
 */
package inca.app.resource;

import app.map.util.ServerParams;

import app.core2.RecordStoreManager;
import app.core2.ResourceLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LanguageResource extends ResourceLoader {

protected LanguageResource(RecordStoreManager host) {
	super(host);
	name = "languages";
	path = "/languages.bin";
}

// data
public LanguageInfo[] languages;
public LanguageInfo currentLanguage;

// methods
public final void selectLanguage(String languageId) {

	boolean success;
	success = activateLanguage(languageId);

	// if language is not available fall back to default language
	if( !success ) {
		// If the fallback cannot be resolved or also fails, currentLanguage keeps its earlier
		// value.
		ResourceManager rmgr = ResourceManager.getInstance();
		if( rmgr == null ) { return; }
		CustomizationLoader settings = rmgr.getSettings();
		if( settings == null ) { return; }
		String defaultLanguage = settings.getString("FIRST_LANGUAGE");
		if( defaultLanguage == null ) { return; }
		activateLanguage(defaultLanguage);
	}
}

public final String getLanguageCode(int index) {

	// Missing data gives "" here but null from getLanguageName.
	if( currentLanguage == null || index >= currentLanguage.codes.length ) { return ""; }

	return currentLanguage.codes[index];
}

public final String getLanguageName(int index) {

	if( currentLanguage == null || index >= currentLanguage.names.length ) { return null; }

	return currentLanguage.names[index];
}

public final void setDataFile(String subPath) {

	if( subPath == null ) {
		// With no path given, the first fallback file is used, or null when the entry listed none.
		if( currentLanguage.fallbackFiles == null ) {
			currentLanguage.currentFile = null;
		} else {
			currentLanguage.currentFile = currentLanguage.fallbackFiles[0];
		}
	} else {
		currentLanguage.currentFile = subPath;
	}
}

public final InputStream openStream(String resourceName) {

	return ResourceManager.getInstance().openStream(name, resourceName);
}

// internal methods (private and protected)
private boolean activateLanguage(String languageID) {

	// The first matching id wins; on a match the entry's fontPath and fontFile are copied into the
	// ServerParams fields.
	for( int i=0; i<languages.length; i++ ) {

		if( languageID.equals(languages[i].languageId) ) {
			currentLanguage = languages[i];
			ServerParams.userAgent = currentLanguage.fontPath;
			ServerParams.language = currentLanguage.fontFile;
			return true;
		}
	}

	return false;
}

protected final void readData(DataInputStream dis) throws IOException {

	// Layout per entry: id, display name, a right-to-left flag compared case-insensitively with
	// "true", font name, two code/name pairs, font path, font file, then a byte count followed by
	// that many fallback file names.
	int numLanguages = dis.readByte();
	languages = new LanguageInfo[numLanguages];

	for( int i=0; i<numLanguages; i++ ) {

		languages[i] = new LanguageInfo(this);

		LanguageInfo li = languages[i];
		CustomizationLoader settings = ResourceManager.getInstance().getSettings();
		li.codes = new String[3];
		li.names = new String[3];

		li.languageId = dis.readUTF();
		li.displayName = dis.readUTF();

		String rightToLeft = dis.readUTF();

		if( rightToLeft.equalsIgnoreCase("true") ) {
			li.rightToLeft = true;
		}

		li.fontName = dis.readUTF();

		li.codes[0] = dis.readUTF();
		li.names[0] = dis.readUTF();

		li.codes[1] = dis.readUTF();
		li.names[1] = dis.readUTF();

		li.codes[2] = settings.getString("THIRD_LANG_CODE");
		li.names[2] = settings.getString("THIRD_LANG_NAME");

		li.fontPath = dis.readUTF();

		li.fontFile = dis.readUTF();

		byte numFiles = dis.readByte();
		// A count of zero leaves fallbackFiles null, which setDataFile(null) turns into a null
		// current file.
		if( numFiles > 0 ) {
			li.fallbackFiles = new String[numFiles];

			for( int j=0; j<numFiles; j++ ) {
				li.fallbackFiles[j] = dis.readUTF();
			}
		}
	}
}
}
