/*
 * Loads portal data from the command line or for callers: user directories from LDAP, NIS or CSV
 * sources, a compressed archive into a repository folder, or zipped page templates into the
 * template store. main sets up translation, encoding, class loading, the repository service, the
 * connection preparers and GlobalData in that order, then dispatches on its arguments, and its
 * finally block destroys the pool and exits. Template import unzips an archive into a staging or
 * keyed directory and reads a serialized DbEntries record to build and save a Template row. It
 * then moves the staged files under the saved key, rewrites preparse tags with that key and
 * requests a template reload. importTemplates sorts a directory of archives so that localized
 * variants follow their master template, and links them to the master's key.
 */
package com.ca.portal.base.importer;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.dbadapter.CounterRecDbAdapter;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.DocumentGroupsRecDbAdapter;
import com.ca.portal.base.dbadapter.DocumentRecDbAdapter;
import com.ca.portal.base.dbadapter.GlobalDbAdapter;
import com.ca.portal.base.dbadapter.GroupRecDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.dbadapter.PreferencesRecDbAdapter;
import com.ca.portal.base.dbadapter.RegistrationDbAdapter;
import com.ca.portal.base.dbadapter.RelationshipRecDbAdapter;
import com.ca.portal.base.dbadapter.ServerRecDbAdapter;
import com.ca.portal.base.dbadapter.SessionDbAdapter;
import com.ca.portal.base.dbadapter.TemplateDbAdapter;
import com.ca.portal.base.dbadapter.TransLogRecDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.dbadapter.UserRecDbAdapter;
import com.ca.portal.base.dbadapter.WorkplaceDbAdapter;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.properties.Csv;
import com.ca.portal.base.properties.Ldap;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Localization;
import com.ca.portal.base.properties.Nis;
import com.ca.portal.base.repository.RepositoryManager;
import com.ca.portal.base.repository.RepositoryService;
import com.ca.portal.base.util.Compressed;
import com.ca.portal.resources.util.Base64;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.resources.util.StringUtil;
import com.ca.portal.resources.util.io.MiscIO;
import com.ca.portal.util.ClassLoaderManager;
import com.ca.portal.util.Emacro;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LicensedLanguageController;
import com.ca.portal.util.i18n.LocaleUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.util.io.FileUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class allows users to import data from LDAP, NIS and CSV sources,
 * compressed files and templates.
 */
public class Importer {

	/**
     * String pattern that defines the preparser tag.
     */
    public static final String EMACRO_PREPARSE = "<EMACRO PREPARSE ";
    
    /**
     * Indicates that the import process should overwrite all files in a template.
     */
    public static final int OVERWRITE_ALL = 1;

    /**
     * Indicates that the import process should only overwrite static files in a template.
     */
    public static final int OVERWRITE_FILES_ONLY = 2;
    /**
     * Indicates that the import process should define a new template.
     */
    public static final int CREATE_NEW_TEMPLATE = 3;
    
    /**
     * Indicates that the import process should add a localized version to the
     * default template.
     */
    public static final int ADD_LOCALIZED = 4;
    
    /**
     * Reference to a translator.
     */
    public static Translator translator = null;

    /**
     * Saves the number of times the install templates have been requested so we know not to
     * install the default templates more than once.
     */
    private static int number_of_times_to_create_templates = 0;
    
    /**
     * True if import is run separately.
     */
    private static boolean isImportRunningSeparately = false;

    /**
     * Writer for displaying output to system error.
     */
    private static PrintWriter systemerr = new PrintWriter(System.err, true);

