/*
 * Pairs a property name with its JToken value. Two properties are equal when both their names and
 * their values are equal, and the hash code agrees with that.
 */
package lu.general.json;

import java.util.Objects;

/**
 * A name and its value within a JSON object.
 */
public class JProperty
{
	String name;
	JToken value;

	public JProperty(String name, JToken value)
	{
		super();
		this.name = name;
		this.value = value;
	}

	/**
	 * Wraps the text in a JValue, so new JProperty("a", "1") equals new JProperty("a", new
	 * JValue("1")).
	 */
	public JProperty(String name, String value)
	{
		this(name, new JValue(value));
	}

	public String getName()
	{
		return name;
	}

	public JToken getValue()
	{
		return value;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof JProperty))
			return false;
		JProperty p = (JProperty) obj;
		// The value is compared null-safely, but a null name on this side throws
		// NullPointerException.
		return name.equals(p.name) && Objects.equals(value, p.value);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(name, value);
	}
}
