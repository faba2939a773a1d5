package com.ca.portal.base.distrib;

import com.ca.portal.base.AdminModule;
import com.ca.portal.base.GlobalData;
import com.ca.portal.base.SearchModule;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.categorization.CategorizationListener;
import com.ca.portal.base.concurrency.DelayedRunnableTaskManager;
import com.ca.portal.base.dbadapter.ServerDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.importer.Importer;
import com.ca.portal.base.messaging.MessageService;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.Server;
import com.ca.portal.base.object.Task;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Database;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.HttpHeaders;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.ServerRec;
import com.ca.portal.base.record.TaskRec;
import com.ca.portal.base.repository.RepositoryManager;
import com.ca.portal.base.search.SearchEngine;
import com.ca.portal.base.search.SearchObject;
import com.ca.portal.base.search.VeritySearchEngine;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ProxyCommand is used to invoke command on remote servers.
 */
public class ProxyCommand {
  private static final boolean SEARCH_FILE_URL_CONTENT = "true".equals(Local.getInstance().get("search.file.url.content"));
	private static Map remoteServers = null;
	private boolean gotRemoteServers = false;
	private javax.servlet.http.HttpServletResponse res;
	/**
	 * Must stay above instance. Static initialisers run in textual order, so the constructor on
	 * the next line fills in this map. A null initialiser placed below that line would wipe the
	 * map out again.
	 */
	private static ProxyCommand instance	= new ProxyCommand();
	private long lastChecked = System.currentTimeMillis();
  private static final boolean DEBUG = false;
  
	private ProxyCommand() {
		if (remoteServers == null) {
			remoteServers = new HashMap();
		  instance = this;
		}
	}

  public static ProxyCommand getInstance() {
    return instance;
  }

  /**
   * Get a list of remote servers.
   * @return A Map of all remote servers keyed by their server key.
   */
  public Map getRemoteServers() {
    if(GlobalData.debugMod(8192))
      Log.log("ProxyCommand:getRemoteServers");		

		// The server list is cached for 6000 ms. After that, the next call reads the database
		// again and refreshes every entry.
		if(System.currentTimeMillis() - lastChecked > 6000) { // 6 seconds
			lastChecked = System.currentTimeMillis();
			gotRemoteServers=false;
		}	
		
		if(!gotRemoteServers) {
			// The flag is set before loading so that calls inside the window use the cache. If the
			// database read fails, it is cleared again so the next call retries, and this call
			// returns null instead of the map.
			gotRemoteServers=true;
  		List servers;
  		try {
  			servers = ServerDbAdapter.getServers();
  		} catch (PortalException e) {
  			Log.log(e);
  			gotRemoteServers=false;
  			return null;
  		}

  		synchronized(remoteServers) {
  			Iterator i = servers.iterator();
  			Server server;
  			while(i.hasNext()) {
  				server = (Server) i.next();
  				// The local server is never put in the map. Every key in remoteServers therefore
  				// belongs to another server.
  				if (server.getServerKey() != Local.getServer().getServerKey()) {
  					Integer lookup = new Integer(server.getServerKey());
  					Server lookupServer = (Server)remoteServers.get(lookup);
  					try {
  						// A server seen before keeps its existing RMI stub, which avoids another
  						// registry lookup. Only a server new to the map is looked up at
  						// //address/PortalRpcCommandServer.
  						if (lookupServer == null) {
  							server.setRpcCommandServer((RpcCommandServer) Naming.lookup("//" + MiscUtils.rpcAddress(server) + "/PortalRpcCommandServer"));
  						} else {
  							server.setRpcCommandServer(lookupServer.getRpcCommandServer());
  						}
  					} catch (Exception e) {
              if(GlobalData.debugMod(8192))
                Log.log(e);
  					}
  					// The Server read from the database replaces the older entry, so record
  					// changes take effect. This loop only adds or replaces entries; it never
  					// removes any.
  					remoteServers.put(lookup, server);
  				}
  			}
  		}
		}

    // This is the shared map itself, not a copy.
    return remoteServers;
  }

  /**
   * In some performance scenarios it is desirable to measure performance
   * without the overhead of the search engine, in this case the stubs can be
   * turned off.
   * @param doSearchStub
   */
  public static void setDoSearchStub(boolean doSearchStub) {
    ProxyCommand.doSearchStub = doSearchStub;
  }