    /**
     * This is the main entry point.
     */
    public static void main(String[] args) {
        // Set first so that isImportRunningSeparately() reports true for the rest of this JVM run.
        isImportRunningSeparately = true;
        // When portal.dir is given, the properties directory is built by plain concatenation, so
        // the value must end with a separator; "/opt/portal/" gives "/opt/portal/properties/".
        String portaldir = System.getProperty("portal.dir");
        if (portaldir != null)
            System.setProperty("portal.prop.dir", portaldir + "properties/");
        // The default locale comes from the licensed server language, and the resulting translator
        // is stored in the static field that every message in this class, usage included, goes
        // through.
        TranslatorController.getInstance().setBaseResourceLocation(Localization.getInstance().get("localization.resource.dir"));
        TranslatorController.getInstance().setDefaultLocale(LocaleUtility.parseLocaleStr(LicensedLanguageController.getLicensedServerLanguage()));
        translator = TranslatorController.getInstance().getDefaultTranslator();
        // Set the encoding to the one used by the current server locale.
        String serverEncoding = EncodingManager.getEncodingFromLocaleString(LicensedLanguageController.getLicensedServerLanguage());
        // The same licensed language chooses the encoding for both database localization and
        // Base64, so strings written by one can be read by the other.
        LocalizationUtility.setEncoding(serverEncoding);
        // Set encoding object used to encode and decode Base64 encoded strings
        Base64.setEncoding(serverEncoding);
        GlobalData.initBase(3);
        
        // Create classes loader
        String classesdir = Local.getInstance().get("install.directory") + "classes";
        String jarsdir = Local.getInstance().get("install.directory") + "lib";
        try {
        	// GlobalData's Class is cached in globalDataClass on first use, and its class loader
        	// is handed to ClassLoaderManager.init with the classes and lib directories; a failure
        	// is only logged, and the import continues.
        	ClassLoader cl = (globalDataClass == null ? (globalDataClass = classForName("com.ca.portal.base.GlobalData")) : globalDataClass).getClassLoader();
            ClassLoaderManager.init(classesdir, jarsdir, cl);
        } catch (Exception e) {
            Log.log(e);
        }
        // The documents a compressed import saves go to the repository the portal's start registers.
        try {
            // The class named by repository.service.impl is created reflectively through its
            // no-argument constructor; if that fails the error is logged and startup goes on.
            RepositoryManager.addRepositoryService("DEFAULT_REPOSITORY",
                (RepositoryService) Class.forName(Local.getInstance().get("repository.service.impl")).newInstance());
        } catch (Exception e) {
            Log.log(e);
        }
        
        // Any exception from here to the end of dispatch is reported as a database connection
        // error; the finally below destroys the pool and exits even after a branch has returned.
        try {
            // Support Connectionpreparers.
    		GlobalData.setSupportOfOpenConnections();
    		PreparedConnectionPool.registerConnectionPreparer(DocumentRecDbAdapter.getConnectionPreparer());
    		PreparedConnectionPool.registerConnectionPreparer(GroupRecDbAdapter.getConnectionPreparer());
    		PreparedConnectionPool.registerConnectionPreparer(ObjectRecDbAdapter.getConnectionPreparer());
    		PreparedConnectionPool.registerConnectionPreparer(RelationshipRecDbAdapter.getConnectionPreparer());
    		PreparedConnectionPool.registerConnectionPreparer(ServerRecDbAdapter.getConnectionPreparer());
    		PreparedConnectionPool.registerConnectionPreparer(UserRecDbAdapter.getConnectionPreparer());
    		PreparedConnectionPool.registerConnectionPreparer(UserDbAdapter.getConnectionPreparer());
    		PreparedConnectionPool.registerConnectionPreparer(DocumentGroupsRecDbAdapter.getConnectionPreparer());
    		PreparedConnectionPool.registerConnectionPreparer(DocumentDbAdapter.getConnectionPreparer());
    		PreparedConnectionPool.registerConnectionPreparer(TransLogRecDbAdapter.getConnectionPreparer());
    		PreparedConnectionPool.registerConnectionPreparer(GlobalDbAdapter.getConnectionPreparer());
    		PreparedConnectionPool.registerConnectionPreparer(PreferencesRecDbAdapter.getConnectionPreparer());
    		PreparedConnectionPool.registerConnectionPreparer(CounterRecDbAdapter.getConnectionPreparer());
    		PreparedConnectionPool.registerConnectionPreparer(TemplateDbAdapter.getConnectionPreparer());
    		PreparedConnectionPool.registerConnectionPreparer(WorkplaceDbAdapter.getConnectionPreparer());
            PreparedConnectionPool.registerConnectionPreparer(SessionDbAdapter.getConnectionPreparer());
            // the first run makes the database, and its registration table is filled through this adapter
            PreparedConnectionPool.registerConnectionPreparer(RegistrationDbAdapter.getConnectionPreparer());
    		// Runs only after every connection preparer above has been registered with the pool.
    		GlobalData.init(72, null);
    		// Optionally use Cp437, a JVM supported Western European string encoding that uses 8 bits,
    		// for the console output.
    		if ("true".equals(Local.getInstance().get("show.western.european.console.chars")))
    		{
    			// If the JVM does not support Cp437, the writer falls back to the platform
    			// default, so console output works either way.
    			try {
					systemerr = new PrintWriter(new OutputStreamWriter(System.err, "Cp437"), true);
				} catch (UnsupportedEncodingException uee) {
					systemerr = new PrintWriter(System.err, true);
				}
    		} else {
    			systemerr = new PrintWriter(System.err, true);
    		}
			// With no arguments, usage is printed without the unknown-option line; System.exit
			// here ends the JVM at once, so the finally block's pool cleanup does not run.
			if (args.length == 0) {
				usage(null);
				System.exit(0);
			}
			
			// Handle Compressed importer calls.
			if ("compressed".equalsIgnoreCase(args[0]))
			{
				// Each option defaults to the empty string, so an option left out reaches
				// importData as "". The word "compressed" itself matches none of the prefixes
				// below.
				String portalUser = "";
				String source = "";
				String location = "";
				String groups = "";
				String folderPerm = "";
				String docPerm = "";
				String mimeType = "";
				String interval = "";
				for (int j = 0; j < args.length; j++)
				{
					// Keys match case-insensitively, and the value is everything after the first
					// '=' with its case kept, so "Source=C:\a=b.zip" yields "C:\a=b.zip". A
					// repeated key overwrites the earlier value.
					if (args[j].toLowerCase().startsWith("user="))
						portalUser = args[j].substring(args[j].indexOf("=") + 1);
					else if (args[j].toLowerCase().startsWith("source="))
						source = args[j].substring(args[j].indexOf("=") + 1);
					else if (args[j].toLowerCase().startsWith("location="))
						location = args[j].substring(args[j].indexOf("=") + 1);
					else if (args[j].toLowerCase().startsWith("groups="))
						groups = args[j].substring(args[j].indexOf("=") + 1);					     
					else if (args[j].toLowerCase().startsWith("folderperm="))
						folderPerm = args[j].substring(args[j].indexOf("=") + 1);
					else if (args[j].toLowerCase().startsWith("docperm="))
						docPerm = args[j].substring(args[j].indexOf("=") + 1);
					else if (args[j].toLowerCase().startsWith("mimetype="))
						mimeType = args[j].substring(args[j].indexOf("=") + 1);
					else if (args[j].toLowerCase().startsWith("interval="))
						interval = args[j].substring(args[j].indexOf("=") + 1);
				}
				// user, source and location are required; if any is blank or only whitespace, the
				// compressed usage is printed and nothing is imported.
				if (portalUser.trim().equals("") || source.trim().equals("") || location.trim().equals(""))
				{
					systemerr.println();
					systemerr.println();
					systemerr.println(translator.translate("Importer Usage:"));
					systemerr.println();
					systemerr.println(
						translator.translate("import compressed user=<portal user> source=<path of file> location=<folder object key> groups=<group list> folderPerm=<perm mask> docPerm=<perm mask> mimeType=<content mime type> interval=<schedule interval>")
						+ "\n");
				}
				else
				{
					systemerr.println(translator.translate("Importing... please wait"));
					new Compressed().importData(portalUser, source, location, groups, folderPerm, docPerm, mimeType, interval);
					systemerr.println(translator.translate("complete."));					
				}
				// Compressed mode ends the run here, so no other argument is processed; the
				// finally block still closes the pool and exits.
				return;
			}		
			// Other modes run once per argument in the order given, so "ldap csv" imports LDAP and
			// then CSV; an unknown word prints usage and the loop continues with the next
			// argument.
			for (int i = 0; i < args.length; i++) {
				if ("ldap".equalsIgnoreCase(args[i])) {
					systemerr.println(translator.translate("Importing... please wait"));
					Ldap.getInstance().importData();
					systemerr.println(translator.translate("complete."));

				} else if ("nis".equalsIgnoreCase(args[i])) {
					systemerr.println(translator.translate("Importing... please wait"));
					Nis.getInstance().importData();
					systemerr.println(translator.translate("complete."));

				} else if ("csv".equalsIgnoreCase(args[i])) {
					systemerr.println(translator.translate("Importing... please wait"));
					Csv.getInstance().importData();
					systemerr.println(translator.translate("complete."));
					
				} else if ("templates".equalsIgnoreCase(args[i])) {
					systemerr.println(translator.translate("Importing... please wait"));
                    String installDir = Local.getInstance().get("install.directory");
					// The bundled archives are read from <install.directory>imports/templates and
					// imported in files-only mode, which reuses keys by sorted position.
					File dir = new File(installDir + "imports" + File.separatorChar + "templates");
					importTemplatesForDistribution(dir, translator);
					systemerr.println(translator.translate("complete."));
				} else if ("template".equalsIgnoreCase(args[i])) {
					// Expects a zip path at args[i+1] and an optional existing key at args[i+2].
					// "template t.zip" creates a new template, while "template t.zip 12"
					// overwrites template 12 with OVERWRITE_ALL.
					int importType = CREATE_NEW_TEMPLATE;
					int oldKey = -1;
					int newKey = -1;
					boolean errorDetected = false;
					PrintStream outfileStream = null;

					systemerr.println(translator.translate("Importing... please wait"));
					try {
	                    if (args.length < i + 2) {
	                        usage(args[i]);	
	                        errorDetected = true;
	                    }
	                    
	                    if (args.length > i + 2) {
	                        // A key that is not numeric throws NumberFormatException, which the
	                        // catch below turns into a result of -1.
	                        oldKey = Integer.parseInt(args[i + 2]);
	                        importType = OVERWRITE_ALL;
	                    }
	                    
	                    File templateZipped = new File(args[i + 1]);
	                    if (!templateZipped.exists()) {
	                        systemerr.println(translator.translate("File not found: {0}.", args[i + 1]));
	                        errorDetected = true;
	                    }
	                    // Any error detected above skips the import and records -1 as the result.
	                    newKey = errorDetected ? -1 : importTemplate(templateZipped, importType, oldKey, translator);
	                } catch (Exception e) {
	                    newKey = -1;
	                    Log.log(e);
	                } finally {
	                    //write template key to file (imported.dat)
	                    try {
	                        // The result file is written in the finally block, so
	                        // <portal.dir>/temp/imported.dat receives either the new key or -1 on
	                        // every path that reaches here.
	                        String outFilename = System.getProperty("portal.dir") + File.separator
	                                             + "temp" + File.separator + "imported.dat";
	                        outfileStream = new PrintStream(new FileOutputStream(outFilename));
	                        outfileStream.println(newKey);
	                    } catch (Exception e) {
	                        Log.log(e);
	                    } finally {
	                        if (outfileStream != null) {
	                            outfileStream.close();
	                        }
	                    }
	                    
	    				systemerr.println(translator.translate("complete."));
	                }
					// Template mode ends the run; arguments after the path and key are not
					// processed.
					return;
				} else {
					// An unrecognized argument only prints usage; the loop goes on with the next
					// argument.
					usage(args[i]);			
				}
			}
		} catch (Exception e) {
    		// The exception message is passed as the single parameter of the translated text.
    		systemerr.println("\n" + translator.translate("Exception thrown when establishing database connection: {0}", new String[]{e.getMessage()}));
    		return;
    	} finally {
    		try {
	    		// Errors while destroying the pool are ignored because the JVM exits on the next
	    		// line.
	    		PortalDatabase db = PortalDatabase.getInstance();
	            db.getPool().destroy();
            } catch (Exception ignore) {}
    		// The exit status is 0 whether or not an import succeeded.
    		System.exit(0);
    	}
    }

