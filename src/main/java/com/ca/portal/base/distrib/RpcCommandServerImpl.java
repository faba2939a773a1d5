package com.ca.portal.base.distrib;

import com.ca.portal.base.AdminModule;
import com.ca.portal.base.GlobalData;
import com.ca.portal.base.SearchModule;
import com.ca.portal.base.concurrency.DelayedRunnableTaskManager;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.dbadapter.DiscussionDbAdapter;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.messaging.MessageService;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.repository.RepositoryManager;
import com.ca.portal.base.search.SearchObject;
import com.ca.portal.base.search.VeritySearchEngine;
import com.ca.portal.util.Log;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The RpcCommandServerImpl class supports remote execution of
 * native Portal methods.
 */
public class RpcCommandServerImpl extends UnicastRemoteObject implements RpcCommandServer {
  private String name = null;

  /**
   * @param name The name of the server
   * @throws RemoteException
   */
  public RpcCommandServerImpl(String name) throws RemoteException {
    super();
    this.name = name;
  }

   /**
   * Delete a files from the document repository based on the object key.
   * @param objectKey The object key of the document to delete.
   * @return Nothing.
   * @throws RemoteException
   */
  public void deleteFile(long objectKey) throws RemoteException {
      // delete file from our repository
      try {
        Document document = DocumentDbAdapter.getDocument(objectKey);
        RepositoryManager.getRepositoryService("DEFAULT_REPOSITORY").deleteRepositoryEntry(document);
      }catch(Exception e){
        // Only the message crosses back to the caller; the cause is not attached.
        throw new RemoteException(e.getMessage());
      }

      // Logged only after a successful delete.
      if(GlobalData.debugModLevel(8192, 0))
        Log.log("RpcCommandServerImpl:deleteFile:"+objectKey);
  }

  /**
   * Send a message to a single user or group of users.
   * @param message The message to send.
   * @param objectKey The object key of the object (group or user)
   * to send the message to.
   * @param isUser Whether to send to group or single user.
   * @param isSystemMessage
   * @return Nothing.
   * @throws RemoteException
   */
  public void sendMessage(String message, long objectKey, boolean isUser, boolean isSystemMessage) throws RemoteException {
    AdminModule.sendMessage(message, objectKey, isUser, isSystemMessage);
  }

  /**
   * Announce the local servers availability to all remote servers.
   * @param serverKey The unique id of the local server.
   * @return Nothing.
   * @throws RemoteException
   */
  public void ping(int serverKey) throws RemoteException {
    // A ping from server serverKey makes this server look up a fresh stub for that server and
    // cache it.
    ProxyCommand.assertRpcCommandServer(serverKey);
  }

  /**
   * Notify remote servers that the local server is taking over as Controller.
   * @return Nothing.
   * @throws RemoteException
   */
  public void newMain() throws RemoteException {
    // Updated the ControllerStatus Flag
    Local.getInstance().set("main.controller", "0", true);
    try {
      // The flag is saved before the announcement, so other servers are told only after it has
      // been persisted. Any failure reaches the caller as a RemoteException.
      Local.getInstance().save();

      // update the database with the controller information
      // for other servers to get controller change event,
      // this controller has to announce it
      PortalDatabase.getInstance().announce();
    } catch(Exception e){
      throw new RemoteException(e.getMessage());
    }
  }

  /**
   * Perform a performSearch on the local Search Engine instance.
   * @param query The query that is to be performed.
   * @return A string containing the search results.
   * @throws RemoteException
   */
  public String performSearch(String query) throws RemoteException {
    // The engine must be a VeritySearchEngine. The result is null when no engine is loaded.
    VeritySearchEngine searchEngine = (VeritySearchEngine)SearchModule.getSearchEngine();
    String result = null;
    if(searchEngine != null)
        result = searchEngine.performSearch(query);
    return result;
  }

  /**
   * Delete a Search Stub from the local Search Engine.
   * @param uid The uid of the stub.
   * @return Nothing.
   * @throws RemoteException
   */
  public void deleteSearchStub(String uid) throws RemoteException{

    // The delete is queued and this returns at once. Errors inside the task are logged on this
    // server and never reach the caller.
    Runnable task = new ProxyCommand.SearchTask(ProxyCommand.SearchTask.DELETE, uid);
    DelayedRunnableTaskManager.run(task, 0);
  }

  /**
   * Create a new Search Stub on the local Search Engine.
   * @param uid The uid of the entity to create the stub for.
   * @param isNew Whether it is a new or existing entity.
   * @return Nothing.
   * @throws RemoteException
   */
  public void generateSearchStub(String uid, boolean isNew) throws RemoteException {

     SearchObject searchobj = null;
     try
     {
       long dockey = -1;
       try
       {
        if(uid != null)
        {
          // A numeric uid is tried as a document key, e.g. "1234" gives document 1234. A
          // non-numeric uid, or one with no document, is tried next as a discussion entry uid.
          dockey = Long.parseLong(uid);
          searchobj = DocumentDbAdapter.getDocument(dockey);
        }
       } catch(Exception e)
       {
         Log.log(e);
       }
       if(searchobj == null && uid != null)
       {
        searchobj = DiscussionDbAdapter.getDiscussionEntry(uid);
       }
     } catch(Exception e)
     {
       Log.log(e);
       // If the discussion lookup fails, nothing is queued.
       return;
     }

     // searchobj can still be null here, when uid was null or nothing was found. The task then
     // indexes nothing.
     Runnable task = new ProxyCommand.SearchTask(ProxyCommand.SearchTask.INSERT, searchobj, isNew);
     DelayedRunnableTaskManager.run(task, 0);
  }

  /**
   * Invoke the updateGroupTree() on the local server,
   * @return Nothing.
   * @throws RemoteException
   */
  public void updateGroupTree() throws RemoteException {
  // add all groups to the group tree
    GlobalData.init(2048, null);
  }

  /**
   * Reload global settings on the remote server.
   * @return Nothing.
   * @throws RemoteException
   */
  public void reloadGlobal() throws RemoteException {
    Global.getInstance().reload();
  }

  public void broadcastEvent(PortalEvent portalEvent) throws RemoteException
  {
    // Delivered through the local message service only; no further RMI calls are made from here.
    MessageService.getMessageService().sendMessageForLocal(portalEvent);
  }

}
