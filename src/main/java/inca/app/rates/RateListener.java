package inca.app.rates;

/**
 * Interface RateListener
 *  This interface receives the parking rates loaded from the server.
 */
public interface RateListener
{
    /**
     * Receives every entry of one rate list response, and an empty array when the count is zero.
     */
    public abstract void onRatesLoaded(RateEntry rates[]);
}
