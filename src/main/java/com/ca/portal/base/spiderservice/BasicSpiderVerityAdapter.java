package com.ca.portal.base.spiderservice;

import com.ca.portal.base.util.ProcessTerminator;
import com.ca.portal.util.Log;
import com.ca.portal.util.io.DataPump;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;

	/** A spider observer for Verity.  Verity does not support 
	 * appending to an existing collection.
	 * So we have to collect up a bunch of information about the Content
	 * and then perform a "bulk" operation on it. For this we need
	 * to create the Verity bulkload data and submit the stuff.
	 */
public class BasicSpiderVerityAdapter implements SpiderObserver {
	/**
	 * Object type value written as Obtype in every bulk entry.
	 */
	public final String OBJECT_TYPE = "-1";

	private File tempDir = null;
	private LinkedList toIndex = new LinkedList();
	private LinkedList toDelete = new LinkedList();
	private String searchEngineBinDir = "";
	private String contentServerCollection = "";
	private String searchEngineLocaleOption= "";
	private String permissions = "777";
	
	/**
	 *
	 * @param tempDir Where bulk files live
	 * @param searchEngineBinDir Location of mkvdk
	 * @param contentServerCollection The Content collection
	 * @param searchEngineLocaleOption Locale
	 * @param permissions Value written as Priv of each entry
	 */
	public BasicSpiderVerityAdapter(String tempDir, String searchEngineBinDir, 
		String contentServerCollection, String searchEngineLocaleOption,
		String permissions) {
		this.tempDir = new File(tempDir);
		this.searchEngineBinDir = searchEngineBinDir;
		this.contentServerCollection = contentServerCollection;
		this.searchEngineLocaleOption = searchEngineLocaleOption;
		this.permissions = permissions;
	}

	/**
	 * Output is read and discarded; the terminator is given a 30 second limit for the process.
	 */
	private void execute (String command,  String[] envList) throws IOException {
		// give us the result from the command in 30 seconds
		int processwaittime = 30000;
		Process proc = Runtime.getRuntime().exec(command, envList);
		ProcessTerminator.terminateProcess(proc, processwaittime);
		InputStreamReader isr = new InputStreamReader(proc.getInputStream());
		StringBuffer searchOutput = new StringBuffer();
		try {
			int read;
			while ((read =isr.read()) != -1) {
				searchOutput.append((char)read);
			}
		}catch (Exception e) {
			Log.log(e);
		}

		isr.close();
		proc.destroy();
		proc = null;
	}

	private void processBulkFile(File bulkfile) {
		String command = this.searchEngineBinDir + "mkvdk " + " -collection " 
		+ this.contentServerCollection + " " + this.searchEngineLocaleOption ;

		// Runs mkvdk once, in bulk update mode, against the collection with the whole bulk file.
		String operation = "-update";
		command += " -bulk";
		String searchFileString = bulkfile.getAbsolutePath();
		command = command + " " + operation + " " + searchFileString;

		String[] envList = { "LD_LIBRARY_PATH=" + 
				this.searchEngineBinDir, "LIBPATH=" + 
				this.searchEngineBinDir, "SHLIB_PATH=" + 
				this.searchEngineBinDir, "PATH=c:\\370\\_nti40\\bin\\"};

		try {
			execute(command, envList);	
		} catch (IOException ioe){
			Log.log(ioe);
		}
	}

	/**
	 * Finds key=value in newline separated metadata. If the key is missing, or the last line has
	 * no newline, the indexes are invalid and substring throws.
	 */
	private String getMetadataValue(String key, String metadataString) {
		if ((metadataString == null) || (key == null) || 
			(metadataString.length() < 1) || (key.length() < 1)  ) {
			return "";
		}
		int valStartsAt = 0, valEndsAt = 0;
		//
		// check if a start of file, then value starts after '='
		// else look for it after a newline
		//
		if (metadataString.startsWith(key)) {
			// A leading key takes its value from the first '=' up to the first newline.
			valStartsAt = metadataString.indexOf("=") + 1;
			valEndsAt = metadataString.indexOf("\n");
		} else {
			valStartsAt = metadataString.indexOf("\n" + key + "=") 
				+ ("\n" + key + "=").length();
			valEndsAt = metadataString.indexOf("\n", valStartsAt);
		}
		
		String value = metadataString.substring(valStartsAt, valEndsAt);
		return ((value == null) ? "" : value );
 
	}	
		
