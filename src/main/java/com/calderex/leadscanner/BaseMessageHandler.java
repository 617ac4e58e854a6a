/*
 * Dispatches messages on the handler's thread by their `what` code. Some codes act on the
 * application first: they restart it, schedule the communication tick and queue HTTP transactions,
 * re-evaluate the configuration state, or prune expired notification slots. After that, every
 * message that is not returned early is offered to each registered GUI callback. Code 90 re-posts
 * itself every `commTimeoutForceMs` while the configuration is complete, so it forms a
 * self-sustaining tick. Activities add and remove themselves in that callback list from `onResume`
 * and `onPause`.
 */
package com.calderex.leadscanner;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

class BaseMessageHandler extends Handler {
   final BaseApplication app;

   BaseMessageHandler(BaseApplication app) {
      super();
      this.app = app;
   }

   @Override
   public void handleMessage(Message m) {

      String messageName = BaseApplication.messageName(m.what);

      if (m.what == 99) {
         app.restartApplication();
      }

      ////////////////// communication tick messages:

      else if (m.what == 90) {
         // Dropping any pending 90 first keeps at most one tick queued; otherwise each extra 90
         // would start another periodic chain.
         removeMessages(90);

         // The chain continues only while the configuration is complete; in any other state it
         // stops until some code posts 90 or 91 again.
         if (app.configState == ConfigState.CONFIG_COMPLETE) {
            sendEmptyMessageAtTime(90,
                    SystemClock.uptimeMillis() + app.commTimeoutForceMs);

            HttpPoster.getInstance().queueTransactions(false);
         }
      }

      else if (m.what == 91) {
         // Clears both pending kinds so the next tick is counted from now, then queues with `true`
         // instead of `false`.
         removeMessages(90);
         removeMessages(91);

         if (app.configState == ConfigState.CONFIG_COMPLETE) {
            sendEmptyMessageAtTime(90,
                    SystemClock.uptimeMillis() + app.commTimeoutForceMs);

            HttpPoster.getInstance().queueTransactions(true);
         }
      }

      ////////////////// GUI messages:

      else if (m.what == 30) {
         if (m.obj == null) { // without an object only the expired notifications are removed
            TimedEvent timedEvent;
            // Each index from 0 to 11 is checked; null or unexpired slots stay, and expired ones
            // are removed through `removeSlot` with the notification for that index.
            for (int i = 0; i < 12; i++) {
               if (((timedEvent = app.slots[i]) != null) && timedEvent.isExpired()) {
                  BaseNotification toDelete = BaseNotification.fromValue(i);
                  app.removeSlot(toDelete);
                  Utils.logInfo(BaseApplication.logTag, "Removing expired notification " + toDelete.toString());
               }
            }
            // Returning here means a 30 without an object never reaches the callbacks; only a 30
            // carrying an object falls through.
            return;
         }
      } //fall through, so the notification reaches the GUI callbacks

      else if (m.what == 50) {
         //passed on to the GUI callbacks
      }

      ////////////////// other messages:

      else if (m.what == 80) {
         // The message's object is replaced by `app.ticker` before the callbacks see it.
         m.obj = app.ticker;
      }

      else if (m.what == 95) {
         Utils.logInfo(BaseApplication.logTag, "mBaseMessageHandler(): Configuration updated");
         // `configState` gates the 90/91 handling above, so it is recomputed before callbacks
         // receive 95.
         app.configState = app.config.evaluateConfigurationState();
      }

      else if (m.what == 81) {
         Utils.logInfo(BaseApplication.logTag, "mBaseMessageHandler(): Visitor badge updated for scan_id " + (String) m.obj);
      }

      else if (m.what == 60) {
         // Both 60 and 61 reschedule the tick with `true` and still reach the callbacks.
         app.scheduleCommTick(true);
      }

      else if (m.what == 61) {
         app.scheduleCommTick(true);
      }

      else {
         // Unknown codes are logged but are still forwarded below.
         Log.e(BaseApplication.logTag, "mBaseMessageHandler: Unhandled message " + messageName);
      }

      // every message that gets here is passed on to the GUI callbacks
      synchronized (app.uiMessageHandlerCallbacks) {
         if (app.uiMessageHandlerCallbacks.size() > 0) {
            for (Callback callback : app.uiMessageHandlerCallbacks) {
               // Strips the package prefix and the "@..." part of toString, e.g.
               // "com.calderex.leadscanner.UISettingsActivity@1a2b" becomes "UISettingsActivity".
               String callbackName = callback.toString().replaceFirst(app.getPackageName() + "\\.", "").replaceFirst("@.*$", "");
               boolean handled;
               try {
                  // Every callback is offered the message, even after an earlier one returned
                  // true; `handled` only drives logging.
                  handled = callback.handleMessage(m);

                  if (handled) {
                     Utils.logInfo(BaseApplication.logTag, "GUI callback '" + callbackName + "' handled '" + messageName + "'");
                  }
               }
               catch (Exception e) { // catch uncaught exceptions from the GUI callbacks
                  // A failing callback is logged and the loop goes on to the next one.
                  e.printStackTrace();
                  Log.e(BaseApplication.logTag, "GUI callback '" + callbackName + "' died: " + e);
               }
            }
         } else {
            Log.w(BaseApplication.logTag, "No GUI callback registered to handle '" + messageName + "'");
         }
      }
   }

}
