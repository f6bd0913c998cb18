/*
 * Holds the result of a batch POST: either the error object of a failed call or the ordered
 * per-request entries of a successful one, plus the server-reported duration, which is -1 when the
 * reply carried none. getErrorMessage reads the "errMsg" property and returns null whenever the
 * call succeeded or no message is present.
 */
package lu.cl.dictclient.impl;

import lu.general.json.JObject;
import lu.general.json.JProperty;

public class JsonHttpRequesterBatchResponse
{
    public boolean bSuccess;
    public JObject error;
    public ResponseEntry[] responses;
    public int duration;

    public JsonHttpRequesterBatchResponse( boolean bSuccess, JObject obj, int duration )
    {
        this.bSuccess = bSuccess;
        this.error = obj;
        this.responses = null;
        this.duration = duration;
    }

    /**
     * This constructor leaves error null, so getErrorMessage returns null even when bSuccess is
     * false.
     */
    public JsonHttpRequesterBatchResponse( boolean bSuccess, ResponseEntry[] obj, int duration )
    {
        this.bSuccess = bSuccess;
        this.error = null;
        this.responses = obj;
        this.duration = duration;
    }

    public String getErrorMessage()
    {
        if ( bSuccess ) {
            return null;
        }
        if ( error == null ) {
            return null;
        }

        JProperty p = error.getProperty( "errMsg" );
        if ( p == null ) {
            return null;
        }
        if ( p.getValue() == null ) {
            return null;
        }
        return p.getValue().toString();
    }
}
