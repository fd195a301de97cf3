/*
 * Turns route records and maneuver data into two forms of output: readable route labels built in a
 * StringBuffer, and int code sequences written into an Instruction buffer. The label path works
 * like this: pickSegment chooses a record, buildRouteLabel joins up to two names through
 * appendRouteName, then adds an optional marker and text. emitInstructions packs maneuver
 * attributes into one bit-field key and copies the table codes found for it. It then appends
 * hyphenated names plus single class codes, and ensureCapacity grows the array as needed. The
 * remaining helpers pick distance and time limits from RouteConfig, or read state through a
 * Session.
 */
package app.routes;

import app.map.util.HyphenData;
import app.map.util.RouteGuide;
import app.map.util.StringPool;
import app.traffic.Record;
import app.traffic.Route;
import app.traffic.Session;
import app.traffic.TimingState;

/**
 * Helpers that build route label text and assemble instruction codes into a
 * route buffer.
 */
public final class RouteLabelBuilder {

    /** Scratch state and route reused by the lookups below. */
    private static TimingState scratchState = new TimingState();
    /**
     * Both scratch objects are static and shared by computeDistance and findNearest, so each call
     * overwrites what an earlier call left in them.
     */
    private static Route scratchHolder = new Route();

    /** Speed difference to the saved state when the state is locked and has
     *  no entry; otherwise the path length of the attached route; -1 when
     *  neither applies. */
    public static int computeDistance(Session s, TimingState nxt) {
        // -1 marks "no value yet"; the route fallback below runs only while dist is still
        // negative.
        int dist = -1;
        if (nxt.locked && !s.hasEntry(nxt.index)) {
            // The saved copy is only read when saveState returns 1.
            int rdir = s.saveState(nxt.mode, scratchState);
            if (rdir == 1 && scratchState.speed < nxt.speed) {
                // Example: nxt.speed 120 and saved speed 100 give 20; equal or lower speeds leave
                // dist at -1 so the route branch is tried.
                dist = nxt.speed - scratchState.speed;
            }
        }
        int rdir;
        // Short-circuit evaluation means attachRoute is only called, and scratchHolder only
        // refilled, when the first branch produced no distance.
        if (dist < 0 && (rdir = s.attachRoute(nxt.count, scratchHolder)) == 1) {
            dist = RouteGuide.pathLength(scratchHolder);
        }
        return dist;
    }

    /** Picks the first entry with the preferred id, else the last entry with
     *  the alternative id; the preference depends on the route phase. */
    public static Record pickSegment(Route r) {
        Record fwd = null;
        Record inv = null;
        int wantedFwd;
        int wantedInv;
        // Routes whose phase is 2 or less look for id 1 first and fall back to id 0; other routes
        // reverse the pair.
        if (isSimple(r)) {
            wantedFwd = 1;
            wantedInv = 0;
        } else {
            wantedFwd = 0;
            wantedInv = 1;
        }
        // The loop stops at the first wanted id, but inv keeps being overwritten, so the fallback
        // is the last matching entry seen. Example: a simple route with ids [0,2,0] has no id 1
        // and returns the entry at index 2; an empty route returns null.
        for (int i=0;i<r.count2;i++) {
            Record pathStateEntry = r.entries[i];
            if (pathStateEntry.id == wantedFwd) {
                fwd = pathStateEntry;
                break;
            } else if (pathStateEntry.id == wantedInv) {
                inv = pathStateEntry;
            }
        }
        return fwd != null ? fwd : inv;
    }

