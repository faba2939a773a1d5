package com.ca.portal.base.api;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface for Authenticator objects
 * An object that authenticates use access to the
 * portal
 * This may be invoked after the portal internally validates 
 * an access a user. 
 * 
 */
public interface Authenticator {

	// the userName,passWord, may be null 
	public boolean authenticate(String userName, String passWord, String sessionId, long userKey);
	
	// if login needs to be handled
	public void handleLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException;
	
	// cleaup/processing when user is removed
	public void userCleanup(String sessionId, long userKey);
	
}
