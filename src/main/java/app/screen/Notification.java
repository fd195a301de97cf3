/*
 * Drives a notification through four phases. animateTo starts a slide in or out as an Animation
 * and registers the object as an effect on the visible screen; each animate call then moves
 * position one step and reports the phase to NotificationQueue. When a slide ends, the next
 * animate call either schedules the wait timer and enters phase 1, or hides the notification and
 * clears the queue's current entry. onTimer counts retries against maxRetries before sliding out,
 * and transition and timerTask together decide whether animateTo starts a new slide.
 */
package app.screen;

import app.core.Canvas2;
import app.core.Component;
import app.core.animation.Effect;
import app.core.anim.Animation;
import app.core.config.ResourceConfig;
import app.core2.KeyFilter;
import app.core2.TimerToken;
import app.core2.TimerThread;

/**
 * Notification that slides in, waits for a timer, then slides out. animate() drives it as an
 * effect, one step per call.
 */
public abstract class Notification implements Effect, KeyFilter {

   protected String name;
   private Animation transition;
   protected boolean shown;
   // 0 = sliding in, 1 = shown (waiting for timer), 2 = sliding out, 3 = hidden
   private int phase;
   /**
    * Current vertical offset: 0 is fully shown, and minus the notification component's preferred
    * height is fully hidden.
    */
   public int position;
   protected int width;
   protected int height;
   public AppScreen parentLayer;
   private TimerToken timerTask;
   protected long startTime;
   protected int retries;
   private int status;
   protected int maxRetries;
   
   protected int animDuration;
   private int upAnimDuration;
   private int downAnimDuration;

   int direction;
   boolean modal;

   public Notification(String name, int width, int height) {
      this.name = name;
      this.width = width;
      this.height = height;
      startTime = System.currentTimeMillis();

      shown = false;
      status = 0;
      phase = 3;
      retries = 0;
      maxRetries = 1;

      ResourceConfig res = ResourceConfig.getInstance();
      animDuration = res.getInt("DefaultNtfy.animDuration");
      upAnimDuration = res.getInt("UpNtfy.animDuration");
      downAnimDuration = res.getInt("DownNtfy.animDuration");
   }

   public final int getStatus() {
      return status;
   }

   public final void setStatus(int status) {
      this.status = status;
   }

   public abstract Component createContainer();

   /**
    * downDuration times the slide out, upDuration the slide in, and duration the wait in phase 1;
    * a zero wait schedules no timer.
    */
   public final void setDurations(int downDuration, int duration, int upDuration) {
      downAnimDuration = downDuration;
      animDuration = duration;
      upAnimDuration = upDuration;
   }

   public final int getWidth() {
      return width;
   }

   public final void paint(Canvas2 g) {
   }

   public void onStep(int currentStep) {
   }

   public boolean isPersistent() {
      return false;
   }

   public boolean isAllowed(int dir) {
      return false;
   }

   public boolean canCancel(int dir) {
      return false;
   }

   public final void animateTo(int direction) {
      int startY = 0;
      int endY = 0;
      int duration = 0;
      parentLayer = ScreenManager.getVisibleScreen();
      if (parentLayer == null) {
         return;
      }
      // Already waiting: a further show request only restarts the timer, and the non-null
      // timerTask keeps the code below from starting a slide.
      if (shown && phase == 1 && direction != 1) {
         if (animDuration != 0) {
            timerTask = TimerThread.schedule(0, this, animDuration);
         }
      } else if (direction == 0 && (!shown || phase == 0)) {
         phase = 0;
         startY = shown ? position : -parentLayer.notificationComponent.getPreferredHeight();
         endY = 0;
         duration = upAnimDuration;
         NotificationQueue.getInstance().updateState(this, phase);
      // up Transition
      } else if (direction == 1 || (shown && phase == 2)) {
         if (timerTask != null) {
            TimerThread.cancel(timerTask);
            timerTask = null;
         }
         phase = 2;
         startY = position;
         endY = -parentLayer.notificationComponent.getPreferredHeight();
         duration = downAnimDuration;
         NotificationQueue.getInstance().updateState(this, phase);
      // down transition
      }
      // The direction is recorded only on the first show; later calls keep it.
      this.direction = shown ? this.direction : direction;
      shown = true;
      // A slide still running is redirected from its current position, with the duration scaled by
      // the distance left. Example: height 40, position -10, slide in to 0 over 300 gives 300 * 10
      // / 40 = 75.
      if (timerTask == null && transition != null) {
         startY = position;
         //duration for the rest of the transition
         duration = duration * Math.abs(endY - startY)
                 / parentLayer.notificationComponent.getPreferredHeight();
      }
      if (timerTask == null) {
         position = startY;
         transition = Animation.create(startY, endY, duration);
         parentLayer.addEffect(this);
         transition.start();
      }
   }

   public final void dismiss() {
      parentLayer.removeEffect(this);
      if (timerTask != null) {
         TimerThread.cancel(timerTask);
         timerTask = null;
      }
   }

   public final boolean animate() {
      if (transition == null) {
         if (phase == 0) {
            ScreenManager.getCurrentScreen().removeEffect(this);
            if (animDuration != 0) {
               timerTask = TimerThread.schedule(0, this, animDuration);
            }
            phase = 1; // timer
            NotificationQueue.getInstance().updateState(this, phase);
            // Counts this showing only if the count stays below maxRetries. Example: maxRetries 1,
            // retries 0 gives ++retries 1, not below 1, so retries falls back to 0.
            retries = (++retries < maxRetries) ? retries : retries - 1;
         } else if (phase == 2) {
            retries++;
            phase = 3;
            NotificationQueue.getInstance().updateState(this, phase);
            ScreenManager.getCurrentScreen().removeEffect(this);
            shown = false;
            parentLayer.clearNotifications();
            NotificationQueue.getInstance().clearCurrent();
         }
         return true;
      } else {
         // isFinished is read before getValue so the final value is still applied in this step;
         // the phase change happens on the next call, once transition is null.
         boolean done = transition.isFinished();
         position = transition.getValue();
         if (parentLayer.layoutManager.accepts(this)) {
            parentLayer.layoutManager.applyBounds(parentLayer);
         }
         if (phase == 0) {
            NotificationQueue.getInstance().updateState(this, phase);
         } else if (phase == 2) {
            NotificationQueue.getInstance().updateState(this, phase);
         }
         if (done) {
            transition = null;
         }
      }
      return false;
   }

   public boolean onTimer(int pid) {
      if (transition != null) {
         return false;
      }
      // With the default maxRetries 1, the first timer call only raises retries to 1 and the
      // second starts the slide out.
      if (retries < maxRetries) {
         NotificationQueue.getInstance().updateState(this, 1);
         retries++;
         return true;
      } else {
         // timerTask must be null first, because animateTo only starts the slide out when no timer
         // is pending and would otherwise cancel this task.
         timerTask = null;
         animateTo(1);
         return false;
      }
   }

   public final boolean isShown() {
      return shown;
   }

   public final int getPhase() {
      return phase;
   }

   public final void release() {
      if (timerTask != null) {
         TimerThread.cancel(timerTask);
         timerTask = null;
      }
      // dismiss reads parentLayer, which only animateTo sets again after this.
      parentLayer = null;
   }
}