    /** Builds the "first/second" route name label, followed by the marker
     *  string and the given text when that text is not empty. */
    public static String buildRouteLabel(Record fwd, Record inv, String src) {
        StringBuffer sb = new StringBuffer();
        if (fwd != null && fwd.dataIndex != -1) {
            appendRouteName(fwd, sb);
        }
        // The separator is written whenever inv is usable, whether or not fwd added anything.
        if (inv != null && inv.dataIndex != -1) {
            sb.append("/");
            appendRouteName(inv, sb);
        }
        if (src != null && src.length() > 0) {
            // The marker text comes from pool entry 273 and is placed between the names and src.
            // Example: fwd "Main St" with suffix code 1 and src "Elm" gives "Main St-Alt", a
            // space, the marker, a space and "Elm".
            String tokVia = StringPool.getString(273);
            if (sb.length() > 0) {
                sb.append(" ");
                sb.append(tokVia);
            } else {
                // the marker starts the label, so capitalise it
                String cap = tokVia.substring(0, 1);
                String rest = tokVia.substring(1);
                sb.append(cap.toUpperCase() + rest);
            }
            sb.append(" ");
            sb.append(src);
        }
        return sb.toString();
    }

    /** Emits the instruction codes for one maneuver into the buffer: the
     *  composite maneuver code, the name of the held record and the codes for
     *  the forward record's name and status. */
    static void emitInstructions(
            boolean layer, int profile, int mix, int dirFwd, boolean vol, int holdIdx, int holdNxt,
            Instruction buf, Record fwd, int posFwd, Record inv,
            Record rawHold, int hasc, boolean claim) {
        // start is where the table codes for the key are copied. When vol is set, the buffer keeps
        // its earlier contents plus an optional class-3 code; otherwise writing restarts at index
        // 0.
        int start;
        if (vol) {
            int result0card;
            if ((result0card = HyphenData.getCharClass(3)) >= 0) {
                ensureCapacity(buf, buf.pos + 6, true);
                buf.buffer[buf.pos] = result0card;
                buf.pos++;
            }
            start = buf.pos;
        } else {
            // Resetting pos makes the new codes overwrite earlier ones; the array itself is kept.
            buf.pos = 0;
            start = 0;
        }
        // tgmc is the hold code that feeds bits 16-18 of the key; a named held record under mix 3
        // or 4 forces it to 13.
        int tgmc = holdIdx;
        if (mix == 4 || mix == 3) {
            if (rawHold != null && !rawHold.readName().equals("")) {
                tgmc = 13;
            }
        }
        // assemble composite motion tags
        int jump = 0;
        // dirFwd selects a value for bits 24-26: 2→1, 3→2, 4→3, 6→4, 7→5, 8→6, 10→7; any other
        // direction leaves those bits clear.
        switch (dirFwd) {
            case 2: jump=16777216; break;
            case 3: jump=33554432; break;
            case 4: jump=50331648; break;
            case 6: jump=67108864; break;
            case 7: jump=83886080; break;
            case 8: jump=100663296; break;
            case 10: jump=117440512; break;
        }
        // ntag starts from vol and is cleared by profiles 2, 3, 5 and mix 4; it only matters for
        // hold codes 14 and 15.
        boolean ntag = vol;
        int rinv;
        if (layer) {
            rinv = 0x200000;
        } else {
            rinv = 0x100000;
        }
        // The profile goes into bits 0-2 (1→1, 2→2, 3→4, 4→3, 5→5); an unknown profile adds
        // nothing.
        switch (profile) {
            case 1: {
                rinv = rinv | 1;
                break;
            }
            case 2:{
                ntag=false;
                rinv = rinv | 2;
                break;
            }
            case 3:{
                ntag=false;
                rinv = rinv | 4;
                break;
            }
            case 4:{
                rinv = rinv | 3;
                break;
            }
            case 5:{
                ntag=false;
                rinv = rinv | 5;
                break;
            }
        }
        // The mix goes into bits 4-6; any value other than 2, 3 or 4 is coded like mix 1.
        switch (mix) {
            case 1: {
                rinv = rinv | 16;
                break;
            }
            case 2: {
                rinv = rinv | 32;
                break;
            }
            case 3: {
                rinv = rinv | 48;
                break;
            }
            case 4: {
                ntag = false;
                rinv = rinv | 64;
                break;
            }
            default: {
                rinv = rinv | 16;
                break;
            }
        }
        // Profile 2 without layer replaces the hold code with the low nibble of holdNxt in bits
        // 8-11. Example: holdNxt 0x13 adds 0x300.
        if (profile == 2 && !layer) {
            rinv = rinv | ((holdNxt & 15) << 8);
        } else {
            // Hold codes go into bits 16-18: 13→1, 14→2 or 5 with ntag, 15→3 or 6 with ntag, 16→4.
            // Worked key: layer false, profile 1, mix 2, tgmc 13 and dirFwd 3 give 0x110021 |
            // 0x02000000.
            switch (tgmc) {
                case 13: {
                    rinv = rinv | 65536;
                    break;
                }
                case 14: {
                    if (ntag) {
                        rinv = rinv | 327680;
                    } else {
                        rinv = rinv | 131072;
                    }
                    break;
                }
                case 15: {
                    if (ntag) {
                        rinv = rinv | 393216;
                    } else {
                        rinv = rinv | 196608;
                    }
                    break;
                }
                case 16: {
                    rinv = rinv | 262144;
                    break;
                }
            }
        }
        // Profile 5 adds hasc into bits 28-30: 3, 2 or 1 for hasc 0, 2 or other when dirFwd is 1
        // without vol, and 6, 5 or 4 otherwise.
        if (profile == 5) {
            if (dirFwd == 1 && !vol) {
                switch (hasc) {
                    case 0: jump|=805306368;break ;
                    case 2: jump|=536870912;break ;
                    default: jump|=268435456;break ;
                }
            } else {
                switch (hasc) {
                    case 0: jump|=1610612736;break ;
                    case 2: jump|=1342177280;break ;
                    default: jump|=1073741824;break ;
                }
            }
        }
        // look up in table
        int[] desc = HyphenData.findValues(rinv | jump);
        if (desc != null) {
            // The codes are copied at start, which equals pos in both branches above, so advancing
            // pos by the length keeps the two in step.
            ensureCapacity(buf, start + desc.length + 5, true);
            System.arraycopy(desc, 0, buf.buffer, start, desc.length);
            buf.pos += desc.length;
        }
        int[] holdName;
        // The held record's hyphenated name follows the maneuver codes only under mix 3 or 4.
        if ((mix == 4 || mix == 3) && rawHold != null && rawHold.dataIndex != -1 &&
                (holdName = HyphenData.hyphenate(rawHold.readName()))!=null) {
            ensureCapacity(buf, buf.pos + holdName.length,true);
            for (int i = 0; i < holdName.length; i++) {
                buf.buffer[buf.pos++] = holdName[i];
            }
        }
        // Profile 5 and an unusable forward record end the output after the maneuver and held
        // name.
        if (profile == 5 || fwd == null || fwd.dataIndex == -1) {
            return;
        }
        // Ids 1, 2, 4, 5 and 6 fall through so their name is spelled out. Any other id with data
        // emits one packed tag and returns.
        switch (fwd.id) {
            case 0x04:
            case 0x06:
            case 0x05:
            case 0x01:
            case 0x02: {
                break;
            }
            default: {
                if (fwd.hasData()) {
                    if (profile == 4 && claim) {
                        appendSpacer(buf);
                    } else {
                        appendPrefix(buf);
                    }
                    // The shift binds before the ors, giving bit 24, the id in bits 16-23 and the
                    // low 16 bits of posFwd. Example: id 0x0a and posFwd 0x12345 give 0x10a2345.
                    int tag = 0x1000000 | fwd.id << 16|(posFwd&0xffff);
                    ensureCapacity(buf, buf.pos + 1, true);
                    buf.buffer[buf.pos++] = tag;
                }
                return;
            }
        }
        // appendSpacer and appendPrefix both write the class-0 code when it exists.
        if (profile == 4 && claim) {
            appendSpacer(buf);
        } else {
            appendPrefix(buf);
        }
        // A name with no ASCII letter, such as "95", is preceded by the class-2 code.
        String name = fwd.readName();
        char[] arr = name.toCharArray();
        boolean mnvBusy = false;
        for (int i = 0;i < arr.length;i++) {
            if (( arr[i] >='a' && arr[i] <= 'z') || (arr[i] >= 'A' && arr[i] <= 'Z') ) {
                mnvBusy = true;
                break;
            } 
        }
        if (!mnvBusy) {
            int tagnv = HyphenData.getCharClass(2);
            if (tagnv >= 0) {
                ensureCapacity(buf, buf.pos + 1, true);
                buf.buffer[buf.pos++] = tagnv;
            }
        }
        // strip an "RT" or "HWY" prefix and emit its code instead
        name = fwd.readName();
        if (name != null) {
            arr = name.toCharArray();
            // "RT" counts as a prefix only if the third character is not an ASCII letter, so "RTE"
            // is left alone. A digit third character is kept ("RT9"→"9"), and anything else is
            // dropped with the prefix ("RT-9"→"9").
            if (arr.length >= 3 && (arr[0] == 'R' || arr[0] == 'r') && (arr[1] == 'T' || arr[1] == 't') &&
                (arr[2] < 'a' || arr[2] > 'z') && (arr[2] < 'A' || arr[2] > 'Z')) {
                int tagnv = HyphenData.getCharClass(7);
                if (tagnv >= 0) {
                    ensureCapacity(buf, buf.pos + 1, true);
                    buf.buffer[buf.pos++] = tagnv;
                }
                if (arr[2] >= '0' && arr[2] <= '9') {
                    name = new String(arr, 2, arr.length - 2);
                } else {
                    name = new String(arr, 3, arr.length - 3);
                }
            } else if (arr.length >= 4 && (arr[0] == 'H' || arr[0] == 'h') && (arr[1] == 'W' || arr[1] == 'w') &&
                (arr[2] == 'Y' || arr[2] == 'y') &&
                (arr[3] < 'a' || arr[3] > 'z') && (arr[3] < 'A' || arr[3] > 'Z')) {
                // Same rule for "HWY" with four characters: "HWY101"→"101", "Hwy 101"→"101".
                int tagnv = HyphenData.getCharClass(6);
                if (tagnv >= 0) {
                    ensureCapacity(buf, buf.pos + 1, true);
                    buf.buffer[buf.pos++] = tagnv;
                }
                if (arr[3] >= '0' && arr[3] <= '9') {
                    name = new String(arr, 3, arr.length - 3);
                } else {
                    name = new String(arr, 4, arr.length - 4);
                }
            }
        }
        int[] prim = HyphenData.hyphenate(name);
        if (prim != null) {
            // The extra slot reserves room for the single status code written below.
            ensureCapacity(buf, buf.pos + prim.length + 1, true);
            for (int i = 0; i < prim.length;i++) {
                buf.buffer[buf.pos++] = prim[i];
            }
            // When both records carry different non-zero statuses but share the stripped name,
            // fwd's status is cleared. This changes the caller's record, not just this output.
            if (fwd.status != 0 && inv != null && inv.status != 0 && fwd.status != inv.status && name.equals(inv.readName())) {
                fwd.status = 0;
            }
            // Statuses 1 to 4 map to class codes 11, 10, 9 and 8; other values add nothing.
            switch (fwd.status) {
                case 0:
                    break;
                case 1:
                    buf.buffer[buf.pos++] = HyphenData.getCharClass(11);
                    break;
                case 2:
                    buf.buffer[buf.pos++] = HyphenData.getCharClass(10);
                    break;
                case 3:
                    buf.buffer[buf.pos++] = HyphenData.getCharClass(9);
                    break;
                case 4:
                    buf.buffer[buf.pos++] = HyphenData.getCharClass(8);
                    break;
            }
           
        }
    }
    private static void appendPrefix(Instruction buf) { 
        int tagnv;
        if ((tagnv = HyphenData.getCharClass(0)) >= 0) {
            ensureCapacity(buf, buf.pos + 1,true);
            buf.buffer[buf.pos++] = tagnv;
        }       
    }

