/*
 * Converts between the JToken tree and JSON text. Writing recurses over the tree and dispatches on
 * object, array or scalar. Parsing is a recursive descent in which a one-element int array is the
 * cursor shared by all nested calls, so each call continues where the last one stopped. Errors
 * carry the cursor position.
 */
package lu.general.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Writes the JSON model as JSON text and parses JSON text into it.
 */
public class JsonSerializer
{
	/**
	 * Writes the token as JSON text. Characters above 0x7E are written as \\uXXXX escapes, so the
	 * text is plain ASCII whatever charset it is read with.
	 */
	public void serialize(Writer writer, JToken token)
	{
		try
		{
			write(writer, token);
		}
		catch (IOException ee)
		{
			// Turns the writer's checked IOException into an unchecked one, so callers such as
			// Example.print need no try block.
			throw new UncheckedIOException(ee);
		}
	}

	private void write(Writer w, JToken token) throws IOException
	{
		if (token instanceof JObject)
		{
			w.write('{');
			// The separator is empty before the first property and a comma after it, which gives
			// {"a":1,"b":2} with no trailing comma.
			String sep = "";
			for (JProperty p : ((JObject) token).getProperties())
			{
				w.write(sep);
				writeString(w, p.getName());
				w.write(':');
				write(w, p.getValue());
				sep = ",";
			}
			w.write('}');
		}
		else if (token instanceof JArray)
		{
			JArray a = (JArray) token;
			w.write('[');
			for (int i = 0; i < a.size(); i++)
			{
				if (i > 0)
					w.write(',');
				write(w, a.get(i));
			}
			w.write(']');
		}
		else
		{
			Object v = ((JValue) token).getValue();
			// Null, booleans and numbers are written bare, for example Integer 3 as 3 and null as
			// null; all other values are quoted as strings.
			if ((v == null) || (v instanceof Boolean) || (v instanceof Number))
				w.write(String.valueOf(v));
			else
				writeString(w, v.toString());
		}
	}

	private void writeString(Writer w, String s) throws IOException
	{
		w.write('"');
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if ((c == '"') || (c == '\\'))
				w.write("\\" + c);
			else if ((c < 0x20) || (c > 0x7E))
				w.write(String.format("\\u%04x", (int) c));
			else
				w.write(c);
		}
		w.write('"');
	}

	/**
	 * Parses one JSON text. Whole numbers become Integer where they fit, else Long; other numbers
	 * Double.
	 * @throws IllegalArgumentException if the text is not JSON.
	 */
	public JToken deserialize(String text)
	{
		// Single-slot array so that recursive calls can advance one shared position.
		int[] pos = new int[1];
		JToken ret = parse(text, pos);
		skipSpace(text, pos);
		// Text left over after the value is rejected: for "1 2" the cursor stops at 2, which is
		// not the length 3.
		if (pos[0] != text.length())
			throw invalid(pos);
		return ret;
	}

	private JToken parse(String s, int[] pos)
	{
		skipSpace(s, pos);
		if (pos[0] >= s.length())
			throw invalid(pos);
		char c = s.charAt(pos[0]);
		if (c == '{')
		{
			JObject obj = new JObject();
			pos[0]++;
			// consume skips whitespace first, so "{ }" is an empty object.
			if (!consume(s, pos, '}'))
			{
				do
				{
					String name = parseString(s, pos);
					if (!consume(s, pos, ':'))
						throw invalid(pos);
					// JObject.add appends, so a name that appears twice keeps both properties.
					obj.add(name, parse(s, pos));
				}
				while (consume(s, pos, ','));
				if (!consume(s, pos, '}'))
					throw invalid(pos);
			}
			return obj;
		}
		if (c == '[')
		{
			JArray array = new JArray();
			pos[0]++;
			if (!consume(s, pos, ']'))
			{
				do
					array.add(parse(s, pos));
				while (consume(s, pos, ','));
				if (!consume(s, pos, ']'))
					throw invalid(pos);
			}
			return array;
		}
		if (c == '"')
			return new JValue(parseString(s, pos));
		// Literals are matched as prefixes, so "truex" yields true and then fails at the end check
		// in deserialize.
		for (String word : new String[] { "true", "false", "null" })
		{
			if (s.startsWith(word, pos[0]))
			{
				pos[0] += word.length();
				return new JValue(word.equals("null") ? null : Boolean.valueOf(word));
			}
		}
		int start = pos[0];
		// Collects the longest run of digits and +-.eE characters, then checks the whole run
		// against JSON's number grammar, so "01", "1." and "+1" are rejected.
		while ((pos[0] < s.length()) && ("+-.eE".indexOf(s.charAt(pos[0])) >= 0 || Character.isDigit(s.charAt(pos[0]))))
			pos[0]++;
		String number = s.substring(start, pos[0]);
		if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"))
		{
			// Resets the cursor so that the error points at the start of the number.
			pos[0] = start;
			throw invalid(pos);
		}
		try
		{
			// "42" becomes Integer 42. "3000000000" parses as a long but changes when cast to int,
			// so it stays a Long. "1.5" makes parseLong throw and becomes a Double.
			long l = Long.parseLong(number);
			return new JValue((l == (int) l) ? (Object) (int) l : (Object) l);
		}
		catch (NumberFormatException ee)
		{
			// A fraction, an exponent or a whole number beyond Long.
			return new JValue(Double.valueOf(number));
		}
	}

	private String parseString(String s, int[] pos)
	{
		if (!consume(s, pos, '"'))
			throw invalid(pos);
		StringBuilder sb = new StringBuilder();
		while (true)
		{
			if (pos[0] >= s.length())
				throw invalid(pos);
			// The cursor moves past the character before it is checked, so errors report the
			// position after it.
			char c = s.charAt(pos[0]++);
			if (c == '"')
				return sb.toString();
			// JSON forbids raw control characters inside strings.
			if (c < 0x20)
				throw invalid(pos);
			if (c != '\\')
			{
				sb.append(c);
				continue;
			}
			if (pos[0] >= s.length())
				throw invalid(pos);
			char e = s.charAt(pos[0]++);
			// The escape letter's index selects the decoded character at the same index, for
			// example 'n' at 5 gives a newline.
			int i = "\"\\/bfnrt".indexOf(e);
			if (i >= 0)
				sb.append("\"\\/\b\f\n\r\t".charAt(i));
			else if ((e == 'u') && (pos[0] + 4 <= s.length()) && s.substring(pos[0], pos[0] + 4).matches("[0-9a-fA-F]{4}"))
			{
				sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
				pos[0] += 4;
			}
			else
				throw invalid(pos);
		}
	}

	private boolean consume(String s, int[] pos, char c)
	{
		skipSpace(s, pos);
		if ((pos[0] < s.length()) && (s.charAt(pos[0]) == c))
		{
			pos[0]++;
			return true;
		}
		return false;
	}

	private void skipSpace(String s, int[] pos)
	{
		// Only space, tab, CR and LF count as whitespace, as in JSON.
		while ((pos[0] < s.length()) && (" \t\r\n".indexOf(s.charAt(pos[0])) >= 0))
			pos[0]++;
	}

	private IllegalArgumentException invalid(int[] pos)
	{
		return new IllegalArgumentException("Invalid JSON at position " + pos[0] + "!");
	}
}
