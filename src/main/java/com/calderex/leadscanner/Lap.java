/*
 * Times one interval: start is uptime at construction, stop is set later.
 */
package com.calderex.leadscanner;

import android.os.SystemClock;

class Lap
{
	final Stopwatch owner;
	long startTime;
	long stopTime;


	Lap(Stopwatch owner)
	{
		this.owner = owner;
		startTime = SystemClock.uptimeMillis();
	} //**** END *** CONSTRUCTOR Lap()
}
