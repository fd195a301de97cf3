/*
 * Non-scrolling container whose validate, while dismissing is set, clears the flag and reruns only
 * its layout manager instead of full validation.
 */
package app.screen;

import app.core.ComponentContainer;

public final class DismissableDialog extends ComponentContainer {

   boolean dismissing;

   public DismissableDialog() {
      setScrollable(false);
   }

   public final void validate() {
      if (dismissing) {
         dismissing = false;
         getLayout().layoutContainer(this);
      } else {
         super.validate();
      }
   }
}
