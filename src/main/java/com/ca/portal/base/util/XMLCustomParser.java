/*
 * Interprets a portal XML request as a stream of SAX 1 events and carries out the operations it
 * names: login or session lookup, creating, editing and deleting folders, files, channels,
 * messengers, users, groups, workplaces and sessions, field queries, searches and file serving.
 * Each parse method calls start() to build a fresh parser and XMLResponse, feeds the input through
 * callParse(), and finishes with cleanUp(). startElement() sets currentCommand and loads the
 * target into shared fields such as doc, parent, obRec, queryUser and group, and sets validated
 * once the checks pass; child elements then adjust those objects. The matching endElement() saves
 * the target, applies queued preferences and memberships, and calls clean(). The field user is set
 * only by LOGIN or SESSION, so one of them has to come before any element that uses the caller;
 * newMap lets later elements refer to objects created earlier in the same request by temporary
 * keys such as "F0".
 */
package com.ca.portal.base.util;
import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.Group;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.resources.util.io.URLDecodeFilterOutputStream;
import com.ca.portal.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.ParserFactory;
import com.ca.portal.base.AdminModule;
import com.ca.portal.base.SearchModule;
import com.ca.portal.base.SessionManager;
import com.ca.portal.base.admin.AdminOperations;
import com.ca.portal.base.admin.UserManager;
import com.ca.portal.base.admin.WorkplaceUtility;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.dbadapter.PreferencesRecDbAdapter;
import com.ca.portal.base.dbadapter.RelationshipRecDbAdapter;
import com.ca.portal.base.dbadapter.SessionDbAdapter;
import com.ca.portal.base.dbadapter.TransLogRecDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.dbadapter.WorkplaceDbAdapter;
import com.ca.portal.base.newspage.DynamicContentScheduleAdapter;
import com.ca.portal.base.newspage.ElementManager;
import com.ca.portal.base.object.ObjectPreferences;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.Preferences;
import com.ca.portal.base.object.Server;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.DocumentRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.record.TransLogRec;
import com.ca.portal.base.record.UserRec;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.StringUtility;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.util.io.DataPump;
import com.ca.portal.util.sort.NameComparator;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import org.xml.sax.AttributeList;

public class XMLCustomParser implements DocumentHandler, ErrorHandler {

  /**
   * Static, so once one constructor turns it on it stays on for every instance; no code here sets
   * it back to false.
   */
  private static boolean debug = false;
  /**
   * Captures System.err once at class load, so debug traces go to that stream even if System.err
   * is replaced later.
   */
  private static final PrintStream systemerr = System.err;
  private static final String TRUE = "true";
  private static final String FALSE = "false";
  /**
   * Values stored in currentCommand; setDocObjects() and endElement() compare against them to
   * choose a permission check and decide whether a new key is reported. clean() resets the field
   * to -1, which matches none of them.
   */
  private static final int CMD_NEWFOLDER = 0;
  private static final int CMD_EDITFOLDER = 1;
  private static final int CMD_DELETEFOLDER = 2;
  private static final int CMD_NEWFILE = 3;
  private static final int CMD_EDITFILE = 4;
  private static final int CMD_DELETEFILE = 5;
  private static final int CMD_NEWCHANNEL = 6;
  private static final int CMD_EDITCHANNEL = 7;
  private static final int CMD_DELETECHANNEL = 8;
  private static final int CMD_NEWMESSENGER = 9;
  private static final int CMD_EDITMESSENGER = 10;
  private static final int CMD_DELETEMESSENGER = 11;
  private static final int CMD_NEWUSER = 12;
  private static final int CMD_EDITUSER = 13;
  private static final int CMD_DELETEUSER = 14;
  private static final int CMD_NEWGROUP = 15;
  private static final int CMD_EDITGROUP = 16;
  private static final int CMD_DELETEGROUP = 17;
  private static final int CMD_QUERY_LIBRARY = 18;
  private static final int CMD_QUERY_CHANNEL = 19;
  private static final int CMD_QUERY_MESSENGER = 20;
  private static final int CMD_QUERY_USER = 21;
  private static final int CMD_QUERY_GROUP = 22;
  private static final int CMD_SERVEFILE = 23;
  private static final int CMD_CREATESESSION = 24;
  private static final int CMD_DELETESESSION = 25;

  /**
   * Element names the request can use. The dispatch in startElement() and endElement() compares
   * string literals rather than these constants, so changing a value here does not change what the
   * parser recognises.
   */
  private static final String ELEMENT_PORTAL = "PORTAL";
  private static final String ELEMENT_AUTH_LOGIN = "LOGIN";
  private static final String ELEMENT_AUTH_SESSION = "SESSION";
  private static final String ELEMENT_CREATESESSION = "CREATESESSION";
  private static final String ELEMENT_DELETESESSION = "DELETESESSION";
  private static final String ELEMENT_NEWFOLDER = "NEWFOLDER";
  private static final String ELEMENT_EDITFOLDER = "EDITFOLDER";
  private static final String ELEMENT_DELETEFOLDER = "DELETEFOLDER";
  private static final String ELEMENT_NEWFILE = "NEWFILE";
  private static final String ELEMENT_EDITFILE = "EDITFILE";
  private static final String ELEMENT_DELETEFILE = "DELETEFILE";
  private static final String ELEMENT_NEWCHANNEL = "NEWCHANNEL";
  private static final String ELEMENT_EDITCHANNEL = "EDITCHANNEL";
  private static final String ELEMENT_DELETECHANNEL = "DELETECHANNEL";
  private static final String ELEMENT_NEWMESSENGER = "NEWMESSENGER";
  private static final String ELEMENT_EDITMESSENGER = "EDITMESSENGER";
  private static final String ELEMENT_DELETEMESSENGER = "DELETEMESSENGER";
  private static final String ELEMENT_DAILY = "DAILY";
  private static final String ELEMENT_ONETIME = "ONETIME";
  private static final String ELEMENT_PERIODICAL = "PERIODICAL";
  private static final String ELEMENT_NEWUSER = "NEWUSER";
  private static final String ELEMENT_EDITUSER = "EDITUSER";
  private static final String ELEMENT_DELETEUSER = "DELETEUSER";
  private static final String ELEMENT_NEWGROUP = "NEWGROUP";
  private static final String ELEMENT_EDITGROUP = "EDITGROUP";
  private static final String ELEMENT_DELETEGROUP = "DELETEGROUP";
  private static final String ELEMENT_HREF = "HREF";
  private static final String ELEMENT_INLINE = "INLINE";
  private static final String ELEMENT_LINK = "LINK";
  private static final String ELEMENT_MESSENGERSCHEDULE = "MESSENGERSCHEDULE";
  private static final String ELEMENT_CONTENTUPDATED = "CONTENTUPDATED";
  private static final String ELEMENT_UNITS = "UNITS";
  private static final String ELEMENT_WEEKLY = "WEEKLY";
  private static final String ELEMENT_MONTHLY = "MONTHLY";
  private static final String ELEMENT_QUARTERLY = "QUARTERLY";
  private static final String ELEMENT_YEARLY = "YEARLY";
  private static final String ELEMENT_QUERY = "QUERY";
  private static final String ELEMENT_FIELD = "FIELD";
  private static final String ELEMENT_PARAM = "PARAM";
  private static final String ELEMENT_PASSWORD = "PASSWORD";
  private static final String ELEMENT_LIBRARY = "LIBRARY";
  private static final String ELEMENT_CHANNEL = "CHANNEL";
  private static final String ELEMENT_MESSENGER = "MESSENGER";
  private static final String ELEMENT_USER = "USER";
  private static final String ELEMENT_GROUP = "GROUP";
  private static final String ELEMENT_EXPIREDATE = "EXPIREDATE";
  private static final String ELEMENT_PERMISSIONS = "PERMISSIONS";
  private static final String ELEMENT_ATTRIBUTE = "ATTRIBUTE";
  private static final String ELEMENT_SQL = "SQL";
  private static final String ELEMENT_DATE = "DATE";
  private static final String ELEMENT_TIME = "TIME";
  private static final String ELEMENT_ATTACHMENT = "ATTACHMENT";
  private static final String ELEMENT_SERVEFILE = "SERVEFILE";
  private static final String ELEMENT_SEARCH = "SEARCH";
  private static final String ELEMENT_ADDMEMBER = "ADDMEMBER";
  private static final String ELEMENT_REMOVEMEMBER = "REMOVEMEMBER";
  private static final String ELEMENT_WORKPLACE = "WORKPLACE";
  private static final String ELEMENT_NEWWORKPLACE = "NEWWORKPLACE";
  private static final String ELEMENT_EDITWORKPLACE = "EDITWORKPLACE";
  private static final String ELEMENT_DELETEWORKPLACE = "DELETEWORKPLACE";
  private static final String ELEMENT_WORKPLACECOLUMN = "WORKPLACECOLUMN";
  private static final String ELEMENT_NEWWORKPLACECOLUMN = "NEWWORKPLACECOLUMN";
  private static final String ELEMENT_EDITWORKPLACECOLUMN = "EDITWORKPLACECOLUMN";
  private static final String ELEMENT_DELETEWORKPLACECOLUMN = "DELETEWORKPLACECOLUMN";
  private static final String ELEMENT_WORKPLACEENTRY = "WORKPLACEELEMENT";
  private static final String ELEMENT_NEWWORKPLACEENTRY = "NEWWORKPLACEENTRY";
  private static final String ELEMENT_EDITWORKPLACEENTRY = "EDITWORKPLACEENTRY";
  private static final String ELEMENT_DELETEWORKPLACEENTRY = "DELETEWORKPLACEENTRY";
  private static final String ELEMENT_COPYWORKPLACE = "COPYWORKPLACE";

  /**
   * Attribute names the request can use; like the element names, the handlers read attributes
   * through literals, so these constants document the names but do not drive the lookups.
   */
  private static final String ATTR_TRANSID = "TransId";
  private static final String ATTR_PASSWORD = "Password";
  private static final String ATTR_SESSION_PASSWORD = "SessionPassword";
  private static final String ATTR_USERNAME = "Username";
  private static final String ATTR_OBJECTKEY = "ObjectKey";
  private static final String ATTR_ENCODE_BASE64 = "base64";
  private static final String ATTR_ENCODE = "Encode";
  private static final String ATTR_SESSION = "Session";
  private static final String ATTR_KEY = "Key";
  private static final String ATTR_REFID = "RefId";
  private static final String ATTR_PARENT = "Parent";
  private static final String ATTR_USEROWNER = "UserOwner";
  private static final String ATTR_GROUPOWNER = "GroupOwner";
  private static final String ATTR_TITLE = "Title";
  private static final String ATTR_DOCTYPE = "MimeType";
  private static final String ATTR_URL = "URL";
  private static final String ATTR_PROXY = "Proxy";
  private static final String ATTR_YES = "Yes";
  private static final String ATTR_NO = "No";
  private static final String ATTR_HEADLINE = "Headline";
  private static final String ATTR_EMAILADDRESS = "EmailAddress";
  private static final String ATTR_AUTOEXPIRE = "AutoExpire";
  private static final String ATTR_CHANNELKEY = "ChannelKey";
  private static final String ATTR_DOCUMENTKEY = "DocumentKey";
  private static final String ATTR_EMAILMESSAGE = "EmailMessage";
  private static final String ATTR_DESCRIPTION = "Description";
  private static final String ATTR_GROUPNAME = "Groupname";
  private static final String ATTR_LOCALE = "Locale";
  private static final String ATTR_TARGET = "Target";
  private static final String ATTR_TARGET_BLANK = "_blank";
  private static final String ATTR_TARGET_SELF = "_self";
  private static final String ATTR_TARGET_TOP = "_top";
  private static final String ATTR_SHORTCUT = "Shortcut";
  private static final String ATTR_FIRSTNAME = "FirstName";
  private static final String ATTR_LASTNAME = "LastName";
  private static final String ATTR_EMAIL = "Email";
  private static final String ATTR_ADDRESS1 = "Address1";
  private static final String ATTR_ADDRESS2 = "Address2";
  private static final String ATTR_CITY = "City";
  private static final String ATTR_STATE = "State";
  private static final String ATTR_COUNTRY = "Country";
  private static final String ATTR_ZIP = "Zip";
  private static final String ATTR_HOMEPHONE = "HomePhone";
  private static final String ATTR_COMPANY = "Company";
  private static final String ATTR_BUSPHONE = "BusPhone";
  private static final String ATTR_BUSINESSPHONE = "BusinessPhone";
  private static final String ATTR_FAX = "Fax";
  private static final String ATTR_DEPARTMENT = "Department";
  private static final String ATTR_PAGER = "Pager";
  private static final String ATTR_CELLPHONE = "CellPhone";
  private static final String ATTR_DEFAULTGROUP = "DefaultGroup";
  private static final String ATTR_TEMPLATEPOINTER = "TemplatePointer";
  private static final String ATTR_HOMEFOLDERKEY = "HomeFolderKey";
  private static final String ATTR_TEMPLATEKEY = "TemplateKey";
  private static final String ATTR_KNOWLEDGEPERMISSION = "KnowledgePermission";
  private static final String ATTR_GUESTMODE = "GuestMode";
  private static final String ATTR_ACCOUNTDISABLED = "AccountDisabled";
  private static final String ATTR_GROUPS = "Groups";
  private static final String ATTR_ROLES = "Roles";
  private static final String ATTR_FILENAME = "Filename";
  private static final String ATTR_CONTENTTYPE = "ContentType";
  private static final String ATTR_ENCODING = "Encoding";
  private static final String ATTR_SCALE = "Scale";
  private static final String ATTR_VALUE = "Value";
  private static final String ATTR_INCLUDEWEEKENDS = "IncludeWeekends";
  private static final String ATTR_DAYOFWEEK = "DayOfWeek";
  private static final String ATTR_LASTDAY = "LastDay";
  private static final String ATTR_DATE = "Date";
  private static final String ATTR_ATTRIBUTE = "Attribute";
  private static final String ATTR_NAME = "Name";
  private static final String ATTR_ACTION = "Action";
  private static final String ATTR_TYPE = "Type";
  private static final String ATTR_STRING = "String";
  private static final String ATTR_GROUP = "Groups";
  private static final String ATTR_MEMBERS = "Members";
  private static final String ATTR__LISTALL = "_ListAll";
  private static final String ATTR_RANK_ATTRIBUTE = "RankAttribute";
  private static final String ATTR_PARENTFOLDER = "ParentFolder";
  private static final String ATTR_ABSOLUTEFILE = "AbsoluteFile";
  private static final String ATTR_VERSION = "Version";
  private static final String ATTR_EXPIREDATE = "ExpireDate";
  private static final String ATTR_DOCSIZE = "DocSize";
  private static final String ATTR_HOSTSERVER = "HostServer";
  private static final String ATTR_OBJECTTYPE = "ObjectType";
  private static final String ATTR_OWNERID = "OwnerId";
  private static final String ATTR_CREATOR = "Creator";
  private static final String ATTR_CREATEDATE = "CreateDate";
  private static final String ATTR_LASTMODIFIEDBY = "LastModifiedBy";
  private static final String ATTR_LASTMODIFIEDDATETIME = "LastModifiedDateTime";
  private static final String ATTR_PERMISSIONS = "Permissions";
  private static final String ATTR_STARTTIME = "StartTime";
  private static final String ATTR_INTERVAL = "Interval";
  private static final String ATTR_TASKKEY = "TaskKey";
  private static final String ATTR_YEAR = "Year";
  private static final String ATTR_MONTH = "Month";
  private static final String ATTR_DAY = "Day";
  private static final String ATTR_HOUR = "Hour";
  private static final String ATTR_MINUTE = "Minute";
  private static final String ATTR_CREATE = "Create";
  private static final String ATTR_CURRENT = "Current";
  private static final String ATTR_QUERY = "Query";
  private static final String ATTR_SEARCHPARAMETER = "SearchEngineParameter";
  private static final String ATTR_ERRORTEMPLATE = "ErrorTemplate";
  private static final String ATTR_RESULTSTART = "ResultStart";
  private static final String ATTR_RESULTCOUNT = "ResultCount";
  private static final String ATTR_SORTFIELD = "SortField";
  private static final String ATTR_SORTORDER = "SortOrder";
  private static final String ATTR_HEIGHT = "Height";
  private static final String ATTR_WIDTH = "Width";
  private static final String ATTR_INDEX = "Index";
  private static final String ATTR_REQUIRED = "Required";
  private static final String ATTR_WORKPLACEKEY = "WorkplaceKey";
  private static final String ATTR_USEROBJECTKEY = "UserObjectKey";
  private static final String ATTR_MINIMIZED = "Minimized";
  private static final String ATTR_SOURCEOBJECTKEY = "SourceObjectKey";
  private static final String ATTR_SOURCEUSERNAME = "SourceUsername";
  private static final String ATTR_TARGETOBJECTKEY = "TargetObjectKey";
  private static final String ATTR_TARGETUSERNAME = "TargetUsername";
  /**
   * Type labels reported in query results; the query methods write the same words as literals.
   */
  private static final String TYPE_DOCUMENT_STRING = "Document";
  private static final String TYPE_CHANNEL_STRING = "Channel";
  private static final String TYPE_FOLDER_STRING = "Folder";

  /**
   * Created anew by start() on every parse call; left null when the configured parser class cannot
   * be built, and callParse() then fails inside the caller's catch.
   */
  private Parser parser;
  private Locator locator;
  /**
   * Document that the current file, folder, channel or library command works on; set by
   * setDocObjects() or by the LIBRARY, CHANNEL and MESSENGER query elements, and cleared by
   * clean().
   */
  private Document doc;
  /**
   * Portal path of doc as it was loaded in setDocObjects(), before any edits; endElement()
   * compares it with the path after the save so that metadata follows a renamed or moved folder.
   */
  private String oldPortalURIforDoc = null;
  /**
   * For new objects the folder that receives them; for DELETEFOLDER and DELETECHANNEL the folder
   * being deleted; for SERVEFILE the document whose content is streamed.
   */
  private Document parent;
  private ObjectRec testObRec;
  /**
   * User being queried, created or edited; the NEWUSER and EDITUSER end tags save it.
   */
  private User queryUser;
  private Group group;
  /**
   * Object record of the current target; PERMISSIONS writes into it, checkParams() stores
   * preferences under its key and the end tags save it.
   */
  private ObjectRec obRec;
  /**
   * Temporary file holding content from INLINE or HREF until the end of the file command renames
   * it into the mount directory; cleanUp() deletes it if the command never got that far.
   */
  private File upFile;
  /**
   * Open decoding stream into upFile while an INLINE element is being written; closed and cleared
   * at the INLINE end tag.
   */
  private URLDecodeFilterOutputStream outFile;
  /**
   * Calendar that DATE and TIME adjust and EXPIREDATE reads; fields they do not set keep the time
   * at which start() ran.
   */
  private Calendar cal;
  /**
   * Caller authenticated by LOGIN or SESSION; permission checks throughout use it.
   */
  private User user;
  /**
   * Set at the INLINE start tag so the INLINE end tag writes the gathered text to a temporary
   * file.
   */
  private boolean saveFile;
  /**
   * True once the current command or query element has passed its checks. End tags save nothing
   * while it is false, and FIELD dispatches only while it is true.
   */
  private boolean validated;
  /**
   * Scratch value shared across methods. authenticate() leaves the Username or ObjectKey in it,
   * and printSessionInfo() reads that value for Session="Current".
   */
  private String attValue;
  /**
   * Command chosen by the most recent command or query element, or -1 after clean().
   */
  private int currentCommand = -1;
  /**
   * Scratch object key filled by the command helpers from an ObjectKey or Parent attribute.
   */
  private long obKey;
  /**
   * Response built up during the parse; getXMLResponse() renders it.
   */
  private XMLResponse response;
  /**
   * Client reference echoed in every message about the current command; clean() sets it to
   * "Unknown".
   */
  private String refId;
  /**
   * Value of the most recent PASSWORD element; SERVEFILE and library queries compare it with the
   * object's password, and clean() or a successful serve clears it.
   */
  private String password;
  private boolean query;
  /**
   * Set when a FIELD element runs inside a query object, so the object's end tag skips the full
   * listing.
   */
  private boolean hasFields;
  /**
   * Name/value pairs from ATTRIBUTE elements with Action="Add"; checkParams() stores them as
   * preferences, or queryAllLibrary() uses their names as a filter.
   */
  private HashMap params;
  /**
   * Name/value pairs from ATTRIBUTE elements with any other Action; checkParams() deletes
   * preferences with these names.
   */
  private HashMap remParams;
  /**
   * Documents registered by ATTACHMENT elements, handed to the caller through getAttachments().
   */
  private LinkedList attachments;
  /**
   * Set after serveFile() has written a document to the caller's output stream; read through
   * alreadyHandled().
   */
  private boolean handled;
  /**
   * Object passed to the stream-based parse methods; serveFile() takes its output stream when it
   * is an XMLHandler or an AdminModule.
   */
  private Object source;
  private String transId;
  /**
   * Holds "base64" after a LOGIN with Encode="base64"; encode() then base64-encodes passwords it
   * writes into responses.
   */
  private String encType;
  /**
   * Per-type counters that number temporary keys; each new object of a type takes the next number,
   * so the first new document is "D0", the second "D1".
   */
  private int numNewDoc = 0;
  private int numNewChan = 0;
  private int numNewMes = 0;
  private int numNewFolder = 0;
  private int numNewUser = 0;
  private int numNewGroup = 0;
  private int numNewWorkplace = 0;
  /**
   * Maps temporary keys to the Long keys of objects created earlier in this request. After two
   * NEWFOLDER commands it holds "F0" and "F1", and a later Parent="F1" resolves to the second
   * folder's real key.
   */
  private HashMap newMap;
  /**
   * Portal session of the caller, from SESSION, from a SEARCH that needed one, or from LOGIN with
   * Session="Create".
   */
  private PortalSession userSession;
  /**
   * Membership changes queued by ADDMEMBER and REMOVEMEMBER; the NEWGROUP or EDITGROUP end tag
   * deletes the delRelRecs entries first, then saves the addRelRecs entries, then clears both
   * lists.
   */
  private ArrayList addRelRecs;
  private ArrayList delRelRecs;
  /**
   * Encoding attribute of the current INLINE element, handed to URLDecodeFilterOutputStream when
   * the content is written.
   */
  private String encoding = null;
  /**
   * Helper for the workplace element being processed; column and entry child elements are ignored
   * while it is null, and any parse error in them sets it to null.
   */
  private XMLWorkplaceRequestHelper workplaceRequest;

