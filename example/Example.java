/*
 * Walks one collection through its life on a live server, with host, port, user name and password
 * taken from the arguments in that order. It gets or creates the collection "example", lists the
 * collections, adds three words through a queue and queries them by tag and by regular expression.
 * It then updates one word, iterates over all words, prints the queue's server timings and
 * destroys the collection. Each word is printed as its ID followed by its JSON text.
 */
package example;

import java.io.StringWriter;
import java.util.Iterator;

import lu.cl.dictclient.DictWord;
import lu.cl.dictclient.DictionaryClient;
import lu.cl.dictclient.DictionaryCollection;
import lu.cl.dictclient.OperationStatistics;
import lu.cl.dictclient.QueueInsertNewWords;
import lu.general.json.JProperty;
import lu.general.json.JsonSerializer;
import lu.general.util.KeyValuePairStr;

/**
 * A short tour of the client library. Arguments: host, port, user name, password.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		DictionaryClient client = new DictionaryClient(args[0], Integer.parseInt(args[1]), args[2], args[3], false);
		DictionaryCollection col = client.getCreateCollection("example");
		System.out.println("Collections: " + String.join(", ", client.listCollections()));

		// The queue holds at most two words, so adding banana sends apple and banana in one batch.
		// Birne waits until the flush below, which gives two server flushes in all.
		QueueInsertNewWords queue = col.createQueueInsertNewWords(2);
		queue.add(new DictWord(new JProperty("word", "apple"), new JProperty("lang", "en")));
		queue.add(new DictWord(new JProperty("word", "banana"), new JProperty("lang", "en")));
		queue.add(new DictWord(new JProperty("word", "Birne"), new JProperty("lang", "de")));
		queue.flush();

		System.out.println("By tags lang=en:");
		print(col.getWordsByTags("lang", "en"));
		System.out.println("By regular expression word=^b (any case):");
		// The (?i) flag makes ^b match both banana and Birne, so found[0] exists for the update
		// below.
		DictWord[] found = col.getWordsByRegEx(new KeyValuePairStr("word", "(?i)^b"));
		print(found);

		System.out.println("Updated:");
		print(col.updateWord(found[0].getID(), "color", "yellow"));

		System.out.println("All words:");
		for (Iterator<DictWord> it = col.getWordIterator(); it.hasNext();)
			print(it.next());

		OperationStatistics durations = queue.getServerDurations();
		System.out.println("Server durations: " + durations.getCount() + " flushes, average " + durations.getAverage()
				+ " ms, maximum " + durations.getMaximum() + " ms");

		col.destroy();
		System.out.println("Destroyed; collection exists: " + client.collectionExists("example"));
	}

	/**
	 * Prints each word as its ID and its JSON text, with non-ASCII characters escaped by the
	 * serializer.
	 */
	private static void print(DictWord... words)
	{
		for (DictWord word : words)
		{
			StringWriter sw = new StringWriter();
			new JsonSerializer().serialize(sw, word);
			System.out.println("  " + word.getID() + " " + sw);
		}
	}
}
