/*
 * Stand-in for the dictionary server, which can't be had here. It answers the JSON calls under
 * /api/json/ that the client library makes, keeps its collections of words in memory only, and
 * accepts the user:password accounts it is started with. It is for tests and the README's example;
 * it is not the real server.
 */
package dictserver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import lu.general.json.JArray;
import lu.general.json.JObject;
import lu.general.json.JProperty;
import lu.general.json.JToken;
import lu.general.json.JValue;
import lu.general.json.JsonSerializer;

public class DictionaryServer
{
	private static final String BASE_PATH = "/api/json/";

	static
	{
		// Replies go out at once instead of waiting about 40 ms for the client's delayed ACK.
		System.setProperty("sun.net.httpserver.nodelay", "true");
	}

	/**
	 * One collection: its words by id, in insertion order, and the fields it has an index on.
	 */
	private static class Collection
	{
		LinkedHashMap<String, JObject> words = new LinkedHashMap<String, JObject>();
		HashSet<String> indexes = new HashSet<String>();
	}

	private final HttpServer server;
	private final Map<String, String> accounts;
	private final HashSet<String> sessions = new HashSet<String>();
	private final LinkedHashMap<String, Collection> collections = new LinkedHashMap<String, Collection>();
	private final JsonSerializer json = new JsonSerializer();
	private long lastID;

	/**
	 * Starts serving on the loopback address; port 0 picks a free port.
	 * @param accounts Passwords by user name.
	 */
	public DictionaryServer(int port, Map<String, String> accounts) throws IOException
	{
		this.accounts = accounts;
		// No executor is set, so requests are handled one at a time and the data needs no locks.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE_PATH, this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * Arguments: a port, then one or more user:password accounts.
	 */
	public static void main(String[] args) throws IOException
	{
		if (args.length < 2)
		{
			System.err.println("Usage: DictionaryServer <port> <user:password>...");
			System.exit(2);
		}
		HashMap<String, String> accounts = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++)
		{
			int colon = args[i].indexOf(':');
			accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
		}
		DictionaryServer server = new DictionaryServer(Integer.parseInt(args[0]), accounts);
		System.out.println("Dictionary server stand-in listening on http://localhost:" + server.getPort() + BASE_PATH);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		JObject reply;
		try
		{
			String call = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
			if (exchange.getRequestMethod().equals("POST") && call.equals("batch"))
				reply = batch((JObject) json.deserialize(
						new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			else
				reply = perform(call, queryArguments(exchange.getRequestURI().getRawQuery()), null);
		}
		catch (Exception ee)
		{
			reply = error(ee);
		}
		StringWriter sw = new StringWriter();
		json.serialize(sw, reply);
		byte[] body = sw.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(body);
		}
	}

	private JObject queryArguments(String query)
	{
		JObject args = new JObject();
		if (query == null)
			return args;
		for (String part : query.split("&"))
		{
			int eq = part.indexOf('=');
			if (eq > 0)
				args.add(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
						new JValue(URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8)));
		}
		return args;
	}

	/**
	 * Runs each command with the batch's session; a failing command gives its error in its own
	 * place.
	 */
	private JObject batch(JObject request)
	{
		long t0 = System.currentTimeMillis();
		String sid = text(request, "sid");
		JArray commands = (JArray) request.getProperty("commands").getValue();
		JArray replies = new JArray();
		for (int i = 0; i < commands.size(); i++)
		{
			JProperty command = ((JObject) commands.get(i)).getProperties().get(0);
			JObject reply = new JObject();
			reply.add(command.getName(), perform(command.getName(), (JObject) command.getValue(), sid));
			replies.add(reply);
		}
		return success(replies, t0);
	}

	private JObject perform(String call, JObject args, String sid)
	{
		long t0 = System.currentTimeMillis();
		try
		{
			return success(execute(call, args, (sid != null) ? sid : text(args, "sid")), t0);
		}
		catch (Exception ee)
		{
			return error(ee);
		}
	}

