/*
 * Renders and edits which publishers are available to one workgroup or to the whole enterprise, as
 * HTML appended to a page buffer shared through the request. process stores the request, response,
 * session, user context and buffer in fields that every helper reads. It then runs savePage before
 * listPage for a save command, or listPage alone for a list command, and finally setPage, which
 * appends the group-picker form. Workgroup availability is kept as relationship records linking a
 * group key to publisher keys. Enterprise availability is a flag on each publisher record. The
 * listing form posts back hidden fields (ISGROUP, OBJECTKEY, RELTYPE) that savePage and its
 * helpers parse.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.dbadapter.PublisherDbAdapter;
import com.ca.portal.base.dbadapter.RelationshipRecDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.Publisher;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.util.GroupExpander;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.Translator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action handles the assignment of publishers to group / user objects.
 *
 */
public class Relations implements PortalModule
{
    /**
     * Per-request state, reassigned at the start of every process call and read by the helpers
     * instead of being passed as arguments.
     */
    private Translator translator;
    private HttpServletRequest req;
    private HttpServletResponse res;
    private PortalSession session;
    /**
     * Buffer taken from the request attribute "buffer"; this module only appends to it and never
     * creates or flushes it.
     */
    private StringBuffer page;
    private UserContext uc;
    // store action parameters
    private String param1;
    /**
     * Filled from commands[2] and commands[3] only for the list and save commands.
     */
    private String param2;
    private String param3;

    /**
     * Dispatches the relations command (list or save) and renders the page.
     * @param   request                 HttpServletRequest
     * @param   response                HttpServletResponse
     * @param   session                 PortalSession
     * @param   context                 ServletContext
     * @exception PortalException If PortalException occurs
     */
    public void process( HttpServletRequest request,
                         HttpServletResponse response,
                         PortalSession session,
                         ServletContext context )
        throws PortalException
    {
        // Fields must be set before any helper runs, because listPage, savePage and setPage read
        // them rather than taking parameters.
        req = request;
        res = response;
        this.session = session;
        uc = session.getUserContext();
        page = (StringBuffer)req.getAttribute("buffer");

        translator = session.getTranslator();

        // The command array must hold at least four entries for list or save, because indexes 2
        // and 3 are read unconditionally in those branches.
        String[] commands = (String[])req.getAttribute("commands");
        param1 = commands[1];
        // Sub-commands are matched case-insensitively; any other value skips straight to setPage.
        if (param1.equalsIgnoreCase("list"))
        {
            param2 = commands[2];
            param3 = commands[3];

            listPage();
        }
        else if (param1.equalsIgnoreCase("Save"))
        {
            param2 = commands[2];
            param3 = commands[3];
            
            // Saving runs before listing so that the list rendered just after it already shows the
            // created or deleted availability.
            savePage();
            listPage();
        }
        // Runs for every command, so the group picker always follows any listing, and also follows
        // listPage when it returned early.
        setPage();
    }

