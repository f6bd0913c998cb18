/*
 * Talks to a JSON-over-HTTP dictionary server under /api/json/ through one JsonHttpRequester. Each
 * constructor first sends a "version" request to check that the server is reachable, then stores
 * the credentials and logs in, and the login yields the session id sid. listCollections and
 * createCollection pass that sid as a parameter. Collection objects are cached by name in
 * collectionObjects; the same map is handed to every DictionaryCollection created here, and
 * lookups and inserts synchronize on it. reauthenticate can be called at any time to replace the
 * sid.
 */
package lu.cl.dictclient;

import java.util.HashMap;

import lu.cl.dictclient.impl.JsonHttpRequester;
import lu.cl.dictclient.impl.JsonHttpRequesterResponse;
import lu.general.json.JValue;
import lu.general.util.KeyValuePair;

public class DictionaryClient
{

	private static String BASE_PATH = "/api/json/";

	JsonHttpRequester requester;

	String userName;
	String pwd;
	/**
	 * This is the session id from the last login. It is null before login and also after a failed
	 * reauthenticate.
	 */
	String sid;

	/**
	 * This is a cache of one DictionaryCollection per name, shared with those collections and
	 * locked on itself.
	 */
	HashMap<String, DictionaryCollection> collectionObjects;

	public DictionaryClient(String host, int port, String userName, String pwd, boolean bDebuggingEnabled)
			throws Exception
	{
		super();

		requester = new JsonHttpRequester(host, port, BASE_PATH, bDebuggingEnabled);

		// Reachability is checked before the credentials are stored, so an unreachable server
		// throws without any login attempt.
		JsonHttpRequesterResponse response = requester.get("version");
		if (!response.bSuccess)
			throw new Exception("Unexpected response received: Failed to contact server!");

		this.userName = userName;
		this.pwd = pwd;

		collectionObjects = new HashMap<String, DictionaryCollection>();

		// Login must run last because it reads userName and pwd, which are assigned just above.
		reauthenticate();
	}

	public DictionaryClient(ConnectionProfile connectionProfile) throws Exception
	{
		super();

		requester = new JsonHttpRequester(connectionProfile.getHost(), connectionProfile.getPort(), BASE_PATH,
				connectionProfile.isDebuggingEnabled());

		JsonHttpRequesterResponse response = requester.get("version");
		if (!response.bSuccess)
			throw new Exception("Unexpected response received: Failed to contact server!");

		this.userName = connectionProfile.getUserName();
		this.pwd = connectionProfile.getPassword();

		collectionObjects = new HashMap<String, DictionaryCollection>();

		reauthenticate();
	}

	public boolean isDebuggingEnabled()
	{
		return requester.isDebuggingEnabled();
	}

	public void setDebuggingEnabled(boolean debuggingEnabled)
	{
		requester.setDebuggingEnabled(debuggingEnabled);
	}

	protected JsonHttpRequester getRequester()
	{
		return requester;
	}

	protected String getSID()
	{
		return sid;
	}

	public String[] listCollections() throws Exception
	{
		JsonHttpRequesterResponse response = requester.get("listcollections", new KeyValuePair("sid", sid));
		if (!response.bSuccess)
		{
			if (response.getErrorMessage() != null)
				throw new Exception(response.getErrorMessage());
			else
				throw new Exception("Error!");
		}
		// Each element of the response array is cast to JValue and its value to String, so the
		// server must return a list of string names.
		String[] ret = new String[response.array.getCount()];
		for (int i = 0; i < ret.length; i++)
		{
			ret[i] = (String) ((JValue) response.array.get(i)).getValue();
		}
		return ret;
	}

	public boolean collectionExists(String collectionName) throws Exception
	{
		// Every call makes a fresh listcollections request; no result is cached.
		for (String colName : listCollections())
		{
			if (colName.equals(collectionName))
			{
				return true;
			}
		}
		return false;
	}

	public DictionaryCollection createCollection(String collectionName) throws Exception
	{
		JsonHttpRequesterResponse response = requester.get("createcollection", new KeyValuePair[] {
				new KeyValuePair("colname", collectionName), new KeyValuePair("sid", sid) });
		if (!response.bSuccess)
		{
			if (response.getErrorMessage() != null)
				throw new Exception(response.getErrorMessage());
			else
				throw new Exception("Error!");
		}
		// getCollection checks existence again with another listcollections request before
		// returning the cached or new object.
		return getCollection(collectionName);
	}

	public void reauthenticate() throws Exception
	{
		// Clearing sid before the request ensures that a failed login does not leave the old
		// session in place.
		sid = null;
		JsonHttpRequesterResponse response = requester.get("login", new KeyValuePair[] {
				new KeyValuePair("u", userName), new KeyValuePair("p", pwd) });
		if (!response.bSuccess)
			throw new Exception("Authentification failed!");
		sid = response.obj.getPropertyValueAsNormalizedString("sid");
	}

	public DictionaryCollection getCollection(String collectionName) throws Exception
	{
		return getCollection(collectionName, false);
	}

	public DictionaryCollection getCreateCollection(String collectionName) throws Exception
	{
		return getCollection(collectionName, true);
	}

	public DictionaryCollection getCollection(String collectionName, boolean bCreateIfNotExists) throws Exception
	{
		// Existence is asked of the server on every call, even for names already cached; only then
		// is the map consulted under its lock, so two threads asking for "words" receive the same
		// object.
		if (collectionExists(collectionName))
		{
			DictionaryCollection ret;
			synchronized (collectionObjects)
			{
				ret = collectionObjects.get(collectionName);
				if (ret == null)
				{
					ret = new DictionaryCollection(this, this.collectionObjects, collectionName);
					collectionObjects.put(collectionName, ret);
				}
			}
			return ret;
		}
		else
		{
			if (bCreateIfNotExists)
			{
				// createCollection already returns and caches the object through getCollection, so
				// the lookup below normally finds it in the map.
				createCollection(collectionName);
				DictionaryCollection ret;
				synchronized (collectionObjects)
				{
					ret = collectionObjects.get(collectionName);
					if (ret == null)
					{
						ret = new DictionaryCollection(this, this.collectionObjects, collectionName);
						collectionObjects.put(collectionName, ret);
					}
				}
				return ret;
			}
			else
				throw new Exception("Collection does not exist: " + collectionName);
		}
	}

	public void ping() throws Exception
	{
		// This sends the same "version" request as the constructors, but here it reports the
		// server's error message when there is one.
		JsonHttpRequesterResponse response = requester.get("version");
		if (!response.bSuccess)
		{
			if (response.getErrorMessage() != null)
				throw new Exception(response.getErrorMessage());
			else
				throw new Exception("Ping failed!");
		}
	}

}