    public static boolean isImportRunningSeparately() {
        return isImportRunningSeparately;
    }


    /**
     * This method will take a directory which has the system default templates (templates to be shipped with the server).
     *
     * @param dir the directory containing the templates.
     */
    public static void importTemplatesForInstall(File dir, Translator translator) {
        // needs to create the system templates, it could be that it has been created already, so check for this.
        number_of_times_to_create_templates++;
        // A static counter means only the first call in this JVM imports anything; every later
        // call just increments the counter and returns.
        if (number_of_times_to_create_templates > 1) {
            return;
        }
        // Install mode creates new templates, and localized archives are attached to their master
        // inside importTemplates.
        importTemplates(dir, CREATE_NEW_TEMPLATE, translator);
    }

    public static void importTemplatesForDistribution(File dir, Translator translator) {
        // Files-only mode replaces the files of templates whose keys equal each archive's sorted
        // position, starting at 0.
        importTemplates(dir, OVERWRITE_FILES_ONLY, translator);
    }

    /**
     * This method will take a directory which has the system default templates (templates to be shipped with the server).
     *
     * @param dir the directory containing the templates.
     */
    private static void importTemplates(File dir, int importType, Translator translator) {
        File f = null;
        String path = null;
        String fullName = null;
        String templateName = null;
        String templateLang = null;
        int lastDash = -1;
        String previousTemplateName = null;
        long lastMasterTemplate = -1;
        int templateKey = -1;
        int count = 0;
        int type = -1;

        // The templates should be sorted in a particular order
        // so sort all directory files in order
        File[] tFiles = dir.listFiles();
        // Names are sorted without their last extension so that a master sorts before its
        // localized variants: "base" precedes "base-fr_FR". With the extension kept,
        // "base-fr_FR.zip" would sort first, because '-' is lower than '.'.
        String []tempNames = new String[tFiles.length];

        //get all files without extensions
        for (int n=0; n < tFiles.length; n++) {

            // The check requires index > 0, so a name that starts with its only dot, such as ".x",
            // is kept whole.
            int index = tFiles[n].getName().lastIndexOf(".");

            if (index>0) {
                tempNames[n] = tFiles[n].getName().substring(0,index);
            } else {
            	tempNames[n] = tFiles[n].getName();
            }
        }

        //sort files without extensions
        Arrays.sort(tempNames);

        File[] files = new File[tFiles.length];

        //all files without extensions are now in default order
        //so put original file names in these positions in an array
        for (int k=0; k < tFiles.length; k++) {
            for (int l=0; l < tFiles.length; l++) {
                int lastDot = tFiles[l].getName().lastIndexOf(".");
                String s = "";
                if (lastDot>0) {
                    s = tFiles[l].getName().substring(0,lastDot);
                } else {
                	s = tFiles[l].getName();
                }

                if (s.equals(tempNames[k])) {
                    files[k] = tFiles[l];
                }
            }
        }

        for (int i = 0; i < files.length; i++) {
            f = files[i];
            // Directories are skipped but still advance i, so the check below uses the sorted
            // index, not the number of files seen.
            if (f.isFile()) {
                fullName = f.getName();
                // The name splits at its last dash: "portal-de_DE.zip" gives the name "portal" and
                // the language "de_DE". With no dash, or a dash in first position, the whole stem
                // is the name and the language is en_US.
                lastDash = fullName.lastIndexOf("-");
                if (lastDash > 0) {
                    templateName = fullName.substring(0, lastDash);
                    templateLang = fullName.substring(lastDash + 1, fullName.lastIndexOf("."));
                } else {
                    templateName = fullName.substring(0, fullName.lastIndexOf("."));
                    templateLang = "en_US";
                }
                // A file whose name equals the previous successfully imported name becomes a
                // localized variant, and the master's key is taken from lastMasterTemplate.
                if ((i > 0) && templateName.equals(previousTemplateName)) {
                    type = ADD_LOCALIZED;
                } else {
                    type = importType;
                }
                try {
                    Template t = null;
                    // Files-only mode is tested first, so even localized files use count as their
                    // key; the first successful import uses key 0 and the next uses key 1.
                    if (importType == OVERWRITE_FILES_ONLY) {
                        templateKey = count;
                        t = TemplateDbAdapter.getTemplate(importTemplate(f, importType, templateKey, translator));
                    } else if (type == CREATE_NEW_TEMPLATE) {
                        t = TemplateDbAdapter.getTemplate(importTemplate(f, type, templateKey, translator));
                        lastMasterTemplate = t.getTemplateKey();
                    } else if (type == ADD_LOCALIZED) {
                        // The localized variant is saved with lastMasterTemplate as its default
                        // template pointer.
                        t = TemplateDbAdapter.getTemplate(importTemplate(f, type, (int) lastMasterTemplate, translator));
                    } else {
                        // Any other import type passes templateKey exactly as it stands.
                        t = TemplateDbAdapter.getTemplate(importTemplate(f, type, templateKey, translator));
                    }
                    String[] args = {t.getName(), String.valueOf(t.getTemplateKey())};
                    systemerr.println(translator.translate("{0} ({1}) imported.", args));
                    previousTemplateName = templateName;
                    // count advances only on success, so it equals the number of templates
                    // imported so far.
                    count++;
                } catch (Exception e) {
                    Log.log(e);
                    if (f != null) {
                        path = f.getPath();
                    }
                    String[] args = {path, e.getMessage()};
                    systemerr.println(
                      TranslatorController.getInstance().getDefaultTranslator().translate("Error importing template: {0}  Error: {1}", args));
                    // The first failure stops the whole loop; templates already imported stay in
                    // place.
                    break;
                }
            }
        }
    } //end of importTemplates


