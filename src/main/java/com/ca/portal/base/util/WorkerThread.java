package com.ca.portal.base.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Daemon thread that processes specific background jobs.
 */
public class WorkerThread extends Thread {
	// suspended?
	public static boolean suspend =  false;

    
    // job constants
	public static final int FIRE_LISTEN_MESSENGERS = 0;
    public static final int FIRE_MESSENGER_EMAIL = 1;
    public static final int NOTIFY = 2;			
    public static final int SEARCH_INSERT = 3;
    public static final int NOTIFY_MBOARD_LISTENER = 4;
    public static final int INDEX_DOCS = 5;
    public static final int INDEX_DOCS_NONDISTRIBUTED = 6;

    // search objects number
    private static int numsearchobjs = 0;

    // job number
	private static int job;

    /**
     * These extra parameters are set through the setters before start. Of them, only object is
     * read, by getOutputStream.
     */
    private long long1;
    private long long2;
    private Object object;

	/**************************************************************
	 * WorkerThread constructor
	 * 
	 * @param _job    the job to perform 
	 */
	public WorkerThread(int _job) {
		super();
		// As a daemon, this thread never keeps the JVM alive on its own.
		setDaemon(true);
		// The job field is static, so the most recently constructed WorkerThread decides the job
		// that every instance's run method sees.
		job= _job;
	}

    
    /**************************************************************
   	 * THE handleRun method
   	 * 
     * Do the work
	 */
	// ADD A CASE IF YOU NEED TO MAKE A BACKGROUND WORKER to take care of something
	public void run() {
		// Only FIRE_MESSENGER_EMAIL has a case, and it does nothing. Every other job code finishes
		// without doing any work.
		switch (job) {
                  case FIRE_MESSENGER_EMAIL:
				   break;
		}
	}

    
    /**************************************************************
   	 * setLong1
   	 * 
     * @param _long1 An additional Long parameter which is used by
     *                various worker thread types.
	 */
    public void setLong1(long _long1) {
      long1 = _long1;
    }

    
    /**************************************************************
   	 * setLong2
   	 * 
     * @param _long2 An additional Long parameter which is used by
     *                various worker thread types.
	 */
    public void setLong2(long _long2) {
      long2 = _long2;
    }

    
    /**************************************************************
   	 * setObject
   	 * 
     * @param _object An additional Object parameter which is used by
     *                various worker thread types.
	 */
    public void setObject(Object _object) {
      object = _object;
    }

    
    /***************************************************************
     * Utility routine used to get access to the outputstream of the
     * socket held as the object parameter
     * 
     * @return A socket's output stream
     */
    public OutputStream getOutputStream() throws IOException {
        // The object must be a Socket set through setObject. Any other type throws
        // ClassCastException, and null throws NullPointerException.
        return ((Socket)object).getOutputStream();
    }
    
}
