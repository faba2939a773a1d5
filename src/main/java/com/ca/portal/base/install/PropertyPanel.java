/*
 * An installer panel that collects portal settings into one static Properties table of %NAME%
 * tokens, shared by every instance and handed out by getProperties. The static initializer fills
 * that table with defaults; enter then detects the operating system, checks the install root for
 * non-ASCII characters and, on its first call only, builds four text fields for host name, port,
 * SMTP host and support email. verify copies each non-empty field into the table and stops at the
 * first failure. Because getCurrentOs reports through localCtx and i18n, enter sets both of these
 * before it calls getCurrentOs.
 */
package com.ca.portal.base.install;

import com.installshield.isjava.Context;
import com.installshield.isjava.runtime.InfoPanel;
import com.installshield.isjava.runtime.InstallContext;
import com.installshield.isjava.runtime.Localizable;

import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

/* Contains the logic for preinstaller panel, it prompts the user for required informations */
public class PropertyPanel extends InfoPanel implements Localizable {
	// Operating System
   public static final String AIX_SYSTEM = "aix";
   public static final String HPUX_SYSTEM = "hpux";
   public static final String LINUX_SYSTEM = "linux";
   public static final String SOLARIS_SYSTEM = "solaris";
   public static final String UNKNOWN_UNIX_SYSTEM = "unknown_unix";
   /**
    * getCurrentOs returns one of these six names. getSystemFileSeparator and getSourceDir test
    * only for WINDOWS_SYSTEM.
    */
   public static final String WINDOWS_SYSTEM = "win";

   /**
    * VERSION feeds three defaults in the static initializer: AUTH_TITLE, VERSION_INT and
    * VERSION_JP.
    */
   public static final String VERSION = "4.51";
   
   // File Separator
   public static final String UNIX_FILE_SEPARATOR = "/";
   /**
    * The Java literal holds a single backslash character. getSystemFileSeparator chooses between
    * this and the slash above.
    */
   public static final String WINDOWS_FILE_SEPARATOR = "\\";	

	// Verity Platform Identifiers
   public static final String WINDOWS_VERITY_PLATFOM = "_nti40\\";
   /**
    * Each identifier ends with its own platform's separator: a backslash for the Windows one and a
    * slash for the rest.
    */
   public static final String HPUX_VERITY_PLATFOM = "_hpux11/";
   public static final String SOLARIS_VERITY_PLATFOM = "_solaris/";
   public static final String AIX_VERITY_PLATFOM = "_rs6k41/";
   public static final String LINUX_VERITY_PLATFOM = "_linux/";

   //Locale constants
   public static final String VERITY_LOCALE_ENGLISHX = "englishx";
   public static final String VERITY_LOCALE_ENGLISH = "english";

   //Collection Constants
   public static final String VERITY_COLLECTION_PORTALX = "portalx";
   public static final String VERITY_COLLECTION_PORTAL = "portal";
   
   /**
    * Holds the context from the most recent enter. It stays null until enter runs, and
    * getCurrentOs needs it to show its Linux, unknown-Unix and unsupported-OS messages.
    */
   private static InstallContext localCtx = null;
   /**
    * The first enter fills this with the Java version, vendor and vendor URL, which become {0},
    * {1} and {2} of message 44 in showError.
    */
   private static Object[] javaArgs;
   /**
    * The single table shared by every instance and by the static methods. Keys are the %NAME%
    * constants below and values are strings.
    */
   private static Properties props = new Properties();
   private static String javaVendor;
   private static String javaVendorURL;
   private static String osName;
   /**
    * The text fields are created on the first enter and read back by verify, so verify depends on
    * enter having run.
    */
   private static TextField eMail;
   private static TextField hostName;
   private static TextField portNumber;
   private static TextField techEMail;
   private static String sourceDir;
   private static I18n i18n;
   /**
    * Any recognised branch of getCurrentOs sets this flag. The Linux and unknown-Unix warnings
    * appear only while it is false, so they show on the first detection only.
    */
   private static boolean checkedOs = false;
   private static boolean defaultsInitialized = false;
   /**
    * Guards construction of the panel so that repeated calls to enter do not add a second set of
    * labels and fields.
    */
   private static boolean inited = false;
   /**
    * enter sets this from the install-root check, and verify refuses to proceed while it is false.
    */
   private static boolean pathIsClear = false;
   
