/*
 * Runs a request session. sendMessage or retryConnect builds a Waypoint, validate resolves a
 * current-position origin from a recent fix, and scheduleRequest or enqueue submits an
 * OutgoingMessage through RequestDispatcher with this object as listener. handleData dispatches
 * type 4 replies by code: 44 sizes the alternatives array, 18 starts a RouteState and reads its
 * header, and 5, 6, 30 and 36 feed graph data, going to the SceneTiles monitor while paused.
 * onDone finishes the sample and reports it to the PositionListener, while onMessage and shutdown
 * roll the phase back. Phase changes happen under the lock of primarySample's graph.
 */
package inca.positioning;

import app.core2.HttpConnection2;
import app.core2.Message;
import app.core2.ItemListener;
import app.core2.KeyFilter;
import app.core2.TimerThread;
import app.core2.TimerToken;
import app.core.Canvas2;
import app.data.FixSource;
import app.data.PositionFix;
import app.gps.RouteTracker;
import app.gps.satellite.SceneTiles;
import app.map.timing.Scheduler;
import app.map.util.GeoMath;
import app.map.util.Margins;
import app.model.ScanState;
import app.network.RequestDispatcher;
import app.place.Place;
import inca.track.Renderer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class SessionController implements ItemListener, KeyFilter, Renderer {
   public int retries = 0;
   public String language;
   public int quality = 15;
   public int level = 20;
   public PositionListener callback;
   public int queryFlags;
   public int cellIndex= -1;
   public int wifiIndex= -1;
   public int gsmIndex= -1;
   /**
    * Sample holding the active route; its graph object also serves as the lock around phase
    * changes.
    */
   public final RouteState primarySample;
   /**
    * Set to 1 while a request is being prepared and 2 once the primary sample gets code 5 data. It
    * drops to 0 on shutdown or a kind 2 result. isConnected reports true from 3 up, and setLevel
    * counts down only at 4.
    */
   public byte phase;
   public ScanState sendBuffer;
   public RouteStyle state;
   /**
    * Set by setIntervals when level or quality changes while a mapper exists.
    */
   public boolean dirty;
   RouteController transport;
   HttpConnection2 scheduler;
   boolean active;
   ScanState lastBuffer;

   PositionEngine owner;
   private TimerToken workQueue;
   PositionFix cache;
   /**
    * Both limits stay -1 until updateLimits first runs, and scheduleRequest copies them into each
    * job as transferId and priority.
    */
   private int minTime;
   private int maxTime;
   /**
    * Request being sent or waited on; onTimer retries this one once a fix arrives.
    */
   private Waypoint pendingRequest;
   /**
    * Job whose replies arrive here. scheduleRequest gives it errorCode 0 and enqueue gives it 1 or
    * 2; code 44 and onDone treat 1 as expecting alternatives.
    */
   private OutgoingMessage currentJob;
   /**
    * Non-null only while alternatives are expected. Each code 18 block appends one RouteState at
    * sampleIndex, which starts at -1.
    */
   private RouteState[] samples;
   private int sampleIndex;
   private RouteState currentSample;
   private SceneTiles monitor;
   private byte retryType;
   /**
    * Set by cancelJob so that a late onDone for the cancelled job is ignored.
    */
   private boolean cancelled;
   /**
    * Milliseconds left before setLevel may trigger another transfer; refilled from
    * primarySample.timeoutMs.
    */
   private int countdown;
   private TransferSession scanner;
   /**
    * While true, graph data goes to the monitor instead of currentSample, scheduleRequest stores
    * the request without submitting it, and startRequest keeps the current job.
    */
   private boolean paused;
   /**
    * Phase restored when a request that entered phase 1 fails validation or receives an error
    * message.
    */
   private byte savedPhase;
   private long lastTick;
   private long previousTick;

   /**
    * Registers itself as the owner's navEngine when an owner is given, then builds the
    * RouteController over cellSource and flushes its output.
    */
   public SessionController(PositionListener callback, HttpConnection2 scheduler, Scheduler cellSource, PositionEngine owner) {
      this.cache = new PositionFix();
      this.callback = callback;
      this.scheduler = scheduler;
      this.owner = owner;
      this.sendBuffer = new ScanState();
      this.lastBuffer = new ScanState();
      this.state = new RouteStyle();
      this.active = true;
      this.language = "enuk";
      this.minTime =  - 1;
      this.maxTime =  - 1;
      this.dirty = false;
      this.workQueue = new TimerToken(1);
      this.primarySample = new RouteState((Waypoint) null, this);
      if (this.owner != null) {
         this.owner.navEngine = this;
      }

      this.transport = new RouteController(this, cellSource);
      this.transport.flushOutput();
   }

   public final void setPhase(int maxWaitMs) {
      // Only forwards the value to the transport's maximum wait.
      this.transport.setMaxWaitMs(maxWaitMs);
   }

   /**
    * With a mapper present, a changed level or quality is stored and marks dirty. Without a
    * mapper, or with no change, the values are stored without marking.
    */
   public final void setIntervals(int newLevel, int newQuality) {
      boolean changed = newLevel != this.level || newQuality != this.quality;
      if (changed && this.transport.mapper != null) {
         if (newLevel != this.level || newQuality != this.quality) {
            this.level = newLevel;
            this.quality = newQuality;
            this.dirty = true;
            return;
         }
      } else {
         this.level = newLevel;
         this.quality = newQuality;
      }

   }

   public final int getQuality() {
      // Stays -1 when no mapper exists.
      int result =  - 1;
      if (this.transport.mapper != null) {
         result = this.transport.mapper.getProgress();
      }

      return result;
   }

   /**
    * The type sets the flags. Types 17, 11 and 15 are urgent. Kind is 1 for 17 and 16, 2 for 14,
    * 15 and 13, else 0; optionFlag holds for 12 and 13. Urgent requests and type 14 are never
    * queued, and urgent ones get delay 0; for example, type 15 gives urgent, kind 2, unqueued,
    * delay 0. Returns validate's result: 0 when scheduled, -1 or -2 when no fix is available.
    */
   public final int sendMessage(Place origin, Place destination, SendOptions options, byte type, String label) {
      byte kind = 0;
      boolean optionFlag = false;
      if (type != 17 && type != 11 && type != 15) {
         options.urgent = false;
      } else {
         options.urgent = true;
      }

      if (type != 17 && type != 16) {
         if (type == 14 || type == 15 || type == 13) {
            kind = 2;
         }
      } else {
         kind = 1;
      }

      if (type == 12 || type == 13) {
         optionFlag = true;
      }

      if (type == 14 || options.urgent) {
         options.queued = false;
      }

      if (options.urgent) {
         options.delay = 0;
      }

      Waypoint request = new Waypoint(kind, origin, destination, options, optionFlag, type, label);
      // a missing origin means "current position"
      if (request.origin == null) {
         request.origin = new Place((byte)19);
      }

      int result;
      if ((result = this.validate(request)) == 0) {
         // A request not flagged enabled saves the current phase and enters phase 1, which
         // onMessage undoes on an error.
         if (!request.enabled) {
            this.savedPhase = this.phase;
            this.phase = 1;
         }

         this.scheduleRequest(request);
      }

      return result;
   }

   public final void paint(Canvas2 canvas, int x, int y) {
      if (this.transport.mapper != null) {
         this.transport.mapper.drawAt(canvas, 0, this.viewOffset);
      }

   }

   /** How far down the map view is drawn (the navigation overlay moves it below what opens on top). */
   public int viewOffset;

   /** Moves the map view down by dy pixels (up when negative). */
   public final void shiftOffset(int dy) {
      this.viewOffset += dy;
   }

   public final void stopSession() {
      this.shutdown(true);
   }

   public final void setActive(boolean active) {
      // Only a real change is applied, and it is forwarded to the mapper as its mirrored setting.
      if (this.active != active) {
         this.active = active;
         if (this.transport.mapper != null) {
            this.transport.mapper.setMirrored(this.active);
         }
      }

   }

   public final void setDataEnabled(boolean enabled) {
      if (this.transport.mapper != null) {
         this.transport.mapper.setAntialias(enabled);
      }

   }

   public final int getSignalValue(int index) {
      // Returns 0 when the transport or its mapper is missing.
      return this.transport == null || this.transport.mapper == null?0:this.transport.mapper.scroll(index);
   }

   public final boolean isConnected() {
      boolean connected = false;
      if (this.phase >= 3) {
         connected = true;
      }

      return connected;
   }

   public final boolean hasData() {
      return this.primarySample.graph.isReady();
   }

   public final boolean isDisabled() {
      return this.primarySample.waypoint != null && this.primarySample.waypoint.options.urgent;
   }

   public final boolean isLocationValid() {
      // True only for an urgent active request whose send buffer is marked stale.
      return this.primarySample.waypoint != null && this.primarySample.waypoint.options.urgent && this.sendBuffer != null && this.sendBuffer.stale;
   }

   /**
    * Re-enables the primary graph and, if present, the monitor while holding the graph lock.
    */
   private void lockAndReset() {
      synchronized(this.primarySample.graph) {
         this.primarySample.graph.setEnabled(true);
         if (this.monitor != null) {
            this.monitor.setEnabled(true);
         }

      }
   }

   /**
    * Needs primarySample.waypoint set. Rebuilds the active request with a current-position origin
    * and status 1. Result 0 starts it at once. Result -2 means no fix yet while the stream runs:
    * outside demo mode the request is stored and a 1000 timer token is scheduled so onTimer can
    * retry, leaving phase at 1. Any other result restores the saved phase.
    */
   public final void retryConnect(boolean unused) {
      this.savedPhase = this.phase;
      this.phase = 1;
      Waypoint request;
      (request = new Waypoint(this.primarySample.waypoint.kind, new Place((byte)19), this.primarySample.waypoint.destination, this.primarySample.waypoint.options, false, this.primarySample.waypoint.priority, this.primarySample.waypoint.label)).status = 1;
      int result;
      if ((result = this.validate(request)) == 0) {
         this.startRequest(request);
      } else if (result == -2) {
         if (!this.owner.isDemoMode()) {
            this.pendingRequest = request;
            this.retryType = 1;
            TimerThread.schedule(this.workQueue, this, 1000);
            return;
         }
      } else if (this.phase == 1) {
         this.phase = this.savedPhase;
      }

   }

   /**
    * Only an origin of category 19 needs work: it is replaced by a Place built from the last fix.
    * With no fix, the result is -1 once the owner's stream is done, else -2. A null or category -1
    * origin or destination throws IllegalArgumentException.
    */
   private int validate(Waypoint request) {
      Place origin = request.origin;
      Place destination = request.destination;
      byte result = 0;
      if (origin != null && origin.category != -1) {
         if (destination != null && destination.category != -1) {
            if (origin.category == 19) {
               PositionFix fix;
               if ((fix = this.getLastFix()) != null) {
                  request.origin = new Place(fix);
               } else if (this.owner.isStreamDone()) {
                  result =  - 1;
               } else {
                  result =  - 2;
               }
            }

            return result;
         } else {
            throw new IllegalArgumentException("No destination");
         }
      } else {
         throw new IllegalArgumentException("No origin");
      }
   }

   final void releaseResources() {
      // Restarts the primary sample's worker. When notifyScanner is set, it sends the last buffer
      // with code 3, which needs startTracking to have created the scanner. It then shortens the
      // remaining length by the send buffer and calls onReset.
      this.primarySample.stopWorker();
      this.primarySample.startWorker();
      if (this.primarySample.waypoint.options.notifyScanner) {
         this.scanner.startTransfer(this.lastBuffer, (byte)3);
      }

      this.primarySample.adjustRemainingLength(this.sendBuffer);
      this.callback.onReset();
   }

   private void startRequest(Waypoint request) {
      // Keeps the current job while paused; otherwise cancels it before scheduling.
      if (!this.paused) {
         this.cancelJob();
      }

      this.scheduleRequest(request);
   }

   private void scheduleRequest(Waypoint request) {
      this.pendingRequest = request;
      if (!this.paused) {
         // The heading of the last fix, or 0, is stamped on the request. cancelled is cleared so
         // onDone is processed for the new job.
         PositionFix fix = this.getLastFix();
         this.pendingRequest.heading = fix != null?fix.heading:0;
         this.currentJob = new OutgoingMessage();
         this.currentJob.fileEntry = this.pendingRequest;
         this.currentJob.errorCode = 0;
         this.currentJob.transferId = this.minTime;
         this.currentJob.priority = this.maxTime;
         this.cancelled = false;
         RequestDispatcher.getInstance().submit(this.currentJob, this);
      }

   }

   public final boolean handleData(Message message, byte code, byte[] data) {
      // Only type 4 messages are handled, yet true is returned for every message.
      if (message.getType() == 4) {
         if (code == 44) {
            this.callback.onStreamClosed();
            // The first byte is the number of alternatives; a count of 3 makes room for three
            // RouteStates filled by three code 18 blocks. When no alternatives are expected, the
            // single result goes into primarySample instead.
            byte count = data[0];
            if (this.pendingRequest.enabled || this.currentJob.errorCode == 1) {
               this.samples = new RouteState[count];
               this.sampleIndex =  - 1;
            } else {
               this.samples = null;
            }
         } else {
            DataInputStream input;
            int timeout;
            int restrictionCount;
            int index;
            if (code == 18) {
               if (this.samples != null) {
                  // The previous alternative is rendered and reported attached before the next one
                  // replaces it.
                  if (this.currentSample != null) {
                     this.currentSample.renderRoute();
                     this.callback.onSensorAttached(this.currentSample);
                  }

                  this.currentSample = new RouteState(this.pendingRequest, this);
                  ++this.sampleIndex;
                  this.samples[this.sampleIndex] = this.currentSample;
               } else {
                  this.currentSample = this.primarySample;
                  this.currentSample.waypoint = this.pendingRequest;
               }

               // Header read in order: int mode; a short count with that many avoid bytes; int
               // timeout seconds; byte routeFlag; int limit; a byte count with that many UTF
               // strings; then an optional box. An IOException leaves the sample partly filled and
               // skips onSensorRead.
               input = new DataInputStream(new ByteArrayInputStream(data));

               try {
                  this.currentSample.mode = (byte)input.readInt();
                  Vector values;
                  short codeCount;
                  if ((codeCount = input.readShort()) > 0) {
                     values = new Vector(codeCount);

                     for(short i = 0; i < codeCount; ++i) {
                        values.addElement(new Byte(input.readByte()));
                     }

                     this.currentSample.avoidCodes = values;
                  }

                  // Timeouts under 60 seconds are raised to 60, so 45 becomes 60000 ms and 90
                  // becomes 90000 ms.
                  if ((timeout = input.readInt()) < 60) {
                     timeout = 60;
                  }

                  this.currentSample.timeoutMs = timeout * 1000;
                  this.currentSample.routeFlag = input.readByte();
                  this.currentSample.limit = input.readInt();
                  // The count byte is signed, so a value of 128 or more reads as negative and no
                  // restrictions are read.
                  if ((restrictionCount = input.readByte()) > 0) {
                     values = new Vector(restrictionCount);

                     for(index = 0; index < restrictionCount; ++index) {
                        values.addElement(input.readUTF());
                     }

                     this.currentSample.restrictions = values;
                  }

                  if (input.readBoolean()) {
                     // the box arrives as right, bottom, top, left
                     int[] bounds = new int[4];
                     bounds[0] = input.readInt();
                     bounds[1] = input.readInt();
                     bounds[3] = input.readInt();
                     bounds[2] = input.readInt();
                     this.currentSample.segmentIds = bounds;
                     this.currentSample.cache.right = bounds[0];
                     this.currentSample.cache.bottom = bounds[1];
                     this.currentSample.cache.top = bounds[3];
                     this.currentSample.cache.left = bounds[2];
                     // The corners are converted back as (top, right) and (left, bottom), and each
                     // packed result is split by unpackY and unpackX into the Margins used by
                     // isInside.
                     long first = GeoMath.inverseMercator((long)bounds[3], (long)bounds[0]);
                     long second = GeoMath.inverseMercator((long)bounds[2], (long)bounds[1]);
                     this.currentSample.lastRequest = new Margins(GeoMath.unpackY(first), GeoMath.unpackY(second), GeoMath.unpackX(first), GeoMath.unpackX(second));
                  }

                  this.callback.onSensorRead(this.currentSample, 0);
               } catch (IOException e) {
               }
            } else if (code == 5) {
               // Code 5 carries graph part 1. While paused, it goes to a disabled monitor.
               // Otherwise, a primary sample of kind other than 2 first restarts the buffer sink
               // and re-enables the graphs. For the primary sample, kind 2 ends in phase 0 with
               // onPause; other kinds reach phase 2, and kind 1 also switches the owner into demo
               // mode.
               this.primarySample.graph.setFlag(8388607, false);
               if (this.monitor == null) {
                  this.monitor = new SceneTiles();
               }

               if (this.monitor != null) {
                  this.monitor.setFlag(15000, true);
               }

               if (this.paused) {
                  this.monitor.setEnabled(false);
                  this.monitor.readInto(1, data);
               } else {
                  if (this.currentSample == this.primarySample && this.currentSample.waypoint.kind != 2) {
                     this.transport.bufferSink.start();
                     this.lockAndReset();
                  }

                  this.currentSample.graph.readInto(1, data);
                  this.currentSample.reset();
                  if (this.currentSample == this.primarySample) {
                     if (this.currentSample.waypoint.kind == 2) {
                        this.phase = 0;
                        this.callback.onPause();
                     } else {
                        if (this.currentSample.waypoint.kind == 1) {
                           this.owner.setDemoMode(true);
                        }

                        this.phase = 2;
                     }
                  }
               }

               this.callback.onSensorRead(this.currentSample, 1);
            } else {
               int result;
               if (code == 6) {
                  if (this.paused) {
                     // While paused, a -6 from the monitor switches back to the primary graph
                     // through resetSession and replays the block there. A final -6 cancels the
                     // job and renders what the sample holds.
                     if ((result = this.monitor.readInto(2, data)) == -6) {
                        this.resetSession();
                        result = this.currentSample.graph.readInto(2, data);
                     }
                  } else {
                     result = this.currentSample.graph.readInto(2, data);
                  }

                  if (result == -6) {
                     this.cancelJob();
                     this.currentSample.renderRoute();
                  }

                  this.callback.onSensorRead(this.currentSample, 2);
               } else if (code == 30) {
                  if (this.paused) {
                     this.monitor.readInto(3, data);
                  } else {
                     this.currentSample.graph.readInto(3, data);
                  }

                  this.callback.onSensorRead(this.currentSample, 2);
               } else if (code == 36) {
                  this.currentSample.graph.readInto(4, data);
                  this.callback.onSensorRead(this.currentSample, 2);
               }
            }
         }
      }

      return true;
   }

   /**
    * Makes the monitor the primary graph's source, resets the current sample and leaves paused
    * mode, ending in phase 2. It runs under the same graph lock as shutdown.
    */
   private void resetSession() {
      synchronized(this.primarySample.graph) {
         this.phase = 1;
         this.transport.bufferSink.start();
         this.primarySample.graph.setSource(this.monitor);
         this.currentSample.reset();
         this.paused = false;
         this.phase = 2;
      }
   }

   public final void onMessage(Message message, byte code, String text) {
      // On a type 4 error, phase 1 returns to the saved phase and phase 2 drops to 0. Codes -40,
      // -41 and -42 also shut the session down before the callback sees the message.
      if (message.getType() == 4) {
         this.currentSample = null;
         if (this.phase == 1) {
            this.phase = this.savedPhase;
         } else if (this.phase == 2) {
            this.phase = 0;
         }

         if (code == -40 || code == -41 || code == -42) {
            this.shutdown(true);
         }

         this.callback.onMessage(code, text);
      }

   }

   public final void onFlagChanged(Message message, boolean status) {
      this.currentSample = null;
   }

   public final void onDone(Message message) {
      // Ignored after cancelJob or for other types. A paused session is resumed first, then the
      // last sample is rendered and reported. When alternatives are expected, each sample becomes
      // a Segment with remaining length, remaining time and the travel time for that length, all
      // passed to onFix. A job with errorCode 1 instead reports onSensorDetached.
      if (!this.cancelled && message.getType() == 4) {
         if (this.paused) {
            this.resetSession();
         }

         this.currentSample.renderRoute();
         this.callback.onSensorAttached(this.currentSample);
         if (this.pendingRequest.enabled) {
            TrafficAlternatives alternatives;
            (alternatives = new TrafficAlternatives(this)).alternatives = new Segment[this.samples.length];

            for(int i = 0; i < this.samples.length; ++i) {
               Segment alternative = new Segment();
               RouteState sample = this.samples[i];
               alternative.range = sample;
               alternative.kind = sample.mode;
               alternative.file = sample.waypoint;
               alternative.start = sample.getRemainingLength();
               alternative.duration = sample.getRemainingTime();
               alternative.position = sample.computeTravelTime(alternative.start);
               alternatives.alternatives[i] = alternative;
            }

            this.callback.onFix(alternatives);
         } else if (this.currentJob.errorCode == 1) {
            this.callback.onSensorDetached(this.currentSample);
         }

         this.samples = null;
         this.currentSample = null;
      }

   }

   /**
    * Cancels the job and, under the graph lock, goes to phase 0, stops a RouteTracker stream in
    * demo mode, leaves demo mode, restarts the sink and re-enables the graphs. Afterwards the
    * request, samples and scanner are dropped, the primary sample is deactivated, and the mapper
    * is released and cleared.
    */
   private void shutdown(boolean full) {
      this.paused = false;
      this.cancelJob();
      synchronized(this.primarySample.graph) {
         this.phase = 0;
         FixSource stream;
         if (this.owner.isDemoMode() && (stream = this.owner.currentStream) instanceof RouteTracker) {
            ((RouteTracker)stream).stop();
         }

         this.owner.setDemoMode(false);

         this.transport.bufferSink.start();
         this.lockAndReset();
      }

      this.pendingRequest = null;
      this.currentSample = null;
      this.samples = null;
      this.scanner = null;
      this.primarySample.deactivate();
      if (this.transport.mapper != null) {
         this.transport.mapper.release();
         this.transport.mapper = null;
      }

   }

   /**
    * Replaces any current job with one marked 1 for primary or 2 otherwise, carrying the given
    * code. The request is forced to not enabled, so alternatives are only collected when errorCode
    * is 1. Unlike scheduleRequest, it submits even when paused and copies neither minTime nor
    * maxTime.
    */
   public final void enqueue(byte code, Waypoint request, boolean primary, boolean paused) {
      RequestDispatcher.getInstance().cancel(this.currentJob, false);
      this.currentJob = new OutgoingMessage();
      this.currentJob.errorCode = primary?(byte)1:2;
      this.currentJob.code = code;
      request.enabled = false;
      this.pendingRequest = request;
      this.currentJob.fileEntry = this.pendingRequest;
      this.paused = paused;
      this.cancelled = false;
      RequestDispatcher.getInstance().submit(this.currentJob, this);
   }

   private void cancelJob() {
      if (this.currentJob != null) {
         // Marks the job cancelled before dropping it so its late onDone does nothing.
         this.cancelled = true;
         RequestDispatcher.getInstance().cancel(this.currentJob, false);
         this.currentJob = null;
      }

   }

   public final boolean onTimer(int result) {
      boolean keepWaiting = true;
      PositionFix fix;
      // Timer result 1 with a usable fix retries the stored request from that fix. Case 1 falls
      // through, so keepWaiting turns false after the retry, as it does for any other retryType.
      // Without a fix, true is returned.
      if (result == 1 && (fix = this.getLastFix()) != null) {
         switch(this.retryType) {
         case 1:
            this.pendingRequest.origin = new Place(fix);
            this.startRequest(this.pendingRequest);
         default:
            keepWaiting = false;
         }
      }

      return keepWaiting;
   }

   public final void updateLimits(int first, int limit) {
      // The first call sets minTime to 120 and maxTime to limit. Later calls cap minTime at 120
      // and keep the smallest limit; limits 500 then 300 leave maxTime at 300.
      if (this.minTime ==  - 1) {
         this.minTime = 120;
         this.maxTime = limit;
      } else {
         if (this.minTime > 120) {
            this.minTime = 120;
         }

         if (this.maxTime > limit) {
            this.maxTime = limit;
         }
      }

   }

   public final PositionFix getLastFix() {
      PositionFix fix;
      // Asks the owner with 10000 and true; a fix whose status is below 2 is treated as none.
      return (fix = this.owner.getRecentFix(10000, true)) != null && fix.status < 2?null:fix;
   }

   public final void start() {
      this.transport.runCycle();
   }

   public final void stop() {
      this.transport.bufferSink.stop();
      // Stops the buffer sink and replaces the cached fix with an empty one.
      this.cache = new PositionFix();
   }

   public final void setLevel(int value) {
      if (this.primarySample.waypoint != null) {
         SendOptions options;
         // Only a non-urgent request that is queued or waiting, in phase 4, counts down by the
         // time since the previous call. A transfer fires once the countdown is out and value
         // exceeds 300, or when it is 10000 overdue, provided canSend holds. For example, 2000
         // left minus 2500 elapsed gives -500, which fires only when value is above 300.
         if (!(options = this.primarySample.waypoint.options).urgent && (options.queued || options.waiting) && this.phase == 4) {
            this.lastTick = System.currentTimeMillis();
            this.countdown = (int)((long)this.countdown - (this.lastTick - this.previousTick));
            if ((this.countdown <= 0 && value > 300 || this.countdown <= -10000) && this.canSend()) {
               if (options.notifyScanner) {
                  this.scanner.startTransfer(this.lastBuffer, (byte)2);
               }

               this.resetTimer();
            }
         }
      }

      // Updated on every call, so time passed while the conditions above fail is not charged to
      // the countdown.
      this.previousTick = System.currentTimeMillis();
   }

   public final void setMode(byte mode) {
   }

   public final void reset() {
   }

   final boolean canSend() {
      // True only for send buffer kinds 1 and 4.
      return this.sendBuffer.kind == 1 || this.sendBuffer.kind == 4;
   }

   public final boolean isInside(int x, int y) {
      // x is checked against bottom..top and y against left..right of the Margins built from the
      // last code 18 box.
      return x >= this.primarySample.lastRequest.bottom && x <= this.primarySample.lastRequest.top && y >= this.primarySample.lastRequest.left && y <= this.primarySample.lastRequest.right;
   }

   final void startTracking() {
      // The scanner is created once and reused; the countdown is refilled and a new empty last
      // buffer started.
      if (this.scanner == null) {
         this.scanner = new TransferSession(this);
      }

      this.resetTimer();
      this.lastBuffer = new ScanState();
   }

   final void resetTimer() {
      this.countdown = this.primarySample.timeoutMs;
   }

   public final void flush() {
      // Needs startTracking to have created the scanner.
      this.scanner.startTransfer(this.lastBuffer, (byte)2);
   }
}
