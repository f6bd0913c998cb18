/*
 * Sends requests to a JSON-over-HTTP API at a fixed host, port and base path and turns each reply
 * into a JsonHttpRequesterResponse. GET calls put the arguments in a query string through one of
 * several __buildURL overloads; batch calls POST one JSON body holding a session id and a list of
 * named commands, then map each reply element back to its request by position. Both paths read the
 * whole body as UTF-8, deserialize it, and require a top-level object, which __parseResponse
 * splits into a success flag, a payload and an optional duration. The debugging flag affects
 * nothing but console output.
 */
package lu.cl.dictclient.impl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lu.general.json.JArray;
import lu.general.json.JObject;
import lu.general.json.JProperty;
import lu.general.json.JToken;
import lu.general.json.JValue;
import lu.general.json.JsonSerializer;
import lu.general.util.KeyValuePair;

/**
 * Wrapper for sending JSON requests through HTTP
 *
 */
public class JsonHttpRequester
{
    /**
     * Sent as the User-Agent header on every POST and GET.
     */
    private final String USER_AGENT = "LibDictionaryClient";
    private final static HashMap<String,Object> EMPTY_MAP = new HashMap<String,Object>();

    String host;
    int port;
    String basePath;
    JsonSerializer jsonSerializer;
    /**
     * When true, URLs, request bodies and response texts are printed to standard output.
     */
    boolean bDebuggingEnabled;

    public JsonHttpRequester( String host, int port, String basePath, boolean bDebuggingEnabled )
    {
        this.bDebuggingEnabled = bDebuggingEnabled;
        this.host = host;
        this.port = port;
        // Guarantees a trailing slash so __buildURL can append the function name directly, e.g.
        // "/api" becomes "/api/"; since the path is placed right after the port, it should also
        // begin with a slash, and a null basePath throws NullPointerException here.
        if ( !basePath.endsWith( "/" ) ) {
            this.basePath = basePath + "/";
        }
        else {
            this.basePath = basePath;
        }

        jsonSerializer = new JsonSerializer();
    }

    public boolean isDebuggingEnabled()
    {
        return bDebuggingEnabled;
    }

    public void setDebuggingEnabled( boolean bDebuggingEnabled )
    {
        this.bDebuggingEnabled = bDebuggingEnabled;
    }

    /**
     * Sends every request in one POST and returns their replies in request order. Each request
     * becomes its own single-property object {key: value} inside "commands", and the body is
     * {"sid": sid, "commands": [...]}.
     */
    public JsonHttpRequesterBatchResponse postBatch(
        String apiFunctionName, String sid, KVPJObject[] requests )
        throws Exception
    {
        if ( apiFunctionName == null ) throw new Exception( "apiFunctionName == null" );
        if ( sid == null ) throw new Exception( "sid == null" );
        // A null requests array fails here with NullPointerException instead of the message.
        if ( requests.length == 0 ) throw new Exception( "requests.Length == 0" );

        JArray commands = new JArray();
        for ( KVPJObject request : requests ) {
            commands.add( new JObject( new JProperty( request.getKey(), request.getValue() ) ) );
        }

        JObject requestObj = new JObject(
            new JProperty("sid",new JValue( sid )),
            new JProperty("commands",commands)
        );
        // The batch URL has no query string; all data travels in the body.
        String surl = __buildURL( apiFunctionName );

        StringWriter sw = new StringWriter();
        jsonSerializer.serialize( sw, requestObj );

        JsonHttpRequesterResponse response = __performPost( surl, sw.toString() );

        // For a failed top-level reply the batch response carries response.obj as its error object
        // and no entries.
        if ( !response.bSuccess ) {
            return new JsonHttpRequesterBatchResponse( false, response.obj, response.duration );
        }

        // The array is sized from the requests, not the reply, so a shorter reply leaves trailing
        // slots null and a longer one makes requests[i] throw ArrayIndexOutOfBoundsException.
        ResponseEntry[] responses = new ResponseEntry[requests.length];

        if ( response.array != null ) {
            JArray ja = response.array;
            for ( int i = 0; i < ja.getCount(); i++ ) {
                // Every reply element must be an object; any other token makes this cast throw
                // ClassCastException.
                JObject jobj = (JObject) ja.get(i);

                // Reply i is matched to request i by position and must hold a property under that
                // request's key whose value is an object, which is then parsed like a whole single
                // reply.
                JProperty p2 = jobj.getProperty( requests[i].getKey() );
                if ( p2 == null ) throw new Exception( "Invalid response received!" );
                if ( ! ( p2.getValue() instanceof JObject ) ) throw new Exception( "Invalid response received!" );

                responses[i] = new ResponseEntry(
                    requests[i].getKey(),
                    __parseResponse( (JObject) p2.getValue() )
                );
            }
            return new JsonHttpRequesterBatchResponse( true, responses, response.duration );
        }

        // A successful reply whose payload is not an array is rejected.
        throw new Exception( "Invalid response received!" );
    }

