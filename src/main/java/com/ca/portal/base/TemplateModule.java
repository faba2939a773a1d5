/*
 * Serves the template editor: process reads an action from the request path, checks that the user
 * may edit templates, and hands off to one handler per action. The handlers list templates, render
 * the edit form, save it, delete a template with its directory, export a template as a zip, or
 * import one. Page-building handlers append HTML to the shared toUser buffer and return true so
 * process writes it. Handlers that redirect or stream the response return false. The edit form
 * built by display posts back to save, which uses formToLookups to turn the same field names back
 * into the template's lookup slots. Request, response, session, user, translator and lookups are
 * kept in instance fields and are overwritten on each process call, so an instance handles one
 * request at a time.
 */
package com.ca.portal.base;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentGroupsRecDbAdapter;
import com.ca.portal.base.dbadapter.TemplateDbAdapter;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.importer.DbEntries;
import com.ca.portal.base.importer.Importer;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.template.TemplateManager;
import com.ca.portal.base.util.FormUploadHandler;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.resources.util.StringUtil;
import com.ca.portal.util.JavaScriptEscape;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.StringUtility;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.util.io.DataPump;
import com.ca.portal.util.io.FileUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * PortalModule entry point. Every private handler reads the request, response, session and
 * translator that process stores in fields, so none of them can run before process has set them.
 */
public class TemplateModule implements PortalModule
{
    private static final boolean DEBUG = false;
    
    /**
     * Modes for handleCssPortability. CSS_PORTABLE replaces the template's absolute media path in
     * its CSS files with a placeholder before zipping, and CSS_USEABLE puts the path back
     * afterwards. Any other value makes every CSS file fail with a logged IOException and leaves
     * it unchanged.
     */
    private static final int    CSS_PORTABLE = 0;
    private static final int    CSS_USEABLE = 1;
    
    /**
     * Action segment of the path. It defaults to "" so that a request with no action falls through
     * the equalsIgnoreCase chain in process to firstPage.
     */
    private String param1 = "";
    /**
     * Template key segment used by export, delete and import. It stays null when the path has no
     * such segment, and Integer.parseInt(null) then throws NumberFormatException.
     */
    private String param2 = null;
    private String param3 = null;
    private String param4 = null;
    
    private HttpServletRequest request = null;
    private HttpServletResponse response = null;
    private User me = null;
    
    /**
     * HTML for the page being built. process creates it afresh after the access check, so each
     * handler starts from an empty buffer, and process writes it only when the handler returns
     * true.
     */
    private StringBuffer toUser = null;
    
    private PortalSession session = null;
    
    /**
     * Map from Integer slot constants of Template to their string values. display fills it from
     * the stored template, save replaces it with the posted form values, and export passes it into
     * the zip.
     */
    private Map lookups = null;
    
    private Translator translator = null;
    
    /**
     * Runs one request. It stores the per-request state, rejects users who are neither
     * template-group members nor admins, picks a handler from the action segment, and then writes
     * toUser only if the handler asked for output. The display page goes through
     * doOutputTemplateEditor and every other page through doOutput.
     */
    public void process( HttpServletRequest req, 
                            HttpServletResponse resp, 
                            PortalSession s,
                            ServletContext c )
        throws PortalException
    {
        request = req;
        response = resp;
        session = s;
        
        // The links built by firstPage take the form template/delete/<key> and
        // template/export/<key>/<name>, so the action is read from slot 1 and the key from slot 2.
        // Any later segments are ignored.
        String[] params = ServletRequestUtility.getURIParameters( request );
    
        if( params.length > 1 )
            param1 = params[1];
            
        if( params.length > 2 )
            param2 = params[2];
    
        Template template = null;
        
        // The request's Template attribute is used only for its T_HEAD_TEMPLATE lookup. That
        // lookup supplies the header markup put at the top of the list, edit and import forms.
        try
        {
            me = s.getUser();
            translator = s.getTranslator();
            template = (Template)request.getAttribute( "Template" );
        }
        catch( Exception ex )
        {
            me = null;
        }
        
        if( me == null )
        {
            GlobalData.doOutput( response, translator.translate( "Unable to find your User information." ), session );
            
            return;
        }
        else if( !me.isMemberOf( ObjectRec.TEMPLATE_GROUP_KEY ) &&
                 !me.isAdmin() )
        {
            GlobalData.showError( response, translator.translate( "Access Denied" ), session );
            
            return;
        }
        
        boolean doOutput = false;
        
        boolean showTemplateEditor = false;
        
        toUser = new StringBuffer();
        
        try
        {
            // Only the edit form sets showTemplateEditor, so only it is written through the
            // template-editor output path.
            if( param1.equalsIgnoreCase( "display" ) )
            {
                doOutput = display( template );
                showTemplateEditor = doOutput;
            }
            else if( param1.equalsIgnoreCase( "export" ) )
            {
                try
                {
                    doOutput = export( Integer.parseInt( param2 ) );
                }
                catch( NumberFormatException ex )
                {
                    Log.log( ex );
                }
            }
            else if( param1.equalsIgnoreCase( "delete" ) )
            {
                try
                {
                    doOutput = delete( Integer.parseInt( param2 ) );
                }
                catch( NumberFormatException ex )
                {
                    Log.log( ex );
                }
            }
            else if( param1.equalsIgnoreCase( "save" ) )
            {
                if( Misc.getParameter( request, "IMPORT" ) != null ) // show the import template page. 
                {
                    doOutput = importForm( template );
                }
                else if( Misc.getParameter( request, "RELOAD" ) != null ) //redirect to first page after reloading.
                {
                    //save the current template information first.
                    save();
                    
                    try
                    {
                        // save() has already sent its redirect to the list
                        if( !response.isCommitted() ) response.sendRedirect( PathUtility.getServletRootPath() +
                            "template?" );
                    }
                    catch( IOException ex )
                    {
                        Log.log( ex );
                    }
        
                    // The message goes into the session rather than the response, which is why it
                    // can still be set after the redirect has been sent.
                    session.setMsg( translator.translate( "Portal templates successfully reloaded." ) );
                }
                else {
                    // save has already redirected to the list, so nothing must be written here.
                    save();
                    doOutput = false;
                }
            }
            else if( param1.equalsIgnoreCase( "import" ) )
            {
                doOutput = importIt();
            }
            else
            {
                //default (first) page.
                doOutput = firstPage( template );
            }
        }
        catch( PortalException ex )
        {
            Log.log( ex );
        }
        
        if( doOutput )
        {
            if( !showTemplateEditor )
            {
                GlobalData.doOutput( response, toUser.toString(), session );
            }
            else
            {
                GlobalData.doOutputTemplateEditor( response, toUser.toString(), session );
            }
        }

    }
    
