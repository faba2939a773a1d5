/*
 * Authenticates portal users against NIS servers set up in nis.properties, and imports NIS account
 * entries as portal users on a schedule. Server settings are keyed by a number suffix, so
 * getProperty(URL, 2) reads url.2, and import.order picks which numbers are imported and in what
 * order. The scheduler drives imports through the ScheduleEventListener callbacks: schedule()
 * registers the singleton with the configured interval, and notified() calls importData(), which
 * lists each server's user context and hands every entry to add() and then addUser(). Imported
 * users are saved with a password of NIS plus the server number, and authenticate() reads that
 * number back to pick the server that holds the real hash.
 */
package com.ca.portal.base.properties;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.schedule.ScheduleEventListener;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.resources.util.PropFile;
import com.ca.portal.resources.util.UnixCrypt;
import com.ca.portal.resources.util.io.NullOutputStream;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/*
    Authenticates users against NIS servers and imports NIS users on a schedule,
    configured by nis.properties.
 */


public class Nis extends PropFile implements ScheduleEventListener
{
    /**
     * Prefix written as the password of imported users, followed by the server number; it is four
     * characters long, so authenticate() finds the number with substring(4).
     */
    public static final String NIS = "?NIS";
    public static final String NUM = "num";
    /**
     * Comma-separated list of server numbers, for example 1,3, which importData() processes left
     * to right.
     */
    public static final String IMPORT_ORDER = "import.order";
    /**
     * Minutes between scheduled imports; schedule() converts the value to milliseconds, and zero
     * or less unregisters the listener.
     */
    public static final String SCHEDULE_INTERVAL = "schedule.interval.minutes";
    public static final String URL = "url";
    /**
     * Per-server JNDI name under which user entries are listed and then looked up as context + "/"
     * + name.
     */
    public static final String USER_CONTEXT = "user.context";

    /**
     * File name, inside the install directory's logs folder, to which each import appends its
     * report; if it is blank or unset, the report is discarded.
     */
    public static final String LOG_FILE = "log.file";

    /**
     * Milliseconds between imports, set by schedule() and reported to the scheduler through
     * getInterval().
     */
    private long interval;
    private boolean repeat;
    private long startTime;
    private long lastTimeFired;

    /**
     * Per-server tallies for the import report; importData() zeroes all five before each server.
     */
    private int insertCount;
    private int updateCount;
    private int failCount;
    private int warningCount;
    private int recordCount;
    /**
     * Number of the server now being imported; addUser() appends it to the NIS prefix so that
     * later logins know which server to ask.
     */
    private int nisNum;

    private static Nis instance = new Nis();
    /**
     * Static, so the flag is shared by the whole class rather than held per object.
     */
    private static boolean busy = false;
    private static UnixCrypt unixCrypt;
    /**
     * JNDI environment kept between imports; only PROVIDER_URL changes from one server to the
     * next.
     */
    private static Hashtable env;

    private Nis()
    {
        // The file name is appended directly, so portal.prop.dir must end with a path separator.
        super(System.getProperty("portal.prop.dir") + "nis.properties");
    }

    public static Nis getInstance()
    {
        return instance;
    }

    /**
     * Reloads the property file on every call, then reads the key with the server number appended,
     * so URL with 2 reads url.2.
     */
    public String getProperty(String propertyName,int num) throws IOException
    {
        load();
        return get(propertyName + "." + num);
    }

