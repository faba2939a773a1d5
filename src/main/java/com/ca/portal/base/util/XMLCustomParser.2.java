package com.ca.portal.base.util;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.SearchModule;
import com.ca.portal.base.admin.WorkplaceUtility;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.dbadapter.WorkplaceDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.Group;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.util.Log;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * SAX1 handler for one portal XML request: each element is handled in startElement, and state such
 * as user, doc, parent, refId and CMD_CURRENT carries over to the elements that follow, so element
 * order in the request matters.
 */
public class XMLCustomParser implements DocumentHandler, ErrorHandler
{

	private String transId;
	private XMLResponse response;

	private boolean validated;
	// numeric code of the command element currently being processed
	private int CMD_CURRENT;
	private boolean query;
	private String attValue;
	private boolean hasFields;
	private String refId;
	private String password;
	private StringBuffer inlineSB = new StringBuffer();
	private String encoding = null;

	private Document doc;
	private Document parent;
	private User queryUser;
	private User user;
	private PortalSession userSession;
	private Group group;
	private ObjectRec obRec;
	private HashMap params;
	private HashMap remParams;
	private HashMap newMap;
	private LinkedList attachments;
	private Calendar cal;
	private boolean saveFile;
	private static boolean debug = false;
	private static final PrintStream systemerr = System.err;

	private long obKey;
	private XMLWorkplaceRequestHelper workplaceRequest;