    /**
     * Imports a zipped template.
     *
     * @param templateFile the zipped template file
     * @param importType can be OVERWRITE_ALL, OVERWRITE_FILES_ONLY, CREATE_NEW_TEMPLATE or ADD_LOCALIZED
     * @param templateKey If importType is CREATE_NEW_TEMPLATE then this parameter is ignored. If importType is OVERWRITE_ALL, 
     * then this is the key of the template to overwrite. If importType is OVERWRITE_FILES_ONLY, then this must be the key of the
     * top-level template that is being imported. If importType is ADD_LOCALIZED, then this is the key of the default template.
     * @return the key of the imported template
     * @throws PortalException
     */
    public static int importTemplate(File templateFile, int importType, int templateKey, Translator translator) throws PortalException {
    	// Starts as the caller's key and is replaced only when a new or localized template
    	// receives its key from saveTemplate.
    	int newTemplateKey = templateKey;

        File templateTargetFile = new File(GlobalData.contentDir + "templates");
        if (!templateTargetFile.exists()) {
            templateTargetFile.mkdirs();
        }
        if (templateFile == null) {
            throw new PortalException(translator.translate("Import file is null."));
        }
        if (!templateFile.exists()) {
            throw new PortalException(translator.translate("Import file does not exist: {0}", new String[]{templateFile.getAbsolutePath()}));
        }

        ZipFile zip = null;
    	try { 
    		zip = new ZipFile(templateFile); 
    	} catch (Exception e) {
    		throw new PortalException(e);
    	}
        // Entries are ordered by lower-cased name, so extraction order ignores case. Two entries
        // that differ only in case compare equal, and the TreeSet keeps only the first one added.
        TreeSet tSet = new TreeSet(new Comparator() {
            @Override
			public int compare(Object o1, Object o2) {
            	String s1 = ((ZipEntry)o1).getName().toLowerCase();
            	String s2 = ((ZipEntry)o2).getName().toLowerCase();
                return s1.compareTo(s2);
            }
        });

        Enumeration e = zip.entries();
        ZipEntry zipEntry;
        while (e.hasMoreElements()) {
        	zipEntry = (ZipEntry)e.nextElement();
            tSet.add(zipEntry);
        }

        File templateDir;
        try {
            // New and localized templates are unpacked into <installDir>temp/temp_<10 random
            // chars> because their key is not known until they are saved. Overwrites unpack
            // straight into the existing key's directory, which is deleted first, so its old files
            // are gone even if this import fails later.
            if ((importType == CREATE_NEW_TEMPLATE) || (importType == ADD_LOCALIZED)) {
                templateDir = new File(new File(GlobalData.installDir + "temp"), "temp_" + Misc.randomString(10));
            } else {
            	templateDir = new File(GlobalData.contentDir + "templates" + File.separatorChar + templateKey);
            	MiscIO.deleteDirectory(templateDir);
            }
            templateDir.mkdirs();
    	} catch (IOException e1) {
    		throw new PortalException(e1);
    	}
        
        for (Iterator i = tSet.iterator(); i.hasNext();) {
            zipEntry = (ZipEntry)i.next(); // should be in name order case insensitive
            String fName = zipEntry.getName();
            // Backslash separators in entry names are converted to '/' before the target File is
            // built.
            fName = fName.replace('\\', '/');
            File f = new File(templateDir, fName);
            if (!zipEntry.isDirectory()) {
                try {
                	// Canonical paths resolve ".." segments, so an entry such as "../x" that would
                	// land outside templateDir aborts the import.
                	if (!isInsideDirectory(templateDir, f)) {
                		throw new IOException("Zip entry is outside of the target directory: " + fName);
                	}
                	File parent = new File(f.getParent());
                	parent.mkdirs();
                	MiscIO.unZip(f, zip, zipEntry);
				} catch (IOException e1) {
					// Only staging directories are removed on failure; an overwritten keyed
					// directory is left with whatever was extracted.
					Log.log(e1);
    				// delete the folder and files that might have been created as a result of this attempt to import
                	if ((importType == CREATE_NEW_TEMPLATE) || (importType == ADD_LOCALIZED)) {
	                    try {
	                    	MiscIO.deleteDirectory(templateDir);
	                    } catch (IOException ioe) {
		                    Log.log(ioe);
	                    }
                    }
                    throw new PortalException(e1);
				}
            }
        }

        // Files-only mode stops after extraction, so no Template row is created or changed.
        if (importType != OVERWRITE_FILES_ONLY) {
            Template template = new Template();
            HashMap lookups = null;
            DbEntries dbEntries = null;
        	try {
	            DbEntryLoader entryLoader = new DbEntryLoader();
	        	// The loader tries portal_db, eureka_db and template_db in that order and keeps
	        	// the first record it can load.
	        	dbEntries = entryLoader.loadDbEntries(templateDir);

	            template.setName(dbEntries.getName());
	            template.setDescription(dbEntries.getDescription());
	            template.setCache(dbEntries.getCache());
	            // Only a frames value of 1 means true; every other value means false.
	            template.setFrames(dbEntries.getFrames() == 1 ? true : false);
	            String locale = dbEntries.getLocale();
	            template.setLocale(locale);

	            lookups = dbEntries.getLookups();
	            template.setOriginalLookups(lookups);

	            // delete the dbEntries.ser file since no longer need it
	            new File(templateDir, entryLoader.getEntryFile()).delete();
	            
	            // If importing localized template, make sure the template does not contain data for this locale
	            if ((importType == ADD_LOCALIZED) && (templateKey != -1)) {
	            	// Rejects a localized archive whose locale equals the default template's own
	            	// locale; for example, an en_US archive for an en_US default fails here.
	            	Template old = TemplateDbAdapter.getTemplate(templateKey);
	            	if ((old != null) && old.getLocale().equals(dbEntries.getLocale()))
	            		throw new PortalException(translator.translate("Localized version of this template already defined: locale {0}.", new String[]{dbEntries.getLocale()}));
	            }
        	} catch (Exception e1) {
				// The staging directory is removed so that a failed new or localized import leaves
				// no temp_ folder behind.
				Log.log(e1);
    			// delete the folder and files that might have been created as a result of this attempt to import
            	if ((importType == CREATE_NEW_TEMPLATE) || (importType == ADD_LOCALIZED)) {
                    try {
                    	MiscIO.deleteDirectory(templateDir);
                    } catch (IOException ioe) {
	                    Log.log(ioe);
                    }
                }
                throw new PortalException(e1);
			}

            // OVERWRITE_ALL keeps the caller's key; the other types pass -1 and read the key back
            // from template after saveTemplate.
            if (importType == OVERWRITE_ALL) {
                template.setTemplateKey(templateKey);
            } else {
                template.setTemplateKey(-1);
            }

            // Links the localized row to its default template through the caller's key.
            if (importType == ADD_LOCALIZED)
            	template.setDefPtr(templateKey);
            
            TemplateDbAdapter.saveTemplate(template);

            // If this is a new set of templates, being added or imported,
            // move from a temporary staging directory to the actual destination.
            // Must do this after the save template call so the template has a unique key.
            if ((importType == CREATE_NEW_TEMPLATE) || (importType == ADD_LOCALIZED)) {
                // The final location is <contentDir>templates/<saved key>, matching the directory
                // used for overwrites.
                File newTemplateDir = new File(GlobalData.contentDir + "templates" + File.separatorChar + template.getTemplateKey());
                // Clean up the destination location if necessary
                try {
                	// A failed delete is only reported, and the move is still attempted.
                	MiscIO.deleteDirectory(newTemplateDir);
                } catch (IOException e1) {             
                	systemerr.println(translator.translate("Unable to delete target directory: {0}", new String[]{newTemplateDir.getPath()}));
                }
                // Try to rename template directory
                if (!templateDir.renameTo(newTemplateDir)) {
                	// If rename fails, copy directory contents
                	try {
                		// File.renameTo can fail, for example across file systems, so the files
                		// are copied and the staging copy deleted instead. If that also fails, the
                		// directories are only printed and the saved key is still returned.
                		FileUtility.copyDirectoryRecursively(templateDir, newTemplateDir);
                		// Then, try to delete temporary location
                		FileUtility.deleteDirectoryRecursively(templateDir);
                	} catch (Exception e1) {
                		systemerr.println(translator.translate("Unable to move template directory."));
                		systemerr.println(translator.translate("Source Directory: {0}", new String[]{templateDir.getPath()}));
                		systemerr.println(translator.translate("Target Directory: {0}", new String[]{newTemplateDir.getPath()}));
                	}
                }
                newTemplateKey = template.getTemplateKey();
                // From here on templateDir points to the keyed location, even if the move failed,
                // so preparsing works on the final directory.
                templateDir = newTemplateDir;
            }
        }

        // Preparse tags receive the final key; in files-only mode that is the key the caller
        // passed in.
        postParseDir(templateDir, newTemplateKey);

        if ((importType == CREATE_NEW_TEMPLATE) || (importType == OVERWRITE_ALL) || (importType == ADD_LOCALIZED)) {
            // A template reload is requested for every import type except files-only.
            ProxyCommand.reloadTemplates();
        }
        
        return newTemplateKey;
    }


