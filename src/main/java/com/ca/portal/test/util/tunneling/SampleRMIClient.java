/*
 * Command-line client that looks up a SampleRMI object over HTTP-tunneled RMI by host and optional
 * port, calls it once and prints the reply; it exits with 1 on missing arguments and 0 on success.
 */
package com.ca.portal.test.util.tunneling;

import com.ca.portal.util.Log;

import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.server.RMISocketFactory;

import sun.rmi.transport.proxy.RMIHttpToCGISocketFactory;

public class SampleRMIClient
{

	public static final int DEFAULT_PORT = 1099;

	public static void main(final String[] args)
	{
		int port = DEFAULT_PORT;

		try
		{
			if (args.length < 1)
			{
				System.out.println("Usage: <hostname> [port]");
				System.exit(1);
			}
			if (args.length == 2)
			{
				port = Integer.parseInt(args[1]);
			}
			
			// use http tunneling

			RMISocketFactory.setSocketFactory(new RMIHttpToCGISocketFactory());
			System.setSecurityManager(new RMISecurityManager());

			// The lookup name has the form //host:port/SampleRMI, with the port set to 1099 unless
			// a second argument is given.
			SampleRMI sampleRMI = (SampleRMI) Naming.lookup("//" + args[0] + ":" + port + "/SampleRMI");
			System.out.println(sampleRMI.justPass("This is a test of the RMI servlet handler"));
			System.out.println("Servlet installed correctly.");
			System.exit(0);
		}
		catch (Exception e)
		{

			System.err.println("Error: " + e.getMessage());
			Log.log(e);
		}
	}
}
