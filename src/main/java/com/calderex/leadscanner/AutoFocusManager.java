package com.calderex.leadscanner;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Keeps autofocus cycling: each completed focus schedules another after two seconds until
 * cancelFocus().
 */
public class AutoFocusManager implements Camera.AutoFocusCallback
{
	private FocusRestartTask focusTask;
	boolean focusing;


	/**
	 * Starts focusing at once, so UICamera.camera must already be open.
	 */
	AutoFocusManager()
	{
		startFocus();
	} //**** END *** CONSTRUCTOR AutoFocusManager()


	synchronized void startFocus()
	{
		focusing = true;
		try
		{
			// Camera errors are logged rather than thrown. focusing stays true even when this call
			// fails.
			UICamera.camera.autoFocus(this);
		}
		catch (RuntimeException re)
		{
			Log.w("UICamera", "Unexpected exception while focusing", re);
		}
	} //**** END *** startFocus()


	synchronized void cancelFocus()
	{
		try
		{
			UICamera.camera.cancelAutoFocus();
		}
		catch (RuntimeException re)
		{
			Log.w("UICamera", "Unexpected exception while cancelling focusing", re);
		}
		// Cancelling interrupts the pending two-second wait. Clearing focusing under the same lock
		// stops the task from refocusing.
		if (focusTask != null)
		{
			focusTask.cancel(true);
			focusTask = null;
		}
		focusing = false;
	} //**** END *** cancelFocus()


	public synchronized void onAutoFocus(boolean success, Camera camera)
	{
		// When the autofocus request completes, wait two seconds in the background and then trigger the autofocus again.
		focusTask = new FocusRestartTask(this);
		// Runs on the thread pool, so the wait never blocks the camera callback thread.
		focusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	} //**** END *** onAutoFocus()
}
