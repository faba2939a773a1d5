/*
 * Reads CSV files named in a properties file and imports each row as a portal group or user,
 * creating new records or updating existing ones through the database adapters. importData loads
 * the properties and validates the configured column list into fieldNums and nameFieldNum. It then
 * passes the file to add, which parses line by line and hands each row to addGroup, or to
 * setUserFields followed by saveUser. The type, fieldNums, lineNum and counter fields are shared
 * instance state set by importData and read by those row handlers, so add depends on that setup
 * having run first. The group file is processed before the user file. Group-tree updates and
 * home-folder cache events go out in batches of batchNotifySize, to both ProxyCommand and the
 * local RPC command server.
 */
package com.ca.portal.base.properties;

import com.ca.portal.base.admin.UserManager;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.importer.Importer;
import com.ca.portal.base.importer.UserImportHelper;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.Group;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.DocumentRec;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.record.UserRec;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.resources.util.FieldParser;
import com.ca.portal.resources.util.PropFile;
import com.ca.portal.resources.util.StringUtil;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * This class allows you to load files with import specifications
 * from a properties file.
 */
public class Csv extends PropFile
{
	private static final boolean DEBUG = false;

	/** Contains the value of import file name for users */
	public static final String USER_FILENAME  = "user.filename";

	/** Contains the value of import fields for users */
	public static final String USER_FIELDS    = "user.fields";

	/** Contains the value of import file name for groups */
	public static final String GROUP_FILENAME = "group.filename";

	/** Contains the value of import fields for groups */
	public static final String GROUP_FIELDS   = "group.fields";

	/** Contains the value of import file name for documents */
	public static final String DOCUMENT_FILENAME = "document.filename";

	/** Contains the value of import fields for documents */
	public static final String DOCUMENT_FIELDS   = "document.fields";

	/** Kinds of records being imported */
	private static final int TYPE_USER  = 0;
	private static final int TYPE_GROUP = 1;

	/**
	 * Created anew by importData for each user file and used by setUserFields, saveUser and
	 * addUsersGroups for lookups; it is still null while a group file is processed.
	 */
	private UserImportHelper userHelper = null;
    /**
     * Home-folder keys (Long) of newly inserted users, added by saveUser and sent as one
     * bulk-insert event by sendCacheNotify, which empties the list afterwards.
     */
    private ArrayList folderKeysList = new ArrayList();

	/**
	 * Selects which handler add calls for each row; importData sets it just before validating
	 * fields and calling add.
	 */
	private int        type;
	/**
	 * Used as the {0} text in messages, so importData must set it before validateFieldNames builds
	 * its variable name.
	 */
	private String     typeName;
	/**
	 * For each CSV column position i, the index into userFields or groupFields it carries; for
	 * example "description,groupName" gives {1,0}.
	 */
	private int[]      fieldNums;
	/**
	 * Column position holding the record name, set as a side effect of validateFieldNames; if the
	 * name field is listed twice, the later position wins.
	 */
	private int        nameFieldNum;
	/**
	 * One-based number of the line being processed, used only in messages; add advances it on
	 * every path, including skipped lines.
	 */
	private int        lineNum;
    /**
     * Row count between group-tree updates and the number of pending home-folder keys that
     * triggers a cache event; read once at class load.
     */
    private static int batchNotifySize;

    /**
     * Per-file tallies that add resets at start and prints at end; a failure is a bad parse, a
     * wrong column count, a blank name, a validation message, a bad group list or a save
     * exception.
     */
    private int insertCount;
	private int updateCount;
	private int failCount;
	private int warningCount;
	private int recordCount;
	/**
	 * Filled lazily by getTranslator; access the translator only through that method.
	 */
	private Translator translator = null;

	/**
	 * Eager singleton, so the properties path is built from the system property at class load.
	 */
	private static Csv instance = new Csv();
    /**
     * Auto-flushing writer that carries all progress, warning and summary output; chosen once in
     * the static block.
     */
    private static PrintWriter systemerr = null;

