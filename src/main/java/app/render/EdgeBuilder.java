/*
 * Fills and antialiases shapes on a FrameBuffer using a scanline sweep. Points arrive either as
 * polygon vertices through start() in mode 0, or through lineTo() into a LineTracer in mode 1.
 * addEdge turns each segment from 1/16-pixel fixed point into an integer LineWalker edge,
 * optionally after a perspective projection. Horizontal edges are kept in edgePool and drawn
 * directly as lines; all other edges go to edgeList. finishStroke, endPath or endFrame then sorts
 * edgeList and walks scanlines from the largest row down to scanMin, pairing active edges into
 * spans that emitSpan blends at the ends and fills between. reset allocates both edge arrays and
 * must run before any edges are added.
 */
package app.render;

final class EdgeBuilder {
    /**
     * Target of every blend, fill and line call; its maxX and maxY set the clip rectangle.
     */
    private FrameBuffer rasterizer;
    /**
     * focalLength, depthScale, originY and originX feed the projection in addEdge and
     * needsSubdivision, which runs only while perspectiveEnabled is true.
     */
    int focalLength;
    int depthScale;
    int originY;
    int originX;
    boolean perspectiveEnabled;
    /**
     * Holds perspectiveEnabled while setStrokeWidth forces it off; endFrame puts it back.
     */
    boolean savedPerspective;
    private int clipLeft;
    private int clipRight;
    private int clipTop;
    private int clipBottom;
    /**
     * Clip width shifted left by 4, which puts it in the same 1/16-pixel units as the coordinates
     * addEdge receives; half of it is the projection's horizontal centre.
     */
    private int scaledWidth;
    private int lastX;
    int lastY;
    private int startX;
    private int startY;
    /**
     * Receives mode-1 points and, on draw or drawTarget, produces the edges.
     */
    private LineTracer tracker;
    private int pointCount;
    /**
     * 0 means polygon input through start() with even-odd span pairing; 1 means tracer input with
     * pairing by edge direction.
     */
    private int mode;
    private boolean canRetrace = true;
    /**
     * False while the tracer's last start or moveTo call did not complete, so a finishing call
     * retries with lastX and lastY.
     */
    private boolean stepDone = true;
    private boolean hasPoint = false;
    private int segmentCount;
    /**
     * 0 means no anchor yet, 1 means anchor set but the tracer not yet started, 2 means the tracer
     * is running.
     */
    private int phase;
    /**
     * Row extent touched by edges since the last reset of these bounds; a finishing call drops
     * every edge when the extent lies wholly outside the clip rows.
     */
    private int scanMin;
    private int scanMax;
    private int currentY;
    private LineWalker currentEdge;
    /**
     * Non-horizontal edges. Slots are reused LineWalker objects, so listCount, not the array
     * length, is the live count, and one spare slot serves as the sweep sentinel.
     */
    private LineWalker[] edgeList;
    private int listCount;
    /**
     * Horizontal edges that emitEdges draws as single lines; poolCount is the live count.
     */
    private LineWalker[] edgePool;
    private int poolCount;

    /**
     * Clip bounds come from the buffer. scanMax starts at -Integer.MAX_VALUE, so the first edge
     * always widens both bounds.
     */
    EdgeBuilder(FrameBuffer g) {
        this.rasterizer = g;
        this.clipLeft = 0;
        this.clipRight = g.maxX;
        this.clipTop = 0;
        this.clipBottom = g.maxY;
        this.scaledWidth = this.clipRight - this.clipLeft << 4;
        this.tracker = new LineTracer(this);
        this.scanMin = Integer.MAX_VALUE;
        this.scanMax = -this.scanMin;
        this.phase = 0;
    }

    /**
     * Grows edgeList to at least 41 slots and edgePool to at least 11; it only grows them and
     * never shrinks them.
     */
    final void reset() {
        this.ensureCapacity(40, false);
        this.ensureCapacity(10, true);
        this.pointCount = 0;
    }

    /**
     * Drops arrays grown past 80 or 40 slots, so memory from one large shape is not kept. The next
     * reset or setStrokeWidth must reallocate them before edges are added.
     */
    final void trim() {
        if (this.edgeList != null && this.edgeList.length > 80) {
            this.edgeList = null;
        }
        if (this.edgePool != null && this.edgePool.length > 40) {
            this.edgePool = null;
        }
        this.poolCount = 0;
        this.listCount = 0;
    }

    /**
     * Same clip and width setup as the constructor; the edge arrays and path state are left as
     * they are.
     */
    public final void setRasterizer(FrameBuffer g) {
        this.rasterizer = g;
        this.clipLeft = 0;
        this.clipRight = g.maxX;
        this.clipTop = 0;
        this.clipBottom = g.maxY;
        this.scaledWidth = this.clipRight - this.clipLeft << 4;
    }