	public void startElement(String name, AttributeList atts)
		throws org.xml.sax.SAXException
	{
		if (debug)
			systemerr.println(name);

		if (name.equals("PORTAL"))
		{
			attValue = atts.getValue("TransId");
			transId = attValue;
			if(transId != null){
				response.addId(attValue);
			}
		}

		else if (name.equals("LOGIN"))
		{
			// A return value of 1 asks for session details to be written into the response after a
			// successful login.
			int printSessionInfo = authenticate(atts);
			if (user == null){
				response.addAuthResult(false);
				// Throwing stops the parse, so no element after a failed login or unknown session
				// is processed.
				throw new org.xml.sax.SAXException("Authentication failed");
			}
			response.addAuthResult(true);
			if (printSessionInfo == 1){
				printSessionInfo(atts);
			}
		}
		else if (name.equals("SESSION"))
		{
			getUserFromSession(atts);
			if (user == null){
				response.addAuthResult(false);
				throw new org.xml.sax.SAXException("Authentication failed.  Cannot find specified session.");
			}
			response.addAuthResult(true);
		}
		else if (name.equals("CREATESESSION"))
		{
			CMD_CURRENT = 24;
			createSessionForUser(atts);
		}
		else if (name.equals("DELETESESSION"))
		{
			CMD_CURRENT = 25;
			deleteSessionForUser(atts);
		}
		else if (name.equals("NEWFOLDER"))
		{
			CMD_CURRENT = 0;
			if (!newFolder(atts))
				return;
		}
		else if (name.equals("EDITFOLDER"))
		{
			CMD_CURRENT = 1;
			if (!editFolder(atts))
				return;
		}
		else if (name.equals("DELETEFOLDER"))
		{
			CMD_CURRENT = 2;
			if (!deleteFolder(atts))
				return;
		}
		else if (name.equals("DATE"))
		{
			try
			{
				// All three values are parsed before set is called, so one bad number leaves the
				// date untouched; the XML month is one-based, e.g. Month 3 becomes Calendar's 2.
				cal.set(Integer.parseInt(atts.getValue("Year")),
					Integer.parseInt(atts.getValue("Month")) - 1,
					Integer.parseInt(atts.getValue("Day")));
			}
			catch (NumberFormatException ignore)
			{
			}

		}
		else if (name.equals("TIME"))
		{
			try
			{
				// Hour is set before Minute is parsed, so a bad Minute still leaves the new hour
				// in place.
				cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(atts.getValue("Hour")));
				cal.set(Calendar.MINUTE, Integer.parseInt(atts.getValue("Minute")));
			}
			catch (NumberFormatException ignore)
			{
			}
		}
		else if (name.equals("NEWFILE"))
		{
			CMD_CURRENT = 3;
			if (!newFile(atts))
				return;
		}
		else if (name.equals("EDITFILE"))
		{
			CMD_CURRENT = 4;
			if (!editFile(atts))
				return;
		}
		else if (name.equals("DELETEFILE"))
		{
			CMD_CURRENT = 5;
			if (!deleteFile(atts))
				return;
		}
		else if (name.equals("SERVEFILE"))
		{
			CMD_CURRENT = 23;
			refId = atts.getValue("RefId");
			attValue = atts.getValue("ObjectKey");

			// validate
			if (refId == null || attValue == null)
			{
				return;
			}
			long obKey = -1;
			if (attValue != null)
			{
				try
				{
					obKey = Long.parseLong(attValue);
				}
				catch (NumberFormatException e)
				{
					// An ObjectKey that is not a number is looked up in newMap, which holds keys
					// of objects created earlier in the same request; an unknown name resolves to
					// -1.
					if (newMap != null && newMap.get(attValue) != null)
					{
						obKey = ((Long) newMap.get(attValue)).longValue();
					}
					else
					{
						obKey = -1;
					}
				}

				try
				{
					parent = DocumentDbAdapter.getDocument(obKey);
					// A shortcut is followed one level to its target, and all checks below apply
					// to the target.
					if (parent.isShortcut())
					{
						parent = DocumentDbAdapter.getDocument(parent.getDocumentRec().
							getShortcut());
					}
				}
				catch (PortalException e)
				{
					parent = null;
				}
				if (parent == null)
				{
					response.addRefMessage(refId, 2,
						"Library object not found for specified objectkey");
					return;
				}

				// Objects of type 2 are refused here, only other library objects are served.
				if (parent.getObjectType() == 2)
				{
					response.addRefMessage(refId, 2,
						"Only files from the library are served through this interface.");
					doc = null;
					return;
				}
				else if (!user.canRead(parent))
				{
					response.addRefMessage(refId, 2,
						"You do not have permission to read this library object.");
					parent = null;
					return;
				}

				// A blank or whitespace-only object password counts as no password.
				String obPassword = parent.getObjectRec().getPassword();
				if (obPassword != null)
				{
					obPassword = obPassword.trim();
					if (obPassword.length() > 0)
					{
						if (password == null)
						{
							response.addRefMessage(refId, 2, "A password must be provided to read this library object");
							return;
						}
						else if (!password.equals(obPassword))
						{
							response.addRefMessage(refId, 2, "A password provided is incorrect to read this library object");
							return;
						}
						else
						{
							//we have our password match, null out password attribute
							password = null;
						}
					}
				}
			}
		}
		else if (name.equals("HREF"))
		{
			retrieveFileFromHref(atts);
		}
		else if (name.equals("LINK"))
		{
			setDocumentAsLink(atts);
		}
		else if (name.equals("INLINE"))
		{
			// Starts a fresh buffer so inline content from an earlier INLINE element is not mixed
			// into this file.
			if (inlineSB.length() > 0)
			{
				inlineSB = new StringBuffer();
			}
			// For an existing file being edited, the stored name is only replaced when the sent
			// Filename differs, so an unchanged name is kept instead of being swapped for a new
			// available one.
			if (CMD_CURRENT == 4 && doc.getObjectKey() > -1)
			{
				String attrFilename = atts.getValue("Filename");
				if (!doc.getDocumentRec().getFileName().equals(attrFilename))
				{
					// The new name must be free in the target folder: parent if one was given,
					// otherwise the file's current location.
					long locationKey = 0;
					if (parent != null) {
						locationKey = parent.getObjectKey();
					} else {
						locationKey = doc.getDocumentRec().getLocation();
					}
					doc.getDocumentRec().setFileName(DocumentUtility.
											 getFirstAvailableFilename(attrFilename,
						locationKey));
				}
			}
			else
			{
				if (parent != null)
				{
					doc.getDocumentRec().setFileName(DocumentUtility.
											 getFirstAvailableFilename(atts.
						getValue("Filename"),
						parent.getObjectKey()));
				}
				else
				{
					doc.getDocumentRec().setFileName(DocumentUtility.
											 getFirstAvailableFilename(atts.
						getValue("Filename"),
						doc.getDocumentRec().getLocation()));
				}
			}
			doc.getDocumentRec().setMimeType(atts.getValue("ContentType"));

			try {
				String relativeURI;
				if (parent != null) {
					// The relative URI is the folder's portal path with the file name appended, so
					// it has to be built after the file name is final.
					relativeURI = DocumentDbAdapter.getDocument(parent.getObjectKey()).getPortalPathAsURI();
					relativeURI = relativeURI + doc.getDocumentRec().getFileName();
					doc.getDocumentRec().setRelativeURI(relativeURI);
				} else {
					relativeURI = DocumentDbAdapter.getDocument(doc.getDocumentRec().getLocation()).getPortalPathAsURI();
					relativeURI = relativeURI + doc.getDocumentRec().getFileName();
					doc.getDocumentRec().setRelativeURI(relativeURI);
				}
			} catch (PortalException e) {
				Log.log(e);
			}

			// Encoding and saveFile tell the later content handling how to decode and that the
			// inline data must be stored.
			encoding = atts.getValue("Encoding");
			saveFile = true;
		}
		else if (name.equals("ATTACHMENT"))
		{
			if (parent != null)
			{
				doc.getDocumentRec().setFileName(DocumentUtility.
										 getFirstAvailableFilename(atts.
					getValue("Filename"),
					parent.getObjectKey()));
			}
			else
			{
				doc.getDocumentRec().setFileName(DocumentUtility.
										 getFirstAvailableFilename(atts.
					getValue("Filename"),
					doc.getDocumentRec().getLocation()));
			}

			try {
				String relativeURI;
				if (parent != null) {
					relativeURI = DocumentDbAdapter.getDocument(parent.getObjectKey()).getPortalPathAsURI();
					relativeURI = relativeURI + doc.getDocumentRec().getFileName();
					doc.getDocumentRec().setRelativeURI(relativeURI);
				} else {
					relativeURI = DocumentDbAdapter.getDocument(doc.getDocumentRec().getLocation()).getPortalPathAsURI();
					relativeURI = relativeURI + doc.getDocumentRec().getFileName();
					doc.getDocumentRec().setRelativeURI(relativeURI);
				}
			} catch (PortalException e) {
				Log.log(e);
			}

			// Created lazily, so attachments stays null when a request has none.
			if (attachments == null)
			{
				attachments = new LinkedList();
			}
			// Attachments are kept in document order, all sharing the doc set up by the enclosing
			// command.
			attachments.addLast(doc);
		}
		else if (name.equals("NEWCHANNEL"))
		{
			CMD_CURRENT = 6;
			newChannel(atts);
		}
		else if (name.equals("EDITCHANNEL"))
		{
			CMD_CURRENT = 7;
			editChannel(atts);
		}
		else if (name.equals("DELETECHANNEL"))
		{
			CMD_CURRENT = 8;
			deleteChannel(atts);
		}
		else if (name.equals("NEWMESSENGER"))
		{
			CMD_CURRENT = 9;
			newMessenger(atts);
		}
		else if (name.equals("EDITMESSENGER"))
		{
			CMD_CURRENT = 10;
			editMessenger(atts);
		}
		else if (name.equals("DELETEMESSENGER"))
		{
			CMD_CURRENT = 11;
			deleteMessenger(atts);
		}
		else if (!name.equals("ONETIME") && !name.equals("CONTENTUPDATED")
			&& !name.equals("UNITS") && !name.equals("DAILY")
			&& !name.equals("WEEKLY") && !name.equals("MONTHLY")
			&& !name.equals("QUARTERLY") && !name.equals("YEARLY"))
		{
			if (name.equals("NEWUSER"))
			{
				CMD_CURRENT = 12;
				newUser(atts);
			}
			else if (name.equals("EDITUSER"))
			{
				CMD_CURRENT = 13;
				editUser(atts);
			}
			else if (name.equals("DELETEUSER"))
			{
				CMD_CURRENT = 14;
				deleteUser(atts);
			}
			else if (name.equals("NEWGROUP"))
			{
				CMD_CURRENT = 15;
				newGroup(atts);
			}
			else if (name.equals("EDITGROUP"))
			{
				CMD_CURRENT = 16;
				editGroup(atts);
			}
			else if (name.equals("DELETEGROUP"))
			{
				CMD_CURRENT = 17;
				deleteGroup(atts);
			}
			else if (name.equals("QUERY"))
			{
				query = true;
				refId = atts.getValue("RefId");
			}
			else if (name.equals("USER"))
			{
				CMD_CURRENT = 21;
				attValue = atts.getValue("ObjectKey");
				long obKey = -1;
				// queryType will always be user object here
				if (attValue != null)
				{
					try
					{
						obKey = Long.parseLong(attValue);
					}
					catch (NumberFormatException e)
					{
						if (newMap != null && newMap.get(attValue) != null)
						{
							obKey = ((Long) newMap.get(attValue)).longValue();
						}
						else
						{
							obKey = -1;
						}
					}
				}
				else
				{
					attValue = atts.getValue("Username");
				}

				if (attValue != null)
				{
					// Querying yourself is allowed when either the key or the name matches the
					// session user; anything else needs admin rights.
					if (obKey != user.getObjectKey() &&
						!attValue.equals(user.getObjectName()))
					{
						if (!user.isAdmin())
						{
							response.addRefMessage(refId, 2,
								"Only an Administrator can execute queries on other users");
							return;
						}
						else
							try
							{
								// -1 means the value was a user name, not a resolvable key.
								if (obKey == -1)
								{
									queryUser = UserDbAdapter.getUser(attValue);
								}
								else
									queryUser = UserDbAdapter.getUser(obKey);
							}
							catch (PortalException e)
							{
								queryUser = null;
							}

						if (queryUser == null)
						{
							response.addRefMessage(refId, 2,
								"User not found.");
							return;
						}
					}
					else
					{
						queryUser = user;
					}
				}
				else
				{
					queryUser = user;
				}
				validated = true;
			}
			else if (name.equals("GROUP"))
			{
				CMD_CURRENT = 22;
				attValue = atts.getValue("ObjectKey");
				long obKey = -1;
				if (attValue != null)
				{
					try
					{
						obKey = Long.parseLong(attValue);
					}
					catch (NumberFormatException e)
					{
						if (newMap != null && newMap.get(attValue) != null)
						{
							obKey = ((Long) newMap.get(attValue)).longValue();
						}
						else
						{
							obKey = -1;
						}
					}
				}
				else
				{
					attValue = atts.getValue("Groupname");
				}

				if (attValue != null)
				{
					try
					{
						if (obKey == -1)
						{
							group = GroupDbAdapter.getGroup(attValue);
						}
						else
						{
							group = GroupDbAdapter.getGroup(obKey);
						}
						// A group the user does not belong to is only visible to admins; a null
						// group falls through to "Group not found".
						if (group != null && !user.isMemberOf(group.getObjectKey()) &&
							!user.isAdmin())
						{
							response.addRefMessage(refId,
								2,
								"Only an Administrator can execute queries on other groups");
							return;
						}
					}
					catch (PortalException e)
					{
						group = null;
					}

					if (group == null)
					{
						response.addRefMessage(refId, 2,
							"Group not found.");
						return;
					}
				}
				else
				{
					try
					{
						// With neither key nor name, the query targets the user's default group.
						group = GroupDbAdapter.getGroup(user.getUserRec().
							getDefaultGroup());
					}
					catch (PortalException e)
					{
						response.addRefMessage(refId, 2,
							"Cannot load default group");
						return;
					}
				}
				validated = true;
			}
			else if (name.equals("LIBRARY"))
			{
				CMD_CURRENT = 18;
				attValue = atts.getValue("ObjectKey");
				long obKey = -1;
				if (attValue != null)
				{
					try
					{
						obKey = Long.parseLong(attValue);
					}
					catch (NumberFormatException e)
					{
						if (newMap != null && newMap.get(attValue) != null)
						{
							obKey = ((Long) newMap.get(attValue)).longValue();
						}
						else
						{
							obKey = -1;
						}
					}
					// An unresolved ObjectKey falls back to key 4 rather than failing, so LIBRARY
					// always has a document to look up.
					if (obKey == -1)
					{
						// Unexplained fixed key used as the fallback library object.
						obKey = 4;
					}

					try
					{
						doc = DocumentDbAdapter.getDocument(obKey);
					}
					catch (PortalException e)
					{
						doc = null;
					}
					if (doc == null)
					{
						response.addRefMessage(refId, 2,
							"Library object not found for specified objectkey");
						return;
					}
					else if (!user.canRead(doc))
					{
						response.addRefMessage(refId, 2,
							"You do not have permission to read this library object.");
						doc = null;
						return;
					}
				}
				validated = true;
			}
			else if (name.equals("CHANNEL"))
			{
				CMD_CURRENT = 19;
				attValue = atts.getValue("ObjectKey");
				long obKey = -1;
				if (attValue != null)
				{
					try
					{
						obKey = Long.parseLong(attValue);
					}
					catch (NumberFormatException e)
					{
						if (newMap != null && newMap.get(attValue) != null)
						{
							obKey = ((Long) newMap.get(attValue)).longValue();
						}
						else
						{
							obKey = -1;
						}
					}
					// A PortalException is swallowed here, leaving doc as it was, which the check
					// below then judges.
					try
					{
						doc = DocumentDbAdapter.getDocument(obKey);
						if (doc == null)
						{
							response.addRefMessage(refId, 2,
								"Parent object not found for specified objectkey");
							return;
						}
						else if (!user.canRead(doc))
						{
							response.addRefMessage(refId, 2,
								"You do not have permission to read this parent object.");
							doc = null;
							return;
						}
					}
					catch (PortalException e)
					{
					}

					if (doc == null)
					{
						response.addRefMessage(refId, 2,
							"Channel object not found for specified objectkey");
						return;
					}
					else if (doc != null && !user.canRead(doc))
					{
						response.addRefMessage(refId, 2,
							"You do not have permission to read this channel object.");
						doc = null;
						return;
					}
				}
				validated = true;
			}
			else if (name.equals("MESSENGER"))
			{
				CMD_CURRENT = 20;
				attValue = atts.getValue("ObjectKey");
				long obKey = -1;
				if (attValue != null)
				{
					try
					{
						obKey = Long.parseLong(attValue);
					}
					catch (NumberFormatException e)
					{
						if (newMap != null && newMap.get(attValue) != null)
						{
							obKey = ((Long) newMap.get(attValue)).longValue();
						}
						else
						{
							obKey = -1;
						}
					}

					try
					{
						doc = DocumentDbAdapter.getDocument(obKey);
						if (doc == null)
						{
							response.addRefMessage(refId, 2,
								"Parent object not found for specified objectkey");
							return;
						}
						else if (!user.canRead(doc))
						{
							response.addRefMessage(refId, 2,
								"You do not have permission to read this parent object.");
							doc = null;
							return;
						}
					}
					catch (PortalException e)
					{
					}

					if (doc == null)
					{
						response.addRefMessage(refId, 2,
							"Messenger object not found for specified objectkey");
						return;
					}
				}
				validated = true;
			}
			else if (name.equals("FIELD"))
			{
				// FIELD is ignored unless a preceding query element passed its checks and set
				// validated.
				if (validated)
				{
					hasFields = true;
					// dispatch to the query handler of the current query element
					switch (CMD_CURRENT)
					{
						// Only the query codes 18 to 22 dispatch; any other CMD_CURRENT makes
						// FIELD a no-op apart from setting hasFields.
						case 18:
							queryLibrary(atts);
							break;
						case 19:
							queryChannel(atts);
							break;
						case 20:
							queryMessenger(atts);
							break;
						case 21:
							queryUser(atts);
							break;
						case 22:
							queryGroup(atts);
							break;
					}
				}
			}
			else if (name.equals("PASSWORD"))
			{
				password = atts.getValue("Value");
				if (debug) systemerr.println("SETTING PASSWORD");
			}
			else if (name.equals("PERMISSIONS"))
			{
				attValue = atts.getValue("Value");
				int p = -1;
				try
				{
					// A numeric Value is used as is; a named level maps to a fixed number, and an
					// unknown name leaves p at -1, which is still passed to setPermissions.
					p = Integer.parseInt(attValue);
				}
				catch (NumberFormatException e)
				{
					if (attValue.equalsIgnoreCase("PublicModify"))
						p = 511;
					else if (attValue.equalsIgnoreCase(
						"PublicView_GroupModify"))
						p = 509;
					else if (attValue.equalsIgnoreCase(
						"PublicView"))
						p = 493;
					else if (attValue.equalsIgnoreCase(
						"GroupModify"))
						p = 504;
					else if (attValue.equalsIgnoreCase(
						"GroupView"))
						p = 488;
					else if (attValue.equalsIgnoreCase(
						"PersonalModify"))
						p = 448;
				}
				// Without a current record from an earlier command, the permissions are parsed but
				// dropped.
				if (obRec != null)
					obRec.setPermissions(p);
			}
			else if (name.equals("ATTRIBUTE"))
			{
				// Any Action other than "Add" counts as a removal and goes to remParams.
				attValue = atts.getValue("Action");
				if (attValue.equals("Add"))
				{
					if (params == null)
					{
						params = new HashMap();
					}
					String attName = atts.getValue("Name");
					attValue = atts.getValue("Value");
					// A missing Value is stored as an empty string, so the maps never hold null
					// values.
					if (attValue == null)
					{
						attValue = "";
					}
					params.put(attName, attValue);
				}
				else
				{
					if (remParams == null)
					{
						remParams = new HashMap();
					}
					String attName = atts.getValue("Name");
					attValue = atts.getValue("Value");
					if (attValue == null)
					{
						attValue = "";
					}
					remParams.put(attName, attValue);
				}
			}
			else if (name.equals("SQL"))
			{
				if (user.isAdmin())
				{
					// Type "execute" runs the statement; any other Type is passed as false.
					boolean execute = atts.getValue("Type").equals("execute");
					PortalDatabase.printSql(atts.getValue("String"), response, refId, execute);
				}
			}
			else if (name.equals("SEARCH"))
			{
				refId = atts.getValue("RefId");
				// A session is created on first search and reused by later searches in the
				// request.
				if (userSession == null)
				{
					createSession(atts.getValue("Locale"));
				}
				String result =
					SearchModule.getSearchEngine().searchXML(user, userSession,
					refId,
					atts.getValue("Query"),
					atts.getValue("ResultStart"),
					atts.getValue("ResultCount"),
					atts.getValue("SortField"),
					atts.getValue("SortOrder"));
				response.addSearchResult(result);
			}
			else if (name.equals("ADDMEMBER"))
			{
				// Membership changes only apply inside EDITGROUP; elsewhere they are ignored
				// without a message.
				if (CMD_CURRENT == 16)
				{
					RelationshipRec rRec;
					attValue = atts.getValue("ObjectKey");
					long memberKey = -1;

					if (attValue != null)
					{
						try
						{
							memberKey = Long.parseLong(attValue);
						}
						catch (Exception e)
						{
							if (newMap != null && newMap.get(attValue) != null)
							{
								memberKey = ((Long) newMap.get(attValue)).longValue();
							}
							else
							{
								memberKey = -1;
							}
						}
						//now add the member
						if (memberKey > -1)
						{
							// Adding a member also links it to its parent group with relationship
							// type 10, so both relationships are written together.
							addRelRec(true, memberKey);

							//add the default group as well
							rRec = new RelationshipRec();
							rRec.setParentKey(Group.getParentGroup(memberKey));
							rRec.setChildKey(memberKey);
							rRec.setRelationshipType(10);
							addRelRec(rRec, false);
						}
						else
						{
							response.addParseMessage(0,
								"Unable to determine ObjectKey", attValue);
						}
					}
					else
					{
						response.addParseMessage(0,
							"Unable to determine ObjectKey", attValue);
					}
				}
			}
			else if (name.equals("REMOVEMEMBER"))
			{
				if (CMD_CURRENT == 16)
				{
					attValue = atts.getValue("ObjectKey");
					long memberKey = -1;
					if (attValue != null)
					{
						try
						{
							memberKey = Long.parseLong(attValue);
						}
						catch (Exception e)
						{
							if (newMap != null && newMap.get(attValue) != null)
							{
								memberKey = ((Long) newMap.get(attValue)).longValue();
							}
							else
							{
								memberKey = -1;
							}
						}

						//now remove the member
						if (memberKey > -1)
						{
							addRelRec(false, memberKey);
						}
						else
						{
							response.addParseMessage(0,
								"Unable to determine ObjectKey", attValue);
						}
					}
					else
					{
						response.addParseMessage(0,
							"Unable to determine ObjectKey", attValue);
					}
				}
			}
			else if (name.equals("WORKPLACE"))
			{
				workplaceRequest = new XMLWorkplaceRequestHelper(response);
				String attr_userObjectKey = atts.getValue("UserObjectKey");
				String attr_username = atts.getValue("Username");
				String attr_workplaceKey = atts.getValue("WorkplaceKey");
				User queryWorkplaceUser;
				long userObjectKey = -1;
				long workplaceKey = -1;
				try
				{
					// getKey is expected to return -1 for an absent key, which selects the next
					// lookup rule below.
					userObjectKey = getKey(attr_userObjectKey);
					workplaceKey = getKey(attr_workplaceKey);
					queryWorkplaceUser = null;

				}
				catch (NumberFormatException e)
				{
					response.addParseMessage(1, "Unable parse key", null);
					workplaceRequest = null;
					return;
				}

				try
				{
					if (userObjectKey != -1)
					{
						queryWorkplaceUser = UserDbAdapter.getUser(userObjectKey);
					}
					else if (attr_username != null)
					{
						queryWorkplaceUser = UserDbAdapter.getUser(attr_username);
					}
					else if (workplaceKey != -1)
					{
						// Given only a workplace key, the target user is that workplace's owner.
						userObjectKey = WorkplaceDbAdapter.getOwnerOfPage(workplaceKey);
						queryWorkplaceUser = UserDbAdapter.getUser(userObjectKey);
					}
					else
					{
						queryWorkplaceUser = user;
					}
					//admin only can override user's permission lock
					if (!user.isAdmin() && user.getObjectKey() != queryWorkplaceUser.getObjectKey())
					{
						response.addParseMessage(1,
										 "Permission denied", attr_workplaceKey);
						workplaceRequest = null;
						return;
					}
				}
				catch (PortalException e)
				{
					Log.log(e);
					response.addParseMessage(1,
									 "Error retrieving Workplace",
									 e.getMessage());
					workplaceRequest = null;
					return;
				}

				if (queryWorkplaceUser == null)
				{
					response.addParseMessage(1,
									 "Error retrieving User", null);
					workplaceRequest = null;
					return;
				}
				workplaceRequest.query(refId, queryWorkplaceUser, workplaceKey);
			}
			else if (name.equals("DELETEWORKPLACE"))
			{
				workplaceRequest = new XMLWorkplaceRequestHelper(response);
				refId = atts.getValue("RefId");
				String attr_workplaceKey = atts.getValue("WorkplaceKey");
				long workplaceKey = -1;
				long ownerOfWorkplace;
				try
				{
					workplaceKey = getKey(attr_workplaceKey);
					ownerOfWorkplace = -1;

				}
				catch (NumberFormatException e)
				{
					response.addParseMessage(1,
									 "Unable parse key", null);
					workplaceRequest = null;
					return;
				}

				try
				{
					ownerOfWorkplace = WorkplaceDbAdapter.getOwnerOfPage(workplaceKey);
					//admin only can override user's permission lock
					if (!user.isAdmin() && user.getObjectKey() != ownerOfWorkplace)
					{
						response.addParseMessage(1,
										 "Permission denied", attr_workplaceKey);
						workplaceRequest = null;
						return;
					}
				}
				catch (PortalException e)
				{
					Log.log(e);
					response.addParseMessage(1,
									 "Error deleting workplace",
									 e.getMessage());
					workplaceRequest = null;
					return;
				}

				if (workplaceKey == -1)
				{
					response.addParseMessage(1,
									 "Error deleting workplace", null);
					workplaceRequest = null;
					return;
				}
				workplaceRequest.deleteWorkplace(refId, ownerOfWorkplace, workplaceKey);
			}
			else if (name.equals("NEWWORKPLACE"))
			{
				workplaceRequest = new XMLWorkplaceRequestHelper(response);
				String attr_userObjectKey = atts.getValue("UserObjectKey");
				String attr_username = atts.getValue("Username");
				String attr_title = atts.getValue("Title");
				String attr_index = atts.getValue("Index");
				refId = atts.getValue("RefId");
				User workplaceUser;
				long userObjectKey = -1;
				// Without Index the position is Integer.MAX_VALUE, passed on unchanged to the
				// helper.
				int index = Integer.MAX_VALUE;
				try
				{
					userObjectKey = getKey(attr_userObjectKey);

				}
				catch (NumberFormatException e)
				{
					response.addParseMessage(1,
									 "Unable parse key", null);
					workplaceRequest = null;
					return;
				}
				if (attr_index != null)
				{
					try
					{
						index = Integer.parseInt(attr_index);
					}
					catch (NumberFormatException e)
					{
						response.addParseMessage(1,
										 "Unable parse index", null);
						workplaceRequest = null;
						return;
					}
				}
				workplaceUser = null;
				try
				{
					if (userObjectKey != -1)
					{
						workplaceUser = UserDbAdapter.getUser(userObjectKey);
					}
					else if (attr_username != null)
					{
						workplaceUser = UserDbAdapter.getUser(attr_username);
					}
					else
					{
						workplaceUser = user;
					}

					//admin only can override user's permission lock
					if (!user.isAdmin() && user.getObjectKey() != workplaceUser.getObjectKey())
					{
						response.addParseMessage(1,
										 "Permission denied", null);
						workplaceRequest = null;
						return;
					}
				}
				catch (PortalException e)
				{
					Log.log(e);
					response.addParseMessage(1,
									 "Error retrieving User", e.getMessage());
					workplaceRequest = null;
					return;
				}
				if (workplaceUser == null)
				{
					response.addParseMessage(1,
									 "Error retrieving User", null);
					workplaceRequest = null;
					return;
				}
				long newWorkplaceKey = workplaceRequest.newWorkplace(refId, workplaceUser, attr_title, index);
				// The new workplace key is recorded so later elements in the request can refer to
				// it by name.
				addToMap(12, newWorkplaceKey);
			}
			else if (name.equals("NEWWORKPLACECOLUMN"))
			{
				// Column and entry elements only act inside a preceding workplace element whose
				// checks passed; after any failure workplaceRequest is null and they are skipped.
				if (workplaceRequest != null)
				{
					int index = Integer.MAX_VALUE;
					if (atts.getValue("Index") != null)
					{
						try
						{
							index = Integer.parseInt(atts.getValue("Index"));
						}
						catch (NumberFormatException e)
						{
							response.addParseMessage(1,
											 "Unable parse index", null);
							workplaceRequest = null;
							return;
						}
					}
					int width = 300;
					if (atts.getValue("Width") != null)
					{
						try
						{
							width = Integer.parseInt(atts.getValue("Width"));
							// A negative width falls back to the default 300 instead of being
							// rejected.
							if (width < 0) width = 300;
						}
						catch (NumberFormatException e)
						{
							response.addParseMessage(1,
											 "Unable parse width", null);
							workplaceRequest = null;
							return;
						}
					}
					workplaceRequest.newColumn(index, width);
				}
			}
			else if (name.equals("NEWWORKPLACEENTRY"))
			{
				if (workplaceRequest != null)
				{
					int index = Integer.MAX_VALUE;
					if (atts.getValue("Index") != null)
					{
						try
						{
							index = Integer.parseInt(atts.getValue("Index"));
						}
						catch (NumberFormatException e)
						{
							response.addParseMessage(1,
											 "Unable parse index", null);
							workplaceRequest = null;
							return;
						}
					}
					int height = 300;
					if (atts.getValue("Height") != null)
					{
						try
						{
							height = Integer.parseInt(atts.getValue("Height"));
							// A negative height falls back to the default 300 instead of being
							// rejected.
							if (height < 0) height = 300;
						}
						catch (NumberFormatException e)
						{
							response.addParseMessage(1,
											 "Unable parse height", null);
							workplaceRequest = null;
							return;
						}
					}
					long objectKey = -1;
					try
					{
						objectKey = getKey(atts.getValue("ObjectKey"));

					}
					catch (NumberFormatException e)
					{
						response.addParseMessage(1,
										 "Unable parse key", null);
						workplaceRequest = null;
						return;
					}
					// Only the exact value "Yes" minimizes the entry; any other or missing value
					// leaves it open.
					boolean isMinimized = "Yes".equals(atts.getValue("Minimized"));
					workplaceRequest.newEntry(objectKey, index, height, isMinimized);
				}
			}
			else if (name.equals("EDITWORKPLACE"))
			{
				workplaceRequest = new XMLWorkplaceRequestHelper(response);
				boolean required = false;
				String attr_workplaceKey = atts.getValue("WorkplaceKey");
				String attr_title = atts.getValue("Title");
				String attr_index = atts.getValue("Index");
				String attr_required = atts.getValue("Required");
				refId = atts.getValue("RefId");
				long workplaceKey = -1;
				try
				{
					workplaceKey = getKey(attr_workplaceKey);

				}
				catch (NumberFormatException e)
				{
					response.addParseMessage(1,
									 "Unable parse key", null);
					workplaceRequest = null;
					return;
				}
				//admin only can override user's permission lock
				if (!user.isAdmin())
				{
					try
					{
						long ownerOfWorkplace = WorkplaceDbAdapter.getOwnerOfPage(workplaceKey);
						if (user.getObjectKey() != ownerOfWorkplace)
						{
							response.addParseMessage(1,
											 "Permission denied", attr_workplaceKey);
							workplaceRequest = null;
							return;
						}
					}
					catch (PortalException e)
					{
						Log.log(e);
						response.addParseMessage(1,
										 "Error retrieving Workplace",
										 e.getMessage());
						workplaceRequest = null;
						return;
					}
				}
				workplaceRequest.editWorkplace(refId, workplaceKey, attr_title, attr_index);
			}
			else if (name.equals("EDITWORKPLACECOLUMN"))
			{
				if (workplaceRequest != null)
				{
					int index = -1;
					try
					{
						index = Integer.parseInt(atts.getValue("Index"));
					}
					catch (NumberFormatException e)
					{
						response.addParseMessage(1,
										 "Unable parse index", null);
						workplaceRequest = null;
						return;
					}
					workplaceRequest.editColumn(index, atts.getValue("Width"));
				}
			}
			else if (name.equals("EDITWORKPLACEENTRY"))
			{
				if (workplaceRequest != null)
				{
					int index = -1;
					try
					{
						index = Integer.parseInt(atts.getValue("Index"));
					}
					catch (NumberFormatException e)
					{
						response.addParseMessage(1,
										 "Unable parse Index", null);
						workplaceRequest = null;
						return;
					}

					long objectKey = -1;
					if (atts.getValue("ObjectKey") != null)
					{
						try
						{
							objectKey = getKey(atts.getValue("ObjectKey"));
						}
						catch (NumberFormatException e)
						{
							response.addParseMessage(1,
											 "Unable parse ObjectKey", null);
							workplaceRequest = null;
							return;
						}
					}
					workplaceRequest.editEntry(objectKey, index, atts.getValue("Height"), atts.getValue("Minimized"));
				}
			}
			else if (name.equals("DELETEWORKPLACECOLUMN"))
			{
				if (workplaceRequest != null)
				{
					int index = -1;
					try
					{
						index = Integer.parseInt(atts.getValue("Index"));
					}
					catch (NumberFormatException e)
					{
						response.addParseMessage(1,
										 "Unable parse Index", null);
						workplaceRequest = null;
						return;
					}
					workplaceRequest.deleteColumn(index);
				}
			}
			else if (name.equals("DELETEWORKPLACEENTRY"))
			{
				if (workplaceRequest != null)
				{
					int index = -1;
					try
					{
						index = Integer.parseInt(atts.getValue("Index"));
					}
					catch (NumberFormatException e)
					{
						response.addParseMessage(1,
										 "Unable parse Index", null);
						workplaceRequest = null;
						return;
					}
					workplaceRequest.deleteEntry(index);
				}
			}
			else if (name.equals("COPYWORKPLACE"))
			{
				// Copying workplaces between users is limited to admins.
				refId = atts.getValue("RefId");
			    if(!user.isAdmin()) {
					response.addRefMessage(refId, 2,
						"You do not have permissions to copy workplaces.");

					return;
			    }

			    long srcUser = -1;
			    long destUser = -1;
			    User tempUser;

			    String attr_sourceObjectKey = atts.getValue("SourceObjectKey");
			    String attr_sourceUsername = atts.getValue("SourceUsername");
			    String attr_targetUsername = atts.getValue("TargetUsername");
			    String attr_targetObjectKey = atts.getValue("TargetObjectKey");

			    //Validate for required source/target user params...
			    if(attr_sourceObjectKey == null &&
			    	attr_sourceUsername == null)
			    {
			    	response.addParseMessage(1,
							"Either SourceUsername or SourceObjectKey attribute required", null);
			    	return;
			    }
			    if(attr_targetObjectKey == null && attr_targetUsername == null) {
			    	response.addParseMessage(1,
							"Either TargetUsername or TargetObjectKey attribute required", null);
			    	return;
			    }
			    
			    try {
			    	if(attr_sourceObjectKey != null) {
			    		srcUser = getKey(attr_sourceObjectKey);
			    		tempUser = UserDbAdapter.getUser(srcUser);
						if (tempUser == null)
						{
							response.addRefMessage(refId, 2,
								"Failed to get User " + attr_sourceObjectKey);
							return;
						}
			    	}
			    	else {
			    		// getUserKey reports an unknown name as -1 rather than throwing.
			    		srcUser = UserDbAdapter.getUserKey(attr_sourceUsername);
						if (srcUser == -1)
						{
							response.addRefMessage(refId, 2,
								"Failed to get User " + attr_sourceUsername);
							return;
						}
			    	}
			    }
			    catch (NumberFormatException e)
			    {
					response.addParseMessage(1,
							"Unable parse SourceObjectKey", null);
					return;
			    }
			    catch (PortalException e) {
					response.addRefMessage(refId, 2,
							"Failed to get User " + attr_sourceUsername);
					return;
			    }
			    
			    try {
			    	if(attr_targetObjectKey != null) {
			    		destUser = getKey(attr_targetObjectKey);
			    		tempUser = UserDbAdapter.getUser(destUser);
						if (tempUser == null)
						{
							response.addRefMessage(refId, 2,
								"Failed to get User " + attr_targetObjectKey);
							return;
						}
			    	}
			    	else {
			    		destUser = UserDbAdapter.getUserKey(attr_targetUsername);
						if (destUser == -1)
						{
							response.addRefMessage(refId, 2,
								"Failed to get User " + attr_targetUsername);
							return;
						}
			    	}
			    }
			    catch (NumberFormatException e)
			    {
					response.addParseMessage(1,
							"Unable parse TargetObjectKey", null);
					return;
			    }
			    catch (PortalException e) {
					response.addRefMessage(refId, 2,
							"Failed to get User " + attr_targetUsername);
					return;
			    }
			    
				
			    try {
					// Any failure during the copy is reported under this refId rather than ending
					// the parse.
					WorkplaceUtility.copyWorkplaces(srcUser, destUser, false);
					response.addRefMessage(refId, 0, null);
			    }
			    catch (Exception e) {
			    	response.addRefMessage(refId, 2,
			    			e.getMessage());
			    }
			}
		}
		if (debug) { }
	}

	
	
}