  private static boolean doSearchStub = true;

  /**
   * Get all the remote servers.
   * @return A List of all remote servers.
   */
  public static List getServers() {
    // This is a snapshot copy, so later changes to the map do not show through it.
    return new ArrayList(remoteServers.values());
  }

  /**
   * Get the server that matches the unique serverKey.  This check to see
   * if the serverKey is the same as that of the local server.
   * @param serverKey A unique identifier of the remote server.
   * @return The server that matches the unique id.
   */
  public static Server getServer(int serverKey) {
    // The local key is checked first because the map never holds the local server.
    if(Local.getServer().getServerKey() == serverKey)
      return Local.getServer();
    else {
      Server server = (Server)remoteServers.get(new Integer(serverKey));
      // unknown keys fall back to the local server
      if (server == null) {
        return Local.getServer();
      } else {
        return server;
      }
    }
  }


   /**
   * Call the method newMain on all remote servers.
   * @return Nothing.
   */
  public static void newMain() {
    // Servers without a stub get a CMD_NEW_MAIN task scheduled for later. A RemoteException from a
    // stub is dropped and nothing is scheduled.
    RpcCommandServer commandServer = null;
    Collection keys = remoteServers.keySet();
    Iterator i = keys.iterator();
    Server server = null;

    while(i.hasNext()) {
      server = (Server) remoteServers.get(i.next());
      commandServer = server.getRpcCommandServer();
      if (commandServer != null) {
				try {
					commandServer.newMain();
				} catch(RemoteException re) { }
      } else {
        Task.schedule(server.getServerKey(), TaskRec.CMD_NEW_MAIN);
      }
    }
  }

  /**
   * When the local server comes online, it contains an old remote server configuration
   * so we have to refresh the server list.  We call this method on the remote servers
   * to force them to reload a new list of servers.
   * @param serverKey The unique key of the local server.
   * @return Nothing.
   */
  public static void assertRpcCommandServer(int serverKey) {
    // A ping carrying this server's own key is ignored, so the local server is never added to the
    // map.
    if(serverKey!=Local.getServer().getServerKey()) {
      try {
        // This always does a fresh registry lookup and replaces any cached stub, so a restarted
        // server's new stub takes over. Any failure, database or lookup, is logged and leaves the
        // map unchanged.
        Server server = ServerDbAdapter.getServer(serverKey);
        Integer lookup = new Integer(server.getServerKey());

        server.setRpcCommandServer((RpcCommandServer) Naming.lookup("//"+MiscUtils.rpcAddress(server)+"/PortalRpcCommandServer"));
  
        synchronized (remoteServers) {
          remoteServers.put(lookup, server);
        }
      } catch(Exception e) {
        Log.log(e);
      }
    }
  }

  /**
   * Notify all remote servers when the local server comes on-line.
   * @return Nothing.
   */
  public static void ping(Translator translator){

    PrintStream systemout = System.out;

   Server server = null;
   Collection keys = remoteServers.keySet();
   RpcCommandServer commandServer = null;
   Iterator i = keys.iterator();

   while(i.hasNext()) {
     server = (Server) remoteServers.get(i.next());

     // Prints one console line per remote server: its name, then the outcome.
     systemout.print(translator.translate("Notifying availability to server {0} ...",new String[] { server.getServerRec().getName() } ));
     commandServer = server.getRpcCommandServer();

      if(commandServer != null) {
				// In snoop mode no remote call is made and success is only reported.
				if (!Database.snoop) {
					try {
						commandServer.ping(Local.getServer().getServerKey());
						systemout.println(translator.translate("success"));
					}	catch (RemoteException re) { 
						systemout.println(translator.translate("unavailable")+":"+re.getMessage());
					}
				}	else {
					systemout.println(translator.translate("snoop success"));
				}
      } else {
        systemout.println(translator.translate("unavailable"));
      }
    }

  }

