package com.ca.portal.base.admin;

/**
 * Simple container to hold the name and key
 * of the user interface objects that should be loaded
 * from the object selection service. The 'name' is the text
 * displayed to the user and the 'key' is the
 * location of the interface.
 */
public class UiObject {
	
	/**
	 * Both fields stay null until their setters are called, and the getters return null before
	 * that.
	 */
	private String name = null;
	private String key = null;
	
	/**
	 * Sets the name of this interface
	 * 
	 * @param objName
	 */
	public void setName(String objName){
		name = objName;
	}
	
	/**
	 * Sets the key of this interface
	 * 
	 * @param objKey
	 */
	public void setKey(String objKey){
		key = objKey;
	}
	
	/**
	 * Returns the name of this interface
	 * 
	 * @return the name of this interface
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * Returns the key of this interface
	 * 
	 * @return the key of this interface
	 */
	public String getKey(){
		return key;
	}
}
