/*
 * Runs scheduled jobs from the store kept by JobScheduler. run loops forever, and whenever a job
 * file and a spider service exist, runJobs reloads the job array and asks findJob for the next due
 * job. It then saves the store and starts either a spider crawl or an external command, repeating
 * until nothing is due. Each job keeps a last-run time in DATE_PATTERN form and a schedule: hours,
 * a count followed by d or w, "now", or 0 and -1, which findJob never runs. All methods share the
 * lazily loaded jobItems array, so the index-based calls depend on its current order.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.properties.Job;
import com.ca.portal.base.properties.JobScheduler;
import com.ca.portal.base.search.SpiderManager;
import com.ca.portal.base.search.SpiderService;
import com.ca.portal.util.Log;
import com.ca.portal.util.io.DataPump;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class JobManager implements Runnable {
    private Job[] jobItems = null;
    private static HashMap map;
    public static final String JOB_TYPE_SPIDER = "spider";
	private static final int UNASSIGNED = -1;
    private int sleepFor = UNASSIGNED;
    public static final String DATE_PATTERN = "yyyy:M:d:HH:mm";
    /**
     * Created eagerly; the private constructor makes this the only instance.
     */
    private static JobManager instance = new JobManager();

    public static JobManager getInstance() {
        return instance;
    }

    private JobManager() {
        try {
        	// A missing or non-numeric stored value falls back to 60 seconds, and setSleepSeconds
        	// writes whichever value is chosen back to the store.
        	String sleepSeconds = JobScheduler.getInstance().get("job.sleep.seconds");
            setSleepSeconds(Integer.parseInt(sleepSeconds));
        } catch (Exception e) {
            setSleepSeconds(60*1);
        }
    }

    /**
     * Loads the jobs on first use; an index outside the array gives null instead of an exception.
     */
    public Job getJob(int jobNum) throws IOException {
    	Job result = null;
        if (jobItems == null) {
            jobItems = JobScheduler.getInstance().getJobs();
        }
        try {
            result = jobItems[jobNum];
        } catch (Exception ignore) {    			
        }
        return result;
    }
    
    /**
     * Returns the index of the first job whose name matches ignoring case, or -1 when none does.
     */
    public int getJobIdxFromName(String jobName) throws FileNotFoundException, IOException {
    	if(jobItems == null){
    		jobItems = JobScheduler.getInstance().getJobs();
    	}
    	
    	for (int i = 0; i < jobItems.length; i++) {
    		String tryMatching = jobItems[i].getName();
			
    		if (tryMatching.equalsIgnoreCase(jobName)) {
    			return i;
            }
    	}
    	// not found
    	return -1;
    }

    public int getJobCount() throws FileNotFoundException, IOException {
        if (jobItems == null) {
            jobItems = JobScheduler.getInstance().getJobs();
        }
        return jobItems.length;
    }

    public File getJobFile(){
        return JobScheduler.getInstance().getJobFile();
    }
    
    public int getSleepSeconds(){
    	// Reads the stored value only while the field is unassigned, using 60 when that value
    	// cannot be parsed.
    	if (sleepFor == UNASSIGNED) {
    		try {
    			String value = JobScheduler.getInstance().get("job.sleep.seconds");
    			sleepFor = Integer.parseInt(value);
    			
    		}catch (Exception e) {
    			//the job properties file will only be read once until the sleep property is changed
    			sleepFor = 60;
    		}
    	}
     return sleepFor;   
    }
    
    /**
     * The run loop reads sleepFor before each sleep, so a change takes effect after the current
     * sleep ends; the value is also stored under job.sleep.seconds.
     */
    public void setSleepSeconds(int sleepTime){
    	sleepFor = sleepTime;
        JobScheduler.getInstance().set("job.sleep.seconds", String.valueOf(sleepTime), true);
   }
    
    /**
     * Calls Job.copy on each adjacent pair from idx to the end, removes the last stored job, and
     * reloads the array so that indices match the store again.
     */
    public void deleteJob(int idx) throws IOException{
    	for (int current = idx; current < jobItems.length - 1; current++) {
    		Job.copy(jobItems[current+1],jobItems[current]);
        }
    	jobItems[jobItems.length -1].remove();
    	jobItems = JobScheduler.getInstance().getJobs();
    }

	/**
	 * Creates a spider job when idx is negative, otherwise overwrites the job at idx, then saves
	 * it; the result is always true.
	 */
	public boolean updateSpiderJob(int idx, String jobName, String schedule,
			String url, int depth, int startHour, int startMin) throws FileNotFoundException, IOException {
        String key = "";
        String value = "";
        String lastRun = "";
        Job j = null;
        int scheduleInt = 0;
        try {
        	// A schedule such as 2d fails to parse and counts as 0 hours here, so only plain hour
        	// counts move the stored last-run time back.
        	scheduleInt = Integer.parseInt(schedule);
        }
        catch (java.lang.NumberFormatException nfe) {
        	scheduleInt = 0;
        }

        Calendar lastRunCal = new GregorianCalendar();
        lastRunCal.set(Calendar.HOUR_OF_DAY, startHour);
        lastRunCal.set(Calendar.MINUTE, startMin);
        Calendar desiredTime = new GregorianCalendar();
        desiredTime.set(Calendar.HOUR_OF_DAY, startHour);
        desiredTime.set(Calendar.MINUTE, startMin);
        Calendar currentTime = new GregorianCalendar();
        // Back-dates the last run by one interval, so that last run plus schedule lands on the
        // start time. Example: schedule 24, start 02:00, now 10:00. Today 02:00 minus 24 h is
        // yesterday 02:00, the check below adds a day back to reach today 02:00, and findJob first
        // fires the job at tomorrow 02:00.
        long time = lastRunCal.getTime().getTime();
        time = time - (scheduleInt * 60 * 60 * 1000);
        if (currentTime.after(desiredTime)) {
        	// we should wait until tomorrow rather than doing this job now
        	time = time + (1000 * 60 * 60 * 24);
        }
        lastRunCal.setTime(new Date(time));
        
        if(idx < 0) {
        	//this case will add a new job to the end of the lists 
        	idx = jobItems.length;
            j = new Job(idx);
        }
        else {
  	  	  j = jobItems[idx];
        }
        	
        j.setName(jobName);

        lastRun = getFormattedDate(lastRunCal.getTime());

        j.setLastRun(lastRun); 
        j.setStartTime( startHour + ":" + startMin);
        // A negative schedule is stored as now; findJob runs it on its next pass and then sets it
        // to -1.
        if (scheduleInt < 0) {
        	// this means "run now"
        	schedule = "now";
        }
        j.setSchedule(schedule);
        j.setType(JOB_TYPE_SPIDER);
        j.setNumLinks(depth);
     	j.setURL(url);
        // Spider jobs carry no command line; runJobs picks the action by type instead.
        j.setCommandLine("");
        j.save();
		return true;
	}

    /**
     * Never returns. An exception in a pass is logged, and the loop still sleeps and tries again.
     */
    public void run() {
        while (true) {
            try {
                if (getJobFile() != null && SpiderManager.getSpiderService() != null) {
                    runJobs();
                }
                Thread.sleep(1000 * sleepFor);
            } catch (Exception e) {
                Log.log(e);
            }
        }
    }
    
    /**
     * On failure the previous array is kept and the error is logged.
     */
    public void readFile(){
        try{
            jobItems = JobScheduler.getInstance().getJobs();
        } catch (Exception e) {
            Log.log(e);            
        }
    }
    
    /**
     * Gives Date.toString of the next run, or - for schedules 0, -1 and now. A job with no last
     * run is measured from the current time.
     */
    public String getJobNextRunDate(int jobNum){
        String schedule = "";
        String lastDate = jobItems[jobNum].getLastRun();
        
        // if there isn't a "last run" date, we should set "last run" date to current date
        if (lastDate == null || lastDate.length() == 0) {
        	lastDate = getFormattedDate(new Date());
        }

        schedule = jobItems[jobNum].getSchedule();
        // now must be excluded before getNextRun, because its w would be taken as a week suffix
        // and the prefix would fail to parse.
        if (!(schedule.equals("0") || schedule.equals("-1") || schedule.equalsIgnoreCase("now"))) {
            Date nextRun = getNextRun(getDateFromFormattedString(lastDate), schedule);
            return nextRun.toString();
        }

        return "-";
    }

    /**
     * Same calculation as getJobNextRunDate, but returns null where that method returns -.
     */
    public Date getJobNextRunDateObject(int jobNum){
        Date nextRun = null;
        String schedule = "";
        String lastDate = jobItems[jobNum].getLastRun();
        
        // if there isn't a "last run" date, we should set "last run" date to current date
        if (lastDate == null || lastDate.length() == 0) {
        	lastDate = getFormattedDate(new Date());
        }

        schedule = jobItems[jobNum].getSchedule();
        if (!(schedule.equals("0") || schedule.equals("-1") || schedule.equalsIgnoreCase("now"))) {
            nextRun = getNextRun(getDateFromFormattedString(lastDate), schedule);
            return nextRun;
        }

        return nextRun;
    }
    
    /**
     * Persists the whole scheduler store, logging instead of throwing on failure.
     */
    private void writeFile(File outFile){
        try {
            JobScheduler.getInstance().save();
        } catch (Exception e){
            Log.log(e);
        }
    }
    
    /**
     * Returns the index of the first job that is due, or -1. The job's new last-run time is saved
     * before returning, so the runJobs loop does not pick up that same run again.
     */
    private int findJob(){
        int i = 0;
        String jobName = "";
        String value = "";
        int jobCnt = jobItems.length;
        
        if(jobCnt == 0){
        	return -1;
        }

        for(i = 0; i < jobCnt; i++){
            jobName = jobItems[i].getName(); 
            value = jobItems[i].getLastRun();
            
            //if there isn't a "last run" date, we should set "last run" date to current date
            Date lastRun;
            if (value == null || (value.length() == 0)) {
            	lastRun = new Date();
            }
            else {
	            lastRun = getDateFromFormattedString(value);
            }

            String schedule = jobItems[i].getSchedule();
            if (schedule.equals("0") || schedule.equals("-1")) {
            	continue;
            }
            // An empty schedule is treated as hourly.
            if(schedule == null || schedule.length() == 0)
            	schedule = "1";
            
            Date nextRun;
            
            if(schedule.equalsIgnoreCase("now")){
            	// Placed one minute in the past, so the due check below always passes for now.
            	nextRun = incrementDatePart(new Date(), Calendar.MINUTE, -1);
            }
            else {
            	nextRun = getNextRun(lastRun, schedule);
            	// A schedule without a positive interval never becomes due.
            	if (!nextRun.after(lastRun)) {
            		continue;
            	}
            }
            
            Date now = new Date();
            if(now.after(nextRun)){
                // now update the last run date - the nexRun date (monitor will always update from the last)
            	lastRun = updateLastRun(nextRun);
                // Example: a daily job due yesterday at 02:00 and found at 10:00 today is stamped
                // today 02:00, so its next run is tomorrow 02:00.
                jobItems[i].setLastRun(getFormattedDate(lastRun));
                
                if(schedule.equalsIgnoreCase("now"))
                	jobItems[i].setSchedule("-1");
                
                try{                	
                    jobItems[i].save();
                }catch(Exception e){
                	Log.log(e);
                }
                return i;
            }
        }
            
        return -1;
    }
    
    /**
     * Keeps the hour and minute of the given time but moves it to today; for example, 14:30 two
     * days ago becomes 14:30 today.
     */
    private Date updateLastRun(Date lastRun){
        // take the current date and set its hour (24 hour format) and minute from the given date
   	    Calendar lrCal = Calendar.getInstance();
    	lrCal.setTime(lastRun);
    	Calendar nowCal = Calendar.getInstance();
    	nowCal.set(Calendar.HOUR_OF_DAY, lrCal.get(Calendar.HOUR_OF_DAY));
    	nowCal.set(Calendar.MINUTE, lrCal.get(Calendar.MINUTE));
    	return nowCal.getTime();
    }
    
    /**
     * Replaces the hour and minute of a DATE_PATTERN string and keeps its date.
     */
    private String updateHourMinute(String date, int hour, int minute){
        Date d = getDateFromFormattedString(date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        d = cal.getTime();
        
        return getFormattedDate(d);
    }
        
    /**
     * Reads the schedule as N followed by d (days), N followed by w (weeks), or a bare N (hours),
     * and adds N of that unit: 2d adds two days, 3 adds three hours. An unparseable count leaves N
     * at 0, so the result equals lastRun.
     */
    private Date getNextRun(Date lastRun, String schedule){ 
        Date nextRun;
        int interval = 0;
        boolean days = false;
        boolean weeks = false;
        int pos;
        
        pos = schedule.toLowerCase().indexOf("d");
        if(pos != -1){
            days = true;
            try{
                interval = Integer.parseInt(schedule.substring(0, pos).trim());
            }catch(Exception e){
            	Log.log(e);
            }
        }
        
        pos = schedule.toLowerCase().indexOf("w");
        if(pos != -1){
            weeks = true;
            interval = Integer.parseInt(schedule.substring(0, pos).trim());
        }
        
        // A bare number such as 6 reaches here with interval 0 and is read as hours.
        if(interval == 0){ 
            try{
            	interval = Integer.parseInt(schedule);
            }catch(Exception e){
            	interval = 0;            	
            }            	            	
        }
        
        if(days){
            nextRun = incrementDatePart(lastRun, Calendar.DAY_OF_YEAR, interval);
        }else if(weeks){
            nextRun = incrementDatePart(lastRun, Calendar.WEEK_OF_YEAR, interval);
        }else{
            nextRun = incrementDatePart(lastRun, Calendar.HOUR_OF_DAY, interval);
        }
        
        return nextRun;
    }
    
    private Date getDateFromFormattedString(String dateString){
        SimpleDateFormat formatter;
        ParsePosition pos;
        Date date;

        formatter  = new SimpleDateFormat (DATE_PATTERN);
        pos = new ParsePosition(0);

        // With a ParsePosition, SimpleDateFormat.parse returns null instead of throwing when the
        // text does not match.
        date = formatter.parse(dateString, pos);

        return date;
    }

    private String getFormattedDate(Date inDate){
        SimpleDateFormat formatter;

        formatter  = new SimpleDateFormat (DATE_PATTERN);

        // Minutes are the finest unit stored, so seconds and milliseconds are dropped.
        return formatter.format(inDate);
    }
    
    private Date incrementDatePart(Date inDate, int calendarField, int incrementAmt){
        Date outDate = null;
        Calendar cal = Calendar.getInstance();
        
        cal.setTime(inDate);
        cal.add(calendarField, incrementAmt);
        outDate = cal.getTime();
        
        return outDate;
    }

    private void runJob(int jobIdx){
        String cmdLine = jobItems[jobIdx].getCommandLine();
        try{
            // Reads the child's output and error streams through DataPump before waiting for it to
            // exit; any failure is logged.
            Process proc = Runtime.getRuntime().exec(cmdLine);
            DataPump.drain(proc.getInputStream());
            DataPump.drain(proc.getErrorStream());
            proc.waitFor();
        }catch(Exception e){
        	Log.log(e);
        }
    }
    
    private void runSpiderJob(int jobIdx){
    	SpiderService spider = SpiderManager.getSpiderService();
    	String numLinks = jobItems[jobIdx].getNumLinks();
    	String url = jobItems[jobIdx].getURL();
    	// Crawls the job's URL with its stored link count through the current spider service.
    	spider.doSpider(url, numLinks);
    }

    
    private void runJobs(){
        int jobIdx = 0;
        
        // Reloads the jobs so that edits made to the store since the last pass are seen.
        readFile();
        
        while(true){
            jobIdx = findJob();
            if(jobIdx == -1){
                break;
            }
            // Saves the store before the job starts, so the updated last run is kept even if the
            // job fails or runs long.
            writeFile( getJobFile() );

            if (jobItems[jobIdx].getType().equalsIgnoreCase(JOB_TYPE_SPIDER)) {
            	runSpiderJob(jobIdx);
            }
            else {
            	runJob(jobIdx);
            }
        }
    }
    
}
