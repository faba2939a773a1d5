/*
 * Routes portal publish requests. process splits the request URI into a folder key, an action and
 * a type. It then builds an HTML publish dialog, forwards to a JSP, redirects to another servlet,
 * or saves posted data as a folder, channel, file, search, link or dynamic-content document.
 * Dialog builders append to one StringBuffer, which process writes out in its finally block only
 * when doOutput is true; every other branch has already written, forwarded or redirected the
 * response itself. Saved searches go through createSearchDocument and saveSearchPreferences and
 * are then appended to the first column of a workplace page by addDocToWorkplace.
 */
package com.ca.portal.base;

import com.ca.portal.base.admin.GroupListData;
import com.ca.portal.base.admin.Groups;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.PreferencesRecDbAdapter;
import com.ca.portal.base.dbadapter.PublisherDbAdapter;
import com.ca.portal.base.dbadapter.RelationshipRecDbAdapter;
import com.ca.portal.base.dbadapter.WorkplaceDbAdapter;
import com.ca.portal.base.newspage.DynamicContentScheduleAdapter;
import com.ca.portal.base.newspage.ElementManager;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.Preferences;
import com.ca.portal.base.object.Publisher;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Visualization;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.search.AutonomySearchEngine;
import com.ca.portal.base.search.SearchEngine;
import com.ca.portal.base.util.DocumentUtility;
import com.ca.portal.base.util.FormUploadHandler;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.base.util.RegistrationException;
import com.ca.portal.resources.util.Base64;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.BrowserDetector;
import com.ca.portal.util.BufferedReplacer;
import com.ca.portal.util.ClassLoaderManager;
import com.ca.portal.util.Emacro;
import com.ca.portal.util.Log;
import com.ca.portal.util.MultiFileUploadHandler;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.Personalization;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.StringUtility;
import com.ca.portal.util.UnicodeTranslator;
import com.ca.portal.util.UploadedFileData;
import com.ca.portal.util.XMLUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.io.DataPump;
import com.ca.portal.workplace.Workplace;
import com.ca.portal.workplace.WorkplaceElement;
import com.ca.portal.workplace.WorkplaceElementColumn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Declares only static constants, so all per-call state travels in parameters: the request,
 * response, session, translator and output buffer are handed from process down to each helper.
 */
public class PublishModule implements PortalModule
{
   public static final boolean DEBUG = false;

   /**
    * Names shared with forms and JSPs. CLASS_NAME, DOCUMENT_TITLE, IS_REQUIRED, SCHEDULE,
    * PERMISSIONS and GROUPLIST are read as request parameters by saveDynamicContent. LOCALE_NAME,
    * LOCATION, ACTION, OLD_TRANSLATOR, DOCKEY, GREETING, INTERESTEDIN, NOTINTERESTED and the
    * template header and footer keys are set as request attributes before a forward. Renaming one
    * means changing the form or JSP that uses the same string.
    */
   public static final String CLASS_NAME = "CLASS_NAME";
   
   public static final String LOCALE_NAME = "LOCALE_NAME";
   
   public static final String DOCUMENT_TITLE = "DOCUMENT_TITLE";
   
   public static final String IS_REQUIRED = "IS_REQUIRED";
   
   public static final String SCHEDULE = "SCHEDULE";
   
   public static final String LOCATION = "LOCATION";
   
   public static final String ACTION = "ACTION";
   
   public static final String GROUPOWNER = "GROUPOWNER";
   
   public static final String PERMISSIONS = "PERMISSIONS";
   
   public static final String OLD_TRANSLATOR = "OLD_TRANSLATOR";
   
   public static final String GROUPLIST = "GROUPLIST";

   public static final String GREETING = "GREETING";

   public static final String DOCKEY = "DOCKEY";

   public static final String INTERESTEDIN = "INTERESTEDIN";

   public static final String NOTINTERESTED = "NOTINTERESTED";
   
   public static final String TEMPLATE_HEADER = "TEMPLATE_HEADER";
   
   public static final String TEMPLATE_FOOTER = "TEMPLATE_FOOTER";
   
   /**
    * JSP paths are relative to PathUtility.getJSPRootPath(). The class-based page is reached from
    * publishDynamicContent, the two my-interests pages from publishMyInterests and
    * saveMyInterestsDocument, and the link saver from publishWorkplaceLink.
    */
   private static final String CLASS_BASED_PUBLISHER_JSP = "publish/classbased.jsp";

   private static final String MYINTERESTS_PUBLISHER_JSP = "publish/myinterests.jsp";

   private static final String MYINTERESTSRESULT_JSP = "publish/myinterestsresult.jsp";

   private static final String SAVEWORKPLACELINK_JSP = "publish/workplacelinksaver.jsp";
   
   /**
    * Serves the put/<location>/<action>/<type> URLs this class builds itself. params[1] is the
    * folder key ("-1" meaning the user's home folder), params[2] is the action (publish, push,
    * deploy, search or save) and params[3] is the type. Segments missing from the URI leave their
    * variable null.
    */
   public void process( HttpServletRequest request, HttpServletResponse response, PortalSession session, ServletContext context )
   {
      String         theBrowser  = "";
      // doOutput decides whether the finally block sends toUser as the page. Branches that
      // forward, redirect or write directly leave it false, so nothing is written twice.
      boolean        doOutput    = false;
      StringBuffer   toUser      = new StringBuffer();
      Personalization personalization = null;
      Translator tempTranslator = null;
      Template       template    = null;
      String         pagetitle   = null;
      String[] params = ServletRequestUtility.getURIParameters(request);
      String location = null;
      String action = null;
      String type = null;
      // "-1" is swapped for the home folder key before any branch reads the location. For example,
      // put/-1/publish/folder opens the folder dialog on the user's home folder.
      if( params.length > 1 )
      {
        location = params[1].trim();
        if( location.equals("-1") )
        {
           location = Long.toString(session.getUser().getUserRec().getHomeFolderKey());
        }
      }
      if( params.length > 2 )
      {
         action = params[2];
      }
      if( params.length > 3 )
      {
        type = params[3];
      }

      // Netscape-family agents without "Gecko" get the "base" layout, which the dialog builders
      // answer with absolutely positioned DIVs and a spacer. Every other agent, Gecko-based ones
      // included, gets the "ie" layout with relative positioning.
      String userAgent   = request.getHeader("User-Agent");
      if( BrowserDetector.getBrowserType(userAgent) == BrowserDetector.BROWSER_TYPE_NETSCAPE
            && userAgent.indexOf("Gecko") == -1 )
      {
          theBrowser = "base";
      }
      else
      {
          theBrowser = "ie";
      }

      User      user    = null;
      Document  parent  = null;
      String errMsg = null;
      // Any failure while fetching the user, personalization, translator or template sets user to
      // null, so the request stops at the error page below.
      try
      {
        user            = session.getUser();
        // Personalization and Template are read as request attributes that must already be
        // present; every translated message below comes from this personalization's translator.
        personalization = (Personalization)request.getAttribute(
          "Personalization" );
        tempTranslator  = personalization.getTranslator();
        // Default page title; the folder and channel branches replace it before output.
        pagetitle       = tempTranslator.translate("Publish Content");
        template        = (Template) request.getAttribute("Template");
      }
      catch( Exception e )
      {
        user = null;
      }

      if( user == null )
       {
          GlobalData.showError( response,
            tempTranslator.translate("User information not found."), session );
          return;
       }

     // Errors anywhere in the dispatch, including NumberFormatException from a non-numeric
     // location, are caught below and become a session message instead of reaching the servlet.
     try
     {
      /*
       * Process requests to show the publish dialogs.
       */
      if ("publish".equalsIgnoreCase(action) )
      {
        // An empty location cannot name a parent, so the dialog is refused before Long.parseLong
        // sees it.
        if (location.length() == 0)
        {
          String tmpMsg = tempTranslator.translate("Undefined parent.");
          GlobalData.showError( response, tmpMsg, session );
          return;
        }

        // Unknown types raise a translated PortalException, which the catch turns into a session
        // message. This list must grow with every type branch added below.
        if (!"folder".equalsIgnoreCase(type) &&
            !"channel".equalsIgnoreCase(type) &&
            !"file".equalsIgnoreCase(type) &&
            !"myinterests".equalsIgnoreCase(type) &&
            !"classbased".equalsIgnoreCase(type) &&
            !"visualization".equalsIgnoreCase(type) &&
            !"workplacelink".equalsIgnoreCase(type) )
         {
            String tmpMsg = tempTranslator.translate("Unknown publishing type: {0}",new String[] {type});
            throw new PortalException( tmpMsg );
         }

            // Only myinterests and workplacelink are served when no parent document exists, since
            // they rely on the home folder or the user's workplaces. Every other type goes on to
            // the permission check.
            parent = DocumentDbAdapter.getDocument( Long.parseLong(location) );
            if(parent == null)
            {
               if ("myinterests".equalsIgnoreCase(type))
               {
                 publishMyInterests( user, session, tempTranslator, context, request, response, location, false);
                 doOutput = false;
                 return;
               }
               else if ("workplacelink".equalsIgnoreCase(type))
               {
                 publishWorkplaceLink( user, session, tempTranslator, context, request, response);
                 doOutput = false;
                 return;
               }
            }
            // Missing write access or the library privilege does not block the dialog. forcePerm
            // makes the builders show fixed personal permissions and the default group instead of
            // selectors, and it also leaves out changeperms.js. My-interests opens with canWrite
            // false instead, which points it at the saved-searches action.
            boolean forcePerm = false;
            if(!user.canWrite(parent) || !user.validate( ObjectRec.VAL_LIBRARY ))
            {
               if ("myinterests".equalsIgnoreCase(type))
               {
                 publishMyInterests( user, session, tempTranslator, context, request, response, location, false);
                 doOutput = false;
                 return;
               }
               forcePerm = true;
            }
            
            // Folders and channels do not mix: a folder needs a non-channel parent, and the next
            // branch requires a channel parent for a channel.
            if ("folder".equalsIgnoreCase(type))
            {
              if (parent.isChannel())
              {
                String tmpMsg = tempTranslator.translate("A channel cannot contain a folder.");
                GlobalData.showError( response, tmpMsg, session );
                return;
              }
              doOutput = true;
              // The title markup comes from the template and is placed ahead of the scripts and
              // forms that finishFolderUI appends.
              toUser.append( template.getLookup(Template.T_TITLE_NEWFOLDER) );
              pagetitle =  tempTranslator.translate("Create Folder");
              finishFolderUI(user, session, tempTranslator, toUser, forcePerm, location, request, false,
                theBrowser, template);
            }
            else if ("channel".equalsIgnoreCase(type))
            {
              if (parent.isChannel())
              {
                doOutput = true;
                toUser.append(
                  template.getLookup(Template.T_TITLE_NEWCHAN) );
                pagetitle =  tempTranslator.translate("Create Channel");
                finishFolderUI(user, session, tempTranslator, toUser, forcePerm, location, request, true,
                  theBrowser, template);
              }
              else
              {
                String tmpMsg = tempTranslator.translate("A folder cannot contain a channel.");
                GlobalData.showError( response, tmpMsg, session );
                return;
              }
            }
            else if ("classbased".equalsIgnoreCase(type))
            {
              // These types forward to a JSP, or the helper writes the error page, so doOutput
              // stays false and the finally block adds nothing.
              publishDynamicContent( user, session, tempTranslator, context, request, response, location);
              doOutput = false;
            }
            else if ("myinterests".equalsIgnoreCase(type))
            {
              publishMyInterests( user, session, tempTranslator, context, request, response, location, true);
              doOutput = false;
            }
            else if ("visualization".equalsIgnoreCase(type))
            {
              publishVisualization( user, session, tempTranslator, context, request, response, location);
              doOutput = false;
            }
            else if ("workplacelink".equalsIgnoreCase(type))
            {
              publishWorkplaceLink( user, session, tempTranslator, context, request, response);
              doOutput = false;
            }
            else
            {
              // Only "file" can reach this branch after the whitelist check above.
              doOutput = true;
              publishFile(  user, session, tempTranslator, toUser, forcePerm,
                            location,request, template, theBrowser );
            }
      }
      else
      {
        if ( !"save".equalsIgnoreCase( action ) )
        {
          // The suffix of the type segment picks the push handler. A return inside the try still
          // runs the finally block, so branches that set doOutput and return have their page
          // written there.
          if ( "push".equalsIgnoreCase( action ) )
          {
            // ".arch" opens the archive-extraction dialog, whose form posts back with type
            // "compressed".
            if (type.endsWith(".arch"))
            {
              doOutput = true;
              publishCompressed(user, session, tempTranslator, toUser, location, template);
              return;
            }
            else if (type.startsWith("file.ssss"))
            {
              doOutput = false;
              publishServerSide(user, session, tempTranslator, request, response, toUser,
                                type, location, template);
            }
            else if (type.endsWith(".purl"))
            {
              doOutput = true;
              PublishModule.this.publishURLs( user, session, tempTranslator, toUser,
                  false, location, "portal/preparsed-url",request, template,theBrowser);
              return;
            }
            else if (type.endsWith(".rurl"))
            {
              doOutput = true;
              PublishModule.this.publishURLs( user, session, tempTranslator,  toUser,
                false, location, "portal/rss-url",request, template, theBrowser);
              return;
            }
            else if (type.endsWith(".vurl"))
            {
              doOutput = true;
              PublishModule.this.publishURLs( user, session, tempTranslator, toUser,
                false, location, "portal/variable-url",request, template, theBrowser);
              return;
            }
            else if (type.endsWith(".disc"))
            {
              doOutput = true;
              tempTranslator.translate("New Discussion");
              PublishModule.this.publishURLs( user, session, tempTranslator, toUser,
                false, location, "portal/discussion",request, template, theBrowser);
              return;
            }
            else
            {
              // Any other push type is answered with the strategy XML built by push, sent with the
              // content type of the publisher whose extension ends the type.
              this.push( user, session, tempTranslator, request, response,
                toUser, location, type );
            }
          }
          else if ( action.equalsIgnoreCase( "deploy" ) )
          {
              // deploy only redirects to the intelligence servlet, so there is nothing to output.
              deploy( user, session, tempTranslator, request, response,
                toUser, location );
              return;
          }
          else if (action.equalsIgnoreCase("search"))
          {
            // search redirects to the search module; doOutput stays false.
            search( request, response );
          }
          else
          {
            String tmpMsg = tempTranslator.translate("Unknown action: {0}", new String[]{action});
            throw new PortalException( tmpMsg );
          }
        }
        else
        {
          /*
           * Process post requests
           */
           if ("portalsearch".equalsIgnoreCase(type))
           {
              // assign to usr's home folder
              location = Long.toString(user.getUserRec().getHomeFolderKey());
              // The location is set to the home folder, and the lookup here refuses the save when
              // that folder is gone. saveSearchDocument then reads the home folder again on its
              // own.
              Document home = null;
              try
              {
                home = DocumentDbAdapter.getDocument(user.getUserRec().getHomeFolderKey());
                if (home == null)
                {
                  GlobalData.showError( response, tempTranslator.translate(
                    "Home folder does not exist, cannot save search."), session );
                  return;
                }
                saveSearchDocument(user, session, context, request, response, tempTranslator);
                doOutput = false;
                return;
              }
              catch(Exception e)
              {
                GlobalData.showError( response, e.getMessage(), session );
                return;
              }
           }
           else if ("spiderlink".equalsIgnoreCase(type))
           {
             // Spider and workplace links turn any exception into an error page, and return
             // directly so no explorer redirect follows their own output.
             try
             {
               saveSpiderLink(request, response, session, user, tempTranslator);
               doOutput = false;
             }
             catch(Exception e)
             {
               GlobalData.showError( response, e.getMessage(), session );
             }
             return;
           }
           else if ("workplacelink".equalsIgnoreCase(type))
           {
             try
             {
               saveWorkplaceLink(request, response, session, user, tempTranslator);
               doOutput = false;
             }
             catch(Exception e)
             {
               GlobalData.showError( response, e.getMessage(), session );
             }
             return;
           }

          // Every remaining save type needs a location; an empty one stops here with the same
          // message as the search case.
          if (location.length() == 0)
          {
            String tmpMsg = tempTranslator.translate("Home folder does not exist, cannot save search.");
            GlobalData.showError( response, tmpMsg, session );
            return;
          }

          parent = DocumentDbAdapter.getDocument( Long.parseLong(location) );

//        guests can't save
          if( user.isGuest() )
          {
            throw new RegistrationException();
          }

          // Unlike the publish branch, saving needs both write access to the parent and the
          // library privilege, with no forcePerm fallback.
          if (user.canWrite(parent) && user.validate(ObjectRec.VAL_LIBRARY))
          {

            if (  "folder".equalsIgnoreCase(type) )
            {
              // On error, saveFolder, saveChannel and saveFile redirect back to their dialog. The
              // explorer redirect that follows then fails inside redirectToExplorer and is only
              // logged, so the browser gets the dialog redirect.
              saveFolder(user, session, tempTranslator, request, response, toUser, location);
              redirectToExplorer(response, location);
              doOutput = false;
            }
            else if (  "channel".equalsIgnoreCase(type) )
            {
              saveChannel(user, session, tempTranslator, request, response, toUser, location);
              redirectToExplorer(response, location);
              doOutput = false;
            }
            else if (  "file".equalsIgnoreCase(type) )
            {
              saveFile(user, session, tempTranslator, request, response, toUser, location);
              redirectToExplorer(response, location);
              doOutput = false;
            }
            else if(  "compressed".equalsIgnoreCase(type)  )
            {
              // saveCompressed redirects to the folder listing itself.
              parent = DocumentDbAdapter.getDocument( Long.parseLong(location) );
              saveCompressed(  user, tempTranslator, request, response, session, location );
            }
            else if( "classbased".equalsIgnoreCase(type) )
            {
              // Dynamic-content and visualization failures keep the user in the folder: the
              // message goes to the session and is shown after the redirect.
              try
              {
                saveDynamicContent(   user, session, tempTranslator, context, request,
                        response,location);
              }
              catch( Exception ex )
              {
                session.setMsg(ex.getMessage());
                redirectToExplorer(response, location);
              }
            }
            else if( "visualization".equalsIgnoreCase(type) )
            {
              try
              {
                saveVisualization( user, session, tempTranslator, context, request,
                             response,location);
              }
              catch( Exception ex )
              {
                session.setMsg(ex.getMessage());
                redirectToExplorer(response, location);
              }
            }
            else
            {
              // Type "search" saves a My Interests search into the home folder and forwards to the
              // result JSP.
              if ( "search".equalsIgnoreCase( type ) )
              {
                saveMyInterestsDocument(user, session, context, request, response, tempTranslator);
                doOutput = false;
              }
              else
              {
                String tmpMsg = tempTranslator.translate("Unknown save type: {0}",
                  new String[]{type});
                throw new PortalException( tmpMsg );
              }
            }
          }
          else
          {
            String tmpMsg = tempTranslator.translate(
              "You do not have permission to publish here.");
            GlobalData.showError( response, tmpMsg, session );
            doOutput = false;
          }
        }
      }
      return;
     }
     catch ( NumberFormatException nex )
     {
        errMsg = nex.getMessage();
     }
     catch ( Exception ex )
     {
        // Other failures are logged only when debugging is enabled for the put module.
        if( GlobalData.debugMod(DefaultPortalConstants.MOD_PUT) ) Log.log(ex);
        errMsg = ex.getMessage();
     }
     finally
     {
        // Errors are kept off the session for the "veritysearch" type. When doOutput is set, the
        // buffered page is sent without the outer template under pagetitle.
        if (errMsg != null && !"veritysearch".equalsIgnoreCase(type))
          session.setMsg(errMsg);

        if ( doOutput )
        {
           GlobalData.doOutputNoTemplate( response, toUser.toString(), session,
             pagetitle );
           return;
        }
     }
   }

