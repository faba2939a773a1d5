/*
 * Holds per-applet client state: the session id and registry settings read from applet parameters,
 * an RMI stub for the AcsRpcServer looked up in the constructor, lazily built icons and a cache
 * from long keys to objects. init builds a new instance, stores it in a static field that
 * getSession returns, and sets the BasePane's application name and icon; each call to init
 * replaces the earlier instance. The static helpers show dialogs, and insertNewlines wraps every
 * dialog text here and in LogModule.
 */
package com.ca.portal.base.client;

import com.ca.portal.base.object.MutableObject;
import com.ca.portal.base.object.User;
import com.ca.portal.base.rpcserver.RpcServer;
import com.ca.portal.resources.base.BasePane;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Naming;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class Session
{

    /**
     * Null until init runs; getSession returns whatever init stored last.
     */
    private static Session session = null;

    private BasePane basePane = null;
    private RpcServer rpcServer = null;
    private String sessionId;
    private String registryPort;
    private int debugLevel = 0;
    /**
     * Keys are boxed as Long, so equal long values share one entry.
     */
    private Map objectCache = new HashMap();
    private Icon channelIcon = null;	
    private Icon eurekaIcon = null;	
    private User endUser = null;	

    boolean autoValidateLibrary = false;
    boolean autoValidateChannel = false;
    boolean autoValidateMessenger = false;

    private Session(BasePane _basePane)
    {
        basePane  = _basePane;
        sessionId = basePane.getParameter("sessionId");
        registryPort = basePane.getParameter("registryPort");

	// new Boolean(String) is true only for "true" in any case; a missing parameter or any other
	// text gives false.
	autoValidateLibrary = new Boolean(basePane.getParameter("autoValidateLibrary")).booleanValue();
	autoValidateChannel = new Boolean(basePane.getParameter("autoValidateChannel")).booleanValue();
	autoValidateMessenger = new Boolean(basePane.getParameter("autoValidateMessenger")).booleanValue();

        // A missing debugLevel leaves 0; unparsable text prints the trace and resets it to 0.
        String debugLevelStr = basePane.getParameter("debugLevel");
        if (debugLevelStr != null) {
            try {
                debugLevel = Integer.parseInt(debugLevelStr); 
            } catch (NumberFormatException e) {
                e.printStackTrace(); 
                debugLevel = 0;
            }
        }      

        try {
            // The registry host defaults to the document base host; a non-blank registryHost
            // parameter overrides it.
            String host = BasePane.rootBaseContainer.getDocumentBase().getHost();
            String hostFromparam = basePane.getParameter("registryHost");
            if (hostFromparam != null && hostFromparam.trim().length() > 0) {
                host = hostFromparam;
            }
            // Example: host h and registryPort 1099 give "//h:1099/AcsRpcServer".
            String url    = "//" + host + ':' +  registryPort + "/AcsRpcServer";        
            rpcServer = (RpcServer) Naming.lookup(url) ;
        } catch (Exception e) {
            e.printStackTrace(); 
        }
    }

    public static Session init(BasePane _basePane)
    {
        session = new Session(_basePane);
        session.getBasePane().setApplicationName(BasePane.getTranslator().translate("Portal Administrator"));
        session.getBasePane().setApplicationIcon(session.getPortalIcon());
        return session;
    }

    public static Session getSession()
    {
        return session;
    }

    /**
     * record.validate returns null when the record is valid; otherwise its message is shown and
     * false is returned.
     */
    public static boolean validate(Component comp, MutableObject record)
    {
	String validationMsg = record.validate();
	if (validationMsg != null) {
            JOptionPane.showMessageDialog(comp,
					  insertNewlines(validationMsg),
					  BasePane.getTranslator().translate("Validation Warning ..."),
					  JOptionPane.INFORMATION_MESSAGE);
	    return false;
	}

	return true;
    }

    /**
       Wrap a message: once a line is past 30 characters, the next
       run of whitespace is replaced by a line break.
       A new string is returned.
    **/
    public static String insertNewlines(String text)
    {
	StringBuffer sb = new StringBuffer();
	int len = text.length();
	int col = 0;

	// The result always starts with one newline and ends with two; col counts characters since the
	// last line break.
	sb.append('\n');
	for (int i = 0; i < len; i++) {
	    char ch = text.charAt(i);

	    if (ch == '\n') {
		sb.append(ch);
		col = 0;
		continue;
	    }
	    // Whitespace at column 30 or less is copied as is. Past that, the whole whitespace run is
	    // skipped, eight spaces are added, and the next non-white character starts a new line at
	    // column 1. Example: 31 letters, then " x" becomes the letters, eight spaces, a newline
	    // and "x". Whitespace at the very end yields only the spaces.
	    if (Character.isWhitespace(ch) && col > 30) {
		for (i++; i < len; i++) {
		    ch = text.charAt(i);
		    if (!Character.isWhitespace(ch))
			break;
		}
		sb.append("        ");
		if (i < len) {
		    sb.append('\n');
		    sb.append(ch);
		    col = 1;
		}
		continue;
	    }
	    sb.append(ch);
	    col++;
	}
	sb.append("\n\n");
	return sb.toString();
    }

    public int getDebugLevel() {
        return debugLevel;
    }

    public BasePane getBasePane()
    {
        return basePane;
    }

    public RpcServer getRpcServer()
    {
        return rpcServer;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public Icon getChannelIcon()
    {
        // Built once from the code base host and port and the PROTOCOL parameter; a malformed URL
        // only prints the trace.
        if (channelIcon == null) {
            URL base = BasePane.rootBaseContainer.getCodeBase();
            String protocol = "http";         
            if (basePane.getParameter("PROTOCOL") != null) {
                protocol = basePane.getParameter("PROTOCOL");          
            }
            String urlStr = protocol + "://" + base.getHost() +
                ':' + base.getPort() + "/servlet/media/images/base/chicon.gif";
            URL url = null;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            channelIcon = new ImageIcon(url);
        }
        return channelIcon;
    }

    public Icon getPortalIcon()
    {
        // Same scheme as getChannelIcon but for the common image; init uses it as the application
        // icon.
        if (eurekaIcon == null) {
            URL base = BasePane.rootBaseContainer.getCodeBase();
            String protocol = "http";         
            if (basePane.getParameter("PROTOCOL") != null) {
                protocol = basePane.getParameter("PROTOCOL");          
            }
            String urlStr = protocol + "://" + base.getHost() +
                ':' + base.getPort() + "/servlet/media/images/common/ca.gif";
            URL url = null;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            eurekaIcon = new ImageIcon(url);
        }
        return eurekaIcon;
    }

    public void showError( String message, Exception e)
    {	
        // A null message falls back to the generic communication-failure text; the exception
        // message, if any, goes on the last line.
        if (message == null) message = BasePane.getTranslator().translate("Server communication failure.");

        JOptionPane.showMessageDialog(basePane,
                                      insertNewlines(basePane.getApplicationName()
                                                     + '\n'
                                                     + message
                                                     + (e != null ? "\n" + e.getMessage() : "")),
                                      basePane.getApplicationName() + " " + BasePane.getTranslator().translate("Error ..."),
                                      JOptionPane.ERROR_MESSAGE);
    }

    public void showInternalError(int errorNum, Exception e)
    {
        String errorStr = BasePane.getTranslator().translate("Internal error {0}.", new String[] {String.valueOf(errorNum)});

        // The dialog shows the application name and the exception's message, so e must not be
        // null.
        JOptionPane.showMessageDialog(basePane,
                                      insertNewlines(basePane.getApplicationName() + '\n' + e.getMessage()),
                                      BasePane.getTranslator().translate("{0} internal error", new String[] {basePane.getApplicationName()}),
                                      JOptionPane.ERROR_MESSAGE);
    }

    /**
     * A later call with the same key replaces the stored value.
     */
    public void updateCache(long key, Object val) {
        objectCache.put(new Long(key), val);
    }

    public Object lookup(long key) { 
        // Returns null for a key never stored.
        return objectCache.get(new Long(key));
    }

}