    private void setPage() throws PortalException
    {
        // The current user's object key is written into the generated script, and the user is
        // passed to the server-side group combo.
        User user = UserDbAdapter.getUser( uc.getObjectKey());

        page.append("\n<BODY ONLOAD=\"loadInitialGroups();\">\n");
        String appletRoot = PathUtility.getMediaRootPath();
        // Falls back to 500 when the property is absent or not a number; the parse exception is
        // swallowed.
        int groupsPerPage = 500;
        try
        {
          groupsPerPage = Integer.parseInt( Local.getInstance().get( "group.display.increment" ) );
        }
        catch(Exception e)
        {
        }
        // Number of pages of groups the script may request, e.g. a tree list of 1001 entries at
        // 500 per page gives ceil(1000/500) = 2, and 1002 entries give ceil(1001/500) = 3.
        int maxPageNum = (int)Math.ceil( (double)(GlobalData.groupTree.getTreeList().size() - 1)/groupsPerPage );

        String more = new StringBuffer()
            .append( "[" )
            .append( translator.translate( "more ..." )  )
            .append( "]" ).toString();
        // Only the exact value "true" makes the full group list render on the server; otherwise an
        // empty select is sent for the script to fill.
        String showAllGroups = req.getParameter( "SHOWALLGROUPS" );
        // These defaults are used when the command is not list or save; the keys then go out as
        // the literal "-1".
        String redirect = "publisher";
        String key1 = "-1";
        String key2 = "-1";
        if ( param1.equalsIgnoreCase("list") || param1.equalsIgnoreCase("save"))
        {
          redirect = "publisherlist";
          // Request values go inside double-quoted script strings, so they pass through escapeJs;
          // a missing parameter gives null, which StringBuffer appends as the text "null".
          key1 = escapeJs( req.getParameter( "USERGROUP" ) );
          key2 = escapeJs( req.getParameter( "GROUP" ) );
        }
        // On load, loadInitialGroups returns at once if the GROUP select already has options.
        // Otherwise it calls redirect with the target and keys when noApplet() is true, or
        // getGroupList with the page count, user key and "more" label.
        page.append( "\n<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" ).append( PathUtility.getJavaScriptRootPath() ).append("lib/Platform.js\"></SCRIPT>\n")
        .append( "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" ).append( PathUtility.getJavaScriptRootPath() ).append( "admin/grouplist.js\"></SCRIPT>\n")
        .append( "<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"" ).append( PathUtility.getJavaScriptRootPath() ).append( "lib/Browser.js\"></SCRIPT>\n")
        .append( "<SCRIPT LANGUAGE=\"JavaScript\">\n")
        .append( "SERVLET_PATH=\"" ).append( PathUtility.getServletRootPath() ).append( "\";\n")
        .append( "function loadInitialGroups()\n" )
        .append( "{\n" )
        .append( "    var undefined;\n" )
        .append( "    if( document.PUBLISHERFORM.GROUP.length > 0)\n" )
        .append( "    {\n" )
        .append( "        return;\n" )
        .append( "    }\n" )
        .append( "    else if( noApplet() ) \n" )
        .append( "    {\n" )
        .append( "        redirect(\"" ).append( redirect ).append("\",\"").append(key1).append("\",\"").append(key2).append("\");\n")
        .append( "    }\n" )
        .append( "    else\n" )
        .append( "    {\n" )
        .append( "        getGroupList(\"publisher\"," )
        .append(new StringBuffer().append(maxPageNum).append(",").toString()).append(user.getObjectKey() ).append(",\"").append( more ).append("\");\n")
        .append( "    }\n" )
        .append("}\n")
        .append( "document.onLoad = loadInitialGroups;\n" )
        .append( "</SCRIPT>\n");

        // Set the groups
        page.append( "<FONT CLASS=title>" ).append( translator.translate("Publishers Availability" )).append( "</FONT>" )
        .append( "<FORM ACTION=\"" ).append( PathUtility.getServletRootPath() )
        .append( "Admin/Relations/List\" NAME=PUBLISHERFORM METHOD=GET>" )
        .append( "<TABLE BORDER=0 cellspacing=0 cellpadding=4>" )
        .append( "<TR><TD><B>" )
        .append("\n<TR VALIGN=\"TOP\"><TD>\n")
        .append("<INPUT TYPE=RADIO ID=USERGROUPWORKGROUP NAME=\"USERGROUP\" VALUE=1 CHECKED>")
        .append("<B><LABEL FOR=GROUP><LABEL FOR=USERGROUPWORKGROUP>")
        .append( translator.translate("Workgroup:" )).append( "</LABEL></LABEL></B>" )
        .append( "</TD><TD WIDTH=200>" );
        // Chooses between a fully populated group select and an empty one whose onChange repeats
        // the same getGroupList call as the load handler.
        if( showAllGroups != null && showAllGroups.equals( "true" ) )
        {
          PortalHtmlHelper.groupCombo( user, page, translator, new long[]{1},"GROUP", false);
        }
        else
        {
          page.append( "\n<SELECT ID=GROUP NAME=\"GROUP\" SIZE=\"4\" STYLE=\"WIDTH:100%\" WIDTH=\"250\"" )
          .append( " onChange='javascript:getGroupList(\"publisher\"," ).append(maxPageNum).append(",").append(user.getObjectKey()).append(",\"").append(more).append("\");'>\n")
          .append( "</SELECT>" );
        }
        // The enterprise radio sends USERGROUP=2 and the default workgroup radio sends 1; listPage
        // treats 1 as a workgroup and any other number as the enterprise.
        page.append( "</TD></TR>" )
        .append( "<TR><TD><INPUT TYPE=RADIO ID=USERGROUPENTERPRISE NAME=\"USERGROUP\" VALUE=2><B><LABEL FOR=USERGROUPENTERPRISE>" )
        .append( translator.translate( "Enterprise" )).append( "</LABEL></B></TD><TD>" );

        // The form is submitted by GET to Admin/Relations/List, which re-enters process with the
        // list command. The script after it writes the applet only when the platform is not a Mac,
        // passing the servlet path, session id, media root and locale encodings.
        page.append( "</TD></TR></TABLE>" )
        .append( "<P>\n" )
        .append( "<INPUT TYPE=SUBMIT NAME=LIST VALUE=\"" ).append( translator.translate( "Edit Availability" )).append( "\">" );

        /**
        * The following is for applets.
        */
        page.append( "\n<INPUT TYPE=\"hidden\" NAME=\"GroupListCounter\" VALUE=\"-1\"></INPUT>\n" )
        .append( "<SCRIPT SRC=\"" ).append( PathUtility.getJavaScriptRootPath() ).append( "lib/applet.js\"></SCRIPT>\n" )
        .append( "<SCRIPT LANGUAGE=\"JavaScript\">\n" )
        .append( "<!--\n" )
        .append( "if ((!platform.isMac) )\n" )
        .append( "{\n" )
        .append( "    pluginlocation = \"" ).append( Global.getInstance().get( "plugin.url" )).append( "\";\n" )
        .append( "    var path = \"" ).append( PathUtility.getServletRootPath() ).append( "\";\n" )
        .append( "    var session = \"" ).append( session.getId() ).append( "\";\n" )
        .append( "    var appletRootPath = \"" ).append( appletRoot ).append( "\";\n" )

        .append( "    var encoding = \"" )
        .append( EncodingManager.getEncodingFromLocale(translator.getLocale()) ).append( "\";\n" )
        .append( "    var xmlEncoding = \"" )
        .append( EncodingManager.getXMLEncodingFromLocale(translator.getLocale()) ).append( "\";\n" )
        .append( "    var charset = \"" )
        .append( EncodingManager.getCharsetFromLocale(translator.getLocale()) ).append( "\";\n" )

        .append( "    writeApplet(path, session, appletRootPath, encoding, xmlEncoding, charset);\n" )
        .append( "}\n" )
        .append( "window.status = \"\";\n" )
        .append( "// -->\n" )
        .append( "</SCRIPT>\n" );
    }

