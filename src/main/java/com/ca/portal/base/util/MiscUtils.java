package com.ca.portal.base.util;

import com.ca.portal.base.ExplorerModule;
import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.PropertyModule;
import com.ca.portal.base.ScheduledContentManager;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.concurrency.DelayedRunnableTaskManager;
import com.ca.portal.base.concurrency.RunnableTaskManager;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.PreferencesRecDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.messaging.MessageService;
import com.ca.portal.base.newspage.DynamicContentScheduleAdapter;
import com.ca.portal.base.newspage.ElementManager;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.ObjectPreferences;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.Preferences;
import com.ca.portal.base.object.Server;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.DocumentRec;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.BufferedReplacer;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.StringUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.mail.MailHandler;
import com.ca.portal.util.mail.StringDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* This class contains miscellaneous utility methods used with the portal.
*/
public class MiscUtils
{
  public final static boolean DEBUG = false;
  /**
   * This is built once when the class loads, from the server address and the servlet root path.
   */
  private final static String SERVER_ROOT_URL = new StringBuffer().append(Local.getInstance().getServer().getAddress()).append(PathUtility.getServletRootPath()).toString();
  /**
   * Notification stays on unless the property is exactly "true".
   */
  private final static boolean ENABLE_NOTIFICATION = !("true".equals(Local.getInstance().get("email.notification.disabled")));

  /**
  * You cannot create a new MiscUtils.
  */
  private MiscUtils()
  {
  }