    /**
     * Returns fromCost plus the smaller of the cap and baseCost - fromCost. Example: fromCost 200,
     * baseCost 260, cap 100 gives 260, cap 40 gives 240; a baseCost below fromCost gives a result
     * below fromCost.
     */
    static int turnDistance(RouteSearch fwd, boolean inv, boolean best) {
        // select the limit by move type and class
        int cap;
        if (fwd.moveType == 5) {
            cap = RouteConfig.spacingA;
        } else {
            if (best) {
                cap = RouteConfig.spacingB;
            } else {
                // minCost 5 and any unlisted class share padding.
                switch (fwd.minCost) {
                    case 1: {
                        cap = RouteConfig.bound;
                        break;
                    }
                    case 2: {
                        cap = RouteConfig.span;
                        break;
                    }
                    case 3: {
                        cap = RouteConfig.shortCut;
                    
                        break;
                    }
                    case 4: {
                        cap = RouteConfig.margin;
                        break;
                    }
                    case 5: {
                        cap = RouteConfig.padding;
                        break;
                    }
                    default: {
                        cap = RouteConfig.padding;
                        break;
                    }
                }
            }
        }
        if (inv) {
            // Integer scaling by 5/4 rounds down: 100→125, 10→12.
            cap = cap * 5 / 4;
        }        
        // limited by the difference between base and start cost
        int deltdiff = fwd.baseCost - fwd.fromCost;
        if (cap < deltdiff) {
            return fwd.fromCost+cap;
        } else {
            return fwd.fromCost+deltdiff;
        }
    }

