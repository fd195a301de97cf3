/*
 * Runs one binary-over-HTTP POST exchange for a Message and reports what comes back to an
 * ItemListener. process() schedules a timeout, may wait a backoff delay, and opens the connection.
 * writeRequest() then builds a header, optional location stats and the payload body into a buffer
 * and posts it, and readResponse() reads chunks until an end chunk, an error chunk or
 * cancellation. Each outcome goes through a notify method that fills the pending fields under
 * notifyLock and hands this object to dispatch(), whose run() calls the matching callback method.
 * Failures are retried by enqueuing a copy that keeps the progress counters, and onTimer() cancels
 * the request when no tracked bytes arrived since its previous call.
 */
package app.network;

import app.core.Display2;
import app.data.PositionFix;
import app.map.util.CompressedInputStream;
import app.report.LocationReport;
import app.core2.HttpConnection2;
import app.core2.HttpResponse;
import app.core2.ItemListener;
import app.core2.KeyFilter;
import app.core2.Message;
import app.core2.TimerThread;
import app.core2.TimerToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Represent single HTTP call.
 */
final class NetworkRequest implements KeyFilter, Runnable {
    //Infrastructure.
    Message payload;
    ItemListener callback;
    /**
     * Number of data chunks delivered so far. It is written into every request header and carried
     * into retry copies.
     */
    private int chunkCount = 0;
    /**
     * Consecutive retries without a received chunk. It scales the backoff delay in process() and
     * is reset to 0 whenever a data chunk arrives.
     */
    private int retryCount = 0;

    //Extended retry logic.
    private int attempts = 0;
    /**
     * Linear backoff step in milliseconds, capped by the next field; for example, retryCount 4
     * gives min(4 * 3000, 30000) = 12000.
     */
    private int retryDelay = 3000;
    private int maxRetryDelay = 30000;
    private static final String[] STATUS = {
        "requestCancelled()",
        "responseReceived()",
        "errorReceived",
        "endOfResponse()"
    };
    /**
     * Set only by cancel() and by writeRequest() when the payload refuses to write; process()
     * checks it between steps.
     */
    private boolean cancelled = false;
    /**
     * When true, run() suppresses every event except the cancel notification.
     */
    private boolean discard = false;
    /**
     * Set once the exchange should no longer be read or timed: on any non-200 status and after the
     * end chunk.
     */
    private boolean failed = false;
    /**
     * When set, the cancelled branches in process() re-enqueue a copy without counting it as a
     * retry.
     */
    private boolean abortRequested = false;
    /**
     * Time of the first error in the current failure run, or -1 when none; retryOrFail() compares
     * against it.
     */
    private long firstErrorTime = -1;
    /**
     * Whether an earlier attempt already posted its body; written into the header so the next
     * attempt reports it.
     */
    private boolean requestSent = false;

    //Stats.
    static int statsIntervalMs = -1;
    /**
     * Static, so the stats interval is shared by all requests: at most one request per interval
     * carries location data.
     */
    private static long lastStatsTime = -1;
    /**
     * Stats are attached only when this is set and statsIntervalMs is non-negative, so -1 disables
     * them.
     */
    static boolean statsEnabled;
    static String baseUrl;

    //Connection part.
    HttpResponse connection;
    private DataOutputStream requestStream;
    private DataInputStream responseStream;
    /**
     * Timeout registration from process(); closeResources() cancels it, and onTimer() may adjust
     * it.
     */
    private TimerToken timeoutHandle;

    //Used for data concatenation.
    private final ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream(512);
    /**
     * Builds the whole request body in memory so Content-Length can be set before the output
     * stream is opened.
     */
    private final DataOutputStream bodyWriter = new DataOutputStream(bodyBuffer);
    /**
     * Written as a header flag; both constructors set it to true.
     */
    private boolean compressionEnabled;
    private int lastProgress = 0;
    /**
     * Counts only bytes read through readTrackedByte/readTrackedInt; readBlock and the per-chunk
     * compression fields do not advance it, so onTimer() sees progress only at chunk headers.
     */
    private int bytesRead = 0;