  /**
  * Save an uploaded file or link as a new document, or update an existing one.
  *
  * @param user   the user doing this
  * @param oldDoc the document to update (or {@code null} for a new document)
  * @param upload the uploaded form data
  * @param response        The HTTP response to write to
  * @param location  the key of the folder to save this file in
  * @return an error message to show to the user, or {@code null}
  * @throws PortalException if this could not be saved correctly for any reason
  */
  public synchronized static String saveFile(Translator translator, User user, Document oldDoc, FormUploadHandler upload, HttpServletResponse response, PortalSession portalSession, long location) throws PortalException
  {
    String errMsg = null;
    long parentLocation = location;

    // where to store this document
    boolean overwrite = false;
    Document newDoc = null;
    if (oldDoc != null)
    {
      overwrite = true;
      // The stored copy is reloaded so that oldDoc keeps the previous values for the size, file
      // name and URI comparisons further down.
      newDoc = DocumentDbAdapter.getDocument( oldDoc.getObjectKey() );

      // Make sure subsequent saves are saved to the destination directory of the new document
      // as opposed to the destination folder of the original upload.
      parentLocation = newDoc.getRelationshipRec().getParentKey();
    }
    else
      newDoc = DocumentDbAdapter.getNewDefaultedDocument();
    DocumentRec newDocRec = newDoc.getDocumentRec();
    ObjectRec newObjectRec = newDoc.getObjectRec();
    OneToMany workgroups = newDoc.getGroupAssignments();

    // limit the upload to the sizelimit specified in the
    // config file
    String sizelimit = Local.getInstance().get("user.folder.size.limit");

    // A missing or blank limit property disables the quota check entirely.
    if (sizelimit == null || sizelimit.trim().length() == 0)
    {
      // ok no limit, save file.....
    }
    else
    {
      // The old size is passed so that replacing a file only charges the growth against the quota.
      long oldFileSize = 0;
      if (oldDoc != null)
        oldFileSize = oldDoc.getDocumentRec().getDocSize();

      if (!hasFileSpace(user, parentLocation, oldFileSize, upload.getFileSize()))
      {
        return translator.translate("Publish denied: Folder size limit reached. Please contact your administrator");
      }
    }

    // figure out what kind of document this is
    boolean isHtmlFile = false;
    // A non-empty file name means either a URL typed in place of a file or a real upload. Each URL
    // branch stores size 0 and shortcut -1.
    if ( (upload.getFilename() != null) && (upload.getFilename().trim().length() > 0) )
    {
      String lowercaseName = upload.getParam("ORIGFILENAME").toLowerCase();
      String lowercaseFileName = upload.getFilename().toLowerCase();

      // check for some special cases
      // check for a URL
      if (
          ( lowercaseName.startsWith("http://") )
        ||
          ( lowercaseName.startsWith("https://") )
        ||
          ( lowercaseName.startsWith("file://") )
        ||
          ( lowercaseName.startsWith("telnet") )
        ||
          ( lowercaseName.startsWith("ftp://") )
         )
      {
        // the user entered a URL
        isHtmlFile = true;
        String filename = upload.getParam("ORIGFILENAME");
        newDocRec.setFileName( filename );
        newDocRec.setDocSize(0);
        newDocRec.setShortcut(-1);
      }
      else if (
          ( lowercaseFileName.startsWith("http://") )
        ||
          ( lowercaseFileName.startsWith("https://") )
        ||
          ( lowercaseFileName.startsWith("file://") )
        ||
          ( lowercaseFileName.startsWith("telnet") )
        ||
          ( lowercaseFileName.startsWith("ftp://") )
         )
      {
        isHtmlFile = true;
        newDocRec.setFileName( upload.getFilename() );
        newDocRec.setDocSize(0);
        newDocRec.setShortcut(-1);
      }
      else if (
          (upload.getFileSize() == 0)
        &&
          (lowercaseName.indexOf(":\\") == 0)
        )
      {
        // the user entered a new URL
        isHtmlFile = true;
        String filename = upload.getParam("ORIGFILENAME");

        // make the form of the URL right!
        filename = new StringBuffer().append("http://").append(filename).toString();
        newDocRec.setFileName( filename );
        newDocRec.setDocSize(0);
        newDocRec.setShortcut(-1);
      }
      else if (
          (upload.getFileSize() == 0)
        && (lowercaseFileName.indexOf("://") == -1)
        && (upload.getParam("NEWFILENAME").indexOf("://") != -1)
        )
        {
          // the user entered a new URL that only shows up in NEWFILENAME
          isHtmlFile = true;
          String filename = upload.getParam("NEWFILENAME");
          newDocRec.setFileName( filename );
          newDocRec.setDocSize(0);
          newDocRec.setShortcut(-1);
        }
        else
      {
        // the file is a real file on disk--not just a name
        // save it

        // the user entered a new filename
        String oldFilename = upload.getFilename();
        String filename = oldFilename;

        // rename the file as appropriate
        if (overwrite == false)
        {
          // dynamic content being uploaded is not renamed
          if (upload.getContentType().toLowerCase().equals("portal/dynamic-content") == false)
          {
            filename = DocumentUtility.getFirstAvailableFilename(filename, parentLocation);
          }
          if (oldFilename.equals(filename) == false)
          {
            portalSession.setMsg( translator.translate("Conflict occurred. Renamed file to {0}.", new String[] { filename }) );
          }
        }
        else
        {
          // when overwriting with a different filename, only dynamic content is renamed
          if (filename.equals(newDocRec.getFileName()) == false)
          {
            if (upload.getContentType().toLowerCase().equals("portal/dynamic-content"))
            {
              filename = DocumentUtility.getFirstAvailableFilename(filename, parentLocation);
            }
            if (oldFilename.equals(filename) == false)
            {
              portalSession.setMsg( translator.translate("Conflict occurred. Renamed file to {0}.", new String[] { filename }) );
            }
          }
        }

        newDocRec.setFileName( filename );
        newDocRec.setDocSize( upload.getFileSize() );
        newDocRec.setShortcut(-1);
      } // end "else" for the default case of saving this file to disk
    }
    else
    {
      // no file uploaded
      if (oldDoc != null)
      {
        // we are editing an old document but wanting to save some metadata
        // check to see if the user wants to change the URL of the document
        String link = upload.getParam("PUBLISH_URL");
        if ( (link != null) && (link.length() > 0) )
        {
          // the user wants to change the URL of the document
          if (
              (link.startsWith("http://") == false)
            &&
              (link.startsWith("file://") == false)
            &&
              (link.startsWith("https://") == false)
            &&
              (link.startsWith("telnet://") == false)
            &&
              (link.startsWith("ftp://") == false)
             )
          {
            // A PUBLISH_URL without a scheme is taken as a class reference only for dynamic
            // content. Otherwise the old file name, size and shortcut are kept.
            if (upload.getParam("DOCTYPE").equalsIgnoreCase("portal/dynamic-content"))
            {
              // handle the creation of dynamic content, which is never a real URL but a reference
              // to a Java class file
              newDocRec.setFileName(link);
              newDocRec.setDocSize(0);
              newDocRec.setShortcut(-1);
            }
            else
            {
              overwrite = false;
              newDocRec.setFileName(oldDoc.getDocumentRec().getFileName());
              newDocRec.setDocSize(oldDoc.getDocumentRec().getDocSize());
              newDocRec.setShortcut(oldDoc.getDocumentRec().getShortcut());
            }
          }
          else
          {
            isHtmlFile = true;
            newDocRec.setFileName(link);
            newDocRec.setDocSize(0);
            newDocRec.setShortcut(-1);
          }
        } // end "if the user wants to change the doc's URL"
      }
      else
      {
        // a new document without an uploaded file has to be a URL,
        // otherwise we cannot know what this file is
        String link = upload.getParam("PUBLISH_URL");
        // A new document without an uploaded file must have a PUBLISH_URL with one of these
        // schemes, or nothing is saved.
        if ( (link != null) && (link.length() > 0) &&
           ( (link.startsWith("http://"))  ||
            (link.startsWith("file://"))   ||
            (link.startsWith("https://"))   ||
            (link.startsWith("telnet://")) ||
            (link.startsWith("ftp://")) )
           )
        {
          isHtmlFile = true;
          newDocRec.setFileName( link );
          newDocRec.setDocSize(0);
          newDocRec.setShortcut(-1);
        }
        else
          return translator.translate("Content not found.");
      }
    }

    // is this an RSS link or normal link?
    boolean isRssUrl = false;
    boolean isPreparsedUrl = false;
    boolean isVariableUrl = false;
    boolean isDynamicContent = false;
    boolean isDiscussion = false;
    String docType = upload.getParam("DOCTYPE");
    if (docType != null && docType.trim().length() > 0)
    {
      if ( "portal/rss-url".equals(docType) )
      {
        isRssUrl = true;
      }
      else if ( "portal/preparsed-url".equals(docType) )
      {
        isPreparsedUrl = true;
      }
      else if ( "portal/variable-url".equals(docType) )
      {
        isVariableUrl = true;
      }
      else if ( "portal/discussion".equals(docType) )
      {
        isDiscussion = true;
      }
      else if ( "portal/dynamic-content".equals(docType) )
      {
        // only available to admin
        if (user.isAdmin() == false)
        {
          portalSession.setMsg(translator.translate("Access denied."));
          return null;
        }
        isDynamicContent = true;
      }
    }

    // getting update schedule
    int schedule = 0;
    if (upload.getParam("SCHEDULE") != null && upload.getParam("SCHEDULE").trim().length() > 0)
    {
      // A non-numeric SCHEDULE is ignored and leaves 0.
      try { schedule = Integer.parseInt( upload.getParam("SCHEDULE") ); } catch(NumberFormatException ne) {}
    }

    // Required
    newDocRec.setRequired(false);
    if ( (user.isAdmin() == true) && (("on".equals(upload.getParam("ISREQUIRED")) || "true".equals(upload.getParam("ISREQUIRED")))) )
    {
      newDocRec.setRequired(true);
    }

    boolean canConfig = false;
    // Admins can always set the display flags. Writers can set them only when the property is
    // "writeable" in any case. Everyone else keeps the stored flags.
    canConfig = (user.isAdmin() == true) || (user.canWrite(newDoc) == true && "writeable".equalsIgnoreCase(Local.getInstance().get("knowledge.portlet.config.authority")));
    if (canConfig == true)
    {
      newDocRec.setMinimizable(false);
      newDocRec.setDetachable(false);

      // Minimizable
      if (("on".equals(upload.getParam("MINIMIZABLE")) || "true".equals(upload.getParam("MINIMIZABLE"))))
      {
        newDocRec.setMinimizable(true);
      }

      // Detachable
      if (("on".equals(upload.getParam("DETACHABLE")) || "true".equals(upload.getParam("DETACHABLE"))))
      {
        newDocRec.setDetachable(true);
      }
    } // end "if this admin or writer"

    // Save owner and group owner
    if (oldDoc != null)
    {
      // editing the metadata of an existing document

      // permissions could have been changed
      String groupsFromUI = upload.getParam("GROUP");

      oldDoc.getObjectRec().setGroupOwner(-1L);

      // GROUP is expected in every form. Its comma-separated keys replace the existing group
      // assignments.
      StringTokenizer tokenizer = new StringTokenizer(groupsFromUI, ",");
      long[] groupkeys = StringUtility.tokenlongArray(tokenizer);
      try
      {
        // An unknown CHANGEOWNER user ends the save with that message as the return value, before
        // anything is written.
        checkOwnership(translator, upload.getParam("CHANGEOWNER"), groupkeys, newObjectRec, workgroups);
      }
      catch (PortalException pe)
      {
        errMsg = pe.getMessage();
        return errMsg;
      }

      long parentKey = oldDoc.getRelationshipRec().getParentKey();

      long objectKey = oldDoc.getObjectKey();

      String oldName = upload.getParam("TITLE");

      // The document's own key is passed with its parent. A clash gets a "_n" suffix and the user
      // is told.
      String newName = getFirstAvailableObjectname( oldName, objectKey, parentKey );

      // if we find another objectname, set it
      if ( ! newName.equals(oldName) )
      {
        portalSession.setMsg(translator.translate("Document already exists, renaming {0} to {1}.", new String[] { oldName, newName }) );
      }

      // getValidName with false only turns "~" into spaces.
      newDoc.setObjectName( getValidName(newName, false) );

      if (newObjectRec.getObjectName().trim().length() < 1)
        return translator.translate("Object title not specified.");
    }
    else
    {
      // we are saving a completely new document
      // make sure we save the correct information
      if (isDiscussion)
        newObjectRec.setObjectTypeKey( ObjectRec.TYPE_DISCUSSION ); // discussion
      newObjectRec.setOwnerKey( user.getObjectKey() );
      newObjectRec.setGroupOwner(-1);
      String groupsFromUI = upload.getParam("GROUP");
      StringTokenizer tokenizer = new StringTokenizer(groupsFromUI, ",");
      long[] groupkeys = StringUtility.tokenlongArray(tokenizer);
      workgroups.setRelationshipKeys(groupkeys);

      // save some date stamps too
      newObjectRec.setCreateDate( (System.currentTimeMillis()/1000) );
      newObjectRec.setCreator( user.getObjectKey() );

      String oldName = upload.getParam("TITLE");
      // With no TITLE, the file name or URL becomes the title. A name over 50 characters is cut to
      // its first 50 plus the translated "...".
      if (oldName.length() == 0)
      {
        String filename = newDocRec.getFileName();
        if (filename != null && filename.length() > 50)
        {
          filename =
            new StringBuffer().append(filename.substring(0,50)).append(translator.translate("...")).toString();
        }

        newDoc.setObjectName( getValidName( filename, false) );

        if (isHtmlFile)
        {
          // set the mime type to text/HTML
          newDocRec.setMimeType("text/html");
        }

        // An empty title is reported straight to the response, as a page for browsers or an XML
        // FAIL status otherwise. The null return means the caller writes nothing more.
        if (newObjectRec.getObjectName().trim().length() == 0)
        {
          if (upload.isBrowserUpload())
          {
            GlobalData.showError(response, translator.translate("Object title not specified."), portalSession);
          }
          else // A non-browser upload.
          {
            StringBuffer toUser = new StringBuffer();
            toUser.append(new StringBuffer().append("<?XML VERSION=\"1.0\" ENCODING=\"").append(GlobalData.getXMLEncoding()).append("\"?>\n").toString())
                  .append("<STATUS RESULT=\"FAIL\">")
                  .append(translator.translate("Object title not specified."))
                  .append("</STATUS>\n");

            GlobalData.doContent(response, toUser.toString(), "text/plain", portalSession);
          }
          return null;
        }
      }
      else
      {
        String newName = getFirstAvailableObjectname( oldName, -1, location );

        // if we find another objectname, set it
        if ( ! newName.equals(oldName) )
        {
          portalSession.setMsg(translator.translate("Document already exists, renaming {0} to {1}.", new String[] { oldName, newName }));
        }

        newDoc.setObjectName( getValidName( newName, false) );
      }
    } // end "not overwrite"

    // save the locale setting
    newDocRec.setLocale( upload.getParam("LOCALE") );
    // A missing locale falls back to en_US.
    if (newDocRec.getLocale().length() < 1)
      newDocRec.setLocale("en_US");

    // a location of -1 means an existing document is being updated
    boolean isUpdate = (location == -1);

    /* add in the relative uri path to this document */
    if (isUpdate == false)
    {
      String relativeURI = null;
      if (isDynamicContent)
      {
        Document parentDoc = DocumentDbAdapter.getDocument(location);
        relativeURI = parentDoc.getPortalPathAsURI();
        relativeURI = new StringBuffer().append(relativeURI).append(newDoc.getObjectName()).toString();
        newDocRec.setRelativeURI(relativeURI);
        // Dropping the cached element forces it to be loaded again with the new settings.
        ElementManager.getInstance().removeElement(newDoc.getObjectKey()); //guarantees a reload when an update occurs

      }
      else
      {
        Document parentDoc = DocumentDbAdapter.getDocument(location);
        relativeURI = parentDoc.getPortalPathAsURI();
        relativeURI = new StringBuffer().append(relativeURI).append(newDocRec.getFileName()).toString();
        newDocRec.setRelativeURI(relativeURI);
      }
    }
    /* else check old vs newDoc's filename
       ie. if it has changed then change relative uri accordingly */
    else
    {
      // The relative URI is rebuilt only when the file name changed, and only under the stored
      // parent.
      if (oldDoc.getFileName().equals(newDoc.getFileName()) == false)
      {
        String parentRelativeURI = null;
        if (isDynamicContent)
        {
          Document parentDoc = DocumentDbAdapter.getDocument(oldDoc.getRelationshipRec().getParentKey());
          parentRelativeURI = parentDoc.getPortalPathAsURI();
          String newRelativeURI = new StringBuffer().append(parentRelativeURI).append(newDoc.getObjectName()).toString();
          newDocRec.setRelativeURI(newRelativeURI);
          ElementManager.getInstance().removeElement(newDoc.getObjectKey()); //guarantees a reload when an update occurs

        }
        else
        {
          Document parentDoc = DocumentDbAdapter.getDocument(oldDoc.getRelationshipRec().getParentKey());
          parentRelativeURI = parentDoc.getPortalPathAsURI();
          String newRelativeURI = new StringBuffer().append(parentRelativeURI).append(newDoc.getFileName()).toString();
          newDocRec.setRelativeURI(newRelativeURI);
        }

      }
    }

    if (oldDoc == null)
    {
      // where to save this
      newDocRec.setLocation(location);
      newDocRec.setMountPointer(Mount.getMountPointer());
      newDoc.getRelationshipRec().setParentKey(location);
      newDoc.getRelationshipRec().setRelationshipType(RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER); // child
      newDoc.getRelationshipRec().setSortOrder(0);

      // set the type (HTML docs are special)
      if (docType != null && docType.trim().length() > 0)
      {
        // RSS, preparsed and variable URLs keep their doc type as the MIME type. Links are stored
        // as text/html. Otherwise the DOCTYPE is used, or the upload's content type when no
        // DOCTYPE was sent.
        if (isRssUrl || isPreparsedUrl || isVariableUrl)
        {
          newDocRec.setMimeType(docType);
        }
        else // HTML docs are special.
        {
          if (isHtmlFile)
          {
            newDocRec.setMimeType("text/html");
          }
          else
          {
            newDocRec.setMimeType(docType);
          }
        }
      }
      else
      {
        if (isRssUrl || isPreparsedUrl || isVariableUrl)
        {
          newDocRec.setMimeType(docType);
        }
        else // HTML docs are special.
        {
          if (isHtmlFile)
          {
            newDocRec.setMimeType("text/html");
          }
          else
          {
            newDocRec.setMimeType( upload.getContentType() );
          }
        }
      }
    } // end "we're saving a whole new doc"
    else
    {
      // there was an old doc
      if (isRssUrl || isPreparsedUrl || isVariableUrl)
      {
        newDocRec.setMimeType(docType);
      }
      else // HTML docs are special.
      {
        if (isHtmlFile)
        {
          newDocRec.setMimeType("text/html");
        }
        else
        {
          if (docType != null && docType.trim().length() > 0)
          {
            newDocRec.setMimeType(docType);
          }
          else
          {
            // With no DOCTYPE and no new file, the stored MIME type is left unchanged.
            if (upload.getFilename() != null)
            {
              newDocRec.setMimeType( upload.getContentType() );
            }
          }
        }
      }
    } // end "overwriting"

    // links, RSS urls, preparsed urls and dynamic content get an update schedule
    boolean isLink = newDoc.isLink();
    // Only these kinds use the update schedule. Other documents keep their stored value.
    if (isLink || isRssUrl || isPreparsedUrl || isDynamicContent)
    {
      // type link, so save the schedule info
      newDocRec.setSchedule(schedule);
    }

    String password = upload.getParam("PASSWORD").trim();
    String passwordAgain = upload.getParam("PASSWORDAGAIN").trim();
    // A mismatch keeps the stored password. The save still goes ahead and the HTML message is
    // returned at the end.
    if (password.equals(passwordAgain) == false)
    {
      errMsg = new StringBuffer().append("<CENTER><B>").append(translator.translate("Unable to set password:  The two passwords do not match.")).append("</B></CENTER>").toString();
    }
    else
    {
      newObjectRec.setPassword(password);
    }

    newDocRec.setHeadline( upload.getParam("HEADLINE") );
    String descrip = upload.getParam("DESCRIP");
    if ((descrip != null) && (descrip.length() > PortalDatabase.getDatabaseMaxTextLength()))
    {
      // Cut to one below the maximum. For example, a maximum of 4000 stores 3999 characters.
      descrip = descrip.substring(0, (PortalDatabase.getDatabaseMaxTextLength() - 1));
    }
    newObjectRec.setDescription( descrip );

    // save the target of this document
    if (upload.getParam("TARGET") != null)
      newDocRec.setTarget(upload.getParam("TARGET"));

    // expires
    String expireDate = upload.getParam("EX_YEAR");
    if (expireDate != null && expireDate.length() > 0 && expireDate.equals("-1") == false)
    {
      try
      {
        Calendar cal = Calendar.getInstance();
        cal.set(Integer.parseInt(expireDate),
                (Integer.parseInt(upload.getParam("EX_MONTH")) - 1),
                Integer.parseInt(upload.getParam("EX_DAY")),
                Integer.parseInt(upload.getParam("EX_HOUR")),
                Integer.parseInt(upload.getParam("EX_MIN")));
        // The expiry is stored in minutes since the epoch: 2000000000000 ms / 1000 / 60 =
        // 33333333. cal.set leaves the current seconds and milliseconds in place, and this
        // division drops them. The month field is 0-based, hence the -1. A missing or non-numeric
        // part falls into the catch and means never expire.
        newDocRec.setExpires( (cal.getTime().getTime()/1000) / 60 );
      }
      catch (Exception e)
      {
        // there was a problem, so never expire this
        newDocRec.setExpires(-1);
      }
    }
    else
    {
      // never expire
      newDocRec.setExpires(-1);
    }

    if (oldDoc == null) // it's a new doc
    {
      // the document record keeps track of the server
      newDocRec.setServerKey( Local.getServer().getServerKey() ) ;
    } // end "it is a new doc"

    try
    {
      int proxyVal = 0;
      String proxy = upload.getParam("PROXY");
      // Only "true" (in any case) or "1" turns the proxy on.
      if ( (proxy != null) &&
           ( proxy.equalsIgnoreCase("true") || proxy.equals("1") )
         )
         proxyVal = 1;
      newDocRec.setProxy(proxyVal);
    } // end "try"
    catch (NumberFormatException nfe)
    {
      newDocRec.setProxy(0);
    }

    /* save the permissions */
    int perms = ObjectRec.PUBVIEW;
    // A numeric PERMISSIONS value wins. Otherwise the permissions are worked out from the form's
    // fields.
    try { perms = Integer.parseInt( upload.getParam("PERMISSIONS") ); }
    catch (NumberFormatException nfe) { perms = PortalHtmlHelper.calcPerms(upload); }
    newObjectRec.setPermissions(perms);

    newObjectRec.setLastModifiedBy(user.getObjectKey());
    // Timestamps here are in seconds, not milliseconds.
    newObjectRec.setLastModifiedDateTime( (System.currentTimeMillis()/1000) );

    // save the document
    if (oldDoc == null)
    {
      try
      {
        if (isHtmlFile)
        {
          DocumentDbAdapter.saveDocument(newDoc, user.getObjectKey());
        }
        else
        {
          // not a url, so we always have to do this
          File newfile = upload.getUpFile();
          // An empty or missing upload file is saved without content.
          if (newfile.exists() && newfile.length() > 0)
          {
            newDoc.setInputStream(new FileInputStream(newfile));
          }
          DocumentDbAdapter.saveDocument(newDoc, user.getObjectKey());
        }

        // add HITS as needed
        DocumentDbAdapter.updateDocumentRelatives( newDoc.getObjectKey(), user.getObjectKey() );
      }
      catch (Exception e)
      {
        if (upload.isBrowserUpload())
        {
          GlobalData.showError(response, translator.translate("Unable to save the document on the Portal server: {0}", new String[] { e.getMessage() }), portalSession);
        }
        else // A non-browser upload.
        {
          StringBuffer toUser = new StringBuffer();
          toUser.append(new StringBuffer().append("<?XML VERSION=\"1.0\" ENCODING=\"").append(GlobalData.getXMLEncoding()).append("\"?>\n").toString())
                .append("<STATUS RESULT=\"FAIL\">")
                .append(e.getMessage())
                .append("</STATUS>\n");
          GlobalData.doContent(response, toUser.toString(), "text/plain", portalSession);
        }
        return null;
      }

      // Everything's okay so far. Note that if it is a webform submission,
      // we don't need to return anything.
      if (upload.isBrowserUpload() == false)
      {
        // everything's fine
        StringBuffer toUser = new StringBuffer();
        toUser.append(new StringBuffer().append("<?XML VERSION=\"1.0\" ENCODING=\"").append(GlobalData.getXMLEncoding()).append("\"?>\n").toString())
              .append("<STATUS RESULT=\"SUCCESS\"></STATUS>\n");
        GlobalData.doContent(response, toUser.toString(), "text/plain", portalSession);
      }
    }
    else // Overwriting an existing document.
    {
      try
      {
        // Errors opening the file are ignored. The save then goes ahead without new content.
        File newfile = upload.getUpFile();
        if (newfile.exists() && newfile.length() > 0)
        {
          newDoc.setInputStream(new FileInputStream(newfile));
        }
      }
      catch (Exception e) {}

      DocumentDbAdapter.saveDocument(newDoc, user.getObjectKey());

      // add HITS as needed
      DocumentDbAdapter.updateDocumentRelatives( newDoc.getObjectKey(), user.getObjectKey() );
    } // end "if the doc has been overwritten"

    if (oldDoc != null)
    {
      // The order is flush, remove, then re-add. Cached content is dropped and the scheduler entry
      // is rebuilt from the saved document.
      if ((isRssUrl == true) || (isPreparsedUrl == true))
      {
        // We're updating an RSS or preparsed channel.
        // flush out any "old" content
        // this forces a rebuild
        ScheduledContentManager.getInstance().flushContentForDocument( newDoc.getObjectKey() );

        // Remove the previous entry before re-adding it
        ScheduledContentManager.getInstance().removeContentFromScheduler( newDoc.getObjectKey() );

        // re-add the new one
        ScheduledContentManager.getInstance().getContentForDocument( newDoc.getObjectKey(), portalSession );
      }

      // The element is removed from the scheduler first so it is not registered twice. A schedule
      // of 0 leaves it unscheduled after the update.
      if (isDynamicContent == true)
      {
        String className = newDoc.getFileName();
        if (className == null)
        {
          throw new PortalException();
        }

        DynamicContentScheduleAdapter theElement = ElementManager.getInstance().getElement(newDoc.getObjectKey(), className);

        if (theElement != null)
        {
          GlobalData.getScheduler().removeScheduleEventListener(theElement);

          // a schedule of 0 means there is no update to be set
          if (schedule > 0)
          {
            theElement.setSchedule(schedule, true, System.currentTimeMillis());
          }
        }
        else
        {
          throw new PortalException(translator.translate("Failed to instantiate class"));
        }
      }
    }
    else
    {
      if ((isRssUrl == true) || (isPreparsedUrl == true))
      {
        // get the new RSS or preparsed channel parsed
        ScheduledContentManager.getInstance().getContentForDocument( newDoc.getObjectKey(), portalSession );
      }

      if (isDynamicContent == true)
      {
        String className = newDoc.getFileName();
        if (className == null)
        {
          throw new PortalException();
        }

        DynamicContentScheduleAdapter theElement = ElementManager.getInstance().getElement(newDoc.getObjectKey(), className);

        if (theElement != null)
        {
          // a schedule of 0 means there is no update to be set
          if (schedule > 0)
          {
            theElement.setSchedule(schedule, true, System.currentTimeMillis());
          }
        }
        else
        {
          throw new PortalException(translator.translate("Failed to instantiate class"));
        }
      }
    }

    // Send notification e-mail
    if ( (ENABLE_NOTIFICATION == true) && ("true".equals( upload.getParam("NOTIFY_UPDATE") ) == true) )
    {
      // Mail is sent on a background task, so failures here only come from queuing it.
      try { startEmailNotifyThread(newDoc, user.getObjectKey()); }
      catch (Exception e) { Log.log(e); }
    } // end "if there is an email to send"

    // save e-mail notification information
    String to = upload.getParam("EMAIL_TO");
    String subject = upload.getParam("EMAIL_SUBJECT");
    String message = upload.getParam("EMAIL_MSG");
    processEmailPrefs(to, subject, message, user, newDoc.getObjectKey());

    // save any query associated with this document
    String query = upload.getParam("QUERY");
    boolean doQuery = (query != null && query.length() > 0);
    if (doQuery)
    {
      try
      {
        Preferences prefs = new Preferences( newDoc.getObjectKey(), -1 );
        prefs.put("SEARCH", query);
        PreferencesRecDbAdapter.save(prefs);
      }
      catch (Exception e)
      {
        throw new PortalException(e);
      }
    }

    // see if we want to be assigned to any channels
    String previousChannels = null;
    String newChannels = null;
    String channels = upload.getParam("ASSIGN_CHANNELS");
    previousChannels = upload.getParam("PREV_CHANNELS");
    newChannels = channels;
    // Earlier channel assignments are merged first when PREV_CHANNELS is present.
    if (previousChannels != null && previousChannels.trim().length() > 0)
    {
      newChannels = ExplorerModule.mergeChannelAssignments(channels, previousChannels, user, newDoc.getObjectKey(), portalSession);
    }

    ExplorerModule.addDocumentToChannels(newChannels, newDoc.getObjectKey(), user, portalSession);

    return errMsg;
  }

