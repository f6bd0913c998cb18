/*
 * Holds one dictionary word as a JSON object whose properties are the word's fields, with the
 * server identifier kept apart in the id field rather than among the properties. The protected
 * constructor copies a received JSON object into this form, and toJObject turns it back into JSON,
 * adding the id as "_id" on request. Equality compares the id and then every property by name,
 * while equalsExceptID compares the properties alone.
 */
package lu.cl.dictclient;

import lu.general.json.JObject;
import lu.general.json.JProperty;
import lu.general.json.JValue;

public class DictWord extends JObject
{
	String id;

	protected DictWord(JObject jsonData) throws Exception
	{
		super();

		if (jsonData == null) throw new Exception("jsonData == null!");

		// The id is read from "id" first and from "_id" only when that gives null; the loop below
		// skips both keys, so the id never appears among the properties.
		id = jsonData.getPropertyValueAsNormalizedString("id");
		if (id == null)
		{
			id = jsonData.getPropertyValueAsNormalizedString("_id");		
		}
		for (JProperty p : jsonData.getProperties())
		{
			if (!p.getName().equals("id") && !p.getName().equals("_id") && (p.getValue() != null))
			{
				// Values are added as cloneObject() copies here, whereas the public constructors
				// add the given values unchanged.
				add(p.getName(), p.getValue().cloneObject());
			}
		}
	}

	public DictWord()
	{
		super();
	}

	public DictWord(JProperty prop1)
	{
		super();
		add(prop1.getName(), prop1.getValue());
	}

	public DictWord(JProperty prop1, JProperty prop2)
	{
		super();
		add(prop1.getName(), prop1.getValue());
		add(prop2.getName(), prop2.getValue());
	}

	public DictWord(JProperty prop1, JProperty prop2, JProperty prop3)
	{
		super();
		add(prop1.getName(), prop1.getValue());
		add(prop2.getName(), prop2.getValue());
		add(prop3.getName(), prop3.getValue());
	}

	public DictWord(JProperty prop1, JProperty prop2, JProperty prop3, JProperty prop4)
	{
		super();
		add(prop1.getName(), prop1.getValue());
		add(prop2.getName(), prop2.getValue());
		add(prop3.getName(), prop3.getValue());
		add(prop4.getName(), prop4.getValue());
	}

	public DictWord(JProperty prop1, JProperty prop2, JProperty prop3, JProperty prop4, JProperty prop5)
	{
		super();
		add(prop1.getName(), prop1.getValue());
		add(prop2.getName(), prop2.getValue());
		add(prop3.getName(), prop3.getValue());
		add(prop4.getName(), prop4.getValue());
		add(prop5.getName(), prop5.getValue());
	}

	public DictWord(JProperty[] properties)
	{
		super();
		for (JProperty p : properties)
		{
			add(p.getName(), p.getValue());
		}
	}

	protected JObject toJObject(boolean bAddID)
	{
		// The whole word is cloned and "_id" is appended to the copy; with bAddID false or no id
		// set, the result carries no id at all.
		JObject obj = (JObject) (cloneObject());
		if (bAddID && id != null)
		{
			obj.add("_id", new JValue(id));
		}
		return obj;
	}

	public String getID()
	{
		return id;
	}

	public void clearID()
	{
		id = null;
	}

	/**
	 * The parameter shadows the field, so the trimming applies to the argument before it is
	 * stored; for example " a1 " is stored as "a1", and "   " is stored as null. The constructor
	 * assigns id directly and does not pass through this trimming.
	 */
	protected void setID(String id)
	{
		if (id != null)
		{
			id = id.trim();
			if (id.length() == 0) id = null;
		}
		this.id = id;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof DictWord)
		{
			DictWord d = (DictWord) obj;
			// Sizes are compared whether or not ids are set, so extra properties in either word make
			// it unequal, in both directions.
			if (this.id != null)
			{
				if (d.id == null)
					return false;
				if (!this.id.equals(d.id))
					return false;
			}
			else if (d.id != null) return false;
			if (this.size() != d.size())
				return false;
			// Since the sizes already match, checking each of d's properties by name against this
			// word's properties covers both words.
			for (JProperty p : d.getProperties())
			{
				if (!p.equals(this.getProperty(p.getName())))
				{
					return false;
				}
			}
			return true;
		}
		else
			return false;
	}

	public boolean equalsExceptID(Object obj)
	{
		if (obj instanceof DictWord)
		{
			DictWord d = (DictWord) obj;
			// Like equals, but the ids are not compared.
			if (this.size() != d.size())
				return false;
			for (JProperty p : d.getProperties())
			{
				if (!p.equals(this.getProperty(p.getName())))
				{
					return false;
				}
			}
			return true;
		}
		else
			return false;
	}

}