    /*

    This is where users can manage their own group enterprise task publisher availability.

    */
    private boolean listPage() throws PortalException
    {
      // This type is written to the hidden RELTYPE field, so the save path creates and deletes
      // relationships of the same type that this listing reads.
      int relType = RelationshipRec.TYPE_USERGROUP_PUBLISHER;
      String relTypeS = translator.translate( "Publisher" );
      boolean isGroup = false;
      boolean showDelete = false;
      ObjectRec obRec = null;
      List allPublishers = null;
      List relRecs = null;
      Object[] pubArray = new Object[0];
      // A non-numeric USERGROUP makes parseInt throw NumberFormatException, which is not a
      // PortalException and so leaves process.
      int buttonType = Integer.parseInt( Misc.getParameter( req, "USERGROUP" ) );
      if (buttonType == 1)
      {
        isGroup = true;
      }

      String groupValue, groupName;
      if (isGroup)
      {
        // GROUP holds the submitted group value; GroupExpander turns it into the name used for the
        // database lookup, and a null result is handled below as "not found".
        groupValue = Misc.getParameter( req, "GROUP" );
        groupName = new GroupExpander().expand( groupValue );
      }
      else
      {
        // For the enterprise, the translated label fills the hidden ENTERPRISE field, and there is
        // no group name.
        groupValue = translator.translate( "Enterprise" );
        groupName = "";
      }

      if (isGroup)
      {
        if (groupName != null)
        {
          try
          {
            // A PortalException from either the group lookup or the relationship load resets obRec
            // to null and is reported below as "not found".
            obRec = ObjectRecDbAdapter.getObject( groupName, ObjectRec.TYPE_GROUP);
            // Relationship rows whose parent is this group, of the publisher type; their child
            // keys are the publisher keys already available to the group.
            relRecs = RelationshipRecDbAdapter.loadManyChildKeys( obRec.getObjectKey(), relType);
          }
          catch (PortalException e)
          {
            obRec = null;
          }
        }
        if (obRec == null)
        {
          // The message goes to the user context and nothing is listed; setPage still appends the
          // picker afterwards.
          uc.setMsg( translator.translate("User or Group not found.") );
          return false;
        }
      }

      try
      {
        // A failed load is logged and leaves allPublishers null, which renders the "No
        // availability found" row and omits the add section.
        allPublishers = PublisherDbAdapter.getPublishers();
      }
      catch (PortalException e)
      {
        Log.log(e);
      }

      // Create the header
      String avail;

      String[] args = null;

      if (isGroup)
      {
        avail = translator.translate( "Workgroup" );
        // Fills the template as {0}=publisher label, {1}=workgroup label, {2}=HTML-escaped group
        // name; the enterprise case leaves {1} empty and puts the label in {2}.
        args = new String[] { relTypeS, avail, escapeHtml( groupName )};
      }
      else
      {
        avail = translator.translate( "Enterprise" );
        args = new String[] { relTypeS, "", avail };
      }

      // The form posts to Admin/Relations/Save, which re-enters process with the save command.
      page.append( "<FONT CLASS=title>" )
      .append( translator.translate( "{0} availability for {1}: {2}", args ))
      .append( "</FONT><P>")
      .append( new StringBuffer()
          .append( "<FORM ACTION=\"" ).append( PathUtility.getServletRootPath() ).append( "Admin/Relations/Save\" NAME=FORM METHOD=POST>")
          .toString() );

      // OBJECTKEY is written only for a group, because only createRel and deleteRel parse it.
      if (isGroup)
      {
        page.append( "<INPUT TYPE=HIDDEN NAME=OBJECTKEY VALUE=\"" );
        page.append( obRec.getObjectKey());
        page.append( "\">" );
      }

      // ISGROUP repeats USERGROUP as 1 or 2, and savePage reads it to choose between relationship
      // records and the enterprise flag.
      page.append( "<INPUT TYPE=HIDDEN NAME=USERGROUP VALUE=\"" ).append( (isGroup?"1":"2") ).append( "\">" )
      .append( "<INPUT TYPE=HIDDEN NAME=" ).append( (isGroup ? "GROUP" : "ENTERPRISE") ).append( " VALUE=\"" ).append( escapeHtml( groupValue ) ).append( "\">" )
      .append( "<INPUT TYPE=HIDDEN NAME=ISGROUP VALUE=\"" ).append( (isGroup ? "1" : "2") ).append( "\">" )
      .append( "<INPUT TYPE=HIDDEN NAME=RELTYPE VALUE=\"" ).append( relType ).append( "\">" )
      .append( "<TABLE width=320 bgcolor=#eeeeee CLASS=lightwash cellspacing=0 cellpadding=4 border=0>" );

      if (allPublishers != null && allPublishers.size()>0)
      {
        pubArray = allPublishers.toArray();
        // Arrays.sort on Objects needs mutually comparable elements; any exception is ignored and
        // the publishers keep their loaded order.
        try{ Arrays.sort(pubArray); }catch(Exception iGuessICantSort){}
      }

      Publisher pub;
      RelationshipRec relRec;

      // The add section offers only publishers that are not yet available to the selected group or
      // to the enterprise.
      if (allPublishers != null && allPublishers.size() > 0)
      {
        // Render the list of available publishers to add
        page.append( "<TR><TH COLSPAN=2><LABEL FOR=RELTYPES>" )
        .append( translator.translate( "Define New Availability" ))
        .append( "</LABEL></TH></TR>" )
        .append( "<TR><TD width=100% >" )
        .append( "<SELECT ID=RELTYPES NAME=RELTYPES>" );
        for (int index = 0; index < pubArray.length; index++)
        {
          pub = (Publisher)pubArray[index];
          boolean found = false;
          // For a group, each publisher is matched by a linear scan of the relationship rows on
          // child key; for the enterprise, the enterprise-read flag alone decides.
          if (isGroup)
          {
            for (Iterator j = relRecs.iterator(); j.hasNext();)
            {
              relRec = (RelationshipRec)j.next();
              if (relRec.getChildKey() == pub.getObjectKey())
              {
                found = true;
                break;
              }
            }
          }
          else if (pub.getPublisherRec().getEnterpriseRead())
          {
            found = true;
          }

          if (!found)
          {
            String objectName = pub.getObjectName();
            // The option value is the key cast to int and the label is the name followed by the
            // key, e.g. "Reports(42)". Passing -1 as the selected value leaves no option
            // pre-selected for ordinary keys.
            page.append( selectOption( (int)pub.getObjectKey(), new StringBuffer().append(objectName).append("(").append(pub.getObjectKey()).append(")").toString(), -1 ));
          }
        }
        // The Add button submits the CREATE parameter, which savePage checks before DELETE.
        page.append( "</SELECT></TD>" )
        .append( "<TD><INPUT TYPE=SUBMIT NAME=CREATE VALUE=\" " )
        .append(translator.translate( "Add" ))
        .append(" \">&nbsp;</TD></TR>")
        .append( "<TR><TH COLSPAN=2><HR WIDTH=100% SIZE=3 NOSHADE></TH></TR>" );
      }

      // Render the list of current enabled publishers
      page.append( "<TR><TD><B>" )
      .append(translator.translate( "Name" ))
      .append( "</B></TD><TD><B>" )
      .append( translator.translate( "Delete" ))
      .append( "</B></TD></TR>" );

      // The second pass lists publishers that are already available, each with a DELREL checkbox
      // whose value is the publisher key.
      if (allPublishers != null && allPublishers.size() > 0)
      {
        for (int index = 0; index < pubArray.length; index++)
        {
          pub = (Publisher)pubArray[index];
          if (isGroup)
          {
            for (Iterator j = relRecs.iterator(); j.hasNext();)
            {
              // Set as soon as the group has any relationship row, even if no row matches a listed
              // publisher.
              showDelete = true;
              relRec = (RelationshipRec)j.next();
              if (relRec.getChildKey() == pub.getObjectKey())
              {
                page.append( "<TR><TD><LABEL FOR=\"DELREL" ).append(String.valueOf( pub.getObjectKey()) ).append("\">")
                .append(pub.getObjectName() ).append( " (" ).append( pub.getObjectKey() ).append(")")
                .append( "</LABEL>" )
                .append( "</TD><TD>&nbsp;&nbsp;&nbsp;" )
                .append( checkBox( "DELREL", String.valueOf( pub.getObjectKey() ), null ))
                .append( "</TD></TR>" );
                // Stops at the first matching row, so each publisher appears at most once even if
                // the group holds duplicate rows.
                break;
              }
            }
          }
          else if (pub.getPublisherRec().getEnterpriseRead())
          {
            // For the enterprise, every publisher with the enterprise-read flag is listed and
            // turns on the delete buttons.
            showDelete = true;
            page.append( "<TR><TD>" )
            .append(pub.getObjectName() ).append( " (" )
            .append( pub.getObjectKey() ).append( ")" )
            .append( "</TD><TD>&nbsp;&nbsp;&nbsp;" )
            .append( checkBox( "DELREL", String.valueOf( pub.getObjectKey() ), null ))
            .append( "</TD></TR>" );
          }
        }
      }
      else if (allPublishers == null || allPublishers.size() == 0)
      {
        // Reached only when the publisher list is null or empty.
        page.append( "<TR><TH COLSPAN=2>" )
        .append(translator.translate( "No availability found" ))
        .append("</TH><TD></TD></TR>");
      }

      page.append( "<TR><TD COLSPAN=2><BR>" );
      // The Delete and Reset buttons appear only when at least one current availability could be
      // shown.
      if (showDelete)
        page.append( "<INPUT TYPE=SUBMIT NAME=DELETE VALUE=\" ")
            .append(translator.translate( "Delete" ))
            .append(" \">");

      if (showDelete)
        page.append( "  <INPUT TYPE=RESET VALUE=\"" ).append(translator.translate( "Reset" )).append( "\">\n" );

      page.append( "</TD></TR>" )
      .append( "</TABLE></FORM>" );

      return true;
    }

