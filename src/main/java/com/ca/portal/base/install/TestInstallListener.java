package com.ca.portal.base.install;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/*
The following is sample code demonstrating how a user can run code prior to the install or 
after it is completed using a listener.  The code can be anything, such as putting up
frames as in this example, or running specific code.  In this example, the pre-install
listener brings up a frame, whereas the post-install listener brings up a frame
and prints the install properties to the command line.
 */ 
  
public class TestInstallListener implements PortalInstallListener {
//beginning of the commands for the Preinstall Panel
	
    public void startInstall() {
    //puts up a frame prior to running the actual install
       	
       	Frame FirstFrame = new Frame("PreInstall Listener Frame");
        FirstFrame.setSize(300,300);
        Panel p = new Panel (new BorderLayout()); //put in the commands to run the prerequisite code here, this is a dummy panel for an example
        p.add(new Label( " I am the pre-Install code "), BorderLayout.NORTH);
        FirstFrame.add(p);
        FirstFrame.setVisible(true);
        
        // Closing this frame ends the whole JVM, installer included.
        FirstFrame.addWindowListener( new WindowAdapter()
        {
        	public void windowClosing(WindowEvent e)
        	{
        	System.exit(0);
        	}
        });
       }
    
//beginning of the commands for the Post Installer
    public void finishInstall(Hashtable properties) { 
       //puts up a frame after running the actual install
    	
    	Frame LastFrame = new Frame("PostInstall Listener Frame");
        LastFrame.setSize(300,300);
        Panel p = new Panel (new BorderLayout()); //put in the commands to run the prerequisite code here, this is a dummy panel for an example
        p.add(new Label( " I am the post-Install code "), BorderLayout.NORTH);
        LastFrame.add(p);
        LastFrame.setVisible(true);
        // Placed at x 650 so it does not cover the installer window at the screen origin.
        LastFrame.setLocation(650,0); //move the frame away from the one with the install
        
        //the following code loops through the install properties and prints them 
        //out to the command line
        Set keySet = properties.keySet();
        int i = 1;
 
        for (Iterator keyIterator = keySet.iterator(); keyIterator.hasNext();) {
            String key = (String) keyIterator.next();
            String value = (String) properties.get(key);
            System.out.println( i + " " + "Key: " + key + "  " + "value: " + value);
            i++;
        }
         
        // As with the pre-install frame, closing this window exits the JVM.
        LastFrame.addWindowListener( new WindowAdapter()
        {
        	public void windowClosing(WindowEvent e)
        	{
        	System.exit(0);
        	}
        });
       }
   

}
