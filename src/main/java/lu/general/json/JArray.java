/*
 * Keeps JSON array elements in order. Cloning copies every element recursively, and equality and
 * hash code come from the element list, so element order matters.
 */
package lu.general.json;

import java.util.ArrayList;

/**
 * A JSON array.
 */
public class JArray extends JToken
{
	ArrayList<JToken> items = new ArrayList<JToken>();

	public void add(JToken item)
	{
		items.add(item);
	}

	/**
	 * Removes the first element equal to the given one.
	 */
	public void remove(JToken item)
	{
		items.remove(item);
	}

	public JToken get(int index)
	{
		return items.get(index);
	}

	public int size()
	{
		return items.size();
	}

	public int getCount()
	{
		return items.size();
	}

	@Override
	public JToken cloneObject()
	{
		JArray ret = new JArray();
		// Each element clones itself, so nested arrays and objects are not shared with the copy.
		for (JToken t : items)
		{
			ret.add(t.cloneObject());
		}
		return ret;
	}

	@Override
	public boolean equals(Object obj)
	{
		// ArrayList equality is order-sensitive, so [1,2] differs from [2,1], unlike JObject,
		// which ignores property order.
		return (obj instanceof JArray) && items.equals(((JArray) obj).items);
	}

	@Override
	public int hashCode()
	{
		return items.hashCode();
	}
}