    private boolean savePage()
    {
      // Did we push a button?
      String create = Misc.getParameter( req, "CREATE" );
      // ISGROUP must be numeric, or parseInt throws out of process; 1 selects relationship records
      // and any other number selects the enterprise flag.
      int isGroup = Integer.parseInt( Misc.getParameter( req, "ISGROUP" ) );
      // A non-empty CREATE takes precedence over DELETE; when neither is present the request
      // changes nothing and only the listing follows.
      if (create != null && create.length() > 0)
      {
        if (isGroup == 1)
          createRel();
        else
          createEnterpriseSetting();
      }
      else if(Misc.getParameter(req, "DELETE") != null)
      {
        if (isGroup == 1)
          deleteRel();
        else
          deleteEnterpriseSetting();
      }
      // The result is always true; failures are reported through logging and the user-context
      // message instead.
      return true;
    }

    private void createRel()
    {
      try
      {
        // Builds a link with parent = group key (OBJECTKEY), child = selected publisher
        // (RELTYPES), type = RELTYPE and sort order 0; parse and save errors alike are logged and
        // reported to the user.
        RelationshipRec relRec = new RelationshipRec();
        relRec.setParentKey(Long.parseLong( Misc.getParameter( req, "OBJECTKEY" )));
        relRec.setChildKey( Long.parseLong( Misc.getParameter( req, "RELTYPES" )));
        relRec.setRelationshipType( Integer.parseInt( Misc.getParameter( req, "RELTYPE" )));
        relRec.setSortOrder( 0 );
        RelationshipRecDbAdapter.saveFull( relRec);

      }
      catch(Exception e)
      {
        Log.log(e);
        uc.setMsg( translator.translate("Unable to save availability") );
      }
    }

