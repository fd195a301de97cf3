/*
 * Holds per-satellite measurement arrays and a satellite count; five arrays start with 30 slots,
 * while prnIds, elevations, azimuths, snrs and flags2 start null.
 */
package app.gps.satellite;

import app.traffic.SearchTable;

public final class SatelliteData extends SearchTable {

    int[] prnIds;

    int[] pseudoRanges = new int[30];

    int[] carrierPhases = new int[30];

    int[] dopplers = new int[30];

    int[] timestamps = new int[30];

    int[] lockTimes = new int[30];

    int[] elevations;

    int[] azimuths;

    int[] snrs;

    int[] flags2;

    int satelliteCount;

    public SatelliteData() {
    }
}