  /**
   * Invoke updateGroupTree() on all the remote servers.
   * @return Nothing.
   */
  public static void updateGroupTree() throws PortalException {
    // refresh the local group tree unless the importer runs separately
    if(!Importer.isImportRunningSeparately())
      GlobalData.init(2048, null);

    // Servers without a stub are skipped. Unlike newMain, nothing is scheduled for them.
    Server server = null;
    RpcCommandServer commandServer = null;
    Collection keys = remoteServers.keySet();
    Iterator i = keys.iterator();

    while(i.hasNext()) {
      server = (Server) remoteServers.get(i.next());
      commandServer = server.getRpcCommandServer();

      if (commandServer != null)  {
				try {
					commandServer.updateGroupTree();
				}	catch (RemoteException re) { Log.log(re);}
      }
    }

  }

  /**
   * Send a notification to all remote servers to reload the specified
   * templates.
   *
   * @param templateKey The template to reload.
   * @return Nothing.
   */
  public static void reloadTemplate(int templateKey)
    throws PortalException {
     // Templates are reloaded through the message service, not through the RMI stubs.
     PortalEvent reload = new PortalEvent(PortalEvent.TYPE_TEMPLATE_UPDATE, new Integer(templateKey));
     MessageService.getMessageService().sendMessageForRemote(reload);
  }

  /**
   * Send a notification to all remote servers to reload all
   *  templates.
   *
   * @return Nothing.
   */
  public static void reloadTemplates() throws PortalException {
     // A key of -1 is what separates this all-templates reload from reloadTemplate.
     PortalEvent reload = new PortalEvent(PortalEvent.TYPE_TEMPLATE_UPDATE, new Integer(-1));
     MessageService.getMessageService().sendMessageForRemote(reload);
  }


  /**
   * Send an event to all remote servers.
   * @param event The event to send.
   * @return Nothing.
   */
  public static void broadcastEvent(PortalEvent event) {
    // Best effort only. Failed or unreachable servers miss the event and nothing is retried.
    Server server = null;
    RpcCommandServer commandServer = null;
    Collection keys = remoteServers.keySet();
    Iterator i = keys.iterator();

    while(i.hasNext()) {
      server = (Server) remoteServers.get(i.next());
      commandServer = server.getRpcCommandServer();

      if(commandServer != null) {
      	try {
      		commandServer.broadcastEvent(event);
      	} catch (RemoteException re) {
              // TODO -- design solution for failed remote command
          }
      }
    }
  }
  
  /**
   * Send a broadcast message to all remote servers.
   * @param message The message to send.
   * @param objectKey The object key of the object to send the message to.
   * @param isUser true is sending to a single user or false is sending to a group.
   * @param isSystemMessage true if sending system wide message
   * @return Nothing.
   */
  public static void sendMessage(String message, long objectKey, boolean isUser, boolean isSystemMessage) {
    Server server = null;
    RpcCommandServer commandServer = null;
    Collection keys = remoteServers.keySet();

    //first send to local
    AdminModule.sendMessage(message, objectKey, isUser, isSystemMessage);
    
    // Remote servers are contacted only after local delivery has finished.
    Iterator i = keys.iterator();
    while(i.hasNext()) {
      
      server = (Server) remoteServers.get(i.next());
      commandServer = server.getRpcCommandServer();

      if(commandServer != null)  {
        // TODO -- design solution for failed remote command
      	try {
      		commandServer.sendMessage(message, objectKey, isUser, isSystemMessage);
      	} catch (RemoteException re) {

      	}
      }
    }
  }

  /**
   * Asks every reachable remote server to reload its global properties. Failures are ignored.
   */
  public static void reloadGlobal(){

   Server server = null;
   RpcCommandServer commandServer = null;
   Collection keys = remoteServers.keySet();
   Iterator i = keys.iterator();

   while(i.hasNext()) {
     server = (Server) remoteServers.get(i.next());
     commandServer = server.getRpcCommandServer();

      if(commandServer != null) {
				try {
					commandServer.reloadGlobal();
				}	catch (RemoteException re) { }
      }
    }

  }


