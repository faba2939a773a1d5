/*
 * Upgrades a Portal installation in place, run from the Portal root directory, which it takes from
 * the working directory. It reads database.properties and local.properties and builds a map from
 * placeholder tokens such as %HOST% to values for this host. Template trees under migrate_temp are
 * then copied over the installation with every token replaced. Along the way it rewrites some
 * property files, unzips Tomcat and, where present, Autonomy binaries, and sets Unix permissions
 * or runs the Windows service script. At the end it deletes the temporary upgrade files. Every
 * step depends on the substitutions map, so the properties must be loaded before any file is
 * copied.
 */
package com.ca.portal.migrate;

import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.database.SequeLinkConnectionProcessor;
import com.ca.portal.base.properties.Database;
import com.ca.portal.resources.util.Base64;
import com.ca.portal.util.StringUtility;
import com.ca.portal.util.UnicodeTranslator;
import com.ca.portal.util.io.ZipUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * One instance runs the whole upgrade. Its fields hold the state that each step reads from the
 * ones before it.
 */
public class Portal35Migrator {
	
	  // variable substitution tokens
	  private String LOCALE 			 	= "%LOCALE%";
	  /**
	   * Each token field is a literal placeholder searched for in template files, and it is also a
	   * key in substitutions. Renaming a token string changes which text in the templates gets
	   * replaced.
	   */
	  private String PORT 			  	   	= "%HOST_PORT%";
	  private String HOST 			 		= "%HOST%"; 
	  
	  private String VERSION 			 	= "%VERSION%";
	  private String INSTALL_DIR 		 	= "%INSTALL_DIR%"; 
	  private String INSTALL_DIR_DOS 	 	= "%INSTALL_DIR_DOS%";
	  private String INSTALL_DIR_DOS_ESC 	= "%INSTALL_DIR_DOS_ESC%";
	  private String INSTALL_JAVA_HOME 	 	= "%INSTALL_JAVA_HOME%";
	  
	  private String JAVA_PATH 			 	= "%JAVA_PATH%";								 
	  private String HOTSPOT_OPTION 	 	= "%HOTSPOT_OPTION%";
	  
	  private String VERITY_BIN 		 	= "%VERITY_BIN%";
	  private String VERITY_INI 		 	= "%VERITY_INI%";
	  
	  private String VERITY_COLLECTION 	 	= "%VERITY_COLLECTION%";
	  private String VERITY_OPTION 		 	= "%VERITY_OPTION%";
	  
	  // verity search
	  private String VERITY_COLLECTION_JA  	= "%VERITY_COLLECTION_JA%";
	  private String VERITY_OPTION_JA 		= "%VERITY_OPTION_JA%";
	  private String VERITY_COLLECTION_ZH  	= "%VERITY_COLLECTION_ZH%";
	  private String VERITY_OPTION_ZH 		= "%VERITY_OPTION_ZH%";
	  private String VERITY_COLLECTION_ZH_TW  	= "%VERITY_COLLECTION_ZH_TW%";
	  private String VERITY_OPTION_ZH_TW 	= "%VERITY_OPTION_ZH_TW%";
	  private String VERITY_COLLECTION_KO  	= "%VERITY_COLLECTION_KO%";
	  private String VERITY_OPTION_KO 		= "%VERITY_OPTION_KO%";


	  
	  /*
	   * Autonomy Variables
	   */
	  private String AUTONOMY_QUERY_PORT 	= "%AUTONOMY_QUERY_PORT%";								 
	  /**
	   * These tokens get values only when autonomy.properties exists; deriveAutonomyValues fills
	   * them.
	   */
	  private String PORTAL_TEMP_DIR	 	= "%PORTAL_TEMP_DIR%";
	  private String PORTAL_INDEX_PORT	 	= "%PORTAL_INDEX_PORT%";
	  private String PORTAL_SERVER_IP	 	= "%PORTAL_SERVER_IP%";
	  private String AUTONOMY_INDEX_PORT	= "%AUTONOMY_INDEX_PORT%";
	  
	  
	  /**
	   * Maps each token to its replacement text. It is created in loadProperties, so it stays null
	   * until that method succeeds, and replaceAndCopy reads it for every copied file. A token
	   * whose value is null is left in the output unchanged.
	   */
	  private HashMap substitutions = null;
	  
	  /**
	   * Portal root, taken from user.dir, so the program has to be started from the installation
	   * directory. Every path below is built from it.
	   */
	  private String portalPath = null;
	  
	  /**
	   * The parsed local.properties. updateLocalPropertyFile changes it in memory and writes it
	   * back.
	   */
	  private Properties localProperties = null;
	  
	  /**
	   * These database settings are filled by getDatabaseProperties. getConnection uses the URL,
	   * user name and password, but it loads the driver through Database rather than from this
	   * field.
	   */
	  private String jdbcDriver = null;
	  private String databaseType = null;
	  private String jdbcURL = null;
	  private String databaseUN = null;
	  private String databasePW = null;
	  
	  /**
	   * Written to local.properties as the new version, and printed in the start message.
	   */
	  private final String NEW_VERSION = "4.01";
	  
	  /**
	   * Values that getCurrentOs returns. They are compared by equals throughout, and the Windows
	   * value also names the platform folder under migrate_temp/platform.
	   */
	  private final String AIX_SYSTEM 			= "aix";
	  private final String HPUX_SYSTEM 			= "hpux";
	  private final String LINUX_SYSTEM 		= "linux";
	  private final String SOLARIS_SYSTEM 		= "solaris";
	  private final String UNIX_FILE_SEPARATOR 	= "/";
	  private final String UNKNOWN_UNIX_SYSTEM  = "unknown_unix";
	  private final String WINDOWS_FILE_SEPARATOR = "\\";
	  private final String WINDOWS_SYSTEM 		= "win";
	  
	  /**
	   * Suffixes of the Verity platform directories that getVerityOS chooses. For example, on
	   * Linux the Verity bin path becomes verity/_linux/bin/.
	   */
	  private final String WINDOWS_VERITY_PLATFOM = "_nti40";
	  private final String HPUX_VERITY_PLATFOM  = "_hpux11";
	  private final String SOLARIS_VERITY_PLATFOM  = "_solaris";
	  private final String AIX_VERITY_PLATFOM  = "_rs6k41";
	  private final String LINUX_VERITY_PLATFOM  = "_linux";
	  
	  /**
	   * On the newer Verity layout, Linux uses the plain english/portal pair and every other
	   * platform uses englishx/portalx. Under the old layout every language gets cs/english.
	   */
	  private final String VERITY_OPTION_ENGLISHX = "englishx";
	  private final String VERITY_OPTION_ENGLISH = "english";
	  private final String VERITY_COLLECTION_PORTALX = "portalx";
	  private final String VERITY_COLLECTION_PORTAL = "portal";
	  private final String VERITY_COLLECTION_CS = "cs";
	  
	  /**
	   * Verity option and collection names for each Asian locale, used only when the newer Verity
	   * layout is found.
	   */
	  private final String VERITY_OPTION_PORTAL_JA  = "japanb";
	  private final String VERITY_OPTION_PORTAL_ZH  = "simpcb";
	  private final String VERITY_OPTION_PORTAL_ZH_TW = "tradcb";
	  private final String VERITY_OPTION_PORTAL_KO  = "koreab";
	  