    static
    {
		// A non-numeric value makes parseInt throw here, which fails class initialization; a
		// missing key falls back to 500.
		String size = Local.getInstance().get ("batch.object.notify.size");
		if (size == null)
			batchNotifySize = 500;
		else
			batchNotifySize = Integer.parseInt (size);

        // When enabled, console output is encoded as Cp437, the classic PC console code page, so
        // accented Western European characters display in such a console.
        if ("true".equals (Local.getInstance().get ("show.western.european.console.chars")))
        {
            try
            {
                systemerr = new PrintWriter (
                            new OutputStreamWriter (System.err, "Cp437"), true);
            }
            catch (UnsupportedEncodingException uee)
            {
                // Falls back to the platform default encoding if the JVM has no Cp437 charset.
                systemerr = new PrintWriter (System.err, true);
            }
        }
        else
        {
            systemerr = new PrintWriter (System.err, true);
        }
    }

	private Csv()
	{
		// No separator is inserted, so portal.prop.dir must end with one; if the property is
		// unset, concatenation yields a path starting with the text null.
		super(System.getProperty("portal.prop.dir")+"csv.properties");
	}
   /**
    * Get the instance of the Csv class
    * @return the shared Csv instance
    */
	public static Csv getInstance()                {return instance;}
   /**
    * Import data
    * @exception IOException
    */
	public synchronized void importData()
		throws IOException
	{
		// Console entry point: configuration problems are printed rather than thrown.
		boolean isFromGUI = false;
		importData (isFromGUI);
	}
   /**
    * Import data
    * @param isFromGUI    whether configuration errors are thrown instead of printed
    * @exception IOException
    */
	public synchronized void importData(boolean isFromGUI)
		throws IOException
	{
		// Properties are loaded before any get call below, so each import run reads the settings
		// from this call.
		load();

		// This fires only when both keys exist and both are empty; if either key is absent the
		// check is skipped and the missing kind is simply not imported.
		if (get(USER_FILENAME) != null && get(GROUP_FILENAME) != null
				&& get(USER_FILENAME).length() == 0
				&& get(GROUP_FILENAME).length() == 0)
		{
			String errorString = getTranslator().translate ("Neither 'CSV User File Name', or 'CSV Group File Name' has been specified.");
			if (isFromGUI)
				throw new IOException (errorString);
			else
			{
				systemerr.println (errorString);
				return;
			}
		}

		// Groups are handled first; if their columns are invalid or add returns false for a
		// missing file, the method returns and the user file is never read.
		if (get (GROUP_FILENAME) != null && get (GROUP_FILENAME).length() > 0)
		{
			type     = TYPE_GROUP;
			typeName = "Group";

			fieldNums = validateFieldNames (get (GROUP_FIELDS), groupFields, GROUP_NAME, isFromGUI);
			if (fieldNums == null || !add (get (GROUP_FILENAME)))
				return;
		}
		if (get (USER_FILENAME) != null && get (USER_FILENAME).length() > 0)
		{
			type     = TYPE_USER;
			typeName = "User";

			// The same validation is repeated with the user field table, so fieldNums and
			// nameFieldNum are replaced and refer to user columns from here on.
			fieldNums = validateFieldNames (get (USER_FIELDS), userFields, USER_NAME, isFromGUI);
			if (fieldNums != null)
			{
				// A new helper per run; postprocess is called only after every user row has been
				// saved, and add's return value is not checked here.
				userHelper = new UserImportHelper();
				add (get (USER_FILENAME));
				userHelper.postprocess();
			}
		}
	}

