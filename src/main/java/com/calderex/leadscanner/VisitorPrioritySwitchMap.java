/*
 * Builds two static lookup tables indexed by enum ordinal. One maps VisitorGuestType constants to
 * 1 through 4, and the other maps NotificationPriority constants to 1 through 5. Slots for
 * unlisted constants stay 0.
 */
package com.calderex.leadscanner;

class VisitorPrioritySwitchMap
{
	static final int[] value_VisitorGuestType = new int [VisitorGuestType.values().length];
	static final int[] value_BaseNotificationPriority;

	static
	{
		// Each assignment sits in its own try, so a constant absent from its enum at run time
		// leaves only that slot 0 and does not stop the class from loading.
		try
        {
			value_VisitorGuestType[ VisitorGuestType.VISITOR_GUEST_THIS_SHOW.ordinal()] = 1;
		}
        catch (NoSuchFieldError e) {}
		try
        {
			value_VisitorGuestType[ VisitorGuestType.VISITOR_GUEST_THIS_SUB_SHOW.ordinal() ] = 2;
		}
        catch (NoSuchFieldError e) {}
		try
        {
			value_VisitorGuestType[ VisitorGuestType.VISITOR_GUEST_OTHER_SUB_SHOW.ordinal() ] = 3;
		}
        catch (NoSuchFieldError e) {}
		try
        {
			value_VisitorGuestType[ VisitorGuestType.VISITOR_GUEST_GUEST_SHOW.ordinal() ] = 4;
		}
        catch (NoSuchFieldError e) {}
		// This final table is assigned here in the static block, sized by NotificationPriority's
		// constant count. For example, the slot at BASE_NOTIFICATION_PRIORITY_SEVERE's ordinal
		// gets 2.
		value_BaseNotificationPriority = new int [NotificationPriority.values().length];
		try
        {
			value_BaseNotificationPriority[ NotificationPriority.BASE_NOTIFICATION_PRIORITY_EXTREME.ordinal() ] = 1;
		}
        catch (NoSuchFieldError e) {}
		try
        {
			value_BaseNotificationPriority[ NotificationPriority.BASE_NOTIFICATION_PRIORITY_SEVERE.ordinal() ] = 2;
		}
        catch (NoSuchFieldError e) {}
		try
        {
			value_BaseNotificationPriority[ NotificationPriority.BASE_NOTIFICATION_PRIORITY_IMPORTANT.ordinal() ] = 3;
		}
        catch (NoSuchFieldError e) {}
		try
        {
			value_BaseNotificationPriority[ NotificationPriority.BASE_NOTIFICATION_PRIORITY_NORMAL.ordinal() ] = 4;
		}
        catch (NoSuchFieldError e) {}
		try
        {
			value_BaseNotificationPriority[ NotificationPriority.BASE_NOTIFICATION_PRIORITY_INFORMATIONAL.ordinal() ] = 5;
		}
        catch (NoSuchFieldError e) {}
	}
}