	  private final String VERITY_COLLECTION_PORTAL_JA  = "portal_japanb";
	  private final String VERITY_COLLECTION_PORTAL_ZH  = "portal_simpcb";
	  private final String VERITY_COLLECTION_PORTAL_ZH_TW  = "portal_tradcb";
	  private final String VERITY_COLLECTION_PORTAL_KO  = "portal_koreab";
	  
	  /**
	   * Taken once in the constructor. Some methods call getCurrentOs again instead of reading
	   * this field; both give the same answer.
	   */
	  private String operatingSystem = null;
	  
	  /**
	   * Set by detectSearchEngines only after looking for verity.properties, autonomy.properties
	   * and the configured dre.cfg file. Until then they stay false.
	   */
	  private boolean veritySupported = false;
	  private boolean autonomySupported = false;
	  private boolean isAutonomyMaster = false;
	  
	  /**
	   * Constructor - sets certain portal paths and prints useful information
	   * to console.
	   */
	  public Portal35Migrator() {
		  
		  // Sets portal.prop.dir with a trailing separator, for example <root>/properties/, before
		  // the OS is detected. On an unknown non-Unix OS, getCurrentOs ends the JVM while still
		  // inside this constructor.
		  System.out.println("Starting Portal " +NEW_VERSION+ " upgrade .... ");
		  
		  portalPath = System.getProperty("user.dir");
		  System.out.println("    Portal path is " +portalPath);
		  
		  System.setProperty("portal.prop.dir", portalPath + File.separator +"properties" +File.separator);
		  
		  operatingSystem = getCurrentOs();
		  System.out.println("    Operating system is " +operatingSystem);
	  }
	  
	  /**
	   * We do not need to know about command line arguments, so just
	   * instantiate the migrator and trigger migration process.
	   * 
	   * @param args
	   */
	  public static void main(String[] args) {
		  
		  // Command-line arguments are ignored; all input comes from files under the working
		  // directory.
		  Portal35Migrator migrator = new Portal35Migrator();
		  
		  migrator.process();
	  }
	  
	  /**
	   * Process triggers the migration tasks, which include loading properties,
	   * performing variable substitutions, file copying, etc.
	   *
	   */
	  private void process() {
		  
		  // If the database or local properties fail to load, nothing else runs and no file is
		  // touched.
		  boolean sucessfullyLoadedProperties = loadProperties();

		  if (sucessfullyLoadedProperties) {
			  
			  // Writes version 4.01 to disk. The substitutions map already holds the version read
			  // earlier, so the 3.0 check below still sees the version from before the upgrade.
			  updateLocalPropertyFile();
			  
			  // Tomcat is unzipped before the template trees are copied, so the Tomcat files that
			  // the templates overwrite already exist.
			  deployTomcatBinaries();
        
			  // autonomy binaries are only deployed on the autonomy master
			  if (autonomySupported && isAutonomyMaster) {
				  deployAutonomyBinaries();
			  }
			  
			  // Copying happens only when the file is missing, so a repeated run keeps the
			  // localization.properties that is already in place. This has to come before
			  // updateLocalizationPropertyFile, which edits whatever file is at that path.
			  if (!localizationPropetyFileExists()) {
				  moveLocalizationPropertiyFile();
			  }
			  
			  if (!createIndexesFileExists()) {
				  moveCreateIndexesFile();
			  }
			  
			  // Must run after loadProperties and detectSearchEngines, because the Verity and
			  // Autonomy trees are copied only when their flags are set.
			  performSubstitutions();
			
			  if (autonomySupported) {
				  updateAutonomyPropertyFile();
			  }
			  
			  updateLocalizationPropertyFile();
			  
			  // This is the version value from before the upgrade, read from the map that
			  // loadProperties filled. For example, an installation at version 3.0 gets the empty
			  // contenthandler.properties.
			  String version = (String) substitutions.get(VERSION);
			 
			  if ("3.0".equals(version)) {
				  moveEmptyHandlerPropFile();
			  }
			  
			  // On Unix, the startup scripts and both bin directories are made executable. Windows
			  // instead runs the service upgrade script.
			  if (!operatingSystem.equals(this.WINDOWS_SYSTEM)) {
			  
				  String path = this.portalPath +File.separator +"portal.sh";
				  
				  setUnixPermissions(path, false);
				  
				  path = this.portalPath +File.separator +"import.sh";
				  
				  setUnixPermissions(path, false);
				  
				  path = this.portalPath +File.separator +"bin";
				  
				  setUnixPermissions(path, true);
		   
				  path = this.portalPath +File.separator +"jakarta-tomcat-3.3a" +File.separator +"bin";
	           
				  setUnixPermissions(path, true);
			  	  
			  } else {
				  
				  migrateService();
			  }

			  // Runs only after a full pass. It deletes migrate_temp, so a second run finds no
			  // templates to copy.
			  cleanup();
		  }
	  }
	  
	  /**
	   * Perform local variable substitutions and copy files from the migrate_temp dir to
	   * the Portal dir.
	   *
	   */
	  private void performSubstitutions() {
		  
		  // Trees are copied in a fixed order into the same destination. A file in a later tree
		  // replaces a file with the same name from an earlier one: shared files first, then the
		  // platform tree, then the Verity or Autonomy trees.
		  System.out.println("    Performing variable substitutions and moving files... ");
		  
		  // this flag indicates whether substituted values are written as unicode escape sequences
		  boolean unicode = true;
		  
		  String source 		= this.portalPath +File.separator +"migrate_temp" +File.separator +"portalserver";
		  String destination 	= this.portalPath;
		  
		  // The shared tree gets unicode-escaped values. The platform tree below gets plain
		  // values, because its files take literal paths.
		  traverse(source, destination, unicode);
		  
		  unicode = false;
		  
		  if (this.WINDOWS_SYSTEM.equals(getCurrentOs())) {
			  
			  String zipSource  = this.portalPath +File.separator +"migrate_temp" +File.separator +"platform" +File.separator +
			  					  this.WINDOWS_SYSTEM +File.separator +"service.zip";
			  
			  // On Windows, the service files are unzipped before the Windows template tree is
			  // copied, so templated files from that tree replace any with the same name from the
			  // zip.
			  ZipUtility.unzip(zipSource, destination);
			 
			  source 		= this.portalPath +File.separator +"migrate_temp" +File.separator +"portalserver_win";
		  } else {
			  
			  source 		= this.portalPath +File.separator +"migrate_temp" +File.separator +"portalserver_unix";
		  }
		  
		  traverse(source, destination, unicode);
		  
		  System.out.println("    variable substitutions complete... ");
		  
		 // The Verity and Autonomy trees use unicode-escaped values, like the shared tree.
		 if (veritySupported) {
			 
			  source = this.portalPath +File.separator +"migrate_temp" +File.separator +
					   	"portalserver_verity";
			  
			  unicode = true;
			  
			  traverse(source, destination, unicode);
		 }
		 
		 if (autonomySupported) {
			 
			  source = this.portalPath +File.separator +"migrate_temp" +File.separator +
			  	   		"portalserver_autonomy" +File.separator +"portalserver";
			  
			  unicode = true;
			  
			  traverse(source, destination, unicode);
			  
			  // Only the Autonomy master also gets the master tree for its platform. Any
			  // non-Windows OS, including unknown Unix, takes the Unix master tree.
			  if (isAutonomyMaster) {
				  if (this.WINDOWS_SYSTEM.equals(getCurrentOs())) {
					  
			  			  source = this.portalPath +File.separator +"migrate_temp" +File.separator +
		    	   			"portalserver_autonomy" +File.separator +"portalserver_win_master";
			  
			  			  unicode = true;
			  
			  			  traverse(source, destination, unicode);  
				  } else {
					   source = this.portalPath +File.separator +"migrate_temp" +File.separator +
		       	   			"portalserver_autonomy" +File.separator +"portalserver_unix_master";
		  
	  						unicode = true;
	  
	  						traverse(source, destination, unicode);   
				  }
			  }
		 }
		 
	  }
	  
