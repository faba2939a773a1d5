/*
 * Installer action that lays out the portal server and fills a shared placeholder map. While
 * inited is false, execute may unpack bundled archives (search engine, Java runtime, resource
 * files, service files) from a per-OS platform directory into the install root, and may start a
 * local JDBC driver setup. It then writes derived keys such as %JAVA_PATH%, %INSTALL_DIR% and the
 * search settings into PropertyPanel.getProperties(). Next it calls InstallMiscIO.traverse to copy
 * template trees into the root and writes an OS marker to the undo log, which undo reads back to
 * choose what to remove. A listener named by a system property is started when the class loads and
 * is handed the finished map.
 */
package com.ca.portal.base.install;

import com.installshield.isjava.runtime.InstallContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Implements the installer's Action and Localizable callbacks. The installer calls execute to
 * install, undo with the log that execute wrote, and cleanup afterwards. The static fields are
 * shared by every instance.
 */
public class PropertyAction implements
        com.installshield.isjava.runtime.Action,
        com.installshield.isjava.runtime.Localizable {
    /*
     * Optional listener, named by the install.listener system property. It is
     * created and told to start when this class is loaded, and is handed the
     * final properties at the end of execute().
     */
    private static PortalInstallListener listener = null;
    /**
     * Runs once, when the class loads, before any execute call. If the named class can't be found,
     * built or cast, listener stays null and install goes on without it. If startInstall itself
     * throws, listener has already been assigned and is still used later.
     */
    static
    {
        if (System.getProperty("install.listener") != null)
        {
            String listenerClassName = System.getProperty("install.listener");
            try
            {
                // newInstance needs a public no-argument constructor on the named class.
                listener = (PortalInstallListener) Class.forName(
                        listenerClassName).newInstance();
                if (listener != null)
                {
                    listener.startInstall();
                }
            }
            catch (Exception e)
            {
                // Shall Ignore.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when no listener property was set or the listener could not be created.
     */
    public static PortalInstallListener getInstallListener()
    {
        return listener;
    }

    // System property naming a default properties file.
    public static final String DEFAULT_PROPERTIES = "default.properties";

    // System property naming the listener class.
    public static final String INSTALL_LISTENER = "install.listener";

    // Keep i18n separate
    private static I18n i18n;

    /**
     * Holds the context from the first setup pass so that setupLocalProperties, which takes no
     * arguments, can read the installer's current locale. It stays null until execute runs the
     * setup block.
     */
    private static InstallContext iCtx = null;

    /**
     * Product version.
     */
    private static final String VERSION = "4.51";
    
    /**
     * The installation log.
     */
    private DataOutput undoLog = null;

    /**
     * Archive file and unpack directory for the runtime step, assigned only when that step runs.
     */
    private java.io.File JreInstallDir, zipJre;

    /**
     * Archive and target for the resource files; the target is the install root itself, not a
     * subfolder.
     */
    private java.io.File ResourcinstallDir, zipResources;

    /**
     * Archive and target for the service files, also unpacked straight into the install root.
     */
    private java.io.File ServiceInstallDir, zipService;

    /**
     * Archive and target for the search engine, unpacked into <root>verity.
     */
    private java.io.File VerityInstallDir, zipVerity;

    /**
     * Directory holding the per-OS archives, derived from PropertyPanel's source directory and
     * osName.
     */
    private java.io.File sourceDir;

    /**
     * Copies of the install root, each ending in a separator so that a subfolder name can be
     * appended directly.
     */
    private String JreInstall, ResourcesInstall, ServiceInstall, VerityInstall;

    /**
     * jvmHome is the runtime root, either the bundled one or the running JVM's java.home. javaPath
     * is the executable's path relative to it, and jit is an extra JVM option.
     */
    private String javaPath, jit, jvmHome;

    /**
     * Set true when a local driver setup is attempted, and reset to false when the Windows launch
     * fails or the database is on another host.
     */
    private boolean showIntersolveRegMsg = false;

    private static String classes;

    private static String javaBin;

    private static String javaHome;

    private static String javaLib;

    /**
     * Separator reported by PropertyPanel, used to turn the '/' in zip entry names into platform
     * paths.
     */
    private String systemSeparator;

    /**
     * Operating system key from PropertyPanel. The branches compare it with "win", "aix",
     * "solaris", "hpux", "linux" and "unknown_unix". It is set only inside the setup block but is
     * read on every execute.
     */
    private static String osName;
    
    /**
     * Current entry of whichever archive loop is running; every unpack loop reuses it.
     */
    private ZipEntry zipEntry;

    /**
     * Empty until installNtService sets it; it is appended to the Windows summary line.
     */
    private static String ntServiceMsg = "";

    /**
     * Guards the setup block in execute; the block runs only while this is false.
     */
    private static boolean inited = false;

    /**
     * Flag passed to InstallMiscIO.traverse. It is true only while the common portalserver tree is
     * copied.
     */
    private static boolean unicode = false;


    /**
     * Does the whole install in a fixed order: unpack archives, fill placeholder keys, copy
     * templates, write the OS marker to the undo log, run the optional database step, then add the
     * summary, notify the listener and set permissions. It returns false only when the property
     * step throws an IOException, and in that case no templates are copied.
     */
    public boolean execute(InstallContext ctx)
    {
        // Stays empty unless the setup block computes it, and it is the directory later passed to
        // setUnixPermissions.
        String installDirectory = "";
        // The log must be kept in a field because the OS marker is written to it near the end of
        // this method.
        undoLog = ctx.getLog();
        if (!inited)
        {
            // localize must run before any i18n.s call below, because it fills the static i18n.
            localize(ctx);
            iCtx = ctx;

            systemSeparator = PropertyPanel.getSystemFileSeparator();
            osName = PropertyPanel.getCurrentOs();
            // For example, a source directory "/media/disk1/" with osName "linux" makes the
            // archives come from "/media/disk1/../install/platform/linux/".
            sourceDir = new java.io.File(PropertyPanel.getSourceDir()
                    + "../install/platform/" + osName + "/");

            // The file named by this system property is handed to
            // InstallMiscIO.setPropertyInformation before any install flag below is read.
            if (System.getProperty(DEFAULT_PROPERTIES) != null)
            {
                // Using the Default Properties text.
                java.io.File defaultProperties = new java.io.File(System.getProperty(DEFAULT_PROPERTIES));
                InstallMiscIO.setPropertyInformation(defaultProperties);
            }

            // Off Windows the service flag is forced to "no", so both the service unpack and the
            // service registration later are skipped.
            if (!osName.equals("win"))
            {
                PropertyPanel.getProperties().put("%NT_SERVICE%", "no");
            }

            // Install Verity
            try
            {
                // Each optional step has its own try, so a missing archive or an I/O error only
                // prints a stack trace and the later steps still run.
                if ("yes".equals(PropertyPanel.getProperties().getProperty("%VERITY_INSTALL%")))
                {
                    // The search platform keys are filled before unpacking, whether or not the
                    // unpack then succeeds.
                    setVerityPlatform();
                    ctx.message(i18n.s("74", "Installing search engine..."));

                    // The root gets a trailing separator added when it lacks one; for example
                    // "/opt/portal" becomes "/opt/portal/", and the target becomes
                    // "/opt/portal/verity".
                    VerityInstall = ctx.getInstallRoot();
                    if (!ctx.getInstallRoot().endsWith(java.io.File.separator))
                    {
                        VerityInstall += java.io.File.separatorChar;
                    }

                    zipVerity = new java.io.File(sourceDir, "verity.zip");
                    VerityInstallDir = new java.io.File(VerityInstall
                            + "verity");
                    ZipFile zipV = new ZipFile(zipVerity);
                    for (Enumeration e = zipV.entries(); e.hasMoreElements();)
                    {
                        zipEntry = (ZipEntry) e.nextElement();
                        // Zip entry names always use '/'. On Windows, for example, "bin/a.dll"
                        // becomes "bin\a.dll" under the target directory.
                        java.io.File fV = new java.io.File(VerityInstallDir,
                                InstallMiscIO.replaceAll(zipEntry.getName(),
                                        "/", systemSeparator));
                        // Directory entries are created as they stand. File entries also get their
                        // parent created, because an archive may list a file with no entry for its
                        // directory.
                        if (zipEntry.isDirectory())
                        {
                            fV.mkdirs();
                        }
                        else
                        {
                            new java.io.File(fV.getParent()).mkdirs();
                            InstallMiscIO.unZip(fV, zipV, zipEntry);
                        }
                    }
                    zipV.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Install JRE
            try
            {
                // If unpacking the runtime throws, the rest of this block is skipped: jvmHome
                // stays null and %JAVA_PATH% and %JIT% are not put.
                if ("yes".equals(PropertyPanel.getProperties().getProperty("%JRE_INSTALL%")))
                {
                    ctx.message(i18n.s("75", "Installing Java virtual machine..."));

                    JreInstall = ctx.getInstallRoot();
                    if (!ctx.getInstallRoot().endsWith(java.io.File.separator))
                    {
                        JreInstall += java.io.File.separatorChar;
                    }

                    zipJre = new java.io.File(sourceDir, "jre.zip");
                    JreInstallDir = new java.io.File(JreInstall + "jre");
                    ZipFile zipJ = new ZipFile(zipJre);
                    for (Enumeration e = zipJ.entries(); e.hasMoreElements();)
                    {
                        zipEntry = (ZipEntry) e.nextElement();
                        java.io.File fJ = new java.io.File(JreInstallDir,
                                InstallMiscIO.replaceAll(zipEntry.getName(),
                                        "/", systemSeparator));
                        if (zipEntry.isDirectory())
                        {
                            fJ.mkdirs();
                        }
                        else
                        {
                            new java.io.File(fJ.getParent()).mkdirs();
                            InstallMiscIO.unZip(fJ, zipJ, zipEntry);
                        }
                    }
                    zipJ.close();

                    String installDir = ctx.getInstallRoot();
                    if (!ctx.getInstallRoot().endsWith(java.io.File.separator))
                    {
                        installDir += java.io.File.separatorChar;
                    }
                    // A bundled runtime lives at <root>jre. Without one, the JVM running the
                    // installer is used instead.
                    jvmHome = installDir + "jre";
                }
                else
                {
                    jvmHome = System.getProperty("java.home");
                }
                // get OS and set javaPath accordingly
                if (osName.equals("aix"))
                {
                    // Only aix uses "sh" instead of "bin". Windows gets backslashes ("bin\java")
                    // and every other value gets forward slashes ("bin/java"), whatever the
                    // separator of the machine running the installer.
                    javaPath = InstallMiscIO.replaceAll(new String("sh"
                            + java.io.File.separatorChar + "java"), "\\", "/");
                }
                else if (osName.equals("solaris"))
                {
                    javaPath = InstallMiscIO.replaceAll(new String("bin"
                            + java.io.File.separatorChar + "java"), "\\", "/");
                }
                else if (osName.equals("hpux"))
                {
                    javaPath = InstallMiscIO.replaceAll(new String("bin"
                            + java.io.File.separatorChar + "java"), "\\", "/");
                }
                else if (osName.equals("win"))
                {
                    javaPath = InstallMiscIO.replaceAll(new String("bin"
                            + java.io.File.separatorChar + "java"), "/", "\\");
                }
                else if (osName.equals("linux"))
                {
                    javaPath = InstallMiscIO.replaceAll(new String("bin"
                            + java.io.File.separatorChar + "java"), "\\", "/");
                }
                else if (osName.equals("unknown_unix"))
                {
                    javaPath = InstallMiscIO.replaceAll(new String("bin"
                            + java.io.File.separatorChar + "java"), "\\", "/");
                }
                else
                {
                    javaPath = InstallMiscIO.replaceAll(new String("bin"
                            + java.io.File.separatorChar + "java"), "\\", "/");
                }
                // The stored path is relative to the runtime home that later becomes
                // %INSTALL_JAVA_HOME%.
                PropertyPanel.getProperties().put("%JAVA_PATH%", javaPath);
                // On aix the JIT is switched off through a JVM option. On other systems %JIT% is
                // set to an empty string, so the placeholder still has a value.
                if (osName.equals("aix"))
                {
                    jit = "-Djava.compiler=none";
                }
                else
                {
                    jit = "";
                }

                PropertyPanel.getProperties().put("%JIT%", jit);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Install Resources
            try
            {
                // Resource files unpack directly into the install root, merging with whatever is
                // already there.
                if ("yes".equals(PropertyPanel.getProperties().getProperty("%RESOURCES_INSTALL%")))
                {
                    ctx.message(i18n.s("76", "Installing resource files..."));

                    ResourcesInstall = ctx.getInstallRoot();
                    if (!ctx.getInstallRoot().endsWith(java.io.File.separator))
                    {
                        ResourcesInstall += java.io.File.separatorChar;
                    }

                    zipResources = new java.io.File(sourceDir, "resources.zip");
                    ResourcinstallDir = new java.io.File(ResourcesInstall);
                    ZipFile zipR = new ZipFile(zipResources);
                    for (Enumeration e = zipR.entries(); e.hasMoreElements();)
                    {
                        zipEntry = (ZipEntry) e.nextElement();
                        java.io.File fR = new java.io.File(ResourcinstallDir,
                                InstallMiscIO.replaceAll(zipEntry.getName(),
                                        "/", systemSeparator));
                        if (zipEntry.isDirectory())
                        {
                            fR.mkdirs();
                        }
                        else
                        {
                            new java.io.File(fR.getParent()).mkdirs();
                            InstallMiscIO.unZip(fR, zipR, zipEntry);
                        }
                    }
                    zipR.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            // Install Service files
            try
            {
                // On non-Windows systems this never fires, because the flag was forced to "no"
                // above.
                if ("yes".equals(PropertyPanel.getProperties().getProperty("%NT_SERVICE%")))
                {
                    ctx.message(i18n.s("87", "Installing Nt service files..."));

                    ServiceInstall = ctx.getInstallRoot();
                    if (!ctx.getInstallRoot().endsWith(java.io.File.separator))
                    {
                        ServiceInstall += java.io.File.separatorChar;
                    }

                    zipService = new java.io.File(sourceDir, "service.zip");
                    ServiceInstallDir = new java.io.File(ServiceInstall);
                    ZipFile zipR = new ZipFile(zipService);
                    for (Enumeration e = zipR.entries(); e.hasMoreElements();)
                    {
                        zipEntry = (ZipEntry) e.nextElement();
                        java.io.File fR = new java.io.File(ServiceInstallDir,
                                InstallMiscIO.replaceAll(zipEntry.getName(),
                                        "/", systemSeparator));
                        if (zipEntry.isDirectory())
                        {
                            fR.mkdirs();
                        }
                        else
                        {
                            new java.io.File(fR.getParent()).mkdirs();
                            InstallMiscIO.unZip(fR, zipR, zipEntry);
                        }
                    }
                    zipR.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Install Database
            try
            {
                boolean installDb = false;
                String url = PropertyPanel.getProperties().getProperty(
                        "%JDBC_URL%");
                String hostName = PropertyPanel.getProperties().getProperty(
                        "%HOST_NAME%");
                if (url.indexOf(hostName + ":") > -1)
                {
                    // Database on this host.
                    installDb = true;
                }
                String db = PropertyPanel.getProperties().getProperty(
                        "%DB_TYPE%");
                String osDir = "unsupported";
                String dbTar = "unsupported";

                // Either this system property set to "true" or the install flag set to "no" vetoes
                // the local driver setup, whatever the URL check found.
                if ("true".equals(System.getProperty("intersolv.install.disabled")))
                {
                    installDb = false;
                }

                if ("no".equals(PropertyPanel.getProperties().getProperty(
                        "%INTERSOLV_INSTALL%")))
                {
                    installDb = false;
                }

                if (installDb)
                {
                    showIntersolveRegMsg = true;
                    // On Windows a setup.exe is looked for under the source directory first, then
                    // under its parent.
                    if (osName.equals("win"))
                    {
                        java.io.File program = new java.io.File(PropertyPanel.getSourceDir()
                                + "intersolv" + java.io.File.separatorChar + "setup.exe");
                        if (!program.exists())
                        {
                            String parentOfSourceDir = PropertyPanel.getSourceDir()
                                    + ".." + java.io.File.separatorChar;
                            program = new java.io.File(parentOfSourceDir + "intersolv"
                                    + java.io.File.separatorChar + "setup.exe");
                        }
                        try
                        {
                            String args[] =
                            { program.toString(), "-noipe" };
                            // exec does not wait for setup to finish, so the query below appears
                            // while setup is still running; the dialog text asks the user to wait.
                            Runtime.getRuntime().exec(args);
                            String answers[] =
                            { i18n.s("103", "Add"), i18n.s("104", "Cancel") };
                            int answer = 0;
                            answer = ctx.query(
                                    i18n.s("97", "Intersolv Registration"),
                                    i18n.s("98", "Please wait for Intersolv installation to complete. If you wish to add Intersolv SequeLink default entries to the Windows"
                                            + " registry press Add. If you canceled Intersolv installation, or you wish to add your own"
                                            + " entries to the Windows registry please press Cancel."),
                                    answers);
                            // Index 0 is the first button, "Add"; any other answer skips the
                            // registry step.
                            if (answer == 0)
                            {
                                // The .reg file is chosen by %DB_TYPE%, so each database type
                                // needs its own file under install/portalserver_win.
                                String regPath = new String(
                                        PropertyPanel.getSourceDir() + ".."
                                                + java.io.File.separatorChar + "install"
                                                + java.io.File.separatorChar
                                                + "portalserver_win"
                                                + java.io.File.separatorChar
                                                + "intersolv"
                                                + java.io.File.separatorChar
                                                + "sequelink_"
                                                + PropertyPanel.getProperties().getProperty("%DB_TYPE%")
                                                + ".reg");
                                java.io.File regFile = new java.io.File(regPath);
                                String regFileContents = InstallMiscIO.loadFileAsString(regFile);
                                // Line separators become spaces so that the file's text can be
                                // shown inline in the dialog.
                                regFileContents = InstallMiscIO.replaceAll(
                                        regFileContents, System.getProperty("line.separator"), " ");
                                // The .reg path is handed to cmd.exe /C, which opens it through
                                // its Windows file association. The call does not wait for it.
                                String arg[] = { "cmd.exe", "/C", regPath };
                                try
                                {
                                    Runtime.getRuntime().exec(arg);
                                    // The error dialog is used here only to show the user the
                                    // entries that were added.
                                    ctx.showErrorMessage(
                                            i18n.s("99", "Windows registry"),
                                            i18n.s("100", "Following default entry has been added to the Windows registry: ")
                                                    + regFileContents);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    System.err.println("Unable to add registry "
                                            + "entry: " + regPath);

                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // A failed launch clears the flag and shows the manual-install hint,
                            // but execute carries on.
                            e.printStackTrace();
                            System.err.println("Unable to execute: " + program.toString());
                            showIntersolveRegMsg = false;
                            ctx.showErrorMessage(
                                    i18n.s("18", "Intersolv setup launch failed:"),
                                    i18n.s("77", "Failed to launch the Intersolv setup. ")
                                            + i18n.s("20", "Please refer to the installation instructions if you wish to install this manually."));
                        }
                    }
                    else
                    {
                        /*
                         * intersolv archive: <source-directory>[/..]/intersolv/<os-dir>/<db>.tar
                         */
                        if (db.startsWith("mssql"))
                        {
                            // Any database type starting with "mssql" uses the "odbc" archive;
                            // every other type uses an archive of its own name, such as "oracle"
                            // giving "oracle.tar".
                            dbTar = "odbc";
                        }
                        else
                        {
                            dbTar = db;
                        }

                        // Maps osName to the archive subfolder. linux and every unlisted system
                        // get "intersolv_not_support", so their lookup succeeds only if an archive
                        // exists under that folder.
                        if (osName.equals("solaris"))
                        {
                            osDir = "solaris";
                        }
                        else if (osName.equals("hpux"))
                        {
                            osDir = "hp";
                        }
                        else if (osName.equals("aix"))
                        {
                            osDir = "aix";
                        }
                        else if (osName.equals("linux"))
                        {
                            osDir = "intersolv_not_support";
                        }
                        else
                        {
                            osDir = "intersolv_not_support";
                        }

                        String osFullDir = null;
                        String installDir = null;
                        String dbProgName = dbTar + ".tar";
                        // The tar is looked for as <source>intersolv/<osDir>/<db>.tar, then one
                        // level up. Whichever location has it decides osFullDir.
                        java.io.File program = new java.io.File(PropertyPanel.getSourceDir()
                                + "intersolv" + java.io.File.separatorChar + osDir
                                + java.io.File.separatorChar + dbProgName);
                        if (!program.exists())
                        {
                            String parentOfSourceDir = PropertyPanel.getSourceDir()
                                    + ".." + java.io.File.separatorChar;
                            program = new java.io.File(parentOfSourceDir + "intersolv"
                                    + java.io.File.separatorChar + osDir
                                    + java.io.File.separatorChar + dbProgName);
                            if (!program.exists())
                            {
                                ctx.showErrorMessage(
                                        i18n.s("21", "Not supported:"),
                                        i18n.s("22", "The platform and/or database you chose is not supported by Example Software Corp and/or Intersolv. "
                                                + " Please see the installation instructions on how to install an alternative JDBC Driver."));
                            }
                            else
                            {
                                // The driver setup works in a scratch folder named ".ssinstall"
                                // under the user's home directory.
                                installDir = System.getProperty("user.home")
                                        + java.io.File.separatorChar + ".ssinstall";
                                osFullDir = parentOfSourceDir + "intersolv"
                                        + java.io.File.separatorChar + osDir;
                                doIntersolvInstall(ctx, installDir, osFullDir, dbTar);
                            }
                        }
                        else
                        {
                            installDir = System.getProperty("user.home")
                                    + java.io.File.separatorChar + ".ssinstall";
                            osFullDir = PropertyPanel.getSourceDir() + "intersolv"
                                    + java.io.File.separatorChar + osDir;
                            doIntersolvInstall(ctx, installDir, osFullDir, dbTar);
                        }
                    }
                }
                else if (!"no".equals(PropertyPanel.getProperties().getProperty(
                        "%INTERSOLV_INSTALL%")))
                {
                    // Must be DB on another host.
                    showIntersolveRegMsg = false;
                    // Reached whenever no local setup ran and the flag is not "no". This includes
                    // a remote database and a veto by the system property.
                    ctx.showErrorMessage(
                            i18n.s("23", "Database on another host:"),
                            i18n.s("",
                                    "If you wish to use the Intersolv SequeLink JDBC Drivers to access your"
                                            + " chosen database, please see the Jasmine Portal database"
                                            + " installation instructions for the operating system of your"
                                            + " database platform."));
                }

                // Order matters: setupLocalProperties reads %SEARCH_ENGINE% as "1" before
                // setupGlobalProperties replaces it with a display name. Swapping the two calls
                // would always give %MAIN_CONTROLLER% the value "0".
                setupLocalProperties();
                setupDatabaseProperties();
                setupGlobalProperties();
                setupNISProperties();
                setupLDAPProperties();
                setupCSVProperties();

                // The runtime home gets a trailing separator so that templates can append
                // %JAVA_PATH% directly.
                PropertyPanel.getProperties().put("%INSTALL_JAVA_HOME%",
                        jvmHome + java.io.File.separatorChar);
                installDirectory = ctx.getInstallRoot();
                if (!installDirectory.endsWith(java.io.File.separator))
                {
                    installDirectory += java.io.File.separatorChar;
                }
                // For example, root "C:\Portal" gives %INSTALL_DIR% "C:/Portal/",
                // %INSTALL_DIR_DOS% "C:\Portal\", %INSTALL_DIR_DOS_ESC% "C:\\Portal\\" and
                // %CONTENT_DIR% "C:/Portal/content/".
                PropertyPanel.getProperties().put(
                        "%INSTALL_DIR%",
                        InstallMiscIO.replaceAll(installDirectory, "\\", "/"));
                // The DOS forms are built from %INSTALL_DIR%, so that key must be put first.
                PropertyPanel.getProperties().put(
                        "%INSTALL_DIR_DOS%",
                        InstallMiscIO.replaceAll(
                                PropertyPanel.getProperties().getProperty("%INSTALL_DIR%"),
                                "/", "\\"));

                PropertyPanel.getProperties().put(
                        "%INSTALL_DIR_DOS_ESC%",
                        InstallMiscIO.replaceAll(
                                PropertyPanel.getProperties().getProperty("%INSTALL_DIR%"),
                                "/", "\\\\"));

                PropertyPanel.getProperties().put(
                        "%CONTENT_DIR%",
                        PropertyPanel.getProperties().getProperty("%INSTALL_DIR%")
                                + "content" + "/");
            }
            catch (IOException ex)
            {

                // Only an IOException ends execute with false. Exceptions of other types are not
                // caught here.
                ex.printStackTrace();
                ctx.showErrorMessage(i18n.s("25", "Creating Properties:"), i18n.f("12", "Error creating properties {0}", ex));
                return false;
            }
        }

        // The common tree is copied with the flag set true, and the flag is reset at once so the
        // OS-specific trees are copied with false.
        unicode = true;
        com.ca.portal.base.install.InstallMiscIO.traverse(PropertyPanel.getSourceDir()
                + ".." + java.io.File.separatorChar + "install"
                + java.io.File.separatorChar + "portalserver", ctx.getInstallRoot(),
                unicode);
        unicode = false;

        // On Windows the Windows-only templates are copied first. The service is then registered,
        // which uses %INSTALL_DIR_DOS%, and "WINDOWS" is logged for undo.
        if (osName.equals("win"))
        {
            com.ca.portal.base.install.InstallMiscIO.traverse(PropertyPanel.getSourceDir()
                    + ".." + java.io.File.separatorChar + "install"
                    + java.io.File.separatorChar + "portalserver_win",
                    ctx.getInstallRoot(), unicode);
            if ("yes".equals(PropertyPanel.getProperties().getProperty("%NT_SERVICE%")))
            {
                installNtService();
            }
            try
            {
                undoLog.writeUTF("WINDOWS");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
            if (osName.equals("solaris") || osName.equals("aix")
                    || osName.equals("hpux") || osName.equals("linux")
                    || osName.equals("unknown_unix"))
            {
                // The listed Unix-like systems get the unix templates, lose portal.bat from the
                // install directory, and log "NON_WINDOWS". Any other osName writes no marker, so
                // undo's read fails.
                com.ca.portal.base.install.InstallMiscIO.traverse(PropertyPanel.getSourceDir()
                        + ".." + java.io.File.separatorChar + "install"
                        + java.io.File.separatorChar + "portalserver_unix",
                        ctx.getInstallRoot(), unicode);
                java.io.File portalBat = new java.io.File(
                        PropertyPanel.getProperties().getProperty("%INSTALL_DIR%")
                                + java.io.File.separatorChar + "portal.bat");
                portalBat.delete();
                try
                {
                    undoLog.writeUTF("NON_WINDOWS");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        // The optional database setup runs after the templates are copied, and it only has an
        // effect on Windows.
        if ("yes".equals(PropertyPanel.getProperties().getProperty("%INGRES_INSTALL%")))
        {
            doIngresInstall(ctx);

        }
        
        // The Windows summary includes the service message, which is empty when no service was
        // registered.
        if (osName.equals("win"))
        {
            ctx.addSummary(i18n.s("", "Created Jasmine Portal Property Files.")
                    + getNtServiceMsg()
                    + "        "
                    + i18n.s(
                            "",
                            "Please refer to Jasmine Portal documentation for instructions on database configuration."));
        }
        else
        {
            ctx.addSummary(i18n.s("", "Created Jasmine Portal Property Files."));
        }

        // The listener gets the map after every key above has been put.
        if (listener != null)
        {
            listener.finishInstall(PropertyPanel.getProperties());
        }
        // Off Windows, permissions are set on the directory computed in the setup block.
        if (!osName.equals("win"))
        {
            setUnixPermissions(installDirectory);
        }

        return true;
    }

    /**
     * Registers the service by running service\jk_nt_service.exe with "-I Portal" and the path of
     * conf\wrapper.properties. Both paths come from %INSTALL_DIR_DOS%, which already ends in a
     * backslash. The process is not waited on.
     */
    private void installNtService()
    {
        try
        {
            String path = new String(
                    PropertyPanel.getProperties().getProperty("%INSTALL_DIR_DOS%")
                            + "service\\jk_nt_service.exe");
            String arg[] =
            { path, "-I", "Portal",
                    PropertyPanel.getProperties().getProperty("%INSTALL_DIR_DOS%")
                            + "conf\\wrapper.properties" };
            // The message is set before the launch, so it is kept even when exec throws.
            setNtServiceMsg(i18n.s("101", " Installed Portal Windows service."));
            Runtime.getRuntime().exec(arg);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void setNtServiceMsg(String msg)
    {
        ntServiceMsg = msg;
    }

    private String getNtServiceMsg()
    {
        return ntServiceMsg;
    }

    /**
     * Puts the per-OS search platform folder, locale option and collection name. The folder keeps
     * a trailing separator, and unlisted systems get an empty folder with the plain "english" and
     * "portal" values.
     */
    private void setVerityPlatform()
    {
        Properties p = PropertyPanel.getProperties();
        if (osName.equals("win"))
        {
            p.put("%VERITY_PLATFORM%", "_nti40" + "\\");
            p.put("%LOCALE_OPTION%", "englishx");
            p.put("%COLLECTION_NAME%", "portalx");
        }
        else if (osName.equals("hpux"))
        {
            p.put("%VERITY_PLATFORM%", "_hpux11" + "/");
            p.put("%LOCALE_OPTION%", "englishx");
            p.put("%COLLECTION_NAME%", "portalx");
        }
        else if (osName.equals("solaris"))
        {
            p.put("%VERITY_PLATFORM%", "_solaris" + "/");
            p.put("%LOCALE_OPTION%", "englishx");
            p.put("%COLLECTION_NAME%", "portalx");
        }
        else if (osName.equals("aix"))
        {
            p.put("%VERITY_PLATFORM%", "_rs6k41" + "/");
            p.put("%LOCALE_OPTION%", "englishx");
            p.put("%COLLECTION_NAME%", "portalx");
        }
        else if (osName.equals("linux"))
        {
            p.put("%VERITY_PLATFORM%", "_linux" + "/");
            p.put("%LOCALE_OPTION%", "english");
            p.put("%COLLECTION_NAME%", "portal");
        }
        else
        {
            p.put("%VERITY_PLATFORM%", "");
            p.put("%LOCALE_OPTION%", "english");
            p.put("%COLLECTION_NAME%", "portal");
        }
        // A forward-slash copy of the folder is derived, for example "_nti40\" becomes "_nti40/",
        // which suits property files on any system.
        p.put("%VERITY_PLATFORM_PROPERTY%", InstallMiscIO.replaceAll((String) PropertyPanel.getProperties().get("%VERITY_PLATFORM%"),
                "\\", "/"));
    }

    /**
     * Acts only on Windows. It shows the manual setup steps, puts the source and target directory
     * keys, then copies the setup template tree into the install root.
     */
    private void doIngresInstall(InstallContext ctx)
    {
        if (osName.equals("win"))
        {
            ctx.showErrorMessage(
                    i18n.s("78", "Ingres DBMS Install"),
                    i18n.s("",
                            "Ingres ii is the default DBMS for Jasmine Portal. To install Ingres ii, first "
                                    + "complete the Portal installation then go to the Portal home directory and complete "
                                    + "following steps: ")
                            + i18n.s(
                                    "80",
                                    "................................................................................................... ")
                            + i18n.s(
                                    "81",
                                    "1. Run iisetup.bat file -- This will start up the embedded Ingres ii install. "
                                            + "Please wait for the Ingres install to complete. ")
                            + i18n.s(
                                    "80",
                                    "................................................................................................... ")
                            + i18n.s(
                                    "88",
                                    "2. Run iiconfig.bat file -- This will create Portal database on Ingres -- After "
                                            + "this completes, you can start up the Portal. "));
            // Both keys are put before traverse so they are already in the map when the tree is
            // copied. The target key relies on %INSTALL_DIR_DOS% having been set by execute.
            PropertyPanel.getProperties().put(
                    "%INGRES_SOURCE_DIR%",
                    PropertyPanel.getSourceDir() + ".." + java.io.File.separatorChar
                            + "ingres");

            PropertyPanel.getProperties().put(
                    "%INGRES_INSTALL_DIR%",
                    PropertyPanel.getProperties().getProperty("%INSTALL_DIR_DOS%")
                            + "ingres");

            unicode = false;
            com.ca.portal.base.install.InstallMiscIO.traverse(PropertyPanel.getSourceDir()
                    + ".." + java.io.File.separatorChar + "ingres"
                    + java.io.File.separatorChar + "ingres_ii_setup_for_portal",
                    ctx.getInstallRoot(), unicode);
        }
    }

    /**
     * Creates the scratch folder, writes launch.sh into it, makes the script executable, runs it
     * and then deletes the folder. A failure to create the folder or write the script shows a
     * dialog and returns early.
     */
    private void doIntersolvInstall(InstallContext ctx, String installDir,
            String osFullDir, String dbTar)
    {
        PrintWriter pw = null;
        try
        {
            try
            {
                // The folder is made by a shell mkdir command and waited on, so it exists before
                // the script is written into it.
                Process p = Runtime.getRuntime().exec("mkdir " + installDir);
                p.waitFor();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                ctx.showErrorMessage(i18n.s("27", "Create Directory:"), i18n.f("13", "Unable to create temp directory: {0}", installDir));
                return;
            }

            try
            {
                pw = new PrintWriter(new FileWriter(new java.io.File(installDir, "launch.sh")));
                pw.println("#!/bin/sh");
                pw.println();
                // For example, with osFullDir ".../intersolv/solaris" and dbTar "oracle", the
                // script copies ".../intersolv/solaris/oracle.tar" into the scratch folder and
                // extracts it there.
                pw.println("cp " + osFullDir + java.io.File.separatorChar + dbTar
                        + ".tar " + installDir);
                pw.println("cd " + installDir);
                pw.println("tar xf " + dbTar + ".tar");
                // Runs the Intersolv installer in its own xterm window.
                pw.println("xterm -e ." + java.io.File.separator
                        + "install.sh -n");
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                ctx.showErrorMessage(i18n.s("28", "Launch shell script:"), i18n.f("14", "Unable to create the Intersolv launch shell script: {0}", installDir
                        + java.io.File.separatorChar + "launch.sh"));
                return;
            }
            finally
            {
                if (pw != null)
                    pw.close();
            }

            try
            {
                // chmod 700 is awaited so that the script is executable before it is run.
                Runtime.getRuntime().exec(
                        "chmod 700 " + installDir + java.io.File.separatorChar
                                + "launch.sh").waitFor();

                // waitFor blocks until the script exits. The script in turn waits for the xterm
                // running the installer to close.
                Runtime.getRuntime().exec(
                        installDir + java.io.File.separatorChar + "launch.sh").waitFor();

                // The scratch folder is removed without waiting for the rm process.
                Runtime.getRuntime().exec("rm -r " + installDir);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                ctx.showErrorMessage(i18n.s("29", "Intersolv launch:"), i18n.f("15", "Unable to execute the Intersolv install program: {0}", installDir
                        + java.io.File.separatorChar + "launch.sh"));
            }
        }
        finally
        {
            if (pw != null)
                pw.close();
        }

    }

    /**
     * Runs "chmod -R 755" on the given directory as a separate process, without waiting for it.
     * Failures only print a stack trace.
     */
    private void setUnixPermissions(String dir)
    {
        try
        {
            String args[] =
            { "chmod", "-R", "755", dir };
            Runtime rt = Runtime.getRuntime();
            rt.exec(args);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes what the installation put in place.
     */
    public boolean undo(InstallContext ctx, DataInput undoLog)
    {
        // target, remove and removeContent are working variables reused for each path deleted
        // below.
        java.io.File target = null;
        java.io.File remove = null;
        String removeContent = null;
        String installDir = ctx.getInstallRoot();
        String os = null;

        try
        {
            // Reads the marker written by execute. If the read fails, os stays null and the
            // Windows-only removal is skipped.
            os = undoLog.readUTF();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // installDir gets the same trailing separator as in execute, so the names below
        // concatenate directly.
        if (!ctx.getInstallRoot().endsWith(java.io.File.separator))
        {
            installDir = ctx.getInstallRoot() + java.io.File.separatorChar;
        }

        // A saved classes/intersolv_bak folder, if there is one, is renamed back to
        // classes/intersolv before anything is removed.
        java.io.File intersolvBak = new java.io.File(ctx.getInstallRoot()
                + java.io.File.separatorChar + "classes"
                + java.io.File.separatorChar + "intersolv_bak");
        if (intersolvBak.exists())
        {
            java.io.File intersolv = new java.io.File(ctx.getInstallRoot()
                    + java.io.File.separatorChar + "classes"
                    + java.io.File.separatorChar + "intersolv");
            intersolvBak.renameTo(intersolv);
        }

        if ("WINDOWS".equals(os))
        {
            // The service is removed with "-R Portal" and waited on before the service folder is
            // deleted, because the executable that does the removal lives in that folder.
            try
            {
                String path = new String(installDir + "service\\jk_nt_service.exe");
                String arg[] =
                { path, "-R", "Portal" };
                Process p = Runtime.getRuntime().exec(arg);
                p.waitFor();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            target = new java.io.File(installDir + "service");
            undoDir(target);

            target = new java.io.File(installDir + "import.bat");
            target.delete();

            target = new java.io.File(installDir + "PortalServiceWrapper.class");
            target.delete();

            target = new java.io.File(installDir + "stopportal.bat");
            target.delete();

            remove = new java.io.File(installDir + "remove.bat");
            // remove.bat is only written here, not run. Its lines delete a marker file on C:, go
            // up one directory and remove the whole install directory.
            removeContent = new String("del C:\\.portal_inst"
                    + System.getProperty("line.separator")
                    + "cd .." + System.getProperty("line.separator")
                    + "rmdir /S /Q " + installDir);

            try
            {
                InstallMiscIO.saveStringAsFile(removeContent, remove);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // These folders and files are removed on every system. undoDir skips any that are missing,
        // so a partial install still undoes.
        target = new java.io.File(installDir + "content");
        undoDir(target);

        target = new java.io.File(installDir + "intersolv");
        undoDir(target);

        target = new java.io.File(installDir + "jre");
        undoDir(target);

        target = new java.io.File(installDir + "logs");
        undoDir(target);

        target = new java.io.File(installDir + "properties");
        undoDir(target);

        target = new java.io.File(installDir + "search");
        undoDir(target);

        target = new java.io.File(installDir + "verity");
        undoDir(target);

        target = new java.io.File(installDir + "temp");
        undoDir(target);

        target = new java.io.File(installDir + "sample_content");
        undoDir(target);

        target = new java.io.File(installDir + "webserverlog.txt");
        target.delete();

        target = new java.io.File(installDir + "webserver.xml");
        target.delete();

        return true;
    }

    // Recursively Delete the directory;
    private void undoDir(java.io.File target)
    {
        // Missing targets are skipped. Deletion errors only print a stack trace, so one failure
        // does not stop the rest of undo.
        if (target.exists())
        {
            try
            {
                InstallMiscIO.deleteDirectory(target);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets %HOST_LOCALE% from the installer's current locale, then lets overrideLocale replace it.
     * It needs iCtx set and %SEARCH_ENGINE% present, because equals is called on that value
     * directly.
     */
    private void setupLocalProperties() throws IOException
    {
        PropertyPanel.getProperties().put("%HOST_LOCALE%",
                iCtx.getCurrentLocale().getLanguage());

        // Need to patch locale for certain languages.
        overrideLocale();

        // The main controller flag follows the search choice: "1" gives "1", and anything else
        // gives "0".
        if (PropertyPanel.getProperties().getProperty("%SEARCH_ENGINE%").equals("1"))
        {
            PropertyPanel.getProperties().put("%MAIN_CONTROLLER%", "1");
        }
        else
        {
            PropertyPanel.getProperties().put("%MAIN_CONTROLLER%", "0");
        }
        // The title combines the fixed product text with VERSION, giving "Jasmine Portal / 4.51".
        PropertyPanel.getProperties().put("%AUTH_TITLE%", "Jasmine Portal / "+VERSION);
    }

    private void setupDatabaseProperties() throws IOException
    {

    }

    /**
     * Turns the raw choice in %SEARCH_ENGINE% into a display name and derived flags, overwriting
     * the raw value. It must therefore run after setupLocalProperties.
     */
    private void setupGlobalProperties() throws IOException
    {
        String searchEngine = "Lite Search";
        String hasSearch = "0";
        String maint = "0";
        // 1 selects Verity
        if (PropertyPanel.getProperties().getProperty("%SEARCH_ENGINE%").equals("1"))
        {
            // Choice "1" gives "Verity", "1" and "720". Any other choice keeps "Lite Search", "0"
            // and "0".
            searchEngine = "Verity";
            hasSearch = "1";
            maint = "720";
        }
        PropertyPanel.getProperties().put("%SEARCH_ENGINE%", searchEngine);
        PropertyPanel.getProperties().put("%HAS_SEARCH%", hasSearch);
        PropertyPanel.getProperties().put("%MAINT_INTERVAL%", maint);
    }

    private void setupNISProperties() throws IOException
    {
    }

    private void setupLDAPProperties() throws IOException
    {
    }

    private void setupCSVProperties() throws IOException
    {
    }

    @SuppressWarnings("unused")
    private void createHPMkvdkFile(String installDir) throws IOException
    {
        PrintWriter pw = null;
        try
        {
            // Writes a wrapper script into verity/_hpux11/bin that changes into that folder and
            // passes up to nine arguments on to _mkvdk.
            pw = new PrintWriter(new FileWriter(new java.io.File(installDir, "verity/_hpux11/bin/mkvdk")));
            pw.println("#!/bin/sh");
            pw.println("cd " + installDir + "verity/_hpux11/bin");
            pw.println("./_mkvdk $1 $2 $3 $4 $5 $6 $7 $8 $9");
            pw.println("exit");
        }
        finally
        {
            if (pw != null)
                pw.close();
        }
    }

    /**
     * Fix up locale for certain languages.
     */
    private void overrideLocale()
    {
        // Uses the JVM default locale, not the installer's. For example, zh_TW keeps "zh_TW",
        // zh_CN becomes "zh" and ko becomes "ko"; any other language leaves the installer's value
        // unchanged.
        Locale locale = Locale.getDefault();
        String fulllanguage = locale.toString();
        String language = locale.getLanguage();
        if ("ko".equalsIgnoreCase(language))
        {
            PropertyPanel.getProperties().put("%HOST_LOCALE%", language);
        }
        if ("zh".equalsIgnoreCase(language))
        {
            if ("zh_TW".equalsIgnoreCase(fulllanguage))
            {
                PropertyPanel.getProperties().put("%HOST_LOCALE%", fulllanguage);
            }
            else
            {
                PropertyPanel.getProperties().put("%HOST_LOCALE%", language);
            }
        }
    }

    public void cleanup(InstallContext ctx)
    {
    }

    public void localize(com.installshield.isjava.Context ctx)
    {
        // Takes the shared I18n from PropertyPanel and ignores ctx. Every i18n.s call in this
        // class depends on this having run first.
        i18n = PropertyPanel.getI18n();
    }

    public String getActivityDescription()
    {
        // Relies on i18n already having been set by localize.
        return i18n.s("83", "Installing and configuring Portal");
    }

    protected void finalize() throws Throwable
    {
        // Hand the properties to the listener once more.
        if (listener != null)
        {
            // Runs when the object is garbage collected, so a listener may receive finishInstall a
            // second time after execute's call.
            listener.finishInstall(PropertyPanel.getProperties());
        }
    }
}