  /**
  * Decompress an uploaded archive into a folder in the background.
  * @param parentKey the key of the folder to unpack into
  */
  public static String saveCompressed(Translator translator, User user, HttpServletRequest request, PortalSession session, long parentKey) throws PortalException
  {
    FormUploadHandler upload = null;
    try
    {
      List files = new ArrayList();
      // Only the SSOBJECT field is taken as the uploaded file.
      files.add("SSOBJECT");

      upload = new FormUploadHandler(request, files);
    }
    catch (Exception e)
    {
      throw new PortalException(translator.translate("Unable to decompress this file."));
    }

    // get the permissions for the unpacked files
    int folderPrivs = PortalHtmlHelper.calcPerms(upload, "FOLDERPERMS");
    int docPrivs = PortalHtmlHelper.calcPerms(upload, "DOCPERMS");

    // get owner/group
    String groupsFromUI = upload.getParam("GROUP");
    StringTokenizer tokenizer = new StringTokenizer(groupsFromUI, ",");
    long[] groupOwner = StringUtility.tokenlongArray(tokenizer);

    // uncompress the file into a directory
    // the actual uncompression may take a long time
    // so we want to do that async so the user isn't waiting
    // around
    if (upload.getFilename() != null)
    {
      // Unpacking runs in the background. Its errors reach the user only through the session
      // message.
      RunnableTaskManager.run( new UncompressArchive(upload, parentKey, folderPrivs, docPrivs, groupOwner, session, user, translator) );
    }

    // This message is set even when no file was sent.
    session.setMsg( translator.translate("File successfully uploaded. Content will be available shortly.") );
    return null;
  }

