/*
 * Collects named laps and reports their durations: start records a lap, stop sets its end, and
 * toString lists finished laps in start order.
 */
package com.calderex.leadscanner;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

public class Stopwatch
{
	private final String label;
	protected final String name;
	/**
	 * Static, so all instances share one lap map; reusing a name replaces its lap but keeps its
	 * original position.
	 */
	static Map timers = new LinkedHashMap();


	Stopwatch(String label)
	{
		this.name = getClass().getSimpleName();
		this.label = label;
	} //**** END *** CONSTRUCTOR Stopwatch()


	void start(String timerName)
	{
		Lap timer = new Lap(this);
		timers.put(timerName, timer);
	} //**** END *** start()


	/**
	 * Needs a prior start with the same name, otherwise the null lap throws.
	 */
	void stop(String timerName)
	{
		Lap timer = (Lap) timers.get(timerName);
		timer.stopTime = SystemClock.uptimeMillis();
	} //**** END *** stop()


	@Override
	public String toString()
	{
		StringBuilder message = new StringBuilder(4000);
		message.append("STOPWATCH \"" + label + "\":");

		for (Object key : timers.keySet())
		{
			Lap timer = (Lap) timers.get(key);
			// Laps never stopped keep stopTime 0 and are left out.
			if (timer.startTime != 0 && timer.stopTime != 0)
			{
				message.append("\n   \"" + key + "\" took " + (timer.stopTime - timer.startTime) + " ms");
			}
		}
		return message.toString();
	} //**** END *** toString()


} // End of Stopwatch class
