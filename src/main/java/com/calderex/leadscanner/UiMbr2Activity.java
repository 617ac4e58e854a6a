/*
 * Base for the app's screens. `onCreate` applies the locale and loads the shared config into
 * `settings`. Each screen is registered as a `BaseApplication` UI callback only between `onResume`
 * and `onPause`, so forwarded messages reach resumed screens. The finish helpers close the screen
 * without a transition animation.
 */
package com.calderex.leadscanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public abstract class UiMbr2Activity extends Activity
        implements Handler.Callback {

   /**
    * The simple class name is right-aligned to 23 characters, so "UIHomeActivity" gets 9 leading
    * spaces; `onBackPressed` trims before comparing.
    */
   protected final String tag = String.format("%23s", this.getClass().getSimpleName());
   protected ReaderConfig settings = null;

   protected abstract void applyDimensions();

   protected final void finishWithResult(int resultCode) {
      Log.d(tag, "returnWithResult() invoked!: resultCode = " + resultCode);
      setResult(resultCode);
      finish();
      // Passing 0, 0 after `finish` suppresses the exit animation.
      overridePendingTransition(0, 0);
   }

   protected final void finishWithResult(int resultCode, Intent data) {
      Log.d(tag, "returnWithResult() invoked!: resultCode = " + resultCode);
      setResult(resultCode, data);
      finish();
      overridePendingTransition(0, 0);
   }

   protected final void finishWithoutResult() {
      Log.d(tag, "returnWithoutResult() invoked!");
      finish();
      overridePendingTransition(0, 0);
   }


   @Override
   public void onBackPressed() {
      // Back works only on `UIHomeActivity`; other screens ignore it unless they override this.
      if (tag.trim().equals("UIHomeActivity")) {
         super.onBackPressed();
      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      UIUtil.applyLocale(this);
      settings = BaseApplication.getInstance().getConfig();
   }

   @Override
   protected void onPause() {
      super.onPause();
      BaseApplication.getInstance().removeUiMessageHandlerCallback(this);
   }

   @Override
   protected void onResume() {
      super.onResume();
      BaseApplication.getInstance().addUiMessageHandlerCallback(this);
   }
}