    /**
     * Returns true if the given file lies within the given directory.
     */
    private static boolean isInsideDirectory(File dir, File f) throws IOException {
        // Canonical paths also resolve symbolic links. A trailing separator is added so that
        // "/t/abc/x" is not counted as inside "/t/ab".
        String base = dir.getCanonicalPath();
        String target = f.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return target.startsWith(base);
    }

    /**
     * Replaces the preparser tags in the template files of a directory.
     *
     * @param dir the template directory
     * @param newKey the template key used for the replacement
     */
    private static void postParseDir(File dir, int newKey) {
        // Only the directory's top-level entries are processed; files in subdirectories are left
        // as they are.
        if (!dir.exists()){ 
            return;
        }
        String[] entries = dir.list();
        String cssContent = null;
        BufferedReader in = null;
        BufferedWriter out = null;
        
        for (int i = 0; i < entries.length; ++i) {
            File f = new File(dir, entries[i]);
            String fName = f.getName().toLowerCase();
            // Whole stylesheets are passed through Emacro.parseTemplate with the template key and
            // saved back in place.
            if (fName.endsWith(".css")) {
                try {
                	cssContent = FileUtility.loadFileAsString(f);
                    cssContent = Emacro.parseTemplate(cssContent, newKey);
                	FileUtility.saveStringAsFile(cssContent, f);
                } catch (IOException e) {
                	Log.log(e);
                }
            } else if (fName.endsWith(".html") || fName.endsWith(".htm") || fName.endsWith(".acs")) {
                // HTML, HTM and ACS files are scanned line by line and rebuilt with "\n" line
                // endings.
                StringBuffer content = new StringBuffer();
                boolean changed = false;
                try {
                    in = new BufferedReader(new FileReader(f));
                    String s;
                    while ((s=in.readLine())!=null){
                        // A line holding the tag is kept, the line after it is read and dropped,
                        // and the text between the tag and the last "/>" takes its place. With key
                        // 7, "<EMACRO PREPARSE a/<EMACRO T-KEY/>/b.gif/>" yields "a/T/7/b.gif".
                        int idx = s.indexOf(EMACRO_PREPARSE);
                        if (idx > -1) {
                            changed = true;
                            content.append(s);
                            content.append("\n");
                            in.readLine();
                            String sPreParse = s.substring(idx + EMACRO_PREPARSE.length(), s.lastIndexOf("/>"));
                            sPreParse = StringUtil.replaceAll(sPreParse, "<EMACRO T-KEY/>", "T/" + newKey);
                            content.append(sPreParse);
                            content.append("\n");
                        } else {
                            content.append(s);
                            content.append("\n");
                        }
                    }
                } catch (IOException e) {
                    Log.log(e);
                } finally {
                	if (in != null) {
                		try {
                			in.close();
                		} catch (Exception ignore) {}
                	}
                }
                
                try {
                    // A file is rewritten only when at least one tag was found, so untouched files
                    // keep their original bytes.
                    if (changed) {
                        out = new BufferedWriter(new FileWriter(f));
                        out.write(content.toString());
                    }
                } catch (IOException e) {
                    Log.log(e);
                } finally {
                	if (out != null) {
                		try {
                			out.close();
                		} catch (Exception ignore) {}
                	}
                }
            }
        }
    }