    //Connection extension.
    private static char[] base64Prepared = new char[64];
    static{
        // Fills the standard Base64 alphabet in index order: 26 upper-case letters, 26 lower-case
        // letters, 10 digits, then '+' and '/', 64 entries in all.
        int idx = 0;
        char c = 'A';
        for(; c <= 'Z'; c++) {
            base64Prepared[idx++] = c;
        }
        c = 'a';
        for(; c <= 'z'; c++) {
            base64Prepared[idx++] = c;
        }
        c = '0';
        for(; c <= '9'; c++) {
            base64Prepared[idx++] = c;
        }
        base64Prepared[idx++] = '+';
        base64Prepared[idx] = '/';
    }
    private HttpConnection2 connector;

    //Event dispatching.
    int attempt;
    /**
     * Attempt number given to a retry copy: the copy constructor copies it, and scheduleRetry()
     * sets it to attempt + 5 just before copying.
     */
    int nextAttempt;
    /**
     * Event kind for run(): 0 cancelled, 1 response chunk, 2 error, 3 end; -1 after delivery.
     */
    private int pendingAction;
    private byte pendingCode;
    private byte[] pendingData;
    private byte pendingError;
    private String pendingMessage;
    /**
     * Serializes the notify methods so one event's pending fields are not overwritten before run()
     * consumes them.
     */
    private final Object notifyLock = new Object();

    /**
     * nextAttempt starts equal to attempt and changes only when a retry is scheduled.
     */
    NetworkRequest(final HttpConnection2 connector, final Message payload, final ItemListener callback, int attempt) {
        this.payload = payload;
        this.callback = callback;
        this.attempt = attempt;
        this.nextAttempt = attempt;
        this.compressionEnabled = true;
        this.connector = connector;
    }

    /**
     * Builds a retry copy that keeps progress (chunkCount, retryCount, requestSent,
     * firstErrorTime, attempt numbers) but starts with fresh flags, streams and buffers, so
     * cancelled, discard and abortRequested are false again.
     */
    private NetworkRequest(NetworkRequest r) {
        this.payload = r.payload;
        this.callback = r.callback;
        this.chunkCount = r.chunkCount;
        this.retryCount = r.retryCount;
        this.requestSent = r.requestSent;

        this.attempt = r.attempt;
        this.nextAttempt = r.nextAttempt;
        this.firstErrorTime = r.firstErrorTime;
        this.failed = false;
        this.compressionEnabled = true;

        this.connector = r.connector;
    }

    /**
     * Runs the callback on the display thread when required, otherwise directly.
     */
    private void dispatch(Runnable r) {
        // Deferred to the display only for UI-bound payloads while keepAlive is set and the
        // display is in the background; otherwise the callback runs on the calling thread. A
        // deferred event is waited for: the next event reuses the pending fields.
        if (RequestDispatcher.getInstance().keepAlive && !Display2.getInstance().isForeground() && payload.ready) {
            Display2.getInstance().runAndWait(r);
        } else {
            r.run();
        }
    }

    /**
     * abort makes the cancelled paths in process() re-enqueue the request, and discard hides every
     * later event except the cancel notice. The flags are set before notify() so a backoff wait in
     * process() wakes and sees cancelled.
     */
    public final void cancel(boolean abort, boolean discard) {
        if (abort) {
            this.abortRequested = true;
        }
        this.discard = discard;
        cancelled = true;
        synchronized (this) { //Make sure they are not waiting otherwise.
            notify();
        }

        //Clean up on a separate thread.
        new RequestThread(this, "NetworkRequest.cleanup").start();
    }

