package com.ca.portal.util.tunneling;

import com.ca.portal.util.Log;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * This class is acting like a Http server
 */

/** @associates <{RMITunnelingThread}> */
public class HttpServer {

//----------------------------------------------------------------------------------------------------------
	/**
	* The main entry point.
	* @param args arguments to the server
	* @exception IOException if accepting a connection fails
	*/
	
	public static void main(String[] args) throws java.io.IOException {

		/*
		* Create a ServerSocket at specified port (default=80).
		*/
		int port = 80;

		// Exactly one argument replaces the default port 80; any other argument count keeps 80. A
		// non-numeric argument throws NumberFormatException out of main.
		if(args.length==1)
			port = Integer.parseInt(args[0]);

		ServerSocket serverSocket = null;
		try {
			serverSocket = new ServerSocket(port);
			System.err.println(serverSocket.getInetAddress().getLocalHost().getHostName() + " is listening on port " + port);
		} catch (IOException e) {
			Log.log(e);
			System.err.println(" could not listen on port: "+port);
			System.exit(1);
		}

		boolean listening = true;

		/* Now loop forever, waiting to receive a connection then pass it to the
		* RMITunnelingThread class which will deal with comunication.
		*/ 
		while(listening){
			// Each accepted socket gets its own thread, so the accept loop never waits on a
			// request being relayed.
			RMITunnelingThread newProcess = new RMITunnelingThread(serverSocket.accept());
			newProcess.start();
		}      

		/* This code is never reached as the loop above does not end.
		*/        
		serverSocket.close();
        
    
	} // end main





}
