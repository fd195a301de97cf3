/*
 * Presents a search section as list rows: with more than one layer each visible layer is a row,
 * with one layer each point of the first layer's groups is a row, and both follow the owner's
 * leading rows. The visible-row count is cached in the owner's index and mirrored in selectedRow,
 * the image count in cachedCount and point lookups in indexCache. resetSelection clears these
 * caches and reselects a row, and mergeEntries clears the point cache before splicing a second
 * layer's groups into the first. getMaxWidth and getRemainingWidth measure the first layer's
 * points beyond its image points and geo entries.
 */
package inca.app.gui.search;

import app.core.BaseImage;
import app.core.list.RouteList;
import app.search.SearchSection;
import app.map.util.HyphenCache;
import app.map.util.StringPool;
import inca.app.data.model.DisplayInfo;
import inca.app.listener.Settings;
import inca.app.model.Group;
import inca.app.model.Item;
import inca.app.model.Layer;
import inca.app.model.ObjectItem;
import inca.app.model.PlainItem;
import inca.app.model.TextSeparator;

import java.util.Hashtable;
import java.util.Vector;

public final class SearchResultList extends RouteList {
    /**
     * Result of countImages for the first layer, or -1 while not yet computed; getImageCount fills
     * it and resetSelection clears it.
     */
    private int cachedCount;
    /**
     * Visible-row count last computed by getVisibleCount, or -1 when that count was zero or was
     * cleared; while set, getVisibleCount reports it without recounting, and mergeEntries may
     * raise it.
     */
    public int selectedRow;
    /**
     * Maps an Integer row index (with the leading rows already removed) to the Item that getEntry
     * found in single-layer mode.
     */
    private Hashtable indexCache;
    Settings owner = null;

    public SearchResultList(Settings owner) {
        this.cachedCount = -1;
        this.selectedRow = -1;
        this.owner = owner;
        this.indexCache = new Hashtable();
    }

    /**
     * False only when a style exists and its section holds at most one layer; a missing style
     * counts as multiple, so the layer-per-row mode is used.
     */
    public final boolean hasMultipleResults() {
        boolean b;
        if (null != owner.getStyle() && owner.getStyle().getSearchSection().places.size() <= 1) {
            b = false;
        } else {
            b = true;
        }
        return b;
    }

    /**
     * In single-layer mode selectedRow survives, so the next getVisibleCount pushes the old count
     * back into the owner instead of recounting.
     */
    public final void resetSelection() {
        if (this.hasMultipleResults()) {
            this.selectedRow = -1;
        }
        owner.setOffset(-1);
        owner.setScale(-1);
        this.cachedCount = -1;
        owner.setIndex(-1);
        owner.getPanel().reset();
        this.indexCache.clear();

        // The counts are taken after the caches are cleared, so getCursorIndex triggers the
        // recount and the second call reads that fresh count from the owner.
        int cursorIndex = this.getCursorIndex();
        int visibleCount = this.getVisibleCount();
        // Clamps to the last row of RouteList's own size.
        if (visibleCount <= cursorIndex) {
            cursorIndex = super.size() - 1;
        }
        // With rows present but no usable selection the first row is chosen; an empty list selects
        // nothing.
        if (cursorIndex < 0 && visibleCount > 0) {
            cursorIndex = 0;
        }
        if (cursorIndex >= 0) {
            owner.getPanel().setSelectedIndex(cursorIndex, true);
        }
    }

    public final void reset() {
        this.resetSelection();
    }

    /** The rows the list shows: the owner's leading rows, then the visible results. */
    public final int size() {
        return owner.getCount2() + this.getVisibleCount();
    }

    public final Object get(int index) {
        return this.getItemAt(index);
    }

    public final Object getItem(int index) {
        return this.getItemAt(index);
    }

    /**
     * Layers show their origin image; an ObjectItem shows the image named by its BGI attribute, or
     * else the first layer's origin; any other row has no image.
     */
    public final BaseImage getImage(Object o) {
        BaseImage baseImage = null;
        if (o instanceof Layer) {
            baseImage = ((Layer) o).origin;
        } else if (o instanceof ObjectItem) {
            final String s = (String) ((ObjectItem) o).extra.attributes.get("BGI");
            if (s != null) {
                baseImage = HyphenCache.getTree(s, true);
            } else {
                SearchSection searchSection;
                if (null != owner.getStyle() && null != (searchSection = owner.getStyle().getSearchSection()) && searchSection.places.size() > 0) {
                    final Layer layer = (Layer) searchSection.places.elementAt(0);
                    if (layer.origin != null) {
                        baseImage = layer.origin;
                    }
                }
            }
        }
        return baseImage;
    }

