/*
 * Waits two seconds off the UI thread, then restarts autofocus under the manager's lock only if
 * focusing is still on; an interrupted sleep just ends the wait early.
 */
package com.calderex.leadscanner;

import android.os.AsyncTask;

final class FocusRestartTask extends AsyncTask
{
	final AutoFocusManager manager;


	FocusRestartTask(AutoFocusManager manager)
	{
		this.manager = manager;
	} //**** END *** CONSTRUCTOR FocusRestartTask()


	protected Object doInBackground(Object... voids)
	{
		try
		{
			Thread.sleep(2000L);
		}
		catch (InterruptedException ie)
		{
		}
		synchronized (manager)
		{
			if (manager.focusing)
			{
				manager.startFocus();
			}
		}
		return null;
	} //**** END *** doInBackground()
}