	/**
	 * Specify the file with users or add groups to load
	 * @return boolean
	 * @param fileName equals the file to be loaded
	 */
    public boolean add(String fileName)
    {
        // Processes one file with the type and fieldNums set by importData. It returns false only
        // when the file cannot be opened, and true otherwise, even if rows failed or another
        // exception was logged.
        String[] fieldValues;
		systemerr.println (getTranslator().translate ("Processing {0}", new String[] {fileName}));
        try
        {
            BufferedReader reader = new BufferedReader (new FileReader (fileName));
            try
            {
                // Counters start from zero for each file so the printed summary covers this file
                // alone.
                insertCount = 0;
                updateCount = 0;
                failCount   = 0;
				warningCount = 0;
				recordCount = 0;
				int groupCounter = 0;
				lineNum = 1;;
                while (true)
                {
                    String line = reader.readLine();
					if (line == null)
					{
						// At end of file a group import does one final tree update, covering
						// groups added since the last batch.
						if (type == TYPE_GROUP)
							updateGroupTree();
						break;
					}
                    try
                    {
                        fieldValues = FieldParser.parse (line, ',', lineNum);
                    }
                    catch (ParseException e)
                    {
                        systemerr.println (getTranslator().translate (":  {0} -- skipping ...",
																	  new String[] {e.getMessage()}));
                        // A parse failure must advance lineNum itself because continue skips the
                        // increment at the bottom of the loop.
                        failCount++;
                        lineNum++;
                        continue;
                    }

					// Column counts must match exactly; with fields "groupName,description", the
					// line "Sales" has 1 field instead of 2 and is skipped as a failure.
					if (fieldValues.length != fieldNums.length)
					{
						String[] args = new String[] {Integer.toString (lineNum),
                                                      Integer.toString (fieldValues.length),
                                                      Integer.toString (fieldNums.length)};
						systemerr.println (getTranslator().translate (":  Line {0} contained {1} fields, expected {2}. -- skipping ...", args));
						failCount++;
					}
					else
					{
						switch (type)
						{
						case TYPE_GROUP:
							addGroup (fieldValues);
							// groupCounter counts every row handed to addGroup, rejected ones
							// included; with a batch size of 500 and 1200 rows, the tree updates
							// after rows 500 and 1000 and again at end of file.
							if (++groupCounter % batchNotifySize == 0)
								updateGroupTree();
							break;
						case TYPE_USER:
                            // A null result means the row was already reported and counted as a
                            // failure, so nothing is saved.
                            User user = setUserFields (fieldValues);
                            if (user != null)
                                saveUser (user);
                            break;
                        }
                    }
					lineNum++;
                }
			}
            finally
            {
                // The reader is closed even when a handler throws; such an exception ends the
                // whole file, is logged by the catch below, and the summary lines are skipped.
                reader.close();
            }
            String[] insArgs = new String[] {typeName, Integer.toString (insertCount)};
    		systemerr.println (getTranslator().translate ("{0}s Inserted:{1}", insArgs));
    		String[] updArgs = new String[] {typeName, Integer.toString (updateCount)};
    		systemerr.println (getTranslator().translate ("{0}s Updated:{1}", updArgs));

			// "Groups" is one character longer than "Users", so the extra space keeps the failure
			// and warning counts aligned under the inserted and updated lines.
			String spaces = "";
			if (type == TYPE_GROUP)
				spaces = " ";
			systemerr.println (spaces + getTranslator().translate ("      Failures:{0}",
								  new String[] {Integer.toString (failCount)}));
			systemerr.println (spaces + getTranslator().translate ("      Warnings:{0}",
								  new String[] {Integer.toString (warningCount)}));
        }
        catch (FileNotFoundException e)
        {
			systemerr.println (getTranslator().translate ("File {0} not found.", new String[] {fileName}));
            return false;
        }
        catch (Exception e)
        {
            Log.log (e);
        }
        // Runs after both normal completion and a logged exception, so keys collected before a
        // failure are still broadcast.
        sendCacheNotify();
		return true;
    }
	/**
	 * Each target has its own try, so a failure notifying one is logged and does not stop the
	 * notice to the other.
	 */
	private void updateGroupTree()
	{
		try
		{
			ProxyCommand.updateGroupTree();
		}
		catch (Exception e)
		{
			Log.log (e);
		}
		try
		{
			Local.getServer().getRpcCommandServer().updateGroupTree();
		}
		catch (Exception e)
		{
			Log.log (e);
		}
	}
	/**
	 * Maps each configured column name to its index in validNames through a case-insensitive
	 * lookup, and records which column holds nameField. For example, "UserName,email" against
	 * userFields gives {2,4} with nameFieldNum 0. It returns null after printing a problem, or
	 * throws IOException when isFromGUI.
	 */
	private int[] validateFieldNames (String fieldNames, String[] validNames,
	                                  int nameField, boolean isFromGUI)
		throws IOException
	{
		String varName      = "";
		String errorMessage = "";

		// Depends on typeName, so the caller must set it before this call.
		varName = getTranslator().translate ("CSV {0} Fields", new String[] {typeName});

		if (fieldNames == null || fieldNames.length() == 0)
		{
			errorMessage = getTranslator().translate ("\"{0}\" has not been set.", new String[] {varName});

			if (isFromGUI)
				throw new IOException (errorMessage);
			else
				systemerr.println (errorMessage);
			return null;
		}

		String[] fields = StringUtil.split (fieldNames);
		int[]    fieldNums = new int[fields.length];

		// Reset before the scan so a name column found in an earlier validation does not carry
		// over.
		nameFieldNum = -1;
		for (int i = 0; i < fields.length; i++)
		{
			String field = fields[i];
			int    pos   = StringUtil.lookupIgnoreCase (validNames, field);
			// A negative position means the name is not in validNames; the whole list is rejected
			// at the first unknown name.
			if (pos < 0)
			{
				String[] args
					= new String[] {field, varName, StringUtil.join (validNames, ",")};
				errorMessage = getTranslator().translate (
					"Field name \"{0}\" is invalid in \"{1}\".\nValid fields are:{2}", args);
				if (isFromGUI)
					throw new IOException (errorMessage);
				else
					systemerr.println (errorMessage);
				return null;
			}
			else
			{
				if (nameField == pos)
					nameFieldNum = i;
				fieldNums[i] = pos;
			}
		}
		// Every column can be valid and the list still rejected when the required name column is
		// absent.
		if (nameFieldNum == -1)
		{
			String[] args = new String[] {validNames[nameField], varName};
			errorMessage = getTranslator().translate (
				"Field name \"{0}\" is required but was missing from \"{1}\".", args);
			if (isFromGUI)
				throw new IOException (errorMessage);
			else
				systemerr.println (errorMessage);
			return null;
		}

		return fieldNums;
	}
    /**
     * Fills a User from one row: the helper supplies the user for the name, then each column is
     * applied by its field index, and validate has the final say. It returns null, already counted
     * as a failure, for a blank name, a bad group list or a validation message. If a field appears
     * in two columns, the later column wins.
     */
    private User setUserFields (String[] fields)
        throws PortalException
    {
		String userName = fields[nameFieldNum];
		if ("".equals (userName))
		{
			systemerr.println (getTranslator().translate ("  user name blank on line {0}, skipping...",
													      new String[] {Integer.toString (lineNum)}));
			failCount++;
			return null;
		}

        // saveUser later treats an object key of -1 on this user as an insert and any other key as
        // an update.
        User user = userHelper.getUser (userName);
        ObjectRec objectRec = user.getObjectRec();
        UserRec userRec = user.getUserRec();

        // Tracks the guestMode column only as far as the loop has reached; a knowledgePermission
        // column placed before guestMode therefore sees "No".
        String guestMode = "No";
        boolean hasPermissions = false;

        int numFields = fields.length;
		for (int i = 0; i < numFields; i++)
        {
			String field = fields[i];
			switch (fieldNums[i])
			{
			case USER_FNAME:
				userRec.setFirstName (field);
				break;
			case USER_LNAME:
				userRec.setLastName (field);
				break;
			case USER_NAME:
				// already used to look up the user
				break;
			case USER_PASSWORD:
				objectRec.setPassword (field);
				break;
			case USER_EMAIL:
				userRec.setEmail (field);
				break;
			case USER_ADDRESS1:
				userRec.setAddress1 (field);
				break;
			case USER_ADDRESS2:
				userRec.setAddress2 (field);
				break;
			case USER_CITY:
				userRec.setCity (field);
				break;
			case USER_STATE:
				userRec.setState (field);
				break;
			case USER_COUNTRY:
				userRec.setCountry (field);
				break;
			case USER_ZIP:
				userRec.setZip (field);
				break;
			case USER_HOME_PHONE:
				userRec.setHomePhone (field);
				break;
			case USER_COMPANY:
				userRec.setCompany (field);
				break;
			case USER_TITLE:
				userRec.setTitle (field);
				break;
			case USER_BUSINESS_PHONE:
				userRec.setBusinessPhone (field);
				break;
			case USER_FAX:
				userRec.setFax (field);
				break;
			case USER_DEPARTMENT:
				userRec.setDepartment (field);
				break;
			case USER_PAGER:
				userRec.setPager (field);
				break;
			case USER_CELL_PHONE:
				userRec.setCellPhone (field);
				break;
			case USER_PERMISSIONS:
                try
                {
                    // Accepts either a number or a privilege string, which
                    // ObjectRec.convertPrivStringToInt converts.
                    objectRec.setPermissions (Integer.parseInt (field));
                }
                catch (NumberFormatException ne)
                {
                    objectRec.setPermissions (ObjectRec.convertPrivStringToInt (field));
                }
				break;
			case USER_DESCRIPTION:
				objectRec.setDescription (field);
				break;
			case USER_TEMPLATE_PTR:
                try
                {
        			// A non-numeric value is ignored and the user keeps whatever template pointer
        			// it already had; the template key below behaves the same.
        			userRec.setTemplatePtr (Integer.parseInt (field));
                }
                catch (NumberFormatException ne)
                {
                }
				break;
            case USER_TEMPLATE_KEY:
                try
                {
                    userRec.setTemplateKey (Integer.parseInt(field));
                }
                catch (NumberFormatException ne)
                {
                }
                break;
			case USER_DEFAULT_GROUP:
				// An unknown group gives -1, which is still stored; the warning is printed without
				// a newline and is not added to warningCount.
				long groupObjectKey = GroupDbAdapter.getGroupKey (field);
				if (groupObjectKey == -1)
					systemerr.print ("  " + getTranslator().translate ("(Warning:  Default Group {0} not found)", new String[] {field}));
				userRec.setDefaultGroup (groupObjectKey);
				break;
			case USER_GROUPS:
				// A group list that fails to parse rejects the whole user, and addUsersGroups has
				// already counted the failure.
				if (!addUsersGroups (user, field))
					return null;
				break;
			case USER_GUEST:
                // Only "Yes", in any case, makes a guest; any other text, including an empty one,
                // makes a non-guest.
                guestMode = field;
                if (field.equalsIgnoreCase("Yes"))
                {
                    user.setGuest(true);
	                // With no knowledgePermission column, the library, channel and messenger flags
	                // come from the new.full.* global settings.
	                objectRec.setValidationCode (UserManager.figureOutValidationCode (true,
                                                                                      MiscUtils.propertySetTrue (Global.getInstance().get ("new.full.lib")),
                                                                                      MiscUtils.propertySetTrue (Global.getInstance().get ("new.full.chan")),
                                                                                      MiscUtils.propertySetTrue (Global.getInstance().get ("new.full.mess"))));
                }
                else
                {
                    user.setGuest(false);
	                objectRec.setValidationCode (UserManager.figureOutValidationCode (false,
                                                                                      MiscUtils.propertySetTrue (Global.getInstance().get ("new.full.lib")),
                                                                                      MiscUtils.propertySetTrue (Global.getInstance().get ("new.full.chan")),
                                                                                      MiscUtils.propertySetTrue (Global.getInstance().get ("new.full.mess"))));
                }
                // Marks that a validation code was set from the row, so the global default near
                // the end of the method is skipped.
                hasPermissions = true;
                break;
            case USER_KNOWLEDGE_PERMISSION:
                // Each branch sets the complete validation code, so whichever of the guest and
                // knowledge columns comes later decides it; "Granted" switches all three flags on.
                if (guestMode.equalsIgnoreCase("Yes"))
                {
                    if (field.equalsIgnoreCase("Granted"))
                    {
                        objectRec.setValidationCode (UserManager.figureOutValidationCode (true,
                                                                                          true,
                                                                                          true,
                                                                                          true));
                    }
                    else
                    {
                        objectRec.setValidationCode (UserManager.figureOutValidationCode (true,
                                                                                          false,
                                                                                          false,
                                                                                          false));
                    }
                }
                else
                {
                    if (field.equalsIgnoreCase("Granted"))
                    {
                        objectRec.setValidationCode (UserManager.figureOutValidationCode (false,
                                                                                          true,
                                                                                          true,
                                                                                          true));
                    }
                    else
                    {
                        objectRec.setValidationCode (UserManager.figureOutValidationCode (false,
                                                                                          false,
                                                                                          false,
                                                                                          false));
                    }
                }
                hasPermissions = true;
                break;
			default:
				// fieldNums holds only positions in userFields, each of which has a case here; a
				// new entry in userFields needs its own constant and case, or every row throws
				// this exception and the file stops.
				throw new RuntimeException (getTranslator().translate ("internal error: 122({0})",
													 new String[] {Integer.toString (fieldNums[i])}));
			}
		}
		// A non-null message from validate means the user is rejected.
		String msg = user.validate();
        if (msg != null)
		{
			systemerr.println (getTranslator().translate ("  {0}, skipping...", new String[] {msg}));
			failCount++;
			return null;
		}
        // The default is the sum of the VAL_ constants whose new.full.* setting is true; for
        // example, only new.full.lib set gives VAL_LIBRARY.
        if (!hasPermissions)
        {
            user.getObjectRec().setValidationCode (
                            (MiscUtils.propertySetTrue (Global.getInstance().get ("new.full.lib")) ? ObjectRec.VAL_LIBRARY : 0) +
                            (MiscUtils.propertySetTrue (Global.getInstance().get ("new.full.chan")) ? ObjectRec.VAL_CHANNEL : 0) +
                            (MiscUtils.propertySetTrue (Global.getInstance().get ("new.full.mess")) ? ObjectRec.VAL_MESSENGER : 0)
                                   );
        }
        return user;
    }