  /**
   * Turns on debug tracing for all instances when GlobalData debug flag 1024 is set.
   */
  public XMLCustomParser() {
    if (GlobalData.debugMod(1024)) 
      debug = true;
  }

  /**
   * Parses a request held in a string. Any exception out of the parse, including the SAXException
   * that startElement() throws on failed authentication, becomes a single fatal parse message, and
   * cleanUp() runs afterwards. start() recreates only the response, parser and calendar, so fields
   * such as user, newMap and the key counters carry over when one instance parses several
   * requests.
   */
  public void parse(String xmlDoc, boolean makeResponse) {
    start(makeResponse);
    try {
      callParse(new InputSource(new StringReader(xmlDoc)));
    } 
    catch (Exception e) {
      if (debug) 
        Log.log(e);
      response.addParseMessage(XMLResponse.TYPE_FATAL, "Failure", e.getMessage());
    }
    cleanUp();
  }

  /**
   * Parses straight from a stream and records src so that SERVEFILE can write to the caller's
   * output stream.
   */
  public void parse(InputStream is, boolean makeResponse, Object src) {
    start(makeResponse);
    source = src;
    try {
      callParse(new InputSource(is));
    } 
    catch (Exception e) {
      if (debug) 
        Log.log(e);
      response.addParseMessage(XMLResponse.TYPE_FATAL, "Failure", e.getMessage());
    }
    cleanUp();
  }

