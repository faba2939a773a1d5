/*
 * Unpacks incoming RMI calls for RpcServerImpl. dispatch picks the operation by number or by
 * method hash, reads the arguments from the call's input stream in declaration order, calls the
 * matching server method, and writes the result to the result stream. Entries 0 to 3 of the
 * operations table line up with dispatch cases 0 to 3.
 */
package com.ca.portal.base.rpcserver;

import com.ca.portal.base.object.User;
import com.ca.portal.base.record.TransLogRec;

import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class RpcServerImpl_Skel implements Skeleton {
    /**
     * Order matters here: entry i describes case i in dispatch, and getOperations exposes this
     * list.
     */
    private static final Operation[] operations = {
        new Operation("com.ca.portal.base.object.User getCurrentUser(java.lang.String)"),
        new Operation("com.ca.portal.base.record.TransLogRec queryTransLog(java.lang.String, long, long, int[], long)[]"),
        new Operation("void setPrintableLogHTML(java.lang.String, java.lang.String)"),
        new Operation("boolean userHasRoleForGroup(java.lang.String, long, long, int)")
    };
    
    /**
     * This is checked against the hash that callers send along with a non-negative operation
     * number.
     */
    private static final long interfaceHash = -5124078687642959892L;
    
    public void dispatch(Remote remote, RemoteCall call, int opnum, long hash)
	throws Exception
    {
	// A negative opnum means the caller named the method by its own hash. Each known hash is
	// mapped to an index into operations, and any other hash is rejected.
	if (opnum < 0) {
	    if (hash == 8852979392929924064L) {
		opnum = 0;
	    } else if (hash == 6574487426045171133L) {
		opnum = 1;
	    } else if (hash == -6907940008326181537L) {
		opnum = 2;
	    } else if (hash == 3084290374314885364L) {
		opnum = 3;
	    } else {
		throw new UnmarshalException("invalid method hash");
	    }
	} else {
	    // With an explicit opnum, the interface hash must match, so a caller built against a
	    // different method set is refused.
	    if (hash != interfaceHash)
		throw new SkeletonMismatchException("interface hash mismatch");
	}
	
	// This cast throws ClassCastException if the exported object is not an RpcServerImpl.
	RpcServerImpl server = (RpcServerImpl) remote;
	switch (opnum) {
	case 0:
	{
	    java.lang.String sessionID;
	    try {
		// Arguments must be read in exactly the order and types the caller wrote them.
		java.io.ObjectInput in = call.getInputStream();
		sessionID = (java.lang.String) in.readObject();
	    } catch (java.io.IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		// The finally block releases the input stream even when unmarshalling fails, and always
		// before the server method runs.
		call.releaseInputStream();
	    }
	    // Exceptions from the server method, such as a failed session check, propagate out of
	    // dispatch unchanged.
	    User user = server.getCurrentUser(sessionID);
	    try {
		// Passing true marks the result as a normal return rather than an exception.
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(user);
	    } catch (java.io.IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	case 1:
	{
	    java.lang.String sessionID;
	    long queryStartDate;
	    long queryEndDate;
	    int[] queryTypes;
	    long queryUserKey;
	    try {
		java.io.ObjectInput in = call.getInputStream();
		sessionID = (java.lang.String) in.readObject();
		// Primitive parameters are read with readLong or readInt, and objects with readObject, to
		// match how each was written.
		queryStartDate = in.readLong();
		queryEndDate = in.readLong();
		queryTypes = (int[]) in.readObject();
		queryUserKey = in.readLong();
	    } catch (java.io.IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		call.releaseInputStream();
	    }
	    TransLogRec[] transLog = server.queryTransLog(sessionID, queryStartDate, queryEndDate, queryTypes, queryUserKey);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(transLog);
	    } catch (java.io.IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	case 2:
	{
	    java.lang.String sessionID;
	    java.lang.String log;
	    try {
		java.io.ObjectInput in = call.getInputStream();
		sessionID = (java.lang.String) in.readObject();
		log = (java.lang.String) in.readObject();
	    } catch (java.io.IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		call.releaseInputStream();
	    }
	    server.setPrintableLogHTML(sessionID, log);
	    try {
		// A void method still opens the result stream to signal a normal return, even though
		// nothing is written to it.
		java.io.ObjectOutput out = call.getResultStream(true);
	    } catch (java.io.IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	case 3:
	{
	    java.lang.String sessionID;
	    long userKey;
	    long groupKey;
	    int role;
	    try {
		java.io.ObjectInput in = call.getInputStream();
		sessionID = (java.lang.String) in.readObject();
		userKey = in.readLong();
		groupKey = in.readLong();
		role = in.readInt();
	    } catch (java.io.IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		call.releaseInputStream();
	    }
	    boolean hasRole = server.userHasRoleForGroup(sessionID, userKey, groupKey, role);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		// The boolean is written as a primitive, not as a boxed object.
		out.writeBoolean(hasRole);
	    } catch (java.io.IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    default:
		// Reached only when a non-negative opnum outside 0 to 3 arrives with a matching interface
		// hash.
		throw new UnmarshalException("invalid method number");
	}
	
    }
    
    public Operation[] getOperations() {
	// Returns a copy so that callers cannot change the shared array.
	return operations.clone();
    }
    
}
