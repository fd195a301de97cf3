package app.render;

import app.core.Canvas2;
import app.core.config.ResourceConfig;
import app.core.text.BidiReorderer;
import app.map.model.MapTheme;
import app.map.util.Trig;
import app.traffic.Record;
import app.traffic.Route;
import app.traffic.Session;

/**
 * Holds up to 10 labels in fixed slots. A slot whose index is 0 counts as empty in every pass, and
 * labelCount only drops back when setStyle clears all slots.
 */
final class LabelPlacer {

    /**
     * Static, so the first instance constructed loads it and later instances reuse it.
     */
    private static BidiReorderer sharedTheme;

    /** I/O slot for queries against the data source. */
    private Route queryResult = new Route();

    private int labelCount;

    private PolylineCursor[] labels;

    /** Glyph buffers per label (populated by layoutLabels). */
    private char[][] labelTexts;

    /** Data index of the last label added by addLabel; addLabelAt skips the same index. */
    private int lastSlot;

    private MapRenderer viewport;
    private Session dataSource;

    /** Edge tracer (for frames). */
    private EdgeBuilder canvas;

    /** Map theme — set via setStyle(). */
    private MapTheme style;

    LabelPlacer(MapRenderer viewport, Session dataSource, EdgeBuilder canvas) {
        this.viewport = viewport;
        this.dataSource = dataSource;
        this.canvas = canvas;
        // All 10 cursors are allocated up front, so adding a label reuses a slot and never
        // allocates.
        this.labelTexts = new char[10][];
        this.labels = new PolylineCursor[10];
        this.labelCount = 0;

        for (int i = 0; i < 10; i++) {
            this.labels[i] = new PolylineCursor();
            this.labels[i].reset();
        }

        this.style = null;
        this.lastSlot = -1;

        if (sharedTheme == null) {
            sharedTheme = ResourceConfig.getInstance().getBidiReorderer();
        }
    }

    /** Sets the theme (when one is given) and clears all labels. */
    final void setStyle(MapTheme style) {
        if (style != null) {
            this.style = style;
        }
        if (this.labelCount > 0) {
            this.labelCount = 0;
            for (int i = 0; i < 10; i++) {
                this.labels[i].reset();
            }
        }
        // Resetting lastSlot lets addLabelAt accept the data index of the last endpoint label
        // again.
        this.lastSlot = -1;
    }

    final int getLabelCount() {
        return this.labelCount;
    }

    /**
     * Adds an endpoint label that takes its position from the given cursor.
     */
    final void addLabel(PolylineCursor c, int id) {
        if (this.labelCount >= 10) {
            return;
        }

        int segId = c.index;

        if (this.dataSource.attachRoute(segId, this.queryResult) != 1) {
            return;
        }

        Route queryRoute = this.queryResult;
        int pos = segId;
        Route alias = queryRoute;
        queryRoute.count = pos; // query by segment id
        this.dataSource.loadRoute(this.queryResult);

        PolylineCursor slot = this.labels[this.labelCount];

        Record record;
        // labelCount advances only when a record is found, so a failed lookup leaves this slot
        // free for the next call.
        if ((record = this.queryResult.selectEntry()) != null) {
            slot.copyFrom(c);
            // total 0 keeps endpoint labels out of the duplicate pass in layoutLabels, and lastSeg
            // 1 selects the icon-relative placement.
            slot.flags = 0;
            slot.cachedIndex = record.dataIndex;
            slot.total = 0;
            slot.lastSeg = 1;
            this.labelCount++;
            this.lastSlot = slot.cachedIndex;
        }
    }