    /**
     * Checks a typed password against the crypt hash held by a NIS server. givenPassword is the
     * stored portal password (NIS plus a server number) and selects the server; password is the
     * text the user typed. Returns false when the user name is missing, when the typed password is
     * shorter than two characters, on a naming failure, or when no usable hash is found.
     */
    public static boolean authenticate(String userName, String password,String givenPassword) {

        if(userName==null  || password==null || password.length()<2) return false; // right away.

        if(unixCrypt==null) unixCrypt = new UnixCrypt();
        try {
            String realPassword = null;

            // For a stored value of NIS followed by 3 this parses 3; a suffix that is not a number
            // throws NumberFormatException, which the IOException handler below does not catch.
            int nisNumber = Integer.parseInt(givenPassword.substring(4));
            // A fresh environment for each call, separate from the static env used by imports.
            Hashtable nisEnv = new Hashtable();
            nisEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.nis.NISCtxFactory");
            nisEnv.put(Context.PROVIDER_URL,getInstance().getProperty(URL,nisNumber));

            /*
              userPassword (optional): encrypted password, this attribute might not be available.
              if it is empty, then "nisMapEntry" is used:
              userName + ":" + password + ":" + ...
              the first 2 characters of the encrypted password are the salt.
            */
 
            InitialDirContext ctx = null;
            try {
                ctx = new InitialDirContext(nisEnv);
                Attributes attrs = ctx.getAttributes(getInstance().getProperty(USER_CONTEXT,nisNumber) + "/" + userName);

                // lookup() returns "" rather than null, so the nisMapEntry fallback runs both when
                // userPassword is missing and when it is blank.
                realPassword = lookup(attrs, "userPassword",null);
                if(realPassword!=null && realPassword.trim().length()==0)
                {
                    realPassword = lookup(attrs, "nisMapEntry",null);
                    // For user1 with the entry user1:abXYZ:1001:..., skipping the name and its
                    // colon leaves abXYZ:1001:..., and cutting at the next colon leaves the hash
                    // abXYZ.
                    if(realPassword.length()>userName.length())
                    {
                        realPassword =  realPassword.substring(userName.length()+1);
                        realPassword =  realPassword.substring(0,realPassword.indexOf(':'));                        
                    }
                }
            }
            catch (NamingException e) {
                Log.log(e);
                return false;
            }
            finally {
                // Closing in finally releases the context on the success path and on the
                // naming-failure path alike.
                if (ctx != null) {
                    try {
                        ctx.close();
                    }
                    catch (NamingException e) {
                        Log.log(e);
                    }
                }
            }
            // The first two characters of the stored hash are the salt, and crypting the typed
            // password with that salt must reproduce the whole stored hash; hashes of two
            // characters or fewer are rejected.
            if(realPassword!=null && realPassword.length()>2)
            {
                return UnixCrypt.crypt(realPassword.substring(0,2),password).equals(realPassword);
            }
        }
        catch (IOException e) {
            Log.log(e);
        }




        return false;

    }

    public void schedule() {
        try {
            load();
            // For example, 15 minutes becomes 15*60*1000 = 900000 ms; a missing or non-numeric
            // value throws, is only logged, and leaves the listener registration as it was.
            interval=(Integer.parseInt(get(SCHEDULE_INTERVAL))*60*1000);
            repeat=true;
            startTime=-1;
            lastTimeFired=-1;

            // Setting the interval to 0 and calling schedule() again removes the listener and
            // stops further imports.
            if(interval>0)
                GlobalData.getScheduler().addScheduleEventListener(this);
            else
                GlobalData.getScheduler().removeScheduleEventListener(this);

        }
        catch (Exception e) {
            Log.log(e);
        }
    }

    public boolean readyToBeScheduled() {
        return false;
    }

    public long getInterval() {
        return interval;
    }