    /**
     * Drives one attempt end to end. The finally block always runs closeResources(), which also
     * cancels the timer scheduled here.
     */
    public final void process() {
        // Timeout in milliseconds; payload types 4 and 21 get 90000 instead of 45000.
        int timeout = 45000;
        byte type = payload.getType();
        if (type == 4 ||
            type == 21) {
            timeout = 90000;
        }
        timeoutHandle = TimerThread.schedule(null, this, timeout);
        try {

            // Fails before any network use when the dispatcher is inactive and has no non-blank
            // token.
            if (!RequestDispatcher.active && (RequestDispatcher.token == null || RequestDispatcher.token.trim().length() == 0)) {
                throw new RequestException(this, "Invalid Empty Network Configuration");
            }

            int delay;
            // Only retries wait; a first attempt has retryCount 0 and skips the wait. cancel()
            // calls notify() on this object, which ends the wait early.
            if(retryCount > 0 && (delay = Math.min(retryCount * retryDelay, maxRetryDelay)) > 0) {
                synchronized (this) {
                    wait(delay);
                }
            }

            if(!cancelled) {
                final StringBuffer urlBuffer = new StringBuffer(baseUrl);
                urlBuffer.append("/?sid=");
                urlBuffer.append(RequestDispatcher.instance.mode);
                urlBuffer.append(RequestDispatcher.token);
                // The URL is baseUrl followed by "/?sid=", the dispatcher's mode and the token.
                connection = connector.open(urlBuffer.toString(), 2, true);

                if(!cancelled) {
                    if (payload.getType() == 15 && payload == null) {
                        System.out.println("************* ERROR");
                    }
                    urlBuffer.toString();
                    writeRequest();
                }

                // writeRequest() sets failed on any non-200 status and then leaves the response
                // stream unopened, so reading is skipped.
                if(!cancelled && !failed) {
                    readResponse();
                }
            }

            if(cancelled) {
                notifyCancelled();
                // Cancel with abort (for example from an error code -61) queues a fresh copy;
                // retryCount is not incremented.
                if(abortRequested) {
                    scheduleRetry(false);
                }
            }
        } catch (RequestException e) {
            // (byte) 255 is -1, the code used for configuration and I/O failures.
            notifyError((byte) 255, new StringBuffer().append(e.getClass().getName()).append(":").append(e.getMessage()).toString());
            return;
        } catch (IOException ioe) {
            if(cancelled) {
                notifyCancelled();
                if(abortRequested) {
                    scheduleRetry(false);
                }
            } else {
                ioe.printStackTrace();
                // An I/O failure after cancel() is expected when streams close underneath, so only
                // uncancelled failures go to retry handling.
                retryOrFail((byte) 255, new StringBuffer().append(ioe.getClass().getName()).append(":").append(ioe.getMessage()).toString());
            }
            return;
        } catch (SecurityException se) {
            if(!cancelled) {
                String m = "NetworkRequest.process() exception: ";
                String msg;

                if((msg = se.getMessage()) == null || msg.length() == 0) {
                    msg = se.toString();
                }

                if(msg != null && msg.length() != 0) {
                    m = new StringBuffer().append(m).append(": ").append(msg).toString();
                }

                notifyError((byte) -127, m); //-127 security
                se.printStackTrace();
            }
            return;
        } catch(Throwable t) {
            if(!cancelled) {
                t.printStackTrace();
                String msg;
                String m = "NetworkRequest.process() exception: ";
                if((msg = t.getMessage()) == null || msg.length() == 0) {
                    msg = t.toString();
                }

                if(msg != null && msg.length() != 0) {
                    m = new StringBuffer().append(m).append(": ").append(msg).toString();
                }

                notifyError((byte) -2, m); //special code for fatal error
            }
            return;
        } finally {
            closeResources();
        }
    }

    /**
     * Hands a copy of this request to the dispatcher's queue; this instance is then finished.
     * retry=false re-queues without adding backoff.
     */
    private void scheduleRetry(boolean retry) {
        if (retry) {
            retryCount += 1;
        }
        nextAttempt = attempt + 5;
        NetworkRequest r = new NetworkRequest(this);
        RequestDispatcher.instance.enqueue(r);
    }

