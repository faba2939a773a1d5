/*
 * Remote interface with one string-to-string method that can throw RemoteException.
 */
package com.ca.portal.test.util.tunneling;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * tests an RMI interface
 *  
 */

public interface SampleRMI extends Remote
{

	public String justPass(String message) throws RemoteException;
}
