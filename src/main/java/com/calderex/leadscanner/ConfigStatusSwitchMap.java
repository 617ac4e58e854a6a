package com.calderex.leadscanner;

class ConfigStatusSwitchMap
{
	/**
	 * Maps each ConfigState ordinal to a fixed number from 1 to 6. Any constant not listed keeps
	 * 0.
	 */
	static final int[] value_ConfigStatus = new int [ConfigState.values().length];

	static
	{
		// Each entry is guarded separately. A constant absent from ConfigState at run time leaves
		// its slot 0 instead of failing class loading.
		try {
			value_ConfigStatus[ConfigState.CONFIG_UNKNOWN_DEVICE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			value_ConfigStatus[ConfigState.CONFIG_EMPTY.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			value_ConfigStatus[ConfigState.CONFIG_INVALID.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			value_ConfigStatus[ConfigState.CONFIG_SHOW_ASSIGNED.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			value_ConfigStatus[ConfigState.CONFIG_SHOW.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			value_ConfigStatus[ConfigState.CONFIG_COMPLETE.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
	}
}
