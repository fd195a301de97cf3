package app.map.model;

/**
 * A listener notified of map render parameters.
 */
public interface RenderListener
{    
    /**
     * Base, step and height arrive together in a single call.
     */
    public void onRangeSet(int base, int step, int height);

    public void onIndexChanged(int newIndex);   

    public void onIndexSelected(int newIndex);
}
