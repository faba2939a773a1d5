/*
 * Represents one scheduled job stored as a group of numbered keys in the shared JobScheduler
 * properties, where job n uses keys such as job.id.n and job.url.n. load copies those keys into
 * fields, the setters change the fields, save writes all eight back and saves the file, and remove
 * deletes them. copy moves one job's values into another slot and saves it. The getters turn null
 * fields into fixed defaults, and the schedule is kept as either now or an integer, with 24 as the
 * fallback.
 */
package com.ca.portal.base.properties;

import com.ca.portal.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Job {

	private String keyId = null;
	private String keyURL = null;
	private String keyNumLinks = null;
	private String keySchedule = null;
	private String keyType = null;
	private String keyLastRun = null;
	private String keyCmdLine = null;
	private String keyStartTime = null; 

	private String commandLine = "";
	private String lastRun = "";
	private String jobType = "";
	private String schedule = "";
	private String numLinks = "";
	private String jobURL = "";
	private String name = "";
	private String startTime = ""; 

	@SuppressWarnings("unused")
	private Job() {
	}

	/**
	 * Builds the eight keys once from the job number; for job 3 the id key is job.id.3. The fields
	 * keep their defaults until load is called.
	 */
	public Job(int jobnumber) {
		this.keyId = JobScheduler.KEY_ID + "." + jobnumber;
		this.keyURL = JobScheduler.KEY_URL + "." + jobnumber;
		this.keyNumLinks = JobScheduler.KEY_NUM_LINKS + "." + jobnumber;
		this.keySchedule = JobScheduler.KEY_SCHEDULE + "." + jobnumber;
		this.keyType = JobScheduler.KEY_TYPE + "." + jobnumber;
		this.keyLastRun = JobScheduler.KEY_LAST_RUN + "." + jobnumber;
		this.keyCmdLine = JobScheduler.KEY_CMD_LINE + "." + jobnumber;
		this.keyStartTime = JobScheduler.KEY_START_TIME + "." + jobnumber; 
	}

	/**
	 * The target is saved at once, so its keys in the shared file are replaced; a save failure is
	 * logged and not thrown.
	 */
	public static void copy(Job source, Job target) {
		target.setCommandLine(source.getCommandLine());
		target.setLastRun(source.getLastRun());
		target.setName(source.getName());
		// A non-numeric link count falls back to 1, while a missing one reads as 0 through
		// getNumLinks and is copied as 0.
		int numLinks = 1;
		try {
			numLinks = Integer.parseInt(source.getNumLinks());
		} catch (Exception e) {}
		target.setNumLinks(numLinks);
		target.setSchedule(source.getSchedule());
		target.setType(source.getType());

		target.setURL(source.getURL()); 
		target.setStartTime(source.getStartTime());
		try {
			target.save();
		} catch (IOException e) {
			Log.log(e);
		}
	}

	/**
	 * Reads from the properties JobScheduler currently holds without reloading them; getJobs
	 * forces a reload before it calls this.
	 */
	public void load() {
		JobScheduler jobScheduler = JobScheduler.getInstance();
		this.name = jobScheduler.get(this.keyId);
		this.jobURL = jobScheduler.get(this.keyURL);
		this.numLinks = jobScheduler.get(this.keyNumLinks);
		this.schedule = jobScheduler.get(this.keySchedule);
		this.jobType = jobScheduler.get(this.keyType);
		this.lastRun = jobScheduler.get(this.keyLastRun);
		this.commandLine = jobScheduler.get(this.keyCmdLine);
		this.startTime = jobScheduler.get(this.keyStartTime); 
	}

	/**
	 * Each key is set with the force flag true, and the file is written once after all eight are
	 * set.
	 */
	public void save() throws FileNotFoundException, IOException {
		JobScheduler jobScheduler = JobScheduler.getInstance();
		jobScheduler.set(this.keyId, this.name, true);
		jobScheduler.set(this.keyURL, this.jobURL, true);
		jobScheduler.set(this.keyNumLinks, this.numLinks, true);
		jobScheduler.set(this.keySchedule, this.schedule, true);
		jobScheduler.set(this.keyType, this.jobType, true);
		jobScheduler.set(this.keyLastRun, this.lastRun, true);
		jobScheduler.set(this.keyCmdLine, this.commandLine, true);
		jobScheduler.set(this.keyStartTime, this.startTime, true);
		jobScheduler.save();
	}

	public void remove() throws FileNotFoundException, IOException {
		JobScheduler jobScheduler = JobScheduler.getInstance();
		jobScheduler.remove(this.keyId);
		jobScheduler.remove(this.keyURL);
		jobScheduler.remove(this.keyNumLinks);
		jobScheduler.remove(this.keySchedule);
		jobScheduler.remove(this.keyType);
		jobScheduler.remove(this.keyLastRun);
		jobScheduler.remove(this.keyCmdLine);
		jobScheduler.remove(this.keyStartTime);
		jobScheduler.save();
	}

	public String getName() {
		return this.name == null ? "" : this.name;
	}
	
	public String getURL() {
		return this.jobURL == null ? "" : this.jobURL;
	}

	public String getNumLinks() {
		return this.numLinks == null ? "0" : this.numLinks;
	}
	
	public String getStartTime() {
		return this.startTime == null ? "0:0" : this.startTime; 
	}
	
	/**
	 * An unparseable or null schedule reads as 24: abc gives 24 and 12 stays 12. now in any case
	 * is returned in lowercase.
	 */
	public String getSchedule() {
		if ("now".equalsIgnoreCase(this.schedule)) {
			return "now";
		}

		int checkFormat = 24;

		try {
			checkFormat = Integer.parseInt(this.schedule);
		} catch (NumberFormatException n) {}

		return String.valueOf(checkFormat);
	}

	public String getType() {
		return this.jobType == null ? "" : this.jobType;
	}

	public String getLastRun() {
		return this.lastRun == null ? "" : this.lastRun;
	}

	public String getCommandLine() {
		return this.commandLine == null ? "" : this.commandLine;
	}

	public void setName(String jobName) {
		this.name = jobName;
	}

	public void setURL(String jobURL) {
		this.jobURL = jobURL;
	}

	public void setNumLinks(int numLinks) {
		this.numLinks = String.valueOf(numLinks);
	}

	/**
	 * Normalises on the way in as getSchedule does, except that now keeps the caller's case, so
	 * NOW is stored as NOW but read back as now; a value such as 7.5 is stored as 24.
	 */
	public void setSchedule(String schedule) {
		if ("now".equalsIgnoreCase(schedule)) {
			this.schedule = schedule;
		} else {
			int checkFormat = 24;
			
			try {
				checkFormat = Integer.parseInt(schedule);
			} catch (NumberFormatException n) {}

			this.schedule = String.valueOf(checkFormat);
		}
	}

	public void setType(String jobType) {
		this.jobType = jobType;
	}

	public void setLastRun(String lastRun) {
		this.lastRun = lastRun;
	}

	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	} 
	
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
}