    /**
     * Builds one bulk home-folder insert event and sends it separately to each target, so one
     * failed broadcast does not block the other.
     */
    private void updateUserCache (Long[] keys)
    {
        PortalEvent ev = new PortalEvent (PortalEvent.TYPE_HOME_FOLDER_BULK_INSERT, keys);
        try
        {
            ProxyCommand.broadcastEvent (ev);
        }
        catch (Exception e)
        {
            Log.log (e);
        }
        try
        {
            Local.getServer().getRpcCommandServer().broadcastEvent (ev);
        }
        catch (Exception e)
        {
            Log.log (e);
        }
    }

    /**
     * Saves one user and counts it as inserted, updated or failed; an exception is logged and
     * counted so the rest of the file continues.
     */
    private void saveUser (User user)
    {
        boolean succeded = false;
        // Decided before the save so the tally reflects whether the user existed before this row.
        boolean inserting = user.getObjectKey() == -1;
        try
        {
    		UserDbAdapter.saveUser (user, true);
    		userHelper.updateUserList (user.getObjectName(), user.getObjectKey());
            succeded = true;
        }
        catch (Exception e)
        {
            failCount++;
            Log.log (e);
        }
        if (succeded)
        {
            if (inserting)
            {
                insertCount++;
                folderKeysList.add (new Long (user.getUserRec().getHomeFolderKey()));
                // Because the test is >, a batch of 500 is sent on the 501st insert;
                // sendCacheNotify in add sends the rest.
                if (folderKeysList.size() > batchNotifySize)
                    sendCacheNotify();
            }
            else
                updateCount++;
        }
    }