    private void deleteEnterpriseSetting()
    {
      // Selected keys are joined with commas and tokenized again, e.g. ["3","7"] becomes "3,7,"
      // and yields tokens 3 and 7. When nothing is ticked the string is empty and the loop does
      // not run.
      String[] entDelete = Misc.getParameterValues( req, "DELREL" );
      StringBuffer sb = new StringBuffer();
      if (entDelete != null)
      {
        for (int i = 0; i < entDelete.length; i++)
        {
          sb.append( new StringBuffer().append( entDelete[i] ).append(",").toString() );
        }

      }
      String keys = sb.toString();
      StringTokenizer pubKeys = new StringTokenizer(keys, ",", false);
      Publisher pub = null;
      while (pubKeys.hasMoreTokens())
      {
        try
        {

          // Each publisher is loaded, has its enterprise flag cleared and is saved on its own. A
          // PortalException is logged and the loop moves to the next key, but a non-numeric key
          // throws NumberFormatException out of the method.
          pub = PublisherDbAdapter.get(Long.parseLong(pubKeys.nextToken()));
          pub.getPublisherRec().setEnterpriseRead(false);
          PublisherDbAdapter.set(pub);
        }
        catch (PortalException e)
        {
          Log.log(e);
        }
      }
    }

    private void createEnterpriseSetting()
    {
      try
      {
        // The selected publisher gets its enterprise flag set and is saved; any exception is
        // logged and shown as "Unable to save availability".
        long pubKey = Long.parseLong(Misc.getParameter(req, "RELTYPES"));
        Publisher pub = PublisherDbAdapter.get(pubKey);
        pub.getPublisherRec().setEnterpriseRead(true);
        PublisherDbAdapter.set(pub);
      }
      catch(Exception e)
      {
        Log.log(e);
        uc.setMsg( translator.translate("Unable to save availability") );
      }
    }