   public static String oldPropFile;
   
   public static final int NUM_PROPS = 49;
   
   /**
    * Each key is its own token text wrapped in percent signs. Some default values contain further
    * tokens of the same form.
    */
   public static final String JDBC_DRIVER = "%JDBC_DRIVER%";
   public static final String HOST_NAME = "%HOST_NAME%";
   public static final String HOST_PORT = "%HOST_PORT%";
   public static final String MAIL_HOST = "%MAIL_HOST%";
   public static final String SUPPORT_EMAIL = "%SUPPORT_EMAIL%";
   public static final String JDBC_URL = "%JDBC_URL%";
   public static final String DB_TYPE = "%DB_TYPE%";
   public static final String DB_UN = "%DB_UN%";
   public static final String DB_PW = "%DB_PW%";
   public static final String RPC_PORT = "%RPC_PORT%";
   public static final String DB_INIT_SIZE = "%DB_INIT_SIZE%";
   public static final String DB_MAX_SIZE = "%DB_MAX_SIZE%";
   public static final String EXPIRE_CONTENT = "%EXPIRE_CONTENT%";
   public static final String NEW_FULL_CHAN = "%NEW_FULL_CHAN%";
   public static final String NEW_FULL_LIB = "%NEW_FULL_LIB%";
   public static final String NEW_FULL_MESS = "%NEW_FULL_MESS%";
   public static final String POST_SESSION_KEY = "%POST_SESSION_KEY%";
   public static final String SET_PASSWORD = "%SET_PASSWORD%";
   public static final String USER_TIMEOUT = "%USER_TIMEOUT%";
   public static final String TRANS_MASK = "%TRANS_MASK%";
   public static final String HOST_LOCALE = "%HOST_LOCALE%";
   public static final String MAIN_CONTROLLER = "%MAIN_CONTROLLER%";
   public static final String SECRET_WORD = "%SECRET_WORD%";
   public static final String AUTH_TITLE = "%AUTH_TITLE%";
   public static final String VERSION_INT = "%VERSION_INT%";
   public static final String NIS_URL = "%NIS_URL%";
   public static final String NIS_USER = "%NIS_USER%";
   public static final String NIS_GROUP = "%NIS_GROUP%";
   public static final String LDAP_URL = "%LDAP_URL%";
   public static final String LDAP_GROUP_CONTEXT = "%LDAP_GROUP_CONTEXT%";
   public static final String LDAP_USER_ATTRIB = "%LDAP_USER_ATTRIB%";
   public static final String LDAP_USER_CONTEXT = "%LDAP_USER_CONTEXT%";
   public static final String LDAP_USER_AUTH = "%LDAP_USER_AUTH%";
   public static final String LDAP_USER_AUTH_CONTEXT = "%LDAP_USER_AUTH_CONTEXT%";
   public static final String LDAP_ADMIN_AUTH = "%LDAP_ADMIN_AUTH%";
   /**
    * The token text here is %LDAP_ADMIN_PRINCIPAL%, which is longer than the constant's name.
    */
   public static final String LDAP_ADMIN_PRINC = "%LDAP_ADMIN_PRINCIPAL%";
   public static final String LDAP_ADMIN_PW = "%LDAP_ADMIN_PW%";
   public static final String CSV_GROUP_FILE = "%CSV_GROUP_FILE%";
   public static final String CSV_USER_FIELDS = "%CSV_USER_FIELDS%";
   public static final String CSV_USER_FILE = "%CSV_USER_FILE%";
   public static final String CSV_GROUP_FIELDS = "%CSV_GROUP_FIELDS%";
   public static final String CSV_DOC_FIELDS = "%CSV_DOC_FIELDS%";
   public static final String CSV_DOC_FILE = "%CSV_DOC_FILE%";
   