   /**
   * Redirects after saving.
   */
   private void redirectToExplorer( HttpServletResponse response,
                                    String location )
   {
        // Called after a successful save. A failure, such as a response already committed by an
        // earlier redirect, is logged and otherwise ignored.
        try
        {
         response.sendRedirect( PathUtility.getServletRootPath() + "explorer/listfolder/"
               + location );
        }
        catch( Exception ignore ){Log.log(ignore);}
   }

   /**
    * Emits the tab scaffolding shared by the file, URL and folder dialogs. It writes colour
    * globals for the tab script, General and Advanced links calling showGeneral and showAdvanced,
    * and a hidden positionDiv. It ends by opening mainDiv, which the caller must close after its
    * form. For the "base" layout it adds a 1000-pixel spacer and absolute tab positions.
    */
   private String addDivTags( Translator tempTranslator, String theBrowser,
                              String tabhilight,String tabbackground )
   {
        StringBuffer toUser = new StringBuffer();

        toUser.append( "<SCRIPT>\n" )
      .append( "TAB_SELECTED=\"" ).append( tabhilight ).append( "\";\n" )
      .append( "TAB_DESELECTED=\"" ).append( tabbackground ).append( "\";\n" )
      .append( "</SCRIPT>\n" );

        if ( theBrowser.equals( "base" ) )
        {
             toUser.append( "<DIV ID=\"spacer\" " )
            .append( "STYLE=\"position:absolute;height:800;width:1000;top:40;visibility:visible\">" )
            .append( "<img src=\"" ).append( PathUtility.getMediaRootPath() ).append( "images/common/blank.gif\" WIDTH=1000>" )
            .append( "</DIV>" );
        }

        // Now place the tabs for the property sheet
        toUser.append( "<TABLE>\n" );
        toUser.append( "  <TR>\n" );
        toUser.append( "  <TD>\n" );
        toUser.append( "   <DIV ID=\"general\"\n" );
        if(theBrowser.equals("base"))
        {
         toUser.append( "    STYLE=\"position:absolute;left:20;top:70px;\">\n" );
      }
      else
      {
        toUser.append( "    STYLE=\"position:relative\">\n" );
      }
        toUser.append( "     <A href=\"javascript:showGeneral();\">\n" )
         .append(tempTranslator.translate( "General Information" ))
          .append( "     </A>\n" )
          .append( "   \n</DIV>\n" );
        toUser.append( "  </TD>\n" );
      toUser.append( "  <TD>&nbsp;</TD>\n" );
      toUser.append( "  <TD>\n" );
      toUser.append( "<DIV ID=\"advanced\"\n" );
      if(theBrowser.equals("base"))
        {
        toUser.append( "    STYLE=\"position:absolute;left:170px;top:70px;\">\n" );
      }
      else
      {
        toUser.append( "    STYLE=\"position:relative\">\n" );
      }
      toUser.append( "     <A href=\"javascript:showAdvanced();\">\n" )
             .append(tempTranslator.translate("Advanced"))
          .append( "     </A>\n" )
          .append( "   \n</DIV>\n" );
        toUser.append( "  </TD>\n" );
      toUser.append( "  </TR>\n" );
      toUser.append( "</TABLE>\n" );

     // Now start the main div
        toUser.append( "  <DIV ID=\"positionDiv\"\n" );
      toUser.append( "    STYLE=\"position:absolute; visibility:hidden;\"> \n" );
      toUser.append( "  </DIV> \n \n" );
      toUser.append( "<DIV ID=\"mainDiv\" \n" );
        toUser.append( "   STYLE=\"position:absolute; top:100px; visibility:hidden;\" >\n" );

      return toUser.toString();
   }

   /**
    * Builds the standard upload dialog into toUser. The title div holds a publisher selector whose
    * changeHref script navigates to another dialog. mainDiv holds the multipart MAIN form posting
    * to put/<location>/save/file, and detailDiv holds the Advanced-tab form. The closing init()
    * call runs only after both forms are in the page.
    */
   private void publishFile( User user, PortalSession session, Translator
     tempTranslator, StringBuffer toUser, boolean forcePerm, String location,
     HttpServletRequest request, Template template, String theBrowser )
     throws Exception
   {
        Iterator it       = null;

      // create the title div
     toUser.append( "<DIV ID=\"titleDiv\"" );
      if(theBrowser.equals("base"))
      {
         toUser.append( "   STYLE=\"position:absolute;\" >\n" );
      }
      else
      {
         toUser.append( ">\n" );
      }
      toUser.append( " <TABLE CELLPADDING=4 cellspacing=0 border=0 WIDTH=100%>\n" )
          .append( "      <TR>\n" )
          .append( "      <TD align=\"left\">\n" )
          .append( template.getLookup(Template.T_TITLE_NEWCONTENT) )
          .append( "      </TD>\n" )
           .append( "      <TD align=\"right\">\n" );

        // get all publishers
      List allPublishers = null;
      try{
        // A failure here is only logged, leaving allPublishers null.
        allPublishers = PublisherDbAdapter.getPublishers();
      }catch(Exception e) {
        Log.log(e);
      }

        // get publishers available to this user
        String relList = String.valueOf(user.getObjectKey());
      Iterator usrgroups = user.getGroups().iterator();
      while (usrgroups.hasNext())
      {
        relList += ","+ ((RelationshipRec)usrgroups.next()).getParentKey();
      }
      List pubList = null;
      try{
      pubList = RelationshipRecDbAdapter.getRelatives(relList,
            RelationshipRec.TYPE_USERGROUP_PUBLISHER, null,null);
      }catch(Exception e) {
        Log.log(e);
      }

        // set up the combo box
        toUser.append( "<FORM><FONT SIZE=\"-1\" CLASS=subtext>" )
         .append( "<LABEL FOR=\"UPTYPE\">" )
         .append( tempTranslator.translate( "Publisher:" ) )
          .append( "</LABEL></FONT>\n" )
          .append( "<SELECT ID=\"UPTYPE\" NAME=\"UPTYPE\" onchange=\"changeHref(this,'" )
          .append( location ).append( "'" ).append( ");\">\n" )
            .append( "<OPTION VALUE=\"0\" SELECTED>" )
         .append( tempTranslator.translate( "Standard" ) )
            .append( "\n" );
        Vector pubRecVector = new Vector();
      Publisher pubRec = null;

      // Enterprise-readable publishers are offered to everyone. They are kept in pubRecVector so
      // the granted publishers below are not listed a second time.
      it = allPublishers.iterator();
      while( it.hasNext() )
      {
         pubRec = ( Publisher )it.next();
       if (pubRec.getPublisherRec().getEnterpriseRead())
       {
         toUser.append( "<OPTION VALUE=\"" ).append(
           pubRec.getPublisherRec().getObjectKey() )
                 .append( "\">" ).append( pubRec.getPublisherRec()
           .getObjectName() ).append( "\n" );

           pubRecVector.add(pubRec);
       }
      }

      RelationshipRec relRec = null;
      boolean inPubRecVector = false;
        // Each granted relation is compared by child key against every remembered publisher. Only
        // unmatched ones add an option, labelled with the relation's name.
        it = pubList.iterator();
      while( it.hasNext() )
        {
        inPubRecVector = false;
        relRec = ( RelationshipRec )it.next();
        for (int j=0; j < pubRecVector.size(); j++ )
        {
                if (relRec.getChildKey() == ( ( Publisher )pubRecVector
        .elementAt(j)).getPublisherRec().getObjectKey() )
        inPubRecVector = true;
        }
        if (!inPubRecVector)
        {
        toUser.append( "<OPTION VALUE=\"" ).append( relRec.getChildKey() )
                 .append( "\">" ).append( relRec.getName() ).append( "\n" );

        }
        }

        toUser.append( "</SELECT></FORM> " );

        toUser.append( "      </TD>\n" )
         .append( " </TR>\n" )
          .append( "      </TABLE>\n" );

     // close titleDiv
     toUser.append( "</DIV>\n" );

     // now output the body

     toUser.append( "\n <SCRIPT language=\"JavaScript\">" );
     // add method to process COMBO BOX CHANGE in JAVASCRIPT
     toUser.append( "  function changeHref(list, folderKey) {\n   val = list.options[list.selectedIndex].value;\n"
         + "   if(val == '0') {\n     document.location.href = '" )
           .append( PathUtility.getServletRootPath() ).append( "put/' + folderKey + '/publish/file';\n   }" );

        // One else-if branch is written for each entry of GlobalData.publishers, whether or not it
        // appears in the select.
        it = GlobalData.publishers.iterator();
      Publisher pub;
      while( it.hasNext() )
      {
         pub = ( Publisher )it.next();
         if("intelligence".equalsIgnoreCase( pub.getPublisherRec()
          .getObjectName() ))
         {
            toUser.append( " else if(val == '" ).append(
              pub.getObjectKey() ).append( "') {\n     window.open( '" )
               .append( PathUtility.getServletRootPath() )
               .append( "put/' + folderKey + '/deploy/" ).append(
               pub.getObjectKey() ).append(
               "', 'CtrlWindow', " + "'toolbar=no,menubar=no,location=no,scrollbars=no,resize=yes,height=390,width=315' );" )
               .append( "   }" );
         }
         else
         {
            // Extensions ending in "ssss" get "_<key>" appended, e.g. extension ssss with key 17
            // gives push/file.ssss_17. process matches that with startsWith("file.ssss"), and
            // publishServerSide reads the key after the underscore.
            String ext = pub.getPublisherRec().getExtension();
            String objectKeyTag = "";
            if( ext.endsWith( "ssss" ) )
            {
               objectKeyTag = "_" + pub.getObjectKey();
            }
            toUser.append( " else if(val == '" )
             .append( pub.getObjectKey() ).append( "') {\n     document.location.href = '" )
           .append( PathUtility.getServletRootPath() ).append( "put/' + folderKey + '/push/file." )
           .append( pub.getPublisherRec().getExtension() )
           .append( objectKeyTag )
           .append( "';\n   }" );
         }
      }
      toUser.append( "\n\n  }\n" );
      toUser.append( " </SCRIPT>\n" );

      toUser.append( "\n <SCRIPT language=\"JavaScript\" src=\"" );
      toUser.append( PathUtility.getJavaScriptRootPath() ).append( "lib/Browser.js\"></SCRIPT> \n" );

      toUser.append( "\n <SCRIPT language=\"JavaScript\" src=\"" );
      toUser.append( PathUtility.getJavaScriptRootPath() ).append( "lib/tabposition.js\"></SCRIPT> \n" );

      toUser.append( "<SCRIPT language=\"JavaScript\" src=\"" );
      toUser.append( PathUtility.getJavaScriptRootPath() ).append( "publish/publishtabs.js\"></SCRIPT> \n" );

      toUser.append( "<SCRIPT language=\"JavaScript\" src=\"" );
      toUser.append( PathUtility.getJavaScriptRootPath() ).append( "publish/validate.js\"></SCRIPT> \n" );

      toUser.append( "<SCRIPT language=\"JavaScript\" src=\"" );
      toUser.append( PathUtility.getJavaScriptRootPath() ).append( "lib/Platform.js\"></SCRIPT> \n" );

      toUser.append( "<SCRIPT language=\"JavaScript\" src=\"" );
      toUser.append( PathUtility.getJavaScriptRootPath() ).append( "lib/windows.js\"></SCRIPT> \n" );

      // changeperms.js is loaded only when permissions can be chosen; under forcePerm they are
      // shown read-only.
      if( !forcePerm )
      {
         toUser.append( "<SCRIPT language=\"JavaScript\" src=\"" );
         toUser.append( PathUtility.getJavaScriptRootPath() ).append( "lib/changeperms.js\"></SCRIPT> \n" );
      }

   // Translations pass through cleanInternational, so a double quote in a translation cannot end
   // the JavaScript string literal. getURL stores a prompted URL in MAIN's PUBLISH_URL. It uses
   // document.layers for browsers without getElementById.
   toUser.append( "<SCRIPT LANGUAGE=JavaScript>\n" )
     .append( "VALIDATE_BADCHAR=\"" ).append(
      cleanInternational(tempTranslator.translate(
      "Invalid character in" ))).append( "\";\n" )
       .append( "VALIDATE_NOTITLE=\"" ).append(
      cleanInternational(tempTranslator.translate(
      "Title or content not specified." ))).append( "\";\n" )
       .append( "\n\n" )
      .append( "function getURL() \n" ).append("{\n")
      .append("  var url = prompt(\""
      ).append( cleanInternational(tempTranslator.translate(
      "Please enter URL" )) ).append("\")\n")
        .append( "  if( url != null && url.length > 0 ) { \n" )
       .append( "      if( document.getElementById ) { \n" )
       .append("         document.forms[\"MAIN\"].PUBLISH_URL.value = url;\n")
       .append("      } else { \n")
       .append("         document.layers[\"mainDiv\"].document.forms[\"MAIN\"].PUBLISH_URL.value = url;\n")
       .append("      }\n")
          .append( "   }\n" )
          .append( "}\n" )
          .append( "</SCRIPT>\n" );

   // The tab colours fall back to light grey and white when the template lookup is null or blank.
   String tabhilight = template.getLookup(Template.PROP_PUB_TAB_COLOR);
   if (tabhilight == null || tabhilight.trim().length() == 0)
   {
     tabhilight = "#EEEEEE";
   }
   String tabbackground = template.getLookup(Template.WORKPLACE_PAGE_BACKGROUND);
   if (tabbackground == null || tabbackground.trim().length() == 0)
   {
     tabbackground = "#FFFFFF";
   }


     toUser.append( addDivTags( tempTranslator,  theBrowser, tabhilight,
        tabbackground) );

        toUser.append( "  <FORM NAME=MAIN ENCTYPE=\"multipart/form-data\" ACTION=\"" )
      .append( PathUtility.getServletRootPath() ).append( "put/" ).append( location ).append( "/save/file\" METHOD=POST ONSUBMIT='return validate();'>\n" )
           .append( PortalHtmlHelper.putFormHiddenCharset(tempTranslator.getLocale()) );

     // Mac clients get a visible URL text field; on other platforms PUBLISH_URL is a hidden input
     // that getURL fills.
     String userAgent   = request.getHeader("User-Agent");
     int clientPlatform = BrowserDetector.getBrowserPlatform(userAgent);

        toUser.append( "  <TABLE CELLPADDING=4 cellspacing=0 border=0>\n" )
          .append( "    <TR>\n" )
            .append( "     <TD><B><LABEL FOR=SSOBJECT>" ).append(
           tempTranslator.translate( "Content:" ) ).append( "</LABEL></B></TD>\n" )
            .append( "     <TD>\n" )
            .append( "       <INPUT TYPE=FILE ID=SSOBJECT NAME=SSOBJECT>\n" )
          .append( "       </TD>\n</TR>\n" )
          .append( "    <TR>\n" )
               .append( "     <TD></TD>\n" )
               .append( "     <TD>\n" );
     if (clientPlatform == BrowserDetector.BROWSER_PLATFORM_MAC)
     {
        toUser.append( "    <TR>\n" )
        .append( "     <TD><B><LABEL FOR=PUBLISH_URL>" )
        .append("URL:")
              .append( "</LABEL></B></TD>\n" )
              .append( "     <TD>\n" )
        .append( "   <INPUT TYPE=TEXT ID=PUBLISH_URL NAME=PUBLISH_URL VALUE=\"\">\n" )
              .append( "       </TD>\n</TR>\n" );
     }
     else
     {
                toUser.append( "   <INPUT TYPE=HIDDEN NAME=PUBLISH_URL VALUE=\"\">\n" );
     }

          toUser.append( "       </TD>\n</TR>\n" );
   // end URL row


   toUser.append( "  <TR VALIGN=\"TOP\">\n" )
      .append( "   <TD><B><LABEL FOR=TITLE>" )
      .append( tempTranslator.translate( "CONTENT_TITLE", "Title:" ) )
        .append( "</LABEL></B></TD>\n" )
        .append( "   <TD>\n" )
        .append( "    <INPUT TYPE=TEXT ID=TITLE NAME=TITLE SIZE=40 MAXLENGTH=50>" )
          .append( "   </TD>\n" )
        .append( "  </TR>\n" );


        toUser.append( "  <TR VALIGN=TOP>\n" )
        .append( "     <TD><B>" ).append( tempTranslator.translate( "Permissions:" ) )
       .append( "</B></TD>\n" )
       .append( "     <TD>\n" );

     // With full rights, the permission selector starts from the parent's permissions and the
     // group combo from the parent's workgroups. Under forcePerm, personal-modify permissions are
     // fixed and the user's default group is posted as a hidden input.
     if( !forcePerm )
     {
        Document parent = DocumentDbAdapter.getDocument( Long.parseLong( location ) );
        int privs = parent.getObjectRec().getPermissions();
        PortalHtmlHelper.selectPerms( toUser, tempTranslator, "PERMS", privs );

        OneToMany groupAssignments = parent.getGroupAssignments();
        long[] parentGroups = groupAssignments.getRelationshipKeys();

        toUser.append( "     </TD>\n" )
          .append( "  </TR>\n" )
          .append( "  <TR VALIGN=\"TOP\">\n" )
          .append( "   <TD><B><LABEL FOR=GROUP>" ).append( tempTranslator
           .translate( "Assign to workgroup:" ) ).append( "</LABEL></B></TD>\n" )
            .append( "   <TD>\n" );

        PortalHtmlHelper.groupCombo( user, toUser, tempTranslator, parentGroups );
     }
     else
     {
        PortalHtmlHelper.showPerms( toUser, tempTranslator, "PERMS", ObjectRec.PERSONALMODIFY );
        toUser.append( "<INPUT TYPE=\"HIDDEN\" NAME=\"GROUP\" VALUE=\"" ).append(
         user.getUserRec().getDefaultGroup() ).append( "\">" );
     }
     // end permissions and groups

     toUser.append(assignToChannel(tempTranslator));


     // PARENT repeats the folder key in the post body, in addition to the location in the action
     // URL.
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=PARENT VALUE=\"" ).append( location ).append( "\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=ORIGFILENAME>\n" );


