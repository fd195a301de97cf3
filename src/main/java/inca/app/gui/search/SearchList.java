/*
 * Lays out a scrolling list of search results whose items may not be loaded yet, caching each
 * item's top offset and preferred size by index in two hashtables. computeOffset fills the offset
 * cache by walking down from the nearest cached entry above, and keeps only a window of about 60
 * indices on either side of the index it was asked for. getItemSize fills the size cache on
 * demand. layoutItem places an item either at its plain offset or relative to the selected item,
 * depending on the mode. reset clears both caches but keeps the cursor item at its previous
 * offset.
 */
package inca.app.gui.search;

import app.textfield.SelectableList;
import app.core.Component;
import app.core.geom.Bounds;
import app.core.geom.Size;
import app.core.resource.Resource;

import java.util.Hashtable;

/**
 * List of search results that caches item offsets and sizes.
 */
public final class SearchList extends SelectableList {

	/**
	 * Maps an Integer index to the Integer top offset of that item in content pixels;
	 * computeOffset evicts entries as it moves, so the table stays small.
	 */
	private Hashtable offsets = new Hashtable(60);
	/**
	 * Maps an Integer index to the cell's preferred Size; entries are removed only by reset.
	 */
	private Hashtable sizes = new Hashtable(60);

	/**
	 * Highest index at which computeOffset found loaded data; it is only ever raised.
	 */
	private int highestLoaded = 0;
	
	
	/**
	 * The list's theme style name (the toolkit reads a component's style name here).
	 */
	protected final String componentName() {
		return "SearchList";
	}
	
	public SearchList() {
		setMode(0);
	}

	/** The list's model: the owner's search results. */
	private SearchResultList results() {
		return (SearchResultList) getModel();
	}
	
	public final Bounds computeVisibleArea() {
		Resource r = getResource();
		int w = getWidth() - r.getMetric(3) -
					r.getMetric(1) - getScrollbarSpace();

		Bounds b = new Bounds();

		layoutItem(getSelectedIndex(), w, b, getElementSize(true),
											 getElementSize(true), false);
		return b;
	}
	
	
	public final void reset() {
		int cursor = results().getCursorIndex();

		// The cursor's offset is read before the caches are cleared so it can be put back after
		// the relayout.
		Object offset = offsets.get(new Integer(cursor));

		offsets.clear();
		sizes.clear();

		updateLayout(true);
		
		// Keep the cursor item at its old offset and rebuild the offsets above it
		if (offset != null &&
					null != results().getItemAt(cursor)) {
			offsets.put(new Integer(cursor), offset);
			int y = ((Integer)offset).intValue();
			// Walking upward, each item's top is the top of the item below minus this item's
			// height and the gap. For example, a cursor at 400 with a 50-pixel item and a 4-pixel
			// gap above it gives 346. The walk stops at the first item that is not loaded.
			for (int i = cursor - 1; i >= 0; --i) {
				Object data = results().getItemAt(i);
				if (data == null) {
					break;
				}
				Component c = cellAt(i);
				y -= c.getPreferredSize().getHeight();
				y -= getItemGap();

				sizes.put(new Integer(i), c.getPreferredSize());
				offsets.put(new Integer(i), new Integer(y));

			}
		}
		
	}
	
	public final void onResized(int width, int height) {
		super.onResized(width, height);
	}
	
	protected final int findFirstVisibleIndex(int offset, int scrollOffset) {
		// Viewport top in content coordinates: the scroll offset minus the top padding metric.
		int top = scrollOffset - getResource().getMetric(0);

		int index = results().owner.getCount2();

		// Starting at the index from getCount2, the loop moves up one index while the cached top
		// lies at or above the viewport top. It returns the index just before the first one whose
		// top lies below the viewport top. When that index has no cache entry, it steps back once
		// more before subtracting one.
		for (;;) {
			Object obj = offsets.get(new Integer(index));
			if (obj == null) {
				--index;
			} else {
				int itemTop = ((Integer)obj).intValue();
				if (itemTop <= top) {
					++index;
					continue;
				}
			}
			return index - 1;
		}
	}
	
	
	protected final int computeOffset(int index) {
		Object obj = offsets.get(new Integer(index));
		if (obj != null) {
			return ((Integer)obj).intValue();
		}

		int offset = 0;

		// Offsets are counted from the index getCount2 returns, clamped to 0, whose top is taken
		// as 0 unless a cached entry nearer the target is found.
		int firstIndex = results().owner.getCount2();
		if (firstIndex < 0) {
			firstIndex = 0;
		}
		int topIndex = firstIndex;

		// Start from the nearest cached offset above the index
		for (int i = index - 1; i >= firstIndex; --i) {
			obj = offsets.get(new Integer(i));
			if (obj != null) {
				offset = ((Integer)obj).intValue();
				topIndex = i;
				break;
			}
		}

		// Only offsets within 60 entries of the current index stay cached
		for (int k = topIndex; k < index; ++k) {
			// Items that are not loaded add no height and are not cached, so the running offset
			// passes over them unchanged.
			Object data = results().getItemAt(k);
			if (data != null) {
				Component c = cellAt(k);

				int newIndex = k;
				// Before storing index k, the entry 60 below is evicted, and after it the entry 60
				// above. For example, storing 75 removes 15 and 135.
				if (newIndex - 60 >= 0) {
					offsets.remove(new Integer(newIndex - 60));
				}
				offsets.put(new Integer(newIndex), new Integer(offset));
				sizes.put(new Integer(newIndex), c.getPreferredSize());

				int newIndex2 = k;
				offsets.remove(new Integer(newIndex2 + 60));
				offset += c.getPreferredSize().getHeight();
				offset += getItemGap();
			}
			if (data != null && highestLoaded < k) {
				highestLoaded = k;
			}
		}

		// The requested index is stored with the same eviction, so the next call near it finds a
		// cached neighbour.
		int newIndex3 = index;
		if (newIndex3 - 60 >= 0) {
			offsets.remove(new Integer(newIndex3 - 60));
		}
		offsets.put(new Integer(newIndex3), new Integer(offset));
		
		newIndex3 = index;
		offsets.remove(new Integer(newIndex3 + 60));
		
		return offset;
	}