    /** Same as getImage: the icon of the provider a row comes from. */
    public final BaseImage getProviderIcon(final Object o) {
        return this.getImage(o);
    }

    /**
     * A row whose text breaks into lines takes one row per line; other rows (and a missing one)
     * give null, left to the cell's own measure.
     */
    public final DisplayInfo getDisplayInfo(int index) {
        final Object row = this.getItemAt(index);
        final String text = row == null ? null : row.toString();
        if (text == null || text.indexOf('\n') < 0) {
            return null;
        }
        int lines = 1;
        // Each newline adds one line: "a\nb\nc" gives 3.
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            ++lines;
        }
        return new DisplayInfo(lines);
    }

    public final boolean isGroupAt(int index) {
        final Object itemAt = getItemAt(index);
        boolean b = false;
        if (itemAt != null && itemAt instanceof TextSeparator) {
            b = true;
        }
        return b;
    }

    /**
     * Selected index from RouteList, turned into -1 when it lies at or past the visible-row count;
     * the leading rows are not subtracted here.
     */
    public final int getCursorIndex() {
        final int cursorIndex = super.getSelectedIndex();
        int n;
        if (cursorIndex < getVisibleCount()) {
            n = cursorIndex;
        } else {
            n = -1;
        }
        return n;
    }

    public static int getEntryLength(final Object o) {
        int countEntries = 0;
        if (o instanceof Layer) {
            countEntries = ((Layer) o).countEntries();
        }
        return countEntries;
    }

    /** Same as getEntryLength: the results a layer row stands for. */
    public static int getResultCount(final Object o) {
        return getEntryLength(o);
    }

    /**
     * Points of the first layer not taken by image points or geo entries, counted from selectedRow
     * when it is positive, else from all points, and never below zero; 0 without a style, section
     * or layer.
     */
    public final int getRemainingWidth() {
        int n = 0;
        SearchSection searchSection;
        if (null != owner.getStyle() && null != (searchSection = owner.getStyle().getSearchSection()) && searchSection.places.size() > 0) {
            final Layer layer = (Layer) searchSection.places.elementAt(0);
            int n2;
            if (this.selectedRow > 0) {
                n2 = this.selectedRow;
            } else {
                n2 = layer.countPoints();
            }
            n = n2 - this.getFixedSize(layer);
            if (n < 0) {
                n = 0;
            }
        }
        return n;
    }

    /**
     * Like getRemainingWidth but always from the full point count: 20 points with 4 image points
     * and 3 geo entries give 13.
     */
    public final int getMaxWidth() {
        int n = 0;
        SearchSection searchSection;
        if (null != owner.getStyle() && null != (searchSection = owner.getStyle().getSearchSection()) && searchSection.places.size() > 0) {
            final Layer layer = (Layer) searchSection.places.elementAt(0);
            n = layer.countPoints() - this.getFixedSize(layer);
            if (n < 0) {
                n = 0;
            }
        }
        return n;
    }

    /**
     * Image points of the first layer, computed once and then served from cachedCount until
     * resetSelection clears it.
     */
    public final int getImageCount() {
        int n = 0;
        if (this.cachedCount >= 0) {
            n = this.cachedCount;
        } else {
            SearchSection searchSection;
            if (null != owner.getStyle() && null != (searchSection = owner.getStyle().getSearchSection()) && searchSection.places.size() > 0) {
                n = countImages((Layer) searchSection.places.elementAt(0));
                if (n < 0) {
                    n = 0;
                }
            }
            this.cachedCount = n;
        }
        return n;
    }

    /**
     * Sums itemCount over the visible layers; itemCount itself is rebuilt only by getVisibleCount
     * in single-layer mode.
     */
    public final int getTotalWeight() {
        int n = 0;
        SearchSection searchSection;
        if (null != owner.getStyle() && null != (searchSection = owner.getStyle().getSearchSection())) {
            for (int i = 0; i < searchSection.places.size(); ++i) {
                final Layer layer = (Layer) searchSection.places.elementAt(i);
                if (isVisible(layer)) {
                    n += layer.itemCount;
                }
            }
        }
        return n;
    }

    /**
     * Uses the owner's index as the cache: a kept selectedRow is pushed there first, and any
     * stored value of zero or more is returned unchanged.
     */
    public final int getVisibleCount() {
        int n = 0;
        if (this.selectedRow >= 0) {
            owner.setIndex(this.selectedRow);
        }
        if (0 <= owner.getIndex()) {
            return owner.getIndex();
        }
        if (null != owner.getStyle() && null != owner.getStyle().getSearchSection()) {
            final SearchSection searchSection = owner.getStyle().getSearchSection();
            // Multi-layer mode counts the layers isVisible accepts.
            if (this.hasMultipleResults()) {
                n = 0;
                for (int i = 0; i < searchSection.places.size(); ++i) {
                    if (isVisible((Layer) searchSection.places.elementAt(i))) {
                        ++n;
                    }
                }
            } else {
                if (searchSection.places.size() == 0) {
                    return 0;
                }
                final Layer layer = (Layer) searchSection.places.elementAt(0);
                // Single-layer mode: the layer's entries, minus the geoCount of each group whose
                // pointCount is negative, plus itemCount, rebuilt here as the sum of all
                // geoCounts. With 10 entries and groups of geoCount 2 (pointCount -1) and 3,
                // itemCount is 5 and the count is 10 - 2 + 5 = 13.
                n = layer.countEntries();
                layer.itemCount = 0;
                for (int j = 0; j < layer.groups.size(); ++j) {
                    final Group group = (Group) layer.groups.elementAt(j);
                    layer.itemCount += group.geoCount;
                    if (group.pointCount < 0) {
                        n -= group.geoCount;
                    }
                }
                n += layer.itemCount;
            }
        }
        // Stored even when no style or section exists, so a 0 result is cached too; selectedRow
        // keeps only a positive count.
        owner.setIndex(n);
        this.selectedRow = owner.getIndex();
        if (this.selectedRow <= 0) {
            this.selectedRow = -1;
        }
        return n;
    }

    /**
     * A layer is shown unless bit 0x2 of its version is set while it has no entries.
     */
    private static boolean isVisible(final Layer layer) {
        return (layer.version & 0x2) != 0x2 || layer.countEntries() > 0;
    }

    /**
     * Searched only in multi-layer mode; gives the first layer with exactly this name, or null.
     */
    public final Layer findByName(final String s) {
        if (this.hasMultipleResults()) {
            if (owner.getStyle() == null) {
                return null;
            }
            final SearchSection searchSection = owner.getStyle().getSearchSection();
            if (null == searchSection) {
                return null;
            }
            final Vector places = searchSection.places;
            for (int i = 0; i < places.size(); ++i) {
                final Object element = searchSection.places.elementAt(i);
                if (element != null && element instanceof Layer && ((Layer) element).name.equals(s)) {
                    return (Layer) element;
                }
            }
        }
        return null;
    }

    /**
     * The row index is shifted past the owner's leading rows; rows out of range, or a missing
     * style or section, give null.
     */
    public final Object getItemAt(int i) {
        i -= owner.getCount2();
        Object o = null;
        SearchSection searchSection;
        if (owner.getStyle() != null && null != (searchSection = owner.getStyle().getSearchSection()) && i >= 0 && this.getVisibleCount() > i) {
            // Multi-layer: the i-th layer among those isVisible accepts.
            if (this.hasMultipleResults()) {
                final Vector places = searchSection.places;
                int n = 0;
                for (int j = 0; j < places.size(); ++j) {
                    if (isVisible((Layer) places.elementAt(j))) {
                        if (n == i) {
                            return searchSection.places.elementAt(j);
                        }
                        ++n;
                    }
                }
            } else {
                final Layer layer = (Layer) owner.getStyle().getSearchSection().places.elementAt(0);
                // Single-layer: the i-th point across the first layer's groups, looked up through
                // the cache.
                o = getEntry(layer, i, this.indexCache);
            }
        }
        return o;
    }

    // Finds the i-th point across the layer's groups, caching the result by index.
    private static Object getEntry(final Layer layer, final int i, final Hashtable hashtable) {
        final Integer n = new Integer(i);
        final Object value = hashtable.get(n);
        if (value != null) {
            return value;
        }
        int countPoints = 0;
        if (layer != null) {
            for (int k = 0; k < layer.groups.size(); ++k) {
                final Group group = (Group) layer.groups.elementAt(k);
                // A group whose points all lie before i is skipped whole: groups of 3 and 4 points
                // with i = 5 skip the first (3 <= 5) and return element 2 of the second.
                if (countPoints + group.points.size() <= i) {
                    countPoints += group.points.size();
                } else if (0 < group.points.size()) {
                    final Item item = (Item) group.points.elementAt(i - countPoints);
                    hashtable.put(n, item);
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * A group with at least one PlainItem adds all of its points, not only the plain ones: 5
     * points with one PlainItem add 5.
     */
    private static int countImages(final Layer layer) {
        int n = 0;
        for (int i = 0; i < layer.groups.size(); ++i) {
            final Group group = (Group) layer.groups.elementAt(i);
            for (int j = 0; group.points != null && j < group.points.size(); ++j) {
                final Object element = group.points.elementAt(j);
                if (element instanceof PlainItem) {
                    n += group.points.size();
                    break;
                }
            }
        }
        return n;
    }

    /**
     * The layer's fixed points: its image points plus the geoCount of each group.
     */
    private int getFixedSize(final Layer layer) {
        int n = countImages(layer);
        for (int i = 0; i < layer.groups.size(); ++i) {
            n += ((Group) layer.groups.elementAt(i)).geoCount;
        }
        return n;
    }

    /**
     * True when the first layer has any compressed group.
     */
    public final boolean hasAutoFocus() {
        boolean b = false;
        if (owner != null && null != owner.getStyle() && owner.getStyle().getSearchSection().places.size() > 0) {
            final Layer layer = (Layer) owner.getStyle().getSearchSection().places.elementAt(0);
            boolean b2 = false;
            for (int i = 0; i < layer.groups.size(); ++i) {
                final Group group = (Group) layer.groups.elementAt(i);
                if (group.compressed) {
                    b2 = true;
                    break;
                }
            }
            b = b2;
        }
        return b;
    }

    public final void onClear() {
    }

    /**
     * Trims the first layer so the free points of both layers fit 80 rows, then joins the second
     * layer's groups into the first, pairing them by position and name. With b set, points are
     * trimmed from the end and merged in front, and the result counts points placed in front up to
     * the cursor's group; otherwise points are trimmed from the front and appended, and the result
     * is minus the planned trim.
     */
    public final int mergeEntries(final Layer layer, final Layer layer2, final boolean b, int n) {
        this.indexCache.clear();
        int n2 = 0;
        // The cursor's group is found before any point moves, so a prepend can stop once that
        // group is merged.
        final Group entryAt = this.getEntryAt(this.getCursorIndex());
        // Example: 60 and 50 free points leave 110 - 80 = 30 points to trim.
        int n3 = layer.countPoints() - this.getFixedSize(layer) + (layer2.countPoints() - this.getFixedSize(layer2)) - 80;
        if (n3 < 0) {
            n3 = 0;
        }
        if (b) {
            for (int i = layer.groups.size() - 1; i >= 0 && n3 > 0; --i) {
                final Group group = (Group) layer.groups.elementAt(i);
                // Groups led by a type 1 item are never trimmed.
                if (group.points.size() <= 0 || 1 != ((Item) group.points.elementAt(0)).type) {
                    for (int j = group.points.size() - 1; j >= 0 && n3 > 0; --j, --n3) {
                        group.points.removeElementAt(j);
                    }
                }
            }
        } else {
            // Taken from the planned amount before trimming, so it stays the same even when fewer
            // points can be removed.
            n2 -= n3;
            for (int k = 0; k < layer.groups.size() && n3 > 0; ++k) {
                final Group group2 = (Group) layer.groups.elementAt(k);
                if (group2.points.size() <= 0 || 1 != ((Item) group2.points.elementAt(0)).type) {
                    int n4 = 0;
                    for (int n5 = 0; n4 < group2.points.size() && n3 > 0; ++n5) {
                        // A type 4 item heading a group is kept, and removal then works from
                        // position 1 on.
                        if (0 == n5 && 4 == ((Item) group2.points.elementAt(n5)).type) {
                            n4 = 1;
                        } else {
                            group2.points.removeElementAt(n4);
                            --n3;
                        }
                    }
                }
            }
        }
        for (int l = 0; l < layer2.groups.size(); ++l) {
            // Groups are paired by position, so the first layer needs at least as many groups as
            // the second.
            final Group group3 = (Group) layer.groups.elementAt(l);
            final Group group4 = (Group) layer2.groups.elementAt(l);
            if (group3.name.equals(group4.name)) {
                // Points are merged when prepending or when the first layer's group is compressed
                // or empty; otherwise the second layer's group takes over the first one's list.
                if (b || group3.compressed || 0 >= group3.points.size()) {
                    if (group3.points.size() > 0 && 1 == ((Item) group3.points.elementAt(0)).type) {
                        continue;
                    }
                    // A group with negative pointCount raises selectedRow by the points it brings,
                    // unless the owner reports isEnabled2 or isVisible.
                    if (group4.pointCount < 0 && !owner.isEnabled2() && !owner.isVisible()) {
                        this.selectedRow += group4.points.size();
                    }
                    final int merged = mergeGroup(group4, group3, b);
                    if (b) {
                        n2 += merged;
                    }
                } else {
                    group4.points = group3.points;
                }
            }
            // Prepending stops after the cursor's group, so the result counts only points placed
            // before the cursor.
            if (b && group3 == entryAt) {
                return n2;
            }
        }
        return n2;
    }

    // Moves the target group's points into the source group's list (in front when prepending) and returns how many were added.
    private static int mergeGroup(final Group target, final Group source, final boolean prepend) {
        final Vector points = target.points;
        final Vector merged = source.points;
        int count = 0;
        boolean skipTypeFour = false;
        // When the source list starts with a type 4 item, the target's type 4 items are dropped so
        // only one head remains.
        if (merged.size() > 0 && 4 == ((Item) merged.elementAt(0)).type) {
            skipTypeFour = true;
        }
        for (int i = 0; i < points.size(); ++i) {
            final Item item = (Item) points.elementAt(i);
            if (!skipTypeFour || 4 != item.type) {
                if (prepend) {
                    // Inserting at i keeps the target's order ahead of the source points: source
                    // [h, a] with h of type 4 and target [h2, x] of which h2 is type 4 give [h, x,
                    // a], since h2 is skipped and x goes to position 1.
                    merged.insertElementAt(item, i);
                } else {
                    merged.addElement(item);
                }
                ++count;
            }
        }
        // Both groups now share one Vector, so later edits to either list show in both.
        target.points = merged;
        // geoCount becomes the larger of the two groups' values.
        if (target.geoCount < source.geoCount) {
            target.geoCount = source.geoCount;
        }
        return count;
    }

    /**
     * Walks the groups of every layer in turn and gives the one whose cumulative point range holds
     * i: groups of 3 and 4 points place i = 4 in the second. i may equal the visible count; past
     * the last point the result is null.
     */
    public final Group getEntryAt(int i) {
        Group value = null;
        int n = 0;
        SearchSection searchSection;
        if (owner.getStyle() != null && null != (searchSection = owner.getStyle().getSearchSection()) && i >= 0 && this.getVisibleCount() >= i) {
            for (int j = 0; j < searchSection.places.size(); ++j) {
                final Layer layer = (Layer) searchSection.places.elementAt(j);
                if (layer != null) {
                    for (int k = 0; k < layer.groups.size(); ++k) {
                        value = (Group) layer.groups.elementAt(k);
                        if (n + value.points.size() > i) {
                            return value;
                        }
                        n += value.points.size();
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * A dirty layer gives pooled string 616 alone; otherwise each non-null item title is joined
     * with " · " (titles A and B give "A · B"), and a non-empty label replaces that text when bit
     * 0x10 of the version is set. Non-layer rows give null.
     */
    public static Vector getTextLines(final Object o) {
        Vector<Object> vector = null;
        String s = "";
        if (o instanceof Layer) {
            vector = new Vector<Object>();
            final Layer layer = (Layer) o;
            if (layer.dirty) {
                vector.addElement(StringPool.getString(616));
                return vector;
            }
            for (int i = 0; i < layer.groups.size(); ++i) {
                final Vector points = ((Group) layer.groups.elementAt(i)).points;
                for (int j = 0; points != null && j < points.size(); ++j) {
                    final Item item = (Item) points.elementAt(j);
                    if (item != null) {
                        final String title = item.getTitle();
                        if (title != null) {
                            vector.addElement(title);
                            if (s.length() > 0) {
                                s += " \u00b7 ";
                            }
                            s += title;
                        }
                    }
                }
            }
            if (layer.label != null && layer.label.length() > 0 && 16 == (0x10 & layer.version)) {
                s = layer.label;
            }
        }
        // The titles gathered above are dropped, so the result holds only the single joined line.
        if (vector != null) {
            vector.removeAllElements();
            vector.addElement(s);
        }
        return vector;
    }

    /** Same as getTextLines: the group results line of a layer row. */
    public static Vector getGroupResults(final Object o) {
        return getTextLines(o);
    }
}
