/*
 * Holds the five connection settings given to the constructor and hands them back through getters,
 * without checking or changing them.
 */
package lu.cl.dictclient;

/**
 * Where and as whom a DictionaryClient connects.
 */
public class ConnectionProfile
{
	String host;
	int port;
	String userName;
	String password;
	/**
	 * The Boolean is boxed, so it may be null, and isDebuggingEnabled then returns null.
	 */
	Boolean debuggingEnabled;

	public ConnectionProfile(String host, int port, String userName, String password, Boolean debuggingEnabled)
	{
		super();
		this.host = host;
		this.port = port;
		this.userName = userName;
		this.password = password;
		this.debuggingEnabled = debuggingEnabled;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getPassword()
	{
		return password;
	}

	public Boolean isDebuggingEnabled()
	{
		return debuggingEnabled;
	}
}
