package com.ca.portal.base.messaging;

import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.event.EventBroker;
import com.ca.portal.base.event.PortalEvent;

/**
 * The event bus between the servers of a cluster. Events for remote servers go to every other
 * server of POR_SERVER through its PortalRpcCommandServer (ProxyCommand.broadcastEvent); a server
 * receiving one (RpcCommandServerImpl.broadcastEvent) hands it to its own EventBroker through
 * sendMessageForLocal. With a single server no event leaves the machine.
 */
public class MessageService {

    /**
     * The instance is created when the class loads, so every caller gets the same one.
     */
    private static MessageService instance = new MessageService();

    private MessageService() {
    }

    /**
     * Returns the one message service of this server.
     */
    public static MessageService getMessageService() {
        return instance;
    }

    /**
     * Sends the event to the other servers of the cluster; the local listeners are not notified.
     */
    public void sendMessageForRemote(PortalEvent event) {
        // Only the other servers receive the event. A caller that also needs the local listeners
        // must call sendMessageForLocal as well.
        ProxyCommand.broadcastEvent(event);
    }

    /**
     * Notifies the listeners of this server of the event.
     */
    public void sendMessageForLocal(PortalEvent event) {
        EventBroker.getInstance().handleEvent(event);
    }
}