   /**
    * Separate port defaults are kept for each database type, next to the general SEQ_PORT.
    */
   public static final String SEQ_PORT = "%SEQ_PORT%";
   public static final String ORACLE_SEQ_PORT = "%ORACLE_SEQ_PORT%";
   public static final String DB2_SEQ_PORT = "%DB2_SEQ_PORT%";
   public static final String INFORMIX_SEQ_PORT = "%INFORMIX_SEQ_PORT%";
   public static final String INGRES_SEQ_PORT = "%INGRES_SEQ_PORT%";

   public static final String DB_NAME = "%DB_NAME%";
   public static final String SEARCH_ENG = "%SEARCH_ENGINE%";
   public static final String INSTALL_DIR = "%INSTALL_DIR%";
   public static final String HAS_SEARCH = "%HAS_SEARCH%";
   public static final String MAINT_INTERVAL = "%MAINT_INTERVAL%";
   public static final String VERSION_JP = "%VERSION%";
   public static final String CONTENT_DIR = "%CONTENT_DIR%";
   public static final String INSTALL_JAVA_HOME = "%INSTALL_JAVA_HOME%";
   public static final String INSTALL_DIR_DOS = "%INSTALL_DIR_DOS%";
   public static final String INSTALL_DIR_DOS_ESC = "%INSTALL_DIR_DOS_ESC%";
   public static final String INGRES_SOURCE_DIR = "%INGRES_SOURCE_DIR%";
   public static final String INGRES_INSTALL_DIR = "%INGRES_INSTALL_DIR%";
   public static final String COLLECTION_FOLDER = "%COLLECTION_FOLDER%";
   public static final String LOGOUT_HREF = "%LOGOUT_HREF%";
   public static final String DELETE_ORPHANED_SHORTCUTS = "%DELETE_ORPHANED_SHORTCUTS%";
   
   public static final String VERITY_INSTALL = "%VERITY_INSTALL%";
   public static final String JRE_INSTALL = "%JRE_INSTALL%";
   public static final String RESOURCES_INSTALL = "%RESOURCES_INSTALL%";      
   public static final String INGRES_INSTALL = "%INGRES_INSTALL%";      
   public static final String INTERSOLV_INSTALL = "%INTERSOLV_INSTALL%";      
   public static final String NT_SERVICE = "%NT_SERVICE%";
   public static final String JAVA_PATH = "%JAVA_PATH%";
   public static final String JIT = "%JIT%";

   public static final String DEFAULT_JAVA_HOME = "%DEFAULT_JAVA_HOME%";

   public static final String DATABASE_MAX_TEXT_LENGTH = "%DATABASE_MAX_TEXT_LENGTH%";

   public static final String VERITY_PLATFORM = "%VERITY_PLATFORM%";
   public static final String VERITY_PLATFORM_PROPERTY = "%VERITY_PLATFORM_PROPERTY%";

   public static final String LOCALE_OPTION = "%LOCALE_OPTION%";
   public static final String COLLECTION_NAME = "%COLLECTION_NAME%";