     // hidden inputs for advanced tab
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=PROXY VALUE=\"\">\n" );
     // Empty hidden inputs named like the detail form's fields give the single MAIN post a slot
     // for each advanced setting. LOCALE is fixed to en_US and HEADLINE to one space.
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=SCHEDULE VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=ISREQUIRED VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=MINIMIZABLE VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=DETACHABLE VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=DESCRIP VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=DOCTYPE VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=EX_DAY VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=EX_HOUR VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=EX_MIN VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=EX_MONTH VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=EX_YEAR VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=HEADLINE VALUE=\" \">\n" );
         toUser.append( "   <INPUT TYPE=HIDDEN NAME=PASSWORD VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=PASSWORDAGAIN VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=TARGET VALUE=\"\">\n" );
         toUser.append( "   <INPUT TYPE=HIDDEN NAME=LOCALE VALUE=\"en_US\">" );

     // NOTIFY_UPDATE is always posted as true from this dialog.
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=NOTIFY_UPDATE VALUE=\"true\">\n" );

     /*
      * Hidden inputs to hold channel assignments
      */
     toUser.append( "    <INPUT TYPE=HIDDEN NAME=ASSIGN_CHANNELS VALUE=\"\"> \n" );
     // ASSIGN_CHANNELS and PREV_CHANNELS start empty; the assign link above opens the channel list
     // in assignment mode.
     toUser.append( "    <INPUT TYPE=HIDDEN NAME=PREV_CHANNELS VALUE=\"\"> \n" );

     // getFileButtons closes the open table before writing OK and Cancel, so it must follow the
     // last row.
     toUser.append( getFileButtons( tempTranslator ) );
        toUser.append( " </FORM>\n" );
        toUser.append( " </DIV>\n" );

     // P OUT SIDE OF SPANS
        toUser.append( " <P>\n" );

        // Now place the output for the detail div
        toUser.append( "<DIV ID=\"detailDiv\" \n" );
        // detailDiv starts hidden, like mainDiv.
        toUser.append( "STYLE=\"position:absolute; top:100; visibility:hidden; \">\n" );

        // FORM has no action or method, so it never posts on its own; its field names match the
        // hidden inputs placed in MAIN.
        toUser.append( "      <FORM NAME=FORM>\n" );

     // Most of the  form elements are just placeholders for javascript objects.
     toUser.append( "    <INPUT TYPE=HIDDEN NAME=SCHEDULE VALUE=\"0\">" );

     // Now output the file name, file description, file content type
        toUser.append( "        <TABLE CELLPADDING=4 cellspacing=0 border=0> " );
        toUser.append( "    <TR VALIGN=\"TOP\">\n" )
          .append( "     <TD><B><LABEL FOR=DESCRIP>" ).append( tempTranslator.translate( "Description:" ) ).append( "</LABEL></B><BR><FONT SIZE=-2 class=subscript>" ).append( tempTranslator.translate( "(255 chars or less)" ) ).append( "</TD>\n" )
            .append( "     <TD><TEXTAREA COLS=40 ROWS=5 ID=DESCRIP NAME=DESCRIP WRAP=VIRTUAL></TEXTAREA></TD>\n" )
          .append( "    </TR>\n" );

     // Expiration date
     PropertyModule.expireDisplay( user.getObjectKey(), tempTranslator,  session,
        toUser, -1, true );

     // Now output mime type
     toUser.append( " <TR VALIGN=TOP>\n" )
       .append( "  <TD><B><LABEL FOR=DOCTYPE>" ).append( tempTranslator.translate( "Content (mime) Type:" ) ).
       append( "</LABEL></B>\n<BR><FONT SIZE=-2 class=subscript>" ).append(
       tempTranslator.translate(
       "(Will be determined if left blank)" ) ).append( "</FONT></TD>" )
         .append( "  <TD COLSPAN=3>\n" )
         .append( "   <INPUT TYPE=TEXT ID=DOCTYPE NAME=DOCTYPE>" )
         .append( "  </TD>\n" )
       .append( " </TR>\n" );

     /*
      * Iframe target selection
      */
     toUser.append( " <TR VALIGN=TOP>\n" )
          .append( "  <TD><B>" )
          .append( tempTranslator.translate( "Display Area:" ) ).append( "</B></TD>\n" )
            .append( "  <td bgcolor=#eeeeee CLASS=lightwash><INPUT TYPE=RADIO ID=TARGETSELF NAME=TARGET VALUE=\"_self\" CHECKED>" )
            .append( "<LABEL FOR=TARGETSELF>" ).append( tempTranslator.translate( "Inside Template Frame" ) ).append( "</LABEL>" );
     // The whole-window target is offered only when the allow.target.top setting is exactly
     // "true".
     if("true".equals(Local.getInstance().get("allow.target.top")))
     {
     toUser.append( "<br><INPUT TYPE=RADIO ID=TARGETTOP NAME=TARGET VALUE=\"_top\">" )
            .append( "<LABEL FOR=TARGETTOP>" ).append( tempTranslator.translate( "Whole Browser Window" ) ).append( "</LABEL>" );
     }
     toUser.append( "<br><INPUT TYPE=RADIO ID=TARGETBLANK NAME=TARGET VALUE=\"_blank\">" )
            .append( "<LABEL FOR=TARGETBLANK>" ).append( tempTranslator.translate( "New Browser Window" ) ).append( "</LABEL>" )
            .append( "</TD>" )
            .append( "</TR>" );

     toUser.append( "  <TR VALIGN=\"TOP\">\n" )
      .append( "   <TD><B><LABEL FOR=PASSWORD>" )
      .append( tempTranslator.translate( "Optional Additional Password:" ) )
      .append( "</LABEL></B></TD>\n" )
      .append( "   <TD><INPUT TYPE=PASSWORD ID=PASSWORD NAME=PASSWORD SIZE=10 MAXLENGTH=10> " )

      .append( " <B><LABEL FOR=PASSWORDAGAIN>" )
      .append( tempTranslator.translate( "Again:" ) )
      .append( "</LABEL></B>\n" )
      .append( " <INPUT TYPE=PASSWORD ID=PASSWORDAGAIN NAME=PASSWORDAGAIN SIZE=10 MAXLENGTH=10></TD>\n" )
      .append( "  </TR>\n" );

     // Proxy links need allow.to.proxy.links. The checkbox starts unchecked with value false, and
     // flipValue toggles it.
     if ( MiscUtils.propertySetTrue( Local.getInstance().get( "allow.to.proxy.links" ) ) )
     {
        toUser.append( "  <TR VALIGN=\"TOP\"><TD COLSPAN=2><INPUT ID=PROXY TYPE=CHECKBOX NAME=PROXY VALUE=\"false\" ONCLICK=\"flipValue(this);\"><B><LABEL FOR=PROXY>" )
        .append( tempTranslator.translate( "Proxy link" ) )
        .append( "</LABEL></B></TD><TD></TD></TR>\n" );
     }
      // Admins may always configure components; other users may only when
      // knowledge.portlet.config.authority is "writeable", compared case-insensitively.
      boolean canConfig = user.isAdmin() ||
          "writeable".equalsIgnoreCase(
          Local.getInstance().get( "knowledge.portlet.config.authority" ) );
     if ( user.isAdmin() )
     {
        toUser.append( "  <TR VALIGN=\"TOP\"><TD COLSPAN=2><INPUT TYPE=CHECKBOX ID=ISREQUIRED NAME=ISREQUIRED VALUE=\"false\" ONCLICK=\"flipValue(this);\"><B><LABEL FOR=ISREQUIRED>" )
        .append( tempTranslator.translate( "Required on Workplace" ) )
        .append( "</LABEL></B></TD></TR>\n" );
     }
     if( canConfig )
     {
        toUser.append( "  <TR VALIGN=\"TOP\"><TD COLSPAN=2><INPUT TYPE=CHECKBOX ID=MINIMIZABLE NAME=MINIMIZABLE CHECKED VALUE=\"true\" ONCLICK=\"flipValue(this);\"><B><LABEL FOR=MINIMIZABLE>" )
        .append( tempTranslator.translate( "Minimizable Component" ) )
        .append( "</LABEL></B></TD><TD></TD></TR>\n" );
        toUser.append( "  <TR VALIGN=\"TOP\"><TD COLSPAN=2><INPUT TYPE=CHECKBOX ID=DETACHABLE NAME=DETACHABLE CHECKED VALUE=\"true\" ONCLICK=\"flipValue(this);\"><B><LABEL FOR=DETACHABLE>" )
              .append( tempTranslator.translate( "Detachable Component" ) )
        .append( "</LABEL></B></TD><TD></TD></TR>\n" );
     }
     toUser.append( getFileButtons( tempTranslator) );
     // Fields whose checkbox was not shown still get fixed values. Non-admins post ISREQUIRED
     // false, users without config rights post MINIMIZABLE and DETACHABLE true, and PROXY is false
     // when proxying is off.
     if(!user.isAdmin())
     {
        toUser.append("\n<INPUT TYPE=HIDDEN NAME=ISREQUIRED VALUE=\"false\">");
     }
     if( !canConfig )
     {
        toUser.append("\n<INPUT TYPE=HIDDEN NAME=MINIMIZABLE VALUE=\"true\">");
        toUser.append("\n<INPUT TYPE=HIDDEN NAME=DETACHABLE VALUE=\"true\">");
     }
     if ( !MiscUtils.propertySetTrue( Local.getInstance().get( "allow.to.proxy.links" ) ) )
     {
        toUser.append( "\n<INPUT TYPE=HIDDEN NAME=PROXY VALUE=\"false\">\n" );
     }
        toUser.append( "     </FORM> \n" );
        toUser.append( "     </DIV>\n" );

     toUser.append( "<SCRIPT LANGUAGE=\"JavaScript\">\n" )
       .append( "   init();\n\n" )
       .append( "</SCRIPT>\n" );
   }

   /**
    * Returns a table row whose link calls assignChannel with the channel list URL in iframe and
    * assign mode, starting at key -1.
    */
   private String assignToChannel( Translator tempTranslator )
   {
     StringBuffer toUser = new StringBuffer();
     toUser.append(" <TR>\n");
     toUser.append("  <TD COLSPAN=2>");
     toUser.append( "<A HREF=\"javascript:assignChannel('" )
        .append( PathUtility.getServletRootPath() )
        .append( "explorer/listchannels/-1?iframe=true&assignmode=true');\"" );

     toUser.append(">")
           .append( tempTranslator.translate( "Assign to Channel" ) )
           .append( "</A>" );

     toUser.append( "</TD>\n" );
     toUser.append("</TR>");
     return toUser.toString();
   }

   /**
    * URL-style counterpart of publishFile for preparsed, RSS, variable-URL and discussion
    * documents. docType chooses the banner, the content input and the DOCTYPE value, while the
    * form still posts to save/file. Unlike publishFile, it escapes location before writing it into
    * HTML, has no publisher selector, uses default permissions instead of the parent's, and adds a
    * schedule field.
    */
   private void publishURLs( User user, PortalSession session, Translator
      tempTranslator, StringBuffer toUser, boolean forcePerm, String
      location, String docType,HttpServletRequest request,
      Template template , String theBrowser)
      throws PortalException
   {
      String userAgent   = request.getHeader("User-Agent");
     int clientPlatform = BrowserDetector.getBrowserPlatform(userAgent);

    // create the title div
     toUser.append( "<DIV ID=\"titleDiv\">\n" );
     // Each known docType writes a title and an explanatory note; any other value falls back to
     // the template's new-content title.
     if ( docType.equals("portal/preparsed-url"))
     {
      toUser.append( PortalHtmlHelper.putFormHiddenCharset(tempTranslator.getLocale()) )
        .append( "<font class=title>" )
        .append( tempTranslator.translate( "Preparsed URL" ) )
          .append( "</font><BR>\n" )
          .append( "<table width=100% cellpadding=4 cellspacing=0 bgcolor=#eeeeee CLASS=lightwash><tr><td>\n" )
          .append( tempTranslator.translate( "Note: These are documents that contain script tags and embedded emacro I-URL tags that the Portal will parse." ))
          .append( "</td></tr></table><p>\n" );
     }
     else if (docType.equals("portal/rss-url"))
     {
      toUser.append( PortalHtmlHelper.putFormHiddenCharset(tempTranslator.getLocale()) )
        .append( "<font class=title>" )
        .append( tempTranslator.translate( "RSS URL" ) )
          .append( "</font><BR>\n" )
          .append( "<table width=100% cellpadding=4 cellspacing=0 bgcolor=#eeeeee CLASS=lightwash><tr><td>\n" )
          .append( tempTranslator.translate( "Note: These are documents that begin as an XML file on some remote site.  The portal will fetch the contents of the file, do some processing, and display it to the user." ))
          .append( "</td></tr></table><p>\n" );
     }
     else if (docType.equals("portal/variable-url"))
     {
      toUser.append( PortalHtmlHelper.putFormHiddenCharset(tempTranslator.getLocale()) )
        .append( "<font class=title>" )
        .append( tempTranslator.translate( "Variable URL" ) )
          .append( "</font><BR>\n" )
          .append( "<table width=100% cellpadding=4 cellspacing=0 bgcolor=#eeeeee CLASS=lightwash><tr><td>\n" )
          .append( tempTranslator.translate( "Note: These are URLs that contain special variables that the portal will replace just before the content is served." ))
          .append( "</td></tr></table><p>\n" );
     }
     else if ( docType.equals("portal/discussion"))
     {
      toUser.append( PortalHtmlHelper.putFormHiddenCharset(tempTranslator.getLocale()) )
        .append( "<font class=title>" )
        .append( tempTranslator.translate( "New Discussion" ) )
          .append( "</font><BR>\n" )
          .append( "<table width=100% cellpadding=4 cellspacing=0 bgcolor=#eeeeee CLASS=lightwash><tr><td>\n" )
          .append( tempTranslator.translate( "Note: This starts a new discussion thread." ))
          .append( "</td></tr></table><p>\n" );
     }
     else
     {
      toUser.append( " <TABLE CELLPADDING=4 cellspacing=0 border=0 WIDTH=100%>\n" )
          .append( "      <TR>\n" )
          .append( "      <TD align=\"left\">\n" )
          .append( template.getLookup(Template.T_TITLE_NEWCONTENT) )
          .append( "      </TD></TR>\n" )
          .append( "      </TABLE>\n" );
     }

    // close titleDiv
     toUser.append( "</DIV>\n" );

    // now output the body

      toUser.append( "\n <SCRIPT language=\"JavaScript\" src=\"" );
      toUser.append( PathUtility.getJavaScriptRootPath() ).append( "lib/Browser.js\"></SCRIPT> \n" );

      toUser.append( "\n <SCRIPT language=\"JavaScript\" src=\"" );
      toUser.append( PathUtility.getJavaScriptRootPath() ).append( "lib/tabposition.js\"></SCRIPT> \n" );

      toUser.append( "<SCRIPT language=\"JavaScript\" src=\"" );
      toUser.append( PathUtility.getJavaScriptRootPath() ).append( "publish/publishtabs.js\"></SCRIPT> \n" );


      toUser.append( "<SCRIPT language=\"JavaScript\" src=\"" );
      toUser.append( PathUtility.getJavaScriptRootPath() ).append( "publish/validate.js\"></SCRIPT> \n" );

      toUser.append( "<SCRIPT language=\"JavaScript\" src=\"" );
      toUser.append( PathUtility.getJavaScriptRootPath() ).append( "lib/Platform.js\"></SCRIPT> \n" );

      if( !forcePerm )
      {
         toUser.append( "<SCRIPT language=\"JavaScript\" src=\"" );
         toUser.append( PathUtility.getJavaScriptRootPath() ).append( "lib/changeperms.js\"></SCRIPT> \n" );
      }

      toUser.append( "<SCRIPT LANGUAGE=JavaScript>\n" )
        .append( "VALIDATE_BADCHAR=\"" ).append(
      cleanInternational( tempTranslator.translate( "Invalid character in" ) ))
     .append( "\";\n" )
       .append( "VALIDATE_NOTITLE=\"" ).append(
      cleanInternational( tempTranslator.translate(
      "Title or content not specified." )) ).append( "\";\n" )

      .append( "function getURL() \n" )
      .append("{\n")
      .append("  var url = prompt(\""
      ) .append(
     cleanInternational( tempTranslator.translate( "Please enter URL" ) ))
       .append("\")\n")
         .append( "  if( url != null && url.length > 0 ) { \n" )
       .append("     document.forms[\"MAIN\"].PUBLISH_URL.value = url;\n")
          .append( "   }\n" )
          .append( "}\n" )
          .append( "</SCRIPT>\n" );

   String tabhilight = template.getLookup(Template.PROP_PUB_TAB_COLOR);
   if (tabhilight == null || tabhilight.trim().length() == 0)
   {
     tabhilight = "#EEEEEE";
   }
   String tabbackground = template.getLookup(Template.WORKPLACE_PAGE_BACKGROUND);
   if (tabbackground == null || tabbackground.trim().length() == 0)
   {
     tabbackground = "#FFFFFF";
   }

     toUser.append( addDivTags( tempTranslator, theBrowser, tabhilight, tabbackground ) );


     toUser.append( "  <FORM NAME=MAIN ENCTYPE=\"multipart/form-data\" ACTION=\"" )
      .append( PathUtility.getServletRootPath() ).append( "put/" )
      .append( XMLUtility.escape( location ) ).append( "/save/file\" METHOD=POST ONSUBMIT='return validate();'>\n" )
           .append( PortalHtmlHelper.putFormHiddenCharset(tempTranslator.getLocale()) );

     // A discussion has nothing to upload. SSOBJECT is a hidden value of "DISCUSSION-" plus the
     // current milliseconds, so each new thread gets its own content name.
     if ( docType.equals("portal/discussion"))
     {
       toUser.append("<INPUT TYPE=HIDDEN NAME=SSOBJECT VALUE=\"DISCUSSION-").append(System.currentTimeMillis()).append("\">")
             .append("  <TABLE CELLPADDING=4 cellspacing=0 border=0>\n");
     }
     else if ( docType.equals("portal/preparsed-url"))
     {
      toUser.append( "  <TABLE CELLPADDING=4 cellspacing=0 border=0>\n" )
          .append( "    <TR>\n" )
            .append( "     <TD><B><LABEL FOR=SSOBJECT>" ).append(
           tempTranslator.translate( "Content:" ) ).append( "</LABEL></B></TD>\n" )
            .append( "     <TD>\n" )
            .append( "       <INPUT TYPE=FILE ID=SSOBJECT NAME=SSOBJECT>\n" )
          .append( "       </TD>\n</TR>\n" )
          .append( "    <TR>\n" )
               .append( "     <TD></TD>\n" )
               .append( "     <TD>\n" );
     if (clientPlatform == BrowserDetector.BROWSER_PLATFORM_MAC)
     {
              toUser.append( "   <INPUT TEXT ID=PUBLISH_URL NAME=PUBLISH_URL VALUE=\"\">\n" );
        toUser.append("<LABEL FOR=PUBLISH_URL>");
        toUser.append( "Publish URL...\n" );
        toUser.append("</LABEL>");
     }
     else
     {
                toUser.append( "   <INPUT TYPE=HIDDEN NAME=PUBLISH_URL VALUE=\"\">\n" );
     }

          toUser.append( "       </TD>\n</TR>\n" );
   // end URL row
     }
     else
     {
        // RSS and variable URLs take the URL itself as SSOBJECT text.
        toUser.append( "  <TABLE CELLPADDING=4 cellspacing=0 border=0>\n" );
        toUser.append( "    <TR>\n" )
     .append( "     <TD><B><LABEL FOR=SSOBJECT>" )
     .append( tempTranslator.translate(
     "URL:" ) ).append( "</LABEL></B></TD>\n" )
       .append( "     <TD>\n" )
           .append( "       <INPUT TYPE=TEXT ID=SSOBJECT NAME=SSOBJECT SIZE=40>\n" );
          toUser.append( "       </TD>\n</TR>\n" );
     }


     toUser.append( "  <TR VALIGN=\"TOP\">\n" )
      .append( "   <TD><B><LABEL FOR=TITLE>" )
      .append( tempTranslator.translate( "CONTENT_TITLE", "Title:" ) )
        .append( "</LABEL></B></TD>\n" )
        .append( "   <TD>\n" )
        .append( "    <INPUT TYPE=TEXT ID=TITLE NAME=TITLE SIZE=40 MAXLENGTH=50>" )
          .append( "   </TD>\n" )
        .append( "  </TR>\n" )

      .append( "  <TR VALIGN=\"TOP\">\n" )
      .append( "   <TD><B>" );

        toUser.append( "  <TR VALIGN=TOP>\n" )
        .append( "     <TD><B>" ).append( tempTranslator.translate( "Permissions:" ) )
       .append( "</B></TD>\n" )
       .append( "     <TD>\n" );

     // Without the parent's settings, the selector shows its default permissions and the group
     // combo preselects only the user's default group.
     if( !forcePerm )
     {
        PortalHtmlHelper.selectPerms( toUser, tempTranslator );
        toUser.append( "     </TD>\n" )
          .append( "  </TR>\n" )
          .append( "  <TR VALIGN=\"TOP\">\n" )
          .append( "   <TD><B><LABEL FOR=GROUP>" ).append( tempTranslator
           .translate( "Assign to workgroup:" ) ).append( "</LABEL></B></TD>\n" )
            .append( "   <TD>\n" );

        PortalHtmlHelper.groupCombo( user, toUser, tempTranslator, new long[]{ user.getUserRec().getDefaultGroup() } );
     }
     else
     {
        PortalHtmlHelper.showPerms( toUser, tempTranslator, "PERMS", ObjectRec.PERSONALMODIFY );
        toUser.append( "<INPUT TYPE=\"HIDDEN\" NAME=\"GROUP\" VALUE=\"" ).append(
         user.getUserRec().getDefaultGroup() ).append( "\">" );
     }
     // end permissions and groups

     toUser.append( "   <INPUT TYPE=HIDDEN NAME=PARENT VALUE=\"" ).append( XMLUtility.escape( location ) ).append( "\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=ORIGFILENAME>\n" );

     // hidden inputs for advanced tab
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=PROXY VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=SCHEDULE VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=DESCRIP VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=DOCTYPE VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=EX_DAY VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=EX_HOUR VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=EX_MIN VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=EX_MONTH VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=EX_YEAR VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=HEADLINE VALUE=\" \">\n" );
         toUser.append( "   <INPUT TYPE=HIDDEN NAME=PASSWORD VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=PASSWORDAGAIN VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=TARGET VALUE=\"\">\n" );
         toUser.append( "   <INPUT TYPE=HIDDEN NAME=LOCALE VALUE=\"en_US\">" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=ISREQUIRED VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=MINIMIZABLE VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=DETACHABLE VALUE=\"\">\n" );
     toUser.append( getFileButtons( tempTranslator ) );
        toUser.append( " </FORM>\n" );
        toUser.append( " </DIV>\n" );
     toUser.append( " <P>\n" );

        toUser.append( "<DIV ID=\"detailDiv\" \n" );
        toUser.append( "STYLE=\"position:absolute; top:100; visibility:hidden; \">\n" );

        toUser.append( "      <FORM NAME=FORM>\n" );

     // Most of the  form elements are just placeholders for javascript objects.
     // Now output the file name, file description, file content type
        toUser.append( "        <TABLE CELLPADDING=4 cellspacing=0 border=0> " );
        toUser.append( "    <TR VALIGN=\"TOP\">\n" )
          .append( "     <TD><B><LABEL FOR=DESCRIP>" ).append( tempTranslator.translate( "Description:" ) ).append( "</LABEL></B><BR><FONT SIZE=-2 class=subscript>" ).append( tempTranslator.translate( "(255 chars or less)" ) ).append( "</FONT></TD>\n" )
            .append( "     <TD><TEXTAREA COLS=40 ROWS=5 ID=DESCRIP NAME=DESCRIP WRAP=VIRTUAL></TEXTAREA></TD>\n" )
          .append( "    </TR>\n" );

     // Expiration date
     PropertyModule.expireDisplay( user.getObjectKey(), tempTranslator,  session,
           toUser, -1, true );

     toUser.append( " <TR VALIGN=TOP>\n" )
       .append( "  <TD COLSPAN=3>\n" )
       .append( "  </TD>\n" )
       .append( " </TR>\n" );

     /*
      * Iframe target selection
      */
     toUser.append( " <TR VALIGN=TOP>\n" )
          .append( "  <TD><B>" )
          .append( tempTranslator.translate( "Display Area:" ) ).append( "</B></TD>\n" )
            .append( "  <td bgcolor=#eeeeee CLASS=lightwash><INPUT TYPE=RADIO ID=TARGETSELF NAME=TARGET VALUE=\"_self\" CHECKED>" )
            .append( "<LABEL FOR=TARGETSELF>" ).append( tempTranslator.translate( "Inside Template Frame" ) ).append( "</LABEL>" );
     if("true".equals(Local.getInstance().get("allow.target.top")))
     {
     toUser.append( "<br><INPUT TYPE=RADIO ID=TARGETTOP NAME=TARGET VALUE=\"_top\">" )
            .append( "<LABEL FOR=TARGETTOP>" ).append( tempTranslator.translate( "Whole Browser Window" ) ).append( "</LABEL>" );
     }
     toUser.append( "<br><INPUT TYPE=RADIO ID=TARGETBLANK NAME=TARGET VALUE=\"_blank\">" )
            .append( "<LABEL FOR=TARGETBLANK>" ).append( tempTranslator.translate( "New Browser Window" ) ).append( "</LABEL>" )
            .append( "</TD></TR>" );

     toUser.append( "  <TR VALIGN=\"TOP\">\n" )
      .append( "   <TD><B><LABEL FOR=PASSWORD>" )
      .append( tempTranslator.translate( "Optional Additional Password:" ) )
      .append( "</LABEL></B></TD>\n" )
      .append( "   <TD><INPUT TYPE=PASSWORD ID=PASSWORD NAME=PASSWORD SIZE=10 MAXLENGTH=10> " )

      .append( " <B><LABEL FOR=PASSWORDAGAIN>" )
      .append( tempTranslator.translate( "Again:" ) )
      .append( "</LABEL></B>\n" )
      .append( " <INPUT TYPE=PASSWORD ID=PASSWORDAGAIN NAME=PASSWORDAGAIN SIZE=10 MAXLENGTH=10></TD>\n" )
      .append( "  </TR>\n" );

     toUser.append( "  <TR VALIGN=\"TOP\"><TD><B>" )
     .append( "</B></TD><TD></TD></TR>\n" );
     // Interval in minutes, defaulting to 0.
     toUser.append( "  <TR VALIGN=\"TOP\"><TD><B><LABEL FOR=SCHEDULE>" )
        .append( tempTranslator.translate( "Schedule Interval (minutes):" ))
          .append( "</LABEL></B></TD>" )
          .append( "<TD><INPUT TYPE=TEXT ID=SCHEDULE NAME=SCHEDULE VALUE=\"0\"></TD></TR>\n" );

     toUser.append( getFileButtons( tempTranslator ) );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=ISREQUIRED VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=MINIMIZABLE VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=DETACHABLE VALUE=\"\">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=PROXY VALUE=\"\">\n" );
     // The document type chosen by process is posted as DOCTYPE, e.g. "portal/rss-url" for a .rurl
     // push.
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=DOCTYPE VALUE=\"" )
      .append( docType ).append( "\">" );
        toUser.append( "     </FORM> \n" );
        toUser.append( "     </DIV>\n" );

     toUser.append( "<SCRIPT LANGUAGE=\"JavaScript\">\n" )
       .append( "   init();\n\n" )
       .append( "</SCRIPT>\n" );
   }

   /**
    * Escapes double quotes for use inside a JavaScript string, e.g. Say "hi" becomes Say \"hi\".
    * The search starts at 0 with the "ig" flags handed to BufferedReplacer.
    */
   private String cleanInternational(String source)
   {
     return BufferedReplacer.replace(source, "\"", "\\\"", 0, "ig");
   }


   /**
    * Builds the folder or channel creation dialog. MAIN holds title, permissions and group, and
    * sends its submit through submitform(). DETAIL posts to the same save URL and holds hidden
    * TITLE, PERMS_VIEW, PERMS_MOD and GROUP inputs beside description, expiry and target.
    * isChannel only switches the save path between save/channel and save/folder.
    */
   private void finishFolderUI( User user, PortalSession session, Translator
      tempTranslator, StringBuffer toUser, boolean forcePerm, String
      location, HttpServletRequest request, boolean isChannel, String theBrowser,
      Template template )
      throws PortalException
   {
      toUser.append( "\n <SCRIPT language=\"JavaScript\" src=\"" )
      .append( PathUtility.getJavaScriptRootPath() ).append( "lib/Browser.js\"></SCRIPT> \n" )

      .append( "\n <SCRIPT language=\"JavaScript\" src=\"" )
      .append( PathUtility.getJavaScriptRootPath() ).append( "lib/tabposition.js\"></SCRIPT> \n" )

      .append( "<SCRIPT language=\"JavaScript\" src=\"" )
      .append( PathUtility.getJavaScriptRootPath() ).append( "publish/validatefolder.js\"></SCRIPT> \n" )

      .append( "<SCRIPT language=\"JavaScript\" src=\"" )
      .append( PathUtility.getJavaScriptRootPath() ).append( "property/propertyfoldertabs.js\"></SCRIPT> \n" );

      if( !forcePerm )
      {
         toUser.append( "<SCRIPT language=\"JavaScript\" src=\"" );
         toUser.append( PathUtility.getJavaScriptRootPath() ).append( "lib/changeperms.js\"></SCRIPT> \n" );
      }

      // Folder validation uses its own VALIDATEFOLDER_ globals, next to validatefolder.js.
      toUser.append( "<SCRIPT LANGUAGE=JavaScript>\n" )
      .append( "VALIDATEFOLDER_BADCHAR=\"" ).append(
      cleanInternational( tempTranslator.translate( "Invalid character in" ) ))
     .append( "\";\n" )
        .append( "VALIDATEFOLDER_NOTITLE=\"" ).append(
      cleanInternational( tempTranslator.translate( "Folder title not specified." )) ).append( "\";\n" )
          .append( "</SCRIPT>\n" );

   String tabhilight = template.getLookup(Template.PROP_PUB_TAB_COLOR);
   if (tabhilight == null || tabhilight.trim().length() == 0)
   {
     tabhilight = "#EEEEEE";
   }
   String tabbackground = template.getLookup(Template.WORKPLACE_PAGE_BACKGROUND);
   if (tabbackground == null || tabbackground.trim().length() == 0)
   {
     tabbackground = "#FFFFFF";
   }

     toUser.append( addDivTags( tempTranslator, theBrowser, tabhilight, tabbackground ) );

      /*
     * NOTE: the form submit is re-routed to submitform()
     */
     if( isChannel )
     {
      // The two forms differ only in save path. ONSUBMIT returns false, so the form is sent only
      // through submitform().
      toUser.append( "     <FORM NAME=MAIN ACTION=\"" )
       .append( PathUtility.getServletRootPath() ).append( "put/" ).append( location )
       .append( "/save/channel\" METHOD=POST ONSUBMIT='submitform(); return false;'>\n" )
       .append( PortalHtmlHelper.putFormHiddenCharset(tempTranslator.getLocale()) )
       .append( "   <TABLE CELLPADDING=3>\n" );
     }
     else
     {
      toUser.append( "     <FORM NAME=MAIN ACTION=\"" )
      .append( PathUtility.getServletRootPath() ).append( "put/" ).append( location )
      .append( "/save/folder\" METHOD=POST ONSUBMIT='submitform(); return false;'>\n" )
      .append( PortalHtmlHelper.putFormHiddenCharset(tempTranslator.getLocale()) )
      .append( "   <TABLE CELLPADDING=3>\n" );
     }

     toUser.append( "  <TR VALIGN=\"TOP\">\n" )
      .append( "   <TD><B><LABEL FOR=TITLE>" )
      .append( tempTranslator.translate( "CONTENT_TITLE", "Title:" ) )
        .append( "</LABEL></B></TD>\n" )
        .append( "   <TD>\n" )
        .append( "    <INPUT TYPE=TEXT ID=TITLE NAME=TITLE SIZE=40 MAXLENGTH=50>" )
          .append( "   </TD>\n" )
        .append( "  </TR>\n" );


        toUser.append( "  <TR VALIGN=TOP>\n" )
        .append( "     <TD><B>" ).append( tempTranslator.translate( "Permissions:" ) )
       .append( "</B></TD>\n" )
       .append( "     <TD>\n" );

     // Same rule as publishFile: the parent's permissions and groups when they are editable,
     // otherwise fixed personal-modify and the default group.
     if( !forcePerm )
     {
        Document parent = DocumentDbAdapter.getDocument( Long.parseLong( location ) );
        int privs = parent.getObjectRec().getPermissions();
        PortalHtmlHelper.selectPerms( toUser, tempTranslator, "PERMS", privs );

        OneToMany groupAssignments = parent.getGroupAssignments();
        long[] parentGroups = groupAssignments.getRelationshipKeys();

        toUser.append( "     </TD>\n" )
          .append( "  </TR>\n" )
          .append( "  <TR VALIGN=\"TOP\">\n" )
          .append( "   <TD><B><LABEL FOR=GROUP>" ).append( tempTranslator
           .translate( "Assign to workgroup:" ) ).append( "</LABEL></B></TD>\n" )
            .append( "   <TD>\n" );

        PortalHtmlHelper.groupCombo( user, toUser, tempTranslator, parentGroups );
     }
     else
     {
        PortalHtmlHelper.showPerms( toUser, tempTranslator, "PERMS", ObjectRec.PERSONALMODIFY );
        toUser.append( "<INPUT TYPE=\"HIDDEN\" NAME=\"GROUP\" VALUE=\"" ).append(
         user.getUserRec().getDefaultGroup() ).append( "\">" );
     }

     // end permissions and groups
     toUser.append( "    </TD>\n" )
       .append( "  </TR>\n" )
       .append( " </TABLE>\n" );

     // getFolderButtons closes no table, unlike getFileButtons, which is why the table is closed
     // just above.
     toUser.append( getFolderButtons( isChannel, tempTranslator ) );
        toUser.append( "    </FORM>\n" )
       .append( " </DIV>\n" );

     // P OUT SIDE OF SPANS
        toUser.append( " <P>\n" );

        // Now place the output for the detail div
        toUser.append( "<DIV ID=\"detailDiv\" \n" );
        toUser.append( "STYLE=\"position:absolute; top:100; visibility:hidden; \">\n" );

      if( isChannel )
     {
      toUser.append( "     <FORM NAME=DETAIL ACTION=\"" )
      .append( PathUtility.getServletRootPath() ).append( "put/" )
      .append( location );
      toUser.append( "/save/channel\" METHOD=POST ONSUBMIT='return validate();'>\n" );
     }
     else
     {
      toUser.append( "     <FORM NAME=DETAIL ACTION=\"" )
        .append( PathUtility.getServletRootPath() ).append( "put/" )
        .append( location );
      toUser.append( "/save/folder\" METHOD=POST ONSUBMIT='return validate();'>\n" );
     }

         // DETAIL carries PARENT, a fixed en_US LOCALE, empty TITLE, PERMS_VIEW, PERMS_MOD and
         // GROUP inputs, and NOTIFY_UPDATE set to true.
         toUser.append( PortalHtmlHelper.putFormHiddenCharset(tempTranslator.getLocale()) );
         toUser.append( "   <TABLE CELLPADDING=3>\n" );

     toUser.append( "<INPUT TYPE=HIDDEN NAME=PARENT VALUE=\"" ).append( location ).append( "\">\n" );
         toUser.append( "<INPUT TYPE=HIDDEN NAME=LOCALE VALUE=\"en_US\">" );
         toUser.append( "<INPUT TYPE=HIDDEN NAME=TITLE VALUE=\"\"> \n" );
     toUser.append( "<INPUT TYPE=HIDDEN NAME=PERMS_VIEW VALUE=\"\"> \n" );
     toUser.append( "<INPUT TYPE=HIDDEN NAME=PERMS_MOD VALUE=\"\"> \n" );
     toUser.append( "<INPUT TYPE=HIDDEN NAME=GROUP VALUE=\"\"> \n" );
     toUser.append( "<INPUT TYPE=HIDDEN NAME=HEADLINE VALUE=\" \">\n" );
     toUser.append( "   <INPUT TYPE=HIDDEN NAME=NOTIFY_UPDATE VALUE=\"true\">" );

     toUser.append( "        <TABLE CELLPADDING=4 cellspacing=0 border=0> " );
     toUser.append( "    <TR VALIGN=\"TOP\">\n" )
          .append( "     <TD><B><LABEL FOR=DESCRIP>" ).append( tempTranslator.translate( "Description:" ) ).append( "</LABEL></B><BR><FONT SIZE=-2 class=subscript>" ).append( tempTranslator.translate( "(255 chars or less)" ) ).append( "</TD>\n" )
            .append( "     <TD><TEXTAREA COLS=40 ROWS=5 ID=DESCRIP NAME=DESCRIP WRAP=VIRTUAL></TEXTAREA></TD>\n" )
          .append( "    </TR>\n" );

     // Expiration date
     PropertyModule.expireDisplay( user.getObjectKey(), tempTranslator,  session,
           toUser, -1, true );

     /*
      * Iframe target selection
      */
     toUser.append( " <TR VALIGN=TOP>\n" )
          .append( "  <TD><B>" )
          .append( tempTranslator.translate( "Display Area:" ) ).append( "</B></TD>\n" )
            .append( "  <td bgcolor=#eeeeee CLASS=lightwash><INPUT TYPE=RADIO ID=TARGETSELF NAME=TARGET VALUE=\"_self\" CHECKED>" )
            .append( "<LABEL FOR=TARGETSELF>" ).append( tempTranslator.translate( "Inside Template Frame" ) ).append( "</LABEL>" );
     if("true".equals(Local.getInstance().get("allow.target.top")))
     {
     toUser.append( "<br><INPUT TYPE=RADIO ID=TARGETTOP NAME=TARGET VALUE=\"_top\">" )
            .append( "<LABEL FOR=TARGETTOP>" ).append( tempTranslator.translate( "Whole Browser Window" ) ).append( "</LABEL>" );
     }
     toUser.append( "<br><INPUT TYPE=RADIO ID=TARGETBLANK NAME=TARGET VALUE=\"_blank\">" )
            .append( "<LABEL FOR=TARGETBLANK>" ).append( tempTranslator.translate( "New Browser Window" ) ).append( "</LABEL>" )
            .append( "</TD></TR>" );

     toUser.append( "      </TABLE>\n" );

     toUser.append( getFolderButtons( isChannel, tempTranslator ) );
        toUser.append( "    </FORM>\n" )
       .append( "    </DIV>\n" )
       .append( " <P>\n" );

     toUser.append( "<script language=\"JavaScript\">" )
           .append("init();").append("</script>");
   }

   /**
    * Publish dialog button html.
    */
   private String getFileButtons( Translator tempTranslator )
   {
      // Starts with </TABLE>, so each caller emits it while a table is still open. OK calls
      // submitform() and Cancel goes back in the browser history.
      StringBuffer toUser = new StringBuffer();

   toUser.append( "</TABLE><P>" )
    .append( "<INPUT TYPE=BUTTON VALUE=\"" );
      toUser.append( tempTranslator.translate( "OK" ) );
      toUser.append( "\" ONCLICK=\"submitform();\">\n" );
   toUser.append( "<INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"" )
      .append( tempTranslator.translate( "Cancel" ) )
      .append( "\" ONCLICK=\"history.back();\">" );

      return toUser.toString();
   }

   private String getFolderButtons( boolean isChannel, Translator
      tempTranslator )
   {
      // Unlike getFileButtons it closes no table; the buttons behave the same for folders and
      // channels.
      StringBuffer toUser = new StringBuffer();

     toUser.append( " <P>\n" )
       .append( " <INPUT TYPE=BUTTON VALUE=\"" );

      toUser.append( " " ).append( tempTranslator.translate( "OK" ) );
      toUser.append( "\" ONCLICK=\"submitform();\">\n" );
     toUser.append( "  <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"" )
      .append( tempTranslator.translate( "Cancel" ) )
      .append( "\" ONCLICK=\"history.back();\">" );

      return toUser.toString();
   }

   /*
   * Server side publishing: redirects to the publisher's servlet.
   */
   private void publishServerSide( User user, PortalSession session,
        Translator tempTranslator, HttpServletRequest request,
        HttpServletResponse response, StringBuffer toUser, String pubFile,
      String location, Template template  )
   {
      // Takes everything after the first underscore, e.g. "file.ssss_17" gives "17". Without an
      // underscore, indexOf returns -1, so the whole type is taken and matches no publisher key.
      String pubObjectKey = pubFile.substring( pubFile.indexOf( "_" )+1,
            pubFile.length() );

      if( pubObjectKey == null || pubObjectKey.length() == 0 )
      {
         GlobalData.showError( response, tempTranslator.translate(
             "No publisher reference defined." ), session );
         return;
      }

      pubObjectKey = pubObjectKey.trim();

      // Finds the publisher by object key, compared as a decimal string; its content-type field
      // holds the servlet name to redirect to.
      Iterator it = GlobalData.publishers.iterator();
      String   servletName = null;
      while( it.hasNext() )
      {
         Publisher pub = ( Publisher ) it.next();
         if( pubObjectKey.equals( new Long(
               pub.getPublisherRec().getObjectKey() ).toString() ) )
         {
            servletName = pub.getPublisherRec().getContentType();
            break;
         }
      }

      // The redirect URL is assembled in toUser, which process does not output on this path. It
      // carries the user name, user key, session id, a refresh URL back to this folder, the folder
      // key and two template colours, with the free-text values URL-encoded.
      if( servletName != null && servletName.length() != 0 )
      {
         String contextPath = request.getContextPath();
         // A null context path is treated as the root context.
         contextPath = ( contextPath != null ? contextPath : "" );

         toUser.append( contextPath );

         toUser.append( "/servlet/" ).append( servletName ).append(
            "?UserName=" ).append( URLEncoder.encode( user.getObjectName()) )
            .append( "&ObjectKey=" ).append( session.getUserKey() )
            .append( "&SessionID=" )
              .append( URLEncoder.encode( session.getId() ) )
            .append( "&RefreshUrl=" )
              .append( URLEncoder.encode(MiscUtils.portalAddress(Local.getServer())
                + "explorer/listfolder/" + location ) )
            .append( "&FolderKey=" ).append(location)
            .append( "&ColorPref1=" )
              .append( URLEncoder.encode(template.getLookup(Template.T_TOOLBARBG)) )
            .append( "&ColorPref2=" )
              .append( URLEncoder.encode(template.getLookup(Template.PROP_PUB_TAB_COLOR)) );

         try
         {
            response.sendRedirect( toUser.toString() );
         }
         catch( IOException e ){ Log.log(e);}
      }
      else
      {
         GlobalData.showError( response, tempTranslator.translate(
             "No publisher reference defined." ), session );
         return;
      }
   }

   /**
    * Builds the archive upload dialog: a multipart form to put/<location>/save/compressed with a
    * file field and separate permission selectors for created folders and documents. A workgroup
    * combo is preset to the default group. The inline validate() accepts a file name only when its
    * lower-cased form contains .zip or .jar.
    */
   private void publishCompressed( User user, PortalSession session, Translator
      tempTranslator, StringBuffer toUser, String location, Template template ) throws PortalException
   {
      toUser.append( "    <FORM NAME=FORM ENCTYPE=\"multipart/form-data\" ACTION=\"" )
      .append( PathUtility.getServletRootPath() ).append( "put/" ).append( XMLUtility.escape( location ) ).append( "/save/compressed\" METHOD=POST ONSUBMIT='return validate();'>\n" )
         .append( PortalHtmlHelper.putFormHiddenCharset(tempTranslator.getLocale()) )
      .append( "<font class=title>" )
         .append( tempTranslator.translate( "Archive Extractor" ) ).append( "</font><p>\n" )
      .append( "<table width=100% cellpadding=4 cellspacing=0 bgcolor=#eeeeee CLASS=lightwash><tr><td>\n" )
      .append( tempTranslator.translate( "Warning: Using this upload mode will extract the contents of your compressed file into the current folder and may take a significant amount of time." ))
      .append( "</td></tr></table><p>\n" )
      .append( " <TABLE CELLPADDING=3>\n" )
      .append( "    <TR>\n" )
      .append( "     <TD><B><LABEL FOR=SSOBJECT>" )
      .append( tempTranslator.translate( "Zip/Jar File:" ) )
      .append( "</LABEL></B></TD>\n" )
      .append( "     <TD>\n" )
      .append( "       <INPUT TYPE=FILE ID=SSOBJECT NAME=SSOBJECT>\n" );
      toUser.append( "       </TD>\n" )
      .append( "    </TR>\n" )
    .append( "  <TR VALIGN=TOP>\n" )
    .append( "   <TD><B>" )
    .append( tempTranslator.translate( "Folder Permissions" ) )
    .append( ":</B></TD>\n" )
    .append( "   <TD>\n" );
    PortalHtmlHelper.selectPerms( toUser, tempTranslator, "FOLDERPERMS" );
    toUser.append( "     </TD>\n" )
    .append( "  </TR>\n" )
    .append( "  <TR VALIGN=TOP>\n" )
    .append( "   <TD><B>" )
    .append( tempTranslator.translate( "Document Permissions" ) )
    .append( ":</B></TD>\n" )
    .append( "   <TD>\n" );
    PortalHtmlHelper.selectPerms( toUser, tempTranslator, "DOCPERMS" );
    toUser.append( "     </TD>\n" )
    .append( "  </TR>\n" )
    .append( "  <TR VALIGN=\"TOP\">\n" )
    .append( "   <TD><B><LABEL FOR=GROUP>" ).append( tempTranslator
       .translate( "Assign to workgroup:" ) ).append( "</LABEL></B></TD>\n" )
      .append( "   <TD>\n" );
      PortalHtmlHelper.groupCombo( user, toUser, tempTranslator, new long[]{ user.getUserRec().getDefaultGroup() } );
      toUser.append( "     </TD>\n" )
    .append( "  </TR></table>\n" )
   .append(     "<P>\n" )
      .append( " <INPUT TYPE=SUBMIT VALUE=\" " )
      .append( tempTranslator.translate( "OK" ) )
      .append( " \">" )
      .append( "  <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"" )
      .append( tempTranslator.translate( "Cancel" ) )
      .append( "\" ONCLICK=\"history.back();\">" )
      .append( "\n</FORM>\n" );

      toUser.append( "<SCRIPT LANGUAGE=\"JavaScript\">\n" )
         .append(" function validate() {\n" )
         .append("   if ( document.FORM.SSOBJECT.value.length == 0 ) {\n" )
      .append("     alert( \"").append( tempTranslator
        .translate( "Compressed file not specified." ) ).append("\" );\n")
         .append("     return false;\n" )
         .append("   } else {\n" )
         .append("     upFile = document.FORM.SSOBJECT.value.toLowerCase();\n" )
         .append("     dot = upFile.indexOf(\".zip\");\n" )
         .append("     if ( dot < 0 ) dot = upFile.indexOf(\".jar\");\n")
         .append("     if ( dot == -1 ) {\n" )
      .append("       alert( \"").append( tempTranslator
        .translate( "Compressed file not specified." ) ).append("\" );\n")
         .append("       return false;\n" )
         .append("     }\n" )
         .append("   }\n" )
         .append("   return true;\n" )
         .append(" }\n" );

    // permsScript runs once per selector name, so FOLDERPERMS and DOCPERMS each get their own
    // script.
    PortalHtmlHelper.permsScript(toUser, tempTranslator, "FOLDERPERMS");
    PortalHtmlHelper.permsScript(toUser, tempTranslator, "DOCPERMS");

      toUser.append( "</SCRIPT>\n" );
   }

   private void saveCompressed( User user, Translator tempTranslator,
                HttpServletRequest request, HttpServletResponse response,
      PortalSession session, String location ) throws PortalException
   {
      if( GlobalData.debugMod(DefaultPortalConstants.MOD_PUT) )Log.log(
         "PublishModule:saveCompressed" );

      // MiscUtils.saveCompressed extracts the upload into the location folder. The listing
      // redirect follows only when it returns without exception; otherwise the PortalException
      // reaches process.
      MiscUtils.saveCompressed( tempTranslator, user, request,session,
              Long.parseLong( location ) );

      try
      {
         response.sendRedirect( PathUtility.getServletRootPath() + "explorer/listfolder/"
               + location );
      }
      catch( IOException e ){ Log.log(e);}
   }

   private void saveFile( User user, PortalSession session,
                Translator tempTranslator, HttpServletRequest request,
               HttpServletResponse response, StringBuffer toUser, String
               location ) throws PortalException
   {
      if( GlobalData.debugMod(DefaultPortalConstants.MOD_PUT) )Log.log(
         "PublishModule:saveFile" );
      // SSOBJECT and IAOBJECT are the multipart fields the upload handler is told to treat as
      // files; MiscUtils.saveFile stores the document under location.
      java.util.List files = new java.util.ArrayList();
      files.add("SSOBJECT");
      files.add("IAOBJECT");
      String errMsg = null;

      try
      {
   FormUploadHandler uploader = new FormUploadHandler( request, files );
   errMsg = MiscUtils.saveFile( tempTranslator, user, null, uploader, response, session,
                  Long.parseLong(location) );
      }
      catch(Exception e)
      {
        Log.log(e);
        // Exceptions without a message are reported by their toString, so the session always gets
        // some text.
        errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
      }

      // A non-null errMsg sends the user back to the file dialog with the message on the session.
      // On success nothing is written here, and process redirects to the explorer.
      if (session != null && errMsg != null)
      {
        session.setMsg(errMsg);
        try
        {
           response.sendRedirect(PathUtility.getServletRootPath()+"put/"+location
        +"/publish/file/");
        }
        catch( IOException e ){ Log.log(e);}
      }
   }

   /**
     * Common method to utilize the search functionality for uniform behavior
     * throughout the portal.
     * @param request
     * @param response
     * @throws com.ca.portal.base.api.PortalException
     */
    private void search(HttpServletRequest request, HttpServletResponse response) throws PortalException
    {
      // The active search engine turns the posted form into a query string, with null becoming
      // empty. That string is appended as query to the search/execute URL.
      SearchEngine searchEngine = SearchModule.getSearchEngine();
      String queryString = searchEngine.generateQueryString(request);
      if(queryString == null)
        queryString = "";
      try
      {
        // Postback to the search module to execute.
        String urlString = PathUtility.getServletRootPath() + "search/execute?query=" + queryString;
        response.sendRedirect(urlString);
      }
      catch (Exception e)
      {
        Log.log(e);
      }
    }

   private void saveFolder( User user, PortalSession session, Translator
      tempTranslator, HttpServletRequest request, HttpServletResponse response,
      StringBuffer toUser, String location ) throws PortalException
   {
     String errMsg = null;
     // MiscUtils.saveFolder reads the posted form; a non-null return is an error message that
     // sends the user back to the folder dialog.
     errMsg = MiscUtils.saveFolder(tempTranslator, user, -1, request, session);

     if (session != null && errMsg != null)
     {
       session.setMsg(errMsg);
       try
       {
          response.sendRedirect(PathUtility.getServletRootPath()+"put/"+location
       +"/publish/folder/");
       }
       catch( IOException e ){ Log.log(e);}
     }
   }

   private void saveChannel( User user, PortalSession session,
                Translator tempTranslator, HttpServletRequest request,
               HttpServletResponse response, StringBuffer toUser, String location
               ) throws PortalException
   {
     String errMsg = null;
     // Mirror of saveFolder for channels, returning to the channel dialog on error.
     errMsg =  MiscUtils.saveChannel(tempTranslator, user, -1, request, session);

     if (session != null && errMsg != null)
     {
       session.setMsg(errMsg);
       try
       {
          response.sendRedirect(PathUtility.getServletRootPath()+"put/"+location
       +"/publish/channel/");
       }
       catch( IOException e ){ Log.log(e);}
     }
   }

   private void deploy( User user, PortalSession session, Translator
      tempTranslator, HttpServletRequest request, HttpServletResponse response,
      StringBuffer toUser, String location ) throws RegistrationException
   {
      try
      {
       // Passes the user, folder, session, locale, user agent, root paths, the intelligence.server
       // and intelligence.port settings, and the portal address as query parameters; failures are
       // only logged.
       String eiURL = "/servlet/intelligence?USERKEY=" + user.getObjectKey() +
               "&LOCATION=" + location + "&SESSIONID=" + session.getId() +
               "&USERLOCALE=" + tempTranslator.getLocale() + "&USERAGENT=" +
               session.getUserAgent() + "&SERVLETROOT=" + PathUtility.getServletRootPath() +
               "&MEDIAROOT=" + PathUtility.getMediaRootPath() + "&SERVER=" +
               Local.getInstance().get("intelligence.server") + "&PORT=" +
               Local.getInstance().get("intelligence.port") + "&PORTALADDRESS=" +
               MiscUtils.portalAddress(Local.getServer());
       response.sendRedirect( eiURL );
      }
      catch( Exception e )
      {
         Log.log(e);
      }
   }

   /**
    * Answers a push with an XML document built from strategy.xml. Placeholders are filled with
    * user, session, server, folder and permission data, one group entry is repeated per eligible
    * workgroup, and the result is sent with the matching publisher's content type. A SQLException
    * bumps the pool's error count, and whatever is buffered is still sent.
    */
   private void push( User user, PortalSession session, Translator
      tempTranslator, HttpServletRequest request, HttpServletResponse response,
      StringBuffer toUser, String location, String pubType )
   {
     final String STRATEGY_UNPW ="STRATEGY:UNPW";
      if( GlobalData.debugMod(DefaultPortalConstants.MOD_PUT) )Log.log("PublishModule:Push");

      String contentType = "text/html";
      StringBuffer               groupList  = new StringBuffer();
      StringBuffer               platforms = new StringBuffer();
      int                        groupCount = 0;
     try
     {
        // get user and default group prefs
        String unPw = null;
        // Stored credentials come from the user's STRATEGY:UNPW preference. When the user has none
        // and the default group key is not negative, the group's preference is used.
        unPw = (String)PreferencesRecDbAdapter.load(user.getObjectKey(),
                      -1,STRATEGY_UNPW).get(STRATEGY_UNPW);

        if (unPw == null  && user.getUserRec().getDefaultGroup() > -1)
        {
           unPw = (String)PreferencesRecDbAdapter.load(user.getUserRec().getDefaultGroup(),
                      -1,STRATEGY_UNPW).get(STRATEGY_UNPW);
        }

		StringBuffer sb = new StringBuffer();
      String groupEntry = "";
		try {
			// portal.prop.dir is joined to the file name without a separator, so the property must
			// end with one. A read failure is logged and leaves the template empty.
			FileInputStream fis = new FileInputStream( new File(System.getProperty("portal.prop.dir")+"strategy.xml") );
			BufferedReader reader = new BufferedReader( new InputStreamReader( fis ) );

			String line = null;
			while( (line=reader.readLine()) != null )
			{
             // The line containing %GROUP_KEY% after its first character becomes the per-group
             // template; with several such lines, the last one wins.
             if (line.indexOf("%GROUP_KEY%") > 0)
                groupEntry = line;
				sb.append( line ).append("\n");
			}
			reader.close();
			fis.close();
		} catch( Exception e ) {
			Log.log(e);
		}
		String publishStr = sb.toString();

        Document doc = null;
        doc = DocumentDbAdapter.getDocument (Long.parseLong(location));
        // The folder's workgroup keys; the first one becomes %GROUP_OWNER%.
        long[] groupKeys = doc.getGroupAssignments().getRelationshipKeys();

        // replace tags of interest
        publishStr = BufferedReplacer.replace( publishStr, "%XML_ENCODING%", GlobalData.getXMLEncoding() );
        publishStr = BufferedReplacer.replace( publishStr, "%USER_OBJECT_KEY%", "" + user.getObjectKey() );
        publishStr = BufferedReplacer.replace( publishStr, "%USER_NAME%", XMLUtility.escape( user.getObjectRec().getObjectName() ) );
        publishStr = BufferedReplacer.replace( publishStr, "%LOCALE%", "" + tempTranslator.getLocale() );
        publishStr = BufferedReplacer.replace( publishStr, "%SESSION_ID%", session.getId() );
        publishStr = BufferedReplacer.replace( publishStr, "%SERVER%", Local.getInstance().get( "host.name" ) );
        publishStr = BufferedReplacer.replace( publishStr, "%PORT%", Local.getInstance().get( "host.port" ) );
        int i = 0;
        // The array alternates name and key, e.g. {"Sales","7","Eng","9"}. An entry is kept when
        // its key is positive and the user is an admin or a member of that group. Each kept entry
        // gets a copy of the template line with the key and the escaped name, and entries are
        // joined with newlines.
        String[] usersAndGroups = PortalDatabase.getInstance().getUsersAndGroups(1);
        for( i = 0; i < usersAndGroups.length; i+=2 )
        {
          if (   ( user.isAdmin() || user.isMemberOf( Long.parseLong(usersAndGroups[i+1]) ) )
               && ( Integer.parseInt( usersAndGroups[ i+1 ] ) > 0 ) )
          {
            String newEntry = "";
            if (groupCount > 0)
               groupList.append( "\n");
            newEntry = BufferedReplacer.replace( groupEntry, "%GROUP_KEY%", usersAndGroups[ i +1 ] + "" );
            newEntry = BufferedReplacer.replace( newEntry, "%GROUP_NAME%", XMLUtility.escape( usersAndGroups[ i ] ) );
            groupList.append( newEntry );
            groupCount ++;
          }
        }
        publishStr = BufferedReplacer.replace( publishStr, "%GROUP_COUNT%", "" + groupCount );
        // After %GROUP_COUNT% is set, the template line itself is replaced by the joined entries,
        // or removed when no group qualified.
        if (groupCount > 0)
           publishStr = BufferedReplacer.replace( publishStr, groupEntry, groupList.toString() );
        else
           publishStr = BufferedReplacer.replace( publishStr, groupEntry, "" );
        publishStr = BufferedReplacer.replace( publishStr, "%OBJECT_KEY%", "" + doc.getObjectKey() );
        // %PARENT_KEY% is the parent folder of the pushed folder, as the database reports it.
        publishStr = BufferedReplacer.replace( publishStr, "%PARENT_KEY%", "" + PortalDatabase.getInstance().getParentFolder( doc.getObjectKey() ) );
        publishStr = BufferedReplacer.replace( publishStr, "%OWNER_ID%", "" + doc.getObjectRec().getOwnerKey() );
        publishStr = BufferedReplacer.replace( publishStr, "%GROUP_OWNER%", "" + groupKeys[0] );
        publishStr = BufferedReplacer.replace( publishStr, "%PERMISSIONS%", "" + doc.getObjectRec().getPermissions() );
        publishStr = BufferedReplacer.replace( publishStr, "%NAME%", XMLUtility.escape( doc.getObjectName() ) );

        if (unPw != null )
        {
          // The preference holds "name:password". It is split at the first colon and rejoined with
          // two spaces before Misc.encode, e.g. "bob:pw" becomes "bob  pw" before encoding.
          String auth = Misc.encode( unPw.substring(0,unPw.indexOf(":"))+"  "
                      +unPw.substring(unPw.indexOf(":")+1) );
          publishStr = BufferedReplacer.replace( publishStr, "%AUTH_ID%", auth );
        }
        else
          publishStr = BufferedReplacer.replace( publishStr, "%AUTH_ID%", "" );

        // insert the data
        publishStr = BufferedReplacer.replace( publishStr, "%AUTH_ID%", "" );

        toUser.append( publishStr );
     }
     catch( PortalException e )
     {
        // A PortalException's message is sent in place of the XML.
        toUser.append( e.getMessage() );
     }
     catch(SQLException se)
     {
       PreparedConnectionPool.incrementDatabaseErrorCount();
       Log.log(se);
     }

     Iterator it = GlobalData.publishers.iterator();
     Publisher pub;
     while( it.hasNext() )
     {
        pub = ( Publisher )it.next();
        // The first publisher whose extension ends the push type sets the content type; text/html
        // stays when none matches.
        if( pubType.endsWith( pub.getPublisherRec().getExtension() ) )
        {
           contentType = pub.getPublisherRec().getContentType();
           break;
        }
      }

      if( GlobalData.debugMod(DefaultPortalConstants.MOD_PUT) )Log.log(
               "PublishModule:Push:content type: " + contentType );
     // send it to user with right content type
      GlobalData.doContent( response, toUser.toString(), contentType, session );
   }

   private void publishWorkplaceLink(User user, PortalSession session,
        Translator tempTranslator, ServletContext context,
        HttpServletRequest request, HttpServletResponse response)
        throws PortalException
   {
      // The user's workplace ids and titles go to the link-saver JSP, along with the docKey
      // parameter under DOCKEY and the user key. saveWorkplaceLink later reads the docKey and wid
      // parameters.
      WorkplaceIDAndTitle[] workplaceIDsAndTitles
           = WorkplaceDbAdapter.getSummary(session.getUserKey());
      if (workplaceIDsAndTitles != null
             && workplaceIDsAndTitles[0] == null)
      {
      }
      request.setAttribute( DOCKEY,
                Misc.getParameter( request, "docKey" ) );
      request.setAttribute("WORKPLACES_SUMMARY", workplaceIDsAndTitles);
      request.setAttribute("USER_OBJECTKEY",
                Long.toString(session.getUserKey()));
      String url = PathUtility.getJSPRootPath() + SAVEWORKPLACELINK_JSP;
      ServletRequestUtility.forwardURL(url, context, request, response);
   }

   private void publishDynamicContent(User user, PortalSession session,
      Translator tempTranslator, ServletContext context,
      HttpServletRequest request, HttpServletResponse response,
      String location) throws PortalException
   {
      // Admin-only. The group list, locale, numeric folder key and translator are handed to the
      // class-based publisher JSP; the save side of type classbased is saveDynamicContent.
      boolean isAllowed = user.isAdmin();
      if (!isAllowed)
      {
        GlobalData.showError( response, tempTranslator.translate("Access denied."), session );
        return;
      }

      GroupListData groups = Groups.getGroupList();
      request.setAttribute( GroupListData.NAME, groups );

      Locale locale = tempTranslator.getLocale();
      request.setAttribute( LOCALE_NAME, locale );

      request.setAttribute( LOCATION, new Long(location) );

      request.setAttribute( OLD_TRANSLATOR, tempTranslator );
      String url = PathUtility.getJSPRootPath() + CLASS_BASED_PUBLISHER_JSP;
      ServletRequestUtility.forwardURL( url, context, request, response );
   }

   private void publishVisualization(User user, PortalSession session,
      Translator tempTranslator, ServletContext context,
      HttpServletRequest request, HttpServletResponse response,
      String location) throws PortalException
   {
      // No permission check beyond the one in process. Locale, numeric folder key and translator
      // are handed to the visualization publisher JSP.
      Locale locale = tempTranslator.getLocale();
      request.setAttribute( LOCALE_NAME, locale );
      request.setAttribute( LOCATION, new Long(location));
      request.setAttribute( OLD_TRANSLATOR, tempTranslator );
      String visualizationPublisher = "extensions/visualizationpublisher.jsp";
      String url = PathUtility.getJSPRootPath() + visualizationPublisher;
      ServletRequestUtility.forwardURL( url, context, request, response );
   }

//   My Interests
   private void publishMyInterests( User user, PortalSession session,
      Translator tempTranslator, ServletContext context,
      HttpServletRequest request, HttpServletResponse response,
      String location, boolean canWrite) throws PortalException
   {
      // canWrite selects the LOCATION and ACTION attributes. When the home folder document exists,
      // they are the home key and save; otherwise they are the root folder and search. Home keys
      // of -1 or below, a missing home document and a read-only caller all lead to search.
      Locale locale = tempTranslator.getLocale();
      request.setAttribute( LOCALE_NAME, locale );

      if (canWrite)
      {
        long homeLocation = user.getUserRec().getHomeFolderKey();
        if (homeLocation > -1)
        {
          Document doc = DocumentDbAdapter.getDocument(homeLocation);
          if (doc == null)
          {
            // Redirect post to the saved searches action
            request.setAttribute( LOCATION, Long.toString(ObjectRec.ROOT_FOLDER_KEY) );
            request.setAttribute( ACTION, "search" );
          }
          else
          {
            // Redirect post to the save action.
            request.setAttribute( LOCATION, Long.toString(user.getUserRec().getHomeFolderKey()));
            request.setAttribute( ACTION, "save" );
          }
        }
        else
        {
          // Redirect post to the saved searches action
          request.setAttribute( LOCATION, Long.toString(ObjectRec.ROOT_FOLDER_KEY) );
          request.setAttribute( ACTION, "search" );
        }
      }
      else
      {
        // Redirect post to the saved searches action
        request.setAttribute( LOCATION, Long.toString(ObjectRec.ROOT_FOLDER_KEY) );
        request.setAttribute( ACTION, "search" );
      }

      request.setAttribute( OLD_TRANSLATOR, tempTranslator );

      // The personalization template decides whether the JSP gets the page template around its
      // output.
      Template template = ((Personalization)request.getAttribute( "Personalization" )).getTemplate();

      // For non-frameset templates with showtemplate=true, the template's main markup is split at
      // the "<!-- BEGIN CONTENT -->" marker, so the JSP can place its output between the halves.
      // The footer keeps the marker, and dynamic macros are expanded in both halves.
      if (!template.isFrameset())
      {
        String showtemplate = request.getParameter("showtemplate");
        if ("true".equals(showtemplate))
        {
          String main = template.getMain();
          int split = main.indexOf("<!-- BEGIN CONTENT -->");
          String header = main.substring(0, split);
          String footer = main.substring(split, main.length());
          header = Emacro.parseDynamicMacros(header,session);
          footer = Emacro.parseDynamicMacros(footer,session);
          request.setAttribute( TEMPLATE_HEADER, header);
          request.setAttribute( TEMPLATE_FOOTER, footer);
        }
      }

      String url = PathUtility.getJSPRootPath() + MYINTERESTS_PUBLISHER_JSP;
      ServletRequestUtility.forwardURL( url, context, request, response );
   }

   /**
    * Saves the posted My Interests search into the home folder and adds it to the user's first
    * workplace page. It then forwards to the result JSP with the greeting, the quoted title, the
    * interest terms and the new document key.
    */
   private void saveMyInterestsDocument(User user, PortalSession session, ServletContext context, HttpServletRequest request, HttpServletResponse response, Translator tempTranslator)
   throws PortalException
   {
      Document parent = null;
      try
      {
        parent = DocumentDbAdapter.getDocument( user.getUserRec().getHomeFolderKey() );
      }
      catch(Exception e)
      {
        Log.log(e);
        GlobalData.showError( response, e.getMessage(), session );
        return;
      }

      boolean canWriteHome = user.canWrite(parent);
      if (!canWriteHome)
      {
        GlobalData.showError(response, tempTranslator.translate("Access denied."), session );
        return;
      }

      String title = Misc.getParameter( request, "TITLE");
      if (title == null)
      {
        title = tempTranslator.translate("MySearch");
      }
      // The title falls back to the translated "MySearch" and is made unique among the home
      // folder's objects.
      title = MiscUtils.getFirstAvailableObjectname( title,
               -1, user.getUserRec().getHomeFolderKey() );

      String queryString = null;

        queryString = SearchModule.getSearchEngine().generateQueryString(request);
        if(queryString == null)
          queryString = "";
        else
        {
          queryString = URLDecoder.decode(queryString);

          // Strip a TITLE term from the saved query string.
          int titlePos = queryString.indexOf("TITLE");
          // Removes the TITLE term through the next <AND>. For example, "A <AND> TITLE x <AND> B"
          // keeps "A <AND> " and appends " B", giving "A <AND>  B". When the term is last, "A
          // <AND> TITLE x" trims to "A <AND>" and the trailing <AND> is cut, leaving "A ". A TITLE
          // at position 0 is left in place.
          if (titlePos > 0)
          {
            StringBuffer newQueryString = new StringBuffer();
            newQueryString.append(queryString.substring(0, titlePos));
            int andPos = queryString.indexOf("<AND>", titlePos);
            if (andPos > 0)
            {
              newQueryString.append(queryString.substring(andPos + "<AND>".length()));
            }
            queryString = newQueryString.toString().trim();

            if (queryString.endsWith("<AND>"))
            {
              queryString = queryString.substring(0, queryString.length() - "<AND>".length());
            }
          }
        }

      long newDocKey = createSearchDocument(session, user, parent, queryString, title);

		  // A workplace failure throws PortalException out of this method after the search
		  // document has already been saved.
		  addDocToWorkplace(user, newDocKey, tempTranslator);

      try
      {
        request.setAttribute( PublishModule.GREETING, user.greet(session.getLocaleStr()) );

        // Quotes are added only for display, after the stored name has been chosen.
        title = "\"" + title + "\"";
        request.setAttribute( PublishModule.DOCUMENT_TITLE, title);
        request.setAttribute( PublishModule.INTERESTEDIN,
                Misc.getParameter( request, "OFINTEREST" ) );
        request.setAttribute( PublishModule.NOTINTERESTED,
                Misc.getParameter( request, "NOTOFINTEREST" ) );
        request.setAttribute( DOCKEY, Long.toString(newDocKey) );

        String url = PathUtility.getJSPRootPath() + MYINTERESTSRESULT_JSP;

        // The same header and footer split as in publishMyInterests, applied to the result page.
        Template template = ((Personalization)request.getAttribute( "Personalization" )).getTemplate();

        if (!template.isFrameset())
        {
          String showtemplate = request.getParameter("showtemplate");
          if ("true".equals(showtemplate))
          {
            String main = template.getMain();
            int split = main.indexOf("<!-- BEGIN CONTENT -->");
            String header = main.substring(0, split);
            String footer = main.substring(split, main.length());
            header = Emacro.parseDynamicMacros(header,session);
            footer = Emacro.parseDynamicMacros(footer,session);
            request.setAttribute( TEMPLATE_HEADER, header);
            request.setAttribute( TEMPLATE_FOOTER, footer);
          }
        }

        ServletRequestUtility.forwardURL(url, context, request, response);
      } catch ( Exception ignore ) { Log.log(ignore); }
    }

    /**
     * Saves a search document for the user of a SOAP session.
     */
    public boolean saveSoapSearchDocument( String sessionStr,
                       String title, String queryString )
    {
      // Same flow as saveMyInterestsDocument for a SOAP caller identified by a session id string:
      // a unique title, a new search document, and an entry on the first workplace page. Returns
      // true only when the workplace update succeeded and the new key is not -1. Errors are
      // logged, never thrown.
      boolean  didSave = false;
      PortalSession session = SessionManager.getSession(sessionStr);
      User user = session.getUser();
      Document parent = null;

      Translator tempTranslator  = session.getTranslator();
      try
      {
        parent = DocumentDbAdapter.getDocument( user.getUserRec().getHomeFolderKey() );
      }
      catch(Exception e)
      {
        Log.log(e);
        return didSave;
      }

      // Without write access to the home folder nothing is created, and false is returned.
      boolean canWriteHome = user.canWrite(parent);
      if (!canWriteHome)
      {
        Log.log("SOAP service error: PublishModule.SaveSearchDocument - cannot save to user home folder");
        return didSave;
      }

      title = MiscUtils.getFirstAvailableObjectname( title,
               -1, user.getUserRec().getHomeFolderKey() );
      long newDocKey = createSearchDocument(session, user, parent, queryString, title);

		  try
      {
        addDocToWorkplace(user, newDocKey, tempTranslator);
      }
      catch ( PortalException pe )
      {
        Log.log("SOAP service error: PublishModule.SaveSearchDocument - cannot add search doc to workplace");
        Log.log(pe);
        return didSave;
      }

      if(newDocKey > -1)
        didSave = true;
      return didSave;
    }

    /**
     * Spider hook: saves a link into the home folder of the SOAP session's user.
     */
    public boolean saveSoapSpiderLink(String sessionStr, String url, String title, String description )
    {
      // SOAP counterpart of saveSpiderLink. url, title and description arrive as plain arguments
      // rather than Base64 parameters, and the MIME type is always text/html. Returns false when
      // the home folder is missing or saving fails.
      boolean didSave = false;
      PortalSession session = SessionManager.getSession(sessionStr);
      User user = session.getUser();
      Translator tempTranslator  = session.getTranslator();
      Document home = null;
      Document doc = null;

      try
      {
        // A missing home folder is turned into an exception, so it takes the same logging path as
        // a failed lookup.
        home = DocumentDbAdapter.getDocument (user.getUserRec().getHomeFolderKey());
        if( home == null )
        {
          String msg = tempTranslator.translate( "Home folder does not exist. Portal cannot import this content.");
          throw new Exception( msg );
        }
      }
      catch(Exception e)
      {
        Log.log(e);
        return didSave;
      }

      try
      {
        doc = DocumentDbAdapter.getNewDefaultedDocument();
        long homeFolderKey = user.getUserRec().getHomeFolderKey();
        SearchEngine searchEngine = SearchModule.getSearchEngine();
        // Highlight markup from this search engine subtype is stripped from title and description
        // before they are stored.
        if(searchEngine instanceof AutonomySearchEngine)
        {
          description = ((AutonomySearchEngine)searchEngine).removeHighlight(description);
          title = ((AutonomySearchEngine)searchEngine).removeHighlight(title);
        }
        // The name is made unique among the home folder's objects.
        String uniqueName = MiscUtils.getFirstAvailableObjectname(title, -1, homeFolderKey);

        doc.getObjectRec().setObjectName( uniqueName );
        doc.getObjectRec().setCreator( user.getObjectKey() );
        // Create and modification times are stored in seconds.
        doc.getObjectRec().setCreateDate( System.currentTimeMillis()/1000 );
        doc.getObjectRec().setLastModifiedDateTime( System.currentTimeMillis()/1000 );
        doc.getObjectRec().setLastModifiedBy( user.getObjectKey() );
        doc.getObjectRec().setOwnerKey( user.getObjectKey() );
        doc.getObjectRec().setDescription( description );
        doc.getDocumentRec().setFileName( url );
        doc.getDocumentRec().setLocation (user.getUserRec().getHomeFolderKey());
        doc.getDocumentRec().setServerKey (Local.getServer().getServerKey());
        doc.getDocumentRec().setMimeType("text/html");

        // The relative URI is the home folder's portal path followed by the raw URL.
        String relativeURI = home.getPortalPathAsURI() + url;

        doc.getDocumentRec().setRelativeURI(relativeURI);
        doc.getRelationshipRec().setParentKey (user.getUserRec().getHomeFolderKey());
        doc.getRelationshipRec().setRelationshipType (RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER);
        doc.getRelationshipRec().setSortOrder (0);
        // Saved on behalf of the user as the acting key.
        DocumentDbAdapter.saveDocument (doc, user.getObjectKey());

      }
      catch ( Exception e )
      {
        Log.log( e );
        return didSave;
      }

      didSave = true;
      return didSave;
    }

    /**
     * Save document to workplace.
     * @param request
     * @param response
     * @param session
     * @param user
     * @throws PortalException
     */
    private void saveWorkplaceLink(HttpServletRequest request, HttpServletResponse response, PortalSession session, User user, Translator tempTranslator)
    throws PortalException
    {
      // docKey and wid must both parse as longs. A parse or workplace failure shows the error page
      // instead of the confirmation popup.
      String docKey = Misc.getParameter(request, "docKey" );
      String wid = Misc.getParameter(request, "wid");
      try
      {
        long objKey = Long.parseLong(docKey);
        long workplaceId = Long.parseLong(wid);
        addDocToWorkplace(user, objKey, workplaceId, tempTranslator);
      }
      catch ( Exception e )
      {
        GlobalData.showError( response, e.getMessage(), session );
        return;
      }
      try
      {
        PrintWriter writer = response.getWriter();
        // translateJS prepares the message for the single-quoted script string; the popup then
        // closes its own window.
        String message = tempTranslator.translateJS("The document has been added to your workplace.");
        writer.write("<HTML><HEAD><SCRIPT>\nalert('");
        writer.write(message);
        writer.write("');\nwindow.close();\n</SCRIPT></HEAD></HTML>");
        writer.flush();
        writer.close();
      } catch ( Exception ignore ) { Log.log(ignore); }
    }

    /**
     * Save search document basically the same functionality as module.save(String).
     * @param user          logged in user
     * @param session       PortalSession
     * @param context       ServletContext
     * @param request       HttpServletRequest
     * @param response      HttpServletResponse
     * @param tempTranslator Translator
     * @throws PortalException
     */
    private void saveSearchDocument(User user, PortalSession session, ServletContext context, HttpServletRequest request, HttpServletResponse response, Translator tempTranslator)
    throws PortalException
    {
      // Target of save/portalsearch. It takes "title" and a URL-encoded "query" parameter, runs
      // the title through UnicodeTranslator.decodeUnicode, saves the search under the home folder,
      // and answers with an alert that goes back in history. Unlike saveMyInterestsDocument, it
      // leaves any TITLE term in the query.
      Document parent = null;
      try
      {
        parent = DocumentDbAdapter.getDocument( user.getUserRec().getHomeFolderKey() );
      }
      catch(Exception e)
      {
        Log.log(e);
        GlobalData.showError( response, e.getMessage(), session );
        return;
      }
      boolean canWriteHome = user.canWrite(parent);
      if (!canWriteHome)
      {
        GlobalData.showError( response, tempTranslator.translate("Access denied."), session );
        return;
      }

      // Parameter names differ from saveMyInterestsDocument: lower-case "title", and "query" taken
      // directly from the request.
      String title = Misc.getParameter( request, "title" );
      String queryString = request.getParameter("query");

      if (queryString != null)
      {
        queryString = URLDecoder.decode(queryString);
      }
      String decodedTitle = UnicodeTranslator.decodeUnicode(title);
      title = decodedTitle;
      title = MiscUtils.getFirstAvailableObjectname( title,
               -1, user.getUserRec().getHomeFolderKey() );
      if (title == null)
      {
        title = tempTranslator.translate("MySearch");
      }

      long newDocKey = createSearchDocument(session, user, parent, queryString, title);

		  addDocToWorkplace(user, newDocKey, tempTranslator);

      try
		  {
        PrintWriter writer = response.getWriter();
        String message = tempTranslator.translate("Search saved to your home folder.");
        writer.write("<HTML><HEAD><SCRIPT>\nalert('");
        writer.write(message);
        writer.write("');\nhistory.back();\n</SCRIPT></HEAD></HTML>");
        writer.flush();
        writer.close();
      } catch ( Exception ignore ) { Log.log(ignore); }
    }

  /**
   * Add a document to the user's workplace
   * @param user the current user
   * @param docKey the saved document
   * @param tempTranslator the translator
   * @throws PortalException if certain problems occur
   */
  private void addDocToWorkplace(User user, long docKey, Translator tempTranslator)
    throws PortalException
  {
    // -1 asks the four-argument form for the user's first workplace page.
    addDocToWorkplace(user, docKey, -1, tempTranslator);
  }

  /**
   * Add a document to the user's workplace
   * @param user the current user
   * @param docKey the saved document
   * @param desiredPageID the page ID of the workplace to which we add this document
   * @param tempTranslator the translator
   * @throws PortalException if certain problems occur
   */
  private void addDocToWorkplace(User user, long docKey, long desiredPageID,
    Translator tempTranslator) throws PortalException
  {
    Workplace ws = null;
    if (desiredPageID == -1)
    {
      // find their default workplace
      WorkplaceIDAndTitle[] allPages = WorkplaceDbAdapter.getSummary(user.getObjectKey());
      // The first entry of the user's workplace summary is taken as the default page.
      desiredPageID = allPages[0].getPageID();
    }

    // On load failure the cause is dropped; only a translated message reaches the caller.
    try
    {
      ws = WorkplaceDbAdapter.load(user, desiredPageID);
    }
    catch (Exception e)
    {
      String message = tempTranslator.translate("Unable to load workplace.");
      throw new PortalException(message);
    }

    WorkplaceElementColumn[] columns = ws.getColumns();

    WorkplaceElementColumn firstWorkplaceElementColumn = null;
    // A page without columns gets a new one, so the element always lands in the first column.
    if (columns.length == 0)
    {
      // Page has no columns, create one.
      firstWorkplaceElementColumn = new WorkplaceElementColumn();
      ws.addColumn(firstWorkplaceElementColumn);
    }
    else
    {
      firstWorkplaceElementColumn = columns[0];
    }

    WorkplaceElement[] elements = firstWorkplaceElementColumn.getComponents();

    // The column's array is copied into one that is one slot longer, and the new element goes
    // last. For example, 3 components become 4, with the new one at index 3.
    int numElements = elements.length;
    int newArraysize = numElements + 1;
    WorkplaceElement[] newElementArray = new WorkplaceElement[newArraysize];

    for (int index = 0; index < numElements; index++)
    {
      newElementArray[index] = elements[index];
    }

    // The document is read back to copy its name and link settings into the element.
    Document doc = DocumentDbAdapter.getDocument(docKey);

    WorkplaceElement element = new WorkplaceElement();
    element.setDocumentID(docKey);
    element.setTitle(doc.getObjectName());
    element.setMinimizable(true);// default on
    element.setDetachable(true);// default on

    // Link documents keep how they are reached. A proxied link (proxy not 0) uses the
    // portal-relative URI; other links are marked external with the stored file name as target.
    if (doc.isLink())
    {
      if (doc.getDocumentRec().getProxy() != 0)
      {
        element.setRelativeURI(doc.getRelativeURI());
      }
      else
      {
        element.setExternalURL(true);
        element.setFilename(doc.getFileName());
      }
    }

    newElementArray[numElements] = element;
    firstWorkplaceElementColumn.setComponents(newElementArray);

    // Save failures are likewise reported only by a translated message.
    try
    {
      WorkplaceDbAdapter.save(ws);
    }
    catch (Exception e)
    {
      String message = tempTranslator.translate("Unable to save workplace.");
      throw new PortalException(message);
    }
  }

    /**
    * Create the search document and set the appropriate properties.
    * @param session    PortalSession
    * @param user       User
    * @param parent     Document
    * @param queryString String - The query string to be saved in the search doc.
    * @param title      String
    * @return           long - The key of the new search document.
    */
    public static long createSearchDocument(PortalSession session, User user, Document parent, String queryString, String title)
    {
       // Creates an owner-only (owner read plus owner write) search document in the user's home
       // folder, copying the parent's workgroups, then stores the query as its SEARCH preference.
       // Returns -1 when no blank document can be had, or when saving fails before the key is
       // read. A failure while saving preferences is logged, and the new key is still returned.
       Document doc = null;
       long newDocKey = -1;

       // get new doc
       try
       {
          doc = DocumentDbAdapter.getNewDefaultedDocument();
       }
       catch(Exception e)
       {
          Log.log(e);
          return newDocKey;
       }

       String className   = null;
       String relativeURI = null;

       // default access privileges
       int viewPerm = ObjectRec.OWNERREAD;
       int modPerm = ObjectRec.OWNERWRITE;
       int permissions = viewPerm + modPerm;

        // Copy parent's workgroup list
        OneToMany groupAssignments = doc.getGroupAssignments();
        // Workgroups come from the parent passed in, while location, parent key and file name
        // always use the home folder key.
        long [] groupkeys = parent.getGroupAssignments().getRelationshipKeys();
        groupAssignments.setRelationshipKeys( groupkeys );

       doc.setObjectKey(-1);
       doc.setObjectName( title );
       // The file name is the title plus ".jas", made unique in the home folder, e.g.
       // "MySearch.jas". The relative URI is the parent's portal path plus that name.
       String fileName = DocumentUtility.getFirstAvailableFilename(title+".jas", user.getUserRec().getHomeFolderKey() );
       relativeURI = parent.getPortalPathAsURI()+fileName;
       doc.getDocumentRec().setFileName( fileName );
       // portal/search is the MIME type this class gives saved searches.
       doc.getDocumentRec().setMimeType( "portal/search" );
       doc.getDocumentRec().setLocation( user.getUserRec().getHomeFolderKey() );
       doc.getDocumentRec().setRelativeURI(relativeURI);
       doc.getRelationshipRec().setParentKey( user.getUserRec().getHomeFolderKey() );
       doc.getRelationshipRec().setRelationshipType( RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER );
       doc.getObjectRec().setOwnerKey( user.getObjectKey() );
       doc.getObjectRec().setGroupOwner( -1 );
       doc.getObjectRec().setCreator( user.getObjectKey() );
       doc.getObjectRec().setPermissions( permissions );
       doc.getObjectRec().setLastModifiedBy( user.getObjectKey() );

      // save doc
      try
      {
    // saveDocument assigns the key that is read two steps later; relatives are updated before the
    // key is taken.
    DocumentDbAdapter.saveDocument( doc, session.getUserKey() );
    DocumentDbAdapter.updateDocumentRelatives( doc.getObjectKey(), user.getObjectKey() );
    newDocKey = doc.getObjectKey();
        saveSearchPreferences( user, newDocKey, queryString);
      }
      catch(Exception e)
      {
         Log.log(e);
      }

      return newDocKey;
    }


  /**
   * Publishes an uploaded chart. The data and configuration files are written to the visualization
   * directory under time-stamped names, and the chart page is rewritten to point at them and saved
   * as <time>_<name>. A text/html document linking to the page is created in the location folder
   * with the posted permissions and groups. Any failure is logged and rethrown as a translated
   * PortalException.
   */
  private void saveVisualization( User user, PortalSession session, Translator
      tempTranslator, ServletContext context, HttpServletRequest request,
      HttpServletResponse response, String location ) throws PortalException
   {
      String configParam="<PARAM NAME=\"configURL\" VALUE=\"";
      String dataParam="<PARAM NAME=\"dataURL\" VALUE=\"";
      // One timestamp in seconds prefixes all three files. For example, 1000 gives 1000_DATA_,
      // 1000_CONFIG_ and 1000_, which keeps the page and its files matched.
      long time=System.currentTimeMillis()/1000;
      String configPrepend=time+"_"+"CONFIG_";
      String dataPrepend=time+"_"+"DATA_";
      String htmlPrepend=time+"_";
      ArrayList expectedFiles = new ArrayList();
//first ask for the required files from the HTML form as follows		   		
      expectedFiles.add("chartpage");
      expectedFiles.add("dataspec");
      expectedFiles.add("configuration");

try 
{
	// location must be numeric; a parse failure goes to the catch.
	int parent = Integer.parseInt(location);
//index of the HTML page file among the uploaded files
	int htmlFileNumber = -1;
      // Uploads are staged in the temp directory under the install directory.
      MultiFileUploadHandler uploadHandler = new MultiFileUploadHandler( request, expectedFiles,GlobalData.installDir+"temp");
//grabs input from form including file data
      UploadedFileData[] files = uploadHandler.getFiles();
	uploadHandler.getParam("title");    // not using
// get the directory where the Visualization Publisher puts its files
      String visualizationDirectory=Visualization.getInstance().get("visualization.directory");
      // The directory falls back to Visualization.DEFAULT_VISUALIZATION_DIRECTORY when the setting
      // is unset or blank.
      if(visualizationDirectory==null||visualizationDirectory.trim().length()==0)
	  visualizationDirectory=Visualization.DEFAULT_VISUALIZATION_DIRECTORY;
// read each file in files array and prepend a time-dependent name for DATA and CONFIGURATION files
  for (int i = 0; i < files.length; i++)
  {  
	String param=files[i].getParamName();
        FileInputStream fis = new FileInputStream( files[i].getUpFile() );
	String filename=visualizationDirectory+File.separator+files[i].getFilename();
		  // The chart page is only remembered by index and is rewritten after the loop. The data
		  // and configuration files are copied under their prefixed names, and each target path is
		  // checked by fileInsideDirectory.
		  if("chartpage".equals(param))//chartpage or htmlfile
			{
				htmlFileNumber=i;
			}
		  else 
		  {
			if("dataspec".equals(param))   //chartdata or data file       
				{
				Log.log("dataspec"+" here");
				filename=visualizationDirectory+File.separator+dataPrepend+ files[i].getFilename();
				}
			else if("configuration".equals(param)) //chartconfig or config file
				{
				Log.log("config"+" here");
				filename=visualizationDirectory+File.separator+configPrepend+ files[i].getFilename();
				}
//NO ELSE, UNKNOWN FILES SHOULD NOT EXIST IN THIS FORM.  
			FileOutputStream fos = new FileOutputStream( fileInsideDirectory( visualizationDirectory, filename ) );
			DataPump.pump( fis, fos );
			fis.close();
			fos.close();
		  }
  }
  	// The page name gets only the timestamp prefix.
  	String htmlFilename=htmlPrepend+files[htmlFileNumber].getFilename();
 	BufferedReader br= new BufferedReader(new FileReader(files[htmlFileNumber].getUpFile()));
	StringBuffer chartPageContent=new StringBuffer();
   	// Lines are read while the reader is ready, and each is re-terminated with a newline.
   	while(br.ready())
	{
		chartPageContent.append(br.readLine());
		chartPageContent.append("\n");
	}

	//modify chartdata and chartconfig parameters
	int configIndex=chartPageContent.toString().indexOf(configParam)+configParam.length();
	chartPageContent.replace(configIndex,configIndex,configPrepend);
	int dataIndex=chartPageContent.toString().indexOf(dataParam)+dataParam.length();
	chartPageContent.replace(dataIndex,dataIndex,dataPrepend);
	   	  // write out new file
	PrintWriter pout=new PrintWriter(new FileWriter(fileInsideDirectory(visualizationDirectory, visualizationDirectory+File.separator+htmlFilename)),true);
	pout.print(chartPageContent);
	pout.close();

	StringBuffer link = new StringBuffer();
	link.append(Local.getInstance().get("host.protocol.scheme"));
	link.append("://");
	link.append(Local.getInstance().get("host.name"));
	link.append(":");
	link.append(Local.getInstance().get("host.port"));    
//now build the linking URL for the chart
	String visualizationContext=Visualization.getInstance().get("visualization.context");
	  if(visualizationContext==null||visualizationContext.trim().length()==0)
			visualizationContext="/visualization/";
	link.append(visualizationContext); 
	link.append(htmlFilename);	   
   
   	Document newDoc=DocumentDbAdapter.getNewDefaultedDocument();
	// The title comes from the posted "title" field and is made unique within the parent folder.
	newDoc.setObjectName( MiscUtils.getFirstAvailableObjectname( uploadHandler.getParam( "title" ), -1, parent ) );
	newDoc.getObjectRec().setCreator( user.getObjectKey() );
	newDoc.getObjectRec().setCreateDate( System.currentTimeMillis()/1000 );
	newDoc.getObjectRec().setLastModifiedDateTime( System.currentTimeMillis()/1000 );
	newDoc.getObjectRec().setLastModifiedBy( user.getObjectKey() );
	newDoc.getObjectRec().setOwnerKey( user.getObjectKey() );
	// set default permissions
	int viewPerm = ObjectRec.OWNERREAD;    // default
    int modPerm = ObjectRec.OWNERWRITE;
	// The posted view and modify values replace the owner defaults, and OWNEREXECUTE is always
	// added. GROUPEXECUTE is added when any bit of mask 0x38 is set, and 1 is added when any bit
	// of mask 7 is set. For example, a sum with bit 0x08 set gains GROUPEXECUTE.
	viewPerm=Integer.parseInt(uploadHandler.getParam("PERMISSIONS_VIEW"));
	modPerm=Integer.parseInt(uploadHandler.getParam("PERMISSIONS_MOD"));
    int perms = viewPerm+modPerm;
    perms += ObjectRec.OWNEREXECUTE;
    if( ( perms & 0x38 ) > 0 ) perms += ObjectRec.GROUPEXECUTE;
		if( ( perms & 7 ) > 0 ) perms++;

	newDoc.getObjectRec().setPermissions( perms );
	String filename = link.toString();
   	newDoc.getDocumentRec().setFileName( filename );
	Document parentDoc = DocumentDbAdapter.getDocument( parent );
	// The relative URI is the parent's relative URI followed by the full link URL.
	newDoc.getDocumentRec().setRelativeURI(parentDoc.getRelativeURI()+filename);
	newDoc.getDocumentRec().setLocation( parent );
	// GROUP is a comma-separated key list, e.g. "7,9", turned into the document's workgroups.
	String groupsFromUI = uploadHandler.getParam( "GROUP" );
	StringTokenizer tokenizer = new StringTokenizer( groupsFromUI, "," );
	long [] groupkeys = StringUtility.tokenlongArray( tokenizer );
	newDoc.getGroupAssignments().setRelationshipKeys( groupkeys );

     newDoc.getRelationshipRec().setParentKey( parent );
	newDoc.getDocumentRec().setMimeType("text/html");

	DocumentDbAdapter.saveDocument( newDoc, user.getObjectKey() );

	// The browser returns to the folder listing after a successful save.
	response.sendRedirect( PathUtility.getServletRootPath() +
        "explorer/listfolder/" + location );
	}
	catch( Exception e )
      {
         Log.log(e);
	 throw( new PortalException( tempTranslator.translate(
            "Visualization Publisher Failed."
         ) ) );
      }
   }

  /**
   * Canonicalizes both paths and accepts the file only when it lies below the directory. The
   * separator appended to the base keeps a sibling such as /v2 from passing for /v. A path like
   * /v/../x resolves outside the directory and raises an IOException.
   */
  private File fileInsideDirectory( String directory, String path ) throws IOException
   {
      String basePath = new File( directory ).getCanonicalPath();
      if( !basePath.endsWith( File.separator ) )
         basePath += File.separator;
      File file = new File( path ).getCanonicalFile();
      if( !file.getPath().startsWith( basePath ) )
         throw new IOException( "Invalid file name: " + path );
      return file;
   }

  /**
   * Admin-only save of a dynamic-content document whose file name is a class name. The class is
   * first instantiated as a check. The document is saved to get a key, and the ElementManager
   * element for that key and class is fetched and scheduled when the interval is positive. The
   * document is saved again with the element's configurable flag, and the method ends with a
   * redirect to the folder listing, also after failure.
   */
  private void saveDynamicContent( User user, PortalSession session, Translator
      tempTranslator, ServletContext context, HttpServletRequest request,
      HttpServletResponse response, String location ) throws PortalException
   {
      boolean isAllowed = user.isAdmin();
      if (!isAllowed)
      {
        GlobalData.showError( response, tempTranslator.translate("Access denied."), session );
        return;
      }
      Document doc = DocumentDbAdapter.getNewDefaultedDocument();

      String className           = null;
      String documentTitle       = null;
      String isRequired          = "false";
      String schedule            = "360"; //default to 6 hours
      String relativeURI         = null;

      OneToMany groupAssignments = doc.getGroupAssignments();

      int permissions            = ObjectRec.PERSONALMODIFY;

      // Class name, title and group list are required. A missing one throws a translated
      // PortalException, which process turns into a session message and a folder redirect.
      className = MiscUtils.getParameter(request, PublishModule.CLASS_NAME, null);
      if (className == null)
      {
        throw new PortalException(tempTranslator.translate(
          "Class name missing from posted data."));
      }
      className = className.trim();
         try
         {
            // An instantiation failure only leaves a session message, and saving continues.
            ClassLoaderManager.loadClass(className).newInstance();
         }
         catch(Exception e)
         {
            session.setMsg(e.getMessage());
         }

      documentTitle = MiscUtils.getParameter(request, PublishModule.DOCUMENT_TITLE, null );
      if (documentTitle == null)
      {
        throw new PortalException(tempTranslator.translate(
          "Document title missing from posted data."));
      }

      String groupsFromUI = MiscUtils.getParameter( request, PublishModule.GROUPLIST, null );
      if (groupsFromUI == null)
      {
        throw new PortalException(tempTranslator.translate(
          "Groups missing from posted data."));
      }

      StringTokenizer tokenizer = new StringTokenizer( groupsFromUI, "," );
      long [] groupkeys = StringUtility.tokenlongArray( tokenizer );
      groupAssignments.setRelationshipKeys( groupkeys );
      // Permissions come from the posted PERMISSIONS fields. IS_REQUIRED counts only when it
      // equals "on", and SCHEDULE defaults to 0, replacing the initial 360.
      permissions = PortalHtmlHelper.calcPerms( request, PublishModule.PERMISSIONS );
      isRequired = MiscUtils.getParameter(request, PublishModule.IS_REQUIRED, "false");
      schedule = MiscUtils.getParameter(request, PublishModule.SCHEDULE, "0");
      String oldDocTitle = documentTitle;
      // A name clash renames the document, and the user is told through the session message.
      documentTitle = DocumentUtility.getFirstAvailableObjectname(documentTitle, Long.parseLong(location));
      if (!documentTitle.equals(oldDocTitle))
      {
        session.setMsg( tempTranslator.translate(
              "Conflict occurred. Renamed file to {0}.",
              new String[]{documentTitle}));
      }

      // The relative URI is the location folder's portal path plus the final title.
      relativeURI = DocumentDbAdapter.getDocument(Long.parseLong(location)).getPortalPathAsURI();
      relativeURI += documentTitle;

      // -1 marks a new object for saveDocument.
      doc.setObjectKey(-1);
      doc.setObjectName( documentTitle );
         // Set filename to the classname.
      doc.getDocumentRec().setFileName( className );
      doc.getDocumentRec().setMimeType( "portal/dynamic-content" );
      doc.getDocumentRec().setLocation( Long.parseLong(location) );
      doc.getDocumentRec().setRelativeURI(relativeURI);
      doc.getRelationshipRec().setParentKey( Long.parseLong(location) );
      doc.getRelationshipRec().setRelationshipType( RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER );
      doc.getObjectRec().setOwnerKey( user.getObjectKey() );
      doc.getObjectRec().setGroupOwner( -1 );
      doc.getObjectRec().setCreator( user.getObjectKey() );
      doc.getObjectRec().setPermissions( permissions );
      doc.getObjectRec().setLastModifiedBy( user.getObjectKey() );

      doc.setRequired( new Boolean("on".equals(isRequired)) );
      doc.setSchedule( Integer.parseInt(schedule) );
      doc.setConfigurable( false );
      doc.setMinimizable( true );
      doc.setDetachable( true );

      try
      {
         // The first save assigns the object key that the element lookup needs; the second save
         // stores the configurable flag taken from the element.
         DocumentDbAdapter.saveDocument( doc, session.getUserKey() );
         DocumentDbAdapter.updateDocumentRelatives( doc.getObjectKey(), user.getObjectKey() );
         DynamicContentScheduleAdapter theElement =
            ElementManager.getInstance().getElement(doc.getObjectKey(), className);
         if (theElement == null)
         {
            session.setMsg(tempTranslator.translate("Failed to instantiate class."));
         }

        if (doc.getSchedule() > 0)
        {
            theElement.setSchedule( doc.getSchedule(), true,
               System.currentTimeMillis() );
        }
        doc.setConfigurable( theElement.isConfigurable() );
        DocumentDbAdapter.saveDocument( doc, session.getUserKey() );
        DocumentDbAdapter.updateDocumentRelatives( doc.getObjectKey(), user.getObjectKey() );
        response.sendRedirect( PathUtility.getServletRootPath()
           + "explorer/listfolder/"
            + location );
      }
      catch( Exception e )
      {
         // Any failure in the save sequence leaves this message and still redirects to the folder
         // listing.
         session.setMsg(tempTranslator.translate("Failed to instantiate class."));
         Log.log(e);
         try
         {
            response.sendRedirect( PathUtility.getServletRootPath()
                + "explorer/listfolder/"
                 + location );
         }
         catch( Exception ex )
         {
            Log.log(ex);
         }
      }
   }
/***
 * stores the MyInterests search QUERY SEARCH in Preference table
 */
   public static void saveSearchPreferences(User user, long docKey, String queryString) throws PortalException
   {
        // Stores the query under "SEARCH" in a Preferences object built for docKey with -1 as
        // second key. Construction and save failures are wrapped in PortalException, and save
        // failures are also logged.
        long ownerKey = user.getObjectKey();
        Preferences prefs = null;
        try
        {
           prefs = new Preferences( docKey, -1L  );
        }
        catch(Exception e)
        {
           throw new PortalException(e);
        }
      prefs.put( "SEARCH", queryString);
        try
        {
            PreferencesRecDbAdapter.save( prefs );
        }
        catch(Exception e)
        {
            Log.log(e);
           throw new PortalException(e);
        }
    }

		/**
		* @param encoded a URL safe Base64 encoded string
		* @return decoded version of the encoded string
		*/
		private String urlSafeBase64Decoder(String encoded) {

				try {
					// URL decoding turns '+' into spaces, so spaces are turned back into '+'
					// before Base64 decoding. Any failure is logged and yields an empty string.
					return Base64.decode(BufferedReplacer.tr( URLDecoder.decode(encoded),' ','+'));
				} catch (Exception e) {
					Log.log( e );
				}
				return "";
		}

    /**
     * Spider hook: imports a link into the user's home folder.
     */
    private void saveSpiderLink(HttpServletRequest request, HttpServletResponse response, PortalSession session, User user, Translator tempTranslator)
    {
      // Imports a link into the home folder from a "url" parameter and Base64 "title" and
      // "description" parameters. The MIME type is guessed from the URL, with text/html as
      // fallback, and the reply is an alert page that goes back in history. Failures after the
      // home-folder check are only logged, so no page is written for them.
      Document home = null;
      Document doc = null;
      try
      {
        home = DocumentDbAdapter.getDocument (user.getUserRec().getHomeFolderKey());
        if( home == null )
        {
          String msg = tempTranslator.translate( "Home folder does not exist. Portal cannot import this content.");
          throw new Exception( msg );
        }
      }
      catch(Exception e)
      {
        GlobalData.showError( response, e.getMessage(), session );
        return;
      }
      try
      {
        String url = Misc.getParameter(request, "url");
				// Title and description arrive in URL-safe Base64 and are decoded here; the url is
				// stored exactly as posted.
				String title = urlSafeBase64Decoder(Misc.getParameter(request, "title"));
				String description = urlSafeBase64Decoder(Misc.getParameter(request, "description"));

        doc = DocumentDbAdapter.getNewDefaultedDocument();
        SearchEngine searchEngine = SearchModule.getSearchEngine();
        if(searchEngine instanceof AutonomySearchEngine)
        {
          description = ((AutonomySearchEngine)searchEngine).removeHighlight(description);
          title = ((AutonomySearchEngine)searchEngine).removeHighlight(title);
        }
        // The name is made unique within the home folder.
        String uniqueName = MiscUtils.getFirstAvailableObjectname(title, -1, home.getObjectKey());

        doc.getObjectRec().setObjectName( uniqueName );
        doc.getObjectRec().setCreator( user.getObjectKey() );
        doc.getObjectRec().setCreateDate( System.currentTimeMillis()/1000 );
        doc.getObjectRec().setLastModifiedDateTime( System.currentTimeMillis()/1000 );
        doc.getObjectRec().setLastModifiedBy( user.getObjectKey() );
        doc.getObjectRec().setOwnerKey( user.getObjectKey() );
        doc.getObjectRec().setDescription( description );
        doc.getDocumentRec().setFileName( url );
        doc.getDocumentRec().setLocation (user.getUserRec().getHomeFolderKey());
        doc.getDocumentRec().setServerKey (Local.getServer().getServerKey());
        doc.getDocumentRec().setMimeType(Misc.guessContentType( url, "text/html" ));

        // The relative URI is the home folder's portal path followed by the raw URL.
        String relativeURI = home.getPortalPathAsURI() + url;

        doc.getDocumentRec().setRelativeURI(relativeURI);
        doc.getRelationshipRec().setParentKey (user.getUserRec().getHomeFolderKey());
        doc.getRelationshipRec().setRelationshipType (RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER);
        doc.getRelationshipRec().setSortOrder (0);

        // Saved with the user as acting key; the confirmation alert is written only after the save
        // returns.
        DocumentDbAdapter.saveDocument (doc, user.getObjectKey());

        PrintWriter writer = response.getWriter();
        String message = tempTranslator.translate("The Spider Document was imported to your home folder.");
        writer.write("<HTML><HEAD><SCRIPT>\nalert('");
        writer.write(message);
        writer.write("');\nhistory.back();\n</SCRIPT></HEAD></HTML>");
        writer.flush();
        writer.close();
      }
      catch ( Exception e )
      {
        Log.log( e );
      }
    }

}
