package lu.general.json;

import java.util.Objects;

/**
 * A JSON scalar: a String, Integer, Long, Double, Boolean or null.
 */
public class JValue extends JToken
{
	Object value;

	public JValue(Object value)
	{
		super();
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	@Override
	public JToken cloneObject()
	{
		// The held values are immutable, so sharing them is a deep copy.
		return new JValue(value);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Integer 1 and Long 1 are not equal, because their boxed types differ.
		return (obj instanceof JValue) && Objects.equals(value, ((JValue) obj).value);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(value);
	}

	/**
	 * The bare value's text, without JSON quotes or escapes.
	 */
	@Override
	public String toString()
	{
		// A null value gives the text "null".
		return String.valueOf(value);
	}
}
