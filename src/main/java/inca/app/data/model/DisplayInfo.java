package inca.app.data.model;

/**
 * How a result row is shown (SearchResultList.getDisplayInfo): the rows of text it takes. A count
 * of 0 or more has the row cell show the text in its title area with that many rows.
 */
public final class DisplayInfo {

	public final int lines;

	public DisplayInfo(int lines) {
		this.lines = lines;
	}
}
