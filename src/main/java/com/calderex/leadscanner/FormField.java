package com.calderex.leadscanner;

/**
 * One form field of a POST request: a name and its value.
 */
class FormField
{
	private String name;
	private String value;

	FormField(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
