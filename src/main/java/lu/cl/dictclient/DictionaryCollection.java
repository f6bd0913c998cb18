package lu.cl.dictclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import lu.cl.dictclient.impl.JsonHttpRequesterBatchResponse;
import lu.cl.dictclient.impl.JsonHttpRequesterResponse;
import lu.cl.dictclient.impl.KVPJObject;
import lu.general.json.JArray;
import lu.general.json.JObject;
import lu.general.json.JProperty;
import lu.general.json.JValue;
import lu.general.util.KeyValuePair;
import lu.general.util.KeyValuePairStr;

/**
 * Client-side handle on one named server collection. Every data method checks the handle is still
 * valid, then sends one request that carries the collection name and the parent's session id.
 */
public class DictionaryCollection
{
	/**
	 * Number of ids fetched per getWordIDs call by the id iterator.
	 */
	private final static int ID_CHUNK_SIZE = 1000;
	/**
	 * Default number of words fetched per batch by the parameterless word iterator.
	 */
	private final static int WORD_CHUNK_SIZE = 20;

    DictionaryClient parent;
    String collectionName;
    /**
     * Map shared with the parent client, keyed by collection name. destroy removes this entry
     * while synchronized on the map, so other users of the map are expected to lock it too.
     */
    HashMap<String,DictionaryCollection> collectionObjects;
    /**
     * Set to false only by a successful destroy. After that every query throws and destroy returns
     * at once.
     */
    boolean bIsValid;

    DictionaryCollection(
    	DictionaryClient parent,
    	HashMap<String,DictionaryCollection> collectionObjects,
    	String collectionName)
    {
        this.parent = parent;
        this.collectionObjects = collectionObjects;
        this.collectionName = collectionName;
        bIsValid = true;
    }
    
    /**
     * Queries the name of the collection.
     * @return Name of the collection
     */
    public String getName()
    {
    	return(collectionName);
    }
    
    public boolean isDebuggingEnabled()
    {
    	return(parent.isDebuggingEnabled());
    }

    public void setDebuggingEnabled(boolean debuggingEnabled)
    {
    	parent.setDebuggingEnabled(debuggingEnabled);
    }

    public DictionaryClient getParent()
    {
        return(parent);
    }

    /**
     * True if the collection has been destroyed via method {@link #destroy}.
     * @return True if the collection has been destroyed, otherwise false.
     */
    public boolean isDestroyed()
    {
        return(!bIsValid);
    }
    
    /**
     * True if the collection has not been destroyed via method {@link #destroy}.
     * @return True if the collection has not been destroyed, otherwise false.
     */
    public boolean isValid()
    {
        return(bIsValid);
    }

    /**
     * Queries all words from the collection which match the specified key value pair.
     * @param key Name of the tag.
     * @param value value the tag must have.
     * @return Array of matched words. An empty but not null array is returned if no matches have been found.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public DictWord[] getWordsByTags(String key,String value)
        throws Exception
    {
        return(getWordsByTags(new KeyValuePairStr[] {new KeyValuePairStr(key,value)}));
    }
    
    /**
     * Queries all words from the collection which match the specified key value pair.
     * @param keyValuePair Key value pair
     * @return Array of matched words. An empty but not null array is returned if no matches have been found.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public DictWord[] getWordsByTags(KeyValuePairStr keyValuePair)
        throws Exception
    {
        return(getWordsByTags(new KeyValuePairStr[] {keyValuePair}));
    }    

    /**
     * Queries all words from the collection which match the specified key value pairs.
     * @param key0 Name of the first tag.
     * @param value0 Value the first tag must have.
     * @param key1 Name of the second tag.
     * @param value1 Value the second tag must have.
     * @return Array of matched words. An empty but not null array is returned if no matches have been found.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public DictWord[] getWordsByTags(String key0,String value0,String key1,String value1)
        throws Exception
    {
        return(getWordsByTags(new KeyValuePairStr[] {new KeyValuePairStr(key0,value0),new KeyValuePairStr(key1,value1)}));
    }

    /**
     * Queries all words from the collection which match the specified key value pairs.
     * @param keyValuePair0 The first key value pair the words must have.
     * @param keyValuePair1 The second key value pair the words must have.
     * @return Array of matched words. An empty but not null array is returned if no matches have been found.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public DictWord[] getWordsByTags(KeyValuePairStr keyValuePair0,KeyValuePairStr keyValuePair1)
        throws Exception
    {
        return(getWordsByTags(new KeyValuePairStr[] {keyValuePair0,keyValuePair1}));
    }

    /**
     * Turns tag pairs into JSON properties for a filter object. A null or empty array, or any
     * empty key, throws before any request is made. Empty values are rejected only when
     * bValueMustNotBeEmpty is set. A null element in the array throws a NullPointerException
     * rather than the message exceptions.
     */
    private JProperty[] __toJProperties(KeyValuePairStr[] keyValuePairs,boolean bValueMustNotBeEmpty)
        throws Exception
    {
        if ((keyValuePairs == null) || (keyValuePairs.length == 0))
            throw new Exception("No key value pairs specified!");

        JProperty[] constraints = new JProperty[keyValuePairs.length];

        for (int i = 0; i < keyValuePairs.length; i++)
        {
            KeyValuePairStr keyValuePair = keyValuePairs[i];
            if ((keyValuePair.getKey() == null) || (keyValuePair.getKey().length() == 0))
                throw new Exception("Key of key value pair is null or empty!");
            if (bValueMustNotBeEmpty && ((keyValuePair.getValue() == null) || (keyValuePair.getValue().length() == 0)))
                throw new Exception("Value of key value pair is null or empty!");

            constraints[i] = new JProperty(keyValuePair.getKey(),keyValuePair.getValue());
        }
        
        return(constraints);
    }