  /**
   * Reads at most contentLength bytes into memory and parses that copy, so the parser never reads
   * past the request body. A negative length is reported as a fatal message; a length of 0 parses
   * empty input, which the parser rejects as a fatal error.
   */
  public void parse(InputStream is, boolean makeResponse, Object src, int contentLength) {
    start(makeResponse);
    source = src;
    try {
      if (contentLength < 0) 
        throw new IOException("Invalid content length: " + contentLength);
      BufferedInputStream bis = new BufferedInputStream(is);
      int bufferSize = 1024;
      byte[] b = new byte[bufferSize];
      // The initial capacity is capped at 1024 bytes; the array grows as needed, so a 2500-byte
      // body still fits.
      ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(contentLength, bufferSize));
      int bytesRead = -1;
      // Loops until contentLength bytes are in hand or the stream ends; each read may return fewer
      // bytes than asked, which only adds iterations.
      for (int j = 0; j < contentLength; ) {
        // Asks for no more than the bytes still owed: with contentLength 2500 and 2048 already
        // read, the request is for 452 bytes.
        if ((bytesRead = bis.read(b, 0, Math.min(bufferSize, contentLength - j))) != -1) {
          buf.write(b, 0, bytesRead);
          j += bytesRead;
        } 
        else {
          // An early end of stream stops the loop; the truncated body is still parsed and its
          // errors reported by the error handlers.
          break;
        }
      }

      ByteArrayInputStream bais = new ByteArrayInputStream(buf.toByteArray());
      callParse(new InputSource(bais));
      bais.close();
    } 
    catch (Exception e) {
      if (debug) 
        Log.log(e);
      response.addParseMessage(XMLResponse.TYPE_FATAL, "Failure", e.getMessage());
    }
    cleanUp();
  }

  /**
   * With xml.api.sync.requests enabled, every instance locks the same static object, so parses run
   * one at a time; otherwise they run concurrently.
   */
  private void callParse(InputSource is) throws Exception {
    if (!syncXML) {
      parser.parse(is);
    } 
    else {
      synchronized (lockString) {
        parser.parse(is);
      }
    }
  }

  /**
   * Builds the response and a parser of the class named by the xml.sax.parser property,
   * registering this object as both document handler and error handler. On failure the parser
   * stays null and a fatal message is recorded.
   */
  private void start(boolean makeResponse) {
    response = new XMLResponse(makeResponse);
    try {
      parser = ParserFactory.makeParser(Local.getInstance().get("xml.sax.parser"));
      parser.setDocumentHandler(this);
      parser.setErrorHandler(this);
      // external entities are never fetched; they resolve to empty content
      parser.setEntityResolver(new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
          return new InputSource(new StringReader(""));
        }
      });
    } 
    catch (Exception e) {
      Log.log(e);
      response.addParseMessage(XMLResponse.TYPE_FATAL, "Failure", e.getMessage());
      parser = null;
    }
    // Takes the current time as the base that DATE and TIME elements modify.
    cal = Calendar.getInstance();
  }

  /**
   * Removes a temporary upload that no command moved into place and closes a decoding stream left
   * open by an unfinished INLINE element.
   */
  private void cleanUp() {
    if (upFile != null) 
      upFile.delete();
    if (outFile != null) {
      try {
        outFile.close();
      } 
      catch (IOException e) {
        Log.log(e);
      }
    }
  }

  /**
   * Records the warning and returns without throwing, so parsing continues.
   */
  public void warning(SAXParseException e) throws SAXException {
    if (debug) {
      systemerr.println("Warning: SAXParseException at line: " + e.getLineNumber() + ", column: " + e.getColumnNumber());
      Log.log(e);
    }
    response.addParseMessage(XMLResponse.TYPE_WARNING, "SAXParseException at line: " + e.getLineNumber() + ", column: " + e.getColumnNumber(), e.getMessage());
  }

  /**
   * Records a recoverable parser error and returns without throwing, so the parser may go on.
   */
  public void error(SAXParseException e) throws SAXException {
    if (debug) {
      systemerr.println("Error: SAXParseException at line: " + e.getLineNumber() + ", column: " + e.getColumnNumber());
      Log.log(e);
    }
    response.addParseMessage(XMLResponse.TYPE_ERROR, "SAXParseException at line: " + e.getLineNumber() + ", column: " + e.getColumnNumber(), e.getMessage());
  }

  /**
   * Records the fatal error; this handler does not rethrow the exception.
   */
  public void fatalError(SAXParseException e) throws SAXException {
    if (debug) {
      systemerr.println("Fatal: SAXParseException at line: " + e.getLineNumber() + ", column: " + e.getColumnNumber());
      Log.log(e);
    }
    response.addParseMessage(XMLResponse.TYPE_FATAL, "SAXParseException at line: " + e.getLineNumber() + ", column: " + e.getColumnNumber(), e.getMessage());
  }

  /**
   * Collects character data between element events; it is emptied only at the INLINE start tag and
   * after INLINE content is written, so text between other elements builds up until then.
   */
  private StringBuffer inlineSB = new StringBuffer();

  /**
   * The parser may deliver one text run in several calls, so each piece is appended rather than
   * replacing the buffer.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    inlineSB.append(new String(ch, start, length));
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
  }

  public void processingInstruction(String target, String data) throws SAXException {
  }

  public void setDocumentLocator(Locator loc) {
    locator = loc;
  }

  public void startDocument() throws SAXException {
  }

  /**
   * Set by the NEWGROUP and EDITGROUP end tags; endDocument() then refreshes the group tree once
   * for the whole request.
   */
  private boolean updateGroupTree = false;

  /**
   * Runs after the last element; a failed group tree update is logged and does not change the
   * response.
   */
  public void endDocument() throws SAXException {
    if (updateGroupTree) {
      try {
        ProxyCommand.updateGroupTree();
      } 
      catch (Exception e) {
        Log.log(e);
      }
    }
  }

  /**
   * A distinct String instance used only as the monitor for synchronized parsing.
   */
  private static String lockString = new String();
  /**
   * Read once in the static initialiser; true only when xml.api.sync.requests equals "true" in any
   * letter case.
   */
  private static boolean syncXML = false;

  static {
    try {
      // A missing property or any failure leaves synchronized parsing off.
      String syncXMLStr = Local.getInstance().get("xml.api.sync.requests");
      if ("true".equalsIgnoreCase(syncXMLStr)) 
        syncXML = true;
      else 
        syncXML = false;
    } 
    catch (Exception e) {
      syncXML = false;
    }
  }


	/**
	 * Dispatches each start tag by name. Command elements set currentCommand and call a helper
	 * that loads and checks the target; child elements such as DATE, PERMISSIONS, ATTRIBUTE,
	 * INLINE or ADDMEMBER modify the loaded target; query elements pick an object and FIELD
	 * children report its values. Element names not matched below are ignored. A return inside a
	 * branch only skips the rest of that branch.
	 */
	public void startElement(String name, AttributeList atts)
		throws org.xml.sax.SAXException
	{
		if (debug)
			systemerr.println(name);

		// Echoes the request's TransId into the response and keeps it for getTransId().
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
			// authenticate() sets user, or null when the credentials fail. A failed login throws,
			// which aborts the whole parse; parse() records the exception as a fatal message.
			int printSessionInfo = authenticate(atts);
			if (user == null){
				response.addAuthResult(false);
				throw new org.xml.sax.SAXException("Authentication failed");
			}
			response.addAuthResult(true);
			// authenticate() returns 1 only for a successful login whose LOGIN element carries a
			// Session attribute.
			if (printSessionInfo == 1){
				printSessionInfo(atts);
			}
		}
		else if (name.equals("SESSION"))
		{
			// Sets user and userSession from the session named by Key; a null user stops the parse
			// the same way as a failed login.
			getUserFromSession(atts);
			if (user == null){
				response.addAuthResult(false);
				throw new org.xml.sax.SAXException("Authentication failed.  Cannot find specified session.");
			}
			response.addAuthResult(true);
		}
		else if (name.equals("CREATESESSION"))
		{
			// Session creation and deletion finish inside their helpers; no end tag handler
			// follows them.
			currentCommand = CMD_CREATESESSION;
			createSessionForUser(atts);
		}
		else if (name.equals("DELETESESSION"))
		{
			currentCommand = CMD_DELETESESSION;
			deleteSessionForUser(atts);
		}
		else if (name.equals("NEWFOLDER"))
		{
			// The helper sets validated only when all checks pass; when it returns false, the
			// NEWFOLDER end tag saves nothing.
			currentCommand = CMD_NEWFOLDER;
			if (!newFolder(atts))
				return;
		}
		else if (name.equals("EDITFOLDER"))
		{
			currentCommand = CMD_EDITFOLDER;
			if (!editFolder(atts))
				return;
		}
		else if (name.equals("DELETEFOLDER"))
		{
			currentCommand = CMD_DELETEFOLDER;
			if (!deleteFolder(atts))
				return;
		}
		else if (name.equals("DATE"))
		{
			try
			{
				// Month is 1-based in the request and 0-based in Calendar, so Month="3" sets
				// March. Integer.parseInt also throws for a missing attribute, so a missing or
				// non-numeric Year, Month or Day leaves the calendar unchanged.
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
				// Hour uses the 24-hour field; if Hour parses and Minute does not, the hour is
				// already set. Seconds and milliseconds keep the values from start().
				cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(atts.getValue("Hour")));
				cal.set(Calendar.MINUTE, Integer.parseInt(atts.getValue("Minute")));
			}
			catch (NumberFormatException ignore)
			{
			}
		}
		else if (name.equals("NEWFILE"))
		{
			currentCommand = CMD_NEWFILE;
			if (!newFile(atts))
				return;
		}
		else if (name.equals("EDITFILE"))
		{
			currentCommand = CMD_EDITFILE;
			if (!editFile(atts))
				return;
		}
		else if (name.equals("DELETEFILE"))
		{
			currentCommand = CMD_DELETEFILE;
			if (!deleteFile(atts))
				return;
		}
		else if (name.equals("SERVEFILE"))
		{
			// The start tag loads and checks the document to serve; the SERVEFILE end tag repeats
			// the password check and streams the content.
			currentCommand = CMD_SERVEFILE;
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
					// A non-numeric ObjectKey is tried as a temporary key; unresolved keys become
					// -1 and the lookup below fails.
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
					parent = DocumentDbAdapter.getDocument(obKey);
					// A shortcut is followed one level, so the content served is that of the
					// document it points to.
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
				// A failed lookup or missing document ends the element with a failure message and
				// parent null, so the end tag does nothing.
				if (parent == null)
				{
					response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
						"Library object not found for specified objectkey");
					return;
				}

				// Folders are rejected and parent cleared, so the end tag serves nothing.
				if (parent.getObjectType() == ObjectRec.TYPE_FOLDER)
				{
					response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
						"Only files from the library are served through this interface.");
					parent = null;
					return;
				}
				else if (!user.canRead(parent))
				{
					response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
						"You do not have permission to read this library object.");
					parent = null;
					return;
				}

				// A stored password is trimmed and counts only when non-blank. The start check
				// sees only a password set by an earlier PASSWORD element; the end tag repeats the
				// check with any PASSWORD given inside this element, and only that check decides
				// whether the file is served.
				String obPassword = parent.getObjectRec().getPassword();
				if (obPassword != null)
				{
					obPassword = obPassword.trim();
					if (obPassword.length() > 0)
					{
						if (password == null)
						{
							response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "A password must be provided to read this library object");
							return;
						}
						else if (!password.equals(obPassword))
						{
							response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "A password provided is incorrect to read this library object");
							return;
						}
						else
						{
							//we have our password match; it is checked again and cleared at the end tag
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
			// Drops text gathered before this start tag, so the buffer holds only the INLINE
			// content when the end tag writes it.
			if (inlineSB.length() > 0)
			{
				inlineSB = new StringBuffer();
			}
			// When editing an existing file, a new file name is chosen only if the Filename
			// attribute differs from the stored one; the name is made unique within the parent, or
			// the current location when no parent was loaded.
			if (currentCommand == CMD_EDITFILE && doc.getObjectKey() > -1)
			{
				String attrFilename = atts.getValue("Filename");
				if (!doc.getDocumentRec().getFileName().equals(attrFilename))
				{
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
				// For new files the Filename is made unique within the parent folder, or the
				// document's location when no parent is loaded.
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
			// ContentType replaces the MIME type, even with a null value when the attribute is
			// absent.
			doc.getDocumentRec().setMimeType(atts.getValue("ContentType"));

			// The relative URI is the folder's portal path with the file name appended directly,
			// with no separator added here; a lookup failure is logged and leaves the URI as it
			// was.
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

			// The INLINE end tag reads saveFile and encoding to decide whether and how to write
			// the gathered text.
			encoding = atts.getValue("Encoding");
			saveFile = true;
		}
		else if (name.equals("ATTACHMENT"))
		{
			// Names the attached file exactly as INLINE does, then queues doc for the caller, who
			// reads the list through getAttachments().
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

			if (attachments == null)
			{
				attachments = new LinkedList();
			}
			attachments.addLast(doc);
		}
		else if (name.equals("NEWCHANNEL"))
		{
			// The helper's result is not checked here; its validated flag decides whether the end
			// tag saves.
			currentCommand = CMD_NEWCHANNEL;
			newChannel(atts);
		}
		else if (name.equals("EDITCHANNEL"))
		{
			currentCommand = CMD_EDITCHANNEL;
			editChannel(atts);
		}
		else if (name.equals("DELETECHANNEL"))
		{
			currentCommand = CMD_DELETECHANNEL;
			deleteChannel(atts);
		}
		else if (name.equals("NEWMESSENGER"))
		{
			currentCommand = CMD_NEWMESSENGER;
			newMessenger(atts);
		}
		else if (name.equals("EDITMESSENGER"))
		{
			currentCommand = CMD_EDITMESSENGER;
			editMessenger(atts);
		}
		else if (name.equals("DELETEMESSENGER"))
		{
			currentCommand = CMD_DELETEMESSENGER;
			deleteMessenger(atts);
		}
		else if (!name.equals("ONETIME") && !name.equals("CONTENTUPDATED")
			&& !name.equals("UNITS") && !name.equals("DAILY")
			&& !name.equals("WEEKLY") && !name.equals("MONTHLY")
			&& !name.equals("QUARTERLY") && !name.equals("YEARLY"))
		{
			// User commands require an administrator; the helpers load or create queryUser, and
			// the end tag saves it.
			if (name.equals("NEWUSER"))
			{
				currentCommand = CMD_NEWUSER;
				newUser(atts);
			}
			else if (name.equals("EDITUSER"))
			{
				currentCommand = CMD_EDITUSER;
				editUser(atts);
			}
			else if (name.equals("DELETEUSER"))
			{
				currentCommand = CMD_DELETEUSER;
				deleteUser(atts);
			}
			else if (name.equals("NEWGROUP"))
			{
				currentCommand = CMD_NEWGROUP;
				newGroup(atts);
			}
			else if (name.equals("EDITGROUP"))
			{
				currentCommand = CMD_EDITGROUP;
				editGroup(atts);
			}
			else if (name.equals("DELETEGROUP"))
			{
				currentCommand = CMD_DELETEGROUP;
				deleteGroup(atts);
			}
			else if (name.equals("QUERY"))
			{
				// Starts a query block; RefId from this element labels every result produced by
				// the query objects inside it.
				query = true;
				// a delete before the query leaves validated set: the query's object decides it
				validated = false;
				refId = atts.getValue("RefId");
			}
			else if (name.equals("USER"))
			{
				// Resolves the user to query from ObjectKey, either a numeric key or a temporary
				// key, or else from Username. An ObjectKey that resolves to neither keeps -1, and
				// its text is then looked up as a username.
				currentCommand = CMD_QUERY_USER;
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
					// A caller queries themselves when either the key or the name matches; any
					// other user can be queried only by an administrator.
					if (obKey != user.getObjectKey() &&
						!attValue.equals(user.getObjectName()))
					{
						if (!user.isAdmin())
						{
							response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
								"Only an Administrator can execute queries on other users");
							return;
						}
						else
							try
							{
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
							response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
								"User not found.");
							return;
						}
					}
					else
					{
						// No key or name given, or the caller named themselves: the query reports
						// on the caller.
						queryUser = user;
					}
				}
				else
				{
					queryUser = user;
				}
				// Lets FIELD children dispatch to queryUser(), and lets the end tag run
				// queryAllUser() when no FIELD was given.
				validated = true;
			}
			else if (name.equals("GROUP"))
			{
				// Resolves the group from ObjectKey or Groupname; with neither, the caller's
				// default group is used.
				currentCommand = CMD_QUERY_GROUP;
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
						// A non-administrator may query only groups they are a member of.
						if (group != null && !user.isMemberOf(group.getObjectKey()) &&
							!user.isAdmin())
						{
							response.addRefMessage(refId,
								XMLResponse.STATUS_FAIL,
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
						response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
							"Group not found.");
						return;
					}
				}
				else
				{
					try
					{
						group = GroupDbAdapter.getGroup(user.getUserRec().
							getDefaultGroup());
					}
					catch (PortalException e)
					{
						response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
							"Cannot load default group");
						return;
					}
				}
				validated = true;
			}
			else if (name.equals("LIBRARY"))
			{
				// Loads the library object to query; an ObjectKey that neither parses nor maps
				// falls back to the root folder.
				currentCommand = CMD_QUERY_LIBRARY;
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
					if (obKey == -1)
					{
						obKey = ObjectRec.ROOT_FOLDER_KEY;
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
						response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
							"Library object not found for specified objectkey");
						return;
					}
					else if (!user.canRead(doc))
					{
						response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
							"You do not have permission to read this library object.");
						doc = null;
						return;
					}
				}
				validated = true;
			}
			else if (name.equals("CHANNEL"))
			{
				// Loads the channel to query and checks read permission; the result is reported by
				// queryChannel() or queryAllChannel().
				currentCommand = CMD_QUERY_CHANNEL;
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
							response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
								"Parent object not found for specified objectkey");
							return;
						}
						else if (!user.canRead(doc))
						{
							response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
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
						response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
							"Channel object not found for specified objectkey");
						return;
					}
					else if (doc != null && !user.canRead(doc))
					{
						response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
							"You do not have permission to read this channel object.");
						doc = null;
						return;
					}
				}
				validated = true;
			}
			else if (name.equals("MESSENGER"))
			{
				// Loads the messenger object; the query methods only answer with a notice that
				// messengers are not available.
				currentCommand = CMD_QUERY_MESSENGER;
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
							response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
								"Parent object not found for specified objectkey");
							return;
						}
						else if (!user.canRead(doc))
						{
							response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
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
						response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
							"Messenger object not found for specified objectkey");
						return;
					}
				}
				validated = true;
			}
			else if (name.equals("FIELD"))
			{
				// A FIELD counts only after its query object passed validation; otherwise it is
				// ignored and the end tag behaves as if no FIELD had been given.
				if (validated)
				{
					hasFields = true;
					// dispatch to the query handler of the current query element
					switch (currentCommand)
					{
						// Only the query codes 18 to 22 dispatch; any other currentCommand makes
						// FIELD a no-op apart from setting hasFields.
						case CMD_QUERY_LIBRARY:
							queryLibrary(atts);
							break;
						case CMD_QUERY_CHANNEL:
							queryChannel(atts);
							break;
						case CMD_QUERY_MESSENGER:
							queryMessenger(atts);
							break;
						case CMD_QUERY_USER:
							queryUser(atts);
							break;
						case CMD_QUERY_GROUP:
							queryGroup(atts);
							break;
					}
				}
			}
			else if (name.equals("PASSWORD"))
			{
				// Kept until clean() or a successful serve clears it, so one PASSWORD can cover
				// several query fields.
				password = atts.getValue("Value");
				if (debug) systemerr.println("SETTING PASSWORD");
			}
			else if (name.equals("PERMISSIONS"))
			{
				// Value is either a number or one of six permission names in any letter case; an
				// unknown name leaves -1. The value is applied only when a target object record is
				// loaded.
				attValue = atts.getValue("Value");
				int p = -1;
				try
				{
					p = Integer.parseInt(attValue);
				}
				catch (NumberFormatException e)
				{
					if (attValue.equalsIgnoreCase("PublicModify"))
						p = ObjectRec.PUBMODIFY;
					else if (attValue.equalsIgnoreCase(
						"PublicView_GroupModify"))
						p = ObjectRec.PUBVIEW_GROUPMODIFY;
					else if (attValue.equalsIgnoreCase(
						"PublicView"))
						p = ObjectRec.PUBVIEW;
					else if (attValue.equalsIgnoreCase(
						"GroupModify"))
						p = ObjectRec.GROUPMODIFY;
					else if (attValue.equalsIgnoreCase(
						"GroupView"))
						p = ObjectRec.GROUPVIEW;
					else if (attValue.equalsIgnoreCase(
						"PersonalModify"))
						p = ObjectRec.PERSONALMODIFY;
				}
				if (obRec != null)
					obRec.setPermissions(p);
			}
			else if (name.equals("ATTRIBUTE"))
			{
				// Action="Add" queues a preference to store; any other Action queues a preference
				// to delete. A missing Value is stored as an empty string, and a repeated Name
				// replaces the earlier value.
				attValue = atts.getValue("Action");
				if (attValue.equals("Add"))
				{
					if (params == null)
					{
						params = new HashMap();
					}
					String attName = atts.getValue("Name");
					attValue = atts.getValue("Value");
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
				// Only administrators reach the database call; Type="execute" sets the execute
				// flag, any other Type leaves it false, and non-administrators are ignored without
				// a message.
				if (user.isAdmin())
				{
					boolean execute = atts.getValue("Type").equals("execute");
					PortalDatabase.printSql(atts.getValue("String"), response, refId, execute);
				}
			}
			else if (name.equals("SEARCH"))
			{
				// Creates a session for the caller only when none exists yet, then adds the search
				// engine's XML result to the response.
				refId = atts.getValue("RefId");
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
				// Member changes apply only inside EDITGROUP; elsewhere the element is ignored.
				if (currentCommand == CMD_EDITGROUP)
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
							// Queues the membership between the edited group and the member; the
							// helper checks that the member is a user or group.
							addRelRec(true, memberKey);

							//add the default group as well
							rRec = new RelationshipRec();
							rRec.setParentKey(Group.getParentGroup(memberKey));
							rRec.setChildKey(memberKey);
							rRec.setRelationshipType(RelationshipRec.TYPE_GROUP_GROUP);
							addRelRec(rRec, false);
						}
						else
						{
							response.addParseMessage(XMLResponse.TYPE_WARNING,
								"Unable to determine ObjectKey", attValue);
						}
					}
					else
					{
						response.addParseMessage(XMLResponse.TYPE_WARNING,
							"Unable to determine ObjectKey", attValue);
					}
				}
			}
			else if (name.equals("REMOVEMEMBER"))
			{
				if (currentCommand == CMD_EDITGROUP)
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
							// The helper queues the removal and, for a member group, a new
							// relationship to the group root.
							addRelRec(false, memberKey);
						}
						else
						{
							response.addParseMessage(XMLResponse.TYPE_WARNING,
								"Unable to determine ObjectKey", attValue);
						}
					}
					else
					{
						response.addParseMessage(XMLResponse.TYPE_WARNING,
							"Unable to determine ObjectKey", attValue);
					}
				}
			}
			else if (name.equals("WORKPLACE"))
			{
				// Workplace query. The user is chosen in this order: UserObjectKey, Username, the
				// owner of WorkplaceKey, and finally the caller. A non-administrator may query
				// only their own workplaces. The refId in force, usually from the enclosing QUERY,
				// labels the result.
				workplaceRequest = new XMLWorkplaceRequestHelper(response);
				String attr_userObjectKey = atts.getValue("UserObjectKey");
				String attr_username = atts.getValue("Username");
				String attr_workplaceKey = atts.getValue("WorkplaceKey");
				User queryWorkplaceUser;
				long userObjectKey = -1;
				long workplaceKey = -1;
				try
				{
					// getKey() gives -1 for a missing attribute and throws for text that is
					// neither a number nor a temporary key.
					userObjectKey = getKey(attr_userObjectKey);
					workplaceKey = getKey(attr_workplaceKey);
					queryWorkplaceUser = null;

				}
				catch (NumberFormatException e)
				{
					response.addParseMessage(XMLResponse.TYPE_ERROR, "Unable parse key", null);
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
						userObjectKey = WorkplaceDbAdapter.getOwnerOfPage(workplaceKey);
						queryWorkplaceUser = UserDbAdapter.getUser(userObjectKey);
					}
					else
					{
						queryWorkplaceUser = user;
					}
					//admin only can override user's permission lock
					if (queryWorkplaceUser != null && !user.isAdmin() && user.getObjectKey() != queryWorkplaceUser.getObjectKey())
					{
						response.addParseMessage(XMLResponse.TYPE_ERROR,
										 "Permission denied", attr_workplaceKey);
						workplaceRequest = null;
						return;
					}
				}
				catch (PortalException e)
				{
					Log.log(e);
					response.addParseMessage(XMLResponse.TYPE_ERROR,
									 "Error retrieving Workplace",
									 e.getMessage());
					workplaceRequest = null;
					return;
				}

				if (queryWorkplaceUser == null)
				{
					response.addParseMessage(XMLResponse.TYPE_ERROR,
									 "Error retrieving User", null);
					workplaceRequest = null;
					return;
				}
				workplaceRequest.query(refId, queryWorkplaceUser, workplaceKey);
			}
			else if (name.equals("DELETEWORKPLACE"))
			{
				// The owner lookup runs before the -1 check, so a missing WorkplaceKey reaches the
				// database first and then fails the check below.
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
					response.addParseMessage(XMLResponse.TYPE_ERROR,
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
						response.addParseMessage(XMLResponse.TYPE_ERROR,
										 "Permission denied", attr_workplaceKey);
						workplaceRequest = null;
						return;
					}
				}
				catch (PortalException e)
				{
					Log.log(e);
					response.addParseMessage(XMLResponse.TYPE_ERROR,
									 "Error deleting workplace",
									 e.getMessage());
					workplaceRequest = null;
					return;
				}

				if (workplaceKey == -1)
				{
					response.addParseMessage(XMLResponse.TYPE_ERROR,
									 "Error deleting workplace", null);
					workplaceRequest = null;
					return;
				}
				workplaceRequest.deleteWorkplace(refId, ownerOfWorkplace, workplaceKey);
			}
			else if (name.equals("NEWWORKPLACE"))
			{
				// Creates a workplace for the chosen user; Index defaults to Integer.MAX_VALUE
				// when absent. Columns and entries that follow are added to the helper, which the
				// NEWWORKPLACE end tag saves.
				workplaceRequest = new XMLWorkplaceRequestHelper(response);
				String attr_userObjectKey = atts.getValue("UserObjectKey");
				String attr_username = atts.getValue("Username");
				String attr_title = atts.getValue("Title");
				String attr_index = atts.getValue("Index");
				refId = atts.getValue("RefId");
				User workplaceUser;
				long userObjectKey = -1;
				int index = Integer.MAX_VALUE;
				try
				{
					userObjectKey = getKey(attr_userObjectKey);

				}
				catch (NumberFormatException e)
				{
					response.addParseMessage(XMLResponse.TYPE_ERROR,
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
						response.addParseMessage(XMLResponse.TYPE_ERROR,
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
					if (workplaceUser != null && !user.isAdmin() && user.getObjectKey() != workplaceUser.getObjectKey())
					{
						response.addParseMessage(XMLResponse.TYPE_ERROR,
										 "Permission denied", null);
						workplaceRequest = null;
						return;
					}
				}
				catch (PortalException e)
				{
					Log.log(e);
					response.addParseMessage(XMLResponse.TYPE_ERROR,
									 "Error retrieving User", e.getMessage());
					workplaceRequest = null;
					return;
				}
				if (workplaceUser == null)
				{
					response.addParseMessage(XMLResponse.TYPE_ERROR,
									 "Error retrieving User", null);
					workplaceRequest = null;
					return;
				}
				long newWorkplaceKey = workplaceRequest.newWorkplace(refId, workplaceUser, attr_title, index);
				// Registers the new workplace as "W0", "W1" and so on, so later elements in the
				// request can use that key.
				addToMap(ObjectRec.TYPE_WORKPLACE, newWorkplaceKey);
			}
			else if (name.equals("NEWWORKPLACECOLUMN"))
			{
				// Width defaults to 300 and a negative width is replaced by 300; a non-numeric
				// Index or Width drops the whole workplace request, so later children are ignored
				// and the end tag saves nothing.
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
							response.addParseMessage(XMLResponse.TYPE_ERROR,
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
							if (width < 0) width = 300;
						}
						catch (NumberFormatException e)
						{
							response.addParseMessage(XMLResponse.TYPE_ERROR,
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
				// Height follows the same rules as column width; ObjectKey may be numeric, a
				// temporary key or absent (-1), and only Minimized="Yes" minimises the entry.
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
							response.addParseMessage(XMLResponse.TYPE_ERROR,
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
							if (height < 0) height = 300;
						}
						catch (NumberFormatException e)
						{
							response.addParseMessage(XMLResponse.TYPE_ERROR,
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
						response.addParseMessage(XMLResponse.TYPE_ERROR,
										 "Unable parse key", null);
						workplaceRequest = null;
						return;
					}
					boolean isMinimized = "Yes".equals(atts.getValue("Minimized"));
					workplaceRequest.newEntry(objectKey, index, height, isMinimized);
				}
			}
			else if (name.equals("EDITWORKPLACE"))
			{
				// Edits an existing workplace; administrators skip the owner check, and everyone
				// else must own the workplace.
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
					response.addParseMessage(XMLResponse.TYPE_ERROR,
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
							response.addParseMessage(XMLResponse.TYPE_ERROR,
											 "Permission denied", attr_workplaceKey);
							workplaceRequest = null;
							return;
						}
					}
					catch (PortalException e)
					{
						Log.log(e);
						response.addParseMessage(XMLResponse.TYPE_ERROR,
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
				// Index is required here; a missing or non-numeric Index drops the request. Width
				// is passed on as the raw attribute string.
				if (workplaceRequest != null)
				{
					int index = -1;
					try
					{
						index = Integer.parseInt(atts.getValue("Index"));
					}
					catch (NumberFormatException e)
					{
						response.addParseMessage(XMLResponse.TYPE_ERROR,
										 "Unable parse index", null);
						workplaceRequest = null;
						return;
					}
					workplaceRequest.editColumn(index, atts.getValue("Width"));
				}
			}
			else if (name.equals("EDITWORKPLACEENTRY"))
			{
				// Index is required; ObjectKey is optional and stays -1 when absent. Height and
				// Minimized are passed on as raw strings.
				if (workplaceRequest != null)
				{
					int index = -1;
					try
					{
						index = Integer.parseInt(atts.getValue("Index"));
					}
					catch (NumberFormatException e)
					{
						response.addParseMessage(XMLResponse.TYPE_ERROR,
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
							response.addParseMessage(XMLResponse.TYPE_ERROR,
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
				// Index is required; a parse failure drops the request and the deletion is not
				// made.
				if (workplaceRequest != null)
				{
					int index = -1;
					try
					{
						index = Integer.parseInt(atts.getValue("Index"));
					}
					catch (NumberFormatException e)
					{
						response.addParseMessage(XMLResponse.TYPE_ERROR,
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
						response.addParseMessage(XMLResponse.TYPE_ERROR,
										 "Unable parse Index", null);
						workplaceRequest = null;
						return;
					}
					workplaceRequest.deleteEntry(index);
				}
			}
			else if (name.equals("COPYWORKPLACE"))
			{
				// Administrator only. The source and target users may each be named by object key,
				// checked with getUser(), or by username, checked by getUserKey() returning -1;
				// all workplaces of the source are then copied to the target.
				refId = atts.getValue("RefId");
			    if(!user.isAdmin()) {
					response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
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
			    	response.addParseMessage(XMLResponse.TYPE_ERROR,
							"Either SourceUsername or SourceObjectKey attribute required", null);
			    	return;
			    }
			    if(attr_targetObjectKey == null && attr_targetUsername == null) {
			    	response.addParseMessage(XMLResponse.TYPE_ERROR,
							"Either TargetUsername or TargetObjectKey attribute required", null);
			    	return;
			    }
			    
			    // A non-numeric SourceObjectKey that is not a temporary key raises
			    // NumberFormatException from getKey() and is reported as a parse error.
			    try {
			    	if(attr_sourceObjectKey != null) {
			    		srcUser = getKey(attr_sourceObjectKey);
			    		tempUser = UserDbAdapter.getUser(srcUser);
						if (tempUser == null)
						{
							response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
								"Failed to get User " + attr_sourceObjectKey);
							return;
						}
			    	}
			    	else {
			    		srcUser = UserDbAdapter.getUserKey(attr_sourceUsername);
						if (srcUser == -1)
						{
							response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
								"Failed to get User " + attr_sourceUsername);
							return;
						}
			    	}
			    }
			    catch (NumberFormatException e)
			    {
					response.addParseMessage(XMLResponse.TYPE_ERROR,
							"Unable parse SourceObjectKey", null);
					return;
			    }
			    catch (PortalException e) {
					response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
							"Failed to get User " + attr_sourceUsername);
					return;
			    }
			    
			    try {
			    	if(attr_targetObjectKey != null) {
			    		destUser = getKey(attr_targetObjectKey);
			    		tempUser = UserDbAdapter.getUser(destUser);
						if (tempUser == null)
						{
							response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
								"Failed to get User " + attr_targetObjectKey);
							return;
						}
			    	}
			    	else {
			    		destUser = UserDbAdapter.getUserKey(attr_targetUsername);
						if (destUser == -1)
						{
							response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
								"Failed to get User " + attr_targetUsername);
							return;
						}
			    	}
			    }
			    catch (NumberFormatException e)
			    {
					response.addParseMessage(XMLResponse.TYPE_ERROR,
							"Unable parse TargetObjectKey", null);
					return;
			    }
			    catch (PortalException e) {
					response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
							"Failed to get User " + attr_targetUsername);
					return;
			    }
			    
				
			    // Any exception from the copy becomes a failure message carrying the exception
			    // text.
			    try {
					WorkplaceUtility.copyWorkplaces(srcUser, destUser, false);
					response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, null);
			    }
			    catch (Exception e) {
			    	response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
			    			e.getMessage());
			    }
			}
		}
		if (debug) { }
	}


    /**
     * Helper method to parse a <i>String</i> into a <i>long</i> value. The
     * value may also be the Prior Key of an ObjectRecord that is in the
     * process of being imported, in which case its new key is returned.
     *
     * @param attr <i>String</i> that may contain an Attribute value imported or derived from PriorKey.
     * @return Value Key if found, -1 otherwise.
     * @exception NumberFormatException Throws exception if value is not a number and is unknown.
     */
    private long getKey(String attr) {
        // For example, getKey("42") returns 42, getKey(null) returns -1, and getKey("W0") after
        // one NEWWORKPLACE returns that workplace's key.
        long key = -1;
        if (attr != null) {
            try {
                key = Long.parseLong(attr);
            } catch (NumberFormatException e) {
                if ((newMap != null) && (newMap.get(attr) != null)) {
                    key = ((Long) newMap.get(attr)).longValue();
                } else {
                    throw e;
                }
            }
        }
        return key;
    }


    /**
     * Add a RelationshipRec Record to the internal List of Relationships to
     * be added or removed later.
     *
     * @param relRec RelationshipRec to add.
     * @param add Indicate whether to add or delete RelationshipRec Object.
     */
    private void addRelRec(RelationshipRec relRec, boolean add) {
        // Check to see if the record is a valid reference.
        if (relRec == null) {
            // This overload only queues the given record, with no database lookup; the other
            // overload builds the record from a member key.
            return;
        }

        try {
            if (add) {
                if (addRelRecs == null) {
                    addRelRecs = new ArrayList<RelationshipRec>();
                }

                addRelRecs.add(relRec);
            } else {
                if (delRelRecs == null) {
                    delRelRecs = new ArrayList<RelationshipRec>();
                }
                delRelRecs.add(relRec);
            }
        } catch (Exception e) {
            if (add) {
                response.addParseMessage(XMLResponse.TYPE_ERROR, "Unable to add member", e.getMessage());
            } else {
                response.addParseMessage(XMLResponse.TYPE_ERROR, "Unable to remove member", e.getMessage());
            }
        }
    }


    /**
     * Looks up the member to choose the relationship type, with the group loaded for the current
     * EDITGROUP as parent. Members that are neither groups nor users are rejected with a parse
     * error. Any lookup failure is reported without queuing anything.
     */
    private void addRelRec(boolean add, long memberKey) {
        try {
            ObjectRec memberRec = ObjectRecDbAdapter.getObject(memberKey);

            RelationshipRec relRec = new RelationshipRec();
            relRec.setParentKey(obRec.getObjectKey());
            relRec.setChildKey(memberKey);

            // Validate that the object type is of a user or a group.
            if (memberRec.getObjectTypeKey() == ObjectRec.TYPE_GROUP) {
                relRec.setRelationshipType(RelationshipRec.TYPE_GROUP_GROUP);
            } else if (memberRec.getObjectTypeKey() == ObjectRec.TYPE_USER) {
                relRec.setRelationshipType(RelationshipRec.TYPE_GROUP_USER);
            } else {
                if (add) {
                    response.addParseMessage(XMLResponse.TYPE_ERROR,
                            "Unable to add member",
                            "Member added must be a queryUser or group");
                } else {
                    response.addParseMessage(XMLResponse.TYPE_ERROR,
                            "Unable to remove member",
                            "Member added must be a queryUser or group");
                }
                return;
            }

            if (add) {
                if (addRelRecs == null) {
                    addRelRecs = new ArrayList<RelationshipRec>();
                }

                addRelRecs.add(relRec);
            } else {
                if (delRelRecs == null) {
                    delRelRecs = new ArrayList<RelationshipRec>();
                }
                delRelRecs.add(relRec);

                // A removed user stays related to the group with key 0.
                if (memberRec.getObjectTypeKey() == ObjectRec.TYPE_GROUP) {
                    // This addition is queued during a removal and is saved by the end tag after
                    // all queued deletions.
                    RelationshipRec newRelRec = new RelationshipRec();
                    newRelRec.setParentKey(ObjectRec.GROUP_ROOT_KEY);
                    newRelRec.setChildKey(memberKey);
                    newRelRec.setRelationshipType(RelationshipRec.TYPE_GROUP_GROUP);
                    if (addRelRecs == null) {
                        addRelRecs = new ArrayList<RelationshipRec>();
                    }
                    addRelRecs.add(newRelRec);
                }
            }
        } catch (PortalException e) {
            if (add) {
                response.addParseMessage(XMLResponse.TYPE_ERROR, "Unable to add member", e.getMessage());
            } else {
                response.addParseMessage(XMLResponse.TYPE_ERROR, "Unable to remove member", e.getMessage());
            }
        } catch (Exception e) {
            if (add) {
                response.addParseMessage(XMLResponse.TYPE_ERROR, "Unable to add member", e.getMessage());
            } else {
                response.addParseMessage(XMLResponse.TYPE_ERROR, "Unable to remove member", e.getMessage());
            }
        }
    }


    /**
     * Retrieve relative Object (User) attributes and add to the query result
     * for the XMLResponse.
     *
     * @param attrs AttributeList
     */
    public void queryUser(AttributeList attrs) {

        // Adds one result for one FIELD. Password is reported only while
        // GlobalData.SHOW_PASSWORDS_IN_API is set; when it is off, a Password field reaches the
        // final branch and is reported as unknown.
        try {
            attValue = attrs.getValue("Name");

            UserRec userRec = queryUser.getUserRec();
            obRec = queryUser.getObjectRec();

            if (attValue.equals("ObjectKey")) {
                response.addQueryResult(refId, attValue, String.valueOf(queryUser.getObjectKey()));
            } else if (attValue.equals("Username")) {
                response.addQueryResult(refId, attValue, queryUser.getObjectName());
            } else if (GlobalData.SHOW_PASSWORDS_IN_API && attValue.equals("Password")) {
                response.addQueryResult(refId, attValue, encode(queryUser.getObjectRec().getPassword()));
            } else if (attValue.equals("FirstName")) {
                response.addQueryResult(refId, attValue, userRec.getFirstName());
            } else if (attValue.equals("LastName")) {
                response.addQueryResult(refId, attValue, userRec.getLastName());
            } else if (attValue.equals("Email")) {
                response.addQueryResult(refId, attValue, userRec.getEmail());
            } else if (attValue.equals("Address1")) {
                response.addQueryResult(refId, attValue, userRec.getAddress1());
            } else if (attValue.equals("Address2")) {
                response.addQueryResult(refId, attValue, userRec.getAddress2());
            } else if (attValue.equals("City")) {
                response.addQueryResult(refId, attValue, userRec.getCity());
            } else if (attValue.equals("State")) {
                response.addQueryResult(refId, attValue, userRec.getState());
            } else if (attValue.equals("Country")) {
                response.addQueryResult(refId, attValue, userRec.getCountry());
            } else if (attValue.equals("Zip")) {
                response.addQueryResult(refId, attValue, userRec.getZip());
            } else if (attValue.equals("HomePhone")) {
                response.addQueryResult(refId, attValue, userRec.getHomePhone());
            } else if (attValue.equals("Company")) {
                response.addQueryResult(refId, attValue, userRec.getCompany());
            } else if (attValue.equals("Title")) {
                response.addQueryResult(refId, attValue, userRec.getTitle());
            } else if (attValue.equals("BusPhone") || attValue.equals("BusinessPhone")) {
                response.addQueryResult(refId, attValue, userRec.getBusinessPhone());
            } else if (attValue.equals("Fax")) {
                response.addQueryResult(refId, attValue, userRec.getFax());
            } else if (attValue.equals("Department")) {
                response.addQueryResult(refId, attValue, userRec.getDepartment());
            } else if (attValue.equals("Pager")) {
                response.addQueryResult(refId, attValue, userRec.getPager());
            } else if (attValue.equals("CellPhone")) {
                response.addQueryResult(refId, attValue, userRec.getCellPhone());
            } else if (attValue.equals("TemplateKey")) {
                response.addQueryResult(refId, attValue, String.valueOf(userRec.getTemplateKey()));
            } else if (attValue.equals("HomeFolderKey")) {
                response.addQueryResult(refId, attValue, String.valueOf(userRec.getHomeFolderKey()));
            } else if (attValue.equals("TemplatePointer")) {
                response.addQueryResult(refId, attValue, String.valueOf(userRec.getTemplatePtr()));
            } else if (attValue.equals("KnowledgePermission")) {
                response.addQueryResult(refId, attValue, String.valueOf(queryUser.isLibraryGranted()));
            } else if (attValue.equals("GuestMode")) {
                response.addQueryResult(refId, attValue, String.valueOf(queryUser.isGuest()));
            } else if (attValue.equals("AccountDisabled")) {
                response.addQueryResult(refId, attValue, String.valueOf(queryUser.isPasswordDisabled()));
            } else if (attValue.equals("Description")) {
                response.addQueryResult(refId, attValue, queryUser.getObjectRec().getDescription());
            } else if (attValue.equals("DefaultGroup")) {
                response.addQueryResult(refId, "DefaultGroup", String.valueOf(userRec.getDefaultGroup()));
            } /*
             * Look up a named attribute of the user; the name follows the
             * "Attribute:" prefix.
             */ else if (attValue.startsWith("Attribute:")) {
                // Drops the "Attribute:" prefix: "Attribute".length() + 1 is 10, so
                // "Attribute:Color" yields "Color".
                String name = attValue.substring("Attribute".length() + 1,
                        attValue.length());

                String attr = getNamedPreference(queryUser.getObjectKey(), name);
                if (attr != null) {
                    response.addQueryResult(refId, attValue, attr);
                } else {
                    response.addQueryResult(refId, attValue, "Attribute not found.");
                }
                /* List all groups of the user with their roles */
            } else if (attValue.equals("Groups")) {
                // Sorts the user's group relationships by name and writes two results per group:
                // Groups:<name> with the group key and Roles:<name> with the relationship's sort
                // order.
                List groupList = queryUser.getGroups();
                Collections.sort(groupList, new NameComparator());
                Iterator i = groupList.iterator();
                while (i.hasNext()) {
                    RelationshipRec relRec = (RelationshipRec) i.next();
                    response.addQueryResult(refId, attValue + ":" + relRec.getName(), String.valueOf(relRec.getParentKey()));
                    response.addQueryResult(refId, "Roles:" + relRec.getName(), String.valueOf(relRec.getSortOrder()));
                }
                return;
            } else if (attValue.equals("_ListAll")) {
                User[] users = UserDbAdapter.getUsers(user);
                if (users != null) {
                    Arrays.sort(users, new NameComparator());
                    for (int i = 0; i < users.length; i++) {
                        response.addQueryResult(refId, users[i].getObjectName(), String.valueOf(users[i].getObjectKey()));
                    }
                    return;
                }
            } else {
                response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "Field Unknown: " + attValue);
            }
        } catch (Exception e) {
            Log.log(e);
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, e.getMessage());
        }

    }


    /**
     * Retrieve preferences of object specified by key
     */
    private Preferences[] getPreferences(long objectKey) {
        // Returns null when loading fails; the exception is only logged.
        Preferences[] preferences = null;
        try {
            ObjectPreferences opref =
                    PreferencesRecDbAdapter.loadObjectPreferences(objectKey, null);
            preferences = opref.get();
        } catch (Exception e) {
            Log.log(e);
        }
        return preferences;
    }


    /**
     * Helper method to retrieve a single preference value from a specific object
     */
    private String getNamedPreference(long objectKey, String prefName) {
        // Loads only the named preference of the object and returns its value as a String.
        Preferences[] preferences = null;
        try {
            ObjectPreferences opref =
                    PreferencesRecDbAdapter.loadObjectPreferences(objectKey, prefName);
            preferences = opref.get();
        } catch (Exception e) {
            Log.log(e);
        }
        return (String) preferences[0].get(prefName);
    }


    /**
     * Add all fields, groups and attributes of the queried user to the query result.
     */
    public void queryAllUser() {
        // Reports every user field in a fixed order, followed by group memberships and then every
        // stored preference as "Attribute:<name>". Passwords appear only with
        // SHOW_PASSWORDS_IN_API, and the session password only when a session exists.
        UserRec userRec = queryUser.getUserRec();
        obRec = queryUser.getObjectRec();
        response.addQueryResult(refId, "ObjectKey", String.valueOf(queryUser.getObjectKey()));
        response.addQueryResult(refId, "Username", queryUser.getObjectName());
        if (GlobalData.SHOW_PASSWORDS_IN_API) {
            response.addQueryResult(refId, "Password", encode(queryUser.getObjectRec().getPassword()));
        }
        // Only return the session password if a session is set and the API
        // is allowed to show passwords in the output.
        if (GlobalData.SHOW_PASSWORDS_IN_API && userSession != null) {
            response.addQueryResult(refId, "SessionPassword", encode(userSession.getSessionPassword()));
        }
        response.addQueryResult(refId, "FirstName", userRec.getFirstName());
        response.addQueryResult(refId, "LastName", userRec.getLastName());
        response.addQueryResult(refId, "Email", userRec.getEmail());
        response.addQueryResult(refId, "Address1", userRec.getAddress1());
        response.addQueryResult(refId, "Address2", userRec.getAddress2());
        response.addQueryResult(refId, "City", userRec.getCity());
        response.addQueryResult(refId, "State", userRec.getState());
        response.addQueryResult(refId, "Country", userRec.getCountry());
        response.addQueryResult(refId, "Zip", userRec.getZip());
        response.addQueryResult(refId, "HomePhone", userRec.getHomePhone());
        response.addQueryResult(refId, "Company", userRec.getCompany());
        response.addQueryResult(refId, "Title", userRec.getTitle());
        response.addQueryResult(refId, "BusPhone", userRec.getBusinessPhone());
        response.addQueryResult(refId, "Fax", userRec.getFax());
        response.addQueryResult(refId, "Department", userRec.getDepartment());
        response.addQueryResult(refId, "Pager", userRec.getPager());
        response.addQueryResult(refId, "CellPhone", userRec.getCellPhone());
        response.addQueryResult(refId, "DefaultGroup", String.valueOf(userRec.getDefaultGroup()));
        response.addQueryResult(refId, "TemplatePointer", String.valueOf(userRec.getTemplatePtr()));
        response.addQueryResult(refId, "TemplateKey", String.valueOf(userRec.getTemplateKey()));
        response.addQueryResult(refId, "HomeFolderKey", String.valueOf(userRec.getHomeFolderKey()));
        response.addQueryResult(refId, "KnowledgePermission", String.valueOf(queryUser.isLibraryGranted()));
        response.addQueryResult(refId, "GuestMode", String.valueOf(queryUser.isGuest()));
        response.addQueryResult(refId, "AccountDisabled", String.valueOf(queryUser.isPasswordDisabled()));
        response.addQueryResult(refId, "Description", queryUser.getObjectRec().getDescription());

        List groupList = queryUser.getGroups();
        Collections.sort(groupList, new NameComparator());
        Iterator i = groupList.iterator();
        while (i.hasNext()) {
            RelationshipRec relRec = (RelationshipRec) i.next();
            response.addQueryResult(refId, "Groups:" + relRec.getName(), String.valueOf(relRec.getParentKey()));
            response.addQueryResult(refId, "Roles:" + relRec.getName(), String.valueOf(relRec.getSortOrder()));
        }

        // List all users attributes.
        long userKey = queryUser.getObjectKey();
        Preferences[] prefArray = getPreferences(userKey);
        for (int b = 0; b < prefArray.length; b++) {
            String[] prefNames = prefArray[b].getNames();
            for (int a = 0; a < prefNames.length; a++) {
                response.addQueryResult(refId, "Attribute:" + prefNames[a], (String) prefArray[b].get(prefNames[a]));
            }
        }
    }


    /**
     * Retrieve relative Group attributes and add to the query result for the
     * XMLResponse.
     *
     * @param attrs AttributeList <i>SAX</i> interface.
     */
    public void queryGroup(AttributeList attrs) {

        // Adds one result per FIELD for the queried group; obRec is pointed at the group so later
        // elements such as PERMISSIONS act on it.
        if (group != null) {
            obRec = group.getObjectRec();
        }

        attValue = attrs.getValue("Name");
        try {
            if (attValue.equals("ObjectKey")) {
                response.addQueryResult(refId, attValue, String.valueOf(group.getObjectKey()));
            } else if (attValue.equals("Groupname")) {
                response.addQueryResult(refId, attValue, group.getObjectName());
            } else if (attValue.equals("TemplateKey")) {
                response.addQueryResult(refId, attValue, String.valueOf(group.getTemplateKey()));
            } else if (attValue.equals("Members")) {
                // Members are read with getMyMembers() by key and reported as Members:<name> with
                // the member's key, sorted by name.
                List members = GroupDbAdapter.getMyMembers(group.getObjectKey());
                Collections.sort(members, new NameComparator());
                Iterator i = members.iterator();
                while (i.hasNext()) {
                    RelationshipRec relRec = (RelationshipRec) i.next();
                    response.addQueryResult(refId, "Members:" + relRec.getName(), String.valueOf(relRec.getChildKey()));
                }
                return;
            } else if (attValue.equals("_ListAll")) {
                // Lists the groups returned for the caller, sorted by name, leaving out the group
                // root.
                Group[] items = GroupDbAdapter.getGroups(user);
                if (items != null) {
                    Arrays.sort(items, new NameComparator());
                    for (int i = 0; i < items.length; i++) {
                        if (items[i].getObjectKey() != ObjectRec.GROUP_ROOT_KEY) {
                            response.addQueryResult(refId, items[i].getObjectName(), String.valueOf(items[i].getObjectKey()));
                        }
                    }
                    return;
                }
            } else if (attValue.startsWith("Attribute:")) {
                String name = attValue.substring("Attribute".length() + 1,
                        attValue.length());

                String attr = getNamedPreference(group.getObjectKey(), name);
                if (attr != null) {
                    response.addQueryResult(refId, attValue, attr);
                } else {
                    response.addQueryResult(refId, attValue, "Attribute not found.");
                }
            } else {
                response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "Field Unknown: " + attValue);
            }
        } catch (Exception e) {
            Log.log(e);
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, e.getMessage());
        }
    }


    /**
     * Add all fields, members and attributes of the queried Group to the query result.
     */
    public void queryAllGroup() {

        // Reports key, name and template key, then every member and every stored preference; a
        // PortalException becomes a failure message after whatever was already added.
        obRec = group.getObjectRec();
        response.addQueryResult(refId, "ObjectKey", String.valueOf(group.getObjectKey()));
        response.addQueryResult(refId, "Groupname", group.getObjectName());
        response.addQueryResult(refId, "TemplateKey", String.valueOf(group.getTemplateKey()));

        try {
            List members = GroupDbAdapter.getMembers(group);
            Collections.sort(members, new NameComparator());
            Iterator i = members.iterator();
            while (i.hasNext()) {
                RelationshipRec relRec = (RelationshipRec) i.next();
                response.addQueryResult(refId, "Members:" + relRec.getName(), String.valueOf(relRec.getChildKey()));
            }

            // List all group's attributes.
            long groupKey = group.getObjectKey();
            Preferences[] prefArray = getPreferences(groupKey);
            for (int b = 0; b < prefArray.length; b++) {
                String[] prefNames = prefArray[b].getNames();
                for (int a = 0; a < prefNames.length; a++) {
                    response.addQueryResult(refId, "Attribute:" + prefNames[a], (String) prefArray[b].get(prefNames[a]));
                }
            }

        } catch (PortalException e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, e.getMessage());
            Log.log(e);
        }
    }


    /**
     * process a library query
     *
     * @param attrs list of passed in parameters
     */
    public void queryLibrary(AttributeList attrs) {
        // Checks the object's password before every field. The stored password is trimmed and the
        // supplied one is not, and MessageDigest.isEqual compares their UTF-8 bytes exactly: with
        // a stored "abc " a supplied "abc" matches, while a supplied "abc " does not.
        try {
            DocumentRec docRec = doc.getDocumentRec();
            obRec = doc.getObjectRec();

            String obPassword = obRec.getPassword();
            if (obPassword != null) {
                obPassword = obPassword.trim();
                if (obPassword.length() > 0) {
                    if (password == null) {
                        response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "A password must be provided to read this library object");
                        return;
                    }

                    if (!MessageDigest.isEqual(password.getBytes("UTF-8"), obPassword.getBytes("UTF-8"))) {
                        response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "A password provided is incorrect to read this library object");
                        return;
                    }

                }
            }

            // Each field name adds one result; names not listed produce a warning rather than a
            // failure.
            attValue = attrs.getValue("Name");
            if (attValue.equals("Locale")) {
                response.addQueryResult(refId, attValue, docRec.getLocale());
            } else if (attValue.equals("Filename")) {
                response.addQueryResult(refId, attValue, docRec.getFileName());
            } else if (attValue.equals("ParentFolder")) {
                response.addQueryResult(refId, attValue, String.valueOf(docRec.getLocation()));
            } else if (attValue.equals("MimeType")) {
                response.addQueryResult(refId, attValue, docRec.getMimeType());
            } else if (attValue.equals("AbsoluteFile")) {
                if (obRec.getObjectTypeKey() != ObjectRec.TYPE_DOCUMENT) {
                    response.addQueryResult(refId, attValue, Mount.getMount(docRec.getMountPointer()) + doc.getObjectKey());
                } else {
                    response.addQueryResult(refId, attValue, Mount.getMount(docRec.getMountPointer()) + doc.getObjectKey());
                }
            } else if (attValue.equals("Version")) {
                String version = "0";
                response.addQueryResult(refId, attValue, version);
            } else if (attValue.equals("Headline")) {
                response.addQueryResult(refId, attValue, docRec.getHeadline());
            } else if (attValue.equals("ExpireDate")) {
                // Expiry is stored in minutes since the epoch, hence the factor of 60000 to
                // milliseconds; a stored 1440 is reported as one day after the epoch. A negative
                // value is reported as "-1".
                response.addQueryResult(refId, attValue, (docRec.getExpires() > -1)
                        ? new java.util.Date(docRec.getExpires() * 60000).toString() : "-1");
            } else if (attValue.equals("DocSize")) {
                response.addQueryResult(refId, attValue, String.valueOf(docRec.getDocSize()));
            } else if (attValue.equals("HostServer")) {
                Server server = ProxyCommand.getServer(docRec.getServerKey());
                response.addQueryResult(refId, attValue, server.getServerRec().getName());
            } else if (attValue.equals("Proxy")) {
                response.addQueryResult(refId, attValue, (docRec.getProxy() == 1) ? "Yes" : "No");
            } else if (attValue.equals("Target")) {
                response.addQueryResult(refId, attValue, docRec.getTarget());
            } else if (attValue.equals("Shortcut")) {
                response.addQueryResult(refId, attValue, String.valueOf(docRec.getShortcut()));
            } else if (attValue.startsWith("Attribute:")) {
                //lookup the preference and return it (possibly)
                String name = attValue.substring("Attribute".length() + 1, attValue.length());
                String attr = getNamedPreference(docRec.getObjectKey(), name);
                if (attr != null) {
                    response.addQueryResult(refId, attValue, attr);
                } else {
                    response.addQueryResult(refId, attValue, "Attribute not found.");
                }
            } else if (attValue.equals("ObjectKey")) {
                response.addQueryResult(refId, attValue, String.valueOf(doc.getObjectKey()));
            } else if (attValue.equals("Title")) {
                response.addQueryResult(refId, attValue, doc.getObjectName());
            } else if (attValue.equals("ObjectType")) {
                // object type keys 3 and 11 are reported as documents
                response.addQueryResult(refId, attValue, (obRec.getObjectTypeKey() == ObjectRec.TYPE_DOCUMENT || obRec.getObjectTypeKey() == ObjectRec.TYPE_DISCUSSION) ? "Document" : "Folder");
            } else if (attValue.equals("OwnerId")) {
                response.addQueryResult(refId, attValue, String.valueOf(obRec.getOwnerKey()));
            } else if (attValue.equals("GroupOwner")) {
                long[] groups = doc.getGroupAssignments().getRelationshipKeys();
                // The group owner reported is the first group assignment.
                response.addQueryResult(refId, attValue, String.valueOf(groups[0]));
            } else if (attValue.equals("Groups")) {
                long[] groups = doc.getGroupAssignments().getRelationshipKeys();
                response.addQueryResult(refId, attValue, groupList(groups));
            } else if (attValue.equals("Creator")) {
                response.addQueryResult(refId, attValue, String.valueOf(obRec.getCreator()));
            } else if (attValue.equals("CreateDate")) {
                // Creation and modification times are stored in seconds, hence the factor of 1000.
                response.addQueryResult(refId, attValue, (obRec.getCreateDate() > -1) ? new java.util.Date(obRec.getCreateDate() * 1000).toString() : "-1");
            } else if (attValue.equals("LastModifiedBy")) {
                response.addQueryResult(refId, attValue, String.valueOf(obRec.getLastModifiedBy()));
            } else if (attValue.equals("Description")) {
                response.addQueryResult(refId, attValue, String.valueOf(obRec.getDescription()));
            } else if (attValue.equals("LastModifiedDateTime")) {
                response.addQueryResult(refId, attValue, (obRec.getLastModifiedDateTime() > -1) ? new java.util.Date(obRec.getLastModifiedDateTime() * 1000).toString() : "-1");
            } else if (attValue.equals("Password")) {
                response.addQueryResult(refId, attValue, encode(obRec.getPassword()));
            } else if (attValue.equals("Permissions")) {
                response.addQueryResult(refId, attValue, String.valueOf(obRec.getPermissions()));
            } else if (attValue.equals("_ListAll")) {
                // Lists the children of the queried object that the caller may read. Each is
                // wrapped in its own object element inside one object list, and the local obRec
                // hides the field for this loop.
                Document[] docs = DocumentDbAdapter.getChildDocuments(doc.getObjectKey());
                Document currentDoc = null;
                ObjectRec obRec = null;
                DocumentRec docRec2 = null;

                response.addObjectList(refId);
                for (int i = 0; i < docs.length; i++) {
                    currentDoc = docs[i];
                    long[] groups = currentDoc.getGroupAssignments().getRelationshipKeys();
                    obRec = currentDoc.getObjectRec();
                    if (user.canRead(currentDoc)) {
                        docRec2 = currentDoc.getDocumentRec();
                        response.addObject(currentDoc.getObjectKey());
                        Server server;
                        // full details only for objects with a set but blank password; the rest get a short listing
                        if (obRec.getPassword() != null && obRec.getPassword().trim().length() <= 0) {
                            response.addParam("Locale", docRec2.getLocale());
                            response.addParam("Filename", docRec2.getFileName());
                            response.addParam("ParentFolder", String.valueOf(docRec2.getLocation()));
                            response.addParam("MimeType", docRec2.getMimeType());
                            response.addParam("AbsoluteFile", Mount.getMount(docRec2.getMountPointer()) + docRec2.getObjectKey());
                            String version = "0";
                            response.addParam("Version", version);
                            response.addParam("Headline", docRec2.getHeadline());
                            response.addParam("ExpireDate", (docRec2.getExpires() > -1) ? new java.util.Date(docRec2.getExpires() * 60000).toString() : "-1");
                            response.addParam("DocSize", String.valueOf(docRec2.getDocSize()));
                            server = ProxyCommand.getServer(docRec2.getServerKey());
                            response.addParam("HostServer", server.getServerRec().getName());
                            response.addParam("Proxy", (docRec2.getProxy() == 1) ? "Yes" : "No");
                            response.addParam("Target", docRec2.getTarget());
                            response.addParam("Shortcut", String.valueOf(docRec2.getShortcut()));
                            long objectKey = obRec.getObjectKey();
                            Preferences[] prefArray = getPreferences(objectKey);
                            //add in any preferences found
                            for (int b = 0; b < prefArray.length; b++) {
                                String[] prefNames = prefArray[b].getNames();
                                for (int a = 0; a < prefNames.length; a++) {
                                    response.addParam("Attribute:" + prefNames[a], (String) prefArray[b].get(prefNames[a]));
                                }
                            }
                            appendObjectRec(obRec, (obRec.getObjectTypeKey() == ObjectRec.TYPE_DOCUMENT || obRec.getObjectTypeKey() == ObjectRec.TYPE_DISCUSSION) ? "Document" : "Folder", currentDoc);
                        } else {
                            // Short listing: permissions, owners, groups, title, type, headline,
                            // file name, host server and shortcut.
                            response.
                                    addParam("Permissions", String.valueOf(obRec.getPermissions())).
                                    addParam("OwnerId", String.valueOf(obRec.getOwnerKey())).
                                    addParam("GroupOwner", String.valueOf(groups[0])).
                                    addParam("Groups", groupList(groups)).
                                    addParam("Title", obRec.getObjectName()).
                                    addParam("ObjectType", (obRec.getObjectTypeKey() == ObjectRec.TYPE_DOCUMENT || obRec.getObjectTypeKey() == ObjectRec.TYPE_DISCUSSION) ? "Document" : "Folder").
                                    addParam("Headline", docRec2.getHeadline()).
                                    addParam("Filename", docRec2.getFileName());
                            server = ProxyCommand.getServer(docRec2.getServerKey());
                            response.
                                    addParam("HostServer", server.getServerRec().getName()).
                                    addParam("Shortcut", String.valueOf(docRec2.getShortcut()));
                        }
                        response.closeObject();
                    }
                }
                response.closeObjectList();
            } else {
                response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "Field Unknown: " + attValue);
            }
        } catch (Exception e) {
            Log.log(e);
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, e.getMessage());
        }
    }


    /**
     * process all library query
     */
    public void queryAllLibrary() {
        // Reports every document field after the same password check as queryLibrary(). If
        // ATTRIBUTE Add elements were given, only those preferences are reported and params is
        // cleared, so checkParams() does not store them later; otherwise every stored preference
        // is reported.
        try {
            DocumentRec docRec = doc.getDocumentRec();
            obRec = doc.getObjectRec();

            String obPassword = obRec.getPassword();
            if (obPassword != null) {
                obPassword = obPassword.trim();
                if (obPassword.length() > 0) {
                    if (password == null) {
                        response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "A password must be provided to read this library object");
                        return;
                    }

                    if (!MessageDigest.isEqual(password.getBytes("UTF-8"), obPassword.getBytes("UTF-8"))) {
                        response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "A password provided is incorrect to read this library object");
                        return;
                    }

                }
            }

            response.addQueryResult(refId, "Locale", docRec.getLocale());
            response.addQueryResult(refId, "Filename", docRec.getFileName());
            response.addQueryResult(refId, "ParentFolder", String.valueOf(docRec.getLocation()));
            response.addQueryResult(refId, "MimeType", docRec.getMimeType());
            response.addQueryResult(refId, "AbsoluteFile", Mount.getMount(docRec.getMountPointer()) + doc.getObjectKey());
            String version = "0";
            response.addQueryResult(refId, "Version", version);
            response.addQueryResult(refId, "Headline", docRec.getHeadline());
            response.addQueryResult(refId, "ExpireDate", (docRec.getExpires() > -1) ? new java.util.Date(docRec.getExpires() * 60000).toString() : "-1");
            response.addQueryResult(refId, "DocSize", String.valueOf(docRec.getDocSize()));
            Server server = ProxyCommand.getServer(docRec.getServerKey());
            response.addQueryResult(refId, "HostServer", server.getServerRec().getName());
            response.addQueryResult(refId, "Proxy", (docRec.getProxy() == 1) ? "Yes" : "No");
            response.addQueryResult(refId, "Target", docRec.getTarget());
            response.addQueryResult(refId, "Shortcut", String.valueOf(docRec.getShortcut()));

            //see if they wanted any specific preferences if so return them
            if (params != null && params.size() > 0) {
                Set keys = params.keySet();
                String name, value;
                Iterator i = keys.iterator();
                while (i.hasNext()) {
                    //add in a matching parameter
                    name = (String) i.next();
                    value = getNamedPreference(obRec.getObjectKey(), name);
                    if (value != null) {
                        response.addQueryResult(refId, "Attribute:" + name, value);
                    } else {
                        response.addQueryResult(refId, "Attribute:" + name, "Attribute not found.");
                    }
                }
                //clear
                params.clear();
            } else {
                //return all preferences as parameters
                long objectKey = obRec.getObjectKey();
                Preferences[] prefArray = getPreferences(objectKey);
                //add in any preferences found
                for (int b = 0; b < prefArray.length; b++) {
                    String[] prefNames = prefArray[b].getNames();
                    for (int a = 0; a < prefNames.length; a++) {
                        response.addQueryResult(refId, "Attribute:" + prefNames[a], (String) prefArray[b].get(prefNames[a]));
                    }
                }
            }
            appendObjectRec(obRec, (obRec.getObjectTypeKey() == ObjectRec.TYPE_DOCUMENT) ? "Document" : "Folder", doc);
        } catch (Exception e) {
            Log.log(e);
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, e.getMessage());
        }
    }


    /**
     * process a channel query
     */
    public void queryChannel(AttributeList attrs) {
        // Adds one result per FIELD for the queried channel. _ListAll lists the readable children,
        // labelled Channel, Folder or Document by getObjectType().
        try {
            DocumentRec docRec = doc.getDocumentRec();
            obRec = doc.getObjectRec();

            attValue = attrs.getValue("Name");
            if (attValue.equals("MimeType")) {
                response.addQueryResult(refId, attValue, docRec.getMimeType());
            } else if (attValue.equals("ObjectKey")) {
                response.addQueryResult(refId, attValue, String.valueOf(doc.getObjectKey()));
            } else if (attValue.equals("Title")) {
                response.addQueryResult(refId, attValue, doc.getObjectName());
            } else if (attValue.equals("ObjectType")) {
                response.addQueryResult(refId, attValue, "Channel");
            } else if (attValue.equals("OwnerId")) {
                response.addQueryResult(refId, attValue, String.valueOf(obRec.getOwnerKey()));
            } else if (attValue.equals("GroupOwner")) {
                long[] groups = doc.getGroupAssignments().getRelationshipKeys();
                response.addQueryResult(refId, attValue, String.valueOf(groups[0]));
            } else if (attValue.equals("Groups")) {
                long[] groups = doc.getGroupAssignments().getRelationshipKeys();
                response.addQueryResult(refId, attValue, groupList(groups));
            } else if (attValue.equals("Description")) {
                response.addQueryResult(refId, attValue, String.valueOf(obRec.getDescription()));
            } else if (attValue.equals("Permissions")) {
                response.addQueryResult(refId, attValue, String.valueOf(obRec.getPermissions()));
            } else if (attValue.equals("Parent")) {
                response.addQueryResult(refId, attValue, String.valueOf(docRec.getLocation()));
            } else if (attValue.equals("_ListAll")) {
                Document[] docs = DocumentDbAdapter.getChildDocuments(doc.getObjectKey());
                Document currentDoc = null;
                ObjectRec obRec = null;
                DocumentRec docRec2 = null;

                response.addObjectList(refId);
                for (int i = 0; i < docs.length; i++) {
                    currentDoc = docs[i];
                    long[] groups = currentDoc.getGroupAssignments().getRelationshipKeys();
                    obRec = currentDoc.getObjectRec();
                    if (user.canRead(currentDoc)) {
                        docRec2 = currentDoc.getDocumentRec();
                        response.addObject(currentDoc.getObjectKey());
                        response.
                                addParam("OwnerId", String.valueOf(obRec.getOwnerKey())).
                                addParam("GroupOwner", String.valueOf(groups[0])).
                                addParam("Groups", groupList(groups)).
                                addParam("Title", obRec.getObjectName()).
                                addParam("ObjectType", getObjectType(currentDoc)).
                                addParam("Description", obRec.getDescription()).
                                addParam("MimeType", docRec2.getMimeType()).
                                addParam("ObjectKey", String.valueOf(currentDoc.getObjectKey())).
                                addParam("Parent", String.valueOf(docRec2.getLocation()));
                        response.closeObject();
                    }
                }
                response.closeObjectList();
            } else {
                response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "Field Unknown: " + attValue);
            }
        } catch (Exception e) {
            Log.log(e);
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, e.getMessage());
        }
    }


    /**
     * process all channel query
     */
    public void queryAllChannel() {
        // Reports the MIME type, the object record fields used for channels, and the parent
        // location.
        try {
            DocumentRec docRec = doc.getDocumentRec();
            obRec = doc.getObjectRec();

            response.addQueryResult(refId, "MimeType", docRec.getMimeType());
            appendObjectRec(obRec, "Channel", doc);
            response.addQueryResult(refId, "Parent", String.valueOf(docRec.getLocation()));
        } catch (Exception e) {
            Log.log(e);
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, e.getMessage());
        }
    }


    /**
     * process an instant messenger query
     */
    public void queryMessenger(AttributeList attrs) {
        // Answers every messenger field with a success message stating that messengers are not
        // available, and reports no data.
        response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, "Messengers unavailable via XML API");
    }


    /**
     * process all messenger query
     */
    public void queryAllMessenger() {
        response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, "Messengers unavailable via XML API");
    }


    /**
     * append all the object record data to the response
     * @param obRec object record to append
     * @param objectType type name reported for the object
     * @param doc document whose group assignments are listed
     */
    private void appendObjectRec(ObjectRec obRec, String objectType, Document doc) {
        // For documents, folders and channels the group owner is the first group assignment, with
        // -1 when there are none; other types use the record's group owner. Channels omit creator,
        // dates, password and permissions.
        response.addQueryResult(refId, "ObjectKey", String.valueOf(obRec.getObjectKey()));
        response.addQueryResult(refId, "Title", obRec.getObjectName());
        response.addQueryResult(refId, "ObjectType", objectType);
        response.addQueryResult(refId, "OwnerId", String.valueOf(obRec.getOwnerKey()));
        if (objectType.equals("Document") || objectType.equals("Folder") || objectType.equals("Channel")) {
            long[] groups = doc.getGroupAssignments().getRelationshipKeys();

            if (groups == null || groups.length == 0) {
                groups = new long[]{-1};
            }

            response.addQueryResult(refId, "GroupOwner", String.valueOf(groups[0]));
            response.addQueryResult(refId, "Groups", groupList(groups));
        } else {
            response.addQueryResult(refId, "GroupOwner", String.valueOf(obRec.getGroupOwner()));
        }
        if (objectType.equals("Messenger")) {
            response.addQueryResult(refId, "EmailMessage", String.valueOf(obRec.getDescription()));
        } else {
            response.addQueryResult(refId, "Description", String.valueOf(obRec.getDescription()));
        }
        if (!objectType.equals("Channel")) {
            response.addQueryResult(refId, "Creator", String.valueOf(obRec.getCreator()));
            response.addQueryResult(refId, "CreateDate", (obRec.getCreateDate() > -1) ? new java.util.Date(obRec.getCreateDate() * 1000).toString() : "-1");
            response.addQueryResult(refId, "LastModifiedBy", String.valueOf(obRec.getLastModifiedBy()));
            response.addQueryResult(refId, "LastModifiedDateTime", (obRec.getLastModifiedDateTime() > -1) ? new java.util.Date(obRec.getLastModifiedDateTime() * 1000).toString() : "-1");
            response.addQueryResult(refId, "Password", encode(obRec.getPassword()));
            response.addQueryResult(refId, "Permissions", String.valueOf(obRec.getPermissions()));
        }
    }


    /**
     * Returns null when the request had no ATTACHMENT elements.
     */
    public LinkedList getAttachments() {
        return attachments;
    }


    /**
     * Finishes the element that started the current command or query. File, folder and channel
     * ends apply the size limit, save the document, place any upload, store preferences and reset
     * state. User and group ends save their object and memberships. Query object ends produce the
     * full listing when no FIELD was given. SERVEFILE streams the file, and workplace ends save
     * the helper.
     */
    public void endElement(String name)
            throws SAXException {
        if (debug) {
        }

        if (debug) {
            systemerr.println("/" + name);
        }

        if (name.equals("NEWFOLDER") || name.equals("EDITFOLDER")
                || name.equals("NEWFILE") || name.equals("EDITFILE")
                || name.equals("NEWCHANNEL")
                || name.equals("EDITCHANNEL")) {
            // A command that failed its checks is skipped here, and clean() is not called, so its
            // state stays until the next command replaces it.
            if (!validated) {
                return;
            }

            // The folder size limit applies only when a file was uploaded and
            // user.folder.size.limit is non-blank; an existing file's current size is passed as
            // the old size, and a new document passes 0.
            String sizelimit = Local.getInstance().get("user.folder.size.limit");

            if ((upFile != null) && (sizelimit != null)
                    && (sizelimit.trim().length() != 0)) {
                String dir = Mount.getMount(doc.getDocumentRec()
                        .getMountPointer());
                File tFile = new File(dir + doc.getObjectKey());
                long oldFileSize = 0L;

                if (doc.getObjectKey() != -1L) {
                    oldFileSize = tFile.length();
                }

                try {
                    if (!MiscUtils.hasFileSpace(user,
                            doc.getDocumentRec().getLocation(),
                            oldFileSize, upFile.length())) {
                        response.addRefMessage(refId,
                                XMLResponse.STATUS_FAIL,
                                "Publish denied: " +
                                "Folder size limit reached. " +
                                "Please contact your administrator");

                        return;
                    }
                } catch (Exception e) {
                    response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                            "Publish denied: " +
                            "Folder size limit reached. Please contact your administrator");

                    return;
                }
            }

            // A new document still has key -1 until its first save.
            boolean isNew = doc.getObjectKey() == -1L;

            try {
                // Dynamic content is saved first when new, so the component can be looked up by
                // its real key and by the class name held in the file name; its schedule is
                // started when positive and its configurable flag is copied onto the document.
                // Failures are logged and the normal save still follows.
                if ("portal/dynamic-content"
                        .equals(doc.getMimeType())) {
                    long obKey = doc.getObjectKey();
                    String className = doc.getFileName();

                    try {
                        // doc needs to be saved to database.
                        if (isNew || doc.getDocumentRec().isNew()) {
                            DocumentDbAdapter.saveDocument(doc,
                                    obRec.getOwnerKey());
                            obKey = doc.getObjectKey();
                            // Update the denorm data.
                            DocumentDbAdapter.updateDocumentRelatives(obKey,
                                    obRec.getOwnerKey());
                        }

                        DynamicContentScheduleAdapter theElement =
                                ElementManager.getInstance().getElement(obKey,
                                        className);

                        if (doc.getSchedule() > 0) {
                            theElement.setSchedule(doc.getSchedule(), true,
                                    System.currentTimeMillis());
                        }

                        // record whether the component can be configured
                        doc.setConfigurable(theElement.isConfigurable());
                    } catch (Exception e) {
                        Log.log("XMLCustomerParser.endElement(): " +
                                "Failed to instantiate component class:" +
                                "{" + className + "}, objectKey:{" +
                                obKey + "}.");
                        Log.log(e);
                    }
                }

                // Saves the document and refreshes the derived data for it under the owner's key.
                DocumentDbAdapter.saveDocument(doc, obRec.getOwnerKey());
                DocumentDbAdapter.updateDocumentRelatives(doc.getObjectKey(),
                        obRec.getOwnerKey());

                // When a folder's portal path changed through a rename or a move, metadata stored
                // under the old path is moved to the new one; failures are only logged.
                if (doc.isFolder()) {
                    String newPortalURIforDoc =
                            doc.getPortalPathAsURI();

                    if ((newPortalURIforDoc != null) &&
                            (!oldPortalURIforDoc.equals(
                                    newPortalURIforDoc))) {
                        try {
                            DocumentDbAdapter.updateMetadataLocation(
                                    oldPortalURIforDoc,
                                    newPortalURIforDoc);
                        } catch (Exception ignoreIt) {
                            Log.log(ignoreIt);
                        }
                    }
                }

                response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, null);

                // New objects report their key and get a temporary key: channels through
                // addChannelToMap(), others by object type, so the first new file becomes "D0".
                if ((currentCommand == CMD_NEWFILE) ||
                        (currentCommand == CMD_NEWFOLDER) ||
                        (currentCommand == CMD_NEWCHANNEL)) {
                    response.addRefMessage(refId, XMLResponse.STATUS_INFO, doc.getObjectKey());

                    if (doc.isChannel()) {
                        addChannelToMap(doc.getObjectKey());
                    } else {
                        addToMap(doc.getObjectType(), doc.getObjectKey());
                    }
                } else if (!user.isAdmin() &&
                        (obRec.getPermissions() == ObjectRec.PERSONALMODIFY) &&
                        (obRec.getOwnerKey() != user.getObjectKey())) {
                    try {
                        DocumentDbAdapter.moveDocument(doc, 1L, true);
                    } catch (PortalException e) {
                        response.addRefMessage(refId, XMLResponse.STATUS_WARNING,
                                "Unable to move document object: " + doc.getObjectKey());
                    }
                }
            } catch (PortalException e) {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                        "Unable to save document object");
                Log.log(e);
            }

            // Places the upload at the mount directory plus the object key, after the save has
            // assigned the key: any old file is deleted, missing directories are created and the
            // temporary file is renamed into place.
            if (upFile != null) {
                String dir = Mount.getMount(doc.getDocumentRec()
                        .getMountPointer());
                File tFile = new File(dir + doc.getObjectKey());
                tFile.delete();

                File targetFile = new File(dir + doc.getObjectKey());
                targetFile.getAbsoluteFile().getParentFile().mkdirs();
                upFile.renameTo(targetFile);
                upFile = null;
            }

            // Preferences are applied before clean() clears obRec, because checkParams() reads its
            // key.
            checkParams();
            clean();
        } else if (name.equals("EXPIREDATE")) {
            if (doc != null) {
                // Stores the expiry as whole minutes since the epoch from the calendar built by
                // DATE and TIME; milliseconds 1,200,000 give 20.
                doc.getDocumentRec().setExpires(cal.getTime().getTime() / 1000 / 60);
            }
        } else if (name.equals("INLINE")) {
            // Creates a temporary file under the install directory's temp folder and writes the
            // gathered text through a stream that URL-decodes it with the given encoding.
            if (saveFile) {
                if (outFile == null) {
                    try {
                        upFile = File.createTempFile("temp_",
                                "",
                                new File(GlobalData.installDir + "temp"));
                    } catch (IOException e) {
                        response.addParseMessage(XMLResponse.TYPE_ERROR,
                                "Cannot create temp file", e.getMessage());
                        return;
                    }

                    try {
                        outFile = new URLDecodeFilterOutputStream(new BufferedOutputStream(new FileOutputStream(
                                upFile)), encoding);
                    } catch (IOException e) {
                        response.addParseMessage(XMLResponse.TYPE_ERROR,
                                "Cannot decode inline file", e.getMessage());

                        if (debug) {
                            Log.log(e);
                        }

                        return;
                    }
                }

                try {
                    char[] c = new char[inlineSB.length()];
                    inlineSB.getChars(0, inlineSB.length(), c, 0);
                    outFile.write(c, 0, c.length);
                    inlineSB = new StringBuffer();
                } catch (IOException e) {
                    if (debug) {
                        Log.log(e);
                    }

                    response.addParseMessage(XMLResponse.TYPE_ERROR,
                            "Error while writing inline file", e.getMessage());

                    return;
                }
            }

            // Closing flushes the decoded bytes, so upFile.length() below is the final size.
            if (outFile != null) {
                try {
                    outFile.close();
                } catch (IOException e) {
                    Log.log(e);
                }
            }

            // now calculate size and mount
            if (upFile != null) {
                doc.getDocumentRec().setMountPointer(Mount.getMountPointer());
                doc.getDocumentRec().setDocSize(upFile.length());
            }

            outFile = null;
            saveFile = false;
        } else if (name.equals("NEWCHANNEL")
                || name.equals("EDITCHANNEL")) {
        } else if (name.equals("NEWMESSENGER") || name.equals("EDITMESSENGER")) {
            // Saves the messenger's object record, which the NEWMESSENGER or EDITMESSENGER helper
            // pointed obRec at, then applies preferences; these ends do not check validated.
            try {
                ObjectRecDbAdapter.setObject(obRec);
            } catch (Exception e) {
                Log.log(e);
            }

            checkParams();
            clean();
        } else if (name.equals("NEWUSER") || name.equals("EDITUSER")) {
            if (!validated) {
                return;
            }

            // Saves the user, then makes the record owned by the user itself with the admin group
            // as group owner and saves it again. A new user reports its key and gets a temporary
            // key "U<n>".
            try {
                UserDbAdapter.saveUser(queryUser);
                queryUser.getObjectRec().setOwnerKey(queryUser.getObjectKey());
                queryUser.getObjectRec().setGroupOwner(ObjectRec.ADMIN_GROUP_KEY);
                ObjectRecDbAdapter.setObject(queryUser.getObjectRec());
                response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, null);

                if (currentCommand == CMD_NEWUSER) {
                    response.addRefMessage(refId, XMLResponse.STATUS_INFO, queryUser.getObjectKey());
                    addToMap(queryUser.getObjectRec().getObjectTypeKey(),
                            queryUser.getObjectKey());
                }
            } catch (PortalException e) {
                Log.log(e);
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                        "Unable to save queryUser");
            }

            checkParams();
            clean();
        } else if (name.equals("NEWGROUP") || name.equals("EDITGROUP")) {
            if (!validated) {
                return;
            }

            // Saves the group with itself as group owner, then applies queued memberships: all
            // deletions first, then all additions, each failure reported per member. Setting
            // updateGroupTree defers the tree refresh to the end of the document.
            try {
                GroupDbAdapter.setGroup(group);
                group.getObjectRec().setGroupOwner(group.getObjectKey());
                ObjectRecDbAdapter.setObject(group.getObjectRec());
                response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, null);

                if (currentCommand == CMD_NEWGROUP) {
                    response.addRefMessage(refId, XMLResponse.STATUS_INFO, group.getObjectKey());
                    addToMap(group.getObjectRec().getObjectTypeKey(),
                            group.getObjectKey());
                }
            } catch (PortalException e) {
                Log.log(e);
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                        "Unable to save group");
            }

            RelationshipRec relRec;

            if (delRelRecs != null) {
                Iterator i = delRelRecs.iterator();

                while (i.hasNext()) {
                    relRec = (RelationshipRec) i.next();

                    try {
                        RelationshipRecDbAdapter.delete(relRec);
                    } catch (PortalException e) {
                        response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                                "Unable to remove member " + relRec.getChildKey());
                    }
                }
            }

            if (addRelRecs != null) {
                Iterator i = addRelRecs.iterator();

                while (i.hasNext()) {
                    relRec = (RelationshipRec) i.next();

                    try {
                        RelationshipRecDbAdapter.save(relRec);
                    } catch (PortalException e) {
                        response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                                "Unable to add member " + relRec.getChildKey());
                    }
                }
            }

            updateGroupTree = true;
            addRelRecs = null;
            delRelRecs = null;
            checkParams();
            clean();
        } else if (name.equals("USER")) {
            // Without FIELD children, the end of a validated query object reports every field.
            if (!hasFields && validated) {
                queryAllUser();
            }
        } else if (name.equals("GROUP")) {
            if (!hasFields && validated) {
                queryAllGroup();
            }
        } else if (name.equals("LIBRARY")) {
            if (!hasFields && validated) {
                queryAllLibrary();
            }
        } else if (name.equals("CHANNEL")) {
            if (!hasFields && validated) {
                queryAllChannel();
            }
        } else if (name.equals("MESSENGER")) {
            if (!hasFields && validated) {
                queryAllMessenger();
            }
        } else if (name.equals("QUERY")) {
            // Closes the query block's result and resets the per-command state.
            response.closeQueryResult();
            clean();
        } else if (name.equals("SERVEFILE")) {
            // Nothing to serve if the start tag failed its checks.
            if (parent == null) {
                return;
            }
            String obPassword = parent.getObjectRec().getPassword();

            // if parent is password protected, request must match
            if (obPassword != null) {
                obPassword = obPassword.trim();

                if (obPassword.length() > 0) {
                    if (password == null) {
                        response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                                "A password must be provided to read this library object");

                        return;
                    }

                    if (!password.equals(obPassword)) {
                        response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                                "A password provided is incorrect to read this library object");

                        return;
                    }

                    // The password is cleared only after a match, before the file is streamed.
                    password = null;
                }
            }

            serveFile();
        } else if (name.equals("NEWWORKPLACE")) {
            // Saves the workplace built from the start tag and its column and entry children, then
            // drops the helper.
            if (workplaceRequest != null) {
                workplaceRequest.saveWorkplace();
            }
            workplaceRequest = null;
        } else if (name.equals("EDITWORKPLACE")) {
            if (workplaceRequest != null) {
                workplaceRequest.saveWorkplace();
            }
            workplaceRequest = null;
        }

        if (debug) {
        }
    }


    ////////////////////////////////////////////////////////////////////
    // HELPER METHODS
    ////////////////////////////////////////////////////////////////////
    private void setDocObjects(long parentKey, long key) {
        // Loads the parent (when parentKey > -1) and the target, either an existing document or a
        // new defaulted one, and remembers the target's portal path. It then checks permissions by
        // command: creation needs write access to the parent and the library right; folder or
        // channel deletion needs write access to the parent, which the delete helpers set to the
        // object being deleted; everything else needs write access to the document. validated
        // becomes true only when every step succeeds.
        validated = false;

        // parent
        if (parentKey > -1) {
            try {
                parent = DocumentDbAdapter.getDocument(parentKey);
            } catch (PortalException e) {
                Log.log(e);
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                        "Unable to find parent folder");

                return;
            }
        }

        // doc
        try {
            if (key > -1) {
                doc = DocumentDbAdapter.getDocument(key);
            } else {
                doc = DocumentDbAdapter.getNewDefaultedDocument();
            }

            oldPortalURIforDoc = doc.getPortalPathAsURI();
            obRec = doc.getObjectRec();
        } catch (PortalException e) {
            Log.log(e);
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                    "Unable to retrieve document object.");

            return;
        }

        if ((currentCommand == CMD_NEWFILE) ||
                (currentCommand == CMD_NEWFOLDER) ||
                (currentCommand == CMD_NEWCHANNEL)) {
            // check parent
            if (!user.canWrite(parent) || !user.validate(ObjectRec.VAL_LIBRARY)) {
                if (doc.getObjectKey() != user.getObjectKey()) {
                    response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                            "You do not have permissions to create objects here.");

                    return;
                }
            }
        } else if ((currentCommand == CMD_DELETECHANNEL) ||
                (currentCommand == CMD_DELETEFOLDER)) {
            // check parent
            if (!user.canWrite(parent)) {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                        "You do not have delete permissions for this object.");

                return;
            }
        } else {
            // check doc
            if (!user.canWrite(doc)) {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                        "You do not have edit permissions for this object.");

                return;
            }
        }

        validated = true;
    }


    /**
     * Resets the per-command state. newMap, params, remParams, user, userSession, encType and
     * attachments are kept, so they carry over to later commands.
     */
    private void clean() {
        if (debug) {
            systemerr.println("REMOVING PASSWORD " + password);
        }

        password = null;
        doc = null;
        parent = null;
        testObRec = null;
        queryUser = null;
        group = null;
        obRec = null;
        currentCommand = -1;
        refId = "Unknown";
        validated = false;
        saveFile = false;
        query = false;
        hasFields = false;
    }


    /**
     * Stores queued ATTRIBUTE Add values as preferences of the current object with user key -1,
     * then deletes the queued removals. Additions are saved first, so a name in both lists ends up
     * removed. Both maps are cleared afterwards.
     */
    private void checkParams() {
        if (params != null) {
            Set keys = params.keySet();
            long objKey = obRec.getObjectKey();
            user.getObjectKey();

            Preferences prefs = null;

            try {
                prefs = new Preferences(objKey, -1L);
            } catch (Exception e) {
                Log.log(e);
            }

            Iterator i = keys.iterator();
            String name, value;

            while (i.hasNext()) {
                name = (String) i.next();
                value = (String) params.get(name);
                prefs.put(name, value);
            }

            try {
                PreferencesRecDbAdapter.save(prefs);
            } catch (Exception e) {
                Log.log(e);
            }

            params.clear();
        }

        if (remParams != null) {
            Set keys = remParams.keySet();
            long objKey = obRec.getObjectKey();
            user.getObjectKey();

            Iterator i = keys.iterator();
            String name;

            while (i.hasNext()) {
                name = (String) i.next();

                try {
                    PreferencesRecDbAdapter.delete(objKey, -1L, name);
                } catch (Exception e) {
                    Log.log(e);
                }
            }

            remParams.clear();
        }
    }


    /**
     * Fills a new record: the title is made unique among the parent's children, creator and
     * modifier are the caller, and times are in seconds. A missing or non-numeric UserOwner gives
     * -1; folders and documents get group owner -1 because their groups come from group
     * assignments. The description falls back to EmailMessage.
     */
    private void setNewObjectRecord(AttributeList attrs, int objectType,
            long parentObjectKey) {
        String title = MiscUtils.getFirstAvailableObjectname(attrs.getValue("Title"),
                -1L, parentObjectKey);
        obRec.setObjectName(title);
        obRec.setObjectTypeKey(objectType);
        obRec.setCreator(user.getObjectKey());
        obRec.setCreateDate(System.currentTimeMillis() / 1000);
        obRec.setLastModifiedDateTime(System.currentTimeMillis() / 1000);
        obRec.setLastModifiedBy(user.getObjectKey());

        try {
            obRec.setOwnerKey(Long.parseLong(attrs.getValue("UserOwner")));
        } catch (NumberFormatException e) {
            obRec.setOwnerKey(-1L);
        }

        try {
            if ((objectType == ObjectRec.TYPE_FOLDER) || (objectType == ObjectRec.TYPE_DOCUMENT)) {
                obRec.setGroupOwner(-1L);
            } else {
                obRec.setGroupOwner(Long.parseLong(attrs.getValue("GroupOwner")));
            }
        } catch (NumberFormatException e) {
            obRec.setGroupOwner(-1L);
        }

        String description = attrs.getValue("Description");

        if (description == null) {
            description = attrs.getValue("EmailMessage");
        }

        obRec.setDescription(description);
    }


    /**
     * New users and groups are owned by the admin user and admin group, with an empty description.
     */
    private void setNewUserGroup(int objectType) {
        obRec.setObjectTypeKey(objectType);
        obRec.setCreator(user.getObjectKey());
        obRec.setCreateDate(System.currentTimeMillis() / 1000);
        obRec.setLastModifiedDateTime(System.currentTimeMillis() / 1000);
        obRec.setLastModifiedBy(user.getObjectKey());
        obRec.setOwnerKey(ObjectRec.ADMIN_USER_KEY);
        obRec.setGroupOwner(ObjectRec.ADMIN_GROUP_KEY);
        obRec.setDescription("");
    }


    /**
     * Applies document attributes in whatever order they appear. A non-numeric Shortcut or
     * GroupOwner throws NumberFormatException out of startElement(), which ends the parse; parse()
     * records it as a fatal message.
     */
    private void setDocumentAttrs(AttributeList attrs) {
        String attName, attValue;

        for (int i = 0; i < attrs.getLength(); i++) {
            attName = attrs.getName(i);
            attValue = attrs.getValue(i);

            if (attName.equals("Locale")) {
                doc.getDocumentRec().setLocale(attValue);
            } else if (attName.equals("Target")) {
                // Target "outside" maps to _blank, "inside" to _self, and any other value to _top.
                if (attValue.equals("outside")) {
                    doc.getDocumentRec().setTarget("_blank");
                } else if (attValue.equals("inside")) {
                    doc.getDocumentRec().setTarget("_self");
                } else {
                    doc.getDocumentRec().setTarget("_top");
                }
            } else if (attName.equals("Shortcut")) {
                doc.getDocumentRec().setShortcut(Long.parseLong(attValue));
            } else if (attName.equals("Filename")) {
                if (parent != null) {
                    doc.getDocumentRec().setFileName(
                            DocumentUtility.getFirstAvailableFilename(
                                    attrs.getValue("Filename"),
                                    parent.getObjectKey()));
                } else {
                    doc.getDocumentRec().setFileName(
                            DocumentUtility.getFirstAvailableFilename(
                                    attrs.getValue("Filename"),
                                    doc.getDocumentRec().getLocation()
                            ));
                }
            } else if (attName.equals("Description")) {
                obRec.setDescription(attValue);
            } else if (attName.equals("Password")) {
                obRec.setPassword(attValue);
            } else if (attName.equals("GroupOwner")) {
                // Sets a single group assignment; handleGroupAssignments() runs after this method
                // and replaces it when Groups is given.
                OneToMany groupAssignments = doc.getGroupAssignments();
                long[] group = new long[1];
                group[0] = Long.parseLong(attValue);
                groupAssignments.setRelationshipKeys(group);
            }
        }

        obRec.setLastModifiedBy(user.getObjectKey());
        obRec.setLastModifiedDateTime(System.currentTimeMillis() / 1000);
    }


    /**
     * Copies user attributes onto queryUser. For LDAP users the contact fields and Description are
     * skipped, with a single warning at the end; group, template, guest and permission settings
     * apply to every user. A non-numeric DefaultGroup, TemplatePointer or TemplateKey throws out
     * of startElement() and ends the parse.
     */
    private void setUserAttrs(AttributeList attrs) {
        UserRec userRec  = queryUser.getUserRec();
        boolean isLdapUser = queryUser.isLdapUser();
        boolean ldapAttributeSkipped = false;
        for (int i = 0; i < attrs.getLength(); i++) {
            String attName  = attrs.getName(i);
            String attValue = attrs.getValue(i);

            if (attName.equals("FirstName")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    userRec.setFirstName(attValue);
            } else if (attName.equals("LastName")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    userRec.setLastName(attValue);
            } else if (attName.equals("Email")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    userRec.setEmail(attValue);
            } else if (attName.equals("Address1")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    userRec.setAddress1(attValue);
            } else if (attName.equals("Address2")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    userRec.setAddress2(attValue);
            } else if (attName.equals("City")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    userRec.setCity(attValue);
            } else if (attName.equals("State")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    userRec.setState(attValue);
            } else if (attName.equals("Country")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    userRec.setCountry(attValue);
            } else if (attName.equals("Zip")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    userRec.setZip(attValue);
            } else if (attName.equals("HomePhone")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    userRec.setHomePhone(attValue);
            } else if (attName.equals("Company")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    userRec.setCompany(attValue);
            } else if (attName.equals("Title")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    userRec.setTitle(attValue);
            } else if (attName.equals("BusPhone") || attName.equals("BusinessPhone")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    userRec.setBusinessPhone(attValue);
            } else if (attName.equals("Fax")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    userRec.setFax(attValue);

            } else if (attName.equals("Department")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    userRec.setDepartment(attValue);

            } else if (attName.equals("Pager")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    userRec.setPager(attValue);

            } else if (attName.equals("CellPhone")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    userRec.setCellPhone(attValue);

            } else if (attName.equals("DefaultGroup")) {
                userRec.setDefaultGroup(Long.parseLong(attValue));
      
            } else if (attName.equals("TemplatePointer")) {
                // TemplatePointer "-1" points the template at the user's own key.
                if (attValue.equalsIgnoreCase("-1"))
                    userRec.setTemplatePtr(queryUser.getObjectKey());
                else
                    userRec.setTemplatePtr(Integer.parseInt(attValue));
                
            } else if (attName.equals("Description")) {
                if (isLdapUser)
                    ldapAttributeSkipped = true;
                else
                    obRec.setDescription(attValue);
            } else if (attName.equals("TemplateKey")) {
                userRec.setTemplateKey(Integer.parseInt(attValue));
            } else if(attName.equals("GuestMode")) { 
                // With KnowledgePermission present, the validation code is rebuilt from both
                // attributes, giving the same result whichever attribute is processed last.
                // Without it, the guest flag is set and the existing library, channel and
                // messenger bits are kept.
                String knowledgePermissions = attrs.getValue("KnowledgePermission"); 
                long validationCode = obRec.getValidationCode(); 
                // library, channel and message permission bits of the validation code
                boolean lib_perm = (validationCode & ObjectRec.VAL_LIBRARY) == ObjectRec.VAL_LIBRARY; 
                boolean chan_perm = (validationCode & ObjectRec.VAL_CHANNEL) == ObjectRec.VAL_CHANNEL;  
                boolean mess_perm = (validationCode & ObjectRec.VAL_MESSENGER) == ObjectRec.VAL_MESSENGER; 
                if(knowledgePermissions != null) { 
                    if(attValue.equalsIgnoreCase("Yes")) { 
                        if(knowledgePermissions.equalsIgnoreCase("Granted")) 
                            obRec.setValidationCode(UserManager.figureOutValidationCode(true,true,true,true)); 
                        else 
                            obRec.setValidationCode(UserManager.figureOutValidationCode(true,false,false,false)); 
                    } else { 
                        if(knowledgePermissions.equalsIgnoreCase("Granted")) 
                            obRec.setValidationCode(UserManager.figureOutValidationCode(false,true,true,true)); 
                        else 
                            obRec.setValidationCode(UserManager.figureOutValidationCode(false,false,false,false)); 
                    } 
                } 
                else { 
                    if(attValue.equalsIgnoreCase("Yes")) { 
                        queryUser.setGuest(true); 
                        obRec.setValidationCode(UserManager.figureOutValidationCode(true,lib_perm,chan_perm,mess_perm)); 
                    } else { 
                        queryUser.setGuest(false); 
                        obRec.setValidationCode(UserManager.figureOutValidationCode(false,lib_perm,chan_perm,mess_perm)); 
                    } 
                }  
            } else if(attName.equals("KnowledgePermission")) { 
                // Without GuestMode, the user's current guest flag decides the guest part of the
                // code.
                String guestMode = attrs.getValue("GuestMode"); 
                if(guestMode == null) 
                    guestMode = queryUser.isGuest() ? "Yes": "No"; 
                if(guestMode.equalsIgnoreCase("Yes")) { 
                    if(attValue.equalsIgnoreCase("Granted")) 
                        obRec.setValidationCode(UserManager.figureOutValidationCode(true,true,true,true)); 
                    else 
                        obRec.setValidationCode(UserManager.figureOutValidationCode(true,false,false,false)); 
                } else { 
                    if(attValue.equalsIgnoreCase("Granted")) 
                        obRec.setValidationCode(UserManager.figureOutValidationCode(false,true,true,true)); 
                    else 
                        obRec.setValidationCode(UserManager.figureOutValidationCode(false,false,false,false)); 
                } 
            }  else if (attName.equals("Groups")) {
                // Groups is a comma-separated list of group keys. Names are looked up for each
                // key, and without Roles each group gets role "0": Groups="5,9" gives roles "0,0,"
                // and names such as "Sales,Ops,". A failed name lookup appends "null".
                StringBuffer groupNames = new StringBuffer() ;
                boolean rolesSpecified = true;
                String roles = attrs.getValue("Roles") ;
                if(roles == null || roles.equalsIgnoreCase("null")){
                    rolesSpecified = false;
                    roles          = "";
                }
                StringTokenizer groupsKeysTokenizer = new StringTokenizer(attValue, ",");
                while(groupsKeysTokenizer.hasMoreTokens()) {
                    String gkey = groupsKeysTokenizer.nextToken();
                    String groupName = null;
                    try {
                        groupName = GroupDbAdapter.getGroup(Long.parseLong(gkey)).getObjectName();
                    } catch(Exception e) {
                        Log.log(e);
                    }
                    groupNames.append(groupName + ",") ;
                    if(!rolesSpecified)
                        roles = roles + "0,";
                }
                UserManager.setGroups(queryUser, queryUser.getObjectKey(), attValue,roles.toString(),groupNames.toString()) ;
            }
        }
        if (isLdapUser && ldapAttributeSkipped) {
            response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "The following attributes of an Ldap user is not editable: FirstName, LastName, Email, Address1, Address2, City, State, Country, Zip, HomePhone, Company, Title, BusPhone, Fax, Department, Pager, CellPhone, Description");
        }
    }


    /**
     * Renders the response built by the latest parse call.
     */
    public String getXMLResponse() {
        return response.toString();
    }


    /**
    * Check whether the incoming user is allowed to login into the portal.
    */
    private int authenticate(AttributeList attrs) {
        // Checks the LOGIN credentials and sets user. Username is preferred over ObjectKey, and a
        // base64 password is decoded first and remembered through encType. Returns 1 only for a
        // successful login with a Session attribute, otherwise 0. A non-numeric ObjectKey throws
        // out of startElement() and ends the parse.
        userSession = null;

        attValue           = attrs.getValue("Encode");
        String tempVal     = "";
        if (attValue != null && attValue.equals("base64")) { // Password has been encoded before being sent on the wire.
            encType = attValue;
            tempVal = MiscUtils.decode(attrs.getValue("Password"));
        } else {
            tempVal = attrs.getValue("Password");
        }

        attValue = attrs.getValue("Username");
        if (attValue == null) {
            attValue = attrs.getValue("ObjectKey");
            if (attValue == null) {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "UserName or ObjectKey must be specified for authentication.");
                return 0;
            } else {
                PortalDatabase.getInstance();
                user = PortalDatabase.isUserAuthorized(Long.parseLong(attValue), tempVal, null);
            }

        } else {
            PortalDatabase.getInstance();
            user = PortalDatabase.isUserAuthorized(attValue, tempVal, null);
        }

        if (user == null) {
            return 0;
        }

        tempVal = attrs.getValue("Session");
        if (tempVal != null)
            return 1;
        else
            return 0;
    }


    /**
    * Returns a sessionid for the incoming user.
    * @param attrs Attributelist which gives the info about session required by an
    * incoming user.
    */
    private void  printSessionInfo(AttributeList attrs) {
        // Session="Create" opens a new session and writes its id; Session="Current" lists the
        // sessions stored for the login value left in attValue by authenticate(), writing -1 when
        // there are none. The elements are appended to the response as raw text.
        String tempVal = attrs.getValue("Session");

        if (tempVal == null)
            return;
        if (tempVal.equals("Create")) {
            createSession("en_US");
            response.appendU(" <SESSIONID Value=\"").appendU(userSession.getId()).appendU("\"/>\n");
        } else if (tempVal.equals("Current")) {
            try {
                PortalSession[] sessions = SessionDbAdapter.loadAll(attValue);
                if (sessions != null) {
                    for (int i = 0; i < sessions.length; i++) {
                        response.appendU(" <SESSIONID Value=\"").appendU(sessions[i].getId()).appendU("\"/>\n");
                    }
                } else
                    response.appendU(" <SESSIONID Value=\"-1\"/>\n");

            } catch (Exception e) {
                Log.log(e);
            }
        }
    }


    /** 
     *  Internal Function used to Create a session for the User on the Basis of User object Key or Username
     *  @param attrs - Attribute List for incoming OID.
     */
    private void createSessionForUser(AttributeList attrs) {
        // Administrator only. Opens a session for the user named by Username or, failing that,
        // ObjectKey, and returns its id; accounts with a disabled password are refused. Local
        // refId and queryUser hide the fields, so the state of the current command is untouched.
        String  refId              = attrs.getValue("RefId");
        String  username           = attrs.getValue("Username");
        String  objectkey          = attrs.getValue("ObjectKey");
        String  sessionID          = null;
        User    queryUser          = null;
        try {
            if (user == null || !user.isAdmin()) {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Only an Administrator can create sessions for users");
                return;
            } 

            if (username != null) {
                queryUser = UserDbAdapter.getUser(username);
            } else if (objectkey != null) {
                queryUser = UserDbAdapter.getUser(new Long(objectkey).longValue());
            }

            if (queryUser != null) {
                if(queryUser.isPasswordDisabled()) {
                    response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Cannot create session for user with disabled account");
                    return;
                }
                PortalSession sess =  SessionManager.createSession(queryUser,"en_US",-1, "XML Api",null);
                sessionID = sess.getId();
            }

            if (sessionID != null) {
                response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, sessionID);
            } else {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to create session for queryUser");
            }

        } catch (PortalException e) {
            Log.log(e);
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to create session for queryUser");
        }
    }


    /**
     * Opens a session for the caller with the arguments en_US, -1 and "XML Api".
     */
    private void createSession(String locale) {
        userSession = SessionManager.createSession(user,"en_US",-1, "XML Api",null);
    }


    /** 
     * API to be used to Delete/Invalidate A session of the Specified User
     *  @param attrs - Attribute List of the incoming OID.
     */
    private void deleteSessionForUser(AttributeList attrs) {
        // With a Session attribute, administrators may end any existing session and other users
        // only one of their own. Without it, an administrator ends every session of the named user
        // and gets one message per session. When no user is found by Username or ObjectKey in that
        // case, nothing is added to the response.
        String refId    = attrs.getValue("RefId");
        String username = attrs.getValue("Username");
        String objectkey = attrs.getValue("ObjectKey");
        String sessionkey = attrs.getValue("Session");
        User queryUser = null;
        if(refId == null)
            refId = "";
        try {
            if(username != null) {
                queryUser = UserDbAdapter.getUser(username);
            }
            else if(objectkey != null) {
                queryUser = UserDbAdapter.getUser(new Long(objectkey).longValue());
            }
            if(sessionkey != null) {
                if(user != null && user.isAdmin()) {
                    if(SessionManager.getSession(sessionkey) != null) {
                        SessionManager.invalidate(sessionkey);
                        response.addRefMessage(refId,XMLResponse.STATUS_SUCCESS,null);
                        return;
                    }
                    else {
                        response.addRefMessage(refId,XMLResponse.STATUS_FAIL,"Invalid Session");
                        return;
                    }
                } else if(user != null) {
                    PortalSession[] sessions = SessionManager.getSessionIds(user.getObjectName());
                    if (sessions != null) {
                        for (int i = 0; i < sessions.length; i++) {
                            String sessionId = sessions[i].getId();
                            if(sessionkey.equals(sessionId)) {
                                SessionManager.invalidate(sessionkey);
                                response.addRefMessage(refId,XMLResponse.STATUS_SUCCESS,null);
                                return;
                            }
                        }
                    }
                    response.addRefMessage(refId,XMLResponse.STATUS_FAIL,"Invalid Session");
                    return;
                }
                else {
                    response.addRefMessage(refId,XMLResponse.STATUS_FAIL,"Unable to delete session");
                    return;
                }
            }
            else {
                if(user == null || !user.isAdmin()) {
                    response.addRefMessage(refId,XMLResponse.STATUS_FAIL," Only an Administrator can delete sessions for users");
                    return;
                }
                if(queryUser != null) {
                    PortalSession[] sessions = SessionManager.getSessionIds(queryUser.getObjectName());
                    if (sessions != null) {
                        for (int i = 0; i < sessions.length; i++) {
                            String sessionId = sessions[i].getId();
                            SessionManager.invalidate(sessionId);
                            if(SessionManager.getSession(sessionId) == null) {
                                response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, sessionId);
                            } else {
                                response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Invalid session");
                            }
                        }
                        return;
                    }
                    response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "No active session(s) to be deleted");
                }
            }
        } catch (PortalException e) {
            Log.log(e);
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to delete session");
        }
    }


    /**
     * Sets the current user and session from the session id given in the Key attribute.
     * @param attrs AttributeList for the incoming request.
     */
    private void getUserFromSession(AttributeList attrs) {
        // Loads the user behind the session named by Key; userSession takes the lookup result even
        // when it is null.
        PortalSession portalSession = SessionManager.getSession(attrs.getValue("Key"));
        if (portalSession != null) {
            try {
                user = UserDbAdapter.getUser(portalSession.getUserKey());
            } catch (PortalException e) {
                Log.log(e);
            }
        }
        userSession = portalSession;
    }


    /**
     * Creates Object record for folder.
     * @param attrs AttributeList for the incoming owu request.
     * @return True for a valid object record creation else return false
     */
    private boolean newFolder(AttributeList attrs) {
        // Requires RefId. Parent may be a numeric or temporary key and must name a folder or group
        // object. After setDocObjects() creates a new document and checks rights, a non-blank
        // Title is required. The new folder is then placed under the parent with sort order 0, the
        // local server key and MIME type portal/folder, and the document attributes and group
        // assignments are applied.
        refId = attrs.getValue("RefId");
        if (refId == null) 
            return false;
        try {
            try {
                obKey = Long.parseLong(attrs.getValue("Parent"));
            } catch(NumberFormatException e) {
                if (newMap.get(attrs.getValue("Parent")) != null) obKey = (Long) newMap.get(attrs.getValue("Parent"));
                else obKey = -1;
            }
            ObjectRec folder = ObjectRecDbAdapter.getObject(obKey);
            if ( folder == null || (folder.getObjectTypeKey() != ObjectRec.TYPE_FOLDER && folder.getObjectTypeKey() != ObjectRec.TYPE_GROUP)) throw new Exception();
        } catch (Exception e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Parent not found.");
            return false;
        }
        setDocObjects(obKey, -1);
        if (!validated) return false;
        if(attrs.getValue("Title") == null || attrs.getValue("Title").trim().length() == 0) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Title cannot be blank");
            validated = false;
            return false;
        }
        setNewObjectRecord(attrs, ObjectRec.TYPE_FOLDER, parent.getObjectKey());

        doc.getDocumentRec().setLocation(parent.getObjectKey());         
        doc.getRelationshipRec().setParentKey(parent.getObjectKey());
        doc.getRelationshipRec().setRelationshipType(RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER);
        doc.getRelationshipRec().setSortOrder(0);
        doc.getDocumentRec().setServerKey(Local.getServer().getServerKey());
        doc.getDocumentRec().setMimeType("portal/folder");
        setDocumentAttrs(attrs);
        handleGroupAssignments(attrs);

        return true;
    }


    /**
     * Edits Object record for folder.
     * @param attrs AttributeList for the incoming owu request.
     * @return True for a valid object record editing else return false
     */
    private boolean editFolder(AttributeList attrs) {
        // Loads the folder by ObjectKey, numeric or temporary. An optional Parent moves it: a
        // blank Parent means the current location, and an unresolvable one fails the command. A
        // new title, or a move to another parent, is made unique within the target parent.
        // UserOwner, GroupOwner, Description and Groups are applied last.
        refId = attrs.getValue("RefId");
        if (refId == null) return false;
        obKey = -1;
        try {
            obKey = Long.parseLong(attrs.getValue("ObjectKey"));
        } catch(NumberFormatException e) {
            if (newMap.get(attrs.getValue("ObjectKey")) != null) obKey = (Long) newMap.get(attrs.getValue("ObjectKey"));    
        }

        if( obKey == -1) return false;
        setDocObjects(-1, obKey);
        if (!validated) return false;
        obRec.setValidationCode(-1);

        attrs.getValue("Title");
        long parentkey = -1;
        String parentString = attrs.getValue("Parent");
        if(parentString == null || parentString.trim().length() == 0) {
            parentkey = doc.getDocumentRec().getLocation();
        } else {
            try {
                parentkey = Long.parseLong(attrs.getValue("Parent"));  
            } catch (Exception e) {
                if (newMap != null && newMap.get(parentString) != null) parentkey = (Long) newMap.get(parentString);
                else {
                    response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Invalid Parent Key");
                    Log.log(e);
                    validated = false;
                    return false;
                }
            }
        }

        if(attrs.getValue("Title") != null && attrs.getValue("Title").trim().length() == 0) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Title cannot be blank");
            validated = false;
            return false;
        }

        attValue = attrs.getValue("Title");
        String oldDocName = obRec.getObjectName();
        String newDocName   = attValue; 
        if(attValue != null && !oldDocName.equals(newDocName)) {
            newDocName = MiscUtils.getFirstAvailableObjectname(attValue, obRec.getObjectKey(), parentkey);
        } else if(parentkey != doc.getDocumentRec().getLocation()) {
            newDocName = MiscUtils.getFirstAvailableObjectname(oldDocName, obRec.getObjectKey(), parentkey);
        }
        obRec.setObjectName(newDocName);
        obRec.setLastModifiedDateTime(System.currentTimeMillis() / 1000);
        obRec.setLastModifiedBy(user.getObjectKey());
        setDocumentAttrs(attrs);
        
        attValue = attrs.getValue("Parent");
        if (attValue != null) {
            obKey = -1;
            try {
                obKey = Long.parseLong(attValue);
            } catch(NumberFormatException e) {
                if (newMap != null && newMap.get(attValue) != null ) obKey = (Long) newMap.get(attValue);
            }
            if(obKey == -1) return false;     
            try {
                // The move happens during the start tag; the save at the end tag stores the rest
                // of the edit.
                DocumentDbAdapter.moveDocument(doc, obKey, false);    
            } catch(Exception e) {
                return false;
            }
        }
        attValue = attrs.getValue("UserOwner");
        if (attValue != null) obRec.setOwnerKey(Long.parseLong(attValue));
        attValue = attrs.getValue("GroupOwner");
        if (attValue != null) {
            OneToMany groupAssignments = doc.getGroupAssignments();
            long[] group = new long[1];
            group[0] = Long.parseLong(attValue);
            groupAssignments.setRelationshipKeys(group);
        }
        attValue = attrs.getValue("Description");
        if (attValue != null) obRec.setDescription(attValue);
        handleGroupAssignments(attrs);
        return true;
    }


    /**
     * Deletes the folder pointed by the incoming parent
     * @param attrs AttributeList for the incoming owu request.
     * @return True for a valid folder deletion else return false
     */
    private boolean deleteFolder(AttributeList attrs) {
        // Passes the key as the parent, so setDocObjects() checks write access on the folder
        // itself; the folder is deleted immediately and no end tag processing follows.
        refId = attrs.getValue("RefId");
        if (refId == null) return false;
        obKey = -1;
        try {
            obKey = Long.parseLong(attrs.getValue("ObjectKey"));
        } catch(NumberFormatException e) {
            if (newMap.get(attrs.getValue("ObjectKey")) != null) obKey = (Long) newMap.get(attrs.getValue("ObjectKey"));
        }
        if ( obKey == -1 ) return false;
        setDocObjects(obKey, -1);
        if(!validated) return false;
        try{
            DocumentDbAdapter.deleteFolder(parent,user.getObjectKey(),true);
        } catch (PortalException e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Deletion of this folder failed.");
            Log.log(e);
            return true;
        }
        response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, null);
        return true;
    }


    /**
     * Like newFolder(), except that the parent may also be the caller's own user object as a
     * personal folder, and an optional MimeType is applied.
     */
    private boolean newFile(AttributeList attrs) {

        refId = attrs.getValue("RefId");
        if (refId == null) {
            return false;
        }

        try {
            obKey = -1;
            try {
                obKey = Long.parseLong(attrs.getValue("Parent"));
            }
            catch (NumberFormatException e) {
                if (newMap.get(attrs.getValue("Parent")) != null) {
                    obKey = ((Long)newMap.get(attrs.getValue("Parent"))).longValue();
                }
            }
            ObjectRec folder = ObjectRecDbAdapter.getObject(obKey);

            boolean toPersonalFolder = 
                folder.getObjectTypeKey() == ObjectRec.TYPE_USER &&
                obKey == user.getObjectKey();

            if (folder == null ||
                !toPersonalFolder &&
                (folder.getObjectTypeKey() != ObjectRec.TYPE_FOLDER &&
                 folder.getObjectTypeKey() != ObjectRec.TYPE_GROUP)) {

                throw new Exception();
            }
        }
        catch (Exception e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Parent not found.");
            return false;
        }

        setDocObjects(obKey, -1);

        if (!validated) {
            return false;
        }
        
        if (attrs.getValue("Title").trim().length() == 0) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Title cannot be blank");
            validated = false;
            return false;
        }
        
        setNewObjectRecord(attrs, ObjectRec.TYPE_DOCUMENT, parent.getObjectKey());

        doc.getDocumentRec().setLocation(parent.getObjectKey());
        doc.getRelationshipRec().setParentKey(parent.getObjectKey());
        doc.getRelationshipRec().setRelationshipType(RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER);
        doc.getRelationshipRec().setSortOrder(0);
        doc.getDocumentRec().setServerKey((Local.getServer()).getServerKey());

        attValue = attrs.getValue("MimeType");
        if (attValue != null) {
            doc.getDocumentRec().setMimeType(attValue);
        }

        setDocumentAttrs(attrs);

        handleGroupAssignments(attrs);

        return true;
    }


    /**
     * Loads the file by ObjectKey, numeric or temporary, and applies the document attributes
     * before any rename. A new title, or a move to another parent, takes the first free name in
     * the target folder. Owners and group assignments follow.
     */
    private boolean editFile(AttributeList attrs) {

        refId = attrs.getValue("RefId");
        if (refId == null) {
            return false;
        }

        obKey = -1;
        try {
            obKey = Long.parseLong(attrs.getValue("ObjectKey"));
        }
        catch (NumberFormatException e) {
            if (newMap.get(attrs.getValue("ObjectKey")) != null) {
                obKey = ((Long)newMap.get(attrs.getValue("ObjectKey"))).longValue();
            }
        }

        if (obKey == -1) return false;
    
        setDocObjects(-1, obKey);

        if (!validated) {
            return false;
        }

        obRec.setValidationCode(-1);

        String title = attrs.getValue("Title");
        long parentkey = -1;

        //Parent tag is an optional field
        String parentString = attrs.getValue("Parent");
        if (parentString != null && parentString.trim().length() != 0) {
            try {
                parentkey = Long.parseLong(attrs.getValue("Parent"));
            }
            catch (Exception e) {
                if (newMap == null || newMap.get(parentString) == null) {
                    response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Invalid Parent Key");
                    Log.log(e);
                    validated = false;
                    return false;
                }
                parentkey = ((Long)newMap.get(parentString)).longValue();
            }
        }
        else {
            parentkey = doc.getDocumentRec().getLocation();
        }

        //check if the title is blank
        if (attrs.getValue("Title") != null &&
            attrs.getValue("Title").trim().length() == 0) {
            
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Title cannot be blank");
            validated = false;
            return false;
        }
        obRec.setLastModifiedDateTime(System.currentTimeMillis()/1000);
        obRec.setLastModifiedBy(user.getObjectKey());
        setDocumentAttrs(attrs);

        //modify the name of the file by renaming it, if applicable
        attValue = attrs.getValue("Title");
        String oldDocName = obRec.getObjectName();
        String newDocName = attValue;

        //if the title has changed or the file moves to another folder, take the first
        //name that is available in the target folder
        if (attValue != null && !oldDocName.equals(newDocName)) {
            newDocName = MiscUtils.getFirstAvailableObjectname(attValue, obRec.getObjectKey(), parentkey);
        }
        else if (parentkey != doc.getDocumentRec().getLocation()) {

            newDocName = MiscUtils.getFirstAvailableObjectname(oldDocName, obRec.getObjectKey(), parentkey);
        }
        
        obRec.setObjectName(newDocName);
        //move the file to a different folder, if applicable
        attValue = attrs.getValue("Parent");
        obKey = -1;
        if (attValue != null) {
            try {
                obKey = Long.parseLong(attValue);
            }
            catch (NumberFormatException e) {
                if (newMap != null && newMap.get(attValue) != null) {
                    obKey = ((Long)newMap.get(attValue)).longValue();
                }
            }

            if (obKey == -1) return false;

            try {
                DocumentDbAdapter.moveDocument(doc, obKey, false);
            }
            catch (Exception e) {
                return false;
            }
        }

        //reset the user owner;
        attValue = attrs.getValue("UserOwner");
        if (attValue != null) {
            obRec.setOwnerKey(Long.parseLong(attValue));
        }

        //reset the group owner OneToMany;
        attValue = attrs.getValue("GroupOwner");
        if (attValue != null) {
            OneToMany groupAssignments = doc.getGroupAssignments();
            long group[] = new long[1];
            group[0] = Long.parseLong(attValue);
            groupAssignments.setRelationshipKeys(group);
        }

        handleGroupAssignments(attrs);

        return true;
    }


    /**
     * delete a file from the portal.  Ignores the location of the file.
     *
     * @param attrs a <code>AttributeList</code> containing partial portal XML
     * @return a <code>boolean</code> signifying success
     */
    private boolean deleteFile(AttributeList attrs) {

        // Deletes the document at once after the write check on it. When delete.orphaned.shortcuts
        // is true, every shortcut pointing at the document is deleted as well.
        refId = attrs.getValue("RefId");
        if (refId == null) {
            return false;
        }

        obKey = -1;
        try {
            obKey = Long.parseLong(attrs.getValue("ObjectKey"));
        }
        catch (NumberFormatException e) {
            if (newMap.get(attrs.getValue("ObjectKey")) != null) {
                obKey = ((Long)newMap.get(attrs.getValue("ObjectKey"))).longValue();
            }
        }

        if (obKey == -1) {
            return false;
        }
    
        setDocObjects(-1, obKey);

        //If this object is invalid skip it, continue processing the XML
        if (!validated) {
            return false;
        }

        try {
            DocumentDbAdapter.delete(DocumentDbAdapter.getDocument(obKey), user.getObjectKey());

            //check if orphaned shortcut references need to be deleted
            if (MiscUtils.propertySetTrue((Local.getInstance().get("delete.orphaned.shortcuts")))) {
                Document[] shortCutDocs = DocumentDbAdapter.getDocumentShortcuts(obKey);
                for (int i=0; i<shortCutDocs.length; i++) {
                    DocumentDbAdapter.delete(DocumentDbAdapter.getDocument(shortCutDocs[i].getObjectKey()), user.getObjectKey());
                }
            }
        }
        catch (PortalException e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Deletion of this file object failed.");
            Log.log(e);
            return true;
        }
        //report success to the response
        response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, null);
        return true;
    }


    /**
     * Retrieve a file from an HREF on the XML.  Sets this file as the upFile.
     *
     * @param attrs a <code>AttributeList</code> containing partial portal XML
     */
    private void retrieveFileFromHref(AttributeList attrs) {

        // Downloads the HREF into a temporary file that the end of the file command moves into
        // place. Only URLs beginning with "http" in any case are accepted, which includes https.
        // The file name is the URL-decoded last path segment made unique in the folder, so
        // ".../Annual%20Report.pdf" becomes "Annual Report.pdf"; the MIME type is guessed from the
        // URL with text/html as default.
        attValue = attrs.getValue("URL");
        if (attValue == null) {
            return;
        }
        if (attValue.toLowerCase().startsWith("http")) {
            BufferedOutputStream bos = null;
            BufferedInputStream bis = null;
            try {
                upFile = File.createTempFile("temp_", "", new File(GlobalData.installDir + "temp"));

                bos = new BufferedOutputStream(new FileOutputStream(upFile));
                bis = new BufferedInputStream(new URL(attValue).openStream());

                DataPump.pump(bis, bos);
            }
            catch (IOException e) {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "IOException when retrieving HREF");
                Log.log(e);
            }
            catch (Exception e) {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL, e.getMessage());
                Log.log(e);
            }
            finally {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (bos != null) {
                        bos.close();
                    }
                }
                catch (IOException e) {
                    response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "IOException when retrieving HREF");
                }
            }
            doc.getDocumentRec().setDocSize(upFile.length());
            try {
                String filename = URLDecoder.decode(attValue.substring(attValue.lastIndexOf("/") + 1));

                if (parent != null) {
                    doc.getDocumentRec().setFileName(
                        URLDecoder.decode(DocumentUtility.getFirstAvailableFilename(filename, parent.getObjectKey())));
                }
                else {
                    doc.getDocumentRec().setFileName(
                        URLDecoder.decode(DocumentUtility.getFirstAvailableFilename(filename, doc.getDocumentRec().getLocation())));
                }

                doc.getDocumentRec().setMimeType(Misc.guessContentType(attValue, "text/html"));
            }
            catch (ArrayIndexOutOfBoundsException e) {
                //the content type could not be determined, tell the client
                response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "Unknown content type, setting to [application/octet-stream]");
				doc.getDocumentRec().setMimeType("application/octet-stream");
            }
            try {
                if (parent != null) {
                    String relativeURI = DocumentDbAdapter.getDocument(parent.getObjectKey()).getPortalPathAsURI();

                    relativeURI = relativeURI + doc.getDocumentRec().getFileName();

                    doc.getDocumentRec().setRelativeURI(relativeURI);
                }
                else {
                    String relativeURI = DocumentDbAdapter.getDocument(doc.getDocumentRec().getLocation()).getPortalPathAsURI();

                    relativeURI = relativeURI + doc.getDocumentRec().getFileName();

                    doc.getDocumentRec().setRelativeURI(relativeURI);
                }
            }
            catch (PortalException e) {
                Log.log(e);
            }
        }
        else {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Only HTTP/HTTPS protocols are accepted in HREF value");
        }
    }


    /**
     * sets up the document as a link.
     * The relative URI is built from the parent, if set, otherwise from the document location.
     *
     * @param attrs a <code>AttributeList</code> containing partial portal XML
     */
    private void setDocumentAsLink (AttributeList attrs) {

        // Turns the document into a link whose file name holds the URL; without URL nothing else
        // changes. For dynamic content the relative URI uses the object name rather than the URL.
        // Size is set to 0, ContentType defaults to text/html, and Proxy="Yes" turns the proxy
        // flag on.
        doc.getDocumentRec().setFileName(attrs.getValue("URL"));
        if (doc.getDocumentRec().getFileName() == null) {
            return;
        }
        else {
            try {
                String mimeType = attrs.getValue("ContentType");
                boolean isDynamicContent = false;

                if (mimeType != null && mimeType.equalsIgnoreCase("portal/dynamic-content")) {
                    isDynamicContent = true;
                }
                if (parent != null) {
                    String relativeURI = DocumentDbAdapter.getDocument(parent.getObjectKey()).getPortalPathAsURI();

                    if (isDynamicContent) {
                        relativeURI = relativeURI + doc.getObjectRec().getObjectName();
                    }
                    else {
                        relativeURI = relativeURI + doc.getDocumentRec().getFileName();
                    }

                    doc.getDocumentRec().setRelativeURI(relativeURI);
                }
                else {
                    String relativeURI = DocumentDbAdapter.getDocument(doc.getDocumentRec().getLocation()).getPortalPathAsURI();

                    if (isDynamicContent) {
                        relativeURI = relativeURI + doc.getObjectRec().getObjectName();
                    }
                    else {
                        relativeURI = relativeURI + doc.getDocumentRec().getFileName();
                    }

                    doc.getDocumentRec().setRelativeURI(relativeURI);
                }
            }
            catch (PortalException e) {
                Log.log(e);
            }
        }

        doc.getDocumentRec().setDocSize(0);

        attValue = attrs.getValue("ContentType");
        if (attValue != null) {
            doc.getDocumentRec().setMimeType(attValue);
        }
        else {
            doc.getDocumentRec().setMimeType("text/html");
        }

        attValue = attrs.getValue("Proxy");
        if (attValue != null && attValue.equals("Yes")) {
            doc.getDocumentRec().setProxy(1);
        }
    }


    /**
     * The parent defaults to the root channel, including when Parent cannot be resolved. RefId,
     * Title and UserOwner are required. The channel is stored as a folder object with MIME type
     * portal/channel, and the end tag registers it as a channel when the document reports itself
     * as one.
     */
    private boolean newChannel(AttributeList attrs) {

        refId = attrs.getValue("RefId");

        obKey = ObjectRec.ROOT_CHANNEL_KEY;
        String parentString = attrs.getValue("Parent");
        if (parentString != null) {
            try {
                obKey = Long.parseLong(parentString);
            }
            catch (Exception e) {
                if (newMap != null && newMap.get(parentString) != null) {
                    obKey = ((Long)newMap.get(parentString)).longValue();
                }
                else {
                    obKey = ObjectRec.ROOT_CHANNEL_KEY;
                }
            }
        }

        String title = attrs.getValue("Title");
        String userOwner = attrs.getValue("UserOwner");

        if (refId == null || title == null || userOwner == null) {
            return false;
        }

        try {
            ObjectRec folder = ObjectRecDbAdapter.getObject(obKey);
            if (folder == null ||
                (folder.getObjectTypeKey() != ObjectRec.TYPE_FOLDER &&
                 folder.getObjectTypeKey() != ObjectRec.TYPE_GROUP)) {

                throw new Exception();
            }
        }
        catch (Exception e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Parent not found.");
            return false;
        }

        setDocObjects(obKey, -1);

        if (!validated) {
            return false;
        }
        
        if (attrs.getValue("Title").trim().length() == 0) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Title cannot be blank");
            validated = false;
            return false;
        }

        setNewObjectRecord(attrs, ObjectRec.TYPE_FOLDER, parent.getObjectKey());

        doc.getDocumentRec().setLocation(parent.getObjectKey());
        doc.getRelationshipRec().setParentKey(parent.getObjectKey());
        doc.getRelationshipRec().setRelationshipType(RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER);
        doc.getRelationshipRec().setSortOrder(0);
        doc.getDocumentRec().setServerKey(Local.getServer().getServerKey());

        doc.getDocumentRec().setMimeType("portal/channel");

        setDocumentAttrs(attrs);
        handleGroupAssignments(attrs);

        return true;
    }


    /**
     * currentCommand is already CMD_EDITCHANNEL, so setDocObjects() checks write access on the
     * channel itself.
     */
    private boolean editChannel(AttributeList attrs) { return editFolder(attrs); }


    /**
     * currentCommand is CMD_DELETECHANNEL, so the write check applies to the channel being
     * deleted.
     */
    private void deleteChannel(AttributeList attrs) { deleteFolder(attrs); }


    /**
     * creates a new messenger  (shortcut, asset, channel) for the user
     *
     * @param attrs a <code>AttributeList</code> containing partial portal XML
     */

    private void newMessenger(AttributeList attrs) {

        // Copies the target document into a shortcut that points at the original, lives in the
        // channel and has key -1 so the save inserts it. The channel is looked up only so that a
        // missing channel stops the command. UserOwner and Title are required. The email
        // preferences are stored under the owner, and the new key is reported and registered as a
        // temporary key.
        Document shortCutDoc = null;
        Document ChannelDoc = null;

        String error = null;

        String value;
        long owner;

        refId = attrs.getValue("RefId");
        if (refId == null) {
            return;
        }
        long chanKey = -1;
        try {
            chanKey = Long.parseLong(attrs.getValue("ChannelKey"));
        }
        catch (NumberFormatException e) {
            if (newMap.get(attrs.getValue("ChannelKey")) != null) {
                chanKey = ((Long)newMap.get(attrs.getValue("ChannelKey"))).longValue();
            }
        }

        long docKey = -1;
        try {
            docKey = Long.parseLong(attrs.getValue("DocumentKey"));
        }
        catch (NumberFormatException e) {
            if (newMap.get(attrs.getValue("DocumentKey")) != null) {
                docKey = ((Long)newMap.get(attrs.getValue("DocumentKey"))).longValue();
            }
        }

        //retrieve the shortcut document
        try {
            shortCutDoc = (Document)(DocumentDbAdapter.getDocument(docKey)).clone();
        }
        catch (Exception e) {
            response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "Unable to retrieve document: " + docKey);
            return;
        }

        //retrieve the channel document
        try {
            ChannelDoc = DocumentDbAdapter.getDocument(chanKey);
        }
        catch (Exception e) {
            response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "Unable to retrieve channel: " + chanKey);
            return;
        }

        //read the required attributes
        value = attrs.getValue("UserOwner");
        if (value == null) {
            return;
        }
        else {
            owner = Long.parseLong(value);
        }

        value = attrs.getValue("GroupOwner");

        String headline = attrs.getValue("Headline");
        String title = attrs.getValue("Title");
        if (title == null) {
            return;
        }

        String emailAddress = attrs.getValue("EmailAddress");
        String emailMsg = attrs.getValue("EmailMessage");

        try { 
            shortCutDoc.getDocumentRec().setShortcut(shortCutDoc.getObjectKey());
            shortCutDoc.getDocumentRec().setLocation(chanKey);

            shortCutDoc.setObjectKey(-1);
            shortCutDoc.getRelationshipRec().setParentKey(chanKey);

            shortCutDoc.getObjectRec().setMessageCount(0);
            shortCutDoc.getObjectRec().setOwnerKey(owner);
            handleGroupAssignments(attrs, shortCutDoc);

            shortCutDoc.getDocumentRec().setHeadline(headline);
            shortCutDoc.getObjectRec().setObjectName(title);

            DocumentDbAdapter.saveDocument(shortCutDoc, owner);
        }
        catch (Exception e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to save messenger");
            Log.log(e);
        }
        obRec = shortCutDoc.getObjectRec();
        savePreferences(owner, shortCutDoc.getObjectKey(), emailAddress, emailMsg);
        response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, shortCutDoc.getObjectKey());

        if (shortCutDoc.isChannel()) {
            addChannelToMap(shortCutDoc.getObjectKey());
        }
        else {
            addToMap(shortCutDoc.getObjectType(), shortCutDoc.getObjectKey());
        }
    }


    /**
     * edit an existing messenger (shortcut, asset, channel)
     *
     * @param attrs a <code>AttributeList</code> containing partial portal XML
     */

    private void editMessenger(AttributeList attrs) {

        // ObjectKey must be numeric here. Owners default to the messenger's current ones, Headline
        // and Title change only when given, and the email preferences are rewritten only when
        // EmailAddress or EmailMessage is present.
        long docKey = -1;
        Document shortCutDoc = null;

        refId = attrs.getValue("RefId");
        if (refId == null) {
            return;
        }

        //get the shortcut docKey and retrieve the shortcut Document
        try {
            docKey = Long.parseLong(attrs.getValue("ObjectKey"));
        }
        catch (NumberFormatException e) {
            Log.log(e);
            return;
        }

        try {
            shortCutDoc = (Document)(DocumentDbAdapter.getDocument(docKey)).clone();
        }
        catch (Exception e) {
            response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "Unable to retrieve messenger: " + docKey);
            return;
        }

        long owner;
        long groupOwner;

        //read the owners, defaulting to the current ones of the messenger
        String value = attrs.getValue("UserOwner");
        if (value == null) {
            owner = shortCutDoc.getOwnerKey();
        }
        else {
            owner = Long.parseLong(value);
        }

        value = attrs.getValue("GroupOwner");
        if (value == null) {
            long[] docGroups = shortCutDoc.getGroupKeys();
            groupOwner = docGroups[0];
        }
        else {
            groupOwner = Long.parseLong(value);
        }

        String headline = attrs.getValue("Headline"); 
        String title = attrs.getValue("Title");

        String emailAddress = attrs.getValue("EmailAddress");
        String emailMsg = attrs.getValue("EmailMessage");

        try { 
            shortCutDoc.getObjectRec().setOwnerKey(owner);
            handleGroupAssignments(attrs, shortCutDoc);

            if (headline != null) {
                shortCutDoc.getDocumentRec().setHeadline(headline);
            }
            if (title != null) {
                shortCutDoc.getObjectRec().setObjectName(title);
            }

            DocumentDbAdapter.saveDocument(shortCutDoc, owner);
        }
        catch (Exception e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to save messenger");
            Log.log(e);
        }
        obRec = shortCutDoc.getObjectRec();
        if (emailAddress != null || emailMsg != null) {
            savePreferences(owner, shortCutDoc.getObjectKey(), emailAddress, emailMsg);
        }
        response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, shortCutDoc.getObjectKey());

        if (shortCutDoc.isChannel()) {
            addChannelToMap(shortCutDoc.getObjectKey());
        }
        else {
            addToMap(shortCutDoc.getObjectType(), shortCutDoc.getObjectKey());
        }
    }


    /**
     * delete a messenger (shortcut, asset, channel) out of the portal
     *
     * @param attrs a <code>AttributeList</code> containing partial portal XML
     */

    private void deleteMessenger(AttributeList attrs) { deleteFile(attrs); }

 // matches temporary keys with the new obj keys.

    private void newUser(AttributeList attrs) {
        // Requires RefId, Username, Password and DefaultGroup, and an administrator caller. The
        // username must be non-blank and unused, and the password at least
        // UserManager.minPasswordLength when that is positive. The new user is only prepared here;
        // the NEWUSER end tag saves it.
        refId = attrs.getValue("RefId");
        String user_n = attrs.getValue("Username");
        String pass = attrs.getValue("Password");
        String default_group = attrs.getValue("DefaultGroup");

        if (refId == null || user_n == null || pass == null || default_group == null)
            return;

        // no blank username
        if (user_n.trim().length() == 0) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Username cannot be blank");
            return;
            // Only workgroup admin can create user
        } else if (!user.isAdmin()) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                    "Only Admin workgroup members can create new users");
            return;
        }

        obKey = -1;
        attValue = attrs.getValue("Username");
        try {
            obKey = UserDbAdapter.getUserKey(attValue);
        } catch (PortalException e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to check the username");
            Log.log(e);
            return;
        }

        // check uniqueness of username
        if (obKey > -1) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "This username already exists");
            return;
        } else if (UserManager.minPasswordLength > 0 && pass.length() < UserManager.minPasswordLength) {
            // password length is at least minPasswordLength if so defined
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Password must be at least " + UserManager.minPasswordLength + " characters");
            return;
        }

        validated = true;
        try {
            queryUser = AdminOperations.createNewUser();
        } catch (PortalException e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to get a new default queryUser");
            Log.log(e);
            return;
        }

        obRec = queryUser.getObjectRec();
        obRec.setObjectName(attValue);
        obRec.setPassword(pass);

        setNewUserGroup(ObjectRec.TYPE_USER);
        setUserAttrs(attrs);
    }


    /**
     * Administrator only; ObjectKey must be numeric. A username change that is blank or already
     * taken is only warned about and the old name kept, while the other edits still proceed. The
     * NEWUSER/EDITUSER end tag saves the result.
     */
    private void editUser(AttributeList attrs) {
        refId = attrs.getValue("RefId");
        String pass = attrs.getValue("Password");
        if (refId == null)
            return;

        // Only workgroup admin can modify user
        if (!user.isAdmin()) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                    "Only Admin workgroup members can edit users");
            return;
        }

        try {
            obKey = -1;
            try {
                queryUser = UserDbAdapter.getUser(Long.parseLong(attrs.getValue("ObjectKey")));
            } catch (NumberFormatException nfe) {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Invalid ObjectKey");
                return;
            }

            if (queryUser == null) {
                try {
                    if (newMap.get(attrs.getValue("ObjectKey")) != null) {
                        queryUser = UserDbAdapter.getUser(((Long) newMap.get(attrs.getValue("ObjectKey"))).longValue());
                    }
                } catch (Exception e) {
                    response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Invalid ObjectKey");
                    return;
                }
            }

            if (queryUser == null) {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "User not found");
                return;
            }
        } catch (PortalException e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to search for the queryUser");
            Log.log(e);
            return;
        }

        if (pass != null && UserManager.minPasswordLength > 0 && pass.length() < UserManager.minPasswordLength) {
            // password length is at least minPasswordLength if so defined
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                    "Password must be at least " + UserManager.minPasswordLength + " characters");
            return;
        }

        validated = true;
        obRec = queryUser.getObjectRec();

        attValue = attrs.getValue("Username");
        if (attValue != null && !attValue.equals(queryUser.getObjectName())) {// if changing to a different username
            obKey = -1;
            if (attValue.trim().length() == 0) {
                response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "Username cannot be blank");
            } else {// check uniqueness
                try {
                    obKey = UserDbAdapter.getUserKey(attValue);
                    if (obKey > -1) {
                        response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "That username already exists");
                    } else {
                        queryUser.setObjectName(attValue);
                    }
                } catch (PortalException e) {
                    response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "Unable to check for existing username");
                }
            }
        }

        if (pass != null) {
            obRec.setPassword(pass);
        }
        setUserAttrs(attrs);
        obRec.setLastModifiedDateTime(System.currentTimeMillis() / 1000);
        obRec.setLastModifiedBy(user.getObjectKey());
    }


    /**
     * Administrator only. A non-blank Username takes precedence; otherwise ObjectKey, numeric or
     * temporary, names the user. The deletion happens at once.
     */
    private void deleteUser(AttributeList attrs) {
        refId = attrs.getValue("RefId");
        if (refId == null)
            return;

        // Only workgroup admin can delete user
        if (!user.isAdmin()) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                    "Only Admin workgroup members can remove users");
            return;
        }

        try {
            String deleteUserName = attrs.getValue("Username");
            if (deleteUserName != null && deleteUserName.trim().length() > 0) { // we have an username to be deleted
                UserDbAdapter.delete(UserDbAdapter.getUser(deleteUserName));
                response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, null);
                return;
            }
        } catch (Exception e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to remove this user");
            Log.log(e);
            return;
        }

        try {
            obKey = -1;
            try {
                obKey = Long.parseLong(attrs.getValue("ObjectKey"));
            } catch (NumberFormatException e) {     // try with temporary key
                if (newMap.get(attrs.getValue("ObjectKey")) != null) {
                    obKey = ((Long) newMap.get(attrs.getValue("ObjectKey"))).longValue();
                }
            }

            if (obKey == -1)
                throw new Exception();

            UserDbAdapter.delete(UserDbAdapter.getUser(obKey));
        } catch (Exception e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to completely remove this user");
            Log.log(e);
            return;
        }
        response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, null);
    }


    /**
     * Administrator only. The name must be non-blank and unused; the defaulted group gets the
     * admin owners, an optional Description and TemplateKey, and is saved at the end tag.
     */
    private void newGroup(AttributeList attrs) {
        refId = attrs.getValue("RefId");
        if (refId == null)
            return;

        // Only workgroup admin can create groups
        if (!user.isAdmin()) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Only Admin workgroup members can create groups");
            return;
        }

        attValue = attrs.getValue("Groupname");
        obKey = -1;

        if (attValue == null || attValue.trim().length() == 0) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Groupname cannot be blank");
            validated = false;
            return;
        } else {
            try {
                obKey = GroupDbAdapter.getGroupKey(attValue);
                // check uniqueness
                if (obKey > -1) {
                    response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "That groupname already exists");
                    return;
                }
            } catch (PortalException e) {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to check the groupname");
                Log.log(e);
                return;
            }
        }

        try {
            group = GroupDbAdapter.getNewDefaultedGroup();
        } catch (PortalException e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to get new default group");
            Log.log(e);
            return;
        }

        validated = true;
        obRec = group.getObjectRec();
        obRec.setObjectName(attValue);
        setNewUserGroup(ObjectRec.TYPE_GROUP);

        attValue = attrs.getValue("Description");
        if (attValue != null)
            obRec.setDescription(attValue);

        attValue = attrs.getValue("TemplateKey");
        if (attValue != null)
            group.setTemplateKey(Integer.parseInt(attValue));
    }


    /**
     * Administrator only. ObjectKey goes through Integer.parseInt, so a key beyond int range is
     * treated like a temporary key. A blank new name fails the command, while a name already in
     * use is reported and the rest of the edit continues.
     */
    private void editGroup(AttributeList attrs) {
        refId = attrs.getValue("RefId");
        if (refId == null)
            return;

        // Only workgroup admin can edit groups
        if (!user.isAdmin()) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Only Admin workgroup members can edit groups");
            return;
        }

        obKey = -1;
        try {
            try {
                obKey = Integer.parseInt(attrs.getValue("ObjectKey"));
            } catch (NumberFormatException e) {       // check for temporary key
                if (newMap.get(attrs.getValue("ObjectKey")) != null) {
                    obKey = ((Long) newMap.get(attrs.getValue("ObjectKey"))).longValue();
                }
            }

            if (obKey == -1) {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Workgroup not found");
                return;
            }

            if ((group = GroupDbAdapter.getGroup(obKey)) == null) {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Workgroup not found");
                return;
            }
        } catch (PortalException e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to search for group");
            Log.log(e);
            return;
        }

        validated = true;
        if ((attValue = attrs.getValue("Groupname")) != null) {
            try {
                obKey = GroupDbAdapter.getGroupKey(attValue);
                if (attValue.trim().length() == 0) { // no blank group name
                    response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Groupname cannot be blank");
                    validated = false;
                    return;
                } else if (obKey > -1) {
                    response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "That groupname already exists");
                } else {  // all clear to modify groupname
                    group.setObjectName(attValue);
                }
            } catch (PortalException e) {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to search for existing groupname");
            }
        }

        obRec = group.getObjectRec();
        if ((attValue = attrs.getValue("Description")) != null) {
            obRec.setDescription(attValue);
        }

        if ((attValue = attrs.getValue("TemplateKey")) != null) {
            group.setTemplateKey(Integer.parseInt(attValue));
        }
        obRec.setLastModifiedDateTime(System.currentTimeMillis() / 1000);
        obRec.setLastModifiedBy(user.getObjectKey());
    }


    /**
     * Administrator only. The group root, admin and template groups and any group with child
     * groups are refused; otherwise the group's folder, the document with the same key, is
     * deleted, followed by the group.
     */
    private void deleteGroup(AttributeList attrs) {
        // Only workgroup Admin can delete a workgroup
        refId = attrs.getValue("RefId");
        if (refId == null) {
            return;
        }

        if (!user.isAdmin()) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL,
                    "Only Admin workgroup members can remove groups");
            return;
        }

        try {
            obKey = -1;
            try {
                obKey = Long.parseLong(attrs.getValue("ObjectKey"));
            } catch (NumberFormatException e) { // try with temporary key
                if (newMap.get(attrs.getValue("ObjectKey")) != null) {
                    obKey = ((Long) newMap.get(attrs.getValue("ObjectKey"))).longValue();
                }
            }

            if (obKey == -1) {
                throw new Exception();
            } else if (obKey == ObjectRec.GROUP_ROOT_KEY || obKey == ObjectRec.ADMIN_GROUP_KEY || obKey == ObjectRec.TEMPLATE_GROUP_KEY) {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to remove Workgroup");
                return;
            }

            try {
                boolean hasChild = GroupDbAdapter.getGroup(obKey).hasChildGroup();
                // a group with child groups cannot be removed
                if (hasChild) {
                    response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to remove Workgroup");
                    return;
                }
                try {
                    DocumentDbAdapter.deleteFolder(DocumentDbAdapter.getDocument(obKey), user.getObjectKey(), false);
                    GroupDbAdapter.delete(GroupDbAdapter.getGroup(obKey), true);
                } catch (Exception e) {
                    response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to remove Workgroup");
                    Log.log(e);
                    return;
                }
            } catch (Exception e) {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to remove Workgroup");
                return;
            }
        } catch (Exception e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to completely remove group");
            Log.log(e);
            return;
        }
        response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, null);
    }


    /**
     * Joins keys with commas: {4, 7, 9} gives "4,7,9"; null or empty gives "".
     */
    private String groupList(long[] groups) {
        if (groups == null || groups.length == 0) {
            return "";
        }
        StringBuffer b = new StringBuffer(String.valueOf(groups[0]));
        for (int i = 1; i < groups.length; i++) {
            b.append(",").append(groups[i]);
        }
        return b.toString();
    }


    /**
     * Streams the document loaded by SERVEFILE to the caller's output stream, increments the
     * served counter and writes a content-served log entry. The stream is closed and handled set
     * only when every step succeeds.
     */
    private void serveFile() {
        OutputStream out = null;
        try {
            // Pick the output stream according to the source type
            if (source instanceof XMLHandler) {
                out = ((XMLHandler) source).getOutputStream();
            } else if (source instanceof AdminModule) {
                out = ((AdminModule) source).getOutputStream();
            } else {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Unable to obtain output stream.");
                return;
            }

            GlobalData.documentsServed++;
            TransLogRecDbAdapter.insert(System.currentTimeMillis() / 1000, TransLogRec.CONTENT_SERVED_ACTION, TranslatorController.getInstance().getDefaultTranslator().translate("Content Served"), user.getObjectKey(), parent.getObjectKey());
            BufferedInputStream bis = new BufferedInputStream(parent.getInputStream());
            DataPump.pump(bis, out);
            bis.close();
            out.flush();
            out.close();
            out = null;

            handled = true;
        } catch (PortalException e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, e.getMessage());
        } catch (IOException e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, e.getMessage());
        }
    }


    private void handleGroupAssignments(AttributeList attrs) {
        handleGroupAssignments(attrs, doc);
    }


    /**
     * Groups is split on commas and spaces, and GroupOwner is appended when missing: Groups="3, 8"
     * with GroupOwner="5" gives {3, 8, 5}. Without Groups nothing is changed, even when GroupOwner
     * is given, and a non-numeric GroupOwner leaves the Groups list applied on its own.
     */
    private void handleGroupAssignments(AttributeList attrs, Document document) {
        long[] groupkeys = null;
        try {
            String groups = attrs.getValue("Groups");
            if (groups != null) {
                StringTokenizer tokenizer = new StringTokenizer(groups, ", ");
                groupkeys = StringUtility.tokenlongArray(tokenizer);
            }
            String groupOwner = attrs.getValue("GroupOwner");
            if (groupOwner != null) {
                long go = Long.parseLong(groupOwner);
                boolean found = false;
                for (int i = 0; i < groupkeys.length; i++) {
                    if (groupkeys[i] == go) {
                        found = true;
                    }
                }
                if (!found) {
                    long[] temp = new long[groupkeys.length + 1];
                    System.arraycopy(groupkeys, 0, temp, 0, groupkeys.length);
                    temp[groupkeys.length] = go;
                    groupkeys = temp;
                }
            }
        } catch (Exception e) {
        }
        if (groupkeys != null) {
            document.getGroupAssignments().setRelationshipKeys(groupkeys);
        }
    }


    public boolean alreadyHandled() {
        return handled;
    }


    public String getTransId() {
        return transId;
    }


    /**
     * Passwords are base64-encoded in responses only when the login used base64; otherwise they
     * are returned as stored.
     */
    private String encode(String password) {
        if (encType == null)
            return password;
        if (encType.equals("base64")) {
            return MiscUtils.encode(password);
        } else
            return password;
    }


    /**
     * Shares the channel counter with addToMap(), so channels from both paths are numbered in one
     * sequence "C0", "C1" and so on.
     */
    private void addChannelToMap(long keyNumber) {
        if (newMap == null) {
            newMap = new HashMap();
        }
        // for channels
        String key = "C" + (numNewChan++);
        if (key != null) {
            newMap.put(key, new Long(keyNumber));
        }
    }


    /**
     * Gives each new object the next temporary key for its type; other types get no entry. For
     * example, creating a user, then a folder, then another user gives "U0", "F0" and "U1".
     */
    private void addToMap(int objectType, long obKey) {
        if (newMap == null) {
            newMap = new HashMap();
        }
        // Add to hashmap
        String key = null;
        switch (objectType) {
            case ObjectRec.TYPE_USER:
                key = "U" + (numNewUser++);
                break;
            case ObjectRec.TYPE_GROUP:
                key = "G" + (numNewGroup++);
                break;
            case ObjectRec.TYPE_FOLDER:
                key = "F" + (numNewFolder++);
                break;
            case ObjectRec.TYPE_DOCUMENT:
                key = "D" + (numNewDoc++);
                break;
            case ObjectRec.TYPE_CHANNEL:
                key = "C" + (numNewChan++);
                break;
            case ObjectRec.TYPE_MESSENGER:
                key = "M" + (numNewMes++);
                break;
            case ObjectRec.TYPE_WORKPLACE:
                key = "W" + (numNewWorkplace++);
                break;
            default:
                break;
        }

        if (key != null) {
            newMap.put(key, new Long(obKey));
        }
    }


    /**
     * Channels are checked before folders, so a channel that is also a folder is reported as a
     * Channel.
     */
    private static String getObjectType(Document doc) {
        if (doc.isChannel()) {
            return "Channel";
        } else if (doc.isFolder()) {
            return "Folder";
        } else        // regular document
        {
            return "Document";
        }
    }


    /**
     * The keys are cast to int, which keeps only their low 32 bits. Preferences are saved only
     * when emailTo is non-empty, and EMAIL_MSG may then be stored as null.
     */
    private void savePreferences(long queryUserKey, long channelKey, String emailTo, String emailMsg) {
        int objKey = (int) channelKey;
        int userKey = (int) queryUserKey;

        Preferences prefs = null;
        try {
            prefs = new Preferences(objKey, userKey);
        } catch (Exception e) {
            Log.log(e);
        }

        if (emailTo != null && emailTo.length() > 0) {
            prefs.put("EMAIL_TO", emailTo);
            prefs.put("EMAIL_MSG", emailMsg);

            try {
                PreferencesRecDbAdapter.save(prefs);
            } catch (Exception e) {
                Log.log(e);
            }
        }
    }
}