    /**
     * Does nothing when no keys are pending; clearing after the send keeps any key from being
     * broadcast twice.
     */
    private void sendCacheNotify()
    {
        if (folderKeysList.size() > 0)
        {
        	Long[] folderKeys = new Long[folderKeysList.size()];
        	folderKeysList.toArray (folderKeys);
            updateUserCache (folderKeys);
            folderKeysList.clear();
        }
    }

	/**
	 * Parses a comma-separated group list and adds a membership relationship to the user for each
	 * group the helper knows. An unknown group gives a counted warning but keeps the user; only a
	 * parse error returns false.
	 */
	private boolean addUsersGroups (User user, String field)
	{
		String[] groupNames;
		try
		{
			groupNames = FieldParser.parse (field, ',', lineNum);
		}
		catch (ParseException e)
		{
			systemerr.println (getTranslator().translate ("  {0}, skipping ...", new String[] {e.getMessage()}));
			failCount++;
			return false;
		}
		for (int i = 0; i < groupNames.length; i++)
		{
			String groupName = groupNames[i];

            long groupObjectKey = userHelper.getGroupKey (groupName);
            if (groupObjectKey == -1)
            {
				systemerr.print ("  " + getTranslator().translate ("(warning:  group {0} not found)", new String[] {groupName}));
				warningCount++;
			}
			else
			{
				RelationshipRec rel = new RelationshipRec();
				// The child key is read from the user as it is before saving.
				rel.setChildKey (user.getObjectKey());
				rel.setParentKey (groupObjectKey);
				rel.setSortOrder (0);
				rel.setRelationshipType (0);

				user.addGroup (rel);
			}
		}
		return true;
	}