    /**
     * Single-pair form of __toJProperties, with the same checks, used for the regular expression
     * filter.
     */
    private JProperty __toJProperty(KeyValuePairStr keyValuePair,boolean bValueMustNotBeEmpty)
        throws Exception
    {
        if (keyValuePair == null)
            throw new Exception("No key value pair specified!");
        if ((keyValuePair.getKey() == null) || (keyValuePair.getKey().length() == 0))
            throw new Exception("Key of key value pair is null or empty!");
        if (bValueMustNotBeEmpty && ((keyValuePair.getValue() == null) || (keyValuePair.getValue().length() == 0)))
            throw new Exception("Value of key value pair is null or empty!");

        JProperty constraint = new JProperty(keyValuePair.getKey(),keyValuePair.getValue());

        return(constraint);
    }

    /**
     * Queries all words from the collection which match the specified key value pairs.
     * @param keyValuePairs Key value pairs
     * @return Array of matched words. An empty but not null array is returned if no matches have been found.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public DictWord[] getWordsByTags(KeyValuePairStr[] keyValuePairs)
        throws Exception
    {
        if (!bIsValid)
            throw new Exception("Collection has been destroyed!");

        // Every tag-based query calls this with true, so a tag with an empty value cannot be used
        // as a filter.
        JProperty[] constraints = __toJProperties(keyValuePairs,true);
        JsonHttpRequesterResponse response = parent.getRequester().get(
            "getwordsbytags",
            new KeyValuePair[]
            {
                new KeyValuePair("colname",collectionName),
                new KeyValuePair("sid",parent.getSID()),
                new KeyValuePair("filter",new JObject(constraints))
            });
        // The response array is assumed to hold one JSON object per matched word. An element that
        // is not a JObject raises a ClassCastException.
        if (response.bSuccess)
        {
            JArray array = response.array;
            DictWord[] ret = new DictWord[array.size()];

            for (int i = 0; i < array.size(); i++)
                ret[i] = new DictWord((JObject)array.get(i));

            return(ret);
        }
        else
        {
            // The server's message is preferred. The generic text is used only when none was
            // given.
            if (response.getErrorMessage() != null)
                throw new Exception(response.getErrorMessage());
            throw new Exception("Error!");
        }
    }

    /**
     * Queries all words from the collection whose tag matches the specified regular expression.
     * @param keyValuePair Key of the tag and the regular expression its value must match.
     * @return Array of matched words.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public DictWord[] getWordsByRegEx(KeyValuePairStr keyValuePair)
            throws Exception
    {
        if (!bIsValid)
            throw new Exception("Collection has been destroyed!");

        // The single pair is sent as a one-property filter object whose value is the regular
        // expression.
        JProperty constraint = __toJProperty(keyValuePair, true);
        JsonHttpRequesterResponse response = parent.getRequester().get(
            "getwordsbyregex",
            new KeyValuePair[]
            {
                new KeyValuePair("colname",collectionName),
                new KeyValuePair("sid",parent.getSID()),
                new KeyValuePair("filter",new JObject(constraint))
            });
        if (response.bSuccess)
        {
            JArray array = response.array;
            DictWord[] ret = new DictWord[array.size()];

            for (int i = 0; i < array.size(); i++)
                ret[i] = new DictWord((JObject)array.get(i));

            return(ret);
        }
        else
        {
            if (response.getErrorMessage() != null)
                throw new Exception(response.getErrorMessage());
            throw new Exception("Error!");
        }
    }

    /**
     * Checks if the specified tag exists at any word in the collection.
     * @param key Key of the tag
     * @param value Value of the tag
     * @return True if specified tag exists otherwise false.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public boolean containsWordsByTags(String key,String value)
        throws Exception
    {
        // This issues a full count request and is not a cheaper existence probe.
        if (countWordsByTags(key,value) > 0)
            return(true);
        else
            return(false);
    }

    /**
     * Checks if the specified tags exist at any word in the collection.
     * @param key0 Key of the first tag
     * @param value0 Value of the first tag
     * @param key1 Key of the second tag
     * @param value1 Value of the second tag
     * @return True if all specified tags exist at any word in the collection, otherwise false.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public boolean containsWordsByTags(String key0,String value0,String key1,String value1)
        throws Exception
    {
        if (countWordsByTags(key0,value0,key1,value1) > 0)
            return(true);
        else
            return(false);
    }

    /**
     * Checks if the specified tag exists at any word in the collection.
     * @param keyValuePair Key value pair describing the tag.
     * @return True if specified tag exists otherwise false.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public boolean containsWordsByTags(KeyValuePairStr keyValuePair)
        throws Exception
    {
        if (countWordsByTags(keyValuePair) > 0)
            return(true);
        else
            return(false);
    }

    /**
     * Checks if all specified tags exist at any word in the collection.
     * @param keyValuePair0 Key value pair describing the tag.
     * @param keyValuePair1 Key value pair describing the tag.
     * @return True if all specified tags exist at any word in the collection, otherwise false.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public boolean containsWordsByTags(KeyValuePairStr keyValuePair0,KeyValuePairStr keyValuePair1)
        throws Exception
    {
        if (countWordsByTags(keyValuePair0,keyValuePair1) > 0)
            return(true);
        else
            return(false);
    }

    /**
     * Checks if all specified tags exist at any word in the collection.
     * @param keyValuePairs Tags.
     * @return True if all specified tags exist at any word in the collection, otherwise false.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public boolean containsWordsByTags(KeyValuePairStr[] keyValuePairs)
        throws Exception
    {
        if (countWordsByTags(keyValuePairs) > 0)
            return(true);
        else
            return(false);
    }

    /**
     * Counts all words from the collection which match the specified tag.
     * @param key Key of the tag.
     * @param value Value of the tag.
     * @return Count of matched words.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public int countWordsByTags(String key,String value)
        throws Exception
    {
        return(countWordsByTags(new KeyValuePairStr[] {new KeyValuePairStr(key,value)}));
    }

    /**
     * Counts all words from the collection which match the specified tag.
     * @param key0 Key of the first tag.
     * @param value0 Value of the first tag.
     * @param key1 Key of the second tag.
     * @param value1 Value of the second tag.
     * @return Count of matched words.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public int countWordsByTags(String key0,String value0,String key1,String value1)
        throws Exception
    {
        return(countWordsByTags(new KeyValuePairStr[] {new KeyValuePairStr(key0,value0),new KeyValuePairStr(key1,value1)}));
    }

    /**
     * Counts all words from the collection which match the specified tag.
     * @param keyValuePair Key value pair describing the tag.
     * @return Count of matched words.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public int countWordsByTags(KeyValuePairStr keyValuePair)
        throws Exception
    {
        return(countWordsByTags(new KeyValuePairStr[] {keyValuePair}));
    }

    /**
     * Counts all words from the collection which match the specified tag.
     * @param keyValuePair0 Key value pair describing the first tag.
     * @param keyValuePair1 Key value pair describing the second tag.
     * @return Count of matched words.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public int countWordsByTags(KeyValuePairStr keyValuePair0,KeyValuePairStr keyValuePair1)
        throws Exception
    {
        return(countWordsByTags(new KeyValuePairStr[] {keyValuePair0,keyValuePair1}));
    }

    /**
     * Counts all words from the collection which match the specified tags.
     * @param keyValuePairs Key value pairs describing the tags.
     * @return Count of matched words.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public int countWordsByTags(KeyValuePairStr[] keyValuePairs)
        throws Exception
    {
        // This uses the same "getwordsbytags" call as getWordsByTags, so the matched words are
        // transferred just to be counted.
        if (!bIsValid)
            throw new Exception("Collection has been destroyed!");

        JProperty[] constraints = __toJProperties(keyValuePairs,true);
        JsonHttpRequesterResponse response = parent.getRequester().get(
            "getwordsbytags",
            new KeyValuePair[]
            {
                new KeyValuePair("colname",collectionName),
                new KeyValuePair("sid",parent.getSID()),
                new KeyValuePair("filter",new JObject(constraints))
            });
        if (response.bSuccess)
        {
            JValue v = null;
            // Two reply shapes are accepted. If an array comes back, its length is the count. If
            // an object comes back, its "success" property must hold an Integer, or the cast
            // throws.
            if (response.obj == null)
            {
                v = new JValue(response.array.getCount());
            }
            else
            {
                v = (JValue)response.obj.getProperty("success").getValue();
            }
            return((Integer)v.getValue());
        }
        else
        {
            if (response.getErrorMessage() != null)
                throw new Exception(response.getErrorMessage());
            throw new Exception("Error!");
        }
    }

    /**
     * Inserts a new word into the data base. The word must not have an id yet.
     * @param word Word to be inserted.
     * @return New word object built from the server's response, carrying the assigned id.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public DictWord addWord(DictWord word)
        throws Exception
    {
        if (!bIsValid)
            throw new Exception("Collection has been destroyed!");
        // Words that already carry an id are refused, so an existing entry is never sent for
        // insertion again.
        if (word.getID() != null)
            throw new Exception("DictWord already in data base!");

        JsonHttpRequesterResponse response = parent.getRequester().get(
            "addword",
            new KeyValuePair("colname",collectionName),
            new KeyValuePair("sid",parent.getSID()),
            new KeyValuePair("data",word.toJObject(false)));
        if (response.bSuccess)
        {
            // A new object is returned and the argument is left unchanged, so callers must use the
            // result to get the assigned id.
            return(new DictWord(response.obj));
        }
        else
        {
            if (response.getErrorMessage() != null)
                throw new Exception(response.getErrorMessage());
            throw new Exception("Error!");
        }
    }

    /**
     * Inserts new words into the data base. Each element of the array is replaced by a word object
     * carrying the assigned id, or by <br>null<br> if its insertion failed.
     * @param words Words to be inserted.
     * @param durationMS  Duration of the operation in milliseconds. 0th element of this object is set.
     * @return Same array as the words parameter (for convenience). If a value of this array is <br>null<br>
     * retry of insertion might be be useful.
     * @throws Exception Thrown in case of any errors on client and server side. Note: if an exception has been thrown, some words may have been added, some not!
     */
    public DictWord[] addWords(DictWord[] words,int[] durationMS)
        throws Exception
    {
        if (!bIsValid)
            throw new Exception("Collection has been destroyed!");

        // An empty input array skips the request, and the duration is reported as 0.
        if (words.length == 0)
        {
        	if (durationMS != null)
            	durationMS[0] = 0;
            return(words);
        }

        // All words are checked before anything is sent, so a single word with an id rejects the
        // whole batch and nothing is inserted.
        for (int i = 0; i < words.length; i++)
            if (words[i].getID() != null)
                throw new Exception("DictWord already in data base!");

        // One "addword" sub-request is built per word. The session id travels once with the batch
        // rather than in each sub-request.
        KVPJObject[] requests = new KVPJObject[words.length];
        for (int i = 0; i < words.length; i++)
            requests[i] =
            	new KVPJObject(
            		"addword",
            		new JObject(
            			new JProperty("colname",collectionName),
            			new JProperty("data",words[i].toJObject(false))));

        JsonHttpRequesterBatchResponse response =
            parent.getRequester().postBatch(
        		"batch",
        		parent.getSID(),
        		requests);
        if (response.bSuccess)
        {
            // Responses are matched to words by index. This assumes the server answers in request
            // order and with the same count. Failed items become null so the caller can retry just
            // those.
            for (int i = 0; i < words.length; i++)
            {
            	if (response.responses[i].getValue().bSuccess)
	            {
                    words[i] = new DictWord(response.responses[i].getValue().obj);
	            }
            	else
            		words[i] = null;
            }
        	if (durationMS != null)
            	durationMS[0] = response.duration;
            return(words);
        }
        else
        {
            if (response.getErrorMessage() != null)
                throw new Exception(response.getErrorMessage());
            throw new Exception("Error!");
        }
    }

