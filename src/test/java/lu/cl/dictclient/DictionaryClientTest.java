/*
 * Runs DictionaryClient and DictionaryCollection end to end against a DictionaryServer started
 * once per class. Before each test a fresh client connects and gets or creates collection "test",
 * and after each test that collection is destroyed, so no words carry over between tests. Tests
 * that create other collections or servers remove them themselves. Failures are checked by their
 * exact exception message.
 */
package lu.cl.dictclient;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import dictserver.DictionaryServer;
import lu.general.json.JProperty;
import lu.general.json.JValue;
import lu.general.util.KeyValuePair;
import lu.general.util.KeyValuePairStr;

/**
 * The client's jobs, through DictionaryClient and DictionaryCollection, against the server
 * stand-in.
 */
public class DictionaryClientTest
{
	private static final String USER = "tester";
	private static final String PASSWORD = "pw-123";
	private static DictionaryServer server;
	private DictionaryClient client;
	private DictionaryCollection col;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the server pick a free port, which clients read back through getPort; the
		// map holds the user name and password the server accepts.
		server = new DictionaryServer(0, Map.of(USER, PASSWORD));
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	@Before
	public void connect() throws Exception
	{
		client = new DictionaryClient("localhost", server.getPort(), USER, PASSWORD, false);
		col = client.getCreateCollection("test");
	}

	@After
	public void destroyCollection() throws Exception
	{
		col.destroy();
	}

	/**
	 * Accepts an exception of any type and returns its message for comparison with the exact text.
	 */
	private static String message(ThrowingRunnable call)
	{
		return assertThrows(Exception.class, call).getMessage();
	}

	/**
	 * Builds a word from alternating names and values, for example word("a", "1", "b", "2") gives
	 * a=1 and b=2.
	 */
	private static DictWord word(String... namesAndValues)
	{
		DictWord w = new DictWord();
		for (int i = 0; i < namesAndValues.length; i += 2)
			w.add(namesAndValues[i], new JValue(namesAndValues[i + 1]));
		return w;
	}

	/**
	 * Property values are read through toString, so a JValue gives its bare text; comparison with
	 * Map.of ignores order.
	 */
	private static Map<String, String> props(DictWord w)
	{
		Map<String, String> ret = new LinkedHashMap<String, String>();
		for (JProperty p : w.getProperties())
			ret.put(p.getName(), p.getValue().toString());
		return ret;
	}

	@Test
	public void connectsWithEitherConstructorAndRefusesAWrongPassword() throws Exception
	{
		DictionaryClient viaProfile = new DictionaryClient(
				new ConnectionProfile("localhost", server.getPort(), USER, PASSWORD, false));
		assertTrue(viaProfile.collectionExists("test"));
		// A wrong password already fails in the constructor.
		assertEquals("Authentification failed!",
				message(() -> new DictionaryClient("localhost", server.getPort(), USER, "wrong", false)));
	}

	@Test
	public void standardProfileCarriesItsOwnSettings()
	{
		// Each getter of the profile must return what the paired StandardProfile method returns.
		ConnectionProfile p = StandardProfile.getProfile();
		assertEquals(StandardProfile.encodedHost(), p.getHost());
		assertEquals(StandardProfile.port(), p.getPort());
		assertEquals(StandardProfile.encodedPath(), p.getUserName());
		assertEquals(StandardProfile.encodedName(), p.getPassword());
		assertEquals(StandardProfile.secure(), p.isDebuggingEnabled());
	}

	@Test
	public void pingsAndReauthenticates() throws Exception
	{
		// A separate server, so stopping it leaves the shared one running; ping works while it
		// runs and throws once it has stopped.
		DictionaryServer other = new DictionaryServer(0, Map.of(USER, PASSWORD));
		DictionaryClient otherClient = new DictionaryClient("localhost", other.getPort(), USER, PASSWORD, false);
		otherClient.ping();
		other.stop();
		assertThrows(Exception.class, otherClient::ping);

		client.reauthenticate();
		// The existing collection object still works after reauthentication.
		assertEquals(0, col.countWords());
	}

