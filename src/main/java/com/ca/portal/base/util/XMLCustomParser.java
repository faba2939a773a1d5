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

public class XMLCustomParser implements DocumentHandler, ErrorHandler {

  private static boolean debug = false;
  private static final PrintStream systemerr = System.err;
  private static final String TRUE = "true";
  private static final String FALSE = "false";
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
  /**
   * The tag text is WORKPLACEELEMENT, not WORKPLACEENTRY. Documents must use the string value, not
   * the constant name.
   */
  private static final String ELEMENT_WORKPLACEENTRY = "WORKPLACEELEMENT";
  private static final String ELEMENT_NEWWORKPLACEENTRY = "NEWWORKPLACEENTRY";
  private static final String ELEMENT_EDITWORKPLACEENTRY = "EDITWORKPLACEENTRY";
  private static final String ELEMENT_DELETEWORKPLACEENTRY = "DELETEWORKPLACEENTRY";
  private static final String ELEMENT_COPYWORKPLACE = "COPYWORKPLACE";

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
  /**
   * Holds the same text, "Groups", as ATTR_GROUPS, so both constants match the same attribute.
   */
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
  private static final String TYPE_DOCUMENT_STRING = "Document";
  private static final String TYPE_CHANNEL_STRING = "Channel";
  private static final String TYPE_FOLDER_STRING = "Folder";

  private Parser parser;
  private Locator locator;
  private Document doc;
  private String oldPortalURIforDoc = null;
  private Document parent;
  private ObjectRec testObRec;
  private User queryUser;
  private Group group;
  private ObjectRec obRec;
  private File upFile;
  private URLDecodeFilterOutputStream outFile;
  private Calendar cal;
  private User user;
  private boolean saveFile;
  private boolean validated;
  private String attValue;
  /**
   * -1 means no command is active. Otherwise it holds one of the CMD_ codes 0 to 25.
   */
  private int CMD_CURRENT = -1;
  private long obKey;
  private XMLResponse response;
  private String refId;
  private String password;
  private boolean query;
  private boolean hasFields;
  private HashMap params;
  private HashMap remParams;
  private LinkedList attachments;
  private boolean handled;
  private Object source;
  private String transId;
  private String encType;
  private int numNewDoc = 0;
  private int numNewChan = 0;
  private int numNewMes = 0;
  private int numNewFolder = 0;
  private int numNewUser = 0;
  private int numNewGroup = 0;
  private int numNewWorkplace = 0;
  private HashMap newMap;
  private PortalSession userSession;
  private ArrayList addRelRecs;
  private ArrayList delRelRecs;
  private String encoding = null;
  private XMLWorkplaceRequestHelper workplaceRequest;

  /**
   * Turns on debug for all instances when debug mode 1024 is set. debug is static and never set
   * back to false here, so once any instance sees the flag, every later instance logs.
   */
  public XMLCustomParser() {
    if (GlobalData.debugMod(1024)) 
      debug = true;
  }

  /**
   * Parses an XML string. All failures, including a parser that could not be created, are reported
   * through response as severity-2 Failure messages instead of being thrown.
   */
  public void parse(String xmlDoc, boolean makeResponse) {
    start(makeResponse);
    try {
      callParse(new InputSource(new StringReader(xmlDoc)));
    } 
    catch (Exception e) {
      if (debug) 
        Log.log(e);
      // e.getMessage() may be null, and that null is passed on unchanged.
      response.addParseMessage(2, "Failure", e.getMessage());
    }
    cleanUp();
  }

  /**
   * Parses directly from the stream with no length limit. src is stored in source before parsing
   * so handlers can see it.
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
      response.addParseMessage(2, "Failure", e.getMessage());
    }
    cleanUp();
  }

  /**
   * Reads at most contentLength bytes into memory before parsing, so the parser never reads past
   * the declared body. A negative length is rejected as an IOException and reported as a Failure
   * message. If the stream ends early, whatever was read is still parsed.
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
      // The initial capacity is capped at 1024 so a large declared length does not reserve a large
      // buffer up front. A zero length gives an empty buffer and an empty parse.
      ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(contentLength, bufferSize));
      int bytesRead = -1;
      // Each read asks for no more than what is left of contentLength. With contentLength 2500 the
      // reads request 1024, 1024, then 452, so bytes after the declared length stay unread in the
      // stream.
      for (int j = 0; j < contentLength; ) {
        if ((bytesRead = bis.read(b, 0, Math.min(bufferSize, contentLength - j))) != -1) {
          buf.write(b, 0, bytesRead);
          j += bytesRead;
        } 
        else {
          // End of stream before contentLength bytes stops the loop without an error. A short body
          // is handed to the parser as is, and any resulting error comes from the parser.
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
      response.addParseMessage(2, "Failure", e.getMessage());
    }
    cleanUp();
  }

  /**
   * When xml.api.sync.requests is "true", every parse across all instances runs under one static
   * lock, one at a time. Otherwise parses run concurrently, each on its own parser.
   */
  private void callParse(InputSource is) throws Exception {
    if (!syncXML) {
      parser.parse(is);
    } 
    else {
      // lockString is a distinct String object created with new, not a literal. It is therefore
      // not shared through the string pool with unrelated code that might lock on an equal
      // literal.
      synchronized (lockString) {
        parser.parse(is);
      }
    }
  }

