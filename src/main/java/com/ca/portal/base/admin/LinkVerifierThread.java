package com.ca.portal.base.admin;

import com.ca.portal.base.properties.HttpHeaders;

import java.net.HttpURLConnection;
import java.net.URL;

public class LinkVerifierThread extends Thread{

	private LinkVerifier linkverifier = null;
	private LinkVerifierThreadMonitor monitor = null;
	private boolean continuethread = true;
	private long starttime = 0;
	private static final int CANNOT_CONNECT = 999;
	private int number = 9999;

	public LinkVerifierThread(LinkVerifierThreadMonitor monitor, int number){
		this.monitor = monitor;
		this.number = number;
		
	}
	
	public long getStartTime(){
		return starttime;
	}
	
	/**
	 * Keeps taking links from the monitor until it gets the "End Of Links" marker or is interrupted,
	 * when the monitor stops or replaces it. Any failure, including a bad URL or a connect error, is
	 * recorded as CANNOT_CONNECT; an interrupted worker records nothing more, since its slot may
	 * already belong to its replacement.
	 */
	public void run(){
	 
		while(continuethread && !isInterrupted()){
			
			String link = null;
						
			try{  	

				link = monitor.getLink(number);
				if (link.equals("End Of Links")){
					continuethread = false;
					monitor.stopThread();
					continue;
				}
				
				URL url = new URL(link);															
				// The timer is set before connecting, so the monitor can see requests that hang.
				monitor.startTimer(number);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				// add supported headers
				HttpHeaders.addHeaders(conn);
				int rcode = conn.getResponseCode();
				if (!isInterrupted()) {
					monitor.stopTimer(number, rcode);
				}
				conn.disconnect();
							    
			}catch (Exception e){
				if (!isInterrupted()) {
					monitor.stopTimer(number, CANNOT_CONNECT);
				}
			}  					
		}		
	}
}