    /**
     * Picks a time limit by the same order of rules as turnDistance: moveType 5 first, then the
     * claim flag, then minCost. The value is returned unscaled.
     */
    static int turnOffset(RouteSearch mode, boolean claim) {
        int cutoff;
        if (mode.moveType == 5) {
            cutoff = RouteConfig.delayShort;
        } else {
            if (claim) {
                cutoff =RouteConfig.timeoutLimit;
            } else {
                switch (mode.minCost) {
                    case 1: {
                        cutoff= RouteConfig.timeoutFast;
                        break;
                    }
                    case 2: {
                        cutoff = RouteConfig.timeoutSlow;
                        break;
                    }
                    case 3: {
                        cutoff = RouteConfig.timeoutMax;
                        break;
                    }
                    case 4: {
                        cutoff = RouteConfig.timeoutMid;
                    
                        break;
                    }
                    case 5: {
                        cutoff = RouteConfig.timeoutLong;
                    
                        break;
                    }
                    default: {
                        cutoff = RouteConfig.timeoutLong;
                        break;
                    }
                }           
            }
        }
        return cutoff;
    }

    static int findNearest(TimingState ms, Session s) {
        // find route and then entry on it
        int m = 0;
        Record rec = null;
        // Working on a copy leaves ms unchanged while the loop steps back through saved states.
        ms.copyTo(scratchState);
        int index;
        int rdir;
        // Walks back through locked states via their mode until a route has a valid entry. Id 1 is
        // preferred over id 0, and the edge of that route is the result.
        do {
            index = scratchState.index;
            // A failed route lookup leaves rdir other than 1, which ends the loop at once.
            if ((rdir = s.findRouteIndex(index, scratchHolder)) == 1) {
                if ((rec=scratchHolder.findEntry(1)) != null && rec.dataIndex != -1) {
                    // m is the route's count, not anything taken from the record found.
                    m = scratchHolder.count;
                } else if ((rec=scratchHolder.findEntry(0)) != null && rec.dataIndex != -1) {
                    m =scratchHolder.count;
                }
                // no valid entry: step to the previous state
                if (rec== null || rec.dataIndex == -1) {
                    index = scratchState.mode;
                    rdir = s.saveState(index, scratchState);
                }
            }
        } while (rdir == 1 && scratchState.locked && (rec == null || rec.dataIndex == -1));
        // Integer.MIN_VALUE flags an index with no entry in the session, as opposed to 0 for no
        // result. The index checked is the last one tried, which may be a stepped-back mode.
        if (m == 0 && index != 0 && !s.hasEntry(index)) {
            m = -2147483648;
        }
        return m;
    }