  /**
   * Notify the remote search engine server to delete the search index entry
   * that matches the objectKey.
   * @param objectKey The object key of the search entry.
   * @return Nothing.
   */
  public static void deleteSearchStub(long objectKey) throws PortalException {
    // The key travels as a decimal string, e.g. 42 becomes "42".
    deleteSearchStub(Long.toString(objectKey));
  }

  
  public static void deleteSearchStub(String uid) throws PortalException{

    // With stubs switched off, this is a no-op for both local and remote indexes.
    if(!doSearchStub)
      return;

    Server server = null;
    RpcCommandServer commandServer = null;

    // search.engine.portal holds the key of the server that hosts the search index. A missing or
    // non-numeric value makes parseInt throw before anything else happens.
    int searchEngineCSKey = Integer.parseInt(Global.getInstance().get("search.engine.portal"));

    // On the hosting server, the delete is queued on the task manager with delay 0, not run in the
    // caller's thread. Nothing is queued when no engine is loaded.
    if(searchEngineCSKey == Local.getServer().getServerKey()) { // search engine is local
      SearchEngine searchEngine = SearchModule.getSearchEngine();
      if(searchEngine != null) {
        try {
          Runnable task = new ProxyCommand.SearchTask(ProxyCommand.SearchTask.DELETE, uid);
          DelayedRunnableTaskManager.run(task, 0);
        } catch(Exception e) {
          Log.log(e);
        }
      }
      return;
    }

    Collection keys = remoteServers.keySet();
    Iterator i = keys.iterator();

    while(i.hasNext()) {
      server = (Server) remoteServers.get(i.next());

      if(server == null)
        continue;

      // Only the server hosting the index is contacted, and the loop stops there. If that server
      // has no stub, nothing is sent and nothing is scheduled.
      if(searchEngineCSKey == server.getServerKey()) {
        commandServer = server.getRpcCommandServer();
  
        if(commandServer != null)  {
    					try {
    						commandServer.deleteSearchStub(uid);
    					}	catch(RemoteException re) { 
                Task.schedule(server.getServerKey(), TaskRec.CMD_DELETESEARCHSTUB, uid);
              }
        }
        break;
      }
    }
  }


  /**
   * Notify the remote search engine server to update the search entry.
   * @param object The object to index.
   * @param isNew True if creating a new search index entry or false if updating an 
   * existing index entry.
   * @return Nothing.
   */
  public static void generateSearchStub(SearchObject object, boolean isNew){

    // send document name for categorization
    if(GlobalData.isCategorizationEnabled() && !"-reindex".equalsIgnoreCase(System.getProperty("portal.action")))
    {
      // no local categorization engine: let a remote server handle it
      if(GlobalData.getCategorizationEngine() == null){
        // object must not be null here, because getUID is called before the null check further
        // down.
        PortalEvent catEvent = new PortalEvent(PortalEvent.TYPE_CATEGORIZE_DOC, object.getUID());
        MessageService.getMessageService().sendMessageForRemote(catEvent);

      }else{ // we handle it locally
        CategorizationListener cl = GlobalData.getCategorizationListener();
        cl.invokeTask(object.getUID());
      }
    }

    // Categorization above has already run, even when stubs are off.
    if(!doSearchStub)
      return;

    if(object == null)
      return;

    Server server = null;
    RpcCommandServer commandServer = null;

    Collection keys = remoteServers.keySet();

    // The retry task stores the object key and type, not the uid, so both are taken here.
    long objectKey = object.getObjectKey();

    int searchEngineCSKey = Integer.parseInt(Global.getInstance().get("search.engine.portal"));

    if(searchEngineCSKey == Local.getServer().getServerKey()) {
      // Search Engine is local!!
      Runnable task = new ProxyCommand.SearchTask(ProxyCommand.SearchTask.INSERT, object, isNew);
      // Indexing runs asynchronously on the task manager, so the caller returns before the index
      // changes.
      DelayedRunnableTaskManager.run(task, 0);
      return;
    } else {
      // Search index is not on this server.
      Iterator i = keys.iterator();
      while(i.hasNext()) {
        server = (Server) remoteServers.get(i.next());
  
        if(searchEngineCSKey == server.getServerKey()) {
          commandServer = server.getRpcCommandServer();
    
          if(commandServer != null) {
      			try {
      				// Only the uid crosses the wire. The receiving server loads the object again
      				// from its own database.
      				commandServer.generateSearchStub(object.getUID(), isNew);
      			}	catch (RemoteException re) {
                Log.log(re);
                // schedule the task to perform the search later
                Task.schedule(server.getServerKey(), TaskRec.CMD_GENSEARCHSTUB, objectKey, object.getObjectType(), isNew ? 1 : 0);
      			}
          }
          break;
        }
      }
    }
  }
  /**
   * Perform a search.
   * @param query The query string.
   * @return A string containing the search result.
   */
  public static String performSearch(String query){

   Server server = null;
   RpcCommandServer commandServer = null;

   Collection keys = remoteServers.keySet();

   long objectKey = -1;

   String result = null;

   // result stays null when no engine is loaded, the hosting server is not in the map, has no
   // stub, or the call fails.
   int searchEngineCSKey = Integer.parseInt(Global.getInstance().get("search.engine.portal"));

   if(searchEngineCSKey == Local.getServer().getServerKey()) {
     // The local engine must be a VeritySearchEngine; any other type throws ClassCastException
     // here.
     VeritySearchEngine searchEngine = (VeritySearchEngine)SearchModule.getSearchEngine();
     if(searchEngine != null)
       result = searchEngine.performSearch(query);
   } else {
     Iterator i = keys.iterator();
     while(i.hasNext()) {
       server = (Server) remoteServers.get(i.next());
 
       if(searchEngineCSKey == server.getServerKey()) {
         commandServer = server.getRpcCommandServer();

           if(commandServer != null)  {
   					try {
   						result =  commandServer.performSearch(query);
   					}	catch (RemoteException re) {Log.log(re);}
           } else {
  				  Log.log("Unable to find command server "+server);
           }
         break;
       }
     }
   }

    return result;
  }

