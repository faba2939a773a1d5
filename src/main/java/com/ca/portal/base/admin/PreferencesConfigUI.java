/*
 * Admin page that lets an administrator set, per group, a list of attribute names kept as a
 * preferences configuration. process saves posted data when the second command is "save", then
 * always rebuilds the page. Saving parses the "pair" parameter: entries are separated by "|", each
 * is "groupkey,attr1,attr2". An entry with attributes is saved, and one without attributes deletes
 * that group's configuration. The page is built from every group plus a public entry under key -1,
 * stored as an array in the "items" request attribute, and forwarded to the JSP.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.dbadapter.PreferencesConfigDbAdapter;
import com.ca.portal.base.object.PreferencesConfig;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.uidata.PreferencesConfigUIData;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.Translator;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PreferencesConfigUI implements PortalModule
{
   /**
    * Request attribute that carries the PreferencesConfigUIData array to the JSP.
    */
   public static final String      ITEMS_ATTRIBUTE = "items";
   /**
    * Request parameter holding the "|"-separated group/attribute entries that savePage parses.
    */
   public static final String      GROUP_ATTRIBUTES_PAIR = "pair";
   private static final String     PREFS_CONFIG_JSP = "admin/prefsconfig.jsp";
   private static final boolean    DEBUG = false;
   /**
    * Implement this method if the module needs to be able to process requests and
    * if it's not an include. If it's an include, implement the include method instead.
    * @param req request from browser
    * @param res response to browser
    * @param session current session
    * @param context current portal or page servlet context
    * @exception PortalException if an error occurs
    */
   public void process( HttpServletRequest req, HttpServletResponse res,
                        PortalSession session, ServletContext context )
      throws PortalException
   {
      UserContext usercontext = session.getUserContext();

      // The commands array is read from the request attribute, and index 1 selects the action, so
      // it must have at least two entries.
      String[] commands = (String[]) req.getAttribute( "commands" );
      String param1 = commands[1];

      if( param1.equalsIgnoreCase( "save" ) )
      {
         // Save errors are only logged, so the page below is still built and shows what is stored.
         try
         {
            savePage( req, res, session, context );
         }
         catch ( Exception e )
         {
            Log.log(e);
         }
      }

      try
      {
         generateConfigPage( req, res, session, context );
      }
      catch ( Exception e )
      {
         Log.log(e);
      }
   }
   private void savePage( HttpServletRequest req, HttpServletResponse res,
                          PortalSession session, ServletContext context )
      throws IOException, PortalException
   {
      UserContext usercontext = session.getUserContext();
      Translator translator = session.getTranslator();
      StringBuffer feedbackMessage = new StringBuffer();
      feedbackMessage.append(translator.translate("Preferences configuration updated."));

      String groupUserPairList = Misc.getParameter( req, GROUP_ATTRIBUTES_PAIR );
      // Example: "5,email,phone|7," gives two entries. Group 5 is saved with the names email and
      // phone, and group 7's text after the comma is empty, so its configuration is deleted.
      StringTokenizer pairTokenizer = new StringTokenizer( groupUserPairList, "|" );
      while ( pairTokenizer.hasMoreElements() )
      {
         // An entry with no comma makes firstComma -1, so substring throws. process then logs it,
         // and later entries and the feedback message are skipped.
         String onePair = pairTokenizer.nextToken();
         //  for each pair: get "groupobjectkey,attribute1,attribute2,..."
         int firstComma = onePair.indexOf(",");
         //  get group object key
         String groupobjectkey = onePair.substring( 0, firstComma );
         // A non-numeric key throws NumberFormatException, which ends the whole save in the same
         // way.
         long groupkey = Long.parseLong(groupobjectkey);
         //  get delimited attribute names
         String delimitedAttributes = onePair.substring( firstComma + 1 ); //attribute1,attribute2
         //  Save
         if ( delimitedAttributes != null && ( ! delimitedAttributes.trim().equalsIgnoreCase("") ) )
         {
            // The configuration is built only from the posted names, not from what was stored
            // before.
            PreferencesConfig config = new PreferencesConfig( groupkey );
            StringTokenizer st = new StringTokenizer( delimitedAttributes, "," );
            while ( st.hasMoreTokens() )
               config.addName( st.nextToken().trim() );
            // Save errors are not caught here, unlike delete, so one failure stops the remaining
            // entries.
            PreferencesConfigDbAdapter.save( config );
         }
         else
         {
            //-- delete from db
            try
            {
               // Delete errors are caught per entry, so the loop continues with the next one.
               PreferencesConfigDbAdapter.delete( groupkey );
            }
            catch ( Exception e )
            {
               Log.log(e);
            }
         }
      }
      // The confirmation is set only after every entry is processed without an exception escaping.
      usercontext.setMsg( feedbackMessage.toString() );
   }
   private void generateConfigPage( HttpServletRequest req, HttpServletResponse res,
                                    PortalSession session, ServletContext context )
      throws IOException
   {
      UserContext usercontext = session.getUserContext();
      Translator translator = session.getTranslator();

      // see if there are any messages
      String message = GlobalData.buildMessages(session);
      if (message != null)
         req.setAttribute("MESSAGE", message);

      GroupListData groupsdata = Groups.getGroupList();
      int length = groupsdata.size();
      // The array has one extra slot, after all the groups, for the public entry.
      PreferencesConfigUIData[] data = new PreferencesConfigUIData[length+1];

      int i=0;
      // i is declared outside the loop, so afterwards it equals length, the index of that extra
      // slot.
      for ( i=0; i < length; i++ )
      {
         long groupobjectkey = groupsdata.getObjectkey(i);
         String groupname = groupsdata.getObjectname(i);
         String attributes = null;
         // If loading fails, the group still gets a row, with null attributes.
         try
         {
            PreferencesConfig config = PreferencesConfigDbAdapter.load( groupobjectkey );
            attributes = config.getNamesAsDemilitedString();
         }
         catch ( Exception e )
         {
            Log.log(e);
         }
         data[i] = new PreferencesConfigUIData( groupobjectkey, groupname, attributes );
      }

      try
      {
         // Key -1 holds the public configuration, shown under the translated label "(Public)". If
         // this load fails, the last slot stays unset.
         PreferencesConfig config = PreferencesConfigDbAdapter.load( -1L );
         String attributes = config.getNamesAsDemilitedString();
         data[i] = new PreferencesConfigUIData( -1, translator.translate("(Public)"), attributes );
      }
      catch ( Exception e )
      {
         Log.log(e);
      }

      if ( data != null )
         req.setAttribute( ITEMS_ATTRIBUTE, data );

      String url = new StringBuffer().append( PathUtility.getJSPRootPath())
                      .append(PREFS_CONFIG_JSP)
                      .toString();

      // Forwards to the JSP at the JSP root path plus admin/prefsconfig.jsp.
      ServletRequestUtility.forwardURL( url, context, req, res );
   }
}