    /**
     * Grows to exactly total with no headroom, so single-code appends reallocate each time they
     * overflow. Every call in this class passes true, keeping existing codes.
     */
    private static void ensureCapacity(Instruction buf, int total, boolean perserve) {
        if (buf.buffer.length < total) {
            if (perserve) {
                int[] copy = buf.buffer;
                buf.buffer = new int[total];
                System.arraycopy(copy, 0, buf.buffer, 0, copy.length);
            } else {
                buf.buffer = new int[total];
            }
        }
    }

    /**
     * Writes name, "-suffix" and an optional exit text. A record with an empty name still gets its
     * suffix and exit text.
     */
    private static void appendRouteName(
            Record posNew,
            StringBuffer sb) {
        // route name
        if (posNew == null || posNew.id == -1) {
            return;
        }
        String lid="";

        String distLabel=posNew.readName();
        int rid=posNew.id;
        if (distLabel != null && !distLabel.equals("")) {
            boolean accept = false;
            switch (rid) {
                // For these ids an all-digit name such as "66" is placed into pool string 272 in
                // place of "<target>"; names with any non-digit are used as they are.
                case 0x04:case 0x05:case 0x06:case 0x01:case 0x02:case 0x0a:case 0x0b:case 0x0c:
                    accept = true;
                    break;
                default: break;
            }
            if (accept) {
                // numbers only
                char[] arr = distLabel.toCharArray();
                boolean numeric = arr.length > 0;
                for (int i = 0;i < arr.length;i++) {
                    if (arr[i] < '0' || arr[i] > '9') {
                        numeric = false;
                        break;
                    }
                }
                if (numeric) {
                    distLabel = StringPool.getStringReplaced(272, "<target>", distLabel);
                }
            }
            lid = distLabel;
        }
        if (lid == null) {
            lid = "";
        }
        sb.append(lid);
        // suffix
        String att = null;
        // Offsets 0 to 53 add a suffix after "-", so offset 2 on "101" gives "101-N"; other
        // offsets add none.
        switch (posNew.offset) {
            case 0: att = "Toll"; break;
            case 1: att = "Alt"; break;
            case 2: att = "N"; break;
            case 3: att = "S"; break;
            case 4: att = "E"; break;
            case 5: att = "W"; break;
            case 6: att = "WE"; break;
            case 7: att = "WS"; break;
            case 8: att = "WN"; break;
            case 9: att = "EW"; break;
            case 10: att = "ES"; break;
            case 11: att = "EN"; break;
            case 12: att = "NE"; break;
            case 13: att = "NW"; break;
            case 14: att = "NS"; break;
            case 15: att = "SE"; break;
            case 16: att = "SW"; break;
            case 17: att = "SN"; break;
            case 18: att = "Spur"; break;
            case 19: att = "BR"; break;
            case 20: att = "BL"; break;
            case 21: att = "Loop"; break;
            case 22: att = "BYP"; break;
            case 23: att = "Truck"; break;
            case 24: att = "EXP"; break;
            case 25: att = "CONN"; break;
            case 26: att = "Local"; break;
            case 27: att = "HOV"; break;
            case 28: att = "Scenic"; break;
            case 29: att = "Bus"; break;
            case 30: att = "TPKE"; break;
            case 31: att = "Link"; break;
            case 32: att = "JCT"; break;
            case 33: att = "EXT"; break;
            case 34: att = "Cutoff"; break;
            case 35: att = "Collectors"; break;
            case 36: att = "Access RD"; break;
            case 37: att = "Railroad"; break;
            case 38: att = "DIR"; break;
            case 39: att = "VAR"; break;
            case 40: att = "BIS"; break;
            case 41: att = "QUARTER"; break;
            case 42: att = "TER"; break;
            case 43: att = "RAC"; break;
            case 44: att = "RACCORDO"; break;
            case 45: att = "VAR"; break;
            case 46: att = "APPIA"; break;
            case 47: att = "II TRONCO"; break;
            case 48: att = "II TRATTO"; break;
            case 49: att = "MOTORWAY"; break;
            case 50: att = "CIRCULAR"; break;
            case 51: att = "RING"; break;
            case 52: att = "COSTA"; break;
            case 53: att = "NEU"; break;
            default: att = null; break;
        }
        if (att != null) {
            sb.append("-");
            sb.append(att);
        }
        String exitAlpha = null;
        // Statuses 1 to 4 add pool strings 242, 246, 248 and 244 after a space, and only when that
        // string is non-empty.
        switch (posNew.status) {
            case 0: {
                break;
            }
            case 1: {
                exitAlpha = StringPool.getString(242);
                if (exitAlpha != null && exitAlpha.length() > 0) {
                    sb.append(" ");
                    sb.append(exitAlpha);
                }
                break;
            }
            case 2: {
                exitAlpha = StringPool.getString(246);
                if (exitAlpha != null && exitAlpha.length() > 0) {
                    sb.append(" ");
                    sb.append(exitAlpha);
                }
                break;
            }
            case 3: {
                exitAlpha = StringPool.getString(248);
                if (exitAlpha != null && exitAlpha.length() > 0) {
                    sb.append(" ");
                    sb.append(exitAlpha);
                }
                break;
            }
            case 4: {
                exitAlpha = StringPool.getString(244);
                if (exitAlpha != null && exitAlpha.length() > 0) {
                    sb.append(" ");
                    sb.append(exitAlpha);
                }
                break;
            }
        }
    }
    /**
     * Appends the class-5 code if the table defines one.
     */
    public static void appendTerminator(Instruction buf) {
        int tagnv;
        if ((tagnv = HyphenData.getCharClass(5)) >= 0) {
            ensureCapacity(buf, buf.pos + 1, true);
            buf.buffer[buf.pos] = tagnv;
            buf.pos++;
        }
    }

