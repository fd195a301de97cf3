/*
 * Holds four public integer margins, set by the constructor and printed as labelled text.
 */
package app.map.util;

public final class Margins {

	public int top = Integer.MIN_VALUE;
	public int bottom = Integer.MIN_VALUE;
	public int left = Integer.MIN_VALUE;
	public int right = Integer.MIN_VALUE;

	public Margins(int theTop, int theBottom, int theLeft, int theRight) {
		top = theTop;
		bottom = theBottom;
		left = theLeft;
		right = theRight;
	}

	/**
	 * Output reads like "top= 1 bottom= 2 left= 3 right= 4".
	 */
	public final String toString() {
		return new StringBuffer().append("top= ").append(top).append(" bottom= ").append(bottom).append(" left= ")
				.append(left).append(" right= ").append(right).toString();
	}

}
