/*
 * Plain mutable record of public fields with no behavior; lastModified starts at Long.MIN_VALUE
 * rather than zero.
 */
package inca.positioning;

public final class FileMetadata {
    public int priority;
    public String path;
    public String title, author;
    public long lastModified = Long.MIN_VALUE;
    public int retries, limit, timeout;
    public int size, count;
}