    /**
     * Queries words from the data base.
     * @param ids the ids of words to be queried.
     * @param durationMS  Duration of the operation in milliseconds. 0th element of this object is set.
     * @return Array of queried words. If a word could not be queried the corresponding element is null.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public DictWord[] getWords(String[] ids,int[] durationMS)
        throws Exception
    {
    	return(getWords(ids,0,ids.length,durationMS));
    }

    /**
     * Queries words from the data base.
     * @param ids the ids of words to be queried.
     * @param ofs Start offset of the ids array.
     * @param count Count of ids in the ids array to be queried.
     * @param durationMS  Duration of the operation in milliseconds. 0th element of this object is set.
     * @return Array of queried words. If a word could not be queried the corresponding element is null.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public DictWord[] getWords(String[] ids,int ofs,int count,int[] durationMS)
        throws Exception
    {
        if (!bIsValid)
            throw new Exception("Collection has been destroyed!");

        // With a zero count no request is made, and an empty array is returned. The ids array is
        // never read in that case.
        if (count == 0)
        {
        	if (durationMS != null)
            	durationMS[0] = 0;
            return(new DictWord[0]);
        }

        // One "getwordbyid" sub-request is built for each id in ids[ofs, ofs+count). A range past
        // the end of the array throws ArrayIndexOutOfBoundsException before anything is sent.
        KVPJObject[] requests = new KVPJObject[count];
        for (int i = 0; i < count; i++)
            requests[i] =
            	new KVPJObject(
            		"getwordbyid",
            		new JObject(
            			new JProperty("colname",collectionName),
            			new JProperty("id",new JValue(ids[ofs + i]))));

        JsonHttpRequesterBatchResponse response =
            parent.getRequester().postBatch(
        		"batch",
        		parent.getSID(),
        		requests);
        if (response.bSuccess)
        {
            DictWord[] ret = new DictWord[count];
            for (int i = 0; i < count; i++)
            {
            	// As in addWords, results are taken by position, and a failed lookup yields null
            	// rather than an exception.
            	if (response.responses[i].getValue().bSuccess)
            		ret[i] = new DictWord(response.responses[i].getValue().obj);
            	else
            		ret[i] = null;
            }
        	if (durationMS != null)
            	durationMS[0] = response.duration;
            
            return(ret);
        }
        else
        {
            if (response.getErrorMessage() != null)
                throw new Exception(response.getErrorMessage());
            throw new Exception("Error!");
        }
    }

    /**
     * Deletes all words from the collection.
     */
    public void deleteAllWords()
        throws Exception
    {
        if (!bIsValid)
            throw new Exception("Collection has been destroyed!");

        JsonHttpRequesterResponse response = parent.getRequester().get(
            "deleteallwords",
            new KeyValuePair("colname",collectionName),
            new KeyValuePair("sid",parent.getSID()));
        if (!response.bSuccess)
        {
            if (response.getErrorMessage() != null)
                throw new Exception(response.getErrorMessage());
            throw new Exception("Error!");
        }
    }

