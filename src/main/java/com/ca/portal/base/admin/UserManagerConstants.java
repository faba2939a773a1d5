/*
 * Gathers the user manager's string constants as public static final fields, so code that uses one
 * key refers to a single field and not to repeated literals. Most values equal their field names,
 * but some do not. Anything that matches on the text itself must use the value, not the field
 * name.
 */
package com.ca.portal.base.admin;

/**
 * Constant definitions used by the user manager.
 */

public class UserManagerConstants {
	/**
	 * Strings are compared by content, so a constant here and any other constant with the same
	 * text name the same key.
	 */
	public static final String USER_ADMIN = "USER_ADMIN";
	public static final String CURRENT_USER = "CURRENT_USER";
	public static final String MESSAGE = "MESSAGE";

	/**
	 * The values differ from the field names: GROUPSAVAIL is "AVAIL" and GROUPSCHOSEN is "CHOSEN".
	 */
	public static final String GROUPSAVAIL = "AVAIL";
	public static final String GROUPSCHOSEN = "CHOSEN";
	public static final String HIDDENCHOSEN = "HIDDENCHOSEN";
	public static final String REMOVEBTN = "REMOVEBTN";
	public static final String SAVEBTN = "SAVEBTN";
	public static final String HIDDENGROUPNAMES = "HIDDENGROUPNAMES";


	public static final String HOMEFOLDER = "HOMEFOLDER";
	public static final String INMESSENGERS = "INMESSENGERS";
	public static final String INLIBRARY = "INLIBRARY";
	public static final String INCHANNELS = "INCHANNELS";

	/**
	 * Profile field keys; from here through LASTNAME, each value equals its field name.
	 */
	public static final String USERNAME = "USERNAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String PASSWORD_CONFIRM = "PASSWORD_CONFIRM";
	public static final String HOMEPHONE = "HOMEPHONE";
	public static final String CELLPHONE = "CELLPHONE";
	public static final String BUSPHONE = "BUSPHONE";
	public static final String EMAIL = "EMAIL";
	public static final String PAGER = "PAGER";
	public static final String FAX = "FAX";
	public static final String ADDRESS1 = "ADDRESS1";
	public static final String ADDRESS2 = "ADDRESS2";
	public static final String COMPANY = "COMPANY";
	public static final String CITY = "CITY";
	public static final String TITLE = "TITLE";
	public static final String STATE = "STATE";
	public static final String ZIP = "ZIP";
	public static final String COUNTRY = "COUNTRY";
	public static final String FIRSTNAME = "FIRSTNAME";
	public static final String LASTNAME = "LASTNAME";
	public static final String NEWSWINDOW = "NEWSWINDOW";
	public static final String ISGUEST = "ISGUEST";
	/**
	 * NO and YES form a pair of plain text values, such as for ISGUEST just above.
	 */
	public static final String NO = "NO";
	public static final String YES = "YES";
	
	public static final String DEFAULTGRP = "DEFAULTGRP";
	
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String ACCOUNT_STATUS = "ACCOUNT_STATUS"; 

	/**
	 * The values drop the underscore: HIDDEN_USERNAME is "HIDDENUSERNAME" and HIDDEN_OBJECTKEY is
	 * "HIDDENOBJECTKEY".
	 */
	public static final String HIDDEN_USERNAME = "HIDDENUSERNAME";
	public static final String HIDDEN_OBJECTKEY = "HIDDENOBJECTKEY";
	public static final String HIDDENROLES = "HIDDENROLES"; 
	/**
	 * The field is ROLECHOICE, but the text is "ROLE".
	 */
	public static final String ROLECHOICE = "ROLE";


	//User Group Copy attributes
	public static final String DUPLICATE_A_USER = "DUPLICATE_A_USER";


	/**
	 * ENABLED and DISABLED are a matched pair of states, as are DENIED and GRANTED below.
	 */
	public static final String ENABLED = "ENABLED";
	public static final String DISABLED = "DISABLED";

	public static final String DENIED = "DENIED";
	public static final String GRANTED = "GRANTED";

	/**
	 * These four list keys share the "_LIST" suffix in both field name and value.
	 */
	public static final String GROUPS_LIST = "GROUPS_LIST";
	public static final String USERS_LIST = "USERS_LIST";
	public static final String GROUPS_MEMBER_LIST = "GROUPS_MEMBER_LIST";
	public static final String TEMPLATES_LIST = "TEMPLATES_LIST";

	public static final String TEMPLATE = "TEMPLATE";
	public static final String TEMPLATEPTR = "TEMPLATEPTR";

	public static final String LIKECONDITION="LIKECONDITION";
	
	public static final String DEPARTMENT="DEPARTMENT";


	public static final String COPY_WORKPLACES = "COPY_WORKPLACES";

	// the name of the locale attribute for the user object
	public static final String LOCALE_NAME = "LOCALE_NAME";
}