   static {
       //gets the java version
       String version = System.getProperty("java.version").toString(); 
       // The static block runs once per class load, before any instance or static method is used,
       // so every default below is in place when the class is first touched.
       System.out.println("Java Version " + version);
       // An empty string marks a value that is filled later. enter replaces empty HOST_NAME and
       // MAIL_HOST with the local machine's host name.
       props.put(HOST_NAME, "");
       props.put(HOST_PORT, "8080");
       props.put(MAIL_HOST, "");
       props.put(SUPPORT_EMAIL, "");
       props.put(JDBC_DRIVER, "intersolv.jdbc.sequelink.SequeLinkDriver");
       // This URL contains its own tokens: %DB_HOST%, %DB_PORT%, %DB_TYPE%, %OS_UN% and %OS_PW%.
       // Of these, only %DB_TYPE% is a key in this table.
       props.put(JDBC_URL, "jdbc:sequelink://%DB_HOST%:%DB_PORT%/[%DB_TYPE%];OSUser=%OS_UN%;OSPassword=%OS_PW%");
       
       props.put(DB_TYPE, "oracle");
	   
       props.put(DB_UN, "portaldba");
       props.put(DB_PW, "<db-password>");
       props.put(RPC_PORT, "1099");
       props.put(DB_INIT_SIZE, "5");
       props.put(DB_MAX_SIZE, "10");
       props.put(EXPIRE_CONTENT, "1");
       props.put(NEW_FULL_CHAN, "1");
       props.put(NEW_FULL_LIB, "1");
       props.put(NEW_FULL_MESS, "1");
       props.put(POST_SESSION_KEY, "1");
       props.put(SET_PASSWORD, "1");
       props.put(USER_TIMEOUT, "30");
       props.put(TRANS_MASK, "0");
       props.put(HOST_LOCALE, "en_US");
       props.put(MAIN_CONTROLLER, "1");
       props.put(SECRET_WORD, "<secret-word>");
       // The title ends with " / " followed by VERSION, which gives " / 4.51".
       props.put(AUTH_TITLE, "Jasmine Portal / " + VERSION);
       props.put(VERSION_INT, VERSION);
       props.put(NIS_URL, "");
       props.put(NIS_USER, "user");
       props.put(NIS_GROUP, "system/group.byname");
       props.put(LDAP_URL, "");
       props.put(LDAP_GROUP_CONTEXT, "");
       props.put(LDAP_USER_ATTRIB, "cn");
       props.put(LDAP_USER_CONTEXT, "");
       props.put(LDAP_USER_AUTH, "simple");
       props.put(LDAP_USER_AUTH_CONTEXT, "");
       props.put(LDAP_ADMIN_AUTH, "simple");
       props.put(LDAP_ADMIN_PRINC, "");
       props.put(LDAP_ADMIN_PW, "");
       props.put(CSV_GROUP_FILE, "");
       props.put(CSV_USER_FIELDS, "");
       props.put(CSV_USER_FILE, "");
       props.put(CSV_GROUP_FIELDS, "");
       props.put(CSV_DOC_FIELDS, "");
       props.put(CSV_DOC_FILE, "");
       props.put(SEQ_PORT, "4006");
       props.put(ORACLE_SEQ_PORT, "4003");
       props.put(DB2_SEQ_PORT, "4007");
       props.put(INFORMIX_SEQ_PORT, "4004");
       props.put(INGRES_SEQ_PORT, "4010");
	   
       props.put(DB_NAME, "portal");
       props.put(SEARCH_ENG, "1");
       props.put(INSTALL_DIR, "");
       props.put(HAS_SEARCH, "");
       props.put(MAINT_INTERVAL, "");
       props.put(VERSION_JP, VERSION);
       props.put(CONTENT_DIR, "");
       props.put(INSTALL_JAVA_HOME, "");
       props.put(INSTALL_DIR_DOS, "");
       props.put(INSTALL_DIR_DOS_ESC, "");
       props.put(INGRES_SOURCE_DIR, "");
       props.put(INGRES_INSTALL_DIR, "");
       props.put(COLLECTION_FOLDER, "portal");
	   
	    props.put(LOGOUT_HREF,"/servlet/eureka");
       props.put(DELETE_ORPHANED_SHORTCUTS,"1");

       props.put(INGRES_INSTALL, "no");      
       
	     props.put(VERITY_INSTALL, "yes");      
        
       props.put(JRE_INSTALL, "yes");      
 	    props.put(RESOURCES_INSTALL, "no");      
	    props.put(INTERSOLV_INSTALL, "yes");      
       props.put(NT_SERVICE, "yes");      
       props.put(JAVA_PATH, "/bin/java");      
       props.put(JIT, "");      
	    // Unlike the fixed strings, this value comes from java.home of the JVM running the
	    // installer at the moment the class loads.
	    props.put(DEFAULT_JAVA_HOME, System.getProperty("java.home"));
       props.put(DATABASE_MAX_TEXT_LENGTH, "");
       
       props.put(VERITY_PLATFORM, "");
       props.put(VERITY_PLATFORM_PROPERTY, "");

       props.put(LOCALE_OPTION, "");
       props.put(COLLECTION_NAME, "");
   }
   
