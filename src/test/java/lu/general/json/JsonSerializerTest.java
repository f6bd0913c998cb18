package lu.general.json;

import static org.junit.Assert.*;

import java.io.StringWriter;

import org.junit.Test;

public class JsonSerializerTest
{
	private final JsonSerializer json = new JsonSerializer();

	private String write(JToken token)
	{
		StringWriter sw = new StringWriter();
		json.serialize(sw, token);
		return sw.toString();
	}

	private Object value(String text)
	{
		return ((JValue) json.deserialize(text)).getValue();
	}

	@Test
	public void stringsRoundTripThroughEscapesAsAscii()
	{
		String s = "q\"b\\s/n\nt\t\u0001 é€";
		String text = write(new JValue(s));
		assertEquals("\"q\\\"b\\\\s/n\\u000at\\u0009\\u0001 \\u00e9\\u20ac\"", text);
		assertEquals(s, value(text));
		assertEquals("/\b\f\r\u00e9", value("\"\\/\\b\\f\\r\\u00E9\""));
	}

	@Test
	public void numbersBecomeIntegerLongOrDouble()
	{
		assertEquals(2147483647, value("2147483647"));
		assertEquals(2147483648L, value("2147483648"));
		assertEquals(-2147483649L, value("-2147483649"));
		assertEquals(1.5, value("1.5"));
		assertEquals(-1000.0, value("-1e3"));
		assertEquals(1.0E20, value("100000000000000000000"));
		assertEquals("[1,2147483648,1.5]", write(json.deserialize(" [ 1 , 2147483648 , 1.5 ] ")));
	}

	@Test
	public void nestedObjectsAndArraysWithNullAndBooleans()
	{
		String text = "{\"a\":[1,{\"b\":null},[]],\"t\":true,\"f\":false,\"o\":{}}";
		JObject obj = (JObject) json.deserialize(text);
		JArray a = (JArray) obj.getProperty("a").getValue();
		assertEquals(3, a.size());
		assertEquals(new JValue(null), ((JObject) a.get(1)).getProperty("b").getValue());
		assertEquals(Boolean.TRUE, ((JValue) obj.getProperty("t").getValue()).getValue());
		assertEquals(Boolean.FALSE, ((JValue) obj.getProperty("f").getValue()).getValue());
		assertEquals(text, write(obj));
		assertEquals(text, write(obj.cloneObject()));
	}

	@Test
	public void textThatIsNotJsonThrows()
	{
		for (String text : new String[] { "", "{\"a\":1", "[1,]", "tru", "\"abc", "{\"a\" 1}", "01", "1 2", "{a:1}",
				"\"\\x\"", "\"\\u12\"", "-", "\"a\nb\"" })
			assertThrows(text, IllegalArgumentException.class, () -> json.deserialize(text));
	}
}