    /**
     * The header is version byte 4, the default priority int, the type byte, the chunkCount int,
     * the requestSent boolean, the flags byte and the compression boolean, followed by a stats
     * section and the payload body.
     */
    private void writeRequest() throws IOException {
        // Write header
        final DataOutputStream dos = this.bodyWriter;
        dos.writeByte(4); //version.
        dos.writeInt(RequestDispatcher.defaultPriority);
        dos.writeByte(payload.getType());
        dos.writeInt(chunkCount);
        dos.writeBoolean(requestSent);
        dos.writeByte(payload.getFlags());
        dos.writeBoolean(compressionEnabled);

        //Current stats.
        long now = System.currentTimeMillis();
        // The stats section is a count byte followed by that many (int tag, UTF string) pairs; a
        // count of 0 means no stats.
        if (statsEnabled &&
                statsIntervalMs >= 0 &&
                (now - lastStatsTime) > (statsIntervalMs )) {
            lastStatsTime = now;
            LocationReport loc = connector.getLocationReport();
            PositionFix pos = null;
            if (loc != null && loc.valid) {
                pos = connector.getPositionFix();
                // Clearing valid here guarantees that pos is non-null whenever the stats branch
                // below uses it.
                if (pos == null || pos.source != 0) {
                    loc.valid = false;
                }
            }

            if (loc == null || !loc.valid) {
                dos.writeByte(0);
            } else {

                byte cnt = 0;
                // Each unusable field is set to null on the report object itself, so the later
                // writes skip exactly the fields that were not counted.
                if (LocationReport.isUsable(loc.lac)) {
                    cnt++;
                } else {
                    loc.lac = null;
                }
                if (LocationReport.isUsable(loc.cellId)) {
                    cnt++;
                } else {
                    loc.cellId = null;
                }

                if (LocationReport.isUsable(loc.mcc)) {
                    cnt++;
                } else {
                    loc.mcc = null;
                }
                if (LocationReport.isUsable(loc.mnc)) {
                    cnt++;
                } else {
                    loc.mnc = null;
                }

                if (LocationReport.isUsable(loc.homeMcc)) {
                    cnt++;
                } else {
                    loc.homeMcc = null;
                }
                if (LocationReport.isUsable(loc.homeMnc)) {
                    cnt++;
                } else {
                    loc.homeMnc = null;
                }

                if (LocationReport.isUsable(loc.uniqueCellId)) {
                    cnt++;
                } else {
                    loc.uniqueCellId = null;
                }

                if (LocationReport.isUsable(null)) {
                    cnt++;
                } else {
                    loc.cellSignal = null;
                }

                if (LocationReport.isUsable(null)) {
                    cnt++;
                } else {
                    loc.wifiMac = null;
                }

                if (LocationReport.isUsable(null)) {
                    cnt++;
                } else {
                    loc.wifiSsid = null;
                }
                if (LocationReport.isUsable(null)) {
                    cnt++;
                } else {
                    loc.wifiSignal = null;
                }

                // Location data is sent only if at least one field survived the checks.
                if (cnt == 0) {
                    dos.writeByte(0);
                } else {

                    if (pos.fixQuality >= 0) {
                        cnt += 1;
                    }
                    if (pos.heading >= 0) {
                        cnt += 1;
                    }
                    if (pos.speed >= 0) {
                        cnt += 1;
                    }
                    if (pos.accuracy >= 0) {
                        cnt += 1;
                    }

                    // The 2 covers latitude and longitude, which are always written. For example,
                    // usable lac and mcc plus non-negative fixQuality and speed give cnt 4, so 6
                    // is written, followed by tags 1, 3, 12, 13, 14 and 17.
                    dos.writeByte(cnt + 2);
                    if (loc.lac != null) {
                        dos.writeInt(1);
                        dos.writeUTF(loc.lac);
                    }
                    if (loc.cellId != null) {
                        dos.writeInt(2);
                        dos.writeUTF(loc.cellId);
                    }
                    if (loc.mcc != null) {
                        dos.writeInt(3);
                        dos.writeUTF(loc.mcc);
                    }
                    if (loc.mnc != null) {
                        dos.writeInt(4);
                        dos.writeUTF(loc.mnc);
                    }
                    if (loc.homeMcc != null) {
                        dos.writeInt(5);
                        dos.writeUTF(loc.homeMcc);
                    }
                    if (loc.homeMnc != null) {
                        dos.writeInt(6);
                        dos.writeUTF(loc.homeMnc);
                    }
                    if (loc.uniqueCellId != null) {
                        dos.writeInt(7);
                        dos.writeUTF(loc.uniqueCellId);
                    }
                    dos.writeInt(12);
                    dos.writeUTF(Integer.toString(pos.latitude));
                    dos.writeInt(13);
                    dos.writeUTF(Integer.toString(pos.longitude));
                    if (pos.fixQuality >= 0) {
                        dos.writeInt(14);
                        dos.writeUTF(Integer.toString(pos.fixQuality));
                    }
                    if (pos.heading >= 0) {
                        dos.writeInt(15);
                        dos.writeUTF(Integer.toString(pos.heading));
                    }
                    if (pos.speed >= 0) {
                        dos.writeInt(17);
                        dos.writeUTF(Integer.toString(pos.speed));
                    }
                    if (pos.accuracy >= 0) {
                        dos.writeInt(16);
                        dos.writeUTF(Integer.toString(pos.accuracy));
                    }
                }
            }
        }
        else {
                //No stats.
                dos.writeByte(0);
        }

        // Appends the payload body after the header; a false return makes the request count as
        // cancelled without any network write.
        boolean valid = payload.write(this.bodyWriter);

        if(!valid) {
                cancelled = true;
                return;
        }

        bodyWriter.flush();
        // The buffer is reset after copying so it is empty for any later write.
        byte[] data = bodyBuffer.toByteArray();

        bodyBuffer.reset();

        //Configure HTTP parameters.
        connection.setMethod("POST");
        connection.setHeader("Content-Length", String.valueOf(data.length));

        connection.setHeader("User-Agent", "MapClient");
        connection.setHeader("Pragma", "no-cache");
        connection.setHeader("Cache-Control", "no-store");
        connection.setHeader("Accept", "application/octet-stream");

        // Adds Basic authentication: "userName:password" is Base64-encoded. The flag is cleared
        // after a 200 unless debugEnabled is set.
        if(RequestDispatcher.credentialsSet) {
            final StringBuffer sb = new StringBuffer(128);
            sb.append(RequestDispatcher.userName);
            sb.append(":");
            sb.append(RequestDispatcher.password);
            char[] data64 = base64Encode(sb.toString().getBytes());
            String header = new String(data64);
            header = new StringBuffer().append("Basic ").append(header).toString();
            connection.setHeader("Authorization", header);
        }

        System.currentTimeMillis();

// open for write
        requestStream = new DataOutputStream(connection.openOutputStream());

// write body
        requestStream.write(data);
        requestStream.close();
        requestStream = null;
        // Sends the request and blocks until a status code is available.
        int code = connection.getResponseCode();

// open for read
        boolean exit = false;
        while(!exit) {
            switch(code) {
                case 200:
                    if (!RequestDispatcher.debugEnabled)
                        RequestDispatcher.credentialsSet = false;
                    //All well.
                    exit = true;
                    break;
                // 401 also sets debugEnabled, which keeps credentials in use after the next 200,
                // then shares the 407 handling that asks the dispatcher to retry with
                // authentication.
                case 401:
                    RequestDispatcher.debugEnabled = true;
                    // fall through
                case 407:
                    failed = true;
                    exit = true;
                    RequestDispatcher.instance.retryWithAuth(this);
                    break;
                // 406 is reported directly, without retry handling.
                case 406:
                    failed = true;
                    exit = true;
                    notifyError((byte) -9, "HTTP error 406");
                    break;
                // Every other status goes through retryOrFail(), which either queues a copy or
                // reports error -9.
                default:
                    //End communication.
                    failed = true;
                    exit = true;
                    retryOrFail((byte) -9,
                            new StringBuffer().append("HTTP error ").append(code).toString());
                    break;
            }
        }
        // Opened only for 200: a connection may throw on opening the input of an error status,
        // which would skip the handling above.
        if (!failed) {
            responseStream = new DataInputStream(connection.openInputStream());
        }
        // Set after the status handling, so a copy queued above by retryOrFail() carries the
        // earlier value.
        requestSent = true;
    }