   /**
    * Runs on every entry to the panel. It stores the context, makes sure i18n exists, runs OS
    * detection, checks the install root, and builds the widgets only the first time.
    */
   public void enter(InstallContext ctx) {
	   localCtx = ctx;	   
	   // i18n must be ready before getCurrentOs and the path-error message, because both may call
	   // i18n.s.
	   if (i18n == null) {
	      localize(ctx);
	   }
	   // The return value is discarded. The call runs for its side effects: it updates osName,
	   // shows the first-time platform warning, or exits on an unsupported system.
	   getCurrentOs();

       // Check the Installation Directory for ASCII chars only
      if (hasNonASCII(ctx.getInstallRoot())) {
         // The error appears on every entry while the path contains non-ASCII characters. The
         // result is recorded in pathIsClear so that verify can block progress.
         ctx.showErrorMessage("", i18n.s("102", "Non ASCII characters were detected in the " +
                                       "installation path, please go back to the previous screen and re-enter " +
                                       "installation directory using only ASCII characters."));
         pathIsClear = false;
      } else pathIsClear = true;


	   // On the first entry localize runs again here, so the bundle is rebuilt even if the call
	   // above has just created it.
	   if (!inited) {
		  localize(ctx);
         setLayout(new BorderLayout());
         Panel p = new Panel (new SimpleGridLayout());
         // An empty default is replaced with the local host name. If the lookup fails, a stack
         // trace is printed and the value stays empty.
         if (getProperties().getProperty("%HOST_NAME%") == "") {
         	try {
         	getProperties().put("%HOST_NAME%", InetAddress.getLocalHost().getHostName());
         	}catch (Exception e) {
         	e.printStackTrace();
         	}
         
         }
         
         // The SMTP host gets the same local-host default, so both fields start with the machine
         // name.
         if (getProperties().getProperty("%MAIL_HOST%") == "") {
         	try {
         	getProperties().put("%MAIL_HOST%", InetAddress.getLocalHost().getHostName());
         	}catch (Exception e) {
         	e.printStackTrace();
         	}
         }
         add(new Label(i18n.s("86", "Portal Configuration")), BorderLayout.NORTH);
         // The two blank labels come before the label-and-field pairs that follow.
         p.add(new Label(""));p.add(new Label(""));
         p.add(new Label(i18n.s("48", "Host Name:")));
         p.add(hostName = new TextField(getProperties().getProperty("%HOST_NAME%")));
         p.add(new Label(i18n.s("49", "Port Number:")));
         p.add(portNumber = new TextField(getProperties().getProperty("%HOST_PORT%")));
         p.add(new Label(i18n.s("50", "SMTP Email Host:")));
         p.add(eMail = new TextField(getProperties().getProperty("%MAIL_HOST%")));
         p.add(new Label(i18n.s("51", "Tech Support Email:")));
         // The support address is built from the host field's text at build time, so a host of
         // srv1 gives portal@srv1. It is written to props only when verify runs.
         p.add(techEMail = new TextField("portal@"+hostName.getText()));
         add(p, BorderLayout.CENTER);
         inited = true;
         // javaArgs is filled only here, during the first build, and showError reads it from then
         // on.
         javaArgs = new Object[3];
         javaArgs[0] = System.getProperty("java.version");
         javaArgs[1] = System.getProperty("java.vendor");
			javaArgs[2] = System.getProperty("java.vendor.url");
		}
	}
	