    /**
     * Builds the template list page. The page has two client-side functions for delete and export
     * and a form that posts the chosen template key to template/display. Both the Edit Template
     * and New buttons submit this form, and display tells them apart by the LOAD parameter.
     */
    private boolean firstPage( Template template )
        throws PortalException
    {
        Template[] templates = TemplateManager.getAllTemplates();

        // The confirm text is placed inside a JavaScript string literal, so it goes through
        // JavaScriptEscape rather than the HTML escaping used elsewhere. deleteTemplate then
        // navigates to template/delete/<selected key>.
        toUser.append( 
               "<SCRIPT LANGUAGE=\"JavaScript\">\n" )
              .append( "function deleteTemplate()\n" )
              .append( "{\n" )
              .append( "    var del = confirm( \"" )
              .append( JavaScriptEscape.escape( translator.translate( "Deleted templates cannot be recovered. Continue?" ) ) )
              .append( "\" );\n" )
              .append( "    if( !del ) return;\n" )
              .append( "    var templateList = document.forms['TEMPLATELIST'].TEMPLATE;\n" )
              .append( "    var templateID = templateList.options[templateList.selectedIndex].value;\n" )
              .append( "    document.location.href = \"" )
              .append( PathUtility.getServletRootPath() )
              .append( "template/delete/\" + templateID;\n" )
              .append( "}\n\n" )
              .append( "function exportTemplate()\n" )
              .append( "{\n" )
              .append( "    var templateList = document.forms['TEMPLATELIST'].TEMPLATE;\n" )
              .append( "    var templateID = templateList.options[templateList.selectedIndex].value;\n" )
              .append( "    switch(templateID)\n" )
              .append( "    {\n" );
              
              Template t;
              
              // Writes one switch case per template, mapping its key to an export URL. For key 7
              // named My Site, the URL is template/export/7/ followed by the URL-encoded My_Site
              // and .zip. process reads only the action and key segments, so the name part does
              // not affect which template is exported.
              for( int i = 0; i < templates.length; i++ )
              {
                  t = templates[i];
                  
                  toUser.append( "       case \"" ).append( t.getTemplateKey() ).append( "\": \n" )
                        .append( "            document.location.href = \"" ).append( PathUtility.getServletRootPath() )
                        .append( "template/export/" ).append( t.getTemplateKey() ).append( "/" )
                        .append( URLEncoder.encode( StringUtil.replaceAll( t.getName(), " ", "_" ) ) )
                        .append( ".zip;\"\n" )
                        .append( "            break;\n" );
              }
        
        // The form posts to template/display with the selected key as TEMPLATE. The editor header
        // comes from the request's template, not from any listed one.
        toUser.append( "    }\n" )
              .append( "}\n" )
              .append( "</SCRIPT>\n" )
              .append( "<FORM NAME=TEMPLATELIST ACTION=\"" ).append( PathUtility.getServletRootPath() )
              .append( "template/display\" METHOD=\"POST\">\n" )
              .append( PortalHtmlHelper.putFormHiddenCharset( translator.getLocale() ) )
              .append( template.getLookup( Template.T_HEAD_TEMPLATE ) );
        
        toUser.append( " <TABLE>\n" )
              .append( "  <TR>\n" )
              .append( "   <TD><LABEL FOR=TEMPLATE>" ).append( translator.translate( "Load Template:" ) ).append( "</LABEL></TD>\n" )
              .append( "   <TD>\n" )
              .append( "    <SELECT ID=TEMPLATE NAME=\"TEMPLATE\">\n" );
              
        // Each option's value is the template key. Templates whose getDefPtr() is not -1 are
        // marked with a leading asterisk entity (&#042;). importForm offers its add-localized
        // choice only for templates where getDefPtr() is -1.
        for( int i = 0; i < templates.length; i++ )
        {
            t = templates[i];
            
            toUser.append( "     <OPTION VALUE=\"" ).append( t.getTemplateKey() ).append( "\">" );
            
            if( t.getDefPtr() != -1 )
            {
                toUser.append( " &#042;" );
            }
        
                
            // Names are HTML-escaped because they are user-entered text placed inside markup. Each
            // label reads as name (friendly locale name - key).
            toUser.append( escapeAmps( t.getName() ) ).append( " (" )
                  .append( EncodingManager.getFriendlyNameFromLocaleString( t.getLocale() ) )
                  .append( " - " ).append( t.getTemplateKey() ).append( ")</OPTION>\n" );
        }
        
        toUser.append( "    </SELECT>\n" )
              .append( "   </TD>\n" )
              .append( "  </TR>\n" )
              .append( " </TABLE>\n" )
              .append( " <P></P>\n" )
              .append( " <INPUT TYPE=SUBMIT NAME=\"LOAD\" VALUE=\"" )
              .append( translator.translate( "Edit Template" ) ).append( "\">\n" )
              .append( " <INPUT TYPE=BUTTON NAME=EXPORT ONCLICK=\"javascript:exportTemplate();\" VALUE=\"" )
              .append( translator.translate( "Export" ) ).append( "\">\n" )
              .append( " <INPUT TYPE=SUBMIT NAME=NEW VALUE=\"" ).append( translator.translate( "New" ) ).append( "\">\n" )
              .append( " <INPUT TYPE=BUTTON NAME=DELETE ONCLICK=\"javascript:deleteTemplate();\" VALUE=\"" )
              .append( translator.translate( "Delete" ) ).append( "\"> \n" )
              .append( "<INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"" ).append( translator.translate( "Cancel" ) )
              .append( "\" ONCLICK=\"history.back();\">\n" )
              
              .append( "</FORM>\n" );
              
        
        return true;
    }
    
    /**
     * Renders the edit form for the template whose key is in TEMPLATE. If LOAD is non-blank the
     * form edits that template. Otherwise, as when New is pressed on the list page, the same
     * template is loaded as a starting point and the form is marked new through the hidden ISNEW
     * field. Every field name written here is read back by save and formToLookups.
     */
    private boolean display( Template userTemplate )
        throws PortalException
    {
        // TEMPLATE is a numeric key, supplied by the list form's select or by importIt's redirect.
        Template template = TemplateDbAdapter.getTemplate(
            Integer.parseInt( Misc.getParameter( request, "TEMPLATE" ) ) );
        
        long templateObjectKey = template.getObjectKey();
        
        // If loading the group links fails, the template is shown with an empty group set tied to
        // its object key, so the selector comes up with nothing chosen.
        OneToMany templateGroups = new OneToMany();
        try {
            templateGroups = DocumentGroupsRecDbAdapter.load(templateObjectKey);
        }
        catch (Exception e) { // Sets object to zero rows.
            templateGroups.setObjectKey(templateObjectKey);
        }
    
        String load = Misc.getParameter( request, "LOAD" );
    
        boolean isNew = true;
    
        // Blank or absent LOAD means the form is treated as new. importIt sends LOAD=1 so that an
        // imported template opens as existing.
        if( load != null && load.trim().length() > 0 )
        {
            isNew = false;
        }
        
        // The original lookups are the stored slot values. The fields echo them, and save writes
        // the posted values back with setOriginalLookups.
        lookups = template.getOriginalLookups();
        
        // The page header comes from the request's template (userTemplate), not from the template
        // being edited.
        toUser.append( "<FORM NAME=MAIN ACTION=\"" )
              .append( PathUtility.getServletRootPath() )
              .append( "template/save\" METHOD=\"POST\">\n" )
              .append( PortalHtmlHelper.putFormHiddenCharset( translator.getLocale() ) )
              .append( userTemplate.getLookups().get( new Integer( Template.T_HEAD_TEMPLATE ) ) )
              .append( "<BR>" );
        
        toUser.append( " <TABLE CELLPADDING=3 CELLSPACING=1 BORDER=0>\n" );
        
        // The button row appears both above and below the fields. Both copies submit the same
        // form, so either works.
        produceHtmlSubmitButtons( template, isNew, toUser );
        
        toUser.append( " </TABLE>\n" );
        
        toUser.append( "<SCRIPT language=\"JavaScript\" src=\"" );
        toUser.append( PathUtility.getJavaScriptRootPath() + "lib/Browser.js\"></SCRIPT> \n" );
        toUser.append( "<SCRIPT language=\"JavaScript\" src=\"" );
        toUser.append( PathUtility.getJavaScriptRootPath() + "lib/changeperms.js\"></SCRIPT> \n" );
        
        toUser.append( " <TABLE CELLPADDING=3 CELLSPACING=1 BORDER=0>\n" );
        
        // Fixed property rows. For a new template the key and directory read Not Determined Yet
        // and the file links are omitted, because no directory exists yet.
        produceHtmlForTemplateKey( template, isNew, toUser );
        
        
        produceHtmlForTemplateDirectory( template, isNew, toUser );
        
        produceHtmlForTemplateFile( template, isNew, toUser );
        
        produceHtmlForTemplateName( template, isNew, toUser );
    
        produceHtmlForIsTemplateFramed( template, isNew, toUser );
        
        produceHtmlForTemplateFrameInfo( template, isNew, toUser );
        
        produceHtmlForIsTemplateCached( template, isNew, toUser );
        
        produceHtmlForTemplateLocale( template, isNew, toUser );
    
        produceHtmlForTemplateDescription( template, isNew, toUser );
        
        toUser.append( " </TABLE>\n" );
        
        toUser.append( " <TABLE CELLPADDING=3 CELLSPACING=1 BORDER=0>\n" );
        
        // Lookup-backed fields follow. Each field NAME must match a parameter that formToLookups
        // reads, so a field added here needs a matching put there, or its value is lost on save.
        produceHtmlForWorkplace( toUser, lookups );
        
        toUser.append( "<tr><td><font size=+1 CLASS=sectiontitle>" ).append( translator.translate( "Headers" ) ).append( " </font></td></tr>" );

        produceHtmlForCreateFolderHeader( toUser, lookups );
        
        produceHtmlForPublishContentHeader( toUser, lookups );
        
        produceHtmlForFolderPropertiesHeader( toUser, lookups );
        
        produceHtmlForContentPropertiesHeader( toUser, lookups );
        
        produceHtmlForNewChannelHeader( toUser, lookups );
        
        produceHtmlForChannelPropertiesHeader( toUser, lookups );
        
        produceHtmlForTemplateProfile( toUser, lookups );
        
        produceHtmlForTemplateSearch( toUser, lookups );
        
        produceHtmlForTemplateMyInterests( toUser, lookups );
        
        produceHtmlForTemplateDiscussionBoard( toUser, lookups );
        
        // Writes the permission selector and the group selector. save reads them through
        // setTemplatePermissions and setTemplateGroups.
        produceHtmlGroupComboBox( template, me, toUser, translator, templateGroups.getRelationshipKeys() );
        
        toUser.append( " </TABLE>\n" ).append( "<P></P>" );
        
        // The hidden TEMPLATE and ISNEW fields must sit inside the form, because save, export and
        // importForm all decide from them which template to act on and whether it is new.
        produceHtml_HiddenInputForEditTemplateForm( template, isNew, toUser );
        
        produceHtmlSubmitButtons( template, isNew, toUser );
              
        toUser.append( "</FORM>\n" );
        
        for( int i = 1; i <= 20; i++ )
           toUser.append( "        <INPUT TYPE=HIDDEN NAME=FILLER" ).append( i ).append( " VALUE=\"FILLER\">\n" );
        
        
        return true;
    }
    
    /**
     * Computes the stored permission value as 73 plus the posted PERMS_VIEW plus PERMS_MOD. For
     * example, posted values of 0 and 0 give 73. Both parameters must be present and numeric, or
     * parseInt throws NumberFormatException, which save does not catch.
     */
    private int setTemplatePermissions() {
    
        // base permission bits; the chosen view and modify permissions are added on top
        int newPermissions = 73;
            
        int newViewPermission = Integer.parseInt(Misc.getParameter( request, "PERMS_VIEW" ));
            
        int newModPermission = Integer.parseInt(Misc.getParameter( request, "PERMS_MOD" ));
        
        newPermissions = newPermissions + newViewPermission + newModPermission;
        
        return newPermissions;
        
    }
    
    /**
     * Collects the posted GROUP values as long keys. Each value must parse as a long, or parseLong
     * throws. When no GROUP value is posted, the returned object holds no keys, and save still
     * stores it against the template's object key.
     */
    private OneToMany setTemplateGroups() {
    
        OneToMany templateGroups = new OneToMany();
        long[] templateGroupKeys = new long[0];
        
        String[] groupValues = request.getParameterValues( "GROUP" );
         
         if( groupValues != null ) {
            templateGroupKeys = new long[groupValues.length];
            
            for( int i = 0; i < groupValues.length; i++ )
                templateGroupKeys[i] = Long.parseLong( groupValues[i] );
                // Runs once, after the loop has filled the whole array, despite its indentation;
                // the loop has no braces.
                templateGroups.setRelationshipKeys(templateGroupKeys);
            return templateGroups;
        
         } else { //return empty set.
            return templateGroups;
        }
    } 
    
    /**
     * Saves the posted edit form and redirects to the list. For a new template it loads the
     * template named by TEMPLATE, resets its key to -1 and overwrites its fields from the form. It
     * then saves the template, saves its group links, and creates the template's directories.
     * Existing templates are reloaded instead.
     */
    private int save()
        throws PortalException
    {
        // For a new template, TEMPLATE names the template the form was started from, not a new
        // record.
        int key = Integer.parseInt( Misc.getParameter( request, "TEMPLATE" ) );
        
        String newIsTrue = Misc.getParameter( request, "ISNEW" );
    
        boolean isNew = ( newIsTrue != null && newIsTrue.trim().length() > 0 );
        
        // Permissions and groups are parsed before anything is loaded or written, so a malformed
        // number stops the save with nothing changed.
        int newPermissions = setTemplatePermissions();
        
        OneToMany templateGroups = setTemplateGroups();
        
        Template template = TemplateDbAdapter.getTemplate( key );
        
        ObjectRec objectRec = template.getObjectRec();
        
        objectRec.setPermissions( newPermissions );

        if( isNew )
        {
            // A key of -1 marks the template as new for saveTemplate. After saveTemplate returns,
            // the key and object key reflect the new record, as the later directory creation and
            // group save rely on.
            key = -1;
            template.setTemplateKey(-1);
        }
        
        // The T_GROUP slot keeps its stored value. formToLookups fills it from GROUP, which here
        // carries group keys, and the stored value is put back over it.
        Object workgroupDisplay = template.getOriginalLookups().get( new Integer( Template.T_GROUP ) );
        lookups = new HashMap();
        // formToLookups puts every slot it knows, and a missing field becomes "", so the new map
        // fully replaces the old one. A slot whose field the edit form does not render is saved as
        // an empty string.
        formToLookups( lookups );
        lookups.put( new Integer( Template.T_GROUP ), ( workgroupDisplay == null ? "" : workgroupDisplay ) );
    
            template.setName( Misc.getParameter( request, "NAME" ) );
        
            // The radio posts 0 or 1, and only 1 makes the template framed. CACHE is stored as the
            // posted integer.
            template.setFrames( Integer.parseInt( 
                Misc.getParameter( request, "FRAMES" ) ) == 1 );
        
            template.setCache( Integer.parseInt( 
                Misc.getParameter( request, "CACHE" ) ) );
        
            template.setLocale( Misc.getParameter( request, "LOCALE" ) );
            
            template.setDescription( Misc.getParameter( request, "DESCRIPTION" ) );
            
            template.setOriginalLookups( lookups );
        
        TemplateDbAdapter.saveTemplate( template );
        
        // The groups are saved against the object key saveTemplate leaves in template, which for a
        // new template is the new record's.
        templateGroups.setObjectKey( template.getObjectKey() );
        DocumentGroupsRecDbAdapter.save( templateGroups );
        
        // Only an existing template is reloaded, both in this server's TemplateManager and through
        // ProxyCommand.
        if( !isNew )
        {
            TemplateManager.reloadTemplate( template.getTemplateKey() );
            ProxyCommand.reloadTemplate( template.getTemplateKey() );
        }
        
        session.setMsg( translator.translate( "Template saved." ) );
            
        // A new template gets its content directories once saveTemplate has assigned its key. Key
        // 12, for example, gives templates/12 and templates/12/images under contentDir. mkdirs
        // reports failure through its return value, which is not checked, so the catch sees only
        // thrown exceptions.
        if( newIsTrue != null && newIsTrue.trim().length() > 0 )
        {
            try
            {
                ( new File( GlobalData.contentDir + "templates/" 
                    + template.getTemplateKey() ) ).mkdirs();
                    
                ( new File( GlobalData.contentDir + "templates/" 
                    + template.getTemplateKey() + "/images" ) ).mkdirs();
            }
            catch( Exception ex )
            {
                Log.log( ex );
            }
        }
        
        // Because of this redirect, process must not write output after a save. In the RELOAD
        // branch the committed response makes process skip its own redirect.
        try
        {
            response.sendRedirect( PathUtility.getServletRootPath() + "template" );
        }
        catch( IOException ex )
        {
            Log.log( ex );
        }
    
        return key;
    }
    
    /**
     * Copies each posted field into its Template slot. getParameter turns a missing field into "",
     * so every slot listed here is always present in the map.
     */
    private void formToLookups( Map lookups )
    {
        lookups.put( new Integer( Template.T_FRONTLIB ), 
                getParameter( "FRONTLIB" ) );
        
        // Slot 1 is read from GROUP, the same name the group selector posts. save() then puts
        // back the stored value, since the edit form has no field of its own for this slot.
        lookups.put( new Integer( Template.T_GROUP ), 
                getParameter( "GROUP" ) );
        
        lookups.put( new Integer( Template.T_LIBHEAD ), 
                getParameter( "LIBHEAD" ) );
                
        lookups.put( new Integer( Template.T_LIBFOOT ), 
                getParameter( "LIBFOOT" ) );
            
        lookups.put( new Integer( Template.T_PUBBUTTON ), 
                getParameter( "PUBBUTTON" ) );
        
        lookups.put( new Integer( Template.T_CFOLDERBUTTON ), 
                getParameter( "CFOLDERBUTTON" ) );
        
        lookups.put( new Integer( Template.T_TOOLBARBG ), 
                getParameter( "TOOLBARBG" ) );
        
        lookups.put( new Integer( Template.T_COPYBUTTON ), 
                getParameter( "COPYBUTTON" ) );
        
        lookups.put( new Integer( Template.T_MOVEBUTTON ), 
                getParameter( "MOVEBUTTON" ) );
        
        lookups.put( new Integer( Template.PROP_PUB_TAB_COLOR ), getParameter( "PROP_PUB_TAB_COLOR" ) );
        
        lookups.put( new Integer( Template.T_NAMEHEAD ), 
                getParameter( "NAMEHEAD" ) );
        
        lookups.put( new Integer( Template.T_DATEHEAD ), 
                getParameter( "DATEHEAD" ) );
        
        lookups.put( new Integer( Template.T_OPTIONHEAD ), 
                getParameter( "OPTIONHEAD" ) ); 
                
        lookups.put( new Integer( Template.T_FRONTCHAN ), 
                getParameter( "FRONTCHAN" ) ); 
    
        lookups.put( new Integer( Template.T_FRONTMES ), 
                getParameter( "FRONTMES" ) ); 
                
        lookups.put( new Integer( Template.T_CHANHEAD ), 
                getParameter( "CHANHEAD" ) ); 
                
        lookups.put( new Integer( Template.T_CHANFOOT ), 
                getParameter( "CHANFOOT" ) ); 
                
        lookups.put( new Integer( Template.T_MESHEAD ), 
                getParameter( "MESHEAD" ) ); 
                
        lookups.put( new Integer( Template.T_MESFOOT ), 
                getParameter( "MESFOOT" ) ); 
                
        lookups.put( new Integer( Template.T_CCHANBUTTON ), 
                getParameter( "CCHANBUTTON" ) ); 
                
        lookups.put( new Integer( Template.T_CMESBUTTON ), 
                getParameter( "CMESBUTTON" ) ); 
        
        lookups.put( new Integer( Template.T_NEWSHEAD ), 
                getParameter( "NEWSHEAD" ) ); 
                
        lookups.put( new Integer( Template.T_NEWSFOOT ), 
                getParameter( "NEWSFOOT" ) ); 
                
        lookups.put( new Integer( Template.T_PROFHEAD ), 
                getParameter( "PROFHEAD" ) ); 
                
        lookups.put( new Integer( Template.T_PROFFOOT ), 
                getParameter( "PROFFOOT" ) ); 
                
        lookups.put( new Integer( Template.T_SEARCHHEAD ), 
                getParameter( "SEARCHHEAD" ) ); 
                
        lookups.put( new Integer( Template.T_SEARCHFOOT ), 
                getParameter( "SEARCHFOOT" ) ); 
                
        lookups.put( new Integer( Template.T_ADMINHEAD ), 
                getParameter( "ADMINHEAD" ) ); 
        
        lookups.put( new Integer( Template.T_MYINTERESTS ), 
                getParameter( "MYINTERESTS" ) ); 
        
        lookups.put( new Integer( Template.T_ADMINBUTTON ), 
                getParameter( "ADMINBUTTON" ) ); 
                
        lookups.put( new Integer( Template.T_ZIPON ), 
                getParameter( "ZIPON" ) ); 
                
        lookups.put( new Integer( Template.T_ZIPOFF ), 
                getParameter( "ZIPOFF" ) ); 
        
        lookups.put( new Integer( Template.T_TEMPLATEBUTTON ), 
                getParameter( "TEMPLATEBUTTON" ) ); 
        
        lookups.put( new Integer( Template.T_HELPBUTTON ), 
                getParameter( "HELPBUTTON" ) ); 
        
        lookups.put( new Integer( Template.T_TITLE_NEWCHAN ),
                getParameter( "TITLE_NEWCHAN" ) );
        
        lookups.put( new Integer( Template.T_TITLE_NEWMES ),
                getParameter( "TITLE_NEWMES" ) );
        
        lookups.put( new Integer( Template.T_TITLE_NEWFOLDER ),
                getParameter( "TITLE_NEWFOLDER" ) );
        
        lookups.put( new Integer( Template.T_TITLE_NEWCONTENT ),
                getParameter( "TITLE_NEWCONTENT" ) );
        
        lookups.put( new Integer( Template.T_TITLE_CHANPROP ),
                getParameter( "TITLE_CHANPROP" ) );
        
        lookups.put( new Integer( Template.T_TITLE_MESPROP ),
                getParameter( "TITLE_MESPROP" ) );
        
        lookups.put( new Integer( Template.T_TITLE_FOLDERPROP ),
             getParameter( "TITLE_FOLDERPROP" ) );
        
        lookups.put( new Integer( Template.T_TITLE_CONTENTPROP ),
             getParameter( "TITLE_CONTENTPROP" ) );
             
        lookups.put( new Integer( Template.T_HEAD_TEMPLATE ),
             getParameter( "TEMPLATEHEAD" ) );
        
        lookups.put( new Integer( Template.T_HEAD_MESSAGES ),
             getParameter( "MESSAGEHEAD" ) );
        
        lookups.put( new Integer( Template.T_FOOT_MESSAGES ),
             getParameter( "MESSAGEFOOT" ) );
        
        lookups.put( new Integer( Template.T_CUST_NEWS ),
             getParameter( "CUSTNEWS" ) );
             
        lookups.put( new Integer( Template.T_SCOREHEAD ),
             getParameter( "SCOREHEAD" ) );
             
        // An unchecked checkbox is not posted at all, so its slot would otherwise be "". It is
        // stored as "false" instead, and a checked box posts "true". produceHtmlForWorkplace
        // checks only for the exact string "true".
        String toolbarborder = getParameter( "WORKPLACE_TOOLBAR_BORDER" );
        
        if( toolbarborder == null || toolbarborder.length() == 0 )
            toolbarborder = "false";
            
        String workplaceborder = getParameter( "WORKPLACE_BORDER" );
        if( workplaceborder == null || workplaceborder.length() == 0 )
            workplaceborder = "false";
        
        lookups.put( new Integer( Template.WORKPLACE_PROPERTY_IMAGE ), getParameter( "WORKPLACE_PROPERTY_IMAGE" ) );
        
        lookups.put( new Integer( Template.WORKPLACE_MIN_IMAGE ), getParameter( "WORKPLACE_MIN_IMAGE" ) );
        
        lookups.put( new Integer( Template.WORKPLACE_MAX_IMAGE ), getParameter( "WORKPLACE_MAX_IMAGE" ) );
        
        lookups.put( new Integer( Template.WORKPLACE_DETACH_IMAGE ), getParameter( "WORKPLACE_DETACH_IMAGE" ) );
        
        lookups.put( new Integer( Template.WORKPLACE_DELETE_IMAGE ), getParameter( "WORKPLACE_DELETE_IMAGE" ) );
        
        lookups.put( new Integer( Template.WORKPLACE_BACKGROUND_IMAGE ), getParameter( "WORKPLACE_BACKGROUND_IMAGE" ) );
        
        lookups.put( new Integer( Template.WORKPLACE_BACKGROUND_RIGHT_IMAGE ), getParameter( "WORKPLACE_BACKGROUND_RIGHT_IMAGE" ) );
        
        lookups.put( new Integer( Template.WORKPLACE_TOOLBAR_BORDER ), toolbarborder );
        
        lookups.put( new Integer( Template.WORKPLACE_BORDER ), workplaceborder );
        
        lookups.put( new Integer( Template.WORKPLACE_BACKGROUND ), getParameter( "WORKPLACE_BACKGROUND" ) );
        
        lookups.put( new Integer( Template.WORKPLACE_PAGE_BACKGROUND ), getParameter( "WORKPLACE_PAGE_BACKGROUND" ) );
        
        lookups.put( new Integer( Template.WORKPLACE_HILIGHT_COLOR ), getParameter( "WORKPLACE_HILIGHT_COLOR" ) );
        
    }
    
    /**
     * Deletes the template record, reloads that key in TemplateManager, and removes its directory
     * tree. It then redirects to the list and returns false so process writes nothing. The result
     * of the file deletion is ignored.
     */
    private boolean delete( int templateKey )
        throws PortalException
    {
        TemplateDbAdapter.delete( templateKey );
        TemplateManager.reloadTemplate( templateKey );
        
        deleteFile( new File( GlobalData.contentDir + "templates/" 
            + templateKey ) );
    
        try
        {
            response.sendRedirect( PathUtility.getServletRootPath() + "template" );
        }
        catch( Exception ex )
        {
            Log.log( ex );
        }
    
        return false;
    }
    
    /**
     * Deletes depth-first: a directory's children are removed before the directory, because
     * File.delete fails on a non-empty directory. It returns true only if every deletion
     * succeeded. A path that does not exist gives false.
     */
    private boolean deleteFile( File file )
    {
        boolean success = true;
        
        if( file.isDirectory() )
        {
            File[] files = file.listFiles();
            
            for( int i = 0; i < files.length; i++ )
            {
                // The recursive call comes first in the && expression, so it still runs after an
                // earlier failure. With the operands swapped, short-circuiting would skip every
                // remaining child once one delete failed.
                success = deleteFile( files[i] ) && success;
            }
        }
    
        boolean successThisFile = file.delete();
    
        return ( success && successThisFile );
    }
    
    /**
     * Streams a zip of the template back as the response body. The CSS files on disk are switched
     * to portable form before zipping and switched back afterwards, and both the zip failure path
     * and the normal path restore them. It returns false because the response has already been
     * written.
     */
    private boolean export( int key )
        throws PortalException
    {
        String newIsTrue = Misc.getParameter( request, "ISNEW" );
        
        boolean isNew = ( newIsTrue != null && newIsTrue.trim().length() > 0 );
        
        // ISNEW is set only by the edit form of a template that has no record yet, and there is
        // nothing on disk to export for it.
        if( isNew )
        {
            GlobalData.showError( response, 
                translator.translate( "Template must be saved before exporting." ), session );
                
            return false;
        }
        
        Template template = TemplateDbAdapter.getTemplate( key );
        
        try
        {
            lookups = template.getOriginalLookups();
        }
        catch( Exception ex )
        {
            Log.log( ex );
        }
        
        // Headers must be set before getOutputStream is used below.
        response.setContentType( "application/x-zip-compressed" ); 
    
        // The template's CSS files are rewritten in place. From here on every path must reach a
        // CSS_USEABLE call, or the live files keep the placeholder.
        handleCssPortability( template, CSS_PORTABLE );
        
        File zipFile;
        try
        {
            zipFile = zipUp( template.getTemplateKey(), template, lookups );
        }
        catch( PortalException ex )
        {
            // A failed zip restores the CSS before rethrowing, so the live files are never left in
            // portable form.
            handleCssPortability( template, CSS_USEABLE );
            throw ex;
        }
        
        // Content length is the size of the finished temporary zip, cast to int.
        response.setContentLength( (int)zipFile.length() );
        
        try
        {
            BufferedInputStream in = new BufferedInputStream( new FileInputStream( zipFile ) );
    
            OutputStream out = response.getOutputStream();
        
            // The input stream is closed even if pumping fails. The IOException is caught below,
            // so the temporary-file cleanup and CSS restore still run.
            try
            {
                DataPump.pump( in, out );
            }
            finally
            {
                in.close();
            }
            out.flush();
            out.close();
        }
        catch( IOException ex )
        {
            Log.log( ex );
        }
        
        // The temporary zip in installDir/temp is removed once it has been sent.
        zipFile.delete();
        
        handleCssPortability( template, CSS_USEABLE );
        
        return false;
    }
    
    /**
     * Rewrites the .css files that sit directly in the template's directory, not in its
     * subdirectories, switching between the absolute media path and the <EMACRO TEMPLATE-DIR/>
     * placeholder. With a media root of /media/ and key 5, CSS_PORTABLE turns /media/templates/5/
     * into the placeholder and CSS_USEABLE turns it back. A failure on one file is logged and the
     * loop moves on.
     */
    private void handleCssPortability( Template template, int cssParseMode )
    {
        String templateKey = Integer.toString( template.getTemplateKey() );
        File templateDir = new File( GlobalData.contentDir + "templates/" 
        + templateKey );
    
        String[] entries = templateDir.list();
    
        String stringToUnparse = PathUtility.getMediaRootPath() 
            + "templates/" + templateKey + "/";
        String unparsedVersion = "<EMACRO TEMPLATE-DIR/>";
        
        String cssContent = null;
        
        File f = null;
        String fName = null;
        for( int i = 0; i < entries.length; i++ ) 
        {
            f = new File( templateDir, entries[i] ); 
            // The name is lower-cased so that .CSS and .Css files also match.
            fName = f.getName().toLowerCase();
    
            if( fName.endsWith( ".css" ) )
            {
                cssContent = null;
                
                try
                {
                    cssContent = FileUtility.loadFileAsString( f );
                    
                    if( cssParseMode == CSS_USEABLE )
                    {
                        cssContent = StringUtility.replaceAll( cssContent, 
                            unparsedVersion, stringToUnparse );
                    }
                    else if( cssParseMode == CSS_PORTABLE )
                    {
                        cssContent = StringUtility.replaceAll( cssContent, 
                            stringToUnparse, unparsedVersion );
                    }
                    else
                    {
                        throw new IOException( "Css files not handled." );
                    }
    
                    // The file is saved again even when no replacement was made.
                    FileUtility.saveStringAsFile( cssContent, f );
                }
                catch( IOException ex )
                {
                    Log.log( ex );
                }
            }
        }
    }
    
    /**
     * Builds the export zip in a new temporary file named with the temp_ prefix under
     * installDir/temp. The first entry, template_db/dbEntries.ser, holds a serialized DbEntries
     * with the template's name, description, cache value, frame flag as 1 or 0, locale and a copy
     * of the lookups. Every file under the template's directory follows. Any failure is logged and
     * rethrown as PortalException.
     */
    private File zipUp( int templateKey, Template template, Map lookups )
        throws PortalException
    {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        File zipFile = null;
        
        char sep = File.separatorChar;
        
        // Zip entry names always use '/', whatever the platform separator is.
        if( sep != '/' )
            sep = '/';
            
        HashMap hashlookups = new HashMap( lookups );
        
        try
        {
            zipFile = File.createTempFile( 
                "temp_", "", new File( GlobalData.installDir + "temp" ) );
            fos = new FileOutputStream( zipFile );
            BufferedOutputStream bos = new BufferedOutputStream( fos );
            zos = new ZipOutputStream( fos );
            // A level of -1 is Deflater.DEFAULT_COMPRESSION.
            zos.setLevel( -1 ); 
            ZipEntry ze = new ZipEntry( "template_db" + sep + "dbEntries.ser" );
            zos.putNextEntry( ze );
            
            DbEntries dbEntries = new DbEntries( template.getName(), 
                template.getDescription(), template.getCache(), 
                ( template.isFrameset() ? 1 : 0 ), template.getLocale(), hashlookups );
    
            ObjectOutputStream obs = new ObjectOutputStream( zos );
            
            obs.writeObject( dbEntries );
            
            // The trailing separator makes the substring taken in zipDirectory a relative path.
            // For startingDir ending in templates/5/, the file templates/5/images/a.gif is stored
            // as images/a.gif.
            String startingDir = GlobalData.contentDir + "templates" + sep
                + templateKey + sep;
            
            zipDirectory( zos, new File( startingDir ), startingDir );
        }
        catch( Exception ex ) 
        {
            Log.log( ex );
            
            throw new PortalException( ex );
        }
        finally 
        {
            // Closing zos finishes the last entry and writes the zip's central directory, so it
            // must happen before the file is read back in export.
            if( zos != null ) 
            {
                try 
                {
                    zos.close();
                }
                catch( IOException ioe ) 
                {
                }
            }
        }
    
        return zipFile;
    }
    
    /**
     * Recursively adds every file under d to zos, naming each entry by its path after startingDir
     * with separators turned into '/'. Directories named rcs or cvs, in any case, are skipped
     * together with their contents. Directories themselves get no entry of their own.
     */
    public static void zipDirectory( ZipOutputStream zos, File d, 
                                     String startingDir )
        throws IOException, IllegalArgumentException 
    {
        String[] entries = d.list();
        
        byte[] buffer = new byte[4096]; // Create a buffer for copying
        int read;
        
        for( int i = 0; i < entries.length; i++ ) 
        {
            File f = new File( d, entries[i] );
            
            if( f.isDirectory() ) 
            {
                if( !f.getName().equalsIgnoreCase( "rcs" ) 
                    && !f.getName().equalsIgnoreCase( "cvs" ) ) 
                {
                    zipDirectory( zos, f, startingDir );
                }
            }
            else
            {
                FileInputStream in = new FileInputStream( f ); // Stream to read file
                String path = f.getPath().substring( startingDir.length() );
                path = path.replace( File.separatorChar, '/' );
                ZipEntry entry = new ZipEntry( path );
                zos.putNextEntry( entry );
                while( ( read = in.read( buffer ) ) != -1 ) 
                    zos.write( buffer, 0, read );
                
                in.close();
            }
        }
    }
    
    /**
     * Shows the upload form for importing a zip into the template being edited. The form posts
     * multipart data to template/import/<key>, where importIt reads the file and the chosen
     * action. New templates are refused, because there is no record yet to import into.
     */
    private boolean importForm( Template template )
        throws PortalException
    {
        String newIsTrue = Misc.getParameter( request, "ISNEW" );
        
        boolean isNew = ( newIsTrue != null && newIsTrue.trim().length() > 0 );
        
        if( isNew )
        {
            GlobalData.showError( response, 
                translator.translate( "Template must be saved before importing." ), session );
            
            return false;
        }
        
        Template old = TemplateDbAdapter.getTemplate( 
            Integer.parseInt( Misc.getParameter( request, "TEMPLATE" ) ) );
            
        toUser.append( "   <FORM NAME=FORM ENCTYPE=\"multipart/form-data\" ACTION=\"" )
              .append( PathUtility.getServletRootPath() )
              .append( "template/import/" ).append( old.getTemplateKey() )
              .append( "\" METHOD=POST ONSUBMIT='return validate();'>\n" )
              .append( PortalHtmlHelper.putFormHiddenCharset( translator.getLocale() ) )
              .append( template.getLookup( Template.T_HEAD_TEMPLATE ) )
              .append( " <TABLE CELLSPACING=0 CELLPADDING=2 BORDER=0>\n" )
              
              .append( "  <TR valign=top>\n" )
              .append( "   <TD><LABEL FOR=IMPORTFILE>" ).append( translator.translate( "Import File:" ) ).append( "</LABEL></TD>\n" )
              .append( "   <TD>\n" )
              .append( "    <INPUT TYPE=FILE ID=IMPORTFILE NAME=IMPORTFILE>\n" )
              .append( "   </TD>\n" )
              .append( "  </TR>\n" )
              .append( "<tr><td>&nbsp;</td></tr>\n" )
              .append( "  <TR>\n" )
              .append( "   <TD COLSPAN=2><b>\n" )
              .append( translator.translate( "Your current template is: {0} ({1} - {2})", new String[] { escapeAmps( old.getName() ), EncodingManager.getFriendlyNameFromLocaleString( old.getLocale() ), Integer.toString( old.getTemplateKey() ) } ) )
              .append( "</b></TD>\n" )
              .append( "  </TR>\n" )
              .append( "<tr><td>&nbsp;</td></tr>\n" )
              .append( "  <TR valign=top>\n" )
              .append( "   <TD>\n" )
              .append( translator.translate( "Import action:" ) )
              .append( "</TD>" )
              .append( "   <TD><INPUT TYPE=RADIO ID=OPTIONSALL NAME=OPTIONS VALUE=\"" )
              .append( Importer.OVERWRITE_ALL ).append( "\" CHECKED> \n" )
              .append( "<LABEL FOR=OPTIONSALL>" ).append( translator.translate( "Overwrite everything (includes database lookups)" ) )
              .append( "</LABEL><br>" )
              .append( "<INPUT TYPE=RADIO ID=OPTIONSFILES NAME=OPTIONS VALUE=\"" )
              .append( Importer.OVERWRITE_FILES_ONLY ).append( "\"> " ).append( "<LABEL FOR=OPTIONSFILES>" )
              .append( translator.translate( "Overwrite files only" ) ).append( "</LABEL><BR>" )
              .append( "<INPUT TYPE=RADIO ID=OPTIONSNEW NAME=OPTIONS VALUE=\"" )
              .append( Importer.CREATE_NEW_TEMPLATE ).append( "\"> " ).append( "<LABEL FOR=OPTIONSNEW>" )
              .append( translator.translate( "Create a new template" ) ).append( "</LABEL>" );
        
        // The add-localized choice is offered only when getDefPtr() is -1, the same test firstPage
        // uses when it marks templates with an asterisk.
        if( old.getDefPtr() == -1 )
        {
        toUser.append( "<br>" )
              .append( "<INPUT TYPE=RADIO ID=OPTIONSLOCALE NAME=OPTIONS VALUE=\"" )
              .append( Importer.ADD_LOCALIZED ).append( "\"> " ).append( "<LABEL FOR=OPTIONSLOCALE>" )
              .append( translator.translate( "Add a localized template to current template" ) ).append( "</LABEL>" );
        }
        
        // The client-side check only requires a non-empty file name containing .zip in any case.
        // The server side does no such check here.
        toUser.append( "  </TR>\n" )
              .append( "</TABLE>\n" )
              .append( "<P>" )
              .append( "<INPUT TYPE=SUBMIT NAME=IMPORT VALUE=\"" )
              .append( translator.translate( "Import" ) ).append( "\">" )
              .append( "  <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"" )
              .append( translator.translate( "Cancel" ) ).append( "\" ONCLICK=\"history.back();\">\n" )
              .append( "</FORM><SCRIPT LANGUAGE=\"JavaScript\">\n" )
              .append( " function validate() {\n" )
              .append( "   if ( document.FORM.IMPORTFILE.value.length == 0 ) {\n" )
              .append( "     alert( \"" ).append( translator.translate( "Previously exported zip file not specified." ) ).append( "\" );\n" )
              .append( "     return false;\n" )
              .append( "   } else {\n" )
              .append( "     upFile = document.FORM.IMPORTFILE.value.toLowerCase();\n" )
              .append( "     dot = upFile.indexOf(\".zip\");\n" )
              .append( "     if ( dot == -1 ) {\n" )
              .append( "       alert( \"" ).append( translator.translate( "Previously exported zip file not specified." ) ).append( "\" );\n" )
              .append( "       return false;\n" )
              .append( "     }\n" )
              .append( "   }\n" )
              .append( "   return true;\n" )
              .append( "}\n" )
              .append( "</SCRIPT>\n" );
        
        return true;
    }
    
    /**
     * HTML-escapes the four characters &, <, > and ", returning "" for null. Ampersands are
     * replaced first so that the entities added by the later steps are not escaped again. For
     * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The argument must be null or a
     * String, or the cast throws.
     */
    private String escapeAmps( Object s )
    {
        if( s == null )
            return "";
    
        String str = StringUtil.replaceAll( (String)s, "&", "&amp;" );
        str = StringUtil.replaceAll( str, "<", "&lt;" );
        str = StringUtil.replaceAll( str, ">", "&gt;" );
        return StringUtil.replaceAll( str, "\"", "&quot;" );
    }
    
    /**
     * Handles the multipart post from importForm. The upload is parsed, and the chosen action, the
     * file and the key from the path go to Importer. On success, the browser is sent to the edit
     * form of the resulting template with LOAD=1, so display opens it as an existing template.
     * Errors are shown as error pages, and the method returns false in every case.
     */
    private boolean importIt()
        throws PortalException
    {
        FormUploadHandler uploadHandler = null;
        
        try
        {
            List files = new ArrayList();
            files.add( "IMPORTFILE" );
            // FormUploadHandler has to read the body before any parameter can be read, because
            // multipart fields do not appear in request.getParameter. That is why OPTIONS is read
            // from uploadHandler and not from request.
            uploadHandler = new FormUploadHandler( request, files );
        }
        catch( Exception ex1 )
        {
            Log.log( ex1 );
            
            GlobalData.showError( response, translator.translate( "Error: {0}", new String[] { ex1.getMessage() } ), session );
            
            return false;
        }
    
        // OPTIONS comes from one of the Importer constants written into the radio values by
        // importForm. A missing value makes parseInt throw.
        int importType = Integer.parseInt( uploadHandler.getParam( "OPTIONS" ) );
        
        int tKey;
        
        try
        {
            // The returned key may differ from param2 when the chosen action creates a new
            // template, which is why the redirect uses tKey.
            tKey = Importer.importTemplate( uploadHandler.getUpFile(), importType, 
                Integer.parseInt( param2 ), translator );
        }
        catch( PortalException ex )
        {
            GlobalData.showError( response, ex.getMessage(), session );
            
            return false;
        }
        
        session.setMsg( translator.translate( "Import completed successfully" ) );
            
        try
        {
            response.sendRedirect( PathUtility.getServletRootPath() + "template/display?TEMPLATE=" + tKey + "&LOAD=1" );
        }
        catch( IOException ex )
        {
            Log.log( ex );
        }
    
        return false;
    }
    
    /**
     * Reads a request parameter, mapping null to "" so that every lookup slot holds a string.
     */
    private String getParameter( String param )
    {
        String ret = Misc.getParameter( request, param );
    
        return ( ret == null ? "" : ret );
    }
    
    /**
     * Writes the key row. A new template has no key yet, so a translated placeholder is shown
     * instead.
     */
    private void produceHtmlForTemplateKey( Template    template, 
                                            boolean     isNew,
                                            StringBuffer toUser )
    {
        toUser.append( "  <TR>\n" )
              .append( "   <TD><B>" ).append( translator.translate( "Template Key:" ) ).append( "</B></TD>\n" )
              .append( "   <TD>" );
              
            if( isNew )
            {
                toUser.append( "( " )
                      .append( translator.translate( "Not Determined Yet" ) )
                      .append( " )" );
            }
            else
            {
                toUser.append( template.getTemplateKey() );
            }
            
              toUser.append( "  </TD></TR>\n" );
    }
    
    /**
     * Shows the absolute content path templates/<key>/ that save creates for new templates and
     * delete removes.
     */
    private void produceHtmlForTemplateDirectory( Template      template, 
                                                  boolean       isNew,
                                                  StringBuffer  toUser )
    {
        toUser.append( "  <TR>\n" )
              .append( "   <TD><B>" );
            
        toUser.append( translator.translate( "Template Directory:" ) )
              .append( "</B></TD>\n<TD>" );
            
        if( isNew )
        {
            toUser.append( "( " ).append( translator.translate( "Not Determined Yet" ) ).append( " )" );
        }
        else
        {
            toUser.append( GlobalData.contentDir ).append( "templates/" )
                  .append( template.getTemplateKey() ).append( "/" );
        }
        
        toUser.append( "</TD>\n</TR>\n" );
    }
    
    /**
     * Links main.acs through the serve servlet, with the full file path URL-encoded into the FILE
     * parameter. The row is left out for new templates, whose directory does not exist yet.
     */
    private void produceHtmlForTemplateFile( Template      template, 
                                             boolean       isNew,
                                             StringBuffer  toUser )
    {
        if( !isNew )
        {
            toUser.append( "  <TR>\n" )
                  .append( "   <TD><B>" ).append( translator.translate( "Template File:" ) ).append( "</B></TD><TD><A HREF=\"" )
                  .append( PathUtility.getServletRootPath() )
                  .append( "serve?FILE=" )
                  .append( URLEncoder.encode( GlobalData.contentDir + 
                                "templates/" + template.getTemplateKey() + 
                                "/main.acs" ) )
                  .append( "\">" )
                  .append( GlobalData.contentDir ).append( "templates/" ).append( template.getTemplateKey() )
                  .append( "/main.acs</A></TD>\n</TR>\n" );
        }
    }
    
    /**
     * A new template's name field is pre-filled with the translated No Name. MAXLENGTH limits
     * input only in the browser, and save stores whatever is posted.
     */
    private void produceHtmlForTemplateName( Template       template, 
                                             boolean        isNew,
                                             StringBuffer   toUser )
    {
        toUser.append( "  <TR>\n" )
              .append( "   <TD><B><LABEL FOR=NAME>" ).append( translator.translate( "Template Name:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><INPUT TYPE=\"TEXT\" ID=NAME NAME=\"NAME\" SIZE=50 VALUE=\"" );
                                    
        if( isNew )
        {
            toUser.append( translator.translate( "No Name" ) );
        }
        else
        {
            toUser.append( escapeAmps( template.getName() ) );
        }
                                        
            toUser.append( "\" MAXLENGTH=30>" )
                  .append( "</TD>\n" )
                  .append( "  </TR>\n" );
    }
    
    /**
     * Exactly one radio ends up checked: No when the template is not a frameset and Yes when it
     * is. save turns a posted 1 into a framed template.
     */
    private void produceHtmlForIsTemplateFramed( Template       template, 
                                                 boolean        isNew,
                                                 StringBuffer   toUser )
    {
        toUser.append( "  <TR>\n" )
              .append( "   <TD><B>" )
              .append( translator.translate( "Framed Template:" ) ).append( "</B></TD>\n" )
              .append( "   <TD><LABEL FOR=FRAMESNO>" ).append( translator.translate( "No:" ) ).append( "</LABEL><INPUT TYPE=\"RADIO\" ID=FRAMESNO NAME=\"FRAMES\" VALUE=\"0\"" );
        
        boolean isChecked = false;
        
        if( !template.isFrameset() )
        {
            isChecked = true;
            toUser.append( " CHECKED" );
        }

        toUser.append( ">" )
              .append( "&nbsp;&nbsp;&nbsp;<LABEL FOR=FRAMESYES>" ).append( translator.translate( "Yes:" ) ).append( "</LABEL><INPUT TYPE=\"RADIO\" ID=FRAMESYES NAME=\"FRAMES\" VALUE=\"1\"" );
                                    
        if( !isChecked && ( template.isFrameset() || isNew ) )
        {
            toUser.append( " CHECKED" );
        }
                                    
            toUser.append( "></TD>\n" )
                  .append( "  </TR>\n" );
    }
    
    /**
     * Only an existing frameset template has a frameset.acs link, pointing into the same directory
     * as main.acs.
     */
    private void produceHtmlForTemplateFrameInfo( Template       template, 
                                                  boolean        isNew,
                                                  StringBuffer   toUser )
    {
        if( !isNew && template.isFrameset() )
        {
            toUser.append( "  <TR>\n" )
                  .append( "   <TD><B>" ).append( translator.translate( "Frameset Name:" ) ).append( "</B></TD><TD>" )
                  .append( "<A HREF=\"" )
                  .append( PathUtility.getServletRootPath() )
                  .append( "serve?FILE=" )
                  .append( URLEncoder.encode( GlobalData.contentDir + 
                                "templates/" + template.getTemplateKey() + 
                                "/frameset.acs" ) )
                  .append( "\">" )
                  .append( GlobalData.contentDir ).append( "templates/" )
                  .append( template.getTemplateKey() ).append( "/frameset.acs" )
                  .append( "</A></TD>\n" )
                  .append( "  </TR>\n" );
        }
    }
    
    /**
     * Yes is checked when getCache() is 1 or the template is new, and No is checked otherwise. A
     * stored value of 2, for example, shows No, and saving posts 0 back.
     */
    private void produceHtmlForIsTemplateCached( Template       template, 
                                                 boolean        isNew,
                                                 StringBuffer   toUser )
    {
        toUser.append( "  <TR>\n" )
              .append( "   <TD><B>" ).append( translator.translate( "Cached Template:" ) ).append( "</B></TD>\n" )
              .append( "   <TD><LABEL FOR=CACHENO>" ).append( translator.translate( "No:" ) ).append( "</LABEL><INPUT TYPE=\"RADIO\" ID=CACHENO NAME=\"CACHE\" VALUE=\"0\"" );
        
        boolean cache = ( template.getCache() == 1 || isNew );
    
        if( !cache )
            toUser.append( " CHECKED" );
        
        toUser.append( ">" )
              .append( "&nbsp;&nbsp;&nbsp;<LABEL FOR=CACHEYES>" ).append( translator.translate( "Yes:" ) ).append( "</LABEL><INPUT TYPE=\"RADIO\" ID=CACHEYES NAME=\"CACHE\" VALUE=\"1\"" );
                                    
        if( cache )
            toUser.append( " CHECKED" );
                
        toUser.append( ">" )
              .append( "</TD>\n" )
              .append( "  </TR>\n" );
    }
    
    /**
     * Lists every locale the translator controller offers. An option is selected when its
     * toString, such as en_US, equals the template's locale string. If none matches, no option is
     * marked, and the browser falls back to the first one.
     */
    private void produceHtmlForTemplateLocale( Template       template, 
                                               boolean        isNew,
                                               StringBuffer   toUser )
    {
        toUser.append( "  <TR>\n" )
              .append( "   <TD><B><LABEL FOR=LOCALE>" ).append( translator.translate( "Locale:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD>" )
              .append( "   <SELECT ID=LOCALE NAME=LOCALE>\n" );
        
        Locale[] locales = TranslatorController.getInstance().getAvailableLocales();
        
        for( int i = 0; i < locales.length; i++ )
        {
            toUser.append( "<OPTION VALUE=\"" )
                  .append( locales[i].toString() )
                  .append( "\"" );
                  
            if( template.getLocale().equals( locales[i].toString() ) )
            {
                toUser.append( " SELECTED" );
            }
            
            toUser.append( ">" ).append( "" )
                    .append( EncodingManager.getFriendlyNameFromLocale( locales[i] ) )
                    .append( " (" )
                    .append( locales[i].toString() )
                    .append( ")" );
        }
        
        toUser.append( "</SELECT>" )
                  .append( "</TD>\n" )
                  .append( "  </TR>\n" );
    }
    
    private void produceHtmlForTemplateDescription( Template       template, 
                                                   boolean        isNew,
                                                   StringBuffer   toUser )
    {
        toUser.append( "  <TR>\n" )
              .append( "   <TD><B><LABEL FOR=DESCRIPTION>" ).append( translator.translate( "Description:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=DESCRIPTION NAME=\"DESCRIPTION\" WRAP=VIRTUAL>" );
        
        // Description text sits between textarea tags, so it is escaped. New templates start with
        // an empty description.
        if( !isNew )
            toUser.append( escapeAmps( template.getDescription() ) );
        
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" );
    }          
    
    private void produceHtmlForTemplateToolbarBackgroundColor( StringBuffer toUser, Map lookups )
    {
        toUser.append( "  <TR>\n" )
              .append( "   <TD><B>" ).append( translator.translate( "Toolbar Background Color:" ) ).append( "</B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=20 ROWS=1 NAME=\"TOOLBARBG\">" );
        
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_TOOLBARBG ) ) ) );
        
        toUser.append( "</TEXTAREA>" )
              .append( "</td></tr>" );
    }
    
    private void produceHtmlForTemplatePathListBackgroundColor( StringBuffer toUser, Map lookups )
    {
        toUser.append( "  <TR>\n" )
              .append( "   <TD><B>" ).append( translator.translate( "Path List Background Color:" ) ).append( "</B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=20 ROWS=1 NAME=\"PATHBG\">" );
    
        toUser.append( escapeAmps( lookups.get( new Integer( Template.PROP_PUB_TAB_COLOR ) ) ) );
        
        toUser.append( "</TEXTAREA>" )
              .append( "</td></tr>" );
    }
    
    private void produceHtmlForHighlightBackgroundColor( StringBuffer toUser, Map lookups )
    {
    }
    
    private void produceHtmlForTemplateWorkgroupDisplayFrame( StringBuffer toUser, Map lookups )
    {
        toUser.append( "  <TR>\n" )
              .append( "   <TD><B>" ).append( translator.translate( "Workgroup Display Frame:" ) ).append( "</B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 NAME=\"GROUP\" WRAP=VIRTUAL>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_GROUP ) ) ) );
        
        String emacro = "<B>&lt;EMACRO GROUPS/&gt;</B>";

        toUser.append( "</TEXTAREA>" )
              .append( "<br><FONT SIZE=-2 class=subscript>" )
              .append( translator.translate( "(Replaces default, use {0} for group list.)", new String[] { emacro } ) )
              .append( "</FONT></td></tr>" );
    
    }
  
    /**
     * Writes the workplace section: text inputs for colours and images, plus two checkboxes.
     * Values go into VALUE attributes, so escapeAmps also escapes double quotes. Each input NAME
     * matches a parameter that formToLookups reads.
     */
    private void produceHtmlForWorkplace( StringBuffer toUser, Map lookups )
    {
        toUser.append( "<tr><td><font size=+1 CLASS=sectiontitle>" )
              .append( translator.translate( "Workplace Configuration" ) )
              .append( " </font></td></tr>" );

        toUser.append( "<TR bgcolor=#eeeeee CLASS=lightwash><TD><B><LABEL FOR=WORKPLACE_PAGE_BACKGROUND>" ).append( translator.translate( "Background Color:" ) ).append( "</LABEL></B></TD>" ).append( "<TD><INPUT TYPE=TEXT ID=WORKPLACE_PAGE_BACKGROUND NAME=\"WORKPLACE_PAGE_BACKGROUND\" SIZE=50 VALUE=\"" ).append( escapeAmps( lookups.get( new Integer( Template.WORKPLACE_PAGE_BACKGROUND ) ) ) ).append( "\"></TD></TR>\n" );
        
        toUser.append( "<TR bgcolor=#eeeeee CLASS=lightwash><TD><B><LABEL FOR=WORKPLACE_HILIGHT_COLOR>" ).append( translator.translate( "Workplace Highlight Color:" ) ).append( "</LABEL></B></TD>" ).append( "<TD><INPUT TYPE=TEXT ID=WORKPLACE_HILIGHT_COLOR NAME=\"WORKPLACE_HILIGHT_COLOR\" SIZE=50 VALUE=\"" ).append( escapeAmps( lookups.get( new Integer( Template.WORKPLACE_HILIGHT_COLOR ) ) ) ).append( "\"></TD></TR>\n" );
              
        toUser.append( "<TR bgcolor=#eeeeee CLASS=lightwash><TD><B><LABEL FOR=WORKPLACE_BACKGROUND>" ).append( translator.translate( "Element Background Color:" ) ).append( "</LABEL></B></TD>" ).append( "<TD><INPUT TYPE=TEXT ID=WORKPLACE_BACKGROUND NAME=\"WORKPLACE_BACKGROUND\" SIZE=50 VALUE=\"" ).append( escapeAmps( lookups.get( new Integer( Template.WORKPLACE_BACKGROUND ) ) ) ).append( "\"></TD></TR>\n" );
              
        toUser.append( "<TR bgcolor=#eeeeee CLASS=lightwash><TD><B><LABEL FOR=PROP_PUB_TAB_COLOR>" ).append( translator.translate( "Tab Color:" ) )
              .append( "</LABEL></B></TD><TD><INPUT TYPE=TEXT ID=PROP_PUB_TAB_COLOR NAME=\"PROP_PUB_TAB_COLOR\" SIZE=50 VALUE=\"" )
              .append( escapeAmps( lookups.get( new Integer( Template.PROP_PUB_TAB_COLOR ) ) ) )
              .append( "\"></TD></TR>\n" );
              
        toUser.append( "<TR bgcolor=#eeeeee CLASS=lightwash><TD><B><LABEL FOR=WORKPLACE_PROPERTY_IMAGE>" ).append( translator.translate( "Property Image:" ) ).append( "</LABEL></B></TD><TD><INPUT TYPE=TEXT ID=WORKPLACE_PROPERTY_IMAGE NAME=\"WORKPLACE_PROPERTY_IMAGE\" SIZE=50 VALUE=\"" ).append( escapeAmps( lookups.get( new Integer( Template.WORKPLACE_PROPERTY_IMAGE ) ) ) ).append( "\"></TD></TR>\n" );
        
        toUser.append( "<TR bgcolor=#eeeeee CLASS=lightwash><TD><B><LABEL FOR=WORKPLACE_MIN_IMAGE>" ).append( translator.translate( "Minimize Image:" ) ).append( "</LABEL></B></TD><TD><INPUT TYPE=TEXT ID=WORKPLACE_MIN_IMAGE NAME=\"WORKPLACE_MIN_IMAGE\" SIZE=50 VALUE=\"" ).append( escapeAmps( lookups.get( new Integer( Template.WORKPLACE_MIN_IMAGE ) ) ) ).append( "\"></TD></TR>\n" );

        toUser.append( "<TR bgcolor=#eeeeee CLASS=lightwash><TD><B><LABEL FOR=WORKPLACE_MAX_IMAGE>" ).append( translator.translate( "Maximize Image:" ) ).append( "</LABEL></B></TD><TD><INPUT TYPE=TEXT ID=WORKPLACE_MAX_IMAGE NAME=\"WORKPLACE_MAX_IMAGE\" SIZE=50 VALUE=\"" ).append( escapeAmps( lookups.get( new Integer( Template.WORKPLACE_MAX_IMAGE ) ) ) ).append( "\"></TD></TR>\n" );

        toUser.append( "<TR bgcolor=#eeeeee CLASS=lightwash><TD><B><LABEL FOR=WORKPLACE_DETACH_IMAGE>" ).append( translator.translate( "Detach Image:" ) ).append( "</LABEL></B></TD><TD><INPUT TYPE=TEXT ID=WORKPLACE_DETACH_IMAGE NAME=\"WORKPLACE_DETACH_IMAGE\" SIZE=50 VALUE=\"" ).append( escapeAmps( lookups.get( new Integer( Template.WORKPLACE_DETACH_IMAGE ) ) ) ).append( "\"></TD></TR>\n" );
        
        toUser.append( "<TR bgcolor=#eeeeee CLASS=lightwash><TD><B><LABEL FOR=WORKPLACE_DELETE_IMAGE>" ).append( translator.translate( "Delete Image:" ) ).append( "</LABEL></B></TD><TD><INPUT TYPE=TEXT NAME=\"WORKPLACE_DELETE_IMAGE\" ID=WORKPLACE_DELETE_IMAGE SIZE=50 VALUE=\"" ).append( escapeAmps( lookups.get( new Integer( Template.WORKPLACE_DELETE_IMAGE ) ) ) ).append( "\"></TD></TR>\n" );
        
        toUser.append( "<TR bgcolor=#eeeeee CLASS=lightwash><TD><B><LABEL FOR=WORKPLACE_BACKGROUND_IMAGE>" ).append( translator.translate( "Toolbar Background Image:" ) ).append( "</LABEL></B></TD><TD><INPUT TYPE=TEXT ID=WORKPLACE_BACKGROUND_IMAGE NAME=\"WORKPLACE_BACKGROUND_IMAGE\" SIZE=50 VALUE=\"" ).append( escapeAmps( lookups.get( new Integer( Template.WORKPLACE_BACKGROUND_IMAGE ) ) ) ).append( "\"></TD></TR>\n" );
        
        toUser.append( "<TR bgcolor=#eeeeee CLASS=lightwash><TD><B><LABEL FOR=WORKPLACE_BACKGROUND_RIGHT_IMAGE>" ).append( translator.translate( "Toolbar Right-Hand Side Image:" ) ).append( "</LABEL></B></TD><TD><INPUT TYPE=TEXT ID=WORKPLACE_BACKGROUND_RIGHT_IMAGE NAME=\"WORKPLACE_BACKGROUND_RIGHT_IMAGE\" SIZE=50 VALUE=\"" ).append( escapeAmps( lookups.get( new Integer( Template.WORKPLACE_BACKGROUND_RIGHT_IMAGE ) ) ) ).append( "\"></TD></TR>\n" );
        
        boolean showtoolbarborder = false;
        
        boolean showcomponentborder = false;
        
        // A box is checked only when the stored slot is exactly "true". formToLookups stores
        // "true" or "false", so the state round-trips.
        if( "true".equals( lookups.get( new Integer( Template.WORKPLACE_TOOLBAR_BORDER ) ) ) )
            showtoolbarborder = true;
            
        if( "true".equals( lookups.get( new Integer( Template.WORKPLACE_BORDER ) ) ) )
            showcomponentborder = true;
        
        toUser.append( "<TR bgcolor=#eeeeee CLASS=lightwash><TD><B><LABEL FOR=WORKPLACE_TOOLBAR_BORDER>" )
              .append( translator.translate( "Show Toolbar Border:" ) )
              .append( "</LABEL></B></TD><TD><INPUT TYPE=CHECKBOX ID=WORKPLACE_TOOLBAR_BORDER NAME=\"WORKPLACE_TOOLBAR_BORDER\" VALUE=\"true\" " )
              .append( showtoolbarborder ? "CHECKED" : "" ).append( "></TD></TR>\n" );
              
        toUser.append( "<TR bgcolor=#eeeeee CLASS=lightwash><TD><B><LABEL FOR=WORKPLACE_BORDER>" )
              .append( translator.translate( "Show Component Border:" ) )
              .append( "</LABEL></B></TD><TD><INPUT TYPE=CHECKBOX ID=WORKPLACE_BORDER NAME=\"WORKPLACE_BORDER\" VALUE=\"true\" " )
              .append( showcomponentborder ? "CHECKED" : "" ).append( "></TD></TR>\n" );
    }
    
    private void produceHtmlForTemplateSearchColumnHeadings( StringBuffer toUser, Map lookups )
    {
        toUser.append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=SCOREHEAD>" ).append( translator.translate( "Score:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=SCOREHEAD NAME=\"SCOREHEAD\" WRAP=VIRTUAL>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_SCOREHEAD ) ) ) ); 
              
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" );
        
        toUser.append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=NAMEHEAD>" ).append( translator.translate( "Name:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=NAMEHEAD NAME=\"NAMEHEAD\" WRAP=VIRTUAL>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_NAMEHEAD ) ) ) );
              
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" );
        
        toUser.append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=DATEHEAD>" ).append( translator.translate( "Date:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=DATEHEAD NAME=\"DATEHEAD\" WRAP=VIRTUAL>" );
        
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_DATEHEAD ) ) ) );
        
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" );
        
        toUser.append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=OPTIONHEAD>" ).append( translator.translate( "Options:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=OPTIONHEAD NAME=\"OPTIONHEAD\" WRAP=VIRTUAL>" );
        
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_OPTIONHEAD ) ) ) );
        
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" );
    }
    
    private void produceHtmlForTemplateGeneralButtons( StringBuffer toUser, Map lookups )
    {
        toUser.append( "<tr><td><font size=+1 CLASS=sectiontitle>" ).append( translator.translate( "General Buttons" ) ).append( " </font></td></tr>" )
              .append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=COPYBUTTON>" ).append( translator.translate( "Create Shortcut to Selected:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=COPYBUTTON NAME=\"COPYBUTTON\" WRAP=VIRTUAL>" );
        
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_COPYBUTTON ) ) ) );
              
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" )
              .append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=MOVEBUTTON>" ).append( translator.translate( "Move Selected Here:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=MOVEBUTTON NAME=\"MOVEBUTTON\" WRAP=VIRTUAL>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_MOVEBUTTON ) ) ) );
        
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" )
              .append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=TEMPLATEBUTTON>" ).append( translator.translate( "Edit Templates:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=TEMPLATEBUTTON NAME=\"TEMPLATEBUTTON\" WRAP=VIRTUAL>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_TEMPLATEBUTTON ) ) ) );
        
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" )
              
              .append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=HELPBUTTON>" ).append( translator.translate( "Help:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=HELPBUTTON NAME=\"HELPBUTTON\" WRAP=VIRTUAL>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_HELPBUTTON ) ) ) );
        
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" );
    }
    
    private void produceHtmlForTemplateLibraryRelatedItems( StringBuffer toUser, Map lookups )
    {
        toUser.append( "<tr><td><font size=+1 class=sectiontitle>" )
              .append( translator.translate( "Library & Related Items" ) )
              .append( " </font></td></tr>" );
    }
    
    private void produceHtmlForPublishContentButton( StringBuffer toUser, Map lookups )
    {
        toUser.append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=PUBBUTTON>" ).append( translator.translate( "Publish New Content Button:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=PUBBUTTON NAME=\"PUBBUTTON\" WRAP=VIRTUAL>" );
    
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_PUBBUTTON ) ) ) );
        
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" );

    }
    
    private void produceHtmlForCreateFolderButton( StringBuffer toUser, Map lookups )
    {
        toUser.append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=CFOLDERBUTTON>" ).append( translator.translate( "Create New Folder Button:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=CFOLDERBUTTON NAME=\"CFOLDERBUTTON\" WRAP=VIRTUAL>" );
        
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_CFOLDERBUTTON ) ) ) );
              
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" );
    }
    
    /**
     * Writes a header textarea that posts as TITLE_NEWFOLDER and returns to slot
     * T_TITLE_NEWFOLDER. The header rows below follow the same field-to-slot pattern.
     */
    private void produceHtmlForCreateFolderHeader( StringBuffer toUser, Map lookups )
    {
        toUser.append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=TITLE_NEWFOLDER>" ).append( translator.translate( "Create New Folder Header:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=TITLE_NEWFOLDER NAME=\"TITLE_NEWFOLDER\" WRAP=VIRTUAL>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_TITLE_NEWFOLDER ) ) ) );
              
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" );
    }
    
    /**
     * Field TITLE_NEWCONTENT maps to slot T_TITLE_NEWCONTENT.
     */
    private void produceHtmlForPublishContentHeader( StringBuffer toUser, Map lookups )
    {
        toUser.append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=TITLE_NEWCONTENT>" ).append( translator.translate( "Publish New Content Header:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=TITLE_NEWCONTENT NAME=\"TITLE_NEWCONTENT\" WRAP=VIRTUAL>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_TITLE_NEWCONTENT ) ) ) );
              
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" );
    }
    
    /**
     * Field TITLE_FOLDERPROP maps to slot T_TITLE_FOLDERPROP.
     */
    private void produceHtmlForFolderPropertiesHeader( StringBuffer toUser, Map lookups )
    {
        toUser.append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=TITLE_FOLDERPROP>" ).append( translator.translate( "Folder Properties Header:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=TITLE_FOLDERPROP NAME=\"TITLE_FOLDERPROP\" WRAP=VIRTUAL>" );
    
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_TITLE_FOLDERPROP ) ) ) );
        
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" );
    }
    
    /**
     * Field TITLE_CONTENTPROP maps to slot T_TITLE_CONTENTPROP.
     */
    private void produceHtmlForContentPropertiesHeader( StringBuffer toUser, Map lookups )
    {
        toUser.append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=TITLE_CONTENTPROP>" ).append( translator.translate( "Content Properties Header:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=TITLE_CONTENTPROP NAME=\"TITLE_CONTENTPROP\" WRAP=VIRTUAL>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_TITLE_CONTENTPROP ) ) ) );
              
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" );
    }
    
    private void produceHtmlForTemplateChannelRelatedItems( StringBuffer toUser, Map lookups )
    {
        toUser.append( "<tr><td><font size=+1 class=sectiontitle>" )
              .append( translator.translate( "Channels & Related Items" ) )
              .append( " </font></td></tr>" );
    }
    
    /**
     * Field TITLE_CHANPROP maps to slot T_TITLE_CHANPROP.
     */
    private void produceHtmlForChannelPropertiesHeader( StringBuffer toUser, Map lookups )
    {
        toUser.append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=TITLE_CHANPROP>" ).append( translator.translate( "Channel Properties Header:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=TITLE_CHANPROP NAME=\"TITLE_CHANPROP\" WRAP=VIRTUAL>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_TITLE_CHANPROP ) ) ) );
              
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" );
    }
    
    /**
     * Field TITLE_NEWCHAN maps to slot T_TITLE_NEWCHAN.
     */
    private void produceHtmlForNewChannelHeader( StringBuffer toUser, Map lookups )
    {
        toUser.append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=TITLE_NEWCHAN>" ).append( translator.translate( "Create New Channel Header:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=TITLE_NEWCHAN NAME=\"TITLE_NEWCHAN\" WRAP=VIRTUAL>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_TITLE_NEWCHAN ) ) ) );
              
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" );
    }
    
    private void produceHtmlForNewChannelButton( StringBuffer toUser, Map lookups )
    {
        toUser.append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=CCHANBUTTON>" ).append( translator.translate( "Create New Channel Button:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=CCHANBUTTON NAME=\"CCHANBUTTON\" WRAP=VIRTUAL>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_CCHANBUTTON ) ) ) );
              
        toUser.append( "</TEXTAREA></TD>" )
              .append( "  </TR>\n" );
    }
    
    /**
     * Only the profile header is rendered. PROFFOOT is read by formToLookups but has no field
     * here, so it is saved as "".
     */
    private void produceHtmlForTemplateProfile( StringBuffer toUser, Map lookups )
    {
        toUser.append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=PROFHEAD>" ).append( translator.translate( "Profile Header:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=PROFHEAD NAME=\"PROFHEAD\" WRAP=SOFT>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_PROFHEAD ) ) ) );
              
        toUser.append( "</TEXTAREA></TD>\n" )
              .append( "  </TR>\n" );
    }
    
    /**
     * Field SEARCHHEAD maps to T_SEARCHHEAD. SEARCHFOOT has no field and is saved as "".
     */
    private void produceHtmlForTemplateSearch( StringBuffer toUser, Map lookups )
    {
        toUser.append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=SEARCHHEAD>" ).append( translator.translate( "Search Page Header:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=SEARCHHEAD NAME=\"SEARCHHEAD\" WRAP=SOFT>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_SEARCHHEAD ) ) ) );
              
        toUser.append( "</TEXTAREA></TD>\n" )
              .append( "  </TR>\n" );
    }
    
    private void produceHtmlForTemplateAdmin( StringBuffer toUser, Map lookups )
    {
        toUser.append( "<tr><td><font size=+1 class=sectiontitle>" ).append( translator.translate( "Portal Administration" ) ).append( " </font></td></tr>" )
              .append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=ADMINBUTTON>" ).append( translator.translate( "Portal Administration Button:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=ADMINBUTTON NAME=\"ADMINBUTTON\" WRAP=SOFT>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_ADMINBUTTON ) ) ) );
              
        toUser.append( "</TEXTAREA></TD>\n" )
              .append( "  </TR>\n" )
              .append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=ADMINHEAD>" ).append( translator.translate( "Portal Administration Header:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=ADMINHEAD NAME=\"ADMINHEAD\" WRAP=SOFT>" );
        
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_ADMINHEAD ) ) ) );
              
        toUser.append( "</TEXTAREA></TD>\n" )
              .append( "  </TR>\n" )
              
              .append( " <tr><td>&nbsp;</td></tr>" );
    }
    
    /**
     * Also writes the TEMPLATEHEAD field for slot T_HEAD_TEMPLATE. That is the slot the list, edit
     * and import pages read from the request's template for their header, so editing it changes
     * those pages for whoever is shown this template.
     */
    private void produceHtmlForTemplateMyInterests( StringBuffer toUser, Map lookups )
    {
        toUser.append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=MYINTERESTS>" ).append( translator.translate( "MyInterests Header:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=MYINTERESTS NAME=\"MYINTERESTS\" WRAP=SOFT>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_MYINTERESTS ) ) ) );
              
        toUser.append( "</TEXTAREA></TD>\n" )
              .append( "  </TR>\n" )
              .append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=TEMPLATEHEAD>" ).append( translator.translate( "Template Editor Header:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=TEMPLATEHEAD NAME=\"TEMPLATEHEAD\" WRAP=SOFT>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_HEAD_TEMPLATE ) ) ) );
              
        toUser.append( "</TEXTAREA></TD>\n" )
              .append( "  </TR>\n" );
    }
    
    /**
     * MESSAGEHEAD maps to T_HEAD_MESSAGES. MESSAGEFOOT is read by formToLookups but not rendered,
     * so it is saved as "".
     */
    private void produceHtmlForTemplateDiscussionBoard( StringBuffer toUser, Map lookups )
    {
        toUser.append( "  <TR bgcolor=#eeeeee CLASS=lightwash>\n" )
              .append( "   <TD><B><LABEL FOR=MESSAGEHEAD>" ).append( translator.translate( "Discussion Board Header:" ) ).append( "</LABEL></B></TD>\n" )
              .append( "   <TD><TEXTAREA COLS=50 ROWS=3 ID=MESSAGEHEAD NAME=\"MESSAGEHEAD\" WRAP=SOFT>" );
              
        toUser.append( escapeAmps( lookups.get( new Integer( Template.T_HEAD_MESSAGES ) ) ) );
              
        toUser.append( "</TEXTAREA></TD>\n" )
              .append( "  </TR>\n" );
    }
    
    /**
     * TEMPLATE is always written because save and importForm parse it. ISNEW is written only for
     * new templates, and every reader tests it for a non-blank value rather than for TRUE.
     */
    private void produceHtml_HiddenInputForEditTemplateForm( Template   template, 
                                                             boolean    isNew,
                                                             StringBuffer toUser )
    {
        toUser.append( "<INPUT TYPE=HIDDEN NAME=TEMPLATE VALUE=\"" ).append( template.getTemplateKey() ).append( "\">" );
    
        if( isNew )
        {
            toUser.append( "<INPUT TYPE=HIDDEN NAME=ISNEW VALUE=\"TRUE\">" );
        }
    }
    
    /**
     * Writes the permission selector, seeded from the template's stored permission value, and the
     * group selector, seeded with the keys currently linked to the template.
     */
    private void produceHtmlGroupComboBox( Template template, User me, StringBuffer toUser, Translator translator, long[] groups )
    {
        toUser   .append( "<tr><td><font size=+1 class=sectiontitle>" ).append( translator.translate( "Permissions" ) ).append( " </font></td></tr>" )
                 .append( "<tr bgcolor=\"#eeeeee\" class=\"lightwash\">\n" )
                 .append( "   <TD><B>" ).append( translator.translate( "Template Permissions" ) ).append( ":</B></TD>\n" )
                 .append( "   <TD>\n" );

        int privs = template.getObjectRec().getPermissions();
        PortalHtmlHelper.selectPerms( toUser, translator, "PERMS", privs );

        toUser   .append( "     </TD>\n" )
                 .append( "  </TR>\n" );
        toUser.append( "<tr bgcolor=\"#eeeeee\" class=\"lightwash\">\n" )
               .append( "<td><b><LABEL FOR=GROUP>" ).append( translator.translate( "Groups:" ) ).append( "</LABEL></b></td><td>" );
        
        // A null or empty key list is replaced by an empty array, so groupCombo always receives an
        // array even for a template with no links yet.
        if( groups == null || groups.length == 0){
            PortalHtmlHelper.groupCombo(me, toUser, translator, new long[]{}); //required for template create.
        }
        else {
            PortalHtmlHelper.groupCombo(me, toUser, translator, groups);
        }

        toUser.append( "</TD></TR>" );
    }
    
    /**
     * The Save button has no name, so save's IMPORT and RELOAD checks both miss it and a plain
     * save runs. Import and Reload are offered only for existing templates, which matches
     * importForm's refusal of new ones. Reset restores the values the page was rendered with.
     */
    private void produceHtmlSubmitButtons( Template   template, boolean    isNew, StringBuffer toUser )
    {
        toUser.append( " <INPUT TYPE=SUBMIT VALUE=\" " ).append( translator.translate( "Save" ) ).append( " \">\n" )
        .append( "  <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"" ).append( translator.translate( "Cancel" ) )
        .append( "\" ONCLICK=\"history.back();\">\n" );

        if( !isNew )
        {
            toUser.append( "  <INPUT TYPE=SUBMIT NAME=IMPORT VALUE=\"" ).append( translator.translate( "Import" ) ).append( " \">\n" )
                  .append( "  <INPUT TYPE=SUBMIT NAME=RELOAD VALUE=\"").append( translator.translate( "Reload" ) ).append( " \">\n" );
        }
        
        toUser.append( "<INPUT TYPE=RESET VALUE=\"" ).append( translator.translate( "Reset" ) ).append( "\">" );
    }
}