  public static String saveFolder(Translator translator, User user, long objectKey, HttpServletRequest request, PortalSession portalSession)  throws PortalException
  {
    return saveFolder(translator, user, objectKey, request, "portal/folder", portalSession);
  }

  public static String saveChannel(Translator translator, User user, long objectKey, HttpServletRequest request, PortalSession portalSession)  throws PortalException
  {
    return saveFolder(translator, user, objectKey, request, "portal/channel", portalSession);
  }

  /**
   * This is shared by folders and channels. Being static and synchronized, it holds the same class
   * lock as saveFile and saveShortcut, so these saves run one at a time.
   */
  private synchronized static String saveFolder(Translator translator, User user, long objectKey, HttpServletRequest request, String doctype, PortalSession portalSession)  throws PortalException
  {
    // folders and channels
    boolean isNew = false;
    Document doc = null;
    DocumentRec docRec = null;
    ObjectRec objectRec = null;
    OneToMany groupAssignments = null;
    String msg = null;
    String oldContentId = null;
    String oldFolderURI = null;
    String objectName = null;
    boolean recurseFolderPerms = false;
    boolean recurseFolderOwner = false;

    try
    {
      // get the unique object name under the parent
      long parentKey = -1;
      // A new folder needs a PARENT key. An existing one uses its stored parent.
      if (objectKey == -1)
      {
        parentKey = Long.parseLong( getParameter(request, "PARENT", "-1") );
        if (parentKey == -1)
          throw new PortalException(translator.translate("Parent Key not found."));
      }
      else
      {
        parentKey = (DocumentDbAdapter.getDocument(objectKey)).getRelationshipRec().getParentKey();
      }

      // get the unique name for this folder
      objectName = getParameter(request, "TITLE", "");

      objectName = getFirstAvailableObjectname(objectName, objectKey, parentKey);

    } catch (Exception e)
    {
      // A missing parent or lookup failure is returned as the message, and nothing is saved.
      return e.getMessage();
    }

    // if there is no object key for what we're dealing with
    // we are saving a new doc
    if (objectKey == -1)
    {
      doc = DocumentDbAdapter.getNewDefaultedDocument();
      isNew = true;
    }
    else
    {
      doc = DocumentDbAdapter.getDocument(objectKey);
      // The old path is kept to move stored metadata if the folder's path changes.
      oldContentId = new StringBuffer().append(doc.getMountPoint()).append(doc.getPortalPathAsURI()).toString();
      oldFolderURI = doc.getPortalPathAsURI();
    }
    if (doc == null)
      throw new PortalException(translator.translate("Document not found."));
    docRec = doc.getDocumentRec();
    objectRec = doc.getObjectRec();
    groupAssignments = doc.getGroupAssignments();

    // delete any cached content if the old and new document titles are
    // different
    String oldObjectName = doc.getObjectName();
    String newObjectName = getValidName(objectName, true);
    try {
    if ((oldObjectName != null) && (oldObjectName.equals(newObjectName)==false)) {
    	// The pattern is read before setObjectName below, so cached documents under the old path
    	// are invalidated. Other portals get the same pattern through a remote event. Any failure
    	// here is ignored and the rename still goes ahead.
    	String pattern = doc.getPortalPathAsURI();
        DocumentDbAdapter.invalidateDocsWithURIPattern(pattern);
        // tell the other portals to invalidate this URI pattern as well
        PortalEvent ev = new PortalEvent(PortalEvent.TYPE_FOLDER_CHANGED, pattern);
        MessageService.getMessageService().sendMessageForRemote(ev);
    }
    } catch (Exception e) {}
    doc.setObjectName( newObjectName );

    if (objectRec.getObjectName().length() < 1)
      throw new PortalException(translator.translate("Folder title not specified."));

    docRec.setRequired(false);
    if ( (user.isAdmin() == true) && (("on".equals( request.getParameter("ISREQUIRED") ) || "true".equals( request.getParameter("ISREQUIRED") ))) )
    {
      docRec.setRequired( true );
    }

    if ( (user.isAdmin() == true) || (user.canWrite(doc) == true && "writeable".equalsIgnoreCase(Local.getInstance().get("knowledge.portlet.config.authority"))) )
    {
      // Minimizable
      docRec.setMinimizable(true);
      // Detachable
      docRec.setDetachable(true);

      if ( ! ("on".equals( request.getParameter("MINIMIZABLE") ) || "true".equals( request.getParameter("MINIMIZABLE") ) ))
      {
        docRec.setMinimizable(false);
      }
      // Detachable
      if ( ! ("on".equals( request.getParameter("DETACHABLE") ) || "true".equals( request.getParameter("DETACHABLE") ) ))
      {
        docRec.setDetachable(false);
      }
    }

    // if we are saving a new folder, we need to set some defaults
    if (isNew)
    {
      objectRec.setObjectTypeKey( ObjectRec.TYPE_FOLDER ); // folder
      objectRec.setCreator( user.getObjectKey() ) ;
      objectRec.setCreateDate( (System.currentTimeMillis()/ 1000) );
      objectRec.setOwnerKey( user.getObjectKey() );
      objectRec.setGroupOwner(-1);
      String groupsFromUI = getParameter(request, "GROUP", "");
      StringTokenizer tokenizer = new StringTokenizer(groupsFromUI, ",");
      long[] groupkeys = StringUtility.tokenlongArray(tokenizer);
      groupAssignments.setRelationshipKeys(groupkeys);

      docRec.setLocation( Long.parseLong( getParameter(request, "PARENT", "-1") ) );

      doc.getRelationshipRec().setParentKey( getParameter(request, "PARENT", -1L) );
      doc.getRelationshipRec().setRelationshipType(RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER); // child
      doc.getRelationshipRec().setSortOrder(0);
      docRec.setMimeType(doctype);

      // the document record keeps track of the server
      docRec.setServerKey( Local.getServer().getServerKey() ) ;
    }
    else // saving an existing one
    {
      // update metadata
      String groupsFromUI = getParameter(request, "GROUP", "");
      StringTokenizer tokenizer = new StringTokenizer(groupsFromUI, ",");
      long[] groupkeys = StringUtility.tokenlongArray(tokenizer);
      checkOwnership(translator, getParameter(request, "CHANGEOWNER", null), groupkeys, objectRec, groupAssignments);

      // The validation code is reset to -1 on every update.
      objectRec.setValidationCode(-1L);

      // check to see if they want to recurse the permissions on a save
      String recursePerms = getParameter(request, "RECURSEPERMS", null);
      String recurseOwner = getParameter(request, "RECURSEOWNER", null);
      if ("true".equals(recursePerms))
      {
        recurseFolderPerms = true;
      }
      if ("true".equals(recurseOwner))
      {
        recurseFolderOwner = true;
      }
    }

    // update all metadata
    objectRec.setLastModifiedBy( user.getObjectKey() );
    objectRec.setLastModifiedDateTime( (System.currentTimeMillis()/1000) );

    // permissions
    int perms = PortalHtmlHelper.calcPerms(request);
    objectRec.setPermissions( perms );

    docRec.setLocale( getParameter(request, "LOCALE", "en_US") );

    // save the mount pointer
    docRec.setMountPointer( Mount.getMountPointer() );

    // get the password
    String password = getParameter(request, "PASSWORD", "").trim();
    String passwordAgain = getParameter(request, "PASSWORDAGAIN", "").trim();
    if (password.equals(passwordAgain) == false)
      msg = new StringBuffer().append("<CENTER><B>").append(translator.translate("Unable to set password:  The two passwords do not match.")).append("</B></CENTER>").toString();
    else
      objectRec.setPassword(password);

    // headline
    docRec.setHeadline( getParameter(request, "HEADLINE", "") );

    // description
    objectRec.setDescription( getParameter(request, "DESCRIP", "") );

    // save the target of this document
    docRec.setTarget( getParameter(request, "TARGET", "_self") );

    // expires
    String expireDate = getParameter(request, "EX_YEAR", "-1");
    if (expireDate.length() > 0 && expireDate.equals("-1") == false)
    {
      try
      {
        Calendar cal = Calendar.getInstance();
        cal.set(Integer.parseInt( expireDate ),
                ( getParameter(request, "EX_MONTH", 1) - 1 ),
                getParameter(request, "EX_DAY", 0),
                getParameter(request, "EX_HOUR", 0),
                getParameter(request, "EX_MIN", 0) );
        docRec.setExpires( (cal.getTime().getTime()/1000) / 60 );
      }
      catch (Exception e)
      {
        // there was a problem, so never expire this
        docRec.setExpires(-1);
      }
    }
    else
    {
      // no expiration date
      docRec.setExpires(-1);
    }

    // this is our folder's size
    docRec.setDocSize(0);

    // save the doc/folder
    DocumentDbAdapter.saveDocument(doc, user.getObjectKey());

    // add HITS as needed
    if ( (doc.isChannel() != true) && (doc.getObjectKey() != ObjectRec.ROOT_FOLDER_KEY) )
    {
      DocumentDbAdapter.updateDocumentRelatives( doc.getObjectKey(), user.getObjectKey() );
    }

    if (isNew)
    {
      // Ok, nothing to do here.
    }
    else // This is an existing folder we have updated.
    {
      // update the folder's URI because the path could have changed.
      if (oldContentId != null)
      {
        // update the metadata in PortalDatabase
        String newContentId = new StringBuffer().append(doc.getMountPoint()).append(doc.getPortalPathAsURI()).toString();
        String newFolderURI = doc.getPortalPathAsURI();

        try
        {
          // SQL errors are only logged. The folder save has already been committed at this point.
          DocumentDbAdapter.updateMetadataLocation(oldFolderURI, newFolderURI);
        }
        catch (SQLException ue)
        {
          Log.log(ue);
        }
      } // END "this is a folder"

      getParameter(request, "DESCRIP", "");
    }

    //
    // Public folder management
    //
    if ( (user.isAdmin() != true) && (objectRec.getPermissions() == ObjectRec.PERSONALMODIFY) && (objectRec.getOwnerKey() != user.getObjectKey()) )
    {
      // set for widest scope
      doc.getRelationshipRec().setParentKey(1L); /* widest */

      // publish
      DocumentDbAdapter.moveDocument(doc, 1L, true);
    }

    // Send notification e-mail
    if ( (ENABLE_NOTIFICATION == true) && ("true".equals( request.getParameter("NOTIFY_UPDATE") )) )
    {
      try { startEmailNotifyThread(doc, user.getObjectKey()); }
      catch (Exception e) { Log.log(e); }
    } // end "if there is an email to send"

    // see if we want to be assigned to any channels
    // if so, do that
    if (doctype != "portal/channel")
    {
      String previousChannels = getParameter(request, "PREV_CHANNELS", "");
      String newChannels = null;
      String channels = getParameter(request, "ASSIGN_CHANNELS", "");
      newChannels = channels;
      if (previousChannels.trim().length() > 0)
      {
        newChannels = ExplorerModule.mergeChannelAssignments(channels, previousChannels, user, doc.getObjectKey(), portalSession);
      }
      ExplorerModule.addDocumentToChannels(newChannels, doc.getObjectKey(), user, portalSession);
    }

    // save e-mail notification information
    String to = getParameter(request, "EMAIL_TO", null);
    String message = getParameter(request, "EMAIL_MSG", null);
    String subject = getParameter(request, "EMAIL_SUBJECT", null);
    processEmailPrefs(to, subject, message, user, doc.getObjectKey());

    // The folder's stored owner, group keys and new permissions are pushed to its children as
    // requested.
    if (recurseFolderPerms || recurseFolderOwner)
    {
      long owner = doc.getOwnerKey();
          long[] groups = doc.getGroupAssignments().getRelationshipKeys();
          DocumentDbAdapter.updateFolderChildrenPerms(doc, user, recurseFolderOwner, recurseFolderPerms, perms, owner, groups);
    }
    return msg;
  }


