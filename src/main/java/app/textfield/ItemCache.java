package app.textfield;

import app.core.Component;
import app.core.ListBase;
import app.core.event.DataChangedListener;
import app.core.list.CellRenderer;
import app.core.list.RouteList;

import java.util.Vector;

/**
 * Caches the items created by a delegate item source. Normal and selected items are kept in separate caches.
 */
public final class ItemCache implements DataChangedListener, CellRenderer {
    
    // list of cached items
    private Vector cachedItems; 
    
    // cached items for the selected state
    private Vector altCache;
    
    /** delegate CellRenderer */ 
    private CellRenderer delegate;

    /** list whose items are cached */
    private RouteList list;
    
    /**
     * Creates an item cache for the given list and item source.
     * @param set the list whose items are cached
     * @param source the underlying item source
     */ 
    public ItemCache(RouteList set, CellRenderer source) {
        // Both caches start empty and are sized to the list only in attach() or when getItem()
        // reaches past their end.
        cachedItems = new Vector();
        altCache = new Vector();
        delegate = source;
        list = set;
    }
    
    /**
     * Stops observing the list and clears the caches.
     */
    public final void release() {
        // Stop observing first, so list changes no longer shift or clear entries in the caches
        // being emptied.
        list.removeObserver(this);
        cachedItems.removeAllElements();
        if (altCache != null) {
            altCache.removeAllElements();
        } 
    }

    /**
     * Sizes the caches to the list and registers this cache as an observer of the list.
     */
    public final void attach() {
        if (list != null) {
            resize(list.size());
            // The caches are sized before observing, so insert and remove notifications index into
            // caches as long as the list.
            list.addObserver(this);
        }
    }

    /** {@inheritDoc} */
    public final Component getItem(ListBase base, Object context, int index, boolean isSelected) {
        
        Vector tmp = cachedItems;                
        // Selected renderings go to their own cache, so they never replace the normal component
        // stored for the same index.
        if (isSelected && altCache != null) {
            tmp = altCache;
        }
        
        Component cell = null;
        // Both caches are always resized together, so this bound also holds for the selected
        // cache.
        if (index < cachedItems.size()) { 
            cell = (Component) tmp.elementAt(index);
            
        }
        if (cell == null) {
            cell = delegate.getItem(base, context, index, isSelected);            
            if (index >= cachedItems.size()) {
                int mx = 0;
                if (list == null || list.size() <= 0) {}
                else { 
                    mx = list.size(); 
                }
                // Grows both caches together to the list size, or past the index when the list is
                // empty or shorter.
                resize(Math.max(index + 1, mx));
            }
            tmp.setElementAt(cell, index);
        }
        return cell;
    }
    
    /**
     * Sets the given capacity for both caches.
     * @param capacity the given size.
     */
    private void resize(int capacity) { 
        
        cachedItems.setSize(capacity);
        altCache.setSize(capacity);

    }
    
    /** {@inheritDoc} */
    public final Component getDefaultItem(ListBase base) {        
        return delegate.getDefaultItem(base);                
    }

    /** {@inheritDoc} */
    public final void changeItems(int idx, int pos) {
        
        // 1 is an insert and 2 a change; any other value is a removal. Positions past the cache
        // end are ignored because nothing is cached there yet.
        if (idx == 1) {
            // an item was inserted
            if (pos < cachedItems.size()) {
                cachedItems.insertElementAt(null, pos);
            }
            if (altCache != null && pos < altCache.size()) {
                altCache.insertElementAt(null, pos);
            }
            
        } else if (idx == 2) {
            // an item was changed
            if (pos < cachedItems.size()) {
                cachedItems.setElementAt(null, pos);
            }
            if (altCache != null && pos < altCache.size()) {
                altCache.setElementAt(null, pos);
            }
        } else {
            if (pos < cachedItems.size()) {
                cachedItems.removeElementAt(pos);
            }
            if (altCache != null && pos < altCache.size()) {
                altCache.removeElementAt(pos);
            }
        }
    }

}