    /**
     * Queries the ids of words in the collection.
     * @param ofs Start offset of the ids to be queried.
     * @param count Count of ids to be queried.
     * @return Array of ids queried from the collection.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public String[] getWordIDs(int ofs,int count)
        throws Exception
    {
        if (!bIsValid)
            throw new Exception("Collection has been destroyed!");

        JsonHttpRequesterResponse response = parent.getRequester().get(
            "getwordids",
            new KeyValuePair("colname",collectionName),
            new KeyValuePair("sid",parent.getSID()),
            new KeyValuePair("ofs",ofs),
            new KeyValuePair("count",count));
        if (!response.bSuccess)
        {
            if (response.getErrorMessage() != null)
                throw new Exception(response.getErrorMessage());
            throw new Exception("Error!");
        }

        // Each array element must be a JValue that wraps a String, otherwise a ClassCastException
        // is thrown. Fewer than count ids come back at the end of the collection.
        String[] ret = new String[response.array.size()];

        for (int i = 0; i < ret.length; i++)
            ret[i] = (String)((JValue)response.array.get(i)).getValue();

        return(ret);
    }

    /**
     * Counts words in the collection.
     * @return Count of words in the collection.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public int countWords()
        throws Exception
    {
        if (!bIsValid)
            throw new Exception("Collection has been destroyed!");

        JsonHttpRequesterResponse response = parent.getRequester().get(
            "countwords",
            new KeyValuePair("colname",collectionName),
            new KeyValuePair("sid",parent.getSID()));
        if (!response.bSuccess)
        {
            if (response.getErrorMessage() != null)
                throw new Exception(response.getErrorMessage());
            throw new Exception("Error!");
        }

        // The count may be decoded as a Long or an Integer. A Long is narrowed to int, so counts
        // above Integer.MAX_VALUE wrap around.
        if (response.value instanceof Long)
            return((int)(long)(Long)response.value);

        if (response.value instanceof Integer)
            return((Integer)response.value);

        throw new Exception("Error!");
    }

    /**
     * Destroys the collection. 
     * This means destroying the collection itself and all its data on server side as well as destroying this object on client side.
     * Calls this method multiple time has no effect.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public void destroy()
        throws Exception
    {
        // Calling destroy again on a destroyed handle does nothing and sends no request.
        if (!bIsValid)
            return;

        JsonHttpRequesterResponse response = parent.getRequester().get(
            "destroycollection",
            new KeyValuePair("colname",collectionName),
            new KeyValuePair("sid",parent.getSID()));
        if (!response.bSuccess)
        {
            if (response.getErrorMessage() != null)
                throw new Exception(response.getErrorMessage());
            throw new Exception("Error!");
        }

        // The handle is marked invalid and unregistered only after the server confirms. A failed
        // request leaves it usable.
        bIsValid = false;
        synchronized (collectionObjects)
        {
            collectionObjects.remove(collectionName);
        }
    }

    /**
     * Creates a queue which can be used to insert new words, i.e. words without ids.
     * @param maxQueueLength Maximum length of the queue.
     * @return Returns the queue.
     */
    public QueueInsertNewWords createQueueInsertNewWords(int maxQueueLength)
    {
        return(new QueueInsertNewWords(this,maxQueueLength));
    }