  //
  // Shortcuts
  //
  public synchronized static String saveShortcut(Translator translator, User user, long objectKey, HttpServletRequest request, PortalSession portalSession)  throws PortalException
  {
    Document doc = null;
    Document targetDoc = null;
    DocumentRec docRec = null;
    ObjectRec objectRec = null;
    OneToMany groupAssignments = null;
    String msg = null;

    // get the info on this shortcut
    try
    {
      doc = DocumentDbAdapter.getDocument(objectKey);
      docRec = doc.getDocumentRec();
      objectRec = doc.getObjectRec();
      groupAssignments = doc.getGroupAssignments();
      // The target is looked up through the shortcut key. Notifications, mail prefs and the query
      // below apply to the target, not the shortcut.
      targetDoc = DocumentDbAdapter.getDocument( docRec.getShortcut() );
    }
    catch (Exception e)
    {
      return e.getMessage();
    }
    if (doc == null)
    {
      throw new PortalException(translator.translate("Document not found."));
    }

    // Update ownership of an existing shortcut

    String groupsFromUI = getParameter(request, "GROUP", "");
    StringTokenizer tokenizer = new StringTokenizer(groupsFromUI, ",");
    long[] groupkeys = StringUtility.tokenlongArray(tokenizer);
    checkOwnership(translator, getParameter(request, "CHANGEOWNER", null), groupkeys, objectRec, groupAssignments);

    // permissions
    int perms = PortalHtmlHelper.calcPerms(request);
    objectRec.setPermissions( perms );


    //
    // public folder management
    //
    if ( (user.isAdmin() != true) && (objectRec.getPermissions() == ObjectRec.PERSONALMODIFY) && (objectRec.getOwnerKey() != user.getObjectKey()) )
    {
      // set for widest scope
      doc.getRelationshipRec().setParentKey(1L); /* widest */

      // publish
      DocumentDbAdapter.moveDocument(doc, 1L, true);
    }

    // expires
    String expireDate = getParameter(request, "EX_YEAR", "-1");
    if (expireDate.length() > 0 && expireDate.equals("-1") == false)
    {
      try
      {
        Calendar cal = Calendar.getInstance();
        cal.set(Integer.parseInt( expireDate ),
                ( getParameter(request, "EX_MONTH", 1) - 1 ),
                getParameter(request, "EX_DAY", 0),
                getParameter(request, "EX_HOUR", 0),
                getParameter(request, "EX_MIN", 0) );
        docRec.setExpires( (cal.getTime().getTime()/1000) / 60 );
      }
      catch (Exception e)
      {
        // there was a problem, so never expire this
        docRec.setExpires(-1);
      }
    }
    else
    {
      // never expire
      docRec.setExpires(-1);
    }

    // target
    docRec.setTarget( getParameter(request, "TARGET", "_self") );

    docRec.setRequired(false);
    if ( (user.isAdmin() == true) && (("on".equals( request.getParameter("ISREQUIRED") ) || "true".equals( request.getParameter("ISREQUIRED") ))) )
    {
      docRec.setRequired( true );
    }

    if ( (user.isAdmin() == true) || (user.canWrite(doc) == true && "writeable".equalsIgnoreCase(Local.getInstance().get("knowledge.portlet.config.authority"))) )
    {
      // Minimizable
      docRec.setMinimizable(true);
      // Detachable
      docRec.setDetachable(true);

      if ( ! ("on".equals( request.getParameter("MINIMIZABLE") ) || "true".equals( request.getParameter("MINIMIZABLE") ) ))
      {
        docRec.setMinimizable(false);
      }
      // Detachable
      if ( ! ("on".equals( request.getParameter("DETACHABLE") ) || "true".equals( request.getParameter("DETACHABLE") ) ))
      {
        docRec.setDetachable(false);
      }
    }

    // update all metadata
    objectRec.setLastModifiedBy( user.getObjectKey() );
    objectRec.setLastModifiedDateTime( (System.currentTimeMillis()/1000) );

    objectRec.setValidationCode(-1);
    docRec.setLocale( getParameter(request, "LOCALE", "en_US") );

    // mount pointer
    docRec.setMountPointer( Mount.getMountPointer() );

    // save the doc/shortcut
    DocumentDbAdapter.saveDocument(doc, user.getObjectKey());

    // add HITS as needed
    if ( (doc.isChannel() != true) && (doc.getObjectKey() != ObjectRec.ROOT_FOLDER_KEY) )
    {
      DocumentDbAdapter.updateDocumentRelatives( doc.getObjectKey(), user.getObjectKey() );
    }

     // Send notification e-mail
    if ( (ENABLE_NOTIFICATION == true) && ("true".equals( request.getParameter("NOTIFY_UPDATE") )) )
    {
      try { startEmailNotifyThread(targetDoc, user.getObjectKey()); }
      catch (Exception e) { Log.log(e); }
    } // end "if there is an email to send"

    // save e-mail notification information
    String to = getParameter(request, "EMAIL_TO", null);
    String message = getParameter(request, "EMAIL_MSG", null);
    String subject = getParameter(request, "EMAIL_SUBJECT", null);
    processEmailPrefs(to, subject, message, user, targetDoc.getObjectKey());

    // if the shortcut points to a query, save the QUERY as a preference
    if (targetDoc.isSearchCriteria())
    {
      String query = getParameter(request, "QUERY", null);
      boolean doQuery = (query != null && query.length() > 0);
      if (doQuery)
      {
        try
        {
          Preferences prefs = new Preferences( targetDoc.getObjectKey(), -1 );
          prefs.put("SEARCH", query);
          PreferencesRecDbAdapter.save(prefs);
        }
        catch (Exception e)
        {
          throw new PortalException(e);
        }
      }
    }


    return msg;
  }