    public boolean getRepeat() {
        return repeat;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLastTimeFired() {
        return lastTimeFired;
    }

    public void setLastTimeFired(long ltf) {
        lastTimeFired = ltf;
    }

    /**
     * Scheduler callback; an IOException from the import is logged here so it does not reach the
     * scheduler.
     */
    public void notified() {

        try {
            importData();
        }
        catch (IOException ioe) {
            Log.log(ioe);
        }
    }


    /**
     * Synchronized so that a scheduled run and a direct call cannot interleave on the shared
     * counters and nisNum. The report goes to the log file when one can be opened and otherwise to
     * a discarding stream, so the rest of the method prints without checks.
     */
    public synchronized void importData() throws IOException {

        PrintWriter out = null;
        Translator translator = TranslatorController.getInstance().getDefaultTranslator();

        try {
            if (get(LOG_FILE) != null && get(LOG_FILE).trim().length() > 0) {
                try {
                    File f = new File(Local.getInstance().get("install.directory") + "logs");

                    // mkdir does nothing harmful if the logs folder already exists; any failure to
                    // open the file falls through to the null stream below.
                    f.mkdir();
                    f = new File(f, get(LOG_FILE));
                    // The append flag makes reports from successive runs build up in one file.
                    out = new PrintWriter(new BufferedWriter(new FileWriter(f.getAbsolutePath(), true)));
                    // open it for appending
                }
                catch (Exception exc) {
                    com.ca.portal.util.Log.log(exc);
                }
            }
            if (out == null) {
                out = new PrintWriter(new NullOutputStream());
            }
            String startTime = (new SimpleDateFormat(" MMM d, yyyy ")).format(Calendar.getInstance().getTime());

            startTime += (new SimpleDateFormat("hh:mm a")).format(Calendar.getInstance().getTime());

            out.println(translator.translate("**  Begin Processing NIS Import: {0}", new String[]{startTime}));

            // Created once and kept in a static field; each server below only overwrites
            // PROVIDER_URL.
            if(env==null)
            {
                env = new Hashtable();
                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.nis.NISCtxFactory");
            }
            // Tokens are not trimmed, so the list must be written without spaces, as in 1,2.
            StringTokenizer st  = new StringTokenizer(get(IMPORT_ORDER), ",", false);
            while (st.hasMoreTokens()) {
                String nisNumStr = st.nextToken();
                try {
                    nisNum = Integer.parseInt(nisNumStr);
                }
                catch (NumberFormatException nfe) {
                    com.ca.portal.util.Log.log(nfe);
                }
                env.put(Context.PROVIDER_URL,getProperty(URL,nisNum));

                // Errors for one server are caught and logged here, so an unreachable server does
                // not stop the servers after it.
                try {
                    DirContext ctx = new InitialDirContext(env);
                    String context = getProperty(USER_CONTEXT,nisNum);

                    NamingEnumeration ne = ctx.list(context);

                    // Reset for each server, so every server gets its own summary lines.
                    insertCount = 0;
                    updateCount = 0;
                    failCount = 0;
                    warningCount = 0;
                    recordCount = 0;
                    if (ne != null) {
                        while (ne.hasMore())
                            add(ctx, context, (NameClassPair) ne.next(), translator, out);
                    }
                    out.println(translator.translate("Users Inserted: {0}", new String[]{Integer.toString(insertCount)}));
                    out.println(" " + translator.translate("Users Updated: {0}", new String[]{Integer.toString(updateCount)}));
                    out.println("      " + translator.translate("Failures: {0}", new String[]{Integer.toString(failCount)}));
                    out.println("      " + translator.translate("Warnings: {0}", new String[]{Integer.toString(warningCount)}));

                }
                catch (Exception e) {
                    com.ca.portal.util.Log.log(e);
                }
            }



            // output end processing stamp
            String endTime = (new SimpleDateFormat(" MMM d, yyyy ")).format(Calendar.getInstance().getTime());

            endTime += (new SimpleDateFormat("hh:mm a")).format(Calendar.getInstance().getTime());

            out.println(translator.translate("**  End Processing:", new String[]{endTime}));
        }
        finally {

            // Closing flushes the buffered writer, so the report actually reaches the file.
            if (out != null)
                out.close();
        }
    }

    /**
     * Numbers and names the record in the report, then reads the entry's objectClass values and
     * acts on the first one it recognises: posixAccount or shadowAccount goes to addUser,
     * posixGroup to addGroup. An entry with no objectClass or no recognised value counts as a
     * failure; a naming error is printed but not counted.
     */
    private void add(DirContext ctx, String context, NameClassPair ncp, Translator translator, PrintWriter out)
            throws PortalException {

        String[] args = new String[2];

        // Pre-incremented, so the first record of each server prints as 1.
        args[0] = Integer.toString(++recordCount);
        args[1] = ncp.getName();
        out.print("  " + translator.translate("record {0}, {1}:", args));

        try {
            Attributes attrs = ctx.getAttributes(context + "/" + ncp.getName());
            Attribute attr = attrs.get("objectClass");
            if (attr == null) {
                out.println("  " + translator.translate("no objectClass attribute, skipping ..."));
                failCount++;
                return;

            }
            NamingEnumeration ne = attr.getAll();
            while (ne.hasMore()) {
                Object val = ne.next();
                if ("posixAccount".equals(val) || "shadowAccount".equals(val)) {
                    addUser(attrs, translator, out);
                    return;
                }
                else if ("posixGroup".equals(val)) {
                    addGroup(attrs, translator, out);
                    return;
                }
            }
            out.println("  " + translator.translate("not detected to a user or group, skipping ..."));
            failCount++;
        }
        catch (NamingException exc) {
            out.println(translator.translate("  {0}, skipping ...", new String[]{exc.getMessage()}));
        }
    }

    /**
     * Returns the first value of the named attribute when that value is a String, and "" for a
     * missing attribute, a non-string value or a naming error, so it never returns null. The error
     * is printed only when out is non-null, which lets authenticate() pass null.
     */
    private static String lookup(Attributes attrs, String name, PrintWriter out) {
        Attribute attr = attrs.get(name);

        if (attr == null)
            return "";

        try {
            Object val = attr.get();

            if (val != null && val instanceof String) {
                return (String) val;
            }
        }
        catch (NamingException exc) {
            if (out != null)
                out.println(TranslatorController.getInstance().getDefaultTranslator().translate("NamingException: {0}", new String[]{exc.getMessage()}));
            Log.log(exc);
        }
        return "";
    }

    /**
     * Finds the portal user by uid or creates a defaulted one, ties it to the current NIS server
     * by setting its password to NIS plus nisNum, validates it, sets its access flags and saves
     * it. An existing user has its password and validation code overwritten on every import.
     */
    private void addUser(Attributes attrs, Translator translator, PrintWriter out)
            throws PortalException {
        String username = lookup(attrs, "uid", out);
        // lookup() gives "" for a missing uid, so this test also covers the absent attribute.
        if ("".equals(username)) {
            out.println("  " + translator.translate("cannot determine a username, skipping..."));
            failCount++;
            return;
        }

        User user = UserDbAdapter.getUser(username);
        if (user == null) {
            user = UserDbAdapter.getNewDefaultedUser();
            user.setObjectName(username);
        }
        user.getUserRec();
        user.getObjectRec().setPassword(NIS+nisNum);


        String errMsg;
        // A user that fails validation counts as a failure and is not saved.
        if ((errMsg = user.validate()) != null) {
            out.println(translator.translate("  skipping...", new String[]{errMsg}));
            failCount++;
            return;
        }
        // Read before saveUser() so the report and counters reflect whether the user existed
        // before this import.
        boolean inserting = (user.getObjectKey() == -1);

        // Adds the flag constant for each enabled global setting; for example, with only
        // new.full.lib and new.full.mess set, the code is VAL_LIBRARY + VAL_MESSENGER. This
        // applies to updated users as well as new ones.
        user.getObjectRec().setValidationCode(
                    (MiscUtils.propertySetTrue(Global.getInstance().get("new.full.lib")) ? ObjectRec.VAL_LIBRARY : 0)
                +   (MiscUtils.propertySetTrue(Global.getInstance().get("new.full.chan")) ? ObjectRec.VAL_CHANNEL : 0)
                +   (MiscUtils.propertySetTrue(Global.getInstance().get("new.full.mess")) ? ObjectRec.VAL_MESSENGER : 0)
                );

        UserDbAdapter.saveUser(user);

        String result = inserting ? translator.translate("inserted") : translator.translate("updated");

        out.println(" " + result);
        if (inserting) {
            insertCount++;
        }
        else
            updateCount++;
    }

    /**
     * Group entries are only reported, and no counter changes, so they appear in neither the
     * failures nor the inserts.
     */
    private void addGroup(Attributes attrs, Translator translator, PrintWriter out)
            throws PortalException {
        out.println("  " + translator.translate("adding group not supported yet."));
    }

    /**
     * Uses the caller's locale, unlike the import report, which uses the default translator.
     */
    public String describeScheduledEvent(Locale locale)
    {
        final Translator translator = TranslatorController.getInstance().getTranslatorForLocale(locale);
        return translator.translate("Imports user information from a NIS server on the network");
    }

    public void setBusy(boolean _busy)
    {
        busy =  _busy;
    }

    public boolean getBusy() {
        return busy;
    }
}
