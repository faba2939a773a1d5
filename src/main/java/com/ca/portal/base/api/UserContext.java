package com.ca.portal.base.api;

/**
 * Interface for user metadata
 * This context is used to provide access to core portal and to pass
 * object state
 * 
 */
public interface UserContext {

	public long getObjectKey();
	
	public String getLocaleStr();
	
	public String getSessionId();
	
    public String getDirectory();
        
    public String getShareDir();
    
    public String getMsg();
    
    public void setMsg(String msg);
}
