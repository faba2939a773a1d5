package com.ca.portal.util.tunneling;

import com.ca.portal.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * Relays one tunnelled RMI call: reads an HTTP POST from the client, posts its body to a server on
 * the local host at the port named in the request line, and returns the reply as an HTTP 200
 * response.
 */
public class RMITunnelingThread extends Thread {

	private static boolean DEBUG = false;                                     //debugger mode
	private Socket          clientsocket   = null;   //client socket




	//----------------------------------------------------------------------------------------------------------

	public RMITunnelingThread(Socket clientsocket) { 

			/*                                                                                  
		* Keep the client socket.
		*/
		this.clientsocket = clientsocket;


	}
	//----------------------------------------------------------------------------------------------------------
	public void run() {


		// Header matching is case-insensitive because both this prefix and each header line are
		// lowercased before startsWith.
		String contentlengthstring="Content-length:".toLowerCase();
		int contentlength=-1;


                /* We get the first line to check if it is a POST request with a port number
                 */
                int port = -1;

		/*
                 * we use this byte array for storing RMI requests and results
                 */
                 byte[] content = null;


                /*
		* read clients message
		*/
		DataInputStream req = null;
		String inputLine= null;

		try{

			req = new DataInputStream(clientsocket.getInputStream());

			boolean contentlengthfound = false;

			// Headers are read until a blank line; readLine strips the line terminator, so a blank
			// line has length 0.
			do{

				try{
					//read one line at time

					inputLine=req.readLine();


				}catch(IOException e){
					Log.log(e);
					inputLine=null;
				}

				// A null line means the client closed or a read failed before the headers ended;
				// both sockets are closed and nothing is forwarded.
				if(inputLine==null){

					try{
                                               //close all open streems
                                               req.close();
                                               clientsocket.close();
					}catch(Exception e){
						Log.log(e);	
					}

					return;
				}


                                if (inputLine.toLowerCase().startsWith("post")) {


				/* check if we have a port number
				 */


					StringTokenizer st = new StringTokenizer(inputLine);

					// The second whitespace-separated token names the target, e.g. "POST
					// /port=3569 HTTP/1.0" gives "/port=3569", and the text after the first '='
					// gives port 3569.
					int i=0;
					String token=null;
					while (st.hasMoreTokens()) {

						/* we iterate through all tokens until we have the second token
						 * which should contain a variable such as "port=3569"
						 */

						token = st.nextToken();
	
						i++;
						if(i==2){
							break;
						}

					}

					int pos = token.indexOf("=");

					//we use the rest of the variable as a port number to connect to RMI server
                                        String portAsString=token.substring(pos+1);
                                        port=Integer.parseInt(portAsString);

                                        System.out.println("port="+port);

				}

				// Only the first Content-length header counts; later duplicates are ignored.
				if(inputLine.toLowerCase().startsWith(contentlengthstring))
					if(!contentlengthfound){
						contentlength=Integer.parseInt(
							inputLine.substring(contentlengthstring.length()).trim()
						);

						contentlengthfound = true;
					}

			}while (inputLine.length()!=0 && inputLine.charAt(0)!='\r' && inputLine.charAt(0)!='\n');

			if(!contentlengthfound ||contentlength<0)
				System.err.println("missing or invalid content length");

			/* now we have arrived at the body of request part
			 */
			content= new byte [contentlength];

			try{
				// readFully blocks until contentlength bytes arrive; an early end of stream is
				// only logged and the buffer is forwarded as it stands.
				req.readFully(content);       

			}catch(EOFException e){
				Log.log(e);
			}catch(IOException e){
				Log.log(e);	
			}

		}catch(IOException e){
			Log.log(e);
		}
                
                System.out.println("content length from RMI client="+contentlength);

		//-------------------------------------------------------------------------
		/*
                 * Open a socket to RMI server
                 */
		Socket rmiserverSocket= null;


		try{
                        // The RMI server is always reached on the local host; if the connection
                        // fails the client socket is closed and the thread ends.
                        rmiserverSocket = new Socket(InetAddress.getLocalHost(),port);

		}catch(Exception e){
			Log.log(e);
			try{
				clientsocket.close();
			}catch(Exception ex){
				Log.log(ex);
			}
			return;
		}

		/*
                 *write the same value of content length 
                 */


		DataOutputStream rmiserversocketOut=null;

		try{
			rmiserversocketOut = new DataOutputStream(rmiserverSocket.getOutputStream());

			// write to RMI server
                        rmiserversocketOut.writeBytes("POST / HTTP/1.0\r\n");
			// Only the body and its length are forwarded; the client's other headers are dropped.
			rmiserversocketOut.writeBytes("Content-length: "+contentlength+"\r\n\r\n");

			rmiserversocketOut.write(content);

			rmiserversocketOut.flush();


			System.err.println("request forwarded to RMI server");

		}catch(Exception e){
			Log.log(e);
		}

		//-------------------------------------------------------------------------
		/*                                                                                      
                 *  read result from RMI server.                                                            
		 */


		DataInputStream rmiserversocketIn=null;

		try{
			rmiserversocketIn = new DataInputStream(rmiserverSocket.getInputStream());



			/*                                                                                    
			* Read the response headers from the RMI server.
			*/

			boolean contentlengthfound=false;
			// contentlength is reused from here on and ends up holding the server's length, which
			// is what the client is told.
			inputLine = null;


			do{



				try{
					inputLine=rmiserversocketIn.readLine();

				}catch(IOException e){
					Log.log(e);
					inputLine=null;
				}

				if(inputLine==null){
					System.err.println("unexpected EOF");
					return;
				}


				if(inputLine.toLowerCase().startsWith(contentlengthstring))
					if(!contentlengthfound){
							contentlength=Integer.parseInt(
							inputLine.substring(contentlengthstring.length()).trim()
						);
						contentlengthfound = true;

					}

			}while (inputLine.length()!=0 && inputLine.charAt(0)!='\r' && inputLine.charAt(0)!='\n');

			if(!contentlengthfound ||contentlength<0)
				System.err.println("missing or invalid content length");


			content= new byte [contentlength];

			try{
					rmiserversocketIn.readFully(content);

			}catch(EOFException e){
				Log.log(e);
			}catch(IOException e){
				Log.log(e);
			}



		}catch(IOException e){
			Log.log(e);
		}
                System.out.println("content length from RMI server="+contentlength);
		/*                                                                                    
		 *  write result to RMI client.                                                               
		 */

		DataOutputStream clientsocketOut=null;


		try{
			clientsocketOut = new DataOutputStream(clientsocket.getOutputStream());
			// The reply always goes out as 200 with an octet-stream type, whatever status line the
			// RMI server sent.
			clientsocketOut.writeBytes("HTTP/1.0 200 OK"+"\r\n");
			clientsocketOut.writeBytes("Content-length: "+contentlength+"\r\n");
			clientsocketOut.writeBytes("Content-Type: application/octet-stream"+"\r\n\r\n");

			clientsocketOut.write(content);

			clientsocketOut.flush();



			System.err.println("response forwarded to RMI client");

		}catch(Exception e){
			Log.log(e);
		}

		/*                                                                                    
		* Close the connection.                                                               
		*/
		try{


		/*
		*close all streams
		*/

			req.close();
			clientsocketOut.close();

			rmiserversocketOut.close();
			rmiserversocketIn.close();


			/*                                                                                      
			* close socket                                                                        
			*/

			clientsocket.close();
                        rmiserverSocket.close();

		}catch(Exception e){
			Log.log(e);
		}
	}

}
