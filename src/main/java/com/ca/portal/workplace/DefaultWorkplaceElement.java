/*
 * Holds a group's key and optional name with the keys and names of its default users for one
 * workplace element. User keys and names are collected one by one through addKey and addName. The
 * getters copy each list into an array on first use and cache it, so additions made after that
 * array exists are not returned.
 */
package com.ca.portal.workplace;

import java.util.ArrayList;

//---------------------------------------------------------------------------
/**
 *  Group key with the keys and names of its default users for a workplace element.
 */
public class DefaultWorkplaceElement{
//---------------------------------------------------------------------------
	private long					groupObjectkey = -1;
	private	String					groupName = null;
	private	ArrayList				userObjectKeys = new ArrayList();
	private	ArrayList				userObjectNames = new ArrayList();
	private	long[]					userKeys = null;
	private	String[]				userNames = null;
//---------------------------------------------------------------------------

	public DefaultWorkplaceElement(long groupkey) {
		groupObjectkey = groupkey;
	}
//---------------------------------------------------------------------------

	public DefaultWorkplaceElement(long groupkey, long userObjectKey) {
		groupObjectkey = groupkey;
		// A key given here fills the cached array directly, so keys later passed to addKey are
		// never copied into it, and isConfigured can be true at once.
		userKeys = new long[1];
		userKeys[0] = userObjectKey;
	}
//---------------------------------------------------------------------------

	public DefaultWorkplaceElement(long groupkey, String groupname) {
		groupObjectkey = groupkey;
		groupName = groupname;
	}
//---------------------------------------------------------------------------

	public boolean isConfigured(){
		// Reads only the cached array, so with keys added only through addKey this stays false
		// until getDefaultUserObjectkeys has built it; e.g. group 5 with keys 7 and 9 becomes
		// configured after that call.
		if(userKeys!=null){
			return(groupObjectkey!=-1 && userKeys.length>0 && userKeys[0]!=-1);
		}else{
			return false;
		}
	}
//---------------------------------------------------------------------------

	public long getGroupObjectkey(){ return groupObjectkey; }
//---------------------------------------------------------------------------

	public String getGroupName(){ return groupName; }
//---------------------------------------------------------------------------

	public long[] getDefaultUserObjectkeys(){
		
		if(userKeys==null){
			if(userObjectKeys!=null){
				// Unboxes the Long list in order, so adding 7 then 9 gives [7, 9]; an empty list
				// yields an empty array, which isConfigured rejects.
				Long[] tempUserKeys = new Long[userObjectKeys.size()];
				userObjectKeys.toArray(tempUserKeys);
				userKeys = new long[tempUserKeys.length];
				for(int i=0;i<tempUserKeys.length;i++){
					userKeys[i] =tempUserKeys[i].longValue();
				}
			}else{
				userKeys = new long[1];
				userKeys[0] = -1;
			}
		}
		return userKeys;
	}
//---------------------------------------------------------------------------

	public String[] getDefaultUserNames(){

		if(userNames==null){
			if(userObjectNames.size()>0){
				userNames = new String[userObjectNames.size()];
				userObjectNames.toArray(userNames);
			}else{
				// With no names, a fresh one-element array holding an empty string is returned and
				// nothing is cached, so names added later still appear.
				return new String[]{""};
			}
		}
		return userNames; 
	}
//---------------------------------------------------------------------------

	public void addKey(long userKey){ userObjectKeys.add(new Long(userKey)); }
//---------------------------------------------------------------------------

	public void addName(String userName){ userObjectNames.add(userName); }
//---------------------------------------------------------------------------

}