    private static void usage(String arg) {
        // A null argument omits the unknown-option line, as in the no-arguments case in main.
        if (arg != null) {
            systemerr.println();
            systemerr.println(translator.translate("Unknown option encountered: {0}.", new String[]{arg}));
        }
        systemerr.println();
        systemerr.println();
        systemerr.println(translator.translate("Importer Usage:"));
        systemerr.println();
        systemerr.println();
        systemerr.println("   java Importer [ ldap | nis | csv | templates | template <filepath> ]" + "\n");
    }

    /**
     * Caches the GlobalData class that main looks up lazily through classForName.
     */
    static Class globalDataClass;

    static Class classForName(String className) {
    	try {
    		return Class.forName(className);
    	} 
    	catch (ClassNotFoundException e) {
    		// The checked ClassNotFoundException is turned into a NoClassDefFoundError so that
    		// callers need no throws clause.
    		throw new NoClassDefFoundError(e.getMessage());
    	}
    }

    /**
     * Holds the position of the candidate it is trying and the path that succeeded; entryCount is
     * never reset, so each instance is meant for one load, after which getEntryFile names the file
     * to delete.
     */
    private static class DbEntryLoader {
        //possible entry directory names, in order of preference
        private String[] possibleEntries = {"portal_db", "eureka_db", "template_db"};
        private int entryCount = 0;
        DbEntries dbEntries = null;
        String entryFile = "";