    /**
     * The path check comes first, then the fields in order: host, port, support email and SMTP
     * host. Each field that passes is written to props at once, so earlier fields may already be
     * stored when a later one fails.
     */
    public boolean verify(InstallContext ctx) {
       if (!pathIsClear)  {
          ctx.showErrorMessage("", i18n.s("102", "Non ASCII characters were detected in the " +
                                       "installation path, please go back to the previous screen and re-enter " +
                                       "installation directory using only ASCII characters."));
          return false;
       }
	   
	   if (!verify(hostName, i18n.s("57", "Portal Host Name"), HOST_NAME, ctx)) return false;
	   if (!verify(portNumber, i18n.s("58", "Portal Port Number"), HOST_PORT, ctx)) return false;
	   if (!verify(techEMail, i18n.s("59", "Tech Support Email"), SUPPORT_EMAIL, ctx)) return false;
	   if (!verify(eMail, i18n.s("60", "SMTP EMail Host"), MAIL_HOST, ctx)) return false;
	      
	   return true;
   }
	
	/**
	 * Returns the live shared table, so whatever a caller puts into it is seen by this panel and
	 * by every other user.
	 */
	public static Properties getProperties() {
		return props;
	}
	
	public static boolean getDefaultsInitialized() {
		return defaultsInitialized;
	}
	
	/**
	 * Lowercases os.name and matches it by prefix in a fixed order, with the first match winning.
	 * For example, "Windows XP" becomes "windows xp" and matches win, and "SunOS" matches sun. A
	 * name that matches no prefix but runs where File.separator is "/", such as "mac os x", is
	 * reported as unknown Unix.
	 */
	public static String getCurrentOs() {
		osName = System.getProperty("os.name").toLowerCase();
		
		// Windows
		if (osName.startsWith("win")) {
         checkedOs = true;
			return WINDOWS_SYSTEM;
		}
		
		// HP-UX
		else if (osName.startsWith("hp")) {
         checkedOs = true;
			return HPUX_SYSTEM;
		}
		
      // AIX
		else if (osName.startsWith("aix")) {
         checkedOs = true;
         return AIX_SYSTEM;
		}
		
		// Sun Solaris
		else if (osName.startsWith("sun") || osName.startsWith("sol")) {
         checkedOs = true;			
			return SOLARIS_SYSTEM;		
		}

		// Linux
		else if (osName.startsWith("linux")) {
         // The warning shows only on the first detection, because later calls find checkedOs
         // already true.
         if (!checkedOs) {
            localCtx.showErrorMessage(i18n.s("91", "Linux system"),
               i18n.s("","Jasmine Portal instalation does not fully support " + 
               "Linux. Java Runtime Enviroment and Search Engine will not be installed."));
         }
         checkedOs = true;			         
			return LINUX_SYSTEM;		
		}

		else if (File.separator.equals(UNIX_FILE_SEPARATOR)) {
         if (!checkedOs) {
            localCtx.showErrorMessage(i18n.s("93", "Unknown unix system"),
		         i18n.s("","Jasmine Portal instalation does not fully support " +
		         "this platform. Java Runtime Enviroment and Search Engine will not be installed."));
         }
         checkedOs = true;			
			return UNKNOWN_UNIX_SYSTEM;
		}
		
		else {
			// Any other system gets a message, and then the process ends with status 0.
			localCtx.showErrorMessage(i18n.s("95", "Unknown Operating System"), 
				i18n.s("","The platform you chose is not supported by Jasmine Portal instalation.  Please " +
				"see the installation instructions for a list of supported platforms."));
			System.exit(0);			
		}
	// System.exit does not return, so this empty string never reaches a caller from the branch
	// above.
	return new String("");
	}
	
