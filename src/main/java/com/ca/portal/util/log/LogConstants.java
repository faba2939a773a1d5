/*
 * Shared integer codes for logging: severity thresholds 0 to 4 that a listener can hold as its
 * minimum, and event type codes 0 to 10 carried by a LogEvent, with TYPE_NAMES giving each type
 * code's label by index.
 */
package com.ca.portal.util.log;

/**
	administrative constants
 */
public interface LogConstants {
	public static final int ALL_MESSAGES = 0;//Default level
	public static final int ERRORS_AND_STATUS = 1 ;
	public static final int WARNINGS = 2 ;
	public static final int ERRORS = 3 ;
	public static final int FATAL_ONLY = 4 ;

	public static final int DEBUG      = 0;
	public static final int STATUS     = 1;
	/**
	 * INFO shares code 1 with STATUS, so TYPE_NAMES[INFO] yields "STATUS".
	 */
	public static final int INFO       = 1;  //Same as STATUS
	public static final int LOGIN      = 2;
	public static final int LOGOUT     = 3;
	public static final int READ       = 4;
	public static final int WRITE      = 5;
	public static final int WARNING    = 6;
	public static final int EXCEPTION  = 7; //low-level exception
	public static final int ERROR      = 8; //application-level error
	public static final int FATAL      = 9; //application should die
	public static final int OTHER      = 10; //other errors
	/**
	 * Indexed by type code, so TYPE_NAMES[ERROR] is TYPE_NAMES[8], "ERROR"; a code outside 0 to 10
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[] TYPE_NAMES = { "DEBUG", "STATUS", "LOGIN",
							"LOGOUT", "READ", "WRITE", 
							"WARNING", "EXCEPTION", "ERROR",
							"FATAL", "OTHER" };
}
