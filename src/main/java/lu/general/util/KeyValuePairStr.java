package lu.general.util;

/**
 * A key value pair whose value is a string.
 */
public class KeyValuePairStr extends KeyValuePair
{
	public KeyValuePairStr(String key, String value)
	{
		super(key, value);
	}

	@Override
	public String getValue()
	{
		// The cast holds because the only constructor takes a String.
		return (String) super.getValue();
	}
}
