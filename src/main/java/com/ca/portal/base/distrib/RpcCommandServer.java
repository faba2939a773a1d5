package com.ca.portal.base.distrib;

import com.ca.portal.base.event.PortalEvent;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The RpcCommandServer interface describes the remote methods
 * exposed via RMI.
 */
public interface RpcCommandServer extends Remote {
  /**
   * Perform a search on a remote server.
   * @param query The query that is to be performed on a remote server.
   * @return A string containing search results.
   * @throws RemoteException
   */
  public String performSearch(String query) throws RemoteException;

  /**
   * Delete a file from the document repository of a remote server.
   * @param objectKey The object key of the file to delete.
   * @return Nothing.
   * @throws RemoteException
   */
  public void deleteFile(long objectKey) throws RemoteException;

  /**
   * Delete a search entry from the search index.
   * @param uid The uid of the search entry to delete.
   * @return Nothing.
   * @throws RemoteException
   */
  public void deleteSearchStub(String uid) throws RemoteException;

  /**
   * Create a new search stub.
   * @param uid The uid of the entity to create the search entry for.
   * @param isNew True if its a new entry.  False if existing.
   * @return Nothing.
   * @throws RemoteException
   */
  public void generateSearchStub(String uid, boolean isNew) throws RemoteException;

  /**
   * Notifies the Controller that the local server is taking over the
   * role as Controller.
   * @return Nothing.
   * @throws RemoteException
   */
  public void newMain() throws RemoteException;

  /**
   * Notifies all remote servers that the local server has come online.
   * @param serverKey The unique id of the local server.
   * @return Nothing.
   * @throws RemoteException
   */
  public void ping(int serverKey) throws RemoteException;

  /**
   * Send a broadcast message to a remote server.
   * @param message The message to send.
   * @param objectKey The object key of the object.  For single user messages
   * this is the user key.  For group messages it is the group key.
   * @param isUser Whether the message is for a single user or group.
   * @param isSystemMessage
   * @return Nothing.
   * @throws RemoteException
   */
  public void sendMessage(String message, long objectKey, boolean isUser, boolean isSystemMessage)
    throws RemoteException;

  /**
   * Invoke a method to update the group tree.
   * @return Nothing.
   * @throws RemoteException
   */
  public void updateGroupTree() throws RemoteException;

  /**
   * The receiving server reloads its global properties.
   */
  public void reloadGlobal() throws RemoteException;

  /**
   * The receiving server passes the event to its local message service only.
   */
  public void broadcastEvent(PortalEvent event) throws RemoteException;

}
