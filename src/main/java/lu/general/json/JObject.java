package lu.general.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON object: properties in insertion order.
 */
public class JObject extends JToken
{
	ArrayList<JProperty> properties = new ArrayList<JProperty>();

	/**
	 * The values of the given properties are cloned.
	 */
	public JObject(JProperty... properties)
	{
		super();
		for (JProperty p : properties)
		{
			// A property whose value is null throws NullPointerException here.
			add(p.getName(), p.getValue().cloneObject());
		}
	}

	/**
	 * Appends the property; an existing one of the same name stays.
	 */
	public void add(String name, JToken value)
	{
		properties.add(new JProperty(name, value));
	}

	public void remove(String name)
	{
		// Removes every property of that name, since add allows duplicates.
		properties.removeIf(p -> p.getName().equals(name));
	}

	public JProperty getProperty(String name)
	{
		// With duplicate names, the first one wins, here and in equals.
		for (JProperty p : properties)
		{
			if (p.getName().equals(name))
				return p;
		}
		return null;
	}

	public List<JProperty> getProperties()
	{
		return properties;
	}

	public int size()
	{
		return properties.size();
	}

	/**
	 * The property's value as a trimmed string; null when the property is absent, is not a plain
	 * value, or is null or blank.
	 */
	public String getPropertyValueAsNormalizedString(String name)
	{
		JProperty p = getProperty(name);
		if ((p == null) || !(p.getValue() instanceof JValue) || (((JValue) p.getValue()).getValue() == null))
			return null;
		// For example, JValue(7) gives "7" and " 7 " gives "7".
		String s = p.getValue().toString().trim();
		return s.isEmpty() ? null : s;
	}

	@Override
	public JToken cloneObject()
	{
		return new JObject(properties.toArray(new JProperty[0]));
	}

	/**
	 * Equal when both hold the same properties, in any order.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Sizes are compared first; without this, an object holding a subset of the other's
		// properties would compare equal.
		if (!(obj instanceof JObject) || (((JObject) obj).size() != size()))
			return false;
		for (JProperty p : properties)
		{
			if (!p.equals(((JObject) obj).getProperty(p.getName())))
				return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		int h = 0;
		for (JProperty p : properties)
		{
			// A sum does not depend on order, which keeps hashCode in line with the order-free
			// equals.
			h += p.hashCode();
		}
		return h;
	}
}
