/*
 * Loads jobscheduler.properties from the portal.prop.dir directory into one eagerly created
 * instance. Job objects read and write it through numbered keys, and it builds the list of stored
 * jobs from them. getJobs rereads the file and then collects Job 0, 1, 2 and so on until one has
 * no name.
 */
package com.ca.portal.base.properties;

import com.ca.portal.resources.util.PropFile;
import com.ca.portal.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class JobScheduler extends PropFile {

	// Properties
	public final static String JOB_SLEEP = "job.sleep.seconds";

	// Property Prefixes
	public final static String KEY_ID = "job.id";
	public final static String KEY_SCHEDULE = "job.schedule";
	public final static String KEY_TYPE = "job.type";
	public final static String KEY_LAST_RUN = "job.last.run";
	public final static String KEY_CMD_LINE = "job.command.line";
	public final static String KEY_NUM_LINKS = "job.link.number";
	public final static String KEY_URL = "job.url";
	public final static String KEY_START_TIME = "job.start.time"; 

	public final static int SLEEP_DEFAULT = 60;

	private static File jobFile = null;
	
	/**
	 * Declared before instance so that it already holds the path when the static initializer runs
	 * the constructor; swapping the two would pass null to the superclass.
	 */
	private final static String propFile = System.getProperty("portal.prop.dir") + "jobscheduler.properties";
	private static JobScheduler instance = new JobScheduler();

	private JobScheduler() {
		super(propFile);
		try {
			this.load();
		} catch(Exception e) {
			Log.log(e);
		}

		jobFile = new File(propFile);
	}
	
	public File getJobFile() {
		return jobFile;
	}	

	public Job[] getJobs() throws FileNotFoundException, IOException {
		this.forceLoad();
		int jobcount = 0;
		ArrayList jobs = new ArrayList();
		Job j = null;
		do {
			try {
				j = new Job(jobcount);
				j.load();
			} catch (Exception e) {
				break;
			}

			// A gap ends the list: with job.id.0 and job.id.2 present but no job.id.1, only job 0
			// is returned.
			if (j.getName() == null || j.getName().length() < 1) break;
			jobs.add(j);
			jobcount++;

		} while (true);

		Job[] result = new Job[jobs.size()];

		return (Job[])jobs.toArray(result);
	}

	public static JobScheduler getInstance() {
		return instance;
	}
}