	private String getSearchString(String metadataString) {

		String realSource = getMetadataValue("original.location",
			metadataString);
		String tmpSource = getMetadataValue("temp.location", metadataString);

		try {
			long lastModified = System.currentTimeMillis();
			try {
				String lastModifiedString = getMetadataValue("last.modified", 
					metadataString);
				// A missing or unreadable last.modified is logged, and the current time is used
				// instead.
				lastModified = Long.parseLong(lastModifiedString);
			} catch (NumberFormatException nfe) { Log.log(nfe); }
			StringBuffer content = new StringBuffer();
			content.append("VdkVgwKey:");
			content.append(tmpSource.toString().replace('\\','/'));
			content.append("\nObtype:" + OBJECT_TYPE);
			content.append("\nCreateDate:");
			// CreateDate is written in seconds, not milliseconds.
			content.append("" + lastModified/1000);
			content.append("\nObName:" + realSource);
			content.append("\nFileName:" + realSource);
			content.append("\nPriv:" + this.permissions);
			content.append("\nDescription:" + "<DESC></DESC>");
			content.append("\n" + "<<EOD>>" + "\n");
			return content.toString();
		} catch (Exception e){
			Log.log(e);

			return "";
		}

	}	

	/** Implementation of SpiderObserver interface. 
	  * Cache SpiderEvent related information until the spider
	  * stops, then send everything to Verity.
	  * Or at least try to.
	*/
	public void notify(SpiderEvent event) {
		// Cache Content meta data info until end found (0: content found)
		if (event.getEventType() == SpiderEvent.SPIDER_CONTENT_EVENT) {
			// create a file from the Content
			BufferedReader is = new BufferedReader(new InputStreamReader(
				event.getContentMetaData()));
			try {
				StringWriter sw = new StringWriter();
				BufferedWriter os = new BufferedWriter(sw);
				DataPump.pump(is, os);
				toIndex.add(sw.toString());
			} catch (IOException ioe) {
				Log.log(ioe);
			}
        
		}
		// spider is sending me an end of execution event (2: stop)
		else if (event.getEventType() == SpiderEvent.SPIDER_STOP_EVENT) {
			// A stop event with nothing collected writes no bulk file.
			if (toIndex.size() < 1){
				return;
			}
			//  Lets setup a temporary bulk file NEW Content collection
			boolean bulkFileIsReady = false;
			File bulkFile = null;
			BufferedWriter bulkWriter = null;

			Iterator iterator = toIndex.iterator();
			while (iterator.hasNext()){
				String nextMetadata = (String) iterator.next();
				// get the metadata
				if (bulkFileIsReady == false){
					try {
						// A single bulk file is created for the whole batch, on the first entry.
						bulkFile = File.createTempFile("bulk", ".acs", this.tempDir);
						bulkWriter = new BufferedWriter(
							new FileWriter(bulkFile));
						bulkFileIsReady = true;
					}catch (IOException fio){
						Log.log(fio);
						// Delete the entry that we could not write a bulk file for
						toIndex.remove(nextMetadata);
						break;
					}
				}
				// Now we need to create another metadata reponse
				// that we can use to create the verity bulkload data
				String newBulkfileContents = getSearchString(nextMetadata);
				try {
					bulkWriter.write(newBulkfileContents);
				} catch (IOException ioe) {
					Log.log(ioe);
				}

				// Delete nextMetadata for now,
				// really, it could be used to ReIndex the Contents
				// Add it to the toDelete linked list
				toDelete.add(nextMetadata);			
			}						
			try {
				bulkWriter.close();
			} catch (Exception e) {
				Log.log(e);
			}

			// Send information to Verity
			if (bulkFile != null) {
				processBulkFile(bulkFile);
			}

			// Remove the indexed entries, then clear the toDelete list
			iterator = toDelete.iterator();
			while (iterator.hasNext()){
				Object next = iterator.next();
				toIndex.remove(next);
			}

			toDelete.clear();
        			
		}

	}
	
}