	  /**
	   * If Portal version is 3.0, we need to move an empty version of the handler properties
	   * file.
	   *
	   */
	  private void moveEmptyHandlerPropFile() {
		  
		  // The template file is copied as-is, with no token substitution. Any failure is ignored,
		  // so a missing template leaves the existing contenthandler.properties untouched.
		  try {
		  
			  String source 		= this.portalPath +File.separator +"migrate_temp" +File.separator +"contenthandler.properties";
			  File sourceFile = new File(source);
			  
			  String content = loadFileAsString(sourceFile);
		  
			  String destination 	= this.portalPath +File.separator +"properties" +File.separator +"contenthandler.properties";
			  File destFile = new File(destination);
		  
			  saveStringAsFile(content, destFile);
		  } catch (Exception ignore) {}
	  }
	  
	  /**
	   * Loads properties from files in preperation of upgrade.
	   * 
	   * @return
	   */
	  private boolean loadProperties() {
		  
		  // Returns false only when one of the two property files can't be read. Once both are
		  // read, every derived value is in the map and the method returns true.
		  System.out.println("    Retrieving properties from files... ");
		  
		  boolean success = getDatabaseProperties();
		  
		  if (success) {
			  
			  String localPropFile    = this.portalPath +File.separator +"properties" +File.separator+ "local.properties";
			  localProperties = new Properties();
			  try {
			  	// Properties.load is used, so the usual key=value and escape rules apply. A key
			  	// that is missing gives null, and that token is later left unreplaced.
			  	FileInputStream fis = new FileInputStream(localPropFile);
        		localProperties.load(fis);
			  } catch (Exception e) {
				  System.out.println("Unable to load Portal local properties located at: " +localPropFile);
				  
				  return false;
			  }
			  
			  String locale   		= localProperties.getProperty("host.locale");
			  String port	   		= localProperties.getProperty("host.port");
			  String host      		= localProperties.getProperty("host.name");
			  String version   		= localProperties.getProperty("version");
			  
			  substitutions = new HashMap();
			  
			  System.out.println("      Local properties loaded... ");
			  
			  substitutions.put(LOCALE, locale); 
			  System.out.println("      locale = " +locale);
			  
			  substitutions.put(PORT, port); 
			  System.out.println("      port = " +port);
			  
			  substitutions.put(HOST, host);   
			  System.out.println("      host = " +host);
			  
			  substitutions.put(VERSION, version); 
			  System.out.println("      current version = " +version);
			  
			  // The same install directory is kept in three forms. For example, C:/Portal/ becomes
			  // C:/Portal/ for Unix style, C:\Portal\ for DOS style, and C:\\Portal\\ for the
			  // escaped form, where each forward slash turns into two backslash characters. A
			  // value that already uses backslashes stays single-backslashed in the escaped form.
			  String installDirectory = localProperties.getProperty("install.directory");
			  String installDirDos = installDirectory;
			  String installDirDosEsc = installDirectory;
			  
			  // force to UNIX format
			  installDirectory = StringUtility.replaceAll(installDirectory, this.WINDOWS_FILE_SEPARATOR, this.UNIX_FILE_SEPARATOR);
			  substitutions.put(INSTALL_DIR, installDirectory);   
			  System.out.println("      install directory = " +installDirectory);
			  
			  // force to DOS format
			  installDirDos = StringUtility.replaceAll(installDirDos, this.UNIX_FILE_SEPARATOR, this.WINDOWS_FILE_SEPARATOR);
			  substitutions.put(INSTALL_DIR_DOS, installDirDos);
			  System.out.println("      install directory dos = " +installDirDos);
			  
			  // force to DOS format with extra escape characters
			  installDirDosEsc = StringUtility.replaceAll(installDirDosEsc, this.UNIX_FILE_SEPARATOR, "\\"+this.WINDOWS_FILE_SEPARATOR);
			  substitutions.put(INSTALL_DIR_DOS_ESC, installDirDosEsc);
			  System.out.println("      install directory dos esc = " +installDirDosEsc);
			  
			  // java home (with final slash)
			  if  (WINDOWS_SYSTEM.equals(getCurrentOs())) {
				  // jre is appended directly, so the Java home is correct only when
				  // install.directory ends with a separator. C:\Portal\ gives C:\Portal\jre\.
				  substitutions.put(INSTALL_JAVA_HOME, installDirDos +"jre\\");
				  System.out.println("      java home = " +installDirDos +"jre\\");
			  } else {
				  substitutions.put(INSTALL_JAVA_HOME, installDirectory +"jre/");
				  System.out.println("      java home = " +installDirectory +"jre/");   	
			  }
			  
			  // hotspot option for solaris, hpux and linux; left unset on windows
			  if (SOLARIS_SYSTEM.equals(getCurrentOs()) || HPUX_SYSTEM.equals(getCurrentOs()) || LINUX_SYSTEM.equals(getCurrentOs())) {
				  // Solaris, HP-UX and Linux get -server, and AIX or an unknown Unix gets an empty
				  // string. On Windows no value is stored, so %HOTSPOT_OPTION% stays literally in
				  // any Windows file that contains it.
				  substitutions.put(HOTSPOT_OPTION, "-server"); 
			  } else if (!WINDOWS_SYSTEM.equals(getCurrentOs())) {
				  substitutions.put(HOTSPOT_OPTION, ""); 
			  }
			  
			  String javaPath = "";
			  
			  // AIX keeps its java launcher under sh rather than bin. On Windows the result
			  // becomes bin\java.
			  if  (AIX_SYSTEM.equals(getCurrentOs())) {
				  javaPath = "sh/java";  
			  } else {
				  javaPath = "bin/java";  
			  }
			  
			  if  (WINDOWS_SYSTEM.equals(getCurrentOs())) {	
				  javaPath = StringUtility.replaceAll(javaPath, this.UNIX_FILE_SEPARATOR, this.WINDOWS_FILE_SEPARATOR);  
			  }
			  
			  substitutions.put(JAVA_PATH, javaPath);
			  
			  // Must run before the two derive methods, because they are gated on the flags this
			  // method sets.
			  detectSearchEngines();
			
			  if (veritySupported) {
				  deriveVerityValues();
			  }
		 
			  if (autonomySupported) {
				  deriveAutonomyValues();
			  }
			  
			  success = true;
			
		  }
		  
		  return success;
	  }
	  
