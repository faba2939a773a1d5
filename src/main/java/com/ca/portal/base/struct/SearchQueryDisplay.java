/*
 * Holds one search hit for display: summary, link, score, title, date, option link, image paths, a
 * show-item string and an object key and type, each set and read through plain accessors. String
 * fields start as empty strings and the object key and type as -1, so unset values read as those
 * defaults rather than null; date has no default and score starts at 0. It also supplies a name
 * and a date for the NameComparable and DateComparable sorting interfaces.
 */
package com.ca.portal.base.struct;

import com.ca.portal.util.sort.DateComparable;
import com.ca.portal.util.sort.NameComparable;

import java.util.Date;

public class SearchQueryDisplay implements NameComparable, DateComparable {
	private String summary = "";
	private String docHREF = "";
	private int score;
	private String docTitle = "";
	private java.util.Date date;
	private String optionURL = "";
	private String docImagePath = "";
	private String optionImagePath = "";
	private String showItem = "";
	private String docImagePathAlt = "";
	private long 	objectKey = -1;
	private long  	objectType = -1;	

	public void setDocImagePathAlt(String DocImagePathAlt) {
		this.docImagePathAlt = DocImagePathAlt;
	}

	public void setSummary(String Summary) {
		this.summary = Summary;
	}

	public void setDocHREF(String DocHREF) {
		this.docHREF = DocHREF;
	}

	public void setScore(int Score) {
		this.score = Score;
	}

	public void setDocTitle(String DocTitle) {
		this.docTitle = DocTitle;
	}

	public void setDate(Date Date) {
		this.date = Date;
	}

	public void setOptionURL(String OptionURL) {
		this.optionURL = OptionURL;
	}

	public void setDocImagePath(String DocImagePath) {
		this.docImagePath = DocImagePath;
	}

	public void setOptionImagePath(String OptionImagePath) {
		this.optionImagePath = OptionImagePath;
	}

	public void setShowItem(String ShowItem) {
		this.showItem = ShowItem;
	}

	public void setObjectKey(long DocKey) {
		this.objectKey = DocKey;
	}
	
	public void setObjectType(long DocType) {
		this.objectType = DocType;
	}	

	public String getSummary() {
		return this.summary;
	}

	public String getDocHREF() {
		return this.docHREF;
	}

	public int getScore() {
		return this.score;
	}

	public String getDocTitle() {
		return this.docTitle;
	}

	public Date getDate() {
		return this.date;
	}

	public String getDocImagePathAlt() {
		return this.docImagePathAlt;
	}

	public String getOptionURL() {
		return this.optionURL;
	}

	public String getDocImagePath() {
		return this.docImagePath;
	}

	public String getOptionImagePath() {
		return this.optionImagePath;
	}

	public String getShowItem() {
		return this.showItem;
	}

	public long getObjectKey() {
		return this.objectKey ;
	}
	
	public long getObjectType() {
		return this.objectType;
	}
	
	/**
	 * Name-based sorting uses the document title, so hits order by title rather than by summary or
	 * link.
	 */
	public String getComparableName() {return this.docTitle;}
	/**
	 * Returns the date in milliseconds; setDate must have been called with a non-null date first,
	 * because the field is dereferenced directly.
	 */
	public long getComparableDate() {return this.date.getTime();}

}