    /**
     * Adds a label for a segment with explicit total/lastSeg values.
     * Deduplicates: skips if either sign of segId is already in the set.
     */
    final void addLabelAt(int segId, int total, int lastSeg) {
        if (this.labelCount >= 10) {
            return;
        }

        if (this.dataSource.attachRoute(segId, this.queryResult) != 1) {
            return;
        }

        PolylineCursor c = this.labels[this.labelCount];

        // Duplicate check: same segment (either sign) already added?
        for (int i = 0; i < this.labelCount; i++) {
            int existing;
            // A negative id is the same segment walked from the other end, so both signs count as
            // one.
            if ((existing = this.labels[i].index) == segId || -existing == segId) {
                c = null;
                break;
            }
        }

        if (c != null) {
            Route queryRoute = this.queryResult;
            int id = segId;
            Route alias = queryRoute;
            queryRoute.count = id;
            this.dataSource.loadRoute(this.queryResult);

            Record record;
            // A segment whose data index matches the last addLabel label gets no second label.
            if ((record = this.queryResult.selectEntry()) != null && record.dataIndex != this.lastSlot) {
                // Start at the end of the polyline selected by the sign of the segment id and walk
                // until a point lies more than about 10 units away; that point gives the direction.
                Route route = this.queryResult;
                int index = segId;
                int maxLabels = 10;
                PolylineCursor arc = c;
                c.index = index;
                arc.segments = 0;
                arc.leftover = 0;
                arc.flags = 0;
                // remaining is the number of points after the start; a negative id starts at the
                // last point and walks backwards.
                int remaining = route.pos - 1;
                int pointIdx;
                int step;
                if (index < 0) {
                    pointIdx = remaining;
                    step = -1;
                } else {
                    pointIdx = 0;
                    step = 1;
                }
                arc.posX = route.ids[pointIdx];
                arc.posY = route.offsets[pointIdx];
                arc.hintY = -1;
                arc.hintX = -1;

                boolean searching = true;
                int endX = arc.posX;
                int endY = arc.posY;
                // With a single point the loop never runs, the lead has length 0, and the
                // direction ends as (0, 100).
                while (searching && remaining-- > 0) {
                    pointIdx += step;
                    int x = route.ids[pointIdx];
                    int y = route.offsets[pointIdx];
                    int dx = x - arc.posX;
                    int dy = y - arc.posY;
                    // Squared distances: the walk stops at the first point farther than sqrt(105),
                    // about 10.25, from the start.
                    if (dx * dx + dy * dy > 105) {
                        searching = false;
                        // Halve the step towards this point until it lies within the radius.
                        int bx = endX;
                        int by = endY;
                        int ddx = x - bx;
                        int ddy = y - by;
                        int ex;
                        int ey;
                        do {
                            if (ddx == 0 && ddy == 0) {
                                break;
                            }
                            // Worked example: from an end at (0, 0) towards (40, 0), the step
                            // halves to 20, 10 and 5. 400 and 100 fail the < 100 test, so the end
                            // becomes (5, 0). Once both halves reach 0 the loop breaks and the
                            // previous end stays.
                            ddx /= 2;
                            ddy /= 2;
                            endX = bx + ddx;
                            endY = by + ddy;
                            ex = endX - arc.posX;
                            ey = endY - arc.posY;
                        } while (ex * ex + ey * ey >= 100);
                        continue;
                    }
                    endX = x;
                    endY = y;
                }

                int ldx = endX - arc.posX;
                int ldy = endY - arc.posY;
                int dist;
                // A lead shorter than 10 is stretched to length 10. Bit 28 marks a short lead
                // found before the points ran out, and bit 29 marks one shorter than 5.
                // layoutLabels drops these labels when they point in direction 1.
                if ((dist = Trig.sqrt(ldx * ldx + ldy * ldy)) < 10) {
                    if (!searching) {
                        arc.flags |= 268435456;
                        if (dist < 5) {
                            arc.flags |= 536870912;
                        }
                    }

                    if (dist > 0) {
                        ldx = ldx * 10 / dist;
                        ldy = ldy * 10 / dist;
                        dist = 10;
                    } else {
                        ldx = 0;
                        ldy = 1;
                        dist = 10;
                    }
                }

                if (ldy == 0) {
                    arc.dirX = ldx > 0 ? 100 : -100;
                    arc.dirY = 0;
                } else if (ldx == 0) {
                    arc.dirX = 0;
                    arc.dirY = ldy > 0 ? 100 : -100;
                } else {
                    // This gives a vector of length about 100; for example, ldx 6, ldy 8 and dist
                    // 10 give (60, 80).
                    arc.dirX = ldx * 100 / dist;
                    arc.dirY = ldy * 100 / dist;
                }

                c.cachedIndex = record.dataIndex;
                c.total = total;
                c.lastSeg = lastSeg;
                this.labelCount++;
            }
        }
    }

