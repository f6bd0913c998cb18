/*
 * Holds a string key and any value, both fixed at construction.
 */
package lu.general.util;

public class KeyValuePair
{
	String key;
	Object value;

	public KeyValuePair(String key, Object value)
	{
		super();
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public Object getValue()
	{
		return value;
	}
}