	/**
	 * Creates or updates one group by name; it throws only on database errors, while blank names
	 * and validation failures are printed and counted.
	 */
	private void addGroup (String[] fields)
		throws PortalException
    {
		// recordCount is never incremented, so args always carries its initial value.
		String groupName = fields[nameFieldNum];
		String[] args = new String[] {Integer.toString (recordCount), groupName};
		if ("".equals (groupName))
		{
			systemerr.println (getTranslator().translate ("  group name blank on line {0}, skipping...",
													      new String[] {Integer.toString (lineNum)}));
			failCount++;
			return;
		}
		// An existing group with this name is updated; otherwise a defaulted new group takes the
		// name.
		Group group = GroupDbAdapter.getGroup (groupName);
		if (group == null)
		{
			group = GroupDbAdapter.getNewDefaultedGroup();
			group.setObjectName (groupName);
		}

		ObjectRec objectRec = group.getObjectRec();
        group.getGroupRec();

		int numFields = fields.length;
		for (int i = 0; i < numFields; i++)
		{
			String field = fields[i];
			switch (fieldNums[i])
			{
			case GROUP_NAME:
				break;
			case GROUP_DESCRIPTION:
				objectRec.setDescription (field);
				break;
			// groupFields has only two entries and both have cases, so this is reached only if
			// that table grows without a matching case.
			default:
				throw new RuntimeException (getTranslator().translate ("internal error:  123({0})",
														 new String[] {Integer.toString (fieldNums[i])}));
			}
		}
		String msg = group.validate();
     	if (msg != null)
		{
			systemerr.println (getTranslator().translate ("  {0}, skipping ...", new String[] {msg}));
			failCount++;
			return;
		}

		// Checked before setGroup so the insert or update count reflects whether the group existed
		// before the save.
		boolean inserting = group.getObjectKey() == -1;
		// A PortalException here is not caught per row; it leaves add's read loop and ends the
		// file.
		GroupDbAdapter.setGroup (group, false);
		String result = inserting ? getTranslator().translate ("inserted")
            					  : getTranslator().translate ("updated");
		systemerr.println ("  " + result);
		if (inserting)
			insertCount++;
		else
			updateCount++;
    }

