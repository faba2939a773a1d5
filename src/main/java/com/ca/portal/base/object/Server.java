/*
 * Represents a portal server whose key lives in a ServerRec, with a remote RpcCommandServer looked
 * up through RMI on first use and then cached. The address shown by getAddress and toString comes
 * from MiscUtils.httpAddress, while the RMI lookup builds its name from MiscUtils.rpcAddress.
 */
package com.ca.portal.base.object;

import com.ca.portal.base.distrib.RpcCommandServer;
import com.ca.portal.base.record.ServerRec;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.util.Log;

import java.io.Serializable;
import java.rmi.Naming;

public class Server implements Serializable {
    private ServerRec serverRec;
    private RpcCommandServer commandServer;

    public static final int NEWSERVERKEY = -1;
    public static final int INVALIDSERVERKEY = -9999;

    public Server() {
        this.serverRec = new ServerRec();
    }

    /**
     * Get this servers RpcCommandServer
     */
    public RpcCommandServer getRpcCommandServer() {
        // Looks up the remote object by its RMI name only while none is cached; if the lookup
        // fails the exception is logged and null is returned, so the next call tries again.
        if (commandServer==null) {
            try {
                setRpcCommandServer(
                    (RpcCommandServer)Naming.lookup(
                        "//"+MiscUtils.rpcAddress(this)+"/PortalRpcCommandServer"
                    )
                );
            } catch (Exception e) { Log.log(e); }
        }
        return commandServer;
    }

    /**
     * Set this servers RpcCommandServer
     */
    public void setRpcCommandServer(RpcCommandServer rpcCommandServer) {
        // Lets a caller inject the remote object, which also stops getRpcCommandServer from doing
        // its own lookup.
        this.commandServer = rpcCommandServer;
    }

    public int getServerKey() { return serverRec.getServerKey(); }
    public void setServerKey( int serverKey ) {
        serverRec.setServerKey( serverKey );
    }
    public ServerRec getServerRec() { return this.serverRec; }

    public String getAddress() { return MiscUtils.httpAddress(this); }

    /**
     * For example, an address A with key 3 prints as "Server A,3".
     */
    public String toString() {
        return new StringBuffer()
            .append("Server ").append(getAddress())
            .append(",").append(getServerKey()).toString();
    }
}
