package app.textfield;

/**
 * An interface for completing an entered string.
 * <br> Completer interface allows implementers to define completion behavior as they see fit. 
 *
 */
public interface Completer {

    /**
     * Completes a prefix with any implementer-defined functionality, returning
     * a string (if found) or null (if not found).
     * @param prefix the prefix of the word to complete 
     * @return the full word if a match is found, null otherwise
     */
    String complete(String prefix);
    
}
