/*
 * Drives one location request and applies its streamed results to the primary sample's session
 * graph. startTransfer snapshots the scan state, builds a LocationRequest and submits it with this
 * session as listener. handleData then receives tagged chunks: they store flags, queue a waypoint
 * copy, build a pending TrafficAlternatives, or write route fields and data blocks into the graph.
 * onDone, for a type-14 message, applies the sequence, offset and length held from chunk 27 and
 * completes the pending alternatives before reporting through the connection callback. onMessage
 * marks a failed request enabled, which makes a later onDone skip that apply step.
 */
package inca.positioning;

import app.core2.Message;
import app.core2.ItemListener;
import app.model.ScanState;
import app.traffic.Session;
import app.network.RequestDispatcher;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class TransferSession implements ItemListener {

    /**
     * Supplies primarySample, transport, callback and enqueue for every step.
     */
    private SessionController connection;
    /**
     * Copy of the detail given to startTransfer; onDone later reads its signal and rssi into the
     * second segment.
     */
    private ScanState scanState;

    private LocationRequest pendingRequest;
    /**
     * Serializes startTransfer calls only.
     */
    private Object lock = new Object();

    /**
     * Set from the option bits of a param 27 chunk and read in onDone to decide which stored
     * values reach the graph.
     */
    private boolean hasOffset = false, hasSequence = false, hasLength = false;
    private int sequence, offset, length;

    /**
     * Raw byte from a param 32 chunk; onDone forwards only its bit 4 to the callback.
     */
    private byte flags = 0;
    /**
     * Created by a param 33 chunk with slot 0 filled; onDone fills slot 1, reports it and clears
     * it.
     */
    private TrafficAlternatives pendingFile;

    public TransferSession(SessionController connection) {
        this.connection = connection;
        scanState = new ScanState();
    }

    /**
     * Returns false and submits nothing when detail.count is zero.
     */
    public final boolean startTransfer(ScanState detail, byte mode) {
        boolean flag = false;
        synchronized (lock) {
            if (detail.count != 0) {
                scanState.copyFrom(detail);
                pendingRequest = new LocationRequest();

                // initialize fields in request
                pendingRequest.label = connection.primarySample.waypoint.label;
                // Narrowing to short keeps only the low 16 bits of count and cellId.
                pendingRequest.mcc = (short) detail.count;
                pendingRequest.mnc = (short) detail.cellId;
                pendingRequest.signal = (byte) (mode == 1 ? 1 : 0);
                // Scale divided by ten and capped to fit a byte, e.g. 850 gives 85 and 1500 gives
                // 150, clamped to 127.
                int freq = connection.transport.scalePercent / 10;
                pendingRequest.priority = (byte) (freq > 127 ? 127 : freq);

                // extract routing preferences
                Session graph = connection.primarySample.graph;
                pendingRequest.startTime = graph.getWidth();
                pendingRequest.endTime = graph.getHeight();
                pendingRequest.count = graph.getBase();

                // submit active transfer request
                RequestDispatcher.getInstance().submit(pendingRequest, TransferSession.this);
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Ignores every message type except 14.
     */
    public final void onDone(Message message) {
        if (message.getType() == 14) {

            // mark changes
            if (hasOffset || hasLength) {
                connection.transport.resetRequested = true;
            }

            pendingRequest = null;
            connection.primarySample.graph.setActive(true);
            connection.resetTimer();
            // enabled is set true by onMessage, so a failed request skips applying values and
            // skips the callback.
            if (!((LocationRequest) message).enabled) {
                if (hasSequence) {
                    connection.primarySample.graph.setCount(sequence);
                }
                if (hasOffset) {
                    connection.primarySample.graph.setOffset(offset);
                }
                if (hasLength) {
                    connection.primarySample.graph.setIndex(length);
                }
                // Completes slot 1 of the two-slot array built for param 33, using the snapshot
                // from startTransfer.
                if (pendingFile != null) {
                    Segment track = new Segment();
                    track.kind = connection.primarySample.mode;
                    track.start = scanState.signal;
                    track.duration = scanState.rssi;
                    track.position = connection.primarySample.computeTravelTime(scanState.signal);
                    track.file = connection.primarySample.waypoint;
                    track.range = connection.primarySample;
                    pendingFile.alternatives[1] = track;
                }
                boolean flag = (flags & 4) != 0;
                connection.callback.onFixUpdate(flag, pendingFile, hasSequence);
            }
            // Cleared whether or not the apply branch ran, so the next result starts without
            // alternatives.
            pendingFile = null;
        }
    }

    public final void onMessage(Message message, byte code, String reason) {
        if (message.getType() == 14) {
            pendingRequest = null;
            ((LocationRequest) message).enabled = true;
            // A failed request leaves routeFlag 5 with level and speed zeroed on the graph.
            connection.primarySample.routeFlag = 5;
            connection.primarySample.graph.setLevel(0);
            connection.primarySample.graph.setSpeed(0);
        }
    }

    public final void onFlagChanged(Message message, boolean flag) {
    }

    /**
     * Dispatches on the chunk tag in param; unknown tags are ignored, and every path returns true.
     */
    public final boolean handleData(Message message, byte param, byte[] data) {
        int pos = 0;

        // process available data
        if (param == 32) {
            flags = data[0];
            connection.primarySample.routeFlag = data[1];
        } else if (param == 34) {
            byte kind = data[0];
            // Copy of the current waypoint, marked priority 18 and status 1, queued under the kind
            // from the first byte.
            Waypoint dummy = new Waypoint(connection.primarySample.waypoint);
            dummy.priority = 18;
            dummy.status = 1;
            connection.enqueue(kind, dummy, false, true);
        } else if (param == 33) {
            pendingFile = new TrafficAlternatives(connection);
            pendingFile.alternativeCount = TrafficAlternatives.maxAlternatives;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            try {
                // First int sets the expiry; the next two ints are read and discarded.
                pendingFile.scheduleExpiry(stream.readInt());
                stream.readInt();
                stream.readInt();
                int[] routeIds = new int[4];
                routeIds[0] = stream.readInt();
                routeIds[1] = stream.readInt();
                // The third id goes to index 3 and the fourth to index 2, so the array is not in
                // stream order.
                routeIds[3] = stream.readInt();
                routeIds[2] = stream.readInt();
                pendingFile.routeIds = routeIds;
                Segment[] tracks = new Segment[2];
                pendingFile.alternatives = tracks;
                Segment track = new Segment();
                track.kind = stream.readByte();
                track.start = stream.readInt();
                // Duration arrives in units scaled by 60, e.g. 5 becomes 300.
                track.duration = stream.readInt() * 60;
                track.position = stream.readInt();
                track.file = connection.primarySample.waypoint;
                track.range = null;
                tracks[0] = track;
            } catch (Throwable e) {
                // A short or bad buffer drops the half-built alternatives so onDone will not
                // complete or report them.
                pendingFile = null;
                e.printStackTrace();
            }
        } else if (param == 27) {
            Session sp = connection.primarySample.graph;

            // extract routing options
            byte options = data[pos++];
            // Bits 1, 2 and 4 select the optional groups; options 5 means sequence and length but
            // no offset.
            hasSequence = (options & 1) != 0;
            hasOffset = (options & 2) != 0;
            hasLength = (options & 4) != 0;

            // read route identifier
            int id = ((data[pos++] & 0xff) << 24);
            id += ((data[pos++] & 0xff) << 16);
            id += ((data[pos++] & 0xff) << 8);
            id += (data[pos++] & 0xff);
            sp.setMode(id);

            // read speed and sequence
            if (hasSequence) {
                // A 16-bit speed is applied now; the 32-bit sequence that follows is only stored
                // until onDone.
                int speed = ((data[pos++] & 0xff) << 8);
                speed += (data[pos++] & 0xff);
                sequence = ((data[pos++] & 0xff) << 24);
                sequence += ((data[pos++] & 0xff) << 16);
                sequence += ((data[pos++] & 0xff) << 8);
                sequence += (data[pos++] & 0xff);
                sp.setSpeed(speed);
            }

            int level = 0;
            if (hasOffset) {
                // A 16-bit level is applied now; the 32-bit offset that follows is stored until
                // onDone.
                level = ((data[pos++] & 0xff) << 8);
                level += (data[pos++] & 0xff);
                offset = ((data[pos++] & 0xff) << 24);
                offset += ((data[pos++] & 0xff) << 16);
                offset += ((data[pos++] & 0xff) << 8);
                offset += (data[pos++] & 0xff);
                sp.setLevel(level);
            }
            if (hasLength) {
                length = (data[pos++] & 0xff) << 24;
                length += (data[pos++] & 0xff) << 16;
                length += (data[pos++] & 0xff) << 8;
                length += (data[pos++] & 0xff);
                // Everything after the length field goes to the graph as one block.
                sp.writeBytes(data, pos, data.length - pos);
            }

        } else if (param == 28) {

            // read parameters
            byte flag = data[pos++];
            // Locals shadow the fields, so a param 28 chunk never changes what onDone applies.
            boolean hasSequence = (flag & 1) != 0;
            boolean hasOffset = (flag & 2) != 0;
            boolean hasLength = (flag & 4) != 0;
            int timeZone = 0;
            if (hasSequence) {
                // Two bytes are skipped before each of the first two 16-bit sizes; the length size
                // has no such prefix.
                pos++;
                pos++;
                timeZone = ((data[pos++] & 0xff) << 8);
                timeZone += (data[pos++] & 0xff);
            }
            int offset = 0;
            if (hasOffset) {
                pos++;
                pos++;
                offset = ((data[pos++] & 0xff) << 8);
                offset += (data[pos++] & 0xff);
            }
            int length = 0;
            if (hasLength) {
                length = ((data[pos++] & 0xff) << 8);
                length += (data[pos++] & 0xff);
            }

            // write data blocks
            if (pos + timeZone + offset + length > data.length) {
                return true;
            }
            Session sp = connection.primarySample.graph;
            // Blocks are consumed in order and zero sizes are skipped, e.g. sizes 3, 0, 2 starting
            // at pos 9 read bytes 9 to 11 and then write bytes 12 and 13.
            if (timeZone > 0) {
                sp.readBytes(data, pos, timeZone);
                pos += timeZone;
            }
            if (offset > 0) {
                sp.writeBlock(data, pos, offset);
                pos += offset;
            }
            if (length > 0) {
                sp.writeBytes(data, pos, length);
            }
        }
        return true;
    }
}