    /**
     * The response starts with a version byte that must be 0 and an int. Chunks follow, each
     * optionally compressed and each carrying a type byte, a size int and that many bytes.
     */
    private void readResponse() throws IOException {
// read header
        byte version = readTrackedByte(responseStream);
        switch(version) {
            case 0:
                int recover = readTrackedInt(responseStream);
                // For payload type 8, the int replaces the default priority that later request
                // headers carry.
                if (payload.getType() == 8) {
                    RequestDispatcher.defaultPriority = recover;
                }
                //Keep reading response until all chunks are read.
                while (!cancelled) {
                    DataInputStream input = responseStream;
                    // A leading 1 marks a compressed chunk: the compressed length, a skipped int
                    // and the compressed block come first, and the chunk fields are then read from
                    // the decompressed stream.
                    if (1 == responseStream.readByte()) {
                        int compressedLen = responseStream.readInt();
                        responseStream.readInt();
                        byte[] compressedBuf = readBlock(responseStream, compressedLen);
                        input = new DataInputStream(new CompressedInputStream(new ByteArrayInputStream(compressedBuf)));
                    }
                    byte chunkType = readTrackedByte(input);
                    int size = readTrackedInt(input);
                    byte[] buf = readBlock(input, size);
                    if(cancelled) {
                        return;
                    }

                    // Chunk types: 1 ends the response, 0 carries an error code byte and a UTF
                    // message, 100 becomes error -60, and any other type is delivered as data.
                    if(chunkType == 1) {
                        //End-of-response chunk.
                        closeResources();
                        // Setting failed makes onTimer() stop without reporting a timeout once the
                        // response has ended.
                        failed = true;
                        notifyEnd();
                        return;
                    } else if(chunkType == 0) {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
                        notifyError(dis.readByte(), dis.readUTF());
                        return;
                    } else if(chunkType == 100) {
                        notifyError((byte) -60, "chunk 100");
                        return;
                    } else {
                        notifyResponse(chunkType, buf);
                        // Progress is recorded so a retry resumes with the chunk count, and the
                        // failure run is reset.
                        chunkCount++;
                        retryCount = 0;
                        firstErrorTime = -1;
                    }
                }

                break;
            default:
                throw new Error(new StringBuffer().append("The response version ").append(version).append(" is not supported").toString());
        }
    }