    private JsonHttpRequesterResponse __performPost( String surl, String data )
        throws Exception
    {
        // The body is encoded once so the logged byte count is the same length later sent as
        // Content-Length.
        byte[] rawData = data.getBytes( "UTF-8" );
        if ( bDebuggingEnabled ) {
            System.out.println( "POST: " + surl );
            System.out.println( "\tDATA (" + rawData.length + " bytes): " + data );
        }
        return __doPerformPost( surl, rawData );
    }

    /**
     * Behaves like the String overload but logs only the byte count, not the body.
     */
    private JsonHttpRequesterResponse __performPost( String surl, byte[] rawData )
        throws Exception
    {
        if ( bDebuggingEnabled ) {
            System.out.println( "POST: " + surl );
            System.out.println( "\tDATA (" + rawData.length + " bytes)" );
        }
        return __doPerformPost( surl, rawData );
    }

    /**
     * Every get overload builds a URL and delegates to __performGet; arguments whose value is null
     * are left out of the query.
     */
    public JsonHttpRequesterResponse get( String apiFunctionName, Map<String,Object> arguments ) throws Exception
    {
        String surl = __buildURL( apiFunctionName, arguments );
        return __performGet( surl );
    }

    public JsonHttpRequesterResponse get( String apiFunctionName ) throws Exception
    {
        String surl = __buildURL( apiFunctionName );
        return __performGet( surl );
    }


    public JsonHttpRequesterResponse get( String apiFunctionName, List<KeyValuePair> arguments ) throws Exception
    {
        String surl = __buildURL( apiFunctionName, arguments );
        return __performGet( surl );
    }

    /**
     * The fixed-arity overloads wrap their arguments in an array in the order given, which is the
     * order they appear in the query string.
     */
    public JsonHttpRequesterResponse get( String apiFunctionName, KeyValuePair arg1 ) throws Exception
    {
        String surl = __buildURL( apiFunctionName, new KeyValuePair[] { arg1 } );
        return __performGet( surl );
    }

    public JsonHttpRequesterResponse get( String apiFunctionName, KeyValuePair arg1, KeyValuePair arg2 ) throws Exception
    {
        String surl = __buildURL( apiFunctionName, new KeyValuePair[] { arg1, arg2 } );
        return __performGet( surl );
    }

    public JsonHttpRequesterResponse get(
        String apiFunctionName,
        KeyValuePair arg1, KeyValuePair arg2, KeyValuePair arg3 
    ) throws Exception
    {
        String surl = __buildURL( apiFunctionName, new KeyValuePair[] { arg1, arg2, arg3 } );
        return __performGet( surl );
    }

    public JsonHttpRequesterResponse get(
        String apiFunctionName,
        KeyValuePair arg1, KeyValuePair arg2, KeyValuePair arg3, KeyValuePair arg4
    ) throws Exception
    {
        String surl = __buildURL( apiFunctionName, new KeyValuePair[] { arg1, arg2, arg3, arg4 } );
        return __performGet( surl );
    }

    public JsonHttpRequesterResponse get(
        String apiFunctionName,
        KeyValuePair arg1, KeyValuePair arg2, KeyValuePair arg3, KeyValuePair arg4, KeyValuePair arg5
    ) throws Exception
    {
        String surl = __buildURL( apiFunctionName, new KeyValuePair[] { arg1, arg2, arg3, arg4, arg5 } );
        return __performGet( surl );
    }

