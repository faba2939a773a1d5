package com.ca.portal.base.struct;

/**
 * A simple object holding a key and a value.
 *
 */
public class KeyValuePair
{
    /**
     * The key and value are fixed by the constructor; the value may be null and is not checked.
     */
    private long objectkey = -1;
    private String value = null;

    /**
    * Construct the pair.
    *
    */
    public KeyValuePair( long key, String value )
    {
        this.objectkey = key;
        this.value = value;
    }

    public long getKey()
    {
        return objectkey;
    }

    public String getValue()
    {
        return value;
    }

}