	/**
	 * Calls getCurrentOs, so it inherits that method's warnings and exit path. Every result except
	 * WINDOWS_SYSTEM maps to "/".
	 */
	public static String getSystemFileSeparator() {
		String osName = getCurrentOs();
		if (osName.equals(WINDOWS_SYSTEM))
			return WINDOWS_FILE_SEPARATOR;
		else 
			return UNIX_FILE_SEPARATOR;
    }	

   /**
    * Scans the path one character at a time and returns true at the first code above 128. An empty
    * path returns false.
    */
   private boolean hasNonASCII(String path) {
      for (int i=0; i<path.length(); i++) {
         if (path.charAt(i) < 0 || path.charAt(i) > 128)
            return true;
      }
      return false;
   }


	/**
	 * Shows the error together with the Java details, then ends the process with status -1.
	 */
	private void fatalError(InstallContext ctx, String title, String content) {
		showError(ctx, title, content);
		System.exit(-1);
	}
	
	/**
	 * The Java version, vendor and vendor URL from javaArgs are appended to every message shown
	 * through here.
	 */
	private void showError(InstallContext ctx, String title, String content) {
		ctx.showErrorMessage(title, content + "  " + i18n.f("44", 
	 			"You are currently using Java version {0} from vendor {1}.  This vendor can be contacted at {2}", 
	 			javaArgs));				
	}
	
	/**
	 * Rejects null or zero-length text: it shows message 31 with the field's name and moves focus
	 * back to the field. Otherwise it stores the text under propName. Only the length is checked,
	 * so a value of spaces passes.
	 */
	private boolean verify(TextField tf, String name, String propName, InstallContext ctx) {
		String s = tf.getText();
		if ((s == null) ||
		    (s.length() == 0)) {
			ctx.showErrorMessage(i18n.s("61", "Portal Settings:"), 
				i18n.f("31", "Please set the {0}", name));
			tf.requestFocus();
			return false;
		}
		props.put(propName, s);
		return true;
	}

  	/**
  	 * Loads the install bundle from the source directory for the context's current locale. Any
  	 * exception falls back to I18n.getInstance().
  	 */
  	public void localize(Context ctx) {
		try {
			i18n = new I18n("install", getSourceDir(), ctx.getCurrentLocale().toString());
		} catch (Exception e) {
			i18n = I18n.getInstance();
		}
	}
	
	/**
	 * Creates the bundle lazily with a fixed en_US locale when localize has not run yet, and
	 * prints a line to stdout when it does so.
	 */
	public static I18n getI18n() {
		if (i18n == null) {
			System.out.println("g is null");
			try {
				i18n = new I18n("install", getSourceDir(), "en_US");	
			} catch (Exception e) { 
				i18n = I18n.getInstance();
			}
		}
		return i18n;
	}
	
	/**
	 * The result is computed once and cached. It starts from user.dir, and on Windows the trimmed
	 * contents of c:\.portal_inst replace it when that file exists. A read failure keeps user.dir.
	 */
	public static String getSourceDir() {
		if (sourceDir == null) {
         // This goes through getCurrentOs, so on Linux or an unknown system the first call may
         // show a warning through localCtx.
         osName = getCurrentOs();
         sourceDir = System.getProperty("user.dir");

         File epinst = null;
         // on Windows the source directory may be stored in this file
         if (osName.equals(WINDOWS_SYSTEM)) {
            epinst = new File("c:\\.portal_inst");
         if (epinst.exists())
            try {
               sourceDir = InstallMiscIO.loadFileAsString(epinst).trim();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
	   }
		 
       // The separator is added only when it is missing, so "/opt/inst" becomes "/opt/inst/" and
       // later calls return the same string.
       if (!sourceDir.endsWith(File.separator))
	        sourceDir = sourceDir + File.separatorChar;
    return sourceDir;
	}

   public static String getOldPropFile() {
		return oldPropFile;
	}

}