    /**
     * Creates an index.
     * @param fieldName Index fields.
     * @return The boolean value returned by the server.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public boolean createIndex(String fieldName)
        throws Exception
    {
        if (!bIsValid)
            throw new Exception("Collection has been destroyed!");

        JsonHttpRequesterResponse response = parent.getRequester().get(
            "createindex",
            new KeyValuePair("colname",collectionName),
            new KeyValuePair("fieldname",fieldName),
            new KeyValuePair("sid",parent.getSID()));
        if (!response.bSuccess)
        {
            if (response.getErrorMessage() != null)
                throw new Exception(response.getErrorMessage());
            throw new Exception("Error!");
        }

        // Any reply that is not a Boolean is treated as an error, even if the request succeeded.
        if (response.value instanceof Boolean)
            return((Boolean)response.value);

        throw new Exception("Error!");
    }

    /**
     * Queries a word by its id from the data base.
     * @param id Id of the word to be queries.
     * @return Returns the corresponding word object.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public DictWord getWord(String id)
        throws Exception
    {
        if (!bIsValid)
            throw new Exception("Collection has been destroyed!");

        JsonHttpRequesterResponse response = parent.getRequester().get(
            "getwordbyid",
            new KeyValuePair("colname",collectionName),
            new KeyValuePair("id",id),
            new KeyValuePair("sid",parent.getSID()));
        if (!response.bSuccess)
        {
            if (response.getErrorMessage() != null)
                throw new Exception(response.getErrorMessage());
            throw new Exception("Error!");
        }

        return(new DictWord(response.obj));
    }

    /**
     * Updates properties of a word already existing in the database.
     * @param id Id of the word to be altered.
     * @param key Name of the property to be altered.
     * @param value value to be set. If the value is null the property is removed.
     * @return Returns the modified word object.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public DictWord updateWord(String id,String key,Object value)
        throws Exception
    {
        return(updateWord(id,new KeyValuePair[] {new KeyValuePair(key,value)}));
    }

    /**
     * Updates properties of a word already existing in the database.
     * @param id Id of the word to be altered.
     * @param fieldToModify The property to modify.
     * @return Returns the modified word object.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public DictWord updateWord(String id,KeyValuePair fieldToModify)
        throws Exception
    {
        return(updateWord(id,new KeyValuePair[] {fieldToModify}));
    }
    
    /**
     * Updates properties of a word already existing in the database.
     * @param id Id of the word to be altered.
     * @param fieldToModify0 The first property to modify.
     * @param fieldToModify1 The second property to modify.
     * @return Returns the modified word object.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public DictWord updateWord(String id,KeyValuePair fieldToModify0,KeyValuePair fieldToModify1)
        throws Exception
    {
        return(updateWord(id,new KeyValuePair[] {fieldToModify0,fieldToModify1}));
    }

    /**
     * Updates properties of a word already existing in the database.
     * @param id Id of the word to be altered.
     * @param fieldToModify0 The first property to modify.
     * @param fieldToModify1 The second property to modify.
     * @param fieldToModify2 The third property to modify.
     * @return Returns the modified word object.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public DictWord updateWord(String id,KeyValuePair fieldToModify0,KeyValuePair fieldToModify1,KeyValuePair fieldToModify2)
        throws Exception
    {
        return(updateWord(id,new KeyValuePair[] {fieldToModify0,fieldToModify1,fieldToModify2}));
    }

    /**
     * Updates properties of a word already existing in the database.
     * @param id Id of the word to be altered.
     * @param fieldToModify0 The first property to modify.
     * @param fieldToModify1 The second property to modify.
     * @param fieldToModify2 The third property to modify.
     * @param fieldToModify3 The fourth property to modify.
     * @return Returns the modified word object.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public DictWord updateWord(String id,KeyValuePair fieldToModify0,KeyValuePair fieldToModify1,KeyValuePair fieldToModify2,KeyValuePair fieldToModify3)
        throws Exception
    {
        return(updateWord(id,new KeyValuePair[] {fieldToModify0,fieldToModify1,fieldToModify2,fieldToModify3}));
    }

    /**
     * Updates properties of a word already existing in the database.
     * @param id Id of the word to be altered.
     * @param fieldsToModify An array of properties to modify.
     * @return Returns the modified word object.
     * @throws Exception Thrown in case of any errors on client and server side.
     */
    public DictWord updateWord(String id,KeyValuePair[] fieldsToModify)
        throws Exception
    {
        if (!bIsValid)
            throw new Exception("Collection has been destroyed!");

        // The changes are split into a "set" object and an "unset" list. For a key given more than
        // once, the last entry wins. For example, {a=1, a=null} unsets a, and {a=null, a=1} sets a
        // to 1.
        JObject setter = new JObject();
        JArray unsetter = new JArray();

        if (fieldsToModify != null)
        {
            for (KeyValuePair kvp : fieldsToModify)
            {
                String key = kvp.getKey();
                // Null or blank keys are skipped without error. Keys are trimmed, so " a " and "a"
                // refer to the same field.
                if (key == null)
                    continue;
                key = key.trim();
                if (key.length() == 0)
                    continue;

                if (kvp.getValue() == null)
                {
                    unsetter.add(new JValue(key));
                    setter.remove(key);
                }
                else
                {
                    setter.remove(key);
                    setter.add(key,new JValue(kvp.getValue()));
                    unsetter.remove(new JValue(key));
                }
            }
        }

        ArrayList<KeyValuePair> arguments = new ArrayList<KeyValuePair>();

        if (setter.size() > 0)
            arguments.add(new KeyValuePair("set",setter));
        if (unsetter.size() > 0)
            arguments.add(new KeyValuePair("unset",unsetter));
            
        // If no usable change remains, no update is sent and the current stored word is fetched
        // instead.
        if (arguments.size() == 0)
            return(getWord(id));

        arguments.add(new KeyValuePair("id",id));
        arguments.add(new KeyValuePair("colname",collectionName));
        arguments.add(new KeyValuePair("sid",parent.getSID()));

        JsonHttpRequesterResponse response = parent.getRequester().get(
            "updatewordbyid",
            arguments);
        if (!response.bSuccess)
        {
            if (response.getErrorMessage() != null)
                throw new Exception(response.getErrorMessage());
            throw new Exception("Error!");
        }

        return(new DictWord(response.obj));
    }
    
