/*
 * Declares the four remote operations a client can invoke over Java RMI. Each method takes a
 * session ID as its first argument, and any of them may throw RemoteException if the call or the
 * server-side work fails.
 */
package com.ca.portal.base.rpcserver;

import com.ca.portal.base.object.User;
import com.ca.portal.base.record.TransLogRec;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RpcServer extends Remote {
	
		User getCurrentUser (String sessionID) throws RemoteException;
		
		boolean userHasRoleForGroup (
				String sessionID, long userKey, long groupKey, int role) throws RemoteException;
		
		TransLogRec[] queryTransLog(String sessionID,
									long queryStartDate,
									long queryEndDate,
									int[] queryTypes,
									long queryUserKey) throws RemoteException;

	 	void setPrintableLogHTML(String sessionID, String log) throws RemoteException;
	
} //RpcServer
