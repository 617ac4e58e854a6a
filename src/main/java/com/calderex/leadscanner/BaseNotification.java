/*
 * Pairs each notification kind with a fixed integer code, 0 to 11 in declaration order, and turns
 * a code back into its constant.
 */
package com.calderex.leadscanner;

public enum BaseNotification
{
	BASE_NOTIFICATION_BATTERY_HOT			(0),
	BASE_NOTIFICATION_BATTERY_LOW			(1),
	BASE_NOTIFICATION_SECURITY_LOCK			(2),
	BASE_NOTIFICATION_BROWSELOCK			(3),
	BASE_NOTIFICATION_COMM_PROBLEM			(4),
	BASE_NOTIFICATION_SECURITY_MESSAGE		(5),
	BASE_NOTIFICATION_TEST_MESSAGE			(6),
	BASE_NOTIFICATION_DEBUG_MESSAGE_1		(7),
	BASE_NOTIFICATION_DEBUG_MESSAGE_2		(8),
	BASE_NOTIFICATION_DEBUG_MESSAGE_3		(9),
	BASE_NOTIFICATION_DEBUG_MESSAGE_4		(10),
	BASE_NOTIFICATION_DEVELOPMENT_MESSAGE	(11);

	private final int value;

	BaseNotification(int value)
	{
		this.value=value;
	}

	/**
	 * Scans every constant and returns the one whose code matches. Any other code, such as -1 or
	 * 12, yields null, so callers must check.
	 */
	public static BaseNotification fromValue(int value)
	{
		for (BaseNotification typeEnum:values())
		{
			if(value==typeEnum.getValue())
			{
				return typeEnum;
			}
		}
		return null;
	}

	public int getValue()
	{
		return value;
	}
}