    /**
     * Positions all labels on screen. hintX/hintY and tangentX/tangentY are the left/top and
     * right/bottom edges of a screen rectangle that labels are moved out of or dropped for.
     * Then removes duplicate labels, overlapping labels and labels below the view.
     */
    final void layoutLabels(int hintX, int hintY, int tangentX, int tangentY) {
        boolean closedLoop = this.dataSource.isClosed();

        for (int labelEdge = 0; labelEdge < this.labelCount; labelEdge++) {
            int slotIdx = labelEdge;
            PolylineCursor slot = this.labels[labelEdge];

            if (slot.index == 0 || slot.cachedIndex < 0) {
                slot.reset();
                continue;
            }

            this.viewport.projectPoint(slot.posX, slot.posY, true);
            int ax = this.viewport.screenX;
            int ay;

            // Step 1: skip if off the top.
            if ((ay = this.viewport.screenY) <= 0) {
                slot.reset();
                continue;
            }

            // computeScreenDirection overwrites screenX/screenY with the offset, so the projected
            // anchor has to be read into ax/ay before this call.
            int direction = this.viewport.computeScreenDirection(slot.dirX, slot.dirY, 15, 5);
            int offsetX = this.viewport.screenX;
            int offsetY = this.viewport.screenY;

            // sumY is the pointer height below the box (9 when a pointer is drawn). Flag bits: 16
            // above, 32 below, 64 and 128 the two sides, 512 centered, 256 endpoint.
            slot.sumX = 0;
            slot.sumY = 0;

            // Step 2: endpoint labels — offset from the icon.
            if (slot.lastSeg == 1) {
                // Worked example: iconHeight 20 gives offsetY -10, and the +9 for the pointer
                // below makes it -1.
                offsetY = -(this.style.routeWidth >> 1);

                if (direction == 1) {
                    slot.reset();
                    continue;
                }

                if (direction == 3) {
                    offsetX = this.style.routeWidth >> 2;
                    slot.flags |= 128;
                } else if (direction == 2) {
                    slot.flags |= 64;
                    offsetX = -(this.style.routeWidth >> 2);
                } else {
                    slot.flags |= 512;
                    offsetY = -this.style.routeWidth;
                    offsetX = 0;
                }

                slot.sumY = 9;
                offsetY += 9;
                slot.flags |= 256;
            } else {
                // Step 3: side or centered placement.
                switch (direction) {
                    case 2:
                    case 3:
                        if (slot.lastSeg == 3) {
                            offsetX >>= 1;
                            offsetY >>= 1;
                        }

                        if (direction == 2) {
                            slot.flags |= 128;
                        } else {
                            slot.flags |= 64;
                        }

                        slot.sumY = 9;
                        break;
                    default:
                        // Centered above (0) or below the anchor.
                        offsetX <<= 1;
                        offsetY <<= 1;
                        slot.flags |= 512;

                        if (direction == 0) {
                            slot.flags |= 16;
                            break;
                        }
                        slot.flags |= 32;
                        break;
                }
            }

            // Short segments pointing down get no label.
            if ((slot.flags & 805306368) != 0 && direction == 1) {
                slot.reset();
                continue;
            }

            int labelX = ax + offsetX;
            int labelY = ay + offsetY;

            // Step 4a: heading-up perspective — clamp to visible area.
            if (this.viewport.headingUp) {
                if (labelY > 0 && labelY < this.viewport.viewHeight) {
                    // Called for its effect: the clamped position comes back in screenX/screenY.
                    this.viewport.isOutsideView(labelX, labelY);
                    labelX = this.viewport.screenX;
                    labelY = this.viewport.screenY;
                }

                if (slot.lastSeg == 1) {
                    // Shift binds looser than minus, so this is (viewHeight - horizonLine) >> 3.
                    // With 320 and 80 the margin is 30, and endpoint labels at y 110 or less are
                    // dropped.
                    int margin = this.viewport.viewHeight - this.viewport.horizonLine >> 3;

                    if (labelY <= this.viewport.horizonLine + margin) {
                        slot.reset();
                        continue;
                    }
                }
            }

            // Read label text and reorder for RTL rendering.
            char[] name;
            if ((name = this.dataSource.readChars(slot.cachedIndex)) != null) {
                // A null from reorder also drops the label.
                name = BidiReorderer.reorder(name);
            }

            if (name == null) {
                slot.reset();
                continue;
            }

            // From here tangentX/tangentY hold the text width and height, and sumX holds the x of
            // the pointer tip.
            slot.tangentX = this.style.label.measure(name, 0, name.length);
            slot.tangentY = this.style.label.getHeight();
            slot.sumX = labelX;

            if ((slot.flags & 32) == 0) {
                // Except for labels below the anchor, labelY becomes the top, so the box ends at
                // the offset point.
                labelY -= slot.tangentY;
            }

            if ((slot.flags & 512) != 0) {
                // Center horizontally.
                labelX -= slot.tangentX >> 1;

                if ((slot.flags & 16) != 0 && slot.lastSeg != 1) {
                    slot.sumY = 9;
                    // The ±13 shift matches the pointer side drawLabels picks from closedLoop.
                    labelX += closedLoop ? 13 : -13;
                }
            } else if ((slot.flags & 128) != 0) {
                // Label left of the anchor: pull back by up to a third of its width if it leaves the view.
                int overflow;
                // Keeps a 4 px margin. Example: width 90 and labelX -20 give overflow -24 and a
                // shift to x 4; at -50 the shift is capped at 30, leaving x -20.
                if ((overflow = (labelX -= slot.tangentX) - 3 - 1) < 0) {
                    int shift;
                    if ((shift = -overflow) > slot.tangentX / 3) {
                        shift = slot.tangentX / 3;
                    }

                    labelX += shift;
                }
            } else {
                // Label right of the anchor: same check against the right edge.
                int overflow;
                if ((overflow = this.viewport.viewWidth - (labelX + slot.tangentX + 3 + 1)) < 0) {
                    int shift;
                    if ((shift = -overflow) > slot.tangentX / 3) {
                        shift = slot.tangentX / 3;
                    }

                    labelX -= shift;
                }
            }

            slot.setHint(labelX, labelY);
            // The low bits now hold the direction, beside the side bits masked by 240.
            slot.flags |= direction;
            // The text is stored even if a later step resets the slot; painting skips it through
            // index 0.
            this.labelTexts[slotIdx] = name;

            // Step 5: move the label out of the reserved rectangle.
            int side;
            // Side labels are pushed sideways clear of the rectangle, with the pointer x kept 5 px
            // inside the box. Non-endpoint labels below the anchor are not moved.
            if ((side = slot.flags & 240) != 16 && slot.lastSeg != 1) {
                if (side != 32) {
                    int bottom = slot.hintY + slot.tangentY;

                    if (slot.hintY <= tangentY && bottom >= hintY) {
                        if (side == 64) {
                            if (slot.hintX <= tangentX) {
                                slot.hintX = tangentX + 1;
                                slot.sumX = slot.hintX + 5;
                            }
                        } else {
                            int right;
                            if ((right = slot.hintX + slot.tangentX) >= hintX) {
                                slot.hintX -= right - hintX + 1;
                                slot.sumX = slot.hintX + slot.tangentX - 5;
                            }
                        }
                    }
                }
            } else {
                // Labels above the anchor: shift up by the overlap if it is less than the label height.
                int right = slot.hintX + slot.tangentX;
                int bottom;
                int overlap;
                // Only overlaps smaller than the label height are shifted; larger ones are reset
                // below.
                if (slot.hintX <= tangentX && right >= hintX && (bottom = slot.hintY + slot.tangentY) >= hintY
                        && (overlap = bottom - hintY + 1) < slot.tangentY) {
                    slot.hintY -= overlap;
                }
            }

            // Step 6: reset if still overlapping.
            int covered = 0;
            int right = slot.hintX + slot.tangentX;
            if (slot.hintX <= tangentX && right >= hintX) {
                int bottom = slot.hintY + slot.tangentY;

                if (slot.hintY <= tangentY && bottom >= hintY) {
                    covered = 1;
                }
            }

            if (covered != 0) {
                slot.reset();
            }

            // Keep the label only if at least 30 px of it are inside the view horizontally.
            if (slot.hintX + slot.tangentX - 30 >= 0 && slot.hintX + 30 <= this.viewport.viewWidth) {
                continue;
            }

            slot.reset();
        }

        // Of two labels with the same data index and the same nonzero total, one is reset; which
        // one depends on this label's side bits and closedLoop.
        for (int labelEdge = 0; labelEdge < this.labelCount; labelEdge++) {
            PolylineCursor slot;

            if ((slot = this.labels[labelEdge]) == null || slot.index == 0) {
                continue;
            }

            PolylineCursor slotIdx = slot;
            PolylineCursor m = null;

            // Find a duplicate with the same data index and the same total.
            for (int k = 0; k < this.labelCount && m == null; k++) {
                PolylineCursor other;
                if ((other = this.labels[k]) != slotIdx && other.index != 0 && other.cachedIndex == slotIdx.cachedIndex
                        && other.total != 0 && other.total == slotIdx.total) {
                    int side = slotIdx.flags & 240;
                    if (closedLoop) {
                        if (side != 128 && side != 32) {
                            m = other;
                        } else {
                            m = slotIdx;
                        }
                    } else if (side != 64 && side != 32) {
                        m = other;
                    } else {
                        m = slotIdx;
                    }
                }
            }

            if (m != null) {
                m.reset();
            }
        }

        // Each label is compared only with earlier ones, so this pass starts at 1. Boxes include
        // the pointer, and earlier boxes are widened 15 px on each side and 7 px upward.
        for (int labelEdge = 1; labelEdge < this.labelCount; labelEdge++) {
            PolylineCursor slot;
            if ((slot = this.labels[labelEdge]).index == 0 || slot.cachedIndex < 0) {
                continue;
            }

            int cap2 = hintY + 15;

            // Find the first earlier label that overlaps this one; either it or this one is dropped.
            PolylineCursor last = slot;
            int suppressIdx = labelEdge;
            PolylineCursor m = null;

            int left = last.hintX;
            int right = last.hintX + last.tangentX;
            int top = last.hintY;
            int bottom = last.hintY + last.tangentY + last.sumY;

            for (int k = 0; k < suppressIdx && m == null; k++) {
                PolylineCursor other;

                if ((other = this.labels[k]).index == 0 || other == last) {
                    continue;
                }

                int otherTop = other.hintY - 7;
                int otherBottom = other.hintY + other.tangentY + other.sumY;

                if (otherTop <= bottom && otherBottom >= top) {
                    // Horizontal overlap with ±15px tolerance.
                    int otherLeft = other.hintX - 15;
                    int otherRight = other.hintX + other.tangentX + 15;

                    if (otherLeft <= right && otherRight >= left) {
                        // An earlier non-endpoint label yields to an endpoint label, or when it
                        // lies more than 15 px below the rectangle top. In every other case this
                        // label is dropped. Setting m ends the search.
                        if ((other.flags & 256) == 0) {
                            if ((last.flags & 256) != 0) {
                                m = other;
                                continue;
                            }

                            if (other.hintY > cap2) {
                                m = other;
                                continue;
                            }
                        }

                        m = last;
                    }
                }
            }

            if (m != null) {
                m.reset();
            }
        }

        for (int labelEdge = 0; labelEdge < this.labelCount; labelEdge++) {
            PolylineCursor slot = this.labels[labelEdge];

            // Drops labels whose box plus pointer reaches below the view.
            if (slot.hintY + slot.tangentY + slot.sumY > this.viewport.viewHeight) {
                slot.reset();
            }
        }
    }