  /**
   * Runnable that inserts into or removes from the search index. The constructor used decides
   * which, and all errors are logged rather than thrown.
   */
  static class SearchTask implements Runnable
  {
    private com.ca.portal.base.search.SearchObject  object  = null;
    private boolean                                 isNew   = false;
    private String                                  uid     = null;
    private boolean                                 insert  = false;

    public static final int INSERT  = 0;
    public static final int DELETE  = 0;

    public SearchTask(int type, com.ca.portal.base.search.SearchObject object, boolean isNew)
    {
      this.object = object;
      this.isNew = isNew;
      this.insert = true;
    }

    public SearchTask(int type, String uid)
    {
      this.uid = uid;
      this.insert = false;
    }

    public void run()
    {
      SearchEngine searchEngine = SearchModule.getSearchEngine();
      if(searchEngine != null)
      {
        if(insert)
        {
          if(object != null)
          {
            
            String objectName = object.getObjectName();
            
            if (objectName.startsWith("http://")
                || objectName.startsWith("https://")
                || objectName.startsWith("telnet") || objectName.startsWith("ftp://") || (SEARCH_FILE_URL_CONTENT && objectName.startsWith("file:////")) )
            {
              
            // A failed fetch is only logged, and indexing below still goes ahead.
            try 
            {
              // indexing a file - retrieve content
              if(object instanceof Document)
              {
                Document document = (Document)object;
                URL url = new URL(object.getObjectName());
                URLConnection conn = url.openConnection();

                // add the configured HTTP headers
                HttpHeaders.addHeaders(conn);

                RepositoryManager.getRepositoryService("DEFAULT_REPOSITORY").saveRepositoryEntry(document, conn.getInputStream());
              }
            } catch( Exception e )
            {
              Log.log( e );
            }
            }
            // Every non-null object is indexed, whether or not it has a URL name.
            try
            {
              searchEngine.insert(object, isNew);
            } catch(Exception e)
            {
              Log.log(e);
            }
          }
        } else
        {
          try
          {
            searchEngine.remove(uid);
          } catch(Exception e)
          {
            Log.log(e);
          }
        }
      }
      // The object is released after the run, so afterwards toString shows object=null.
      object = null;

    }

    public String toString()
    {
      return "SearchTask:[object="+object+",isNew="+isNew+",uid="+uid+",insert="+insert+"";
    }
  }

