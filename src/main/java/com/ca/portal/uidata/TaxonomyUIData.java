/*
 * Holds a channel's key, name and query string, all fixed at construction.
 */
package com.ca.portal.uidata;

import com.ca.portal.util.sort.NameComparable;

public class TaxonomyUIData implements NameComparable{
	
	private long channelkey = -1;
    private String channelname = null;
    private String query = null;
    
    public TaxonomyUIData(long key, String name, String queryString) {
        channelkey = key;
        channelname = name;
        query = queryString;
    }
    
    public long getChannelKey() {
        return channelkey;
    }
    
    public String getChannelName() {
        return channelname;
    }
    
    public String getQuery() {
        return query;
    }
    
    public String getComparableName() {
    	// Returns the channel name, so anything comparing these objects through NameComparable
    	// compares channel names.
    	return channelname;
    }

	
}
