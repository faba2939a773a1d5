package com.ca.portal.base.components;

import com.ca.portal.base.api.DynamicContent;
import com.ca.portal.base.api.DynamicContentUtility;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;

/**
 * Outlook Web Access component
 */
public class OutlookWebAccess implements DynamicContent
{

    private static final boolean DEBUG = false;


	//Name of this component
	private static final String compName = "Outlook Web Access";

	//An object containing access to static internal methods of the portal,
	// like persistent data storing.
	private DynamicContentUtility util = null;

	//The primary key of the Content for this component instance.
	private long componentKey = -1;

	//The last time this Component was notified of a change
	private long lastNotified = 999999999999L;
	/**
	 * These keys must match the INPUT NAME attributes of the form in getConfigurationScreen.
	 */
	private static final String OUTLOOKUSER = "OUTLOOKUSER";
	private static final String OUTLOOKPASS = "OUTLOOKPASS";

    private String outlookProtocol = "";
    private String outlookURL = "";

	/**
	 * This constructor resets the last notification time.
	 */
	public OutlookWebAccess()
	{
		// This runs after the field initializer, so every new instance starts with lastNotified at
		// -1.
		lastNotified = -1;
	}

	/**
	 * This method is called by the portal to generate HTML based on the user's stored data.
	 * @param  uc              the current user context
	 * @param params       the user's stored configuration values
     * @param postHandler  the url where any form data should be posted.
	 * @return               an HTML string containing any creative data to be inserted into the page.
	 */
	public String getComponentView(UserContext uc, Map params,
			String postHandler) throws Exception
	{

		String theHTML = " ";

		if (params != null)
		{
			String outlookUser = (String)params.get(OUTLOOKUSER);
			String outlookPass = (String)params.get(OUTLOOKPASS);

			// The values are placed in a user:password@ URL, so they are URL-encoded. The
			// one-argument encode uses the platform default charset and turns spaces into '+'. The
			// encoded text holds no quote or backslash, so it cannot end the JavaScript string it
			// is written into.
			outlookUser = outlookUser == null ? null : URLEncoder.encode(outlookUser);
    		outlookPass = outlookPass == null ? null : URLEncoder.encode(outlookPass);

        	// Reloaded on every view, so changes to owa.properties apply without a restart.
        	loadOWAProperties();

			// The literal string "null" counts as unset. escapeAttribute writes a missing value
			// back into the form as "null", so a resubmitted empty form lands here.
			if (outlookUser == null || outlookUser.equals("null") ||
				outlookUser.trim().equals("") || outlookPass == null ||
				outlookPass.equals("null") || outlookPass.trim().equals(""))
			{
				theHTML =  "<FONT SIZE=+1 CLASS=sectiontitle>Please configure this component first.</FONT><P>\n";
			}
			else
			{
				//Configure the component here
				theHTML = "<SCRIPT LANGUAGE=\"JavaScript\">\n" +
							"<!--\n" +
							"// DYNAMIC FOR EACH USER, READ FROM PORTAL\n" +
							"var username = \"" + outlookUser + "\";\n" +
							"var password = \"" + outlookPass + "\";\n" +
							"// Configured for the system\n" +
							"var protocol = \"" + outlookProtocol + "\";\n" +
							"var url = \"" + outlookURL + "\";\n" +
							"var owaURL = protocol + username + " + "\":\"" + " + password + \"@\" + url + username;\n" +
							"document.write( \"<IFRAME HEIGHT=\\\"750\\\" WIDTH=\\\"100%\\\" SRC=\\\"\"" +
								" + owaURL + \"\\\"></IFRAME>\");\n" +
							"function launchOWA()\n" +
							"{\n" +
							"        window.open( owaURL, \"msowa\", \"width=900," +
							"height=1000,resizable=yes\" );\n" +
							"}\n" +
							"//-->\n" +
							"</SCRIPT>\n";
				// The protocol loaded from owa.properties is echoed into the page as a hidden
				// field.
				theHTML += "<TABLE><TR><TD><INPUT TYPE=HIDDEN" +
							" NAME=\"OUTLOOKPROTOCOL\" VALUE=\"" + outlookProtocol + "\">\n" +
							"<INPUT TYPE=HIDDEN NAME=TEST VALUE=\"MYVAKUE\"></TD></TR></TABLE>\n";
				// The link sits inside a zero-size IFRAME, so it appears only in browsers that
				// render iframe fallback content.
				theHTML += "<IFRAME HEIGHT=0 WIDTH=0>\n";
				theHTML += "<A HREF=\"javascript:launchOWA();\">Launch Microsoft Outlook Web Access</A>\n";
				theHTML += "</IFRAME>\n";
			}

		}
		else
		{
			theHTML = "<FONT SIZE=+1 CLASS=sectiontitle>Please configure this component first.</FONT><P>\n";
		}

		return theHTML;
	}