  /**
   * Must run before any parse. It creates the response that the handlers and the catch blocks
   * write to, and a fresh parser for this instance. If the parser cannot be built, parser is null.
   * The following callParse then throws, and the parse method's catch records a second Failure.
   */
  private void start(boolean makeResponse) {
    response = new XMLResponse(makeResponse);
    try {
      // The SAX driver class name comes from the xml.sax.parser property. An unknown or missing
      // class lands in the catch below rather than propagating.
      parser = ParserFactory.makeParser(Local.getInstance().get("xml.sax.parser"));
      parser.setDocumentHandler(this);
      parser.setErrorHandler(this);
      // external entities are never fetched; they resolve to empty content
      parser.setEntityResolver(new EntityResolver() {
        // Returning an empty source rather than null stops the parser from opening the systemId
        // itself. Entity references therefore expand to nothing.
        public InputSource resolveEntity(String publicId, String systemId) {
          return new InputSource(new StringReader(""));
        }
      });
    } 
    catch (Exception e) {
      Log.log(e);
      response.addParseMessage(2, "Failure", e.getMessage());
      parser = null;
    }
    // cal is taken fresh per parse, so it reflects the time of this request.
    cal = Calendar.getInstance();
  }

  /**
   * Runs after every parse, including a failed one. It deletes a temporary upload file and closes
   * the decode stream if either was set during the parse. The fields are not reset to null, so a
   * later parse on the same instance would repeat these calls on the same objects.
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
   * Severity 0 marks a warning, 1 a recoverable error (error below), and 2 a fatal one. The same
   * level 2 is used for Failure messages in the parse methods. The message text carries the line
   * and column from the exception.
   */
  public void warning(SAXParseException e) throws SAXException {
    if (debug) {
      systemerr.println("Warning: SAXParseException at line: " + e.getLineNumber() + ", column: " + e.getColumnNumber());
      Log.log(e);
    }
    response.addParseMessage(0, "SAXParseException at line: " + e.getLineNumber() + ", column: " + e.getColumnNumber(), e.getMessage());
  }

  public void error(SAXParseException e) throws SAXException {
    if (debug) {
      systemerr.println("Error: SAXParseException at line: " + e.getLineNumber() + ", column: " + e.getColumnNumber());
      Log.log(e);
    }
    response.addParseMessage(1, "SAXParseException at line: " + e.getLineNumber() + ", column: " + e.getColumnNumber(), e.getMessage());
  }

  /**
   * Logs the problem and returns instead of rethrowing. Whether parsing continues after a fatal
   * error depends on the SAX driver.
   */
  public void fatalError(SAXParseException e) throws SAXException {
    if (debug) {
      systemerr.println("Fatal: SAXParseException at line: " + e.getLineNumber() + ", column: " + e.getColumnNumber());
      Log.log(e);
    }
    response.addParseMessage(2, "SAXParseException at line: " + e.getLineNumber() + ", column: " + e.getColumnNumber(), e.getMessage());
  }

  /**
   * Text from every characters callback accumulates here. Nothing in this method clears it, so any
   * reset has to happen where the buffer is consumed.
   */
  private StringBuffer inlineSB = new StringBuffer();

  public void characters(char[] ch, int start, int length) throws SAXException {
    // SAX may split one text node across several callbacks, so the pieces are appended rather than
    // replacing earlier text.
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
   * Set during element handling when group data changes. The tree refresh then runs once at
   * endDocument instead of once per element.
   */
  private boolean updateGroupTree = false;

  public void endDocument() throws SAXException {
    if (updateGroupTree) {
      try {
        // A failed refresh is only logged. It adds no message to the response, and the changes
        // already made by the document stand.
        ProxyCommand.updateGroupTree();
      } 
      catch (Exception e) {
        Log.log(e);
      }
    }
  }

  private static String lockString = new String();
  private static boolean syncXML = false;

  static {
    try {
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

}