    /**
     * Starts a tracer-driven path in mode 1. alpha sets the tracer threshold to max(alpha, 1)
     * times 16, minus one when alpha is at most 1; for example, alpha 3 gives 48 and alpha 0 gives
     * 15. Only r and g go to the colour call.
     */
    final void startPath(int alpha, int r, int g) {
        this.mode = 1;
        this.stepDone = true;
        this.hasPoint = false;
        this.phase = 0;
        this.poolCount = 0;
        this.listCount = 0;
        this.tracker.moveCount = -1;
        LineTracer tracker = this.tracker;
        int n = alpha;
        LineTracer tracer = tracker;
        if (n <= 1) {
            n = 1;
        }
        tracer.threshold = n << 4;
        if (n <= 1) {
            tracer.threshold--;
        }
        this.rasterizer.setTranslucentColor(r, g);
    }

    /**
     * Starts a mode-0 polygon path with an opaque colour, clearing the edge counts and the point
     * state.
     */
    final void startNewPath(int alpha, int r, int g) {
        this.mode = 0;
        this.stepDone = true;
        this.hasPoint = false;
        this.phase = 0;
        this.poolCount = 0;
        this.listCount = 0;
        this.rasterizer.setColor(alpha, r, g);
    }

    final void flush(boolean force) {
        this.rasterizer.setMasks(true, false);
    }

