/*
 * Checks how DictWord handles data read from the server: the ID is taken out of the properties,
 * values are copied, and equality covers the ID, the property count and nested values in any
 * property order, while equalsExceptID ignores the ID.
 */
package lu.cl.dictclient;

import static org.junit.Assert.*;

import org.junit.Test;

import lu.general.json.JArray;
import lu.general.json.JObject;
import lu.general.json.JProperty;
import lu.general.json.JValue;

public class DictWordTest
{
	/**
	 * Appends "_id" after the given properties, so the word looks as if it were read back from the
	 * server with that ID.
	 */
	private static DictWord stored(String id, JProperty... properties) throws Exception
	{
		JObject data = new JObject(properties);
		data.add("_id", new JValue(id));
		return new DictWord(data);
	}

	@Test
	public void takesTheIdApartFromServerData() throws Exception
	{
		// Both "_id" (8) and "id" (" 7 ") are present; the assertions expect "id" to win after
		// trimming, and neither to stay among the properties, which leaves only "a".
		JObject data = new JObject(new JProperty("_id", "8"), new JProperty("id", " 7 "), new JProperty("a", new JArray()));
		DictWord w = new DictWord(data);
		assertEquals("7", w.getID());
		assertEquals(1, w.size());
		// A blank ID reads as null.
		assertNull(new DictWord(new JObject(new JProperty("_id", "  "))).getID());

		// toJObject(true) writes the ID back as "_id", and toJObject(false) leaves it out.
		JObject withID = w.toJObject(true);
		assertEquals("7", withID.getPropertyValueAsNormalizedString("_id"));
		assertNull(w.toJObject(false).getProperty("_id"));
		((JArray) data.getProperty("a").getValue()).add(new JValue(1));
		// The array was changed in the source data after construction, and the word's copy stays
		// empty, which shows that construction copies the values deeply.
		assertEquals(0, ((JArray) w.getProperty("a").getValue()).size());
	}

	@Test
	public void equalsComparesIdsSizesAndNestedValues() throws Exception
	{
		JArray tags = new JArray();
		tags.add(new JObject(new JProperty("x", "1"), new JProperty("y", "2")));
		JArray sameTags = new JArray();
		// The same properties as tags in the other order; JObject equality ignores order, so both
		// words are equal.
		sameTags.add(new JObject(new JProperty("y", "2"), new JProperty("x", "1")));

		DictWord w = stored("1", new JProperty("a", "1"), new JProperty("tags", tags));
		assertEquals(w, stored("1", new JProperty("tags", sameTags), new JProperty("a", "1")));
		assertNotEquals(w, stored("2", new JProperty("a", "1"), new JProperty("tags", tags)));
		// Missing the tags property, so the property counts differ.
		assertNotEquals(w, stored("1", new JProperty("a", "1")));
		assertNotEquals(w, stored("1", new JProperty("a", "2"), new JProperty("tags", tags)));
		// Same properties, but one side has no ID.
		assertNotEquals(w, new DictWord(new JProperty("a", "1"), new JProperty("tags", tags)));
		assertNotEquals(new DictWord(new JProperty("a", "1")), stored("1", new JProperty("a", "1")));
		// A plain JObject never equals a DictWord.
		assertNotEquals(w, new JObject(new JProperty("a", "1")));
	}

	@Test
	public void wordsWithoutIdAndEqualsExceptIdCompareBothSides() throws Exception
	{
		DictWord more = new DictWord(new JProperty("a", "1"), new JProperty("b", "2"));
		DictWord fewer = new DictWord(new JProperty("a", "1"));
		// Checked in both directions, since fewer's properties are a subset of more's.
		assertFalse(more.equals(fewer));
		assertFalse(fewer.equals(more));
		assertEquals(fewer, new DictWord(new JProperty("a", "1")));

		DictWord stored = stored("5", new JProperty("a", "1"), new JProperty("b", "2"));
		// The stored ID 5 is ignored, so stored matches more, which has no ID.
		assertTrue(stored.equalsExceptID(more));
		assertFalse(stored.equalsExceptID(fewer));
		assertFalse(fewer.equalsExceptID(stored));
		assertFalse(stored.equalsExceptID(new DictWord(new JProperty("a", "1"), new JProperty("b", "3"))));
	}
}