    private void deleteRel()
    {
      String[] delRel = Misc.getParameterValues( req, "DELREL" );
      StringBuffer sb = new StringBuffer();
      if (delRel != null)
      {
        for (int i = 0; i < delRel.length; i++)
        {
          sb.append( new StringBuffer().append( delRel[i] ).append(",").toString() );
        }

      }
      String keys = sb.toString();

      // One record is reused for every delete: type and parent are set once, and only the child
      // key changes per token.
      RelationshipRec relRec = new RelationshipRec();
      relRec.setRelationshipType( Integer.parseInt( Misc.getParameter( req, "RELTYPE" )));
      relRec.setParentKey( Long.parseLong( Misc.getParameter( req, "OBJECTKEY" )));
      if (keys != null)
      {
        // Commas are delimiters and are not returned as tokens, so the trailing comma adds no
        // empty key.
        StringTokenizer work = new StringTokenizer(keys, ",", false);
        while(work.hasMoreTokens())
        {
          relRec.setChildKey( Long.parseLong( work.nextToken()));
          try
          {
            // A failed delete is logged and the remaining keys are still processed.
            RelationshipRecDbAdapter.delete( relRec );
          }
          catch(PortalException e)
          {
            Log.log(e);
          }
        }
      }
    }

    ///////////////////////////////////////
    //
    // HTML UTILITY METHODS
    //
    ///////////////////////////////////////