	private JToken execute(String call, JObject args, String sid) throws Exception
	{
		if (call.equals("version"))
			return new JValue("dictserver-stand-in 1.0");
		if (call.equals("login"))
		{
			String password = accounts.get(text(args, "u"));
			if ((password == null) || !password.equals(text(args, "p")))
				throw new Exception("Invalid user name or password!");
			String newSid = UUID.randomUUID().toString();
			sessions.add(newSid);
			return new JObject(new JProperty("sid", newSid));
		}
		if (!sessions.contains(sid))
			throw new Exception("Not authenticated!");

		String colname = text(args, "colname");
		if (call.equals("listcollections"))
		{
			JArray ret = new JArray();
			for (String name : collections.keySet())
				ret.add(new JValue(name));
			return ret;
		}
		if (call.equals("createcollection"))
		{
			if (collections.containsKey(colname))
				throw new Exception("Collection already exists: " + colname);
			collections.put(colname, new Collection());
			return new JValue(true);
		}
		Collection col = collections.get(colname);
		if (col == null)
			throw new Exception("No such collection: " + colname);

		switch (call)
		{
			case "destroycollection":
				collections.remove(colname);
				return new JValue(true);
			case "addword":
			{
				JObject word = (JObject) json(args, "data").cloneObject();
				String id = "w" + (++lastID);
				word.remove("_id");
				word.add("_id", new JValue(id));
				col.words.put(id, word);
				return word;
			}
			case "getwordbyid":
				return word(col, text(args, "id"));
			case "updatewordbyid":
			{
				JObject word = word(col, text(args, "id"));
				JObject set = (JObject) json(args, "set");
				if (set != null)
				{
					for (JProperty p : set.getProperties())
					{
						word.remove(p.getName());
						word.add(p.getName(), p.getValue().cloneObject());
					}
				}
				JArray unset = (JArray) json(args, "unset");
				for (int i = 0; (unset != null) && (i < unset.size()); i++)
					word.remove(unset.get(i).toString());
				return word;
			}
			case "getwordsbytags":
				return find(col, (JObject) json(args, "filter"), false);
			case "getwordsbyregex":
				return find(col, (JObject) json(args, "filter"), true);
			case "countwords":
				return new JValue(col.words.size());
			case "getwordids":
			{
				List<String> ids = new ArrayList<String>(col.words.keySet());
				int ofs = Math.min(Integer.parseInt(text(args, "ofs")), ids.size());
				int end = Math.min(ofs + Integer.parseInt(text(args, "count")), ids.size());
				JArray ret = new JArray();
				for (String id : ids.subList(ofs, end))
					ret.add(new JValue(id));
				return ret;
			}
			case "deleteallwords":
				col.words.clear();
				return new JValue(true);
			case "createindex":
				return new JValue(col.indexes.add(text(args, "fieldname")));
			default:
				throw new Exception("Unknown call: " + call);
		}
	}

	private JObject word(Collection col, String id) throws Exception
	{
		JObject word = col.words.get(id);
		if (word == null)
			throw new Exception("No word with id: " + id);
		return word;
	}

	/**
	 * The words whose every filter property is matched: by equal text, or by the filter's
	 * regular expression being found in the word's value.
	 */
	private JArray find(Collection col, JObject filter, boolean bRegEx)
	{
		ArrayList<JObject> matches = new ArrayList<JObject>(col.words.values());
		for (JProperty f : filter.getProperties())
		{
			String wanted = f.getValue().toString();
			Pattern pattern = bRegEx ? Pattern.compile(wanted) : null;
			matches.removeIf(word -> {
				JProperty p = word.getProperty(f.getName());
				return (p == null) || !(bRegEx ? pattern.matcher(p.getValue().toString()).find()
						: wanted.equals(p.getValue().toString()));
			});
		}
		JArray ret = new JArray();
		for (JObject word : matches)
			ret.add(word);
		return ret;
	}

	/**
	 * An argument as text: a query argument as sent, a batch argument's bare value.
	 */
	private String text(JObject args, String name)
	{
		JProperty p = args.getProperty(name);
		return (p == null) ? null : p.getValue().toString();
	}

	/**
	 * An object- or array-valued argument: JSON text in a query, a JSON value in a batch.
	 */
	private JToken json(JObject args, String name)
	{
		JProperty p = args.getProperty(name);
		if ((p != null) && (p.getValue() instanceof JValue))
			return json.deserialize(p.getValue().toString());
		return (p == null) ? null : p.getValue();
	}

	private JObject success(JToken result, long t0)
	{
		// Built with add, which unlike the JObject constructor does not clone the result.
		JObject reply = new JObject();
		reply.add("success", result);
		reply.add("duration", new JValue((int) (System.currentTimeMillis() - t0)));
		return reply;
	}

	private JObject error(Exception ee)
	{
		String message = (ee.getMessage() != null) ? ee.getMessage() : ee.toString();
		return new JObject(new JProperty("error", new JObject(new JProperty("errMsg", message))));
	}
}