    /**
     * Queries an iterator which iterates all ids in the collection. Note: the iterator's methods might throw a RuntimeException which wraps the collection engine's error, if any.
     * @return Iterator instance.
     */
    public Iterator<String> getIDIterator()
    {
    	// Lazily pages through ids, ID_CHUNK_SIZE at a time. Unlike the Iterator contract, next
    	// returns null at the end rather than throwing NoSuchElementException. Paging by offset
    	// assumes the set of ids does not shift while iterating.
    	return(new Iterator<String>()
    	{
        	private boolean bActive;
			private int pos;
			private int ofs;
			private String[] ids;
			
        	{
        		bActive = true;
        	}
        	
			@Override
			public boolean hasNext()
			{
				if (!bActive)
					return(false);
				if ((ids == null) || (pos == ids.length))
				{
					__fetchNextChunk();
					if (!bActive)
						return(false);
				}
				return(true);
			}
			
			private void __fetchNextChunk()
			{
				try
				{
					ids = getWordIDs(ofs,ID_CHUNK_SIZE);
					// An empty page is treated as the end of the collection, and iteration stops
					// for good.
					if ((ids != null) && (ids.length == 0))
						ids = null;
					if (ids == null)
						bActive = false;
					else
						ofs += ids.length;
					pos = 0;
				}
	    		catch (Exception ee)
	    		{
	    			// Only the message and the inner cause are kept. The checked exception itself
	    			// is not attached as the cause.
	    			throw new RuntimeException(ee.getMessage(),ee.getCause());
	    		}
			}
			
			@Override
			public String next()
			{
				if (!bActive)
					return(null);
				if ((ids == null) || (pos == ids.length))
				{
					__fetchNextChunk();
					if (!bActive)
						return(null);
				}
				String s = ids[pos];
				pos++;
				return(s);
			}
			
			@Override
			public void remove()
			{
				throw new UnsupportedOperationException("Not supported.");
			}
		});
    }
    