    public InputStream getRemoteInputStream(int remoteServer, String identifier) throws PortalException {
		  	Server server = (Server) remoteServers.get(new Integer(remoteServer));

		    // An unknown key, including the local server's own key, or a missing record ends in
		    // the PortalException at the bottom.
		    if (server != null) {
		      ServerRec serverrec = server.getServerRec();

		      if (serverrec != null) {
		        String scheme = serverrec.getScheme();
		        String remoteHost = serverrec.getName();
		        int remotePort = serverrec.getPort();
		        String servletPath = serverrec.getPath();

		        String urlString = scheme+"://"+remoteHost+":"+remotePort+servletPath+"transfer";

            try {
              User admin = UserDbAdapter.getUser(ObjectRec.ADMIN_USER_KEY);
              String username = admin.getObjectRec().getObjectName();
              String password = admin.getObjectRec().getPassword();

              URL url = new URL(urlString);

              URLConnection conn = url.openConnection();
          
              HttpHeaders.addHeaders(conn);

              conn.setRequestProperty("username",username);
              conn.setRequestProperty("password",password);
              conn.setRequestProperty("id",identifier);

              conn.setRequestProperty("action","get");
              conn.setDoInput(true);
			        conn.setDoOutput(true);

		          return new BufferedInputStream(conn.getInputStream());
            }catch(Exception e){
              // Only the message of the original exception is kept.
              throw new PortalException(e.getMessage());
            }
		      }
		    }
		    throw new PortalException("Unable to create OutputStream.");
	}

	/**
	 * Opens an upload to the remote transfer servlet. The "length" property carries numbytes so
	 * the receiver knows how much to expect.
	 */
	public OutputStream getRemoteOutputStream(int remoteServer, String identifier, int numbytes) throws PortalException {
	  	Server server = (Server) remoteServers.get(new Integer(remoteServer));

	    if (server != null) {
	      ServerRec serverrec = server.getServerRec();

	      if (serverrec != null) {
	        String scheme = serverrec.getScheme();
	        String remoteHost = serverrec.getName();
	        int remotePort = serverrec.getPort();
	        String servletPath = serverrec.getPath();

	        String urlString = scheme+"://"+remoteHost+":"+remotePort+servletPath+"transfer";

          try {
            User admin = UserDbAdapter.getUser(ObjectRec.ADMIN_USER_KEY);
            String username = admin.getObjectRec().getObjectName();
            String password = admin.getObjectRec().getPassword();

            URL url = new URL(urlString);

            URLConnection conn = url.openConnection();
          
            HttpHeaders.addHeaders(conn);

            conn.setRequestProperty("length", Integer.toString(numbytes));
            conn.setRequestProperty("username",username);
            conn.setRequestProperty("password",password);
            conn.setRequestProperty("id",identifier);

            conn.setRequestProperty("action","put");

		        conn.setDoOutput(true);
			      conn.setDoInput(true);
			      conn.setAllowUserInteraction(false);

		        return conn.getOutputStream();
          }catch(Exception e){
            throw new PortalException(e.getMessage());
          }
	      }
	    }
	    throw new PortalException("Unable to create OutputStream.");
  	}

  	/**
  	 * Same request as getRemoteOutputStream, but the connection is returned unopened. The caller
  	 * can still add properties, then write the body and read the response itself.
  	 */
  	public URLConnection getRemoteURLConnection(int remoteServer, String identifier, int numbytes) throws PortalException {
  	 	Server server = (Server) remoteServers.get(new Integer(remoteServer));

	    if (server != null) {
	      ServerRec serverrec = server.getServerRec();

	      if (serverrec != null) {
	        String scheme = serverrec.getScheme();
	        String remoteHost = serverrec.getName();
	        int remotePort = serverrec.getPort();
	        String servletPath = serverrec.getPath();

	        String urlString = scheme+"://"+remoteHost+":"+remotePort+servletPath+"transfer";

          try {
            User admin = UserDbAdapter.getUser(ObjectRec.ADMIN_USER_KEY);
            String username = admin.getObjectRec().getObjectName();
            String password = admin.getObjectRec().getPassword();

            URL url = new URL(urlString);

            URLConnection conn = url.openConnection();
        
            HttpHeaders.addHeaders(conn);

            conn.setRequestProperty("length", Integer.toString(numbytes));
            conn.setRequestProperty("username",username);
            conn.setRequestProperty("password",password);
            conn.setRequestProperty("id",identifier);
            conn.setRequestProperty("action","put");
		        conn.setDoOutput(true);
			      conn.setDoInput(true);
			      conn.setAllowUserInteraction(false);

		        return conn;
          }catch(Exception e){
            throw new PortalException(e.getMessage());
          }
	      }
	    }
	    throw new PortalException("Unable to create OutputStream.");
  	}

}
