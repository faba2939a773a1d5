package com.ca.portal.workplace;

import com.ca.portal.base.PortalSession;
import com.ca.portal.base.concurrency.RunnableTaskManager;
import com.ca.portal.base.object.User;
import com.ca.portal.util.i18n.Translator;

//---------------------------------------------------------------------------

/**
 * <p>Provides threaded access to the content of a specific WorkplaceElement.</p>
 * <p>The is the worker class of the ContentMap. Each object of type Content 
 * executes in its own thread to retrieve the content of one WorkplaceElement.</p>
 * @see ContentMap
 */
class Content implements Runnable{
//---------------------------------------------------------------------------

	private long  documentID;
	private User  user;
	private Translator translator;
	private String serverURL;
	private PortalSession session;
	/**
	 * Returned unchanged if retrieval never ran, as for minimized elements.
	 */
	private String buffer="<h1>No content.</h1>";
	private Object lock;
     private String userAgent;

//---------------------------------------------------------------------------

	/**
	 * Constructs a new Content.
	 * This defines the parameters for retrieving the content.
	 */
	Content (long          id, 
			 User          user, 
			 Translator    translator, 
			 String        serverURL, 
			 PortalSession session,
            String        userAgent){

		this.documentID = id;
		this.user       = user;
		this.translator = translator;
		this.serverURL  = serverURL;
		this.session    = session;
		lock = new Object();
        this.userAgent = userAgent;
	}

//---------------------------------------------------------------------------

	synchronized void retrieveContent(){

		buffer = WorkplaceBaseUtility.pumpDocumentToResponse(documentID,
															 user,
															 translator,
															 serverURL,
															 session,
                                                             userAgent);
	}

//---------------------------------------------------------------------------

	void retrieveContentThreaded(){

		// The caller holds lock while scheduling, so the notify in run cannot happen before wait
		// starts. The wait ends once run has started, not when the content is ready.
		synchronized(lock){
			RunnableTaskManager.run(this);
			try{
				lock.wait();
			}catch(InterruptedException exeption){}
		}
	}

//---------------------------------------------------------------------------

	public synchronized void run(){

		// run holds this object's monitor for its whole length, so getContent blocks until
		// retrieveContent has stored the result.
		synchronized(lock){
			lock.notify();
		} 
		retrieveContent();
	}
	
	synchronized String getContent(){

		return buffer;
	}
}
