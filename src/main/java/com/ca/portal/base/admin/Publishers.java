/*
 * Admin module that renders a form for creating, editing and deleting publishers and handles its
 * Save and Delete posts. process stores the request, response, user context, output buffer and
 * translator in fields, then picks server-side or client-side mode from commands[0]. It runs
 * savePage when commands[1] is "save" and always calls setPage. A publisher whose extension is
 * "ssss" is treated as server-side, and any other as client-side. savePage writes to the database
 * and to the shared GlobalData.publishers list, and sets pubKey so that setPage preselects the
 * saved entry.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.dbadapter.PublisherDbAdapter;
import com.ca.portal.base.object.Publisher;
import com.ca.portal.base.record.PublisherRec;
import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.i18n.Translator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Publishers implements PortalModule
{
   /**
    * These fields are filled by process on each call and read by savePage and setPage during that
    * call.
    */
   private Translator translator;
   private HttpServletRequest req;
   private HttpServletResponse res;
   private StringBuffer page;
   private UserContext uc;
   /**
    * -1 means no selection, which shows NEW. savePage sets it to the saved key, and delete resets
    * it to -1.
    */
   private long pubKey;
   private boolean isServerSide;
   public void process( HttpServletRequest request, HttpServletResponse response,
                        PortalSession session, ServletContext context )
      throws PortalException
   {
      this.req = request;
      this.res = response;

      uc = session.getUserContext();
      // HTML is appended to the StringBuffer found in the "buffer" request attribute, not written
      // to the response.
      page = (StringBuffer)request.getAttribute( "buffer" );
      translator = session.getTranslator();

      String[] commands = (String[])req.getAttribute("commands");
      String params = commands[0];

      isServerSide = false;

      // Server-side mode needs a whole space-separated word equal to "ServerSide", ignoring case,
      // so a word such as "ServerSideX" does not match.
      StringTokenizer work = new StringTokenizer( params, " ", false );
      while ( work.hasMoreTokens() )
         if ( work.nextToken().equalsIgnoreCase( "ServerSide" ) )
         {
            isServerSide = true;
            break;
         }

      // Reset before savePage, so a plain visit with no save preselects NEW.
      pubKey = -1;

      String param1 = commands[1];

      if( param1.equalsIgnoreCase("save") )
         savePage();

      setPage();
   }
   public void setPage() throws PortalException
   {
      page.append("<FONT CLASS=title>");
      if (isServerSide)
         page.append(translator.translate("Server-side"));
      else
         page.append(translator.translate("Client-side"));
      page.append(" ")
         .append(translator.translate("Publishers"))
         .append("</FONT>");
      // The form posts to Admin/serverpublishers or Admin/clientpublishers depending on mode, and
      // both get "/Save" appended next.
      if ( isServerSide )
         page.append( new StringBuffer().append( "<FORM NAME=PUBLISH ACTION=\"" ).append(PathUtility.getServletRootPath())
            .append("Admin/serverpublishers").toString() );
      else
      {
         page.append( new StringBuffer().append( "<FORM NAME=PUBLISH ACTION=\"" ).append(PathUtility.getServletRootPath())
            .append("Admin/clientpublishers").toString() );
      }
      // The option with value "-1" is the NEW entry, which savePage takes as a request to create a
      // publisher.
      page.append("/Save\" METHOD=POST>")
          .append( PortalHtmlHelper.putFormHiddenCharset(translator.getLocale()) )
          .append("<TABLE BORDER=0 cellspacing=0 cellpadding=4><TR><TD><B><LABEL FOR=PUBLISHERS>\n")
          .append(translator.translate("Publisher:"))
          .append("</LABEL></B></TD><TD>")
          .append("<SELECT ID=PUBLISHERS NAME=PUBLISHERS OnChange='updatePub();'\">\n")
          .append("<OPTION VALUE=\"-1\">")
          .append("-- ")
          .append(translator.translate("NEW"))
          .append(" --")
          .append("</OPTION>\n");

      PublisherRec pubRec;
      Publisher publisher;

      PublisherRec selPubRec = null;
      Publisher selPub = null;
      // getPublishers returns every publisher; the extension test below keeps only those matching
      // the mode.
      LinkedList pubList = (LinkedList) PublisherDbAdapter.getPublishers();

      Iterator i = pubList.iterator();

      while (i.hasNext())
      {
         publisher = (Publisher) i.next();
         pubRec = publisher.getPublisherRec();

         if ( ( isServerSide && pubRec.getExtension().equals( "ssss" ) ) ||
              ( !isServerSide && ( ! pubRec.getExtension().equals("ssss") ) ) )
         {
            String publishername = publisher.getObjectName();
            // The option value is "key,name,extension,contentType", for example
            // "12,Report,rpt,text/plain". updatePub splits it on commas, and savePage reads only
            // the text before the first comma as the key.
            page.append( Relations.selectOption( new StringBuffer().append( pubRec.getObjectKey() ).append( "," )
                                                                   .append( publishername ).append( "," )
                                                                   .append( pubRec.getExtension() ).append( "," )
                                                                   .append( pubRec.getContentType() ).toString(),
                                                    publishername, pubKey == pubRec.getObjectKey() ) );
         }
         // Keeps the selected publisher so the fields below can be prefilled with its values.
         if (pubKey == pubRec.getObjectKey())
         {
            selPubRec = pubRec;
            selPub = publisher;
         }
      }
      page.append("</SELECT></TD></TR>\n")
          .append("<TR>\n<TD NOWRAP><B><LABEL FOR=PUBNAME>")
          .append(translator.translate("Name:"))
          .append("</LABEL></B></TD>\n<TD>\n")
          .append("<INPUT TYPE=TEXT ID=PUBNAME NAME=PUBNAME VALUE=\"")
          .append( (selPubRec != null)?escapeAttribute(selPub.getObjectName()):"")
          .append("\" SIZE=20 MAXLENGTH=40>\n")
          .append("</TD>\n</TR>");

      // Client mode edits extension and content type. Server mode fixes PUBFE to "ssss" in a
      // hidden field and reuses PUBCT for the servlet name.
      if (!isServerSide)
      {
         page.append("<TR>\n<TD NOWRAP><B><LABEL FOR=PUBFE>")
             .append(translator.translate("File Extension:"))
             .append("</LABEL></B></TD>\n<TD>")
             .append("<INPUT TYPE=TEXT ID=PUBFE NAME=PUBFE VALUE=\"")
             .append( (selPubRec != null)?escapeAttribute(selPub.getPublisherRec().getExtension()):"")
             .append("\" SIZE=8 MAXLENGTH=6>\n</TD>\n</TR>")
             .append("<TR><TD NOWRAP><B><LABEL FOR=PUBCT>")
             .append(translator.translate("Content Type:"))
             .append("</LABEL></B></TD><TD>")
             .append("<INPUT TYPE=TEXT ID=PUBCT NAME=PUBCT VALUE=\"")
             .append( (selPubRec != null)?escapeAttribute(selPub.getPublisherRec().getContentType()):"")
             .append("\" SIZE=24 MAXLENGTH=60>\n</TD>\n</TR>");
      }
      else
      {
         page.append("<TR>\n<TD NOWRAP><B><LABEL FOR=PUBCT>")
             .append(translator.translate("Servlet Name:"))
             .append("</LABEL></B></TD>\n<TD>")
             .append("<INPUT TYPE=HIDDEN NAME=PUBFE VALUE=\"ssss\">")
             .append("<INPUT TYPE=TEXT ID=PUBCT NAME=PUBCT VALUE=\"")
             .append( (selPubRec != null)?escapeAttribute(selPub.getPublisherRec().getContentType()):"")
             .append("\" SIZE=20 MAXLENGTH=60>\n</TD>\n</TR>");
      }

      // These are the field defaults when NEW is chosen; in server mode PUBFE keeps "ssss".
      String jsPubExt = "var pExt=''";

      if (isServerSide)
         jsPubExt = "var pExt='ssss'";

      // updatePub cuts at the first three commas, so the content type gets all the remaining text.
      page.append("<TR><TD COLSPAN=3>")
          .append("<INPUT TYPE=SUBMIT NAME=SAVE VALUE=\"")
          .append(translator.translate("Save"))
          .append("\">\n")
          .append("<INPUT TYPE=SUBMIT NAME=DELETE VALUE=\"")
          .append(translator.translate("Delete"))
          .append("\">\n")
          .append("  <INPUT TYPE=BUTTON NAME=CANCEL VALUE=\"")
          .append(translator.translate("Cancel"))
          .append("\" ONCLICK=\"history.back();\">\n")
          .append("</TD></TR></TABLE></FORM>\n")
          .append("<SCRIPT LANGUAGE=\"JavaScript\">\n")
          .append("  function updatePub() {\n")
          .append("    list = document.PUBLISH.PUBLISHERS;\n")
          .append("    props = list.options[list.selectedIndex].value;\n")
          .append("    var sKey ='';\n")
          .append("    var pName ='';\n")
          .append("    ")
          .append(jsPubExt)
          .append(";\n")
          .append("    var pContentType='';\n")
          .append("    if ( props != '-1' ) {\n")
          .append("      idx1 = props.indexOf(',');\n")
          .append("      sKey = props.substring(0,idx1);\n")
          .append("      idx2 = props.indexOf(',',idx1+1);\n")
          .append("      pName = props.substring(idx1+1,idx2);\n")
          .append("      idx3 = props.indexOf(',',idx2+1);\n")
          .append("      pExt = props.substring(idx2+1,idx3);\n")
          .append("      pContentType = props.substring(idx3+1,props.length);\n")
          .append("    }\n")
          .append("    document.PUBLISH.PUBNAME.value = pName;\n")
          .append("    document.PUBLISH.PUBFE.value = pExt;\n")
          .append("    document.PUBLISH.PUBCT.value = pContentType;\n")
          .append("  }\n")
          .append("</SCRIPT>\n");
   }
   // encodes text for use inside a double-quoted HTML attribute
   private static String escapeAttribute( String value )
   {
      if (value == null)
         return "";
      // Example: a"b&c becomes a&quot;b&amp;c; a null value gives an empty string.
      StringBuffer sb = new StringBuffer(value.length());
      for (int n = 0; n < value.length(); n++)
      {
         char c = value.charAt(n);
         switch (c)
         {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }
   // returns default value if retval from getParam is null or 0 length
   private static String getParameter( HttpServletRequest request, String name, String defaultValue )
   {
      String retValue = Misc.getParameter(request, name);

      if ((retValue == null) || (retValue.trim().length() == 0))
         return defaultValue;
      else
         return retValue;
   }
   /**
    * Save is checked before Delete, and each branch returns once it is done. A PortalException
    * from either branch becomes a translated error message for the user.
    */
   private void savePage()
   {
      try
      {
         String paramValue;

         // In standard HTML form posts only the clicked submit button's name is sent, which tells
         // Save apart from Delete.
         if ( Misc.getParameter( req, "SAVE" ) != null )
         {
            Publisher publisher;

            paramValue = Misc.getParameter( req, "PUBLISHERS" );

            // "-1" means NEW, so an empty publisher comes from getNew; otherwise the key is parsed
            // from the option value.
            if ( paramValue.equals( "-1" ) )
            {
               paramValue = Misc.getParameter( req, "PUBNAME" );

               // A blank name stops here with a message, before any database change.
               if ( paramValue == null || paramValue.trim().length() == 0)
               {
                  uc.setMsg(translator.translate("Publisher name not specified."));
                  return;
               }

               publisher = PublisherDbAdapter.getNew();
            }
            else
            {
               pubKey = Long.parseLong( paramValue.substring( 0, paramValue.indexOf( "," ) ) );
               paramValue = Misc.getParameter( req, "PUBNAME" );

               if ( paramValue == null || paramValue.trim().length() == 0 )
               {
                  uc.setMsg( translator.translate( "Publisher name not specified." ) );
                  return;
               }
               publisher = PublisherDbAdapter.get( pubKey );
            }

            publisher.setObjectName( paramValue );
            paramValue = Misc.getParameter( req, "PUBFE" );
            // Missing fields are stored as empty strings, not null.
            publisher.getPublisherRec().setExtension( paramValue == null ? "" : paramValue );

            paramValue = Misc.getParameter( req, "PUBCT" );
            publisher.getPublisherRec().setContentType( paramValue == null ? "" : paramValue );

            PublisherDbAdapter.set( publisher );
            // The key is read after set, so the redrawn page selects this publisher.
            pubKey = publisher.getObjectKey();

            // check if this is an existing entry that should be updated in
            // global list or a new entry that should be added.
            boolean found = false;
            // Keeps the shared list in step with the database: a publisher with the same key is
            // updated in place, otherwise it is appended as new.
            Iterator i = GlobalData.publishers.iterator();
            Publisher lookup;

            while (i.hasNext())
            {
               lookup = (Publisher) i.next();
               if (lookup.getObjectKey() == publisher.getObjectKey())
               {
                  found = true;
                  lookup.setObjectName( publisher.getObjectName() );
                  lookup.getPublisherRec().setContentType( publisher.getPublisherRec().getContentType() );
                  lookup.getPublisherRec().setExtension( publisher.getPublisherRec().getExtension() );

                  break;
               }
            }
            if (!found) // this is a new object
               GlobalData.publishers.add( publisher );

            uc.setMsg(translator.translate("Publisher information saved."));

            return;
         }

         if(Misc.getParameter(req, "DELETE") != null)
         {
            // grab primary key from dropdown list
            paramValue = Misc.getParameter(req, "PUBLISHERS");

            // With NEW selected there is nothing to delete, so the call returns without a message.
            if (paramValue.equals("-1"))
               return;

            long delPubKey = Long.parseLong(paramValue.substring(0, paramValue.indexOf(",")) );

            PublisherDbAdapter.delete(delPubKey);

            //  remove from GlobalData
            Iterator i = GlobalData.publishers.iterator();

            while (i.hasNext())
            {
               Publisher lookup = (Publisher) i.next();
               if (lookup.getObjectKey() == delPubKey)
               {
                  // The loop breaks right after removing, so the iterator is not advanced after
                  // the list has changed.
                  GlobalData.publishers.remove( lookup );
                  break;
               }
            }

            // Resets the selection so the redrawn page shows NEW.
            pubKey = -1;
            uc.setMsg(translator.translate("Publisher deleted."));

            return;
         }
      }
      catch ( PortalException e )
      {
         Log.log( e );
         uc.setMsg( translator.translate( "Error: {0}", new String[] {e.getMessage()} ) );
      }
   }
}
