package lu.cl.dictclient.impl;

import lu.general.json.JArray;
import lu.general.json.JObject;
import lu.general.json.JValue;

/**
 * One reply of the server: its "success" or "error" part, by the kind of JSON it holds.
 */
public class JsonHttpRequesterResponse
{
    /**
     * The constructor used decides which one of obj, array and value is set; the other two stay
     * null.
     */
    public boolean bSuccess;
    public JObject obj;
    public JArray array;
    /**
     * The bare value of a plain JSON value reply (String, Integer, Long, Double, Boolean or null).
     */
    public Object value;
    public int duration;

    public JsonHttpRequesterResponse( boolean bSuccess, JValue value, int duration )
    {
        this.bSuccess = bSuccess;
        // A null JValue throws NullPointerException here; a JSON null arrives as a JValue holding
        // null.
        this.value = value.getValue();
        this.duration = duration;
    }

    public JsonHttpRequesterResponse( boolean bSuccess, JArray array, int duration )
    {
        this.bSuccess = bSuccess;
        this.array = array;
        this.duration = duration;
    }

    public JsonHttpRequesterResponse( boolean bSuccess, JObject obj, int duration )
    {
        this.bSuccess = bSuccess;
        this.obj = obj;
        this.duration = duration;
    }

    /**
     * The error object's "errMsg", read as a batch reply reads it.
     */
    public String getErrorMessage()
    {
        // obj is null for array and value replies.
        return new JsonHttpRequesterBatchResponse( bSuccess, obj, duration ).getErrorMessage();
    }
}
