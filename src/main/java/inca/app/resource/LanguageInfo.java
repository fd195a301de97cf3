/*
 * Holds one language entry read from the languages file: ids, right-to-left flag, font data, three
 * charset codes and names, and data file choices.
 */
package inca.app.resource;

public final class LanguageInfo {

public LanguageInfo(LanguageResource owner) {
	currentFile = null;
	fallbackFiles = null;
	rightToLeft = false;
}

public String languageId;
public String displayName;
public boolean rightToLeft;

public String fontName;

public String[] codes;
public String[] names;

public String fontPath;
public String fontFile;

public String currentFile;
public String[] fallbackFiles;
}