	/**
	 * Builds a defaulted Document from one row using the DOCUMENT_ positions; a location that is
	 * not a number becomes 0, and columns at positions without a case, such as ownerKey, reach the
	 * default and throw.
	 */
	private void addDocument (String[] fields)
		throws PortalException
    {
		Document doc = DocumentDbAdapter.getNewDefaultedDocument();

		ObjectRec   objectRec = doc.getObjectRec();
        DocumentRec docRec = doc.getDocumentRec();

		int numFields = fields.length;
		for (int i = 0; i < numFields; i++)
		{
			String field = fields[i];
			switch (fieldNums[i])
			{
			case DOCUMENT_TITLE:
				doc.setObjectName (field);
				break;
			case DOCUMENT_PERMISSIONS:
                try
                {
    				objectRec.setPermissions (Integer.parseInt (field));
                }
                catch (NumberFormatException ne)
                {
                    objectRec.setPermissions (ObjectRec.convertPrivStringToInt (field));
                }
				break;
			case DOCUMENT_FILE_NAME:
				docRec.setFileName (field);
				break;
			case DOCUMENT_LOCATION:
                try
                {
    				docRec.setLocation (Long.parseLong (field));
                }
                catch (NumberFormatException ne)
                {
                    docRec.setLocation (0L);
                }
				break;
			case DOCUMENT_HEADLINE:
				docRec.setHeadline (field);
				break;
			case DOCUMENT_DESCRIPTION:
				objectRec.setDescription (field);
				break;
			case DOCUMENT_MIMETYPE:
				docRec.setMimeType (field);
				break;
			case DOCUMENT_LOCALE:
				docRec.setLocale (field);
				break;
			default:
				throw new RuntimeException (getTranslator().translate ("internal error:  124({0})",
														 new String[] {Integer.toString (fieldNums[i])}));
			}
		}
    }
	/**
	 * Prefers Importer.translator if it is set on the first call, otherwise uses the default
	 * translator; the choice is cached, so later changes to Importer.translator are not seen.
	 */
	private Translator getTranslator()
	{
		if (translator == null)
		{
			if (Importer.translator != null)
				translator = Importer.translator;
			else
				translator = TranslatorController.getInstance (). getDefaultTranslator();
		}
		return translator;
	}