  /**
   * Get a String value from an HTTP request, or return the default if there was no value
   * or it was blank.
   * @param request the http request with name,key pair values
   * @param name the name of the param to retrieve
   * @param defaultValue the value returned if the param is missing or blank
   */
  public static String getParameter(HttpServletRequest request, String name, String defaultValue)
  {
    // A blank or whitespace-only value counts as missing.
    String retValue = Misc.getParameter(request, name);
    return ( (retValue == null) || (retValue.trim().length() == 0) ) ? defaultValue : retValue;
  }

  /**
   * Get an int value from an HTTP request, or return the default if the value
   * could not be parsed.
   * @param request the http request with name,key pair values
   * @param name the name of the param to retrieve
   * @param defaultValue the value returned if the param is not a number
   */
  public static int getParameter(HttpServletRequest request, String name, int defaultValue)
  {
    int retValue;
    try
    {
      // A missing parameter also gives the default, because parsing null throws
      // NumberFormatException. Values are not trimmed, so "5 " gives the default too.
      retValue = Integer.parseInt( Misc.getParameter(request, name) );
    }
    catch (NumberFormatException e) { retValue = defaultValue; }

    return retValue;
  }

  /**
   * Get a long value from an HTTP request, or return the default if the value
   * could not be parsed.
   * @param request the http request with name,key pair values
   * @param name the name of the param to retrieve
   * @param defaultValue the value returned if the param is not a number
   */
  public static long getParameter(HttpServletRequest request, String name, long defaultValue)
  {
    long retValue;
    try
    {
      // As with int, a missing or padded value yields the default.
      retValue = Long.parseLong( Misc.getParameter(request, name) );
    }
    catch (NumberFormatException e) { retValue = defaultValue; }

    return retValue;
  }