 	/**
     * This method is called when a user wishes to configure this component.
     * @param  uc, the UserContext object representing the user's current state
     * @param params       the user's stored configuration values
     * @param formPostURL          A URL containing where PortalUser's POST form should point to.
     * @return  HTML representing the configuration form.
     * @throws  Exception
     */
	public String getConfigurationScreen( UserContext uc, Map params, String formPostURL ) throws Exception
	{
        // Builds the settings form and fills it with the user's stored values. params must not be
        // null, because size() is called on it.
        StringBuffer toUser = new StringBuffer();
        //We'll give the user back their data
        String outlookUser = "";
        String outlookPass = "";

        if ( params.size() > 0 )
        {
            //The user has data
            outlookUser = (String)params.get(OUTLOOKUSER);
            outlookPass = (String)params.get(OUTLOOKPASS);
        }

        toUser.append( "<FONT CLASS=title>Outlook Web Access Properties</FONT><P>\n" +
                       "<FORM ACTION=\"" + formPostURL + "\" NAME=OUTLOOKWEBACCESS METHOD=POST>\n" );

        // String.valueOf in escapeAttribute turns a missing value into the text "null".
        toUser.append( "<TABLE BGCOLOR=\"#dddddd\"><TR><TD><B>Outlook User Name: </B></TD><TD><INPUT TYPE=TEXT NAME=\"OUTLOOKUSER\" VALUE=\"" + escapeAttribute(outlookUser) + "\" SIZE=20 maxlength=32></TD>\n" +
                        "</TR><TR><TD><B>Outlook User Password: </B></TD><TD><INPUT TYPE=PASSWORD NAME=\"OUTLOOKPASS\" VALUE=\"" + escapeAttribute(outlookPass) + "\" SIZE=20 maxlength=32></TD></TR></TABLE>" );

        toUser.append( "<P><INPUT TYPE=SUBMIT NAME=COMMIT VALUE=\"Commit\">\n" +
                       "  <INPUT TYPE=SUBMIT NAME=CANCEL VALUE=\"Cancel\" ONCLICK='history.back();'>\n" +
                       "  <INPUT TYPE=RESET>\n" +
                       "  <INPUT TYPE=SUBMIT NAME=DELETE ONCLICK=\"return confirm(\'Are you sure you want to delete this information?\');\" VALUE=\"Delete\">\n" +
                       "</FORM>\n");

        return toUser.toString();
	}

	/**
	 * The configuration form will be re-submitted to this method.
	 * @param  uc          the current user context
	 * @param params       the submitted form values
	 * @return               the submitted values unchanged
	 */
	public Map validateConfiguration( UserContext uc, Map params )
	{
		return params;
    }

	/**
	 * Escapes the five characters that could end or alter a quoted HTML attribute value. A null
	 * value becomes "null".
	 */
	private static String escapeAttribute( String value )
	{
		String s = String.valueOf( value );
		StringBuffer out = new StringBuffer( s.length() );
		for ( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt( i );
			switch ( c )
			{
				case '&': out.append( "&amp;" ); break;
				case '<': out.append( "&lt;" ); break;
				case '>': out.append( "&gt;" ); break;
				case '"': out.append( "&quot;" ); break;
				case '\'': out.append( "&#39;" ); break;
				default: out.append( c );
			}
		}
		return out.toString();
	}

	/**
	 * @return  true since this component is configurable.
	 */
	public boolean isConfigurable()
	{
		return true;
	}

	/**
	 * This is an event notification.
	 * The Portal Server calls this method to inform this component that the data it uses has changed.
	 */
	public void notified()
	{
		lastNotified = System.currentTimeMillis();
    }

	/**
	 * This method is called by the portal when the component is created.
	 * @param compKey the primary key of this component's connection to the Creative.
	 */

    public void setComponentKey( long compKey )
	{
		componentKey = compKey;
	}

	/**
	 * This method allows this component to access utilities internal to the Portal.  This is optional.
	 * @param utility the container to access Portal internal-specific utilties.
	 */
    public void setDynamicContentUtility( DynamicContentUtility utility )
	{
	    //utility currently unused.
	}

    /**
     * Reads the protocol and url settings from owa.properties in the "portal.prop.dir" directory.
     * That directory must end with a separator, because none is added. If the file is missing or
     * unreadable, the error is logged and both settings fall back to "".
     */
    public void loadOWAProperties()
    {
        Properties owaProps = new Properties();
        FileInputStream inProps = null;
        try
        {
			inProps = new FileInputStream( System.getProperty( "portal.prop.dir" ) +
				"owa.properties" );
			owaProps.load( inProps );
        }
        catch ( FileNotFoundException e )
        {
            Log.log( e );
            // A null stream makes the finally block skip close(), since no stream was opened.
            inProps = null;
        }
        catch ( IOException e )
        {
            Log.log( e );
        }
        finally
        {
			if ( inProps != null )
			{
	            try
                {
					inProps.close();
                }
                catch ( IOException e )
                {
	                Log.log( e );
                }
                inProps = null;

			}

        }

        outlookProtocol = owaProps.getProperty( "protocol", "" );

        // The url is followed directly by the user name when the page builds owaURL, so it must
        // end with whatever separator comes before the user name.
        outlookURL = owaProps.getProperty( "url", "" );
    }


}