	protected final Size getItemSize(int index) {
		// An index that is not loaded gets a 0x0 size that is not cached, so it is looked up again
		// once data arrives. A loaded item with no cell is cached as 0x0.
		Size s = (Size)sizes.get(new Integer(index));
		if (s == null) {
			s = new Size(0, 0);
			Object data = results().getItemAt(index);
			if (data == null) {
				return s;
			}
			Component component = cellAt(index);
			if (component != null) {
				s = component.getPreferredSize();
			}
			sizes.put(new Integer(index), s);
		}
		return s;
	}
	
	public final void layoutItem(int index, int width, Bounds bounds,
											 Size scrollSize, Size itemSize, boolean invalidate) {
		Resource r = getResource();
		int x = r.getMetric(1);
		int y = r.getMetric(0);
		int cursor = getSelectedIndex();

		Bounds b = bounds;
		
		b.setLeft(x);
		int itemHeight = getItemSize(index).getHeight();
		b.setHeight(itemHeight);

		b.setWidth(width);

		int offset = 0;
		int h = getHeight() - r.getMetric(0) -
							r.getMetric(2);
		int position;
		// Mode 11 falls through into mode 10 after shifting items so that the one being laid out
		// sits at the bottom of the visible height h. With h 300, an item of 40 and a gap of 4,
		// the cursor item lands at 256. Mode 10 places items relative to the cursor's offset, and
		// other modes use the plain offset.
		switch (getMode()) {
			case 11:
				offset = h - (itemHeight + getItemGap());
			case 10:
				position = (computeOffset(index) - computeOffset(cursor));
				position += offset;
				position = alignItem(position, 1000, h, itemHeight + getItemGap());
			break;
			default:
				position = computeOffset(index);
		}
		y += position;
		// The final top is in viewport terms: top padding plus position, minus scrollOffset.
		b.setTop(y - scrollOffset);
	}

	
	/**
	 * Estimates the content height from up to ten items around the
	 * cursor, scaled to the number of visible items.
	 */
	protected final Size computeSize() {
		int count = 0;
		int itemCount = 0;
		int index = results().getCursorIndex();
		if (index >= 0) {
			// Up to five heights are summed from the cursor upward, stopping at the first zero
			// height. If fewer than five are found, up to four below the cursor are added.
			for (int k = index; k >= 0 && k > index - 5; --k) {
				Size s = getItemSize(k);

				if (s.getHeight() > 0) {
					count += s.getHeight();
					++itemCount;
				} else {
					break;
				}
			}

			if (itemCount < 5) {
				for (int k = index + 1; k < (index + 5); ++k) {
					Size s = getItemSize(k);

					if (s.getHeight() > 0) {
						count += s.getHeight();
						++itemCount;
					} else {
						break;
					}
				}
			}

		}
		
		if (itemCount > 0 && results().getVisibleCount() > 0) {
			// The average sampled height is scaled to the visible count. For example, five items
			// totalling 250 with 20 visible gives 1000. With no samples or no visible items, a
			// fixed 3000 is used.
			count = count * results().getVisibleCount() / itemCount;
		} else {
			count = 3000;
		}


		count += getResource().getMetric(0) +
						 getResource().getMetric(2);

		Size content = new Size(12, count);
		return content;
	}
	
	public final void setSelectedIndex(int index, boolean showItem) {
		// Negative indices throw; indices at or beyond the visible count are ignored without
		// effect.
		if (index < 0) {
			throw new IllegalArgumentException("Selection index is negative:" + index);
		}
		if (index < results().getVisibleCount()) {
			results().setSelectedIndex(index);
			if (showItem) {
				super.showItem(index);
			}
		}
	}

}
