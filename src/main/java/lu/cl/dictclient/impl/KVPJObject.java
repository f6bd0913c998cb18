package lu.cl.dictclient.impl;

import lu.general.json.JObject;
import lu.general.util.KeyValuePair;

/**
 * One command of a batch: the call's name and its arguments.
 */
public class KVPJObject extends KeyValuePair
{
    public KVPJObject( String key, JObject value )
    {
        super( key, value );
    }

    @Override
    public JObject getValue()
    {
        // The cast holds because the only constructor takes a JObject.
        return (JObject) super.getValue();
    }
}