	/**
	 * The position of each name here is the matching USER_ constant; names are matched
	 * case-insensitively against csv.properties, and the joined list appears in error messages.
	 */
	private static final String[] userFields = new String[] {
		"fname",
		"lname",
		"userName",
		"password",
		"email",
		"address1",
		"address2",
        "city",
		"state",
		"country",
		"zip",
		"homePhone",
		"company",
		"title",
		"busPhone",
		"fax",
		"department",
		"pager",
		"cellPhone",
		"permissions",
		"description",
		"groups",
		"defaultgroup",
		"templatepointer",
        "templatekey",
        "guestMode",
        "knowledgePermission"
	};

	/**
	 * Each value must equal the position of its name in userFields, because setUserFields switches
	 * on those positions.
	 */
	private static final int USER_FNAME                 = 0;
	private static final int USER_LNAME                 = 1;
	private static final int USER_NAME                  = 2;
	private static final int USER_PASSWORD              = 3;
	private static final int USER_EMAIL                 = 4;
	private static final int USER_ADDRESS1              = 5;
	private static final int USER_ADDRESS2              = 6;
	private static final int USER_CITY            		= 7;
	private static final int USER_STATE                 = 8;
	private static final int USER_COUNTRY               = 9;
	private static final int USER_ZIP                   = 10;
	private static final int USER_HOME_PHONE            = 11;
	private static final int USER_COMPANY               = 12;
	private static final int USER_TITLE                 = 13;
	private static final int USER_BUSINESS_PHONE        = 14;
	private static final int USER_FAX                   = 15;
	private static final int USER_DEPARTMENT            = 16;
	private static final int USER_PAGER                 = 17;
	private static final int USER_CELL_PHONE			= 18;
	private static final int USER_PERMISSIONS      		= 19;
	private static final int USER_DESCRIPTION           = 20;
	private static final int USER_GROUPS                = 21;
	private static final int USER_DEFAULT_GROUP         = 22;
	private static final int USER_TEMPLATE_PTR          = 23;
    private static final int USER_TEMPLATE_KEY          = 24;
    private static final int USER_GUEST                 = 25;
    private static final int USER_KNOWLEDGE_PERMISSION  = 26;

	/**
	 * Position 0 is the required name column, passed to validateFieldNames as GROUP_NAME.
	 */
	private static final String[] groupFields = new String[] {
		"groupName",
		"description"
	};

	private static final int GROUP_NAME        = 0;
	private static final int GROUP_DESCRIPTION = 1;

	private static final String[] documentFields = new String[] {
		"title",
		"ownerKey",
		"groupKey",
		"perms",		// idea is that you can enter one entry for the perms. ex: 511
		"fileName",
		"location",
		"headline",
		"descrip",
		"isLink",
		"docType",
		"docSize",
		"locale",
        "version",
        "categoryId"
	};

	/**
	 * Positions in documentFields that have no constant here have no case in addDocument.
	 */
	private static final int DOCUMENT_TITLE            = 0;
	private static final int DOCUMENT_PERMISSIONS      = 3;
	private static final int DOCUMENT_FILE_NAME        = 4;
	private static final int DOCUMENT_LOCATION         = 5;
	private static final int DOCUMENT_HEADLINE         = 6;
	private static final int DOCUMENT_DESCRIPTION      = 7;
	private static final int DOCUMENT_MIMETYPE         = 9;
	private static final int DOCUMENT_LOCALE           = 11;
}