    // Escapes markup characters for use in HTML text and attribute values; null stays null.
    private static String escapeHtml( String value )
    {
      if (value == null)
        return null;
      StringBuffer retVal = new StringBuffer();
      for (int i = 0; i < value.length(); i++)
      {
        char c = value.charAt(i);
        if (c == '&') retVal.append( "&amp;" );
        else if (c == '<') retVal.append( "&lt;" );
        else if (c == '>') retVal.append( "&gt;" );
        else if (c == '"') retVal.append( "&quot;" );
        else if (c == '\'') retVal.append( "&#39;" );
        else retVal.append( c );
      }
      return retVal.toString();
    }

    // Escapes characters for use inside a double-quoted JavaScript string; null stays null.
    private static String escapeJs( String value )
    {
      if (value == null)
        return null;
      StringBuffer retVal = new StringBuffer();
      for (int i = 0; i < value.length(); i++)
      {
        char c = value.charAt(i);
        // Backslash and quotes are escaped so the value cannot end the string literal, and angle
        // brackets become hex escapes so the value cannot close the surrounding script element.
        if (c == '\\') retVal.append( "\\\\" );
        else if (c == '"') retVal.append( "\\\"" );
        else if (c == '\'') retVal.append( "\\'" );
        else if (c == '<') retVal.append( "\\x3C" );
        else if (c == '>') retVal.append( "\\x3E" );
        else if (c == '\n') retVal.append( "\\n" );
        else if (c == '\r') retVal.append( "\\r" );
        else retVal.append( c );
      }
      return retVal.toString();
    }

    /**
     * The ID is name plus value, e.g. "DELREL42", which matches the LABEL FOR written in listPage.
     * CHECKED is added only when value equals checkValue, so a null checkValue never checks the
     * box.
     */
    private static String checkBox( String name, String value, String checkValue)
    {
      StringBuffer retVal = new StringBuffer( "<INPUT TYPE=CHECKBOX ID=\"" )
        .append(name).append(value)
        .append("\" NAME=\"").append(name).append("\" VALUE=\"").append(value).append("\"");
      if (value.equals( checkValue ))
      {
        retVal.append( " CHECKED" );
      }
      retVal.append(">");
      return retVal.toString();
    }

    /**
     * Marks the option SELECTED only when the numeric value equals selectValue; the name is
     * appended as given, without escaping.
     */
    public static String selectOption( int value, String name, int selectValue )
    {
      StringBuffer retVal = new StringBuffer( "<OPTION VALUE=\"" ).append( value ).append("\"");
      if (value == selectValue)
        retVal.append( " SELECTED" );
      retVal.append( ">" ).append( name ).append( "</OPTION>" );
      return retVal.toString();
    }

    static String selectOption( String value, String name, boolean selected )
    {
      // Selecting passes the value itself as the selected value so the two always match; not
      // selecting passes null, which never matches.
      return selectOption( value, name, selected ? value : null );
    }

    /**
     * Comparison uses value.equals, so value must not be null; a null selectValue leaves the
     * option unselected.
     */
    public static String selectOption( String value, String name, String selectValue )
    {
      StringBuffer retVal = new StringBuffer( "<OPTION VALUE=\"") .append(value).append("\"");
      if (value.equals( selectValue ))
      {
        retVal.append( " SELECTED" );
      }
      retVal.append(">").append(name).append("</OPTION>");
      return retVal.toString();
    }
}
