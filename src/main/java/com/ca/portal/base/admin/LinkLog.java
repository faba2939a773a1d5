/*
 * Writes one line per LinkData to standard output, or to the file named through setLogFileName,
 * flushing after each synchronized entry.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.object.LinkData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class LinkLog{
	
	private PrintStream log = System.out;
	
	
	public void setLogFileName(String logfilename){
		// If the file cannot be opened, the previous stream stays in use.
		File file=new File(logfilename);
		try {
			log = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void closeLog(){
		log.close();
	}

	public synchronized void addEntry(LinkData ld){		
		log.println(ld);
		log.flush();
	}
	

}
