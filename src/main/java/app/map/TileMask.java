/*
 * Tracks layer bits through five masks: needed, toRequest, pending, sent and available. applyOp
 * moves bits forward, so adding bits to one stage clears them from the stage before it. Removing a
 * layer clears it from all five, and OP_CLEAR drops every in-flight request while keeping needed
 * and available. Tile drives it as it requests and receives layers.
 */
package app.map;

public final class TileMask {

	private int needed = 0;
	private int toRequest = 0;
	private int pending = 0;
	private int sent = 0;
	private int available = 0;
	public boolean availableChanged = false;

	public final void applyOp(int op, int layer) {
		switch (op) {
			case OP_ADD_NEEDED :
				needed |= layer;
				return;
			case OP_ADD_TO_REQUEST :
				toRequest |= layer;
				return;
			case OP_ADD_PENDING :
				pending |= layer;
				// XOR with all ones is a bitwise NOT, so this clears exactly the given bits.
				toRequest &= (layer ^ 0xFFFFFFFF);
				return;
			case OP_ADD_SENT :
				sent |= layer;
				pending &= (layer ^ 0xFFFFFFFF);
				return;
			case OP_ADD_AVAILABLE :
				available |= layer;
				sent &= (layer ^ 0xFFFFFFFF);
				// Stays latched until Tile.consumeMaskChange reads and resets it.
				availableChanged = true;
				return;
			case OP_REMOVE_LAYER :
				needed &= (layer ^ 0xFFFFFFFF);
				toRequest &= (layer ^ 0xFFFFFFFF);
				pending &= (layer ^ 0xFFFFFFFF);
				sent &= (layer ^ 0xFFFFFFFF);
				available &= (layer ^ 0xFFFFFFFF);
				return;
			case OP_CLEAR :
				toRequest = 0;
				pending = 0;
				sent = 0;
				return;

			default :
				return;
		}
	}

	public final void updateNeeded() {
		// request what is needed but neither available nor already on its way
		applyOp(OP_ADD_TO_REQUEST, needed & ~available & ~pending & ~sent );
	}

	public final boolean hasFlag(int layer) {
		return (needed & layer) > 0 ? true : false;
	}
	
	public final int getAvailable() {
		return available;
	}

	public final int getToRequest() {
		return toRequest;
	}

	public final int getPending() {
		return pending;
	}

	public final boolean isEmpty() {
		return toRequest == 0 && pending == 0 && sent == 0 && available == 0 ? true : false;
	}

	public final void resetSent() {
		// Forgetting the sent layers and recomputing asks again for those still needed and not yet
		// available.
		sent = 0;
		updateNeeded();
	}

	public final boolean hasChanges() {
		// An available bit that is not needed, such as one added by a full read, also counts as a
		// change.
		return needed != available ? true : false;
	}
	
	public final String toString() {
        return new StringBuffer()
                .append("Tile mask is:\t")
                .append("needed: ").append(needed)
                .append("\tto request: ").append(toRequest)
                .append("\tpending: ").append(pending)
                .append("\tsent: ").append(sent)
                .append("\tavailable: ").append(available)
          .toString();
	}
    
	public static final int OP_ADD_NEEDED = 0;
	public static final int OP_ADD_TO_REQUEST = 1;
	public static final int OP_ADD_PENDING = 2;
	public static final int OP_ADD_SENT = 3;
	public static final int OP_ADD_AVAILABLE = 4;
	public static final int OP_REMOVE_LAYER = 5;
	public static final int OP_CLEAR = 6;
}