	  /**
	   * Load properties from database.properties file in order to create database connection for
	   * local migration process.
	   * 
	   * @return boolean
	   */
	  private boolean getDatabaseProperties() {
		  
		  // Reads database.properties directly, separate from the Database singleton that
		  // initDatabaseDriver loads.
		  String dbPropFile    	= this.portalPath +File.separator +"properties" +File.separator +"database.properties";
		  Properties property = new Properties();
		  
		  try {
		  	FileInputStream fis = new FileInputStream(dbPropFile);
        	property.load(fis);
		  } catch (Exception e) {
			  	 System.out.println("Unable to load Portal database properties located at: " +dbPropFile);
			  
			  return false;
		  }
		  
		  this.databaseType = property.getProperty("database.type");
		  
		  this.jdbcDriver = property.getProperty("jdbc.driver");
		  
		  this.jdbcURL = property.getProperty("jdbc.url");
		 
		  this.databaseUN = property.getProperty("database.username");
		  
		  // An encoded password is Base64-decoded. If decoding throws, the exception is swallowed,
		  // databasePW stays null, and the method still reports success.
		  if (property.getProperty("database.password.encoded").equals("1")) {
		  
			  String tempPW = property.getProperty("database.password");
			  
			  try {
				  this.databasePW = Base64.decode(tempPW);
			  } catch (Exception e) {}
		  } else {
			  
			  this.databasePW = property.getProperty("database.password");
		  }

		  System.out.println("      Database properties loaded... ");
		 
		  return true;
	  }
	  
	  /**
	   * Determines the values of the verity specific settings and adds them to the
	   * variable substitutions.
	   */
	  private void deriveVerityValues() {
		  
		  	String version = (String) substitutions.get(VERSION);
		  	String installDir = (String) substitutions.get(INSTALL_DIR);
		  
		  	if (isOldVerisionOfVerity()) {
		  
		  		substitutions.put(VERITY_BIN, installDir +"verity/bin/");
		  		substitutions.put(VERITY_INI, installDir +"verity/bin/inetsrch.ini");
		  		substitutions.put(VERITY_COLLECTION, this.VERITY_COLLECTION_CS);
		  		substitutions.put(VERITY_OPTION, this.VERITY_OPTION_ENGLISH);
		  	
		  		substitutions.put(VERITY_COLLECTION_JA, this.VERITY_COLLECTION_CS );
		  		substitutions.put(VERITY_OPTION_JA, this.VERITY_OPTION_ENGLISH);
		  		substitutions.put(VERITY_COLLECTION_ZH, this.VERITY_COLLECTION_CS);
		  		substitutions.put(VERITY_OPTION_ZH, this.VERITY_OPTION_ENGLISH);
		  		substitutions.put(VERITY_COLLECTION_ZH_TW, this.VERITY_COLLECTION_CS);
		  		substitutions.put(VERITY_OPTION_ZH_TW, this.VERITY_OPTION_ENGLISH);
		  		substitutions.put(VERITY_COLLECTION_KO, this.VERITY_COLLECTION_CS);
		  		substitutions.put(VERITY_OPTION_KO, this.VERITY_OPTION_ENGLISH);
		  	
		  	} else {
		  
		  		// On an unknown Unix, getVerityOS returns an empty string, which gives paths such
		  		// as <install>verity//bin/.
		  		String verityOS = getVerityOS();
		  		
		  		System.out.println("      verityOS = " +verityOS);

		  		substitutions.put(VERITY_BIN, installDir +"verity/" + verityOS +"/bin/");
		  		substitutions.put(VERITY_INI, installDir  +"verity/" + verityOS +"/bin/inetsrch.ini");
		  	
		  		if (this.LINUX_SYSTEM.equals(operatingSystem)) {
		  			substitutions.put(VERITY_COLLECTION, this.VERITY_COLLECTION_PORTAL);
		  			substitutions.put(VERITY_OPTION, this.VERITY_OPTION_ENGLISH);
		  		} else {
		  			substitutions.put(VERITY_COLLECTION, this.VERITY_COLLECTION_PORTALX);
		  			substitutions.put(VERITY_OPTION, this.VERITY_OPTION_ENGLISHX);
		  		}
		  		
		  		substitutions.put(VERITY_COLLECTION_JA, this.VERITY_COLLECTION_PORTAL_JA);
		  		substitutions.put(VERITY_OPTION_JA, this.VERITY_OPTION_PORTAL_JA);
		  		substitutions.put(VERITY_COLLECTION_ZH, this.VERITY_COLLECTION_PORTAL_ZH);
		  		substitutions.put(VERITY_OPTION_ZH, this.VERITY_OPTION_PORTAL_ZH);
		  		substitutions.put(VERITY_COLLECTION_ZH_TW, this.VERITY_COLLECTION_PORTAL_ZH_TW);
		  		substitutions.put(VERITY_OPTION_ZH_TW, this.VERITY_OPTION_PORTAL_ZH_TW);
		  		substitutions.put(VERITY_COLLECTION_KO, this.VERITY_COLLECTION_PORTAL_KO);
		  		substitutions.put(VERITY_OPTION_KO, this.VERITY_OPTION_PORTAL_KO); 		
		  	} 
	  }
	  
	  /**
	   * 
	   * Returns the current operating system, as determined from the System.getProperty("os.name")
	   */
	  private String getCurrentOs() {
			
		// os.name is lowercased and matched by prefix in a fixed order. For example, "Windows XP"
		// gives win, "SunOS" gives solaris, and "HP-UX" gives hpux.
		boolean checkedOs = false; 
		 
		String osName = System.getProperty("os.name").toLowerCase();

		if (osName.startsWith("win")) {
			checkedOs = true;
			return this.WINDOWS_SYSTEM; 
		} 
		
		if (osName.startsWith("hp")) {	
			checkedOs = true;
			return this.HPUX_SYSTEM;
		}
		
		if (osName.startsWith("aix")) {	
			checkedOs = true;
			return this.AIX_SYSTEM;
		}
		
		if (osName.startsWith("sun") || osName.startsWith("sol")) {
			checkedOs = true;
		  	return this.SOLARIS_SYSTEM;
		}
		
		if (osName.startsWith("linux")) {
			checkedOs = true;
			return this.LINUX_SYSTEM;
		}
		
		// unknown, but find unix separator, assume it is generic unix OS and return generic unix
		if (this.UNIX_FILE_SEPARATOR.equals(File.separator)) {
		  if (!checkedOs) {
			  System.out.println("Unknown Operating System");
		  }
		  checkedOs = true;
		  return this.UNKNOWN_UNIX_SYSTEM; 
		}
		
		System.out.println("Unknown Operating System");
		
		// Exits with status 0 when the OS is neither recognised nor Unix-like, so nothing after
		// this point runs. The return below exists only to satisfy the compiler.
		System.exit(0);

		return new String();
		
	  }
	  