    public JsonHttpRequesterResponse get( String apiFunctionName, KeyValuePair[] arguments ) throws Exception
    {
        String surl = __buildURL( apiFunctionName, arguments );
        return __performGet( surl );
    }

    private String __buildURL( String apiFunctionName )
    {
        // The cast picks the array overload, and the null array yields a URL with no query string
        // at all.
        return __buildURL( apiFunctionName, (KeyValuePair[]) null );
    }

    private String __buildURL( String apiFunctionName, KeyValuePair arg0 )
    {
        return __buildURL( apiFunctionName, new KeyValuePair[] { arg0 } );
    }

    private String __buildURL( String apiFunctionName, KeyValuePair arg0, KeyValuePair arg1 )
    {
        return __buildURL( apiFunctionName, new KeyValuePair[] { arg0, arg1 } );
    }

    private String __buildURL( String apiFunctionName, KeyValuePair arg0, KeyValuePair arg1, KeyValuePair arg2 )
    {
        return __buildURL( apiFunctionName, new KeyValuePair[] { arg0, arg1, arg2 } );
    }

    private String __buildURL(
        String apiFunctionName,
        KeyValuePair arg0, KeyValuePair arg1, KeyValuePair arg2, KeyValuePair arg3
    )
    {
        return __buildURL( apiFunctionName, new KeyValuePair[] { arg0, arg1, arg2, arg3 } );
    }

    private String __buildURL(
        String apiFunctionName,
        KeyValuePair[] arguments
    )
    {
        // The URL is always plain http with an explicit port; host and basePath are inserted as
        // they are, without encoding.
        StringBuilder sb = new StringBuilder( "http://" );
        sb.append( host );
        sb.append( ':' );
        sb.append( port );
        sb.append( basePath );
        sb.append( apiFunctionName );

        if ( arguments != null ) {
            boolean bNeedsAmpersand = false;
            for ( KeyValuePair arg : arguments ) {
                // Skipped arguments use up neither the '?' nor an '&': the first kept argument
                // gets '?', later ones '&', so (a=1, b=null, c=x) gives "?a=1&c=x".
                if ( arg.getValue() == null ) continue;

                if ( bNeedsAmpersand ) {
                    sb.append( '&' );
                }
                else {
                    sb.append( '?' );
                }

                try {
                    // URLEncoder applies form encoding, so a space becomes '+'; an unsupported
                    // charset name would surface as a RuntimeException wrapping the cause.
                    sb.append( URLEncoder.encode( arg.getKey(), "UTF8" ) );
                    sb.append( '=' );
                    // Values pass through __toStr, so JSON tokens are sent as their serialized
                    // JSON text.
                    sb.append( URLEncoder.encode( __toStr( arg.getValue() ), "UTF8" ) );
                    bNeedsAmpersand = true;
                }
                catch ( Exception ee ) {
                    throw new RuntimeException( ee );
                }
            }
        }

        return sb.toString();
    }

    /**
     * Same rules as the array overload, taking arguments in list order.
     */
    private String __buildURL(
        String apiFunctionName,
        List<KeyValuePair> arguments
    )
    {
        StringBuilder sb = new StringBuilder( "http://" );
        sb.append( host );
        sb.append( ':' );
        sb.append( port );
        sb.append( basePath );
        sb.append( apiFunctionName );

        if ( arguments != null ) {
            boolean bNeedsAmpersand = false;
            for ( KeyValuePair arg : arguments ) {
                if ( arg.getValue() == null ) continue;

                if ( bNeedsAmpersand ) {
                    sb.append( '&' );
                }
                else {
                    sb.append( '?' );
                }

                try {
                    sb.append( URLEncoder.encode( arg.getKey(), "UTF8" ) );
                    sb.append( '=' );
                    sb.append( URLEncoder.encode( __toStr( arg.getValue() ), "UTF8" ) );
                    bNeedsAmpersand = true;
                }
                catch ( Exception ee ) {
                    throw new RuntimeException( ee );
                }
            }
        }

        return sb.toString();
    }

