/*
 * Runs a pool of totalthreads workers, one by default, that check links taken from the URLList,
 * and watches them for hangs. The constructor builds the per-slot arrays and starts this thread;
 * run then starts the workers and, every MAX_TIME ms, passes to cleanUp any worker whose request
 * began MAX_TIME or more ago. Workers call getLink and startTimer before a request and stopTimer
 * after it. Once every worker reports the end marker through stopThread, stopMonitor interrupts
 * the workers and this thread and records the completion time.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.object.LinkData;
import com.ca.portal.base.object.URLList;

/**
 * Class to control linkverifierthreads
 * 
 */

public class LinkVerifierThreadMonitor extends Thread{

	private boolean running = true;
	private LinkVerifierThread[] lvt = null;
	private LinkData[] link = null;
	private long[] threadtimer = null;
	private int totalthreads = 1;
    private int totalchecked = 0;
    private int finishedthreads = 0;
    private long listbuilton = 0;
    private URLList urllist = null;
    private LinkLog linklog = null;
    private static final long MAX_TIME = 10000;
    
	public LinkVerifierThreadMonitor(URLList urllist){
		
		lvt = new LinkVerifierThread[totalthreads];
		threadtimer = new long[totalthreads];
		link = new LinkData[totalthreads];
		linklog = new LinkLog();
		this.urllist = urllist;
		start();
	}
	
	private void startThreads(){
		for (int i = 0; i < lvt.length; i++){
					
			lvt[i] = new LinkVerifierThread(this, i);
			lvt[i].start();
		}	
	}
	
	public void startTimer(int threadID) {
		threadtimer[threadID] = System.currentTimeMillis();
	}
	
	public synchronized void stopTimer(int threadID, int responseCode) {
		if(threadtimer != null){
			threadtimer[threadID] = 0;		
		
			// The end marker is neither stored nor counted; a 404 on a real link adds a bad link
			// and raises the total by one.
			boolean isValidLink = !link[threadID].getLinkName().equals("End Of Links");
			
			if (responseCode >= 300 && isValidLink) {
				link[threadID].setResponseCode(responseCode);
				urllist.addBadLink(link[threadID]);
			}
			
			if (isValidLink){
				incrementTotalChecked();
			}
		}
	}
	
	public String getLink(int threadID){
		link[threadID] = urllist.getLinkData();
		return link[threadID].getLinkName();
	}
	
	public synchronized void stopThread(){
		finishedthreads++;
		if(finishedthreads >= totalthreads){
			stopMonitor();
		}	
	}
	
	public long getListBuildDate(){
		return listbuilton;
	}
	
	/**
	 * Abandons a hung worker, records its link with code 999 and counts it, then starts a fresh
	 * worker in the same slot with the same index.
	 */
	public void cleanUp(int threadID){
		lvt[threadID].interrupt();
		threadtimer[threadID] = 0;
		// 999 marks a link that could not be connected to
		link[threadID].setResponseCode(999);
		urllist.addBadLink(link[threadID]);
		incrementTotalChecked();
		lvt[threadID] = new LinkVerifierThread(this, threadID);
		lvt[threadID].start();
	}
	
	public void stopMonitor(){
		if(lvt != null){
			for (int i = 0; i < lvt.length; i++){
				if(lvt[i].isAlive())
						lvt[i].interrupt();
			}			
		}
		
		running = false;
		listbuilton = System.currentTimeMillis();
		interrupt();
	}
	
	public boolean isRunning(){
		return running;
	}
	
	public int getTotalChecked(){
		return totalchecked;		
	}
	
	public synchronized void incrementTotalChecked(){
		totalchecked++;
	}
	
	public void run(){
		startThreads();
		while(running){			
			try{			
				// Hangs are found only at these checks: a request started 0.1 s after a check is
				// under 10 s old at the next one, so it is cleaned up at about 20 s.
				sleep(MAX_TIME);
				for(int i = 0; i < lvt.length; i++){					 
					if(threadtimer[i] != 0){
						if((System.currentTimeMillis() - threadtimer[i]) >= MAX_TIME){
							cleanUp(i);						
						}	
					}
				}				
			}catch(InterruptedException ie){				
			}
		}		
	}	
	
	
	
}
