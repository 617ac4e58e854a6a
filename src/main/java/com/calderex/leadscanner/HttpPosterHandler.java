/*
 * Decides when HttpPoster.startNextTask may run. Message 1 starts it only when busy is false,
 * claiming busy first; message 2 re-examines the queued work after a round.
 */
package com.calderex.leadscanner;

import android.os.Handler;
import android.os.Message;

class HttpPosterHandler extends Handler
{
	final	HttpPoster owner;

	HttpPosterHandler(HttpPoster owner)
	{
		super	();
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		if (msg.what == 1)
		{
			boolean doPost;
			
			synchronized (this.owner.lock)
			{
				if (!this.owner.busy)
				{
					this.owner.busy				=
						doPost					= true;
				}
				else
					doPost						= false;
			}
			
			if (doPost)
			{
				// Not busy yet: start processing the queued requests.
				this.owner.startNextTask();
			}
		}
		else if (msg.what == 2)
		{
			boolean hasWork = false;

			synchronized(this.owner.lock)
			{
				// Only a config request, queued transactions or a non-empty activation code count
				// here. busy is set to match, so without them the poster goes idle.
				if (this.owner.configUpdateRequested || this.owner.transactionsQueued || (this.owner.pendingActivationCode != null && !this.owner.pendingActivationCode.isEmpty()))
				{
					this.owner.busy = hasWork = true;
				}
				else
				{
					this.owner.busy = hasWork = false;
				}
			}
			
			if (hasWork)
				this.owner.startNextTask();
		}
		
	}
}