    /**
     * Same rules again, but query order follows the map's key iteration order, which for a HashMap
     * is not insertion order.
     */
    private String __buildURL(
        String apiFunctionName,
        Map<String,Object> arguments
    )
    {
        StringBuilder sb = new StringBuilder( "http://" );
        sb.append( host );
        sb.append( ':' );
        sb.append( port );
        sb.append( basePath );
        sb.append( apiFunctionName );

        if ( arguments != null ) {
            boolean bNeedsAmpersand = false;
            for ( String key : arguments.keySet() ) {
                KeyValuePair arg = new KeyValuePair(key,arguments.get(key) );
                if ( arg.getValue() == null ) continue;

                if ( bNeedsAmpersand ) {
                    sb.append( '&' );
                }
                else {
                    sb.append( '?' );
                }

                try {
                    sb.append( URLEncoder.encode( arg.getKey(), "UTF8" ) );
                    sb.append( '=' );
                    sb.append( URLEncoder.encode( __toStr( arg.getValue() ), "UTF8" ) );
                    bNeedsAmpersand = true;
                }
                catch ( Exception ee ) {
                    throw new RuntimeException( ee );
                }
            }
        }

        return sb.toString();
    }

    private JsonHttpRequesterResponse __doPerformPost( String surl, byte[] rawData )
        throws Exception
    {
        // Any failure parsing the URL or opening the connection is replaced by a generic "Invalid
        // URL!" exception, and the cause is dropped.
        URL url = null;
        HttpURLConnection con = null;
        try {
            url = new URL( surl );
            con = (HttpURLConnection) url.openConnection();
        }
        catch ( Exception ee ) {
            throw new Exception( "Invalid URL!" );
        }

        con.setDoInput( true );
        // Enabling output makes HttpURLConnection send the request as a POST, since no request
        // method is set explicitly.
        con.setDoOutput( true );
        con.setUseCaches( false );
        con.setRequestProperty( "User-Agent", USER_AGENT );
        con.addRequestProperty( "Content-Type", "application/json" );
        con.addRequestProperty( "Content-Length", "" + rawData.length );
        int responseCode;
        OutputStream os;

        // Connecting, sending the body and reading the status all happen inside this block, so any
        // failure among them surfaces as the same connection message.
        try {
            os = con.getOutputStream();
            os.write( rawData );
            os.flush();
            responseCode = con.getResponseCode();
        }
        catch ( Exception ee ) {
            throw new Exception(
                "Failed to connect to remote host or connection prematurely closed by remote host!"
            );
        }

        BufferedReader in;
        String inputLine;
        StringBuilder response = new StringBuilder();

        try {
            in = new BufferedReader(
                    new InputStreamReader(con.getInputStream(), "UTF-8"));
            // readLine strips line terminators, so the collected text is the body with its line
            // breaks removed.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }

            in.close();
            os.close();
        }
        catch ( Exception ee ) {
            // An error status or a failed read: the reply's stream and its socket are let go.
            con.disconnect();
            // The original exception is rethrown unchanged after disconnecting.
            throw ee;
        }
        String text = response.toString();
        if ( bDebuggingEnabled ) {
            System.out.println( "\tRESPONSE DATA (" + responseCode + "): " + text );
        }

        // Only a top-level JSON object is accepted; an array or scalar reply throws.
        Object obj = this.jsonSerializer.deserialize( text );
        if ( obj instanceof JObject ) {
            return __parseResponse( (JObject) obj );
        }
        else {
            throw new Exception( "Invalid response received!" );
        }
    }

