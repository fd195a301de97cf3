/*
 * Completes typed text, looking first in the "SearchBar" history pool and then in the dictionary
 * for the current language. It returns the first entry that starts with the text but is not equal
 * to it. setLanguage swaps the single dictionary slot and falls back to "default" when the
 * language is null or has no words.
 */
package inca.app.clientapi;

import inca.app.MainApp;
import inca.app.resource.DictionaryLoader;
import inca.app.resource.ResourceManager;

import app.textfield.Completer;

public final class SuggestionProvider implements Completer {

    private MainApp app;
    private Pool searchBar;
    /**
     * Only one dictionary slot exists, so complete() searches at most one dictionary after the
     * history.
     */
    private String[][] dictionaries = new String[1][];

    public SuggestionProvider(MainApp app) {
        this.app = app;
        // previous search bar entries
        searchBar = this.app.syncManager.getEntry("SearchBar");
        // default dictionary
        dictionaries[0] = ResourceManager.getInstance().getAnimations().getWords("default");
    }

    public final void setLanguage(String language) {
        if (language == null) {
            dictionaries[0] = ResourceManager.getInstance().getAnimations().getWords("default");
        } else {
            dictionaries[0] = ResourceManager.getInstance().getAnimations().getWords(language);
            // Reference comparison against the loader's EMPTY marker detects a language with no
            // word list.
            if (dictionaries[0] == DictionaryLoader.EMPTY) {
                dictionaries[0] = ResourceManager.getInstance().getAnimations().getWords("default");
            }
        }
    }

    public final String complete(String text) {
        String match = null;
        // History is searched first, so earlier entries win over dictionary words. The pool's
        // count bounds the scan because the names array can have unused slots.
        match = findPrefixMatch(searchBar.names, searchBar.count, text);
        if (match == null) {
            for (int i = 0; i < dictionaries.length; ++i) {
                String hit = findPrefixMatch(dictionaries[i], dictionaries[i].length, text);
                if (hit != null) {
                    match = hit;
                    break;
                }
            }
        }
        return match;
    }

    /**
     * Each entry is lowercased before comparing, but the prefix is not. So "par" returns "Paris"
     * in its stored case, "paris" is skipped as equal, and a prefix with capitals such as "Par"
     * matches nothing.
     */
    private static String findPrefixMatch(String[] table, int count, String prefix) {
        if (table == null || prefix == null || prefix.length() <= 0) {
            return null;
        }
        // simply use linear search to quickly find the match
        for (int i = 0; i < count; ++i) {
            String matchData = table[i];
            if (matchData != null) {
                String data = matchData.toLowerCase();
                if (data.startsWith(prefix) && !data.equalsIgnoreCase(prefix)) {
                    return table[i];
                }
            }
        }
        return null;
    }
}
