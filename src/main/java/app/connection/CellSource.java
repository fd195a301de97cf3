package app.connection;

import app.report.LocationReport;

/**
 * Gives the phone's current cell (and network) identity, which CellLocator sends to the server to
 * have it turned into a position.
 */
public interface CellSource {

    /**
     * Fills the report with the current cell's ids; sets {@code valid} only when a cell id was
     * read.
     */
    void fillReport(LocationReport report);
}
