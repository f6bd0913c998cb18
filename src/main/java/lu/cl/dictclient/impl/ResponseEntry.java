package lu.cl.dictclient.impl;

import lu.general.util.KeyValuePair;

/**
 * One reply of a batch: the call's name and its reply.
 */
public class ResponseEntry extends KeyValuePair
{
    public ResponseEntry( String key, JsonHttpRequesterResponse value )
    {
        super( key, value );
    }

    @Override
    public JsonHttpRequesterResponse getValue()
    {
        // The cast holds because the only constructor takes a JsonHttpRequesterResponse.
        return (JsonHttpRequesterResponse) super.getValue();
    }
}
