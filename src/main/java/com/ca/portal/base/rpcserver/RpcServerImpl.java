/*
 * Carries out the remote operations. Each public call first checks through SessionManager that the
 * session ID resolves to a session, then reads from the user or transaction-log database adapters.
 * Any exception from an adapter is logged and rethrown as a RemoteException that carries a
 * translated message and the original cause.
 */
package com.ca.portal.base.rpcserver;

import com.ca.portal.base.PortalSession;
import com.ca.portal.base.SessionManager;
import com.ca.portal.base.dbadapter.TransLogRecDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.TransLogRec;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.TranslatorController;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class RpcServerImpl extends UnicastRemoteObject 
												   implements RpcServer {
	private String name = null;;
	/**
	 * Because this field is static, it is shared by every instance. It holds the last HTML log
	 * string set by an authenticated caller and is empty until the first set.
	 */
	private static String printableLog = "";

	public RpcServerImpl(String name) throws RemoteException  {
		super();
		this.name=name;
	}

	/**
	 * Returns the session for the ID. If SessionManager finds none, it throws a RemoteException
	 * with a translated message, so callers stop before they reach the database.
	 */
	private PortalSession authenticate(String sessionID) throws RemoteException{
		PortalSession ps = SessionManager.getSession(sessionID);
		if(ps == null) {
			throw new RemoteException(TranslatorController.getInstance().getDefaultTranslator().translate("Session failed authentication."));
		}
		return ps;
	}
	
	/**
	 * Looks up the user by the key stored in the caller's own session, not by any key the client
	 * sends.
	 */
	public User getCurrentUser (String sessionID) throws RemoteException{
		PortalSession ps = authenticate(sessionID);
		try {
			return UserDbAdapter.getUser(ps.getUserKey());
		} catch(Exception e) {
			Log.log(e);
			throw new RemoteException(TranslatorController.getInstance().getDefaultTranslator().translate("Admin Exception"),e);
		}
	}
	
	/**
	 * The session check runs before the store, so a call with an unknown session leaves the
	 * previous log in place.
	 */
	public void setPrintableLogHTML(String sessionID, String log) throws RemoteException{
		authenticate(sessionID);
		printableLog = log;
	}

	/**
	 * Plain local accessor, not part of the remote interface; it returns the value last stored by
	 * setPrintableLogHTML.
	 */
	public static String getPrintableLogHTML(){
		return printableLog;
	}

	
	/**
	 * The role check uses the userKey argument, which can name any user, not only the caller.
	 */
	public boolean userHasRoleForGroup (String sessionID, long userKey, long groupKey, int role)
			throws RemoteException {
		authenticate(sessionID);
		try {
			User u = UserDbAdapter.getUser(userKey);
			return u.hasRoleForGroup(groupKey,role);
		} catch(Exception e) {
			Log.log(e);
			throw new RemoteException(TranslatorController.getInstance().getDefaultTranslator().translate("Admin Exception"),e);
		}
	}
	
	/**
	 * The session check and the query are independent: queryUserKey is passed straight to the
	 * adapter and need not match the session's user.
	 */
	public TransLogRec[] queryTransLog(String sessionID,
									long queryStartDate,
									long queryEndDate,
									int[] queryTypes,
									long queryUserKey) throws RemoteException{
		authenticate(sessionID);
		try {
			return TransLogRecDbAdapter.query(queryStartDate, queryEndDate, queryTypes, queryUserKey);
		} catch(Exception e) {
			Log.log(e);
			throw new RemoteException(TranslatorController.getInstance().getDefaultTranslator().translate("Admin Exception"),e);
		}

	}
	
}