	  /**
	   * Returns the current verity platform as expected in verity.properties (which differs
	   * slightly from other elements of the environment).
	   * 
	   * @return - verity platform
	   */
	  private String getVerityOS() {
		
		// Maps the cached operatingSystem to a Verity suffix, and returns an empty string for an
		// unknown Unix. For example, hpux gives _hpux11.
		if ( this.operatingSystem.equals(this.WINDOWS_SYSTEM) ) {
		  return this.WINDOWS_VERITY_PLATFOM;	
		}
		 
		if ( this.operatingSystem.equals(this.HPUX_SYSTEM) ) {
		  return this.HPUX_VERITY_PLATFOM;	
		}
		
		if ( this.operatingSystem.equals(this.AIX_SYSTEM) ) {
		  return this.AIX_VERITY_PLATFOM;	
		}
		
		if ( this.operatingSystem.equals(this.LINUX_SYSTEM) ) {
		  return this.LINUX_VERITY_PLATFOM;	
		}
		
		if ( this.operatingSystem.equals(this.SOLARIS_SYSTEM) ) {
		  return this.SOLARIS_VERITY_PLATFOM;	
		}
		
		return "";
	  }
	  
	  /**
	   * Update local.properties file with the following properties:
	   * 
	   * version (4.01).
	   * default.spider.impl (set to basic spider impl).
	   * xml.sax.parser (IBM validating parser replaced by the xerces parser).
	   * authentication.title (Portal / 3, ...) set to Portal.
	   */
	  private void updateLocalPropertyFile() {

		// Changes are made in memory and then written out with Properties.store. That rewrites the
		// whole file as key=value lines, adds a timestamp comment, and does not keep the original
		// comments or key order.
		localProperties.setProperty("version", this.NEW_VERSION);
	    localProperties.setProperty("default.spider.impl", "com.ca.portal.base.spiderservice.BasicSpiderImpl");
	    
	    String authTitle = localProperties.getProperty("authentication.title");
	    
	    boolean authChange = false;
	    
	    // Any title that starts with "Portal / 3", such as "Portal / 3.5", is reset to "Portal". A
	    // missing title is left missing.
	    if ((authTitle != null) && (authTitle.startsWith("Portal / 3"))) {
	    	
	    	authChange = true;
	 
	    	localProperties.setProperty("authentication.title", "Portal");
	    }
	    
	    String parserImpl = localProperties.getProperty("xml.sax.parser");
	    // The parser class name is compared without regard to case; any other parser value is left
	    // as it is.
	    if (parserImpl != null && parserImpl.equalsIgnoreCase("com.ibm.xml.parsers.ValidatingSAXParser")){	    	
	    	localProperties.setProperty("xml.sax.parser", 
	    	"org.apache.xerces.parsers.SAXParser");
	    	System.out.println("    Setting local.properties 'xml.sax.parser' to org.apache.xerces.parsers.SAXParser");
	    }
	    
		FileOutputStream out =null;
	    try {

	    	String localProps = portalPath  +File.separator+ "properties" +File.separator+ "local.properties";
			File file = new File(localProps);
	    	// Overwrites local.properties in place. If writing fails partway, the file may be left
	    	// incomplete, and the stack trace is printed.
	    	out = new FileOutputStream(file);
			localProperties.store(out, "");
		    System.out.println("    Setting local.properties 'version' to " +this.NEW_VERSION);
		    System.out.println("    Setting local.properties 'default.spider.impl' to com.ca.portal.base.spiderservice.BasicSpiderImpl"); 
			if (authChange) {
			    System.out.println("    Setting local.properties 'authentication.title' to Portal"); 
			}

	    } catch (Exception e) {
	      System.out.println("Failed to save local.properties");
	      System.out.println("");
	      e.printStackTrace() ;
	    } finally {
	        if (out != null) {
	            try { 
	         	   out.close();	 
	            } catch (IOException e) {
	         	   e.printStackTrace();
	            }
	        }
	    }
	  }
	  
	  /**
	   * Returns a connection to the database that is configured for Portal server.
	   * 
	   */
	  public Connection getConnection() {
		  
		  // The driver is loaded each time this is called. If the pool throws, the trace is
		  // printed and null is returned, so callers must check for null.
		  initDatabaseDriver();
		  
		  Connection connection = null;
		  
		  try {
			  connection = PreparedConnectionPool.getConnection(jdbcURL, this.databaseUN, this.databasePW);
		  	} catch (Exception e) {
			  e.printStackTrace();
		  }
		
		  return connection;
	  }
	  