    /**
     * Safe to call repeatedly: each resource is released once and nulled, and close errors are
     * ignored. process() calls it in finally even after readResponse() already did.
     */
    private void closeResources() {
        if (timeoutHandle != null) {
            TimerThread.cancel(timeoutHandle);
            timeoutHandle = null;
        }

        if(requestStream != null) {
            try {
                requestStream.close();
            } catch(IOException e) {
            }

            requestStream = null;
        }

        if(responseStream != null) {
            try {
                responseStream.close();
            } catch(IOException e) {
            }

            responseStream = null;
        }

        if(connection != null) {
            try {
                connection.close();
            } catch(Exception e) {
            }

            connection = null;
        }
    }

    /**
     * Reads exactly size bytes, growing the buffer only as data arrives.
     */
    private static byte[] readBlock(DataInputStream in, int size) throws IOException {
        if (size < 0) {
            throw new IOException(new StringBuffer().append("Invalid block size ").append(size).toString());
        }
        // The first allocation is capped at 8192 bytes whatever size the peer declares; for
        // example, size 20000 reads in steps of at most 8192. Size 0 returns an empty array
        // without reading.
        int step = Math.min(size, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(step);
        byte[] tmp = new byte[step];
        int remaining = size;
        while (remaining > 0) {
            int n = in.read(tmp, 0, Math.min(remaining, tmp.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(tmp, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private byte readTrackedByte(DataInputStream in) throws IOException {
        byte b = in.readByte();
        bytesRead += 1;
        return b;
    }

    private int readTrackedInt(DataInputStream in) throws IOException {
        int i = in.readInt();
        bytesRead += 4;
        return i;
    }

    /**
     * Timer callback. It returns false once the request has failed or been cancelled, returns true
     * while tracked bytes keep increasing, and otherwise cancels the request and reports error -3.
     */
    public final boolean onTimer(int countToSend) {
        if(failed || cancelled) {
            return false;
        }

        if (bytesRead > lastProgress) {
            lastProgress = bytesRead;
            // For attempts up to 10, the token's priority field is set to the dispatcher's
            // timeoutMs on each progress check.
            if (attempt <= 10) {
                timeoutHandle.priority = RequestDispatcher.instance.timeoutMs;
            }
            return true;
        }

        cancel(false, false);
        notifyError((byte) -3, "Timeout");

        return false;
    }


    /**
     * Each notify method fills the pending fields under notifyLock and passes this object to
     * dispatch(), so run() delivers the event; with no callback, nothing is delivered.
     */
    private void notifyCancelled() {
        if (callback != null) {
            synchronized (notifyLock) {
                pendingAction = 0;
                dispatch(this);
            }
        }
    }

    private void notifyResponse(byte code, byte[] data) {
        // Response bytes are added to the dispatcher's counter even when no callback is set.
        RequestDispatcher.requestCounter += data.length;
        if (callback != null) {
            synchronized (notifyLock) {
                pendingAction = 1;
                pendingCode = code;
                pendingData = data;
                dispatch(this);
            }
        }
    }

    private void notifyEnd() {
        if (callback != null) {
            synchronized (notifyLock) {
                pendingAction = 3;
                dispatch(this);
            }
        }
    }

    protected final void notifyError(byte code, String msg) {
        // Code -61 is not delivered: the request is cancelled with abort and the dispatcher starts
        // authentication for the same payload and callback.
        if (-61 == code) {
            cancel(true, false);
            RequestDispatcher.instance.startAuth(payload, callback);
            return;
        }
        if (callback != null) {
            synchronized (notifyLock) {
                pendingAction = 2;
                pendingError = code;
                pendingMessage = msg;
                dispatch(this);
            }
        }
    }

    /**
     * Requests with attempt of 50 or more retry until retryCount equals the dispatcher's
     * retryCount. Lower attempts retry until more than timeoutMs has passed since the first error
     * of the current run.
     */
    private void retryOrFail(byte code, String msg) {
        if(attempt >= 50) {
            if(retryCount == RequestDispatcher.instance.retryCount) {
                notifyError(code, msg);
            } else {
                scheduleRetry(true);
            }
        } else {
            if(firstErrorTime < 0L) {
                firstErrorTime = System.currentTimeMillis();
            }

            if(System.currentTimeMillis() - firstErrorTime > RequestDispatcher.instance.timeoutMs) {
                notifyError(code, msg);
            } else {
                scheduleRetry(true);
            }
        }
    }

    /**
     * Base64-encodes the given bytes.
     */
    private static char[] base64Encode(byte[] data) {
        int byteCount = data.length;
        // Number of non-padding output chars: 2 bytes give (8 + 2) / 3 = 3, 1 byte gives 2.
        int maxResultLength = ((byteCount << 2) + 2) / 3;
        // Groups of three input bytes, rounded up; each group yields 4 chars, so 2 bytes give a
        // 4-char array.
        int div3Results = (byteCount + 2) / 3;
        char[] ascii = new char[(div3Results << 2)];

        int byteOffset = 0;

        int index = 0;
        while (byteOffset < byteCount) {
            int b1 = data[byteOffset++] & 0xFF;
            int b2 = byteOffset < byteCount ? (data[byteOffset++] & 0xFF) : 0;
            int b3 = byteOffset < byteCount ? (data[byteOffset++] & 0xFF) : 0;
            int d1 = b1 >>> 2;
            int d2 = ((b1 & 3) << 4) | b2 >>> 4;
            int d3 = ((b2 & 15) << 2) | b3 >>> 6;
            int d4 = b3 & 63;
            ascii[index++] = (base64Prepared[d1]);
            ascii[index++] = (base64Prepared[d2]);
            // Positions at or past maxResultLength become '='; for 2 bytes, index 2 gets a char
            // and index 3 gets '='.
            ascii[index] = (index < maxResultLength ? base64Prepared[d3] : '=');
            index += 1;
            ascii[index] = (index < maxResultLength ? base64Prepared[d4] : '=');
            index += 1;
        }

        return ascii;
    }

    /**
     * ResponseListener callback method.
     */
    public final void run() {
        try {
            // With discard set, only the cancel notice (action 0) reaches the callback.
            if (pendingAction == 0 || !discard) {
                switch (pendingAction) {
                    case 0:
                        //Cancelled.
                        callback.onFlagChanged(payload, abortRequested);
                        break;
                    case 1:
                        //Response received.
                        boolean sketch = false;
                        // The dispatcher's listener sees data first; when it returns true, the
                        // request's own callback is skipped.
                        if (RequestDispatcher.instance.listener != null) {
                            sketch = RequestDispatcher.instance.listener.handleData(payload, pendingCode, pendingData);
                        }
                        if (!sketch) {
                            callback.handleData(payload, pendingCode, pendingData);
                        }
                        break;
                    case 2:
                        //Error
                        callback.onMessage(payload, pendingError, pendingMessage);
                        break;
                    case 3:
                        //Response ended.
                        callback.onDone(payload);
                        break;
                    default:
                        break;

                }
            }
        } catch (Throwable t) {
            // listener errors are ignored
        } finally {
            //Release ui callback thread.
            pendingAction = -1;
            // References are dropped so a delivered chunk is not kept alive by this request.
            pendingData = null;
            pendingMessage = null;
        }
    }

    /**
     * Closes the request's open streams and connection.
     */
    static void releaseResources(NetworkRequest req) {
        req.closeResources();
    }
}