        DbEntries loadDbEntries(File templateDir) throws PortalException {
            boolean dbEntryCreated = false;
            while (!dbEntryCreated) {
                try {
                    // The path is relative to templateDir, for example "portal_db/dbEntries.ser".
                    entryFile = possibleEntries[entryCount] + File.separatorChar + "dbEntries.ser";
                    Object loadedObject = MiscIO.loadObject(templateDir, entryFile);

                    if (loadedObject instanceof DbEntries) {
                        dbEntries = (DbEntries) loadedObject;
                    } else if (loadedObject instanceof com.rallalin.eureka.portal.importer.DbEntries) {
                        //convert old class fields to new ones
                        com.rallalin.eureka.portal.importer.DbEntries tempEntries = (com.rallalin.eureka.portal.importer.DbEntries) loadedObject;
                        // A record of the older DbEntries type is copied field by field into the
                        // current class.
                        dbEntries = new DbEntries(tempEntries.getName(), tempEntries.getDescription(), tempEntries.getCache(),
                                                  tempEntries.getFrames(), tempEntries.getLocale(), tempEntries.getLookups());
                    }

                    dbEntryCreated = true;
                } catch (Exception dbEntriesNotLoaded) {
                    // Any load failure moves on to the next candidate; once all three have failed,
                    // the last exception is wrapped and thrown.
                    entryCount++;
                    dbEntryCreated = false;
                    if (entryCount >= possibleEntries.length) {
                        //throw exception if none of the possible filenames contains dbEntries object
                        throw new PortalException(dbEntriesNotLoaded);
                    }
                }
            }
            return dbEntries;
        }

        //the loaded entry file needs to be deleted from staging
        String getEntryFile() {
            // Returns the relative path of the file that loaded, so importTemplate can delete it
            // from the template directory.
            return entryFile;
        }
    }
}