	  /**
	   * Load database driver in preperation of performing local migration database operations.
	   * 
	   */
	  private void initDatabaseDriver() {
		  
		  try {
			  // Database is loaded before its jdbc.driver is read. The SequeLink processor is
			  // registered after the driver is loaded.
			  Database.getInstance().load();
			  PreparedConnectionPool.loadDriver(Database.getInstance().get("jdbc.driver"));
			  PreparedConnectionPool.registerConnectionProcessor(new SequeLinkConnectionProcessor());
		  
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
	  }
	  
	  /**
	   * File copying method that copies files from source to destination directory. 
	   * 
	   * This method also calls the replaceAndCopy method to perform the variable substitutions 
	   * collected from the Portal property files.
	   * 
	   * @param sourceDir
	   * @param destinationDir
	   * @param unicode - whether the unicode escape characters should be used for performing variable substitutions.
	   *    True = unicode escaped character values are substituted for variable tokens.  False = regular string
	   *    values are substituted for variable tokens.
	   */
	  private void traverse(String sourceDir, String destinationDir, boolean unicode) {
		  
		  // Copies a directory tree, running every regular file through replaceAndCopy and
		  // creating target directories as it goes. If the source directory doesn't exist, list()
		  // returns null; the resulting exception is caught and printed, and that tree is skipped.
		  try {
			  
			  File source = new File(sourceDir);
			  File destination = new File(destinationDir);

			  if (!destination.exists()){
				  // mkdir creates only the last path element, so the parent of destinationDir must
				  // already exist.
				  destination.mkdir();
			  }
			  
			  String [] list = source.list();
			  
			  for (int i = 0; i < list.length; i++) {
				  
				  // Entries that are neither regular files nor directories are skipped.
				  if ( new File(source ,list[i]).isFile() ) {
					  
					  // copy the file
					  replaceAndCopy(new File(source, list[i]), new File(destination, list[i]), unicode);

				  } else if (new File(sourceDir, list[i]).isDirectory() ) {
					  
					  // recurse
					  File oldDir   = new File(source ,list[i]);
					  File newDir = new File(destination, list[i]); 
					  newDir.mkdir();
					  traverse ( oldDir.getPath(), newDir.getPath(), unicode );
				  }
			  }

			  } catch (Exception e) {
				  e.printStackTrace();
			  }
		}
	  
	  /**
	   * Performs variable substitution on a source string.
	   * 
	   * @param source - string to perform substititions on
	   * @param oldSubstring - substring to be replaced
	   * @param newSubstring
	   * @return
	   */
	  private String replaceAll(String source, String oldSubstring, String newSubstring) {
		  
		  // Replaces every occurrence from left to right. After each replacement the search
		  // continues newLength characters later, just past the inserted text, so a replacement
		  // that contains the old text is not matched again. For example, with "a%HOST%b" and
		  // %HOST% set to srv, the result is "asrvb" and the next search starts at index 4 and
		  // finds nothing.
		  int oldLength = oldSubstring.length();
		  int newLength = newSubstring.length();
		  
		  for (int lastIndex = 0;				   
			  (lastIndex = source.indexOf(oldSubstring, lastIndex)) >= 0;
			  lastIndex += newLength) {
			  source = new StringBuffer()
			  .append(source.substring(0, lastIndex))
			  .append(newSubstring)					   
			  .append(source.substring(lastIndex + oldLength))
			  .toString();				   
		  }
		  
		  return source;
	  }
	  
	  /**
	   * Performs a variable substitution that uses the unicode escape sequences for substitued values.  
	   * 
	   * @param source - string to perform substititions on
	   * @param oldSubstring - substring to be replaced
	   * @param newSubstring
	   * @return
	   */
	  private String replaceAllUsingUnicode(String source, String oldSubstring, String newSubstring) {
		  
		  // Same scan as replaceAll, but the inserted text is
		  // UnicodeTranslator.unicode(newSubstring). The search still moves forward by newLength,
		  // the length of the raw value.
		  int oldLength = oldSubstring.length();
		  int newLength = newSubstring.length();
		  
		  for (int lastIndex = 0;				   
			  (lastIndex = source.indexOf(oldSubstring, lastIndex)) >= 0;
			  lastIndex += newLength) {
			  source = new StringBuffer()
			  .append(source.substring(0, lastIndex))
			  .append(UnicodeTranslator.unicode(newSubstring))					   
			  .append(source.substring(lastIndex + oldLength))
			  .toString();				   
		  }
		  
		  return source;
	  }
	  
	  /**
	   * Performs variable substitutions on a file and saves the replacements to a new destination.
	   * 
	   * @param source - file to perform replacements on
	   * @param destination - file to save changes into
	   * @param unicode - whether the unicode escape characters should be used for performing variable substitutions.
	   *    True = unicode escaped character values are substituted for variable tokens.  False = regular string
	   *    values are substituted for variable tokens.
	   */
	  private void replaceAndCopy(File source, File destination, boolean unicode) {
		  
		  // Every file, binary ones included, is read as lines of text and written back. Line
		  // endings become the platform separator, and the file always ends with one.
		  try {
		 
			  String content = loadFileAsString(source);
			  
			  Set keys = substitutions.keySet();  
			  
			  String key = null;
			  String value = null;
			  
			  // HashMap gives no fixed order, so tokens are replaced in an unspecified order. A
			  // value that itself contains another token may or may not have that token replaced
			  // as well.
			  for (Iterator i = keys.iterator(); i.hasNext(); ) {
				  
				  key   		= (String) i.next();
				  value 	= null;
				  
				  if (key != null) {
					  value = (String) substitutions.get(key);
				  }
				  
				  if (value != null) {
					  
					  if (unicode) {
					  		content = replaceAllUsingUnicode(content, key, value);
					  } else {
					  		content = replaceAll(content, key, value);
					  }
				  }
			  }
			  
			  saveStringAsFile(content, destination);
			  
		       
		  } catch (Exception e) {
			 e.printStackTrace();
		  }
	  }
	  
	 /**
	   * load a file as a string.  
	   */
	  private String loadFileAsString(File inFile) throws IOException {
		  
	      BufferedReader br = null;
	      StringBuffer sb = new StringBuffer();
	      
	      try {
	        // FileReader uses the platform default charset.
	        br = new BufferedReader(new FileReader(inFile));
	        sb = new StringBuffer();
	        String s;
	        
	        while ((s = br.readLine()) != null) {
	          // Each line is followed by the platform line separator, so "\r\n" lines read on Unix
	          // come out as "\n", and a last line without a newline gains one.
	          sb.append(s).append(System.getProperty("line.separator"));
	        }
	        
	      } finally {
	    	  if (br != null) try { br.close(); } catch (Exception ignore) {}
	      }
	      
	      return sb.toString();
	  }
	  
	  /**
	   * Saves a string to file
	   * 
	   * @param str - string to save
	   * @param outFile - file to write contents to
	   * @throws IOException
	   */
	  public static void saveStringAsFile (String str, File outFile) throws IOException {
		  
	    // FileWriter truncates outFile and writes in the platform default charset. The parent
	    // directory must already exist.
	    BufferedWriter bw = null;
	    
	    try {
	      bw = new BufferedWriter (new FileWriter(outFile));
	      bw.write(str);
	    } finally {
	    	
	      if (bw != null) try { bw.close(); } catch (Exception ignore) {}
	    }
	  }
	  
	  /**
	   * Cleanup the upgrade process by removing temporary upgrade files.
	   */
	  private void cleanup() {
		  
		  System.out.println("    Removing temporary upgrade files... ");
		  
		  // Deletes the template directory and temp/localhost_8080. Because deleteDirectory
		  // swallows failures, any file that can't be removed is simply left behind.
		  String tempDir 	=  this.portalPath +File.separator +"migrate_temp"; 
		  
		  String unixMigrationScript   	=  this.portalPath +File.separator +"migrate.sh"; 
		  String windowsMigrationFile    =  this.portalPath +File.separator +"migrate.bat";
		  
		  String unixPortalScript   	=   this.portalPath +File.separator +"portal.sh"; 
		  String windowsPortalFile    =   this.portalPath +File.separator +"portal.bat";
		
		  File file = new File(tempDir);
		
		  // delete tmp directory
		  deleteDirectory(file);
		  
		  tempDir = this.portalPath	 +File.separator +"temp" +File.separator +"localhost_8080";
		  file = new File(tempDir);
		  
		  // delete localhost_8080 directory
		  deleteDirectory(file);
		 
		  try {
		  	// getInstance is called before getPool, and any failure while shutting down the pool
		  	// is ignored.
		  	PortalDatabase.getInstance();
		  	PortalDatabase.getPool().destroy();
		  } catch (Exception e) {
			  // ignore
		  }

		  // The scripts for the other platform are removed: Windows deletes the .sh files, every
		  // other OS deletes the .bat files.
		  if (this.WINDOWS_SYSTEM.equals(getCurrentOs())) {
		  	  file = new File(unixPortalScript);
		  	  file.delete();
			
		  	  file = new File(unixMigrationScript);
		  	  file.delete();
		  } else {
			  file = new File(windowsPortalFile);
		  	  file.delete();
			
		  	  file = new File(windowsMigrationFile);
		  	  file.delete();
		  }
		  
		  System.out.println("Portal 4.0 upgrade is complete ");
	  }

	  /**
	   * Delete directory and all of it's contents
	   * @param dir
	   */
	  private void deleteDirectory(File dir) {
		  
		  try {
		  
			  // Deletes depth-first. File.delete removes only empty directories, so the children
			  // go before the directory itself. A missing directory returns quietly.
			  if(!dir.exists()) return;
			  
			  String[] entries = dir.list();
			  
			  for(int i = 0; i < entries.length; i++) {		 
			  	File f = new File(dir, entries[i]);
			  	if(f.isDirectory()) {
			  		deleteDirectory(f);
			  	} else {		 
			  		f.delete();
			  	}
			  }
			  
			  dir.delete();
		  
		  } catch (Exception ignore) {}
	  }
	  
	  /**
	   * Sets 755 permissions on *nix systems by running chmod, recursively
	   * for directories.
	   */
	  private void setUnixPermissions(String fileOrDir, boolean isDirectory) {
		  
		  // Runtime.exec starts chmod and returns at once. The exit status is not checked, so
		  // chmod may still be running when the migration moves on.
		  if (isDirectory) {
			  
			  try {
			    String[] args = new String[]{"chmod", "-R", "755", fileOrDir};
	
			    Runtime.getRuntime().exec(args);
	
			  } catch (Exception e) {
			    e.printStackTrace();
			  }
		  } else {
			  
			  try {
			    String[] args = new String[]{"chmod", "755", fileOrDir};
	
			    Runtime.getRuntime().exec(args);
	
			  } catch (Exception e) {
			    e.printStackTrace();
			  }
		  }
	  }
	  
	  /**
	   * Detect which search engine (if any) is used by this installation of Portal 3.5
	   */
	  private void detectSearchEngines() {
		  
		  InputStream fis = null;
		  
		  // Verity is detected only by whether verity.properties exists; its contents are not
		  // read.
		  String verityProperties = this.portalPath +File.separator +"properties" +File.separator +"verity.properties";
		  
		  File verityPropFile = new File(verityProperties);
		  
		  if (verityPropFile.exists()) {
			  veritySupported = true;
		  }
		  
		  String autonomyPropertiesPath = this.portalPath	 +File.separator +"properties" +File.separator +"autonomy.properties";
		  
		  File autonomyPropFile = new File(autonomyPropertiesPath);
		  
		  // When autonomy.properties exists, Autonomy is marked supported, but this host counts as
		  // master only if the file named by dre.cfg exists. Non-master hosts still get their
		  // properties updated and the shared Autonomy tree copied.
		  if (autonomyPropFile.exists()) {
			 
			  autonomySupported = true;
			  
        	  try {
        		fis = new FileInputStream(autonomyPropFile);
			  	} catch (Exception e) {
			  		e.printStackTrace();
			  	}
			  
			  	Properties autonomyProperties = new Properties();
			  	try {
			  		autonomyProperties.load(fis);
			  	} catch (Exception e) {
			  		e.printStackTrace();
			  	}
			  	
			  	String autonomyConfig = (String)autonomyProperties.get("dre.cfg");
			  	
			  	// if the autonomy master config file does not exist, then we forego upgrading autonomy
			  	File autonomyConfigFile = new File(autonomyConfig);
			  	
			  	if (autonomyConfigFile.exists()) {
			  		isAutonomyMaster = true;
			  	}
		  }

	  }
	  
	  /**
	   * Add extra values to the map of variable subsitutions.
	   *
	   */
	  private void deriveAutonomyValues() {
		  
		  
		  // The file is read a second time here, separately from detectSearchEngines.
		  String autonomyPropertiesPath = this.portalPath	 +File.separator +"properties" +File.separator +"autonomy.properties";
		  File autonomyPropFile = new File(autonomyPropertiesPath);
		  
		  InputStream fis = null;
		  
		  try {
			fis = new FileInputStream(autonomyPropFile);
		  	} catch (Exception e) {
			  e.printStackTrace();
		  }
		  
		  Properties autonomyProperties = new Properties();
		  try {
			  autonomyProperties.load(fis);
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  
		  System.out.println("    Retrieving autonomy properties from file... ");
		  
		  String autonomyQueryPort = (String)autonomyProperties.get("query.port");
		  String autonomyIndexPort = (String)autonomyProperties.get("index.port");
		  String portalTempDir = (String)autonomyProperties.get("temp.directory");
		  String portalIndexPort = (String)autonomyProperties.get("idx.thread.port");
		  String portalServerIp = (String)autonomyProperties.get("valid.ip.address");
		  
		  if (portalServerIp != null && portalServerIp.startsWith("127.0.0.1,")) {
			   portalServerIp = portalServerIp.substring(portalServerIp.indexOf(",")+1, portalServerIp.length()); 
		  }
		  
		  System.out.println("    AUTONOMY_QUERY_PORT = " +autonomyQueryPort);
		  System.out.println("    AUTONOMY_INDEX_PORT = " +autonomyIndexPort);
		  System.out.println("    PORTAL_TEMP_DIR = " +portalTempDir);
		  System.out.println("    PORTAL_INDEX_PORT = " +portalIndexPort);
		  System.out.println("    PORTAL_SERVER_IP = " +portalServerIp);
		 
		  // Any of these that are absent from the file are stored as null, so replaceAndCopy
		  // leaves those tokens in place.
		  substitutions.put(AUTONOMY_QUERY_PORT, autonomyQueryPort);
		  substitutions.put(AUTONOMY_INDEX_PORT, autonomyIndexPort);
		  substitutions.put(PORTAL_TEMP_DIR, portalTempDir);
		  substitutions.put(PORTAL_INDEX_PORT, portalIndexPort);
		  substitutions.put(PORTAL_SERVER_IP, portalServerIp);
		  
	  }
	  
	  /**
	   * Unzip the autonomy binaries for the current platform into the autonomy directory.
	   */
	  private void deployAutonomyBinaries() {
		  
		  // The zip is picked by the current OS name, for example
		  // migrate_temp/platform/linux/autonomy.zip, and unpacked into <root>/autonomy.
		  String zipSource  		= this.portalPath +File.separator +"migrate_temp" +File.separator +"platform" +File.separator +
		  					  		getCurrentOs() +File.separator +"autonomy.zip";
		  
		  ZipUtility.unzip(zipSource, this.portalPath +File.separator +"autonomy");
	  }
	  
	  /**
	   * Unzip the tomcat binaries into the Portal directory.
	   */
	  private void deployTomcatBinaries() {
		  
		  // The same Tomcat archive from the common folder is used on every platform. It is
		  // unpacked straight into the Portal root.
		  String zipSource  		= this.portalPath +File.separator +"migrate_temp" +File.separator +"platform" +File.separator +
		  								"common" +File.separator +"tomcat.zip";
		  
		  ZipUtility.unzip(zipSource, this.portalPath);
	  }
	  
	  /**
	   * Update autonomy.properties to include txt and java extensions.
	   *
	   */
	  private void updateAutonomyPropertyFile() {
		  
		  // The line is appended every time this runs; it is not merged into the file. With
		  // Properties.load, a later duplicate key replaces an earlier one, so this txt.ext value
		  // is the one that takes effect.
		  String extraInfo = "\ntxt.ext=txt,text,c++,c,cc,cpp,h++,h,java,pl,log\n";
		
		  String autonomyPropertiesPath = this.portalPath	 +File.separator +"properties" +File.separator +"autonomy.properties";
		  
		  try {
		  		File autonomyPropFile = new File(autonomyPropertiesPath);
		  
		  		StringBuffer content = new StringBuffer(loadFileAsString(autonomyPropFile));

		  		content.append(extraInfo);
		  
		  		saveStringAsFile(content.toString(), autonomyPropFile);
		  
		  } catch (Exception e) {
		  
		  		e.printStackTrace();
		  }

	  }
	  
	   /**
		   * Update localization.properties to include date format locales.
		   * Each language comment line is followed by its date format, e.g.
		   * #English
		   * en.guidateformat=mdy
		  */
		  private void updateLocalizationPropertyFile() {
			   
			   // Date Format Keys
			   String english 						= "#English";
			   String englishDateFormat 			= "en.guidateformat=mdy";
			   
			   String german 						= "#German";
			   String germanDateFormat 		= "de.guidateformat=dmy";
			   
			   String french							= "#French";
			   String frenchDateFormat 			= "fr.guidateformat=dmy";
			   
			   String italian 						= "#Italian";
			   String italianDateFormat 		= "it.guidateformat=dmy";
			   
			   String spanish 				= "#Spanish";
			   String spanishDateFormat 		= "es.guidateformat=dmy";
			   
			   String japanise 				= "#Japanese";
			   String japaniseDateFormat 		= "ja.guidateformat=ymd";
			   
			   String korean 				= "#Korean";
			   String koreanDateFormat 		= "ko.guidateformat=ymd";
			   
			   String simplifiedChinese 				= "#Simplified Chinese";
			   String simplifiedChineseDateFormat 		= "zh.guidateformat=ymd";
			   
			   String traditionalChinese 				= "#Traditional Chinese";
			   String traditionalChineseDateFormat 		= "zh_TW.guidateformat=ymd";
			   
			   String defaultLanguage 				= "#Default";
			   String defaultDateFormat 			= "default.guidateformat=mdy";
			   
			   // Each language comment line in localization.properties maps to the same line
			   // followed by its date-format entry. For example, "#German" becomes
			   // "#German\nde.guidateformat=dmy".
			   HashMap additions = new HashMap();
			   
			   additions.put(english, englishDateFormat);
			   additions.put(german, germanDateFormat);
			   additions.put(french, frenchDateFormat);
			   additions.put(italian, italianDateFormat);
			   additions.put(spanish, spanishDateFormat);
			   additions.put(japanise, japaniseDateFormat);
			   additions.put(korean, koreanDateFormat);
			   additions.put(simplifiedChinese, simplifiedChineseDateFormat);
			   additions.put(traditionalChinese, traditionalChineseDateFormat);
			   additions.put(defaultLanguage, defaultDateFormat);
			   
			   try {
			  
			  	  String localizationPropertiesPath = this.portalPath		 +File.separator +"properties" +File.separator +"localization.properties";
			  
			  	  File localizationPropFile = new File(localizationPropertiesPath);
			  
			  	  String content = loadFileAsString(localizationPropFile);
			  	  
			  	  Iterator keys = additions.keySet().iterator();
		          String key = null;
		          String value = null;
		          
		          while ( keys.hasNext() ) {
		          	
		          	key   = (String) keys.next();
		          	value = (String) additions.get(key);
		          	
		          	String replacement = new StringBuffer().append(key).append("\n").append(value).toString();	
		          	// The replacement begins with the key, and replaceAll moves past the inserted
		          	// text before searching again, so each comment line is expanded once per call.
		          	// A "\n" is inserted even where the file's own lines use the platform
		          	// separator.
		          	content = replaceAll(content, key, replacement);
		          }

			      saveStringAsFile(content, localizationPropFile);

			   } catch (Exception e) {
					  e.printStackTrace();
			   }
	  
		 }
	  
	  /**
	   *  Checks to see if the 4.0 localization.properties file already exists.  If the file exists, we 
	   *  do not need to copy it (duplicate upgrade).
	   *
	   * @return boolean
	   */
	  private boolean localizationPropetyFileExists() {
		  
	      // The file's existence is the only thing checked; its contents are not.
	      String localizationPropertiesPath = this.portalPath		 +File.separator +"properties" +File.separator +"localization.properties";
	      File localizationPropFile = new File(localizationPropertiesPath);
		  
		  return localizationPropFile.exists();
	  }

	  /**
	   * copy the localization.properties from the migrate_temp dir over to the properties dir. 
	   */ 
	  private void moveLocalizationPropertiyFile() {
		  
		  try {
		  
			  // The copy goes through replaceAndCopy with plain values, so any tokens in the
			  // template are replaced without unicode escapes. Failures are ignored.
			  String source 		= this.portalPath +File.separator +"migrate_temp" +File.separator +"localization.properties";
			  File sourceFile = new File(source);
			  
			  String destination 	= this.portalPath +File.separator +"properties" +File.separator +"localization.properties";
			  
			  File destFile = new File(destination);
		  
			  // do not perform unicode substitutions
			  replaceAndCopy(sourceFile, destFile, false);
		  } catch (Exception ignore) {}
	  }
	  
	  /**
	   *  Checks to see if the 4.0 create_indexes.sql file already exists.  If the file exists, we 
	   *  do not need to copy it (duplicate upgrade).
	   *
	   * @return boolean
	   */
	  private boolean createIndexesFileExists() {
		  
	      // As with localization.properties, an existing create_indexes.sql is kept.
	      String createIndexesPath = this.portalPath		 +File.separator +"properties" +File.separator +"create_indexes.sql";
	      
	      File createIndexesFile = new File(createIndexesPath);
		  
		  return createIndexesFile.exists();
	  }
	  
	  /**
	   * copy the create_indexes.sql from the migrate_temp dir over to the properties dir. 
	   */
	  private void moveCreateIndexesFile () {
		  
		  try {
		  
			  // Substitutes plain values into the SQL template and writes it under properties.
			  // Errors are ignored.
			  String source 		= this.portalPath +File.separator +"migrate_temp" +File.separator +"create_indexes.sql";
			  File sourceFile = new File(source);
			  
			  String destination 	= this.portalPath +File.separator +"properties" +File.separator +"create_indexes.sql";
			  
			  File destFile = new File(destination);
		  
			  // no need for unicode substitutions
			  replaceAndCopy(sourceFile, destFile, false);
		  
		  } catch (Exception ignore) {}
		  
	  }
	  
	  /**
	   * Determine whether an old version of verity is installed.
	   * 
	   * @return boolean 
	   */
	  private boolean isOldVerisionOfVerity() {
		  
		  // the old verity format keeps the inetsrch config file directly under verity/bin
		  String verityConfigPath = this.portalPath +File.separator +"verity"		 +File.separator +"bin" +File.separator +"inetsrch.ini";
		  
		  // The check is made under the Portal root directory, while the Verity paths written into
		  // the files are built from install.directory.
		  File verityConfigFile = new File(verityConfigPath);
		  
		  return verityConfigFile.exists();
	  }
	  
	  /**
	   * Run the windows service upgrade script.
	   *
	   */
	  private void migrateService() {
		  
		  // cmd /c runs upgradeservice.bat. exec returns without waiting, and the script's output
		  // and exit status are not read. Only a failure to start the process is reported.
		  String path = this.portalPath + File.separator + "service" +  File.separator + "upgradeservice.bat";
		
		  String[] windowsBatchCommand = {"cmd", "/c", path};
		  Process process = null;
		  
		  System.out.println("    Upgrading windows service...");
	    
		  try {
		  		process = Runtime.getRuntime().exec(windowsBatchCommand);
		  } catch (Exception e) {
		  	 System.out.println("     Upgrading windows service failed " +e.getMessage());
		  }
	  }
}
