/*
 * Holds one group's preference configuration (its key, name and attribute string), all fixed by
 * the constructor.
 */
package com.ca.portal.uidata;

public class PreferencesConfigUIData {
	


	private long groupObjectkey = -1;
    private String groupName = null;
    private String attributes = null;
    
    public PreferencesConfigUIData(long groupkey, String groupname, String attributes){
        this.groupObjectkey = groupkey;
        this.groupName = groupname;
        this.attributes = attributes;
    }
    
    public long getGroupObjectkey(){
        return this.groupObjectkey;
    }
    
    public String getGroupName(){
        return this.groupName;
    }
    
    /**
     * Returns the attribute string exactly as passed in; no splitting on delimiters happens here.
     */
    public String getDelimitedAttributes(){
        return this.attributes;
    }

	
}
