package app.textfield;

/**
 * Default completer that searches a list of items for a prefix match.
 *
 */
public final class CompletionList implements Completer {
    
    /** list of strings */
    private String[] items;
    
    /*
     * Appends an element to the item list by copying the list into a new array.
     */
    private void appendItem(String result) {
        // With a null list nothing is appended and items stays null.
        if (items != null) {
            String[] tmp = new String[items.length + 1];
            int count = 0;
            for (int i = 0; i < items.length; i++) { 
                tmp[count] = items[i];                    
                count++;
            }
            tmp[items.length] = result;
            items = tmp;
        }
    }

    /**
     * Creates a completion list, with the given strings.
     * @param list strings to be added
     */
    public CompletionList(String[] list) {
        
        // appendItem swaps in a copy one longer, so the caller's array is left unchanged.
        this.items = list;
        
        // append a fixed extra entry to the list
        appendItem("\u05df\u00bf\u00bd\u05df\u00bf\u00bd\u05df\u00bf\u00bd\u05df\u00bf\u00bd\u05df\u00bf\u00bd");       
    }
    
    /**
     * Seeks the list of strings for a prefix match.
     *  
     */
    public final String complete(String prefix) {
        
        if (prefix == null) {
            return null;
        }

        // An empty prefix never completes.
        if (prefix.length() > 0) {            
            // toLowerCase will return same object if no changes are done
            int size = items.length;
            for (int i = 0; i < size; i++) {
                
                // Both the item and the prefix are lowercased, so the match ignores case;
                // the first match in array order wins.
                if (items[i].toLowerCase().startsWith(prefix.toLowerCase())) {                    
                    // An entry equal to the prefix, ignoring case, is skipped so a completion
                    // always adds characters.
                    if (items[i].equalsIgnoreCase(prefix)) {
                        continue;
                    }
                    
                    return items[i];
                } 
            }
        }

        return null;
    }

}
