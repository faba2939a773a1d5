package com.ca.portal.base;

/**
 * This interface holds the debug bit interpretations.  Each bit represents
 * an area that can be compared to the Local variable debug.
 *
 * Portal MOD class keeps track of debugging bits on this scale
 *
 * 1:  Properties module
 * 2:  Internationalization module
 * 4:  RMI
 * 8:  Database module
 * 16: Templates
 * 32: Announce module
 * 64: Servers
 * 128: Publishers
 * 256: Email
 *
 * Used in conjunction with MOD_* variables
 */
public interface DefaultPortalConstants {

	//
	///////////////////
	// DEBUGGING BITS
	// Descriptions of things we can debug
	///////////////////
	//
	public static final String  CONTENT_TAG = "<!-- BEGIN CONTENT -->";

	/** version number of portal release */
	public static final float version = (float)2.0;

    /**
     * Each BIT_* value is a distinct single bit, so several can be ORed into one mask.
     */
    public static final int BIT_PROPERTIES     = 0x0001;
    public static final int BIT_I18N           = 0x0002;
    public static final int BIT_RMI            = 0x0004;
    public static final int BIT_DATABASE       = 0x0008;
    public static final int BIT_TEMPLATE       = 0x0010;
    public static final int BIT_ANNOUNCE       = 0x0020;
    public static final int BIT_SERVERS        = 0x0040;
    public static final int BIT_PUBLISHERS     = 0x0080;
    public static final int BIT_EMAIL          = 0x0100;
    public static final int BIT_CONTENT_HANDLER= 0x0200;
    public static final int BIT_NEWSCOMPONENTS = 0x0400;
	public static final int BIT_GROUPTREE      = 0x0800;
	public static final int BIT_INSTALL        = 0x1000;
	/**
	 * Sets the low 16 bits, which covers every BIT_* flag.
	 */
	public static final int BIT_ALL		   = 0xFFFF;


    //
	// MODULE SPECIFIC BITS
	//
	public static final int numModules = 16;
	
	/**
	 * MOD_* bit n (value 1<<n) is described by moduleDescriptions[n]. Example: MOD_API = 0x0400 =
	 * 1<<10, and entry 10 is "XML API". numModules is 16, so adding a module needs a new bit and a
	 * description at the same position.
	 */
	public static final int MOD_PUT     = 0x0001;
	public static final int MOD_SERVE   = 0x0002;
	public static final int MOD_NEWS    = 0x0004; 
	public static final int MOD_ADMIN   = 0x0008;
	public static final int MOD_SEARCH  = 0x0010;
	public static final int MOD_PROP    = 0x0020;
	public static final int MOD_CHANNEL = 0x0040;
	public static final int MOD_MESSENGER = 0x0080;
	public static final int MOD_PROFILE = 0x0100;
	public static final int MOD_TEMPLATE= 0x0200;
	public static final int MOD_API     = 0x0400;
	public static final int MOD_DB      = 0x0800;
	public static final int MOD_SCHEDULER  = 0x1000;
	public static final int MOD_RMI     = 0x2000;
	public static final int MOD_TASK	= 0x4000;
	public static final int MOD_CONTENT_HANDLER = 0x8000;

	//
	///////////////////
	// MODULE STRINGS
	///////////////////
	//
    public static final String moduleDescriptions[] = { "Document Publish",
		                                              "Content Served",
													  "Newspage Generation",
													  "Portal Administrator",
                                                      "Search Engine",
													  "Properties",
													  "Channels",
													  "Messengers",
													  "Profiles",
													  "Templates",
													  "XML API",
													  "Database",
	                                                  "Scheduler",
                                                 	  "RMI",
													  "Tasks",
													  "Content Handlers" };

	public static final boolean DEVEL = false;
}