    /**
     * Draws the label frames: a box with cut corners, plus a pointer to the anchor
     * for labels placed beside it.
     */
    final void drawLabels() {
        PolylineCursor slot;
        int labelOffsetX;
        // Cap the label count for repainting labels
        int maxVisibleLabels = 10;

        this.canvas.startNewPath(
                this.style.labelBack, this.style.labelFrame, this.style.labelBackAlpha);

        boolean closedLoop = this.dataSource.isClosed();
        int labelContentX;
        int labelContentY;
        for (int labelBottom = 0;
             labelBottom < this.labelCount && maxVisibleLabels > 0;
             labelBottom++) {
            // Skip empty slots.
            if ((slot = this.labels[labelBottom]).index == 0) {
                continue;
            }

            // Only non-empty slots count toward the cap of 10, as in paintLabels, so frames and
            // text match.
            maxVisibleLabels--;

            // Left and right edges with 2 px padding.
            int sumX = slot.hintX - 2;
            labelContentX = slot.hintX + slot.tangentX + 2;

            // Top and bottom edges.
            labelContentY =
                    (labelOffsetX = slot.hintY - slot.sumY + 1)
                            + slot.tangentY;

            // Labels above the anchor get their pointer on one side depending on closedLoop.
            int side;
            if ((side = slot.flags & 240) == 16 && slot.lastSeg != 1) {
                // Centered labels above the anchor take the side pointer that the ±13 shift in
                // layoutLabels made room for.
                side = closedLoop ? 64 : 128;
            }

            // Icon anchor
            int iconX = slot.sumX;
            this.canvas.setStrokeWidth(12, false);
            // The bottom edge is traced right to left. Side 128 puts the pointer base 6 to 13 px
            // left of the tip, and side 64 puts it to the right.
            if (side == 128) {
                this.canvas.start(iconX - 6, labelContentY);
                this.canvas.start(iconX, labelContentY + slot.sumY);
                this.canvas.start(iconX - 13, labelContentY);
            } else if (side == 64) {
                this.canvas.start(iconX + 13, labelContentY);
                this.canvas.start(iconX, labelContentY + slot.sumY);
                this.canvas.start(iconX + 6, labelContentY);
            }

            // Left edge with cut corners
            this.canvas.start(sumX + 3, labelContentY);
            this.canvas.start(sumX, labelContentY - 3);
            this.canvas.start(sumX, labelOffsetX + 3);
            this.canvas.start(sumX + 3, labelOffsetX);

            // Right edge with cut corners
            this.canvas.start(labelContentX - 3, labelOffsetX);
            this.canvas.start(labelContentX, labelOffsetX + 3);
            this.canvas.start(labelContentX, labelContentY - 3);
            this.canvas.start(labelContentX - 3, labelContentY);

            // Close this label's frame.
            this.canvas.endFrame();
        }
    }

    /**
     * Draws label text via Canvas2, offset by the given translation.
     */
    final void paintLabels(Canvas2 graphics, int xTrans, int yTrans) {
        char[] name;
        int x;
        int y;
        int visibleLabels = 10;

        if (this.style == null) {
            return;
        }

        graphics.setColor(this.style.labelColor);

        for (int labelBottom = 0;
             labelBottom < this.labelCount && visibleLabels > 0;
             labelBottom++) {
            PolylineCursor slot;
            if ((slot = this.labels[labelBottom]).index == 0) {
                continue;
            }

            visibleLabels--;

            if ((name = this.labelTexts[labelBottom]) != null) {
                // Upper-left x-y position of the label
                x = xTrans + slot.hintX;
                // Uses the same top as the frame in drawLabels, so the text sits inside it.
                y = yTrans + slot.hintY - slot.sumY + 1;

                graphics.setFont(this.style.label);
                graphics.drawString(name, 0, name.length, x, y);
            }
        }
    }
}