    /**
     * Returns false only when a point already exists and equals the last one.
     */
    final boolean isNewPoint(int x, int y) {
        if (this.hasPoint) {
            if (x != this.lastX || y != this.lastY) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Full return to mode 1, which also clears segmentCount and pointCount, unlike startPath.
     */
    final void restart(boolean force) {
        this.mode = 1;
        this.canRetrace = true;
        this.segmentCount = 0;
        this.poolCount = 0;
        this.listCount = 0;
        this.stepDone = true;
        this.hasPoint = false;
        this.phase = 0;
        this.tracker.moveCount = -1;
        this.pointCount = 0;
    }

    /**
     * Drops an exact repeat of the last point before any state changes.
     */
    final void lineTo(int x, int y, boolean fill) {
        if (this.hasPoint && x == this.lastX && y == this.lastY) {
            return;
        }
        // Retracing is requested only when the caller asks for a fill and canRetrace is set.
        boolean retrace = fill && this.canRetrace;
        // The first point only anchors the tracer. Later points retry start() until it succeeds,
        // and after that they feed moveTo().
        switch (this.phase) {
            case 0: {
                this.tracker.setAnchor(x, y);
                this.phase = 1;
                this.stepDone = true;
                break;
            }
            case 1: {
                this.stepDone = this.tracker.start(x, y);
                if (this.stepDone) {
                    this.phase = 2;
                }
                break;
            }
            default: {
                this.stepDone = this.tracker.moveTo(x, y, retrace);
            }
        }
        this.lastX = x;
        this.lastY = y;
        this.hasPoint = true;
    }

    /**
     * Completes a mode-1 stroke: it first flushes a point the tracer did not accept, then draws,
     * then emits and sweeps the edges. The state is reset after this in either mode.
     */
    final void finishStroke() {
        if (this.mode == 1) {
            // Replays the last point once more so a stroke does not lose its final vertex.
            if (this.phase > 0 && !this.stepDone) {
                if (this.phase > 1) {
                    this.stepDone = this.tracker.moveTo(this.lastX, this.lastY, true);
                } else {
                    this.stepDone = this.tracker.start(this.lastX, this.lastY);
                    if (this.stepDone) {
                        this.phase = 2;
                    }
                }
            }
            if (this.phase == 2 && this.tracker.moveCount > 0) {
                this.tracker.draw();
                // If every edge lies below the last clip row or above row 0, nothing can be
                // visible, so the edges are discarded before any drawing.
                if (this.scanMin > this.clipBottom || this.scanMax < 0) {
                    this.poolCount = 0;
                    this.listCount = 0;
                }
            } else {
                this.poolCount = 0;
                this.listCount = 0;
            }
            if (this.poolCount > 0) {
                this.emitEdges();
            }
            // A span needs two edges, so one edge alone is not swept.
            if (this.listCount > 1) {
                this.sweepEdges();
            }
        }
        // Clears the edges and restores the scan bounds to their empty state, so the next path
        // starts fresh whatever the mode.
        this.poolCount = 0;
        this.listCount = 0;
        this.hasPoint = false;
        this.stepDone = true;
        this.phase = 0;
        this.tracker.moveCount = -1;
        this.scanMin = Integer.MAX_VALUE;
        this.scanMax = -this.scanMin;
    }

    /**
     * Same flow as finishStroke, except the tracer closes toward (x, y) and is told whether
     * perspective is on.
     */
    final void endPath(int x, int y) {
        if (this.mode == 1) {
            if (this.phase > 0 && !this.stepDone) {
                if (this.phase > 1) {
                    this.stepDone = this.tracker.moveTo(this.lastX, this.lastY, true);
                } else {
                    this.stepDone = this.tracker.start(this.lastX, this.lastY);
                    if (this.stepDone) {
                        this.phase = 2;
                    }
                }
            }
            if (this.phase == 2 && this.tracker.moveCount > 0) {
                this.tracker.drawTarget(x, y, this.perspectiveEnabled);
                if (this.scanMin > this.clipBottom || this.scanMax < 0) {
                    this.poolCount = 0;
                    this.listCount = 0;
                }
            } else {
                this.poolCount = 0;
                this.listCount = 0;
            }
            if (this.poolCount > 0) {
                this.emitEdges();
            }
            if (this.listCount > 1) {
                this.sweepEdges();
            }
        }
        this.poolCount = 0;
        this.listCount = 0;
        this.hasPoint = false;
        this.stepDone = true;
        this.phase = 0;
        this.tracker.moveCount = -1;
        this.scanMin = Integer.MAX_VALUE;
        this.scanMax = -this.scanMin;
    }

    /**
     * Starts a mode-0 frame. It ensures at least 40 edgeList slots, turns off perspective until
     * endFrame, and clears the vertex and edge state. edgePool is not allocated here.
     */
    final void setStrokeWidth(int capacity, boolean perspectiveEnabled) {
        this.mode = 0;
        if (capacity < 40) {
            capacity = 40;
        }
        this.ensureCapacity(capacity, false);
        this.hasPoint = false;
        this.phase = 0;
        this.segmentCount = 0;
        this.poolCount = 0;
        this.listCount = 0;
        this.scanMin = Integer.MAX_VALUE;
        this.rasterizer.setMasks(false, false);
        this.savedPerspective = this.perspectiveEnabled;
        this.perspectiveEnabled = false;
        this.pointCount = 0;
    }

    /**
     * Adds a polygon vertex, but only in mode 0.
     */
    final void start(int x, int y) {
        if (this.mode != 0) {
            return;
        }
        // First vertex of a contour: it becomes both the start and the last point, and no edge is
        // made yet.
        if (this.pointCount <= 0) {
            int n = y;
            int n2 = x;
            EdgeBuilder builder = this;
            if (builder.mode == 0) {
                if (builder.pointCount > 2) {
                    builder.finishSegment();
                }
                builder.pointCount = 1;
                builder.startX = n2;
                builder.lastX = n2;
                builder.startY = n;
                builder.lastY = n;
                builder.phase = 2;
                builder.hasPoint = true;
            }
        } else {
            // A new edge is added only when the squared pixel distance is over 4. For example, a
            // step of (2, 1) gives 5 and is kept, while (2, 0) gives 4 and is skipped. A skipped
            // point does not move lastX, so small steps add up until they reach that distance.
            int n = x - this.lastX;
            int n3 = y - this.lastY;
            if (n * n + n3 * n3 > 4 && this.addEdge(this.lastX << 4, this.lastY << 4, x << 4, y << 4, 256)) {
                ++this.pointCount;
                this.lastX = x;
                this.lastY = y;
            }
        }
        this.hasPoint = true;
    }

    /**
     * Closes the contour with an edge back to its start, but only when it has at least three
     * points and is not already closed. It then clears the point count so the next start() opens a
     * new contour.
     */
    private void finishSegment() {
        if (this.mode == 0 && this.pointCount > 2 && (this.lastX != this.startX || this.lastY != this.startY)) {
            this.addEdge(this.lastX << 4, this.lastY << 4, this.startX << 4, this.startY << 4, 256);
        }
        this.hasPoint = false;
        this.phase = 1;
        this.pointCount = 0;
    }

    /**
     * Ends a mode-0 frame. It closes the last contour and sweeps the edges. Horizontal edges are
     * drawn only if some non-horizontal edge also exists. Finally it restores perspective.
     */
    final void endFrame() {
        this.finishSegment();
        if (this.listCount > 1) {
            this.sweepEdges();
        }
        if (this.poolCount > 0 && this.listCount > 0) {
            this.emitEdges();
        }
        this.poolCount = 0;
        this.listCount = 0;
        this.phase = 0;
        this.perspectiveEnabled = this.savedPerspective;
    }

    /**
     * Decides whether a 1/16-pixel segment is long enough to split: its squared length in whole
     * pixels must exceed threshold. For example, from (0,0) to (160,0) gives 10 pixels and a
     * squared length of 100, so with threshold 48 the result is true.
     */
    final boolean needsSubdivision(int x0, int y0, int x1, int y1, int threshold) {
        boolean bl = false;
        int n = x1 - x0 >> 4;
        int n2 = y1 - y0 >> 4;
        int n3 = n * n + n2 * n2;
        if (n3 > threshold) {
            bl = true;
        }
        // With perspective on, a long segment is split only if its projected length also exceeds
        // threshold, so segments squeezed by the projection are not split further.
        if (bl && this.perspectiveEnabled) {
            int halfWidth = this.scaledWidth >> 1;
            int n4 = this.originY;
            int n5 = x0 - halfWidth;
            int n6 = x1 - halfWidth;
            int n7 = y0 - n4;
            int n8 = y1 - n4;
            int n9 = this.originX;
            int n10 = this.focalLength - n7;
            // The projection divides by focalLength minus the distance below originY. For example,
            // with focalLength 256 and a distance of 128 the divisor is 128, so an x offset of 100
            // from the centre becomes 200.
            x0 = halfWidth + this.focalLength * n5 / n10;
            y0 = n9 + this.focalLength * this.depthScale / n10;
            int n11 = this.focalLength - n8;
            x1 = halfWidth + this.focalLength * n6 / n11;
            y1 = n9 + this.focalLength * this.depthScale / n11;
            n = x1 - x0 >> 4;
            n2 = y1 - y0 >> 4;
            int n12 = n * n + n2 * n2;
            if (n12 <= threshold) {
                bl = false;
            }
        }
        return bl;
    }

    /**
     * Turns a segment with 1/16-pixel endpoints into an edge. It returns false only for a
     * horizontal segment of zero width or one carrying flag 0x2000. Afterwards currentEdge refers
     * to the last edge it created, or null if it created none.
     */
    final boolean addEdge(int x0, int y0, int x1, int y1, int n) {
        this.currentEdge = null;
        if (this.perspectiveEnabled) {
            int halfWidth = this.scaledWidth >> 1;
            int n4 = this.originY;
            int n6 = x0 - halfWidth;
            int n7 = x1 - halfWidth;
            int n8 = y0 - n4;
            int n9 = y1 - n4;
            int n10 = this.originX;
            int n11 = this.focalLength - n8;
            x0 = halfWidth + this.focalLength * n6 / n11;
            y0 = n10 + this.focalLength * this.depthScale / n11;
            int n12 = this.focalLength - n9;
            x1 = halfWidth + this.focalLength * n7 / n12;
            y1 = n10 + this.focalLength * this.depthScale / n12;
        }
        // Adding 8 before the shift rounds to the nearest pixel. For example, 40 (2.5 pixels)
        // becomes 3.
        int n2 = x0 + 8 >> 4;
        int n3 = x1 + 8 >> 4;
        int n5 = y0 + 8 >> 4;
        int n5x = y1 + 8 >> 4;
        int dx = n3 - n2;
        int dy = n5x - n5;
        // Widens the row extent. For a segment whose y falls or stays level, scanMin is taken one
        // row lower.
        if (dy > 0) {
            if (n5 <= this.scanMin) {
                this.scanMin = n5;
            }
            if (n5x > this.scanMax) {
                this.scanMax = n5x;
            }
        } else {
            if (n5x <= this.scanMin) {
                this.scanMin = n5x - 1;
            }
            if (n5 > this.scanMax) {
                this.scanMax = n5;
            }
        }
        if (dy == 0) {
            if (dx == 0 || (n & 0x2000) != 0) {
                return false;
            }
            int n4 = n2 + (dx >> 1);
            // In mode 0, a horizontal edge wider than 3 pixels becomes two one-row edges that run
            // from each end to the midpoint on the next row, so the even-odd sweep still sees it.
            // A narrower one is kept as a line.
            if (this.mode == 0 && (dx > 3 || dx < -3)) {
                this.addActiveEdge(n2, n5, n4, n5x + 1, n);
                this.addActiveEdge(n3, n5x, n4, n5x + 1, n);
            } else {
                int n6 = n;
                int n7 = n3;
                int n8 = n2;
                int n9 = n5;
                EdgeBuilder builder = this;
                // Only rows strictly between clipTop and clipBottom are stored; outside that range
                // the method still returns true.
                if (n9 < builder.clipBottom && n9 > builder.clipTop) {
                    int n10;
                    int n11 = builder.edgePool.length;
                    // Direction bits for a horizontal line: with 0x300 set, a left-to-right line
                    // gets 2; with 0x200 set, it gets 1; any other value gets 0. Bit 0x1000 adds
                    // 4.
                    if ((n6 & 0xF00) == 768) {
                        n10 = n7 >= n8 ? 2 : 1;
                    } else if ((n6 & 0xF00) == 512) {
                        n10 = n7 >= n8 ? 1 : 2;
                    } else {
                        n10 = 0;
                    }
                    if ((n6 & 0x1000) != 0) {
                        n10 |= 4;
                    }
                    // Endpoints are stored left to right.
                    if (n8 > n7) {
                        int n12 = n8;
                        n8 = n7;
                        n7 = n12;
                    }
                    if (n7 >= n8) {
                        if (builder.poolCount >= n11) {
                            builder.ensureCapacity(builder.poolCount + 4, true);
                        }
                        builder.currentEdge = builder.edgePool[builder.poolCount++];
                        builder.currentEdge.setEndpoints(n8, n9, n7, n9);
                        builder.currentEdge.stepCount = n10 | n6;
                    }
                }
            }
        } else {
            this.addActiveEdge(n2, n5, n3, n5x, n);
        }
        return true;
    }

    /**
     * Appends a non-horizontal edge and packs its flags into stepCount. Bits 1 and 2 give the
     * direction that mode-1 pairing compares, bit 4 gives the 0x100 colour flag, and bits 0xF00
     * are passed through. Edges flagged 0x2000 are not counted in segmentCount.
     */
    private final void addActiveEdge(int x0, int y0, int x1, int y1, int n) {
        int n2 = 0;
        if ((n & 0x2000) != 0) {
            n2 |= 0x2000;
        } else {
            ++this.segmentCount;
            if ((n & 0x1000) != 0) {
                n2 |= 4;
            }
        }
        // With 0x200 set, an edge whose y falls gets direction 1; with 0x300 set, it gets 2.
        // Opposite directions are what close a span in mode 1.
        int dirBits = n & 0xF00;
        if (dirBits == 512) {
            n2 |= y1 < y0 ? 1 : 2;
        } else if (dirBits == 768) {
            n2 |= y1 < y0 ? 2 : 1;
        }
        int length = this.edgeList.length;
        // Grows by 16 slots at a time when the list is full.
        if (this.listCount >= length) {
            this.ensureCapacity(this.listCount + 16, false);
        }
        this.currentEdge = this.edgeList[this.listCount++];
        this.currentEdge.setEndpoints(x0, y0, x1, y1);
        this.currentEdge.stepCount = n2 | dirBits;
    }

    /**
     * Ensures the chosen array has more than capacity slots. For example, capacity 40 gives 41
     * slots, indexed 0 to 40. Old slots are copied and every new slot gets a fresh LineWalker, so
     * no slot is ever null and the objects are reused from path to path.
     */
    private final void ensureCapacity(int capacity, boolean usePool) {
        LineWalker[] oldpool;
        LineWalker[] pool = oldpool = usePool ? this.edgePool : this.edgeList;
        if (pool == null || pool.length <= capacity) {
            pool = new LineWalker[capacity + 1];
            int n = 0;
            if (oldpool != null) {
                n = oldpool.length;
                System.arraycopy(oldpool, 0, pool, 0, n);
            }
            do {
                pool[n] = new LineWalker();
            } while (++n <= capacity);
        }
        if (usePool) {
            this.edgePool = pool;
        } else {
            this.edgeList = pool;
        }
    }

    /**
     * Draws each stored horizontal edge on its row. Direction 1 maps to 0x10, otherwise direction
     * 2 maps to 0x20, and bit 4 maps to 0x100.
     */
    private final void emitEdges() {
        int n = 0;
        while (n < this.poolCount) {
            LineWalker edge = this.edgePool[n];
            int n2 = edge.stepCount;
            short yMax = edge.yMax;
            int n3 = 0;
            if ((n2 & 1) != 0) {
                n3 |= 0x10;
            } else if ((n2 & 2) != 0) {
                n3 |= 0x20;
            }
            if ((n2 & 4) != 0) {
                n3 |= 0x100;
            }
            this.rasterizer.drawHorizontalLine(yMax, edge.xMin, edge.xMax, 177, n3);
            ++n;
        }
    }

    /**
     * Walks scanlines from one row above the highest yMax down to scanMin. Along the way it keeps
     * the active edges as a linked list, steps each one a row, orders them by x and emits spans
     * between pairs.
     */
    private final void sweepEdges() {
        EdgeBuilder builder = this;
        // Makes sure slot listCount exists to hold the sentinel.
        if (builder.listCount == builder.edgeList.length) {
            builder.ensureCapacity(builder.listCount + 1, false);
        }
        int n = builder.listCount;
        // sort by descending yMax, then descending yMin
        for (int i = 0; i < n - 1; ++i) {
            int n3 = i;
            for (int j = i + 1; j < n; ++j) {
                LineWalker cur = builder.edgeList[n3];
                LineWalker other = builder.edgeList[j];
                if (other.yMax > cur.yMax) {
                    n3 = j;
                } else if (other.yMax == cur.yMax && other.yMin > cur.yMin) {
                    n3 = j;
                }
            }
            if (i != n3) {
                LineWalker cur = builder.edgeList[i];
                builder.edgeList[i] = builder.edgeList[n3];
                builder.edgeList[n3] = cur;
            }
        }
        // sentinel closing the linked list
        LineWalker sentinel = builder.edgeList[n];
        sentinel.next = null;
        sentinel.stepCount = 0;
        sentinel.lastX = -1;
        sentinel.startX = -1;
        // A yMin and yMax of -32767 stop both the head and first scans at the sentinel.
        sentinel.yMin = -32767;
        sentinel.yMax = -32767;
        for (int i = 0; i < n; ++i) {
            builder.edgeList[i].next = builder.edgeList[i + 1];
        }
        LineWalker head = builder.edgeList[0];
        LineWalker first = head;
        // Rows at or above clipTop are never swept.
        if (builder.scanMin <= builder.clipTop) {
            builder.scanMin = builder.clipTop + 1;
        }
        builder.currentY = first.yMax - 1;
        while (builder.currentY >= builder.scanMin) {
            // head: first edge not yet reached; first: first edge not yet finished
            for (; head.yMax > builder.currentY; head = head.next) {
            }
            for (; first.yMin > builder.currentY; first = first.next) {
            }
            if (first != head) {
                // unlink finished edges from the active range
                LineWalker last = null;
                // Relinks only the edges that still reach currentY, skipping finished ones that
                // sit between first and head because the sort is by yMax.
                for (LineWalker edge = first; edge != head; edge = edge.next) {
                    if (edge.yMin <= builder.currentY) {
                        if (last != null) {
                            last.next = edge;
                        }
                        last = edge;
                    }
                }
                if (last != null) {
                    last.next = head;
                }
                // step every active edge to the current scanline
                for (LineWalker other = first; other != head; other = other.next) {
                    // lastX and spare keep the previous row's x and error for emitSpan and
                    // interpolateEdge.
                    other.lastX = other.startX;
                    other.spare = other.error;
                    // Mode-2 walkers move at most one pixel per row in the usual Bresenham way,
                    // and curX is the smaller of the old and new x.
                    if (other.mode == 2) {
                        if (other.error >= 0) {
                            other.error += other.errorDec;
                            other.startX += other.stepDir;
                        } else {
                            other.error += other.errorInc;
                        }
                        other.curX = other.stepDir < 0 ? other.lastX : other.startX;
                    } else {
                        // Other walkers move across several pixels per row until the error turns
                        // non-negative, then move one more. On their last row they jump past xMax
                        // or xMin. curX is the run's midpoint; for example, old 10, new 14 and
                        // stepDir 1 give (10+14-1)>>1 = 11.
                        int rem = other.error;
                        short delta = other.errorInc;
                        int newStart;
                        short oldStart = (short) (newStart = other.startX);
                        if (other.stepDir > 0) {
                            while (rem < 0) {
                                rem += delta;
                                newStart++;
                            }
                            newStart++;
                            if (other.yMin == builder.currentY) {
                                newStart = other.xMax + 1;
                            }
                        } else {
                            while (rem < 0) {
                                rem += delta;
                                newStart--;
                            }
                            newStart--;
                            if (other.yMin == builder.currentY) {
                                newStart = other.xMin - 1;
                            }
                        }
                        other.error = (short) (rem + other.errorDec);
                        other.startX = (short) newStart;
                        other.curX = (short) (oldStart + newStart - other.stepDir >> 1);
                    }
                }
                // With exactly two active edges, it swaps them if needed so the one with the
                // smaller curX, or equal curX and smaller slope, comes first.
                if (first.next != head) {
                    if (first.next.next == head) {
                        boolean bl = false;
                        LineWalker outer = first;
                        LineWalker third = first.next;
                        if (third.curX < outer.curX) {
                            bl = true;
                        } else if (third.curX == outer.curX && third.slope < outer.slope) {
                            bl = true;
                        }
                        if (bl) {
                            outer = third;
                            third = first;
                            first.next = first.next.next;
                            first = outer;
                            outer.next = third;
                            head = third.next;
                        }
                        if (builder.currentY < builder.clipBottom) {
                            builder.emitSpan(outer, third);
                        }
                    } else {
                        // bubble sort the active edges by x, then slope
                        LineWalker cur = first;
                        boolean swapped = true;
                        while (swapped) {
                            swapped = false;
                            LineWalker other = cur;
                            LineWalker prev = cur;
                            LineWalker nextnext;
                            for (LineWalker move = cur.next; move != head; move = nextnext) {
                                nextnext = move.next;
                                boolean doswap = false;
                                if (move.curX < prev.curX) {
                                    doswap = true;
                                } else if (move.curX == prev.curX && move.slope < prev.slope) {
                                    doswap = true;
                                }
                                if (doswap) {
                                    if (cur == prev) {
                                        cur = move;
                                    } else {
                                        other.next = move;
                                    }
                                    prev.next = move.next;
                                    move.next = prev;
                                    swapped = true;
                                    other = move;
                                } else {
                                    other = prev;
                                    prev = move;
                                }
                            }
                        }
                        first = cur;
                        // Mode 0 fills between edges 1-2, 3-4 and so on, which is even-odd
                        // filling.
                        if (builder.mode == 0) {
                            for (LineWalker other = cur; other != head && other.next != head; other = other.next.next) {
                                if (builder.currentY < builder.clipBottom) {
                                    builder.emitSpan(other, other.next);
                                }
                            }
                        } else {
                            // pair each edge with the next one of opposite winding
                            LineWalker next;
                            // Each edge is closed by the next edge of the other direction,
                            // counting nested edges of its own direction. For example, for
                            // directions A, A, B, B the first A pairs with the last B. The last
                            // edge before head always closes the span.
                            for (LineWalker other = cur; other != null; other = next) {
                                int unmatched = 0;
                                next = other.next;
                                LineWalker left = other;
                                int sd = other.stepCount & 3;
                                LineWalker ah = null;
                                while (ah == null && next != null && next != head) {
                                    LineWalker candidate = next;
                                    next = next.next == head ? null : next.next;
                                    int osd = candidate.stepCount & 3;
                                    if (next != null) {
                                        if (osd == sd) {
                                            ++unmatched;
                                        } else if (unmatched > 0) {
                                            --unmatched;
                                        } else {
                                            ah = candidate;
                                        }
                                    } else {
                                        ah = candidate;
                                    }
                                    if (ah != null && builder.currentY < builder.clipBottom) {
                                        builder.emitSpan(left, ah);
                                    }
                                }
                                // A single edge left over before head has no partner, so pairing
                                // stops.
                                if (next != null && next.next == head) {
                                    next = null;
                                }
                            }
                        }
                    }
                }
            }
            builder.currentY--;
        }
    }

    /**
     * Draws one row of a span: antialiased ends on both edges, then a solid fill strictly between
     * them, kept within the clip columns.
     */
    private final void emitSpan(LineWalker left, LineWalker right) {
        int key = 0;
        int nBR = 0;
        int rightEnd = right.stepDir < 0 ? right.startX : right.lastX;
        int leftEnd = left.stepDir < 0 ? left.lastX : left.startX;
        int startL = 0;
        int flagL = 0;
        LineWalker walker = left;
        // For a mode-2 edge, coverage is the remaining error scaled to 0-256 over errorInc -
        // errorDec + phase. It is packed above the flags, with 0x40 marking a left end and 0x80 a
        // right end. An edge with no x step gets 121.
        if (left.mode == 2) {
            startL = walker.startX;
            int alpha = walker.errorInc - walker.errorDec + walker.phase;
            if (walker.stepDir > 0) {
                int n2 = walker.error - walker.errorDec;
                alpha = (n2 << 8) / alpha;
            } else if (walker.stepDir < 0) {
                startL = walker.lastX;
                int n3 = walker.errorInc - walker.spare;
                alpha = (n3 << 8) / alpha;
            } else {
                alpha = 121;
            }
            flagL |= 0x40;
            if ((walker.stepCount & 4) != 0) {
                flagL |= 0x100;
            }
            key = (alpha << 16) | flagL;
        } else {
            // A shallow left edge blends its own pixel run, limited to before the right edge's
            // end, and returns the column where the interior begins.
            startL = this.interpolateEdge(walker, rightEnd - 1, true);
        }
        int startR = 0;
        int flagR = 0;
        walker = right;
        if (right.mode == 2) {
            startR = walker.startX;
            int alpha = walker.errorInc - walker.errorDec + walker.phase;
            if (walker.stepDir > 0) {
                startR = walker.lastX;
                int n4 = walker.errorInc - walker.spare;
                alpha = (n4 << 8) / alpha;
            } else if (walker.stepDir < 0) {
                int n5 = walker.error - walker.errorDec;
                alpha = (n5 << 8) / alpha;
            } else {
                alpha = 121;
            }
            flagR |= 0x80;
            if ((walker.stepCount & 4) != 0) {
                flagR |= 0x100;
            }
            nBR = (alpha << 16) | flagR;
        } else {
            startR = this.interpolateEdge(walker, leftEnd + 1, false);
        }
        // An end that lies on or outside the clip columns is not blended, but the interior fill
        // still happens.
        if (startL <= this.clipLeft || startL >= this.clipRight) {
            key = 0;
        }
        if (startR <= this.clipLeft || startR >= this.clipRight) {
            nBR = 0;
        }
        if (key != 0 || nBR != 0) {
            // If the two ends cross, both are moved to the left end's column, so blendRun never
            // receives a reversed pair.
            if (startL > startR) {
                startR = startL;
            }
            this.rasterizer.blendRun(this.currentY, startL, key, startR, nBR);
        }
        // The interior excludes both end pixels; rows where the ends touch are not filled.
        ++startL;
        --startR;
        if (startL <= this.clipLeft) {
            startL = this.clipLeft + 1;
        }
        if (startR >= this.clipRight) {
            startR = this.clipRight - 1;
        }
        if (startR >= startL) {
            this.rasterizer.fillSpan(this.currentY, startL, startR);
        }
    }

    /**
     * Blends the pixel run that a shallow edge crosses on currentY, from lastX to startX. Coverage
     * starts at duAlpha and changes by alphaI per pixel, all scaled by 256. It returns the column
     * next to the run on the interior side, whatever clipping was applied.
     */
    private final int interpolateEdge(LineWalker walker, int target, boolean left) {
        int xs = Integer.MIN_VALUE;
        int xe = Integer.MIN_VALUE;
        int fe = Integer.MIN_VALUE;
        int le = Integer.MIN_VALUE;
        int leftEdge = this.clipLeft + 1;
        int rightEdge = this.clipRight - 1;
        int baseX = walker.lastX;
        int x = walker.startX;
        short err = walker.spare;
        short inc = walker.errorInc;
        short dec = walker.errorDec;
        // All coverage values are divided by this sum, which scales them to 0-256.
        int alpha = inc - dec + walker.phase;
        int alphaI = (inc << 8) / alpha;
        int colorVal;
        int result;
        int duAlpha;
        if (left) {
            // In mode 1 the run is also cut at the opposite edge, so the two edges' blends do not
            // overlap.
            if (target < rightEdge && this.mode == 1) {
                rightEdge = target;
            }
            if (walker.stepDir > 0) {
                colorVal = 0x10;
                result = x - 1;
                duAlpha = (inc - err << 8) / alpha;
                alphaI = -alphaI;
            } else {
                colorVal = 0x20;
                result = baseX;
                duAlpha = (err - dec << 8) / alpha;
            }
        } else {
            if (target > leftEdge && this.mode == 1) {
                leftEdge = target;
            }
            if (walker.stepDir > 0) {
                colorVal = 0x20;
                result = baseX;
                duAlpha = (err - dec << 8) / alpha;
            } else {
                colorVal = 0x10;
                result = x + 1;
                duAlpha = (inc - err << 8) / alpha;
                alphaI = -alphaI;
            }
        }
        int n;
        // If the start side is clipped, coverage moves forward by the skipped pixels times alphaI.
        // For example, with baseX -3 and leftEdge 1, four steps are added, fe becomes 1 and the
        // run length drops by 4.
        if (x > baseX) {
            if (baseX < leftEdge) {
                duAlpha += (leftEdge - baseX) * alphaI;
                baseX = leftEdge;
                xs = leftEdge;
            }
            if (x > rightEdge) {
                x = rightEdge;
                xe = rightEdge;
            }
            fe = xs != Integer.MIN_VALUE ? xs : baseX;
            le = xe != Integer.MIN_VALUE ? xe : x;
            n = le > fe ? le - fe : 0;
        } else if (baseX > x) {
            if (x < leftEdge) {
                x = leftEdge;
                xe = leftEdge;
            }
            if (baseX > rightEdge) {
                duAlpha += (baseX - rightEdge) * alphaI;
                baseX = rightEdge;
                xs = rightEdge;
            }
            fe = xs != Integer.MIN_VALUE ? xs : baseX;
            le = xe != Integer.MIN_VALUE ? xe : x;
            n = fe > le ? fe - le : 0;
        } else {
            // No horizontal movement on this row means there is no run to blend.
            n = 0;
        }
        if (n > 0) {
            if ((walker.stepCount & 4) != 0) {
                colorVal |= 0x100;
            }
            this.rasterizer.blendEdge(this.currentY, fe, le, duAlpha, alphaI, colorVal);
        }
        return result;
    }
}
