package inca.positioning;

/**
 * Plain holder of a mode byte, enabled flag and sequence number.
 */
public final class StatusFlags {
   public byte mode;
   public boolean enabled;
   public short sequence;
}