    /**
     * Queries an iterator which iterates all words from the collection. Note: the iterator's methods might throw a RuntimeException which wraps the collection engine's error, if any.
     * @param chunkSize Count of words queried per read operation.
     * @return Iterator instance.
     */
    public Iterator<DictWord> getWordIterator(final int chunkSize)
    {
    	// Pulls up to chunkSize ids from an id iterator, then loads those words in one batch. Ids
    	// whose lookup failed appear as null elements, so a null from next is not always the end.
    	// Callers should use hasNext. A chunkSize of 0 or less ends iteration at once.
    	return(new Iterator<DictWord>()
    	{
        	private boolean bActive;
			private int pos;
			private int ofs;
			private DictWord[] elements;
			private Iterator<String> idIterator;
			
        	{
        		bActive = true;
        		idIterator = getIDIterator();
        	}
        	
			@Override
			public boolean hasNext()
			{
				if (!bActive)
					return(false);
				if ((elements == null) || (pos == elements.length))
				{
					__fetchNextChunk();
					if (!bActive)
						return(false);
				}
				return(true);
			}
			
			private void __fetchNextChunk()
			{
				try
				{
					String[] idBuffer = new String[chunkSize];
					int count = 0;
					for (int i = 0; i < chunkSize; i++)
					{
						idBuffer[i] = idIterator.next();
						// A null id from the id iterator means the ids are exhausted, so the chunk
						// ends early.
						if (idBuffer[i] == null)
							break;
						count++;
					}
					
					if (count == 0)
					{
						bActive = false;
						elements = null;
					}
					else
					{
						elements = getWords(idBuffer,0,count,null);
						if ((elements != null) && (elements.length == 0))
							elements = null;
						if (elements == null)
							bActive = false;
						else
							ofs += elements.length;
					}
					pos = 0;
				}
	    		catch (Exception ee)
	    		{
	    			throw new RuntimeException(ee.getMessage(),ee.getCause());
	    		}
			}
			
			@Override
			public DictWord next()
			{
				if (!bActive)
					return(null);
				if ((elements == null) || (pos == elements.length))
				{
					__fetchNextChunk();
					if (!bActive)
						return(null);
				}
				DictWord s = elements[pos];
				pos++;
				return(s);
			}
			
			@Override
			public void remove()
			{
				throw new UnsupportedOperationException("Not supported.");
			}
		});
    }
    
    /**
     * Queries an iterator which iterates all words from the collection. Note: the iterator's methods might throw a RuntimeException which wraps the collection engine's error, if any.
     * @return Iterator instance.
     */
    public Iterator<DictWord> getWordIterator()
    {
    	return(getWordIterator(WORD_CHUNK_SIZE));
    }
}