	@Test
	public void debuggingPrintsRequestsAndReplies() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Output is captured and restored in finally, so a failing call does not leave System.out
		// redirected for later tests.
		System.setOut(new PrintStream(buffer, true));
		try
		{
			// Debugging is turned on through the collection and off through the client before
			// ping; the last assertion expects nothing containing "version" to appear after that.
			col.setDebuggingEnabled(true);
			col.countWords();
			col.getWords(new String[] { "unknown" }, null);
			client.setDebuggingEnabled(false);
			client.ping();
		}
		finally
		{
			System.setOut(out);
		}
		String text = buffer.toString();
		// countWords is sent as a GET with colname and sid in the query, while getWords is sent as
		// a batch POST with one getwordbyid command per ID.
		assertTrue(text, text.contains("GET: http://localhost:" + server.getPort() + "/api/json/countwords?colname=test&sid="));
		assertTrue(text, text.contains("RESPONSE DATA (200): {\"success\":0,"));
		assertTrue(text, text.contains("POST: http://localhost:" + server.getPort() + "/api/json/batch"));
		assertTrue(text, text.contains("\"commands\":[{\"getwordbyid\":{\"colname\":\"test\",\"id\":\"unknown\"}}]"));
		assertFalse(text, text.contains("version"));
	}

	@Test
	public void managesCollections() throws Exception
	{
		DictionaryCollection other = client.createCollection("other");
		assertTrue(Arrays.asList(client.listCollections()).containsAll(List.of("test", "other")));
		assertTrue(client.collectionExists("other"));
		// For an existing name, both getCollection and getCreateCollection return the same cached
		// instance.
		assertSame(other, client.getCollection("other"));
		assertSame(col, client.getCreateCollection("test"));
		assertEquals("Collection does not exist: nope", message(() -> client.getCollection("nope")));

		other.destroy();
		assertFalse(client.collectionExists("other"));
		// A destroyed collection object refuses further calls. Destroying it a second time does
		// not throw, and getCreateCollection then builds a new instance.
		assertEquals("Collection has been destroyed!", message(other::countWords));
		other.destroy();
		DictionaryCollection again = client.getCreateCollection("other");
		assertNotSame(other, again);
		again.destroy();
	}

	@Test
	public void addsAndGetsAWord() throws Exception
	{
		DictWord w = new DictWord(new JProperty("word", "apple"), new JProperty("lang", "en"),
				new JProperty("count", new JValue(3)));
		// addWord returns a new word that carries the ID and leaves the argument without one.
		DictWord added = col.addWord(w);
		assertNotNull(added.getID());
		assertNull(w.getID());
		DictWord got = col.getWord(added.getID());
		assertEquals(added, got);
		assertTrue(got.equalsExceptID(w));
		// The count comes back as Integer 3, not as text.
		assertEquals(3, ((JValue) got.getProperty("count").getValue()).getValue());

		assertEquals("DictWord already in data base!", message(() -> col.addWord(got)));
		assertEquals("No word with id: none", message(() -> col.getWord("none")));
	}

	@Test
	public void updatesAWord() throws Exception
	{
		String id = col.addWord(word("a", "1", "b", "2")).getID();
		// c is set to 3, the null value removes b and the blank key is ignored, which leaves a=1
		// and c=3.
		DictWord w = col.updateWord(id, new KeyValuePair("c", "3"), new KeyValuePair("b", null),
				new KeyValuePair(" ", "x"));
		assertEquals(Map.of("a", "1", "c", "3"), props(w));
		assertEquals(id, w.getID());

		// Pairs apply in order, and keys are trimmed: a is removed and then set to 9, and c is set
		// to 7 and then removed through " c ", which leaves only a=9.
		w = col.updateWord(id, new KeyValuePair("a", null), new KeyValuePair("a", "9"),
				new KeyValuePair("c", "7"), new KeyValuePair(" c ", null));
		assertEquals(Map.of("a", "9"), props(w));

		// Null and empty keys change nothing.
		assertEquals(w, col.updateWord(id, new KeyValuePair(null, "x"), new KeyValuePair("", "y")));
		assertEquals(w, col.getWord(id));
	}

	@Test
	public void findsCountsAndChecksWordsByTags() throws Exception
	{
		col.addWord(word("word", "apple", "lang", "en", "kind", "fruit"));
		col.addWord(word("word", "leek", "lang", "en", "kind", "veg"));
		col.addWord(word("word", "Apfel", "lang", "de", "kind", "fruit"));

		assertEquals(2, col.getWordsByTags("lang", "en").length);
		// Several pairs must all match: lang=en and kind=fruit select only apple.
		DictWord[] both = col.getWordsByTags("lang", "en", "kind", "fruit");
		assertEquals(1, both.length);
		assertEquals("apple", both[0].getPropertyValueAsNormalizedString("word"));
		assertEquals(2, col.countWordsByTags("kind", "fruit"));
		// Each tag alone matches some word, but no word has both, so the count is 0 and
		// containsWordsByTags is false.
		assertEquals(0, col.countWordsByTags("lang", "de", "kind", "veg"));
		assertTrue(col.containsWordsByTags("lang", "de"));
		assertFalse(col.containsWordsByTags("lang", "de", "kind", "veg"));

		assertEquals("Key of key value pair is null or empty!", message(() -> col.getWordsByTags("", "en")));
		assertEquals("Value of key value pair is null or empty!", message(() -> col.countWordsByTags("lang", "")));
		assertEquals("No key value pairs specified!", message(() -> col.getWordsByTags(new KeyValuePairStr[0])));
	}

	@Test
	public void findsWordsByRegularExpression() throws Exception
	{
		col.addWord(word("word", "apple"));
		col.addWord(word("word", "maple"));
		col.addWord(word("word", "grape"));

		// "le$" matches apple and maple but not grape.
		DictWord[] found = col.getWordsByRegEx(new KeyValuePairStr("word", "le$"));
		assertEquals(2, found.length);
		assertEquals("apple", found[0].getPropertyValueAsNormalizedString("word"));
		assertEquals("maple", found[1].getPropertyValueAsNormalizedString("word"));
		assertEquals("Value of key value pair is null or empty!",
				message(() -> col.getWordsByRegEx(new KeyValuePairStr("word", ""))));
	}

	@Test
	public void addsAndGetsWordsInOneBatchEach() throws Exception
	{
		// A one-slot array receives the duration; presetting it to -1 proves it gets written. null
		// is accepted in its place.
		int[] duration = { -1 };
		DictWord[] words = { word("w", "x"), word("w", "y") };
		// The same array comes back, with IDs filled into its words and their properties
		// unchanged.
		assertSame(words, col.addWords(words, duration));
		assertTrue(duration[0] >= 0);
		assertEquals(Map.of("w", "y"), props(words[1]));
		assertNotEquals(words[0].getID(), words[1].getID());

		duration[0] = -1;
		// Results follow the order of the requested IDs, and an unknown ID gives a null slot
		// instead of an exception.
		DictWord[] got = col.getWords(new String[] { words[1].getID(), "unknown", words[0].getID() }, duration);
		assertEquals(words[1], got[0]);
		assertNull(got[1]);
		assertEquals(words[0], got[2]);
		assertTrue(duration[0] >= 0);

		assertEquals("DictWord already in data base!", message(() -> col.addWords(new DictWord[] { word("w", "z"), got[0] }, null)));
		// The count stays 2, so the new word "z" in the refused batch was not stored either.
		assertEquals(2, col.countWords());
	}

	@Test
	public void pagesCountsAndDeletesWords() throws Exception
	{
		DictWord[] words = col.addWords(new DictWord[] { word("n", "0"), word("n", "1"), word("n", "2"), word("n", "3") }, null);
		// Offset 1 with count 2 gives the IDs of words 1 and 2; offset 3 with count 10 gives only
		// the last one.
		assertArrayEquals(new String[] { words[1].getID(), words[2].getID() }, col.getWordIDs(1, 2));
		assertArrayEquals(new String[] { words[3].getID() }, col.getWordIDs(3, 10));
		assertEquals(4, col.countWords());
		col.deleteAllWords();
		assertEquals(0, col.countWords());
		assertEquals(0, col.getWordIDs(0, 10).length);
	}

	@Test
	public void iteratesIdsAndWordsOverSeveralChunks() throws Exception
	{
		// 1001 words force several chunks: with 400 per chunk the word iterator reads 400, 400 and
		// 201.
		DictWord[] words = new DictWord[1001];
		for (int i = 0; i < words.length; i++)
			words[i] = word("n", "" + i);
		col.addWords(words, null);

		List<String> ids = new ArrayList<String>();
		for (Iterator<String> it = col.getIDIterator(); it.hasNext();)
			ids.add(it.next());
		assertEquals(words.length, ids.size());
		assertEquals(words[1000].getID(), ids.get(1000));

		Iterator<DictWord> it = col.getWordIterator(400);
		for (DictWord w : words)
			assertEquals(w, it.next());
		assertFalse(it.hasNext());
		// Past the end, next returns null instead of throwing.
		assertNull(it.next());
	}

	@Test
	public void queueFlushesAtItsMaximumLengthAndOnFlush() throws Exception
	{
		// With a maximum of two, the first add is held (count 0) and the second sends both (filled
		// 0, count 2). The third is sent by flush, and the second flush, with an empty queue, is
		// not counted: there are two durations each.
		QueueInsertNewWords queue = col.createQueueInsertNewWords(2);
		queue.add(word("n", "1"));
		assertEquals(0, col.countWords());
		queue.add(word("n", "2"));
		assertEquals(0, queue.getFilled());
		assertEquals(2, col.countWords());
		queue.add(word("n", "3"));
		queue.flush();
		queue.flush();
		assertEquals(3, col.countWords());
		assertEquals(2, queue.getServerDurations().getCount());
		assertEquals(2, queue.getClientDurations().getCount());

		DictWord stored = col.getWord(col.getWordIDs(0, 1)[0]);
		// A word that already has an ID is refused by the queue.
		assertEquals("Word already has an ID!", message(() -> queue.add(stored)));
	}

	@Test
	public void createsAnIndexOnce() throws Exception
	{
		// Returns true when the index is created and false when it already exists.
		assertTrue(col.createIndex("word"));
		assertFalse(col.createIndex("word"));
	}
}