    /**
     * Issues an explicit GET with no body, then reads and parses the reply exactly as a POST reply
     * is.
     */
    private JsonHttpRequesterResponse __performGet( String surl ) throws Exception
    {
        if ( bDebuggingEnabled ) {
            System.out.println( "GET: " + surl );
        }

        URL url = null;
        HttpURLConnection con = null;
        try {
            url = new URL( surl );
            con = (HttpURLConnection) url.openConnection();
        }
        catch ( Exception ee ) {
            throw new Exception( "Invalid URL!" );
        }

        con.setRequestMethod("GET");
        con.setRequestProperty( "User-Agent", USER_AGENT );
        int responseCode;

        try {
            responseCode = con.getResponseCode();
        }
        catch ( Exception ee ) {
            throw new Exception(
                "Failed to connect to remote host or connection prematurely closed by remote host!"
            );
        }

        BufferedReader in;
        String inputLine;
        StringBuilder response = new StringBuilder();

        try {
            in = new BufferedReader(
                    new InputStreamReader(con.getInputStream(), "UTF-8"));
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }

            in.close();
        }
        catch ( Exception ee ) {
            // An error status or a failed read: the reply's stream and its socket are let go.
            con.disconnect();
            throw ee;
        }
        String text = response.toString();
        if ( bDebuggingEnabled ) {
            System.out.println( "\tRESPONSE DATA (" + responseCode + "): " + text );
        }

        Object obj = this.jsonSerializer.deserialize( text );
        if ( obj instanceof JObject ) {
            return __parseResponse( (JObject) obj );
        }
        else {
            throw new Exception( "Invalid response received!" );
        }
    }

    /**
     * The reply must carry "success" (flag true) or "error" (flag false); if both exist, "success"
     * wins. The payload under that key may be a value, an array or an object, and selects the
     * matching JsonHttpRequesterResponse constructor.
     */
    private JsonHttpRequesterResponse __parseResponse( JObject obj ) throws Exception
    {
        // Stays -1 when the reply has no "duration" property.
        int duration = -1;
        JProperty p2 = obj.getProperty("duration");
        if ( p2 != null ) {
            // A non-JValue duration makes this cast throw ClassCastException, a JValue holding
            // neither Long nor Integer is rejected, and Long values are narrowed to int, so values
            // outside int range wrap.
            JValue v2 = (JValue) p2.getValue();
            if ( v2.getValue() instanceof Long ) {
                duration = (int) ( (Long) v2.getValue() ).longValue();
            }
            else if ( v2.getValue() instanceof Integer ) {
                duration = (Integer) v2.getValue();
            }
            else {
                throw new Exception( "Invalid response received!" );
            }
        }

        JProperty p = obj.getProperty( "success" );
        boolean bSuccess = true;
        if ( p == null ) {
            bSuccess = false;
            p = obj.getProperty( "error" );
        }
        if ( p == null ) {
            throw new Exception( "Invalid response received!" );
        }

        JToken v = p.getValue();
        if ( v instanceof JValue ) {
            return new JsonHttpRequesterResponse( bSuccess, (JValue) v, duration );
        }
        else if ( v instanceof JArray ) {
            return new JsonHttpRequesterResponse( bSuccess, (JArray) v, duration );
        }
        else if ( v instanceof JObject ) {
            return new JsonHttpRequesterResponse( bSuccess, (JObject) v, duration );
        }
        throw new Exception( "Invalid response received!" );
    }


    /**
     * Converts a query value to text: strings as they are, booleans as "true" or "false", JSON
     * tokens serialized as JSON, anything else via toString; null gives an empty string.
     */
    private String __toStr( Object value )
    {
        String paramValue = "";
        if ( value == null ) {
            paramValue = "";
        }
        else {
            if ( value instanceof String ) {
                paramValue = (String) value;
            }
            else if ( value instanceof Boolean ) {
                if ( (Boolean) value ) {
                    paramValue = "true";
                }
                else {
                    paramValue = "false";
                }
            }
            else if ( value instanceof Double ) {
                paramValue = "" + value;
            }
            else if ( value instanceof Float ) {
                paramValue = "" + value;
            }
            else if ( value instanceof JObject ) {
                StringWriter sw = new StringWriter();
                this.jsonSerializer.serialize( sw, (JObject) value );
                paramValue = sw.toString();
            }
            else if ( value instanceof JValue ) {
                StringWriter sw = new StringWriter();
                this.jsonSerializer.serialize( sw, (JValue) value );
                paramValue = sw.toString();
            }
            else if ( value instanceof JArray ) {
                StringWriter sw = new StringWriter();
                this.jsonSerializer.serialize( sw, (JArray) value );
                paramValue = sw.toString();
            }
            else {
                paramValue = value.toString();
            }
        }
        return paramValue;
    }
}