  /**
   * Get a boolean from an HTTP request parameter.
   * Scenarios: if it is null, "" or "null", the default value is returned
    * if it starts with "*", it is false
    * if it is "true", "t", "yes" or "y" (any case), it is true
    * anything else is false
   * @param request the http request with name,key pair values
   * @param name the name of the param to retrieve
   * @param defaultValue a default value if the parameter does not exist
   */
  public static boolean getParameter(HttpServletRequest request, String name, boolean defaultValue)
  {
    String value = Misc.getParameter(request, name);
    boolean retValue = false;
    if ( (value == null) || (value.length() == 0) || ("null".equals(value)) )
      retValue = defaultValue;
    else if (value.charAt(0) == '*')
      retValue = false;
    else if ("true".equalsIgnoreCase(value) || "t".equalsIgnoreCase(value))
      retValue = true;
    else if ("yes".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value))
      retValue = true;
    else
      retValue = false;
    return retValue;
  }


  /**
   * Change the owner and the group assignments of the objectRec
   * @param userName  the user name to change the owner to (or {@code null} to keep it)
   * @param groupKeys the keys of the groups to assign
   * @param objectRec the Object record
   * @param groups    the group assignments to update
   */
  public static void checkOwnership(Translator translator, String userName, long [] groupKeys, ObjectRec objectRec, OneToMany groups) throws PortalException
  {
    // A blank user name keeps the current owner. The group owner is always reset, and the group
    // keys replace the old ones, so an empty array clears them.
    if (userName != null && userName.trim().length() > 0)
    {
      User owner = UserDbAdapter.getUser(userName);
      if (owner == null)
        throw new PortalException(translator.translate("Unable to find user: {0}", new String[] { userName }));
      objectRec.setOwnerKey(owner.getObjectKey());
    }
    objectRec.setGroupOwner(-1);

    groups.setRelationshipKeys( groupKeys );
  }

  /**
  * Return the HTTP address of a server.
  * @param server the server
  * @return Server's address (scheme://machine:port)
  */
  public static String httpAddress(Server server)
  {
    return new StringBuffer()
      .append(server.getServerRec().getScheme())
      .append("://")
      .append(server.getServerRec().getName())
      .append(":")
      .append(server.getServerRec().getPort()).toString();
  }

  /**
  * Return the RPC address of a server.
  *
  * @param server the server
  * @return Server's RPC address (machine:port)
  */
  public static String rpcAddress(Server server)
  {
    return new StringBuffer()
      .append(server.getServerRec().getName())
      .append(":")
      .append(server.getServerRec().getRpcPort()).toString();
  }

  /**
  * Return the Portal address of a server.
  *
  * @param server the server
  * @return Server's Portal address (HTTP address followed by the server path)
  */
  public static String portalAddress(Server server)
  {
    return new StringBuffer().
      append( MiscUtils.httpAddress(server)).
      append( server.getServerRec().getPath()).toString();
  }

  /**
  * Encode or decode any characters reserved by the system.  Values starting
  * with "?LDAP" or "?NIS", and "?INVALID" or "?NONE", are left as they are.
  *
  * @param s the string to translate.
  * @param doit the string should be encoded if true, decoded if false.
  * @return the translated string
  */
  public static String encoder(String s, boolean doit)
  {
    if (s == null)
      return null;

    // Trimming happens before the reserved-prefix checks.
    s = s.trim();

    if (s.length() == 0)
      return s;

    if  ( (s.startsWith("?LDAP") == true) ||
          (s.startsWith("?NIS") == true)  ||
          (s.equals("?INVALID") == true)  ||
          (s.equals("?NONE") == true)
        )
    {
      return s;
    }

    if (doit == true)
      s = Misc.encode(s);
    else
      s = Misc.decode(s);

    return s;
  }

  /*
  * Encode any characters reserved by the system.
  */
  public static String encode(String s)
  {
    return encoder(s, true);
  }

  /*
  * Decode any characters reserved by the system.
  */
  public static String decode(String s)
  {
    return encoder(s, false);
  }

  /*
  * Accept "1" to signify property is set
  *
  * @param the property's value as a string.
  */
  public static boolean propertySetTrue(String val)
  {
    if ((val != null) && (val.equals("1"))) {
      return true;
    }
    return false;
  }

  public static String getFirstAvailableObjectname(String objectname, long objectKey, long location)
  {
    String candidateObjectname = objectname;
    String beforeDot = null;
    String afterDot = null;
    int count = 0;
    boolean match = false;
    try
    {
      boolean isUnique = DocumentDbAdapter.isObjectnameUnique(location, objectname);
      //if objectname + location exists, find another objectname to use
      if (isUnique == false)
      {
        //get the first part, then the number
        int dot = candidateObjectname.lastIndexOf(".");
        if (dot == -1)
          dot = candidateObjectname.length();
        beforeDot = candidateObjectname.substring(0, dot);
        afterDot = candidateObjectname.substring(dot);

        //load all child objectnames with the same beforedot pattern @ location
        String childNames[] = DocumentDbAdapter.getChildObjectNames(location, objectKey, beforeDot);

        //compare child objectnames with new objectname;
        //if duplicated, create a new objectname and try it instead
        do
        {
          //set the duplicate flag to false
          match = false;
          //compare newobjectname with all childnames loaded
          for (int i = 0; i < childNames.length; i++)
          {
            String childName = childNames[i];
            //if match is found stop checking, flag match = true
            if (candidateObjectname.equals(childName))
            {
              match = true;
              break;
            }
          }

          if (match)
          {
            count++;
            // The counter goes between the base and the extension. For example, "report.txt" with
            // "report.txt" and "report_1.txt" present gives "report_2.txt". A name with no dot
            // gets the suffix at the end ("notes_1"), and "a.tar.gz" becomes "a.tar_1.gz".
            candidateObjectname = new StringBuffer(beforeDot).append("_").append(count).append(afterDot).toString();
          }
        }
        while(match);
        return candidateObjectname;
      }
    }
    catch (Exception pe)
    {
      // Any lookup failure returns the requested name unchanged, so callers may still get a
      // clashing name.
      return objectname;
    }
    return candidateObjectname;
  }

  private static void startEmailNotifyThread(Document doc, long userkey)
  {
    Runnable task = new SendEmailTask(doc, userkey);
    // A delay of 0 queues the mail to be sent as soon as possible.
    DelayedRunnableTaskManager.run(task, 0);
  }

  /*
   * Send an e-mail that says that this document has been updated.
   */
  public static void fireEmailDocumentUpdate(Document doc, long userkey)
  {
	// This one list is shared across the document, its parent and its channels, so each user is
	// mailed at most once per update.
	Vector notifiedUsers = new Vector(100); /*record keys*/

    /* fire email on direct folder */
    fireEmailDocumentUpdateIncludeChild(doc, null, notifiedUsers, userkey);

   	/* fire email on direct parent folder and channels */
    Document[] parentAndChannels = DocumentDbAdapter.getDocumentParentAndChannels(doc.getObjectKey(), userkey);
    if (parentAndChannels != null)
    {
      for (int i = 0; i < parentAndChannels.length; i++)
      {
        fireEmailDocumentUpdateIncludeChild(parentAndChannels[i], doc, notifiedUsers, userkey);
      }
    }
  }

  /*
   * Send an e-mail that says that this document has been updated or placed in a given parent.
   */
  private static Vector fireEmailDocumentUpdateIncludeChild(Document doc, Document source, Vector notifiedUsers, long userkey)
  {
    if (doc == null) return notifiedUsers;

    long objectkey = doc.getObjectKey();

    // The link goes through the serve path with the object key. The attachment redirects there at
    // once.
    String fullURL = new StringBuffer().append(SERVER_ROOT_URL).append("serve/").append(doc.getObjectKey()).toString();

    String content =
      new StringBuffer().append("<HTML><HEAD><META HTTP-EQUIV=\"REFRESH\" CONTENT=\"0;URL=").
                         append(fullURL).append("\">\n<BODY>\n<A HREF=\"").
                         append(fullURL).append("\">").
                         append(fullURL).append("</A>\n</BODY>\n</HTML>").toString();

    StringDataSource[] attachment =
      new StringDataSource[]  {
                                new StringDataSource(content, "Portal.html", "text/html", doc.getObjectName())
                              };

    ObjectPreferences op = null;

    /* fire email to every user with preferences on this document */
    try
    {
      op = PreferencesRecDbAdapter.loadObjectPreferences(objectkey, null);
      Preferences[] prefs = op.get();
      for (int pnum = 0; pnum < prefs.length; pnum++)
      {
        Preferences pref = prefs[pnum];

        long prefUserKey = pref.getUserKey();
        Long keyobj = new Long(prefUserKey);
        // The user is recorded as notified before the read check. A user who cannot read the
        // source is then also skipped for every later parent or channel in the same run.
        if (!notifiedUsers.contains(keyobj))
        {
          notifiedUsers.add(keyobj);

          if (source != null)
          {
            //determine whether the user to notify can read source
            try
            {
              User user = UserDbAdapter.getUser(prefUserKey);
              if (!user.canRead(source.getObjectRec()))
                continue;
            }
            catch (Exception e){continue; //no errors, ignore exceptions
            }
          }

          // The user who made the update is never mailed. A mail is sent only when both EMAIL_TO
          // and EMAIL_SUBJECT are stored and non-empty.
          if (prefUserKey != userkey)
          {
            String toList = (String) pref.get("EMAIL_TO");
            String subject = (String) pref.get("EMAIL_SUBJECT");
            String msg = (String) pref.get("EMAIL_MSG");

            // The details of the changed document are added to the user's stored message.
            if (source != null)
              msg = new StringBuffer().append(msg).append("\n\n").append(source.getEmailString()).toString();
            else
              msg = new StringBuffer().append(msg).append("\n\n").append(doc.getEmailString()).toString();

            if ((toList != null) && (toList.length() > 0) && (subject != null) && (subject.length() > 0))
            {
              try { MailHandler.fireEmailMsg(toList, msg, subject, attachment); }
              catch (Exception mailException) { Log.log(mailException); }
            }
          } // end "if this preference is not the user who made the update"
        }
      } // end "for each preference"
    }catch (Exception pe) { Log.log(pe); }
    return notifiedUsers;
  }

  /**
  * A task to email a document update notification.
  */
  private static class SendEmailTask implements Runnable
  {
    private Document doc = null;
    private long userkey = -1;

    /**
    * Create a task.
    * @param doc     the document that was updated
    * @param userkey the key of the user who made the update
    */
    public SendEmailTask(Document doc, long userkey)
    {
      this.doc = doc;
      this.userkey = userkey;
    }
    public void run()
    {
      fireEmailDocumentUpdate(doc, userkey);
    }

  }

  public static String getValidName(String name, boolean isFolder)
  {
    String[] invalidChars = {"/", "\\"};
    // "~" is always replaced. Folders also lose "/" and "\", so "a/b~c" becomes "a b c".
    name = BufferedReplacer.replace(name, "~", " ");
    if (isFolder)
    {
      for (int i = 0; i < invalidChars.length; i++)
      {
        name = BufferedReplacer.replace(name, invalidChars[i], " ");
      }
      return name;
    }
    else
    {
      return name;
    }
  }

  /**
  * A task to uncompress an archive
  */
  private static class UncompressArchive implements Runnable
  {
    private FormUploadHandler upload = null;
    private long parentKey = -1;
    private int folderPrivs = -1;
    private int docPrivs = -1;
    private long[] groupOwner = null;
    private PortalSession session = null;
    private User user = null;
    private Translator translator = null;
    public UncompressArchive(FormUploadHandler upload, long parentKey, int folderPrivs, int docPrivs, long[] groupOwner, PortalSession session, User user, Translator translator)
    {
      this.upload = upload;
      this.parentKey = parentKey;
      this.folderPrivs = folderPrivs;
      this.docPrivs = docPrivs;
      this.groupOwner = groupOwner;
      this.session = session;
      this.user = user;
      this.translator = translator;
    }
    public void run()
    {
      try
      {
        upload.uncompress(parentKey, folderPrivs, docPrivs, groupOwner, user);
      }
      catch (Exception e)
      {
        session.setMsg(translator.translate("Unable to save the document to the system: {0}", new String[] { e.getMessage() }));
      }
    }
  }

  /**
  * Save e-mail preferences for this document/folder.
  * @param to       the e-mail to
  * @param subject  the e-mail subject
  * @param message  the e-mail msg
  * @param user     the user putting this up
  * @param docKey   the key of the document we're talking about
  */
  private static void processEmailPrefs(String to, String subject, String message, User user, long docKey) throws PortalException
  {
    // save the prefs
    HashMap mailPrefs = new HashMap();
    // Prefs are saved only when both to and subject are non-blank. A blank subject deletes all
    // three stored prefs. A subject with a blank to changes nothing.
    boolean save = (to != null && to.trim().length() > 0 && subject != null && subject.trim().length() > 0);
    if (save)
    {
      mailPrefs.put("EMAIL_TO", to);
      mailPrefs.put("EMAIL_MSG", message);
      mailPrefs.put("EMAIL_SUBJECT", subject);
      PropertyModule.savePreferences(user, docKey, mailPrefs);
    }
    else if (subject == null || subject.trim().length() == 0)
    {
      // delete the old prefs
      long userKey = user.getObjectKey();
      PreferencesRecDbAdapter.delete(docKey, userKey, "EMAIL_TO");
      PreferencesRecDbAdapter.delete(docKey, userKey, "EMAIL_MSG");
      PreferencesRecDbAdapter.delete(docKey, userKey, "EMAIL_SUBJECT");
    }
  }

  private static long getFileSizeUsed(Document doc)
  {
    long result = 0;

    // Folder sizes are the recursive sum of their children. A lookup error is logged and the
    // partial sum is kept.
    if (doc.isFolder() == true)
    {
      try
      {
        Document[] childDocs = DocumentDbAdapter.getChildDocuments(doc.getObjectKey());

        for (int i = 0; i < childDocs.length; i++)
        {
          result += getFileSizeUsed(childDocs[i]);
        }
      }
      catch (Exception e)
      {
        Log.log(e);
      }
    }
    else
    {
      result = doc.getDocumentRec().getDocSize();
    }

    return result;
  }

  public static boolean hasFileSpace(User user, long parentLocation, long oldDocumentSize, long newDocumentSize) throws PortalException
  {
    boolean returnValue = true;

    // Only growth is checked. A replacement that is the same size or smaller is always allowed
    // without looking up the folder.
    if (oldDocumentSize == newDocumentSize)
    {
      //no size change
      return true;
    }
    else if (oldDocumentSize > newDocumentSize)
    {
      //decreasing file size
      return true;
    }

    Document parentDoc = DocumentDbAdapter.getDocument(parentLocation);

    // Administrators are never limited. Non-admin saves outside any user folder leave usersFolder
    // at -1 and are also allowed.
    if (user.isAdmin() == false)
    {
      long usersFolder = -1;
      String parentPath[] = parentDoc.getPortalPath();
      // The portal path holds pairs, with each key at an even index, so only length/2 keys are
      // read. An entry that does not parse stays 0 and cannot match the users folder key.
      long parentPathKeys[] = new long[parentPath.length / 2];
      for (int i = 0; i < (parentPath.length / 2); i++)
      {
        // get the i'th ResourceKey
        try
        {
          parentPathKeys[i] = Long.parseLong( parentPath[ (i * 2) ]);
        } catch (NumberFormatException nfe){ /* ignore */  }

        // 6 is the key of the folder holding the users' folders
        if (parentPathKeys[i] == ObjectRec.USERS_FOLDER_KEY)
        {
          if (i == 0)
          {
            // the parent Document is the user's folder
            usersFolder = parentLocation;
          }
          else
          {
            // its previous element should be the user's folder
            usersFolder = parentPathKeys[i - 1];
          }
        }

      }

      // if we found a user folder
      if (usersFolder != -1)
      {
        // get all sub file size
        Document usersFolderDoc = DocumentDbAdapter.getDocument(usersFolder);

        long totalSubFolderSize = getFileSizeUsed(usersFolderDoc);
        long subFolderSizeLimit = -1;
        try
        {
          // The limit is configured in KB and multiplied by 1024. For example, 10240 gives
          // 10485760 bytes; 10000000 used plus 500000 of growth gives 10500000, which is not below
          // the limit, so the save is denied. The test is strict, so reaching the limit exactly is
          // also denied. A limit that does not parse is logged and leaves the answer true.
          subFolderSizeLimit = Long.parseLong( Local.getInstance().get("user.folder.size.limit") ) * 1024;
          returnValue = (((newDocumentSize - oldDocumentSize) + totalSubFolderSize) < subFolderSizeLimit);
        }
        catch (Exception e)
        {
          Log.log(e);
        }
      }
    }

    return returnValue;
  }
}