    private static void appendSpacer(Instruction buf) {
        int tagnv;
        if ((tagnv = HyphenData.getCharClass(0)) >= 0) {
            ensureCapacity(buf, buf.pos + 1,true);
            buf.buffer[buf.pos++] = tagnv;
        }       
    }

    /**
     * minCost 1-2 use arcAngle, 3-4 limitHigh, others limitLow. moveType 2 takes two thirds,
     * rounded down (90→60, 100→66). A slip road without an active next search overrides all of
     * this with sizeStep.
     */
    static int spanOf(RouteSearch fwd) {
        int dist = RouteConfig.limitLow;
        switch (fwd.minCost) {
            case 1: 
            case 2:{
                dist = RouteConfig.arcAngle;
                break;
            }
            case 3:                
            case 4: {
                dist = RouteConfig.limitHigh;
                break;
            }
            case 5: {
                dist = RouteConfig.limitLow;
                break;
            }
        }
        if (fwd.moveType == 2) {
            dist = (dist<<1)/3;           
        }
        if (isSlipRoad(fwd) && (fwd.nextSearch ==null || !fwd.nextSearch.searching)) { 
            dist = RouteConfig.sizeStep;
        }
        return dist;
    }
    /**
     * True only for moveType 4 with direction 2, 3 or 4.
     */
    static boolean isSlipRoad(RouteSearch fwd) {
        boolean canLeadSlip = false;
        if (fwd.moveType == 4) {
            switch (fwd.direction) {
                case 4:
                case 3:
                case 2: {
                    canLeadSlip = true;
                    break;
                }
            }
        }
        return canLeadSlip;
    }
    /**
     * Rate is the speed change per thousand units of delayLimit. Example: speeds 150 and 100 with
     * limits 2500 and 500 give 50*1000/2000 = 25. The divisor is clamped to at least 1, and the
     * pooled node is released whether or not saveState succeeds.
     */
    static int computeRate(TimingState ms, NodePool mm, Session s) {
        int speed = -1;
        TimingState cacheInv = mm.acquireNode();
        int rdir = s.saveState(ms.mode, cacheInv);
        if (rdir == 1) {
            speed = (ms.speed - cacheInv.speed) * 1000 / Math.max(1, (ms.delayLimit - cacheInv.delayLimit));
        }
        mm.releaseNode(cacheInv);
        return speed;
    }
    /**
     * Phase 2 or lower, including negative phases, counts as simple.
     */
    public static boolean isSimple(Route rt) {
        return rt.phase<=2;
    }
}
