package com.ca.portal.resources.util;

import com.ca.portal.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The ActivateWrapper class converts an HTML document containing applets
 * into one where JavaScript picks the proper Java Plug-in tag for the browser.
 * By passing in the entire HTML document a new HTML
 * document will be produced that will be evaluated properly on either
 * a Microsoft Internet Explorer browser or a Netscape Navigator browser.
 */
public class ActivateWrapper {
    /**
     * Line separator appended after every line read in main and after every generated line.
     */
    private static final String eol = "\n";
    private StringBuffer output;
    private String strDoc;
    private int beginOffset;
    private HashMap params;
    private String appAlign;
    private String appAlt;
    private String appArchive;
    private String appCode;
    private String appCodebase;
    private String appHeight;
    private String appHspace;
    private String appName;
    private String appObject;
    private String appTitle;
    private String appVspace;
    private String appWidth;
    /**
     * These three settings are static, so a setter called on one instance changes the output of
     * every instance.
     */
    private static String pluginPage = "http://java.sun.com/products/plugin/1.2/plugin-install.html";
    private static String pluginClassId = "clsid:8AD9C840-044E-11D1-B3E9-00805F499D93";
    private static String pluginHtmlCodebase = "http://java.sun.com/products/plugin/1.2/jinstall-12-win32.cab#Version=1,2,0,0";

    /**
     * The utility takes the name of an HTML document as the first
     * command line parameter. The contents
     * of that document are then parsed and an output document
     * will be sent to System.out. This class can be also be
     * called using the <Code>convert</Code> method.
     *
     * @param argv arguments; the first one names the HTML file to process.
     */
    public static void main(String[] argv) {
        StringBuffer doc = new StringBuffer();
        InputStream is = null;
        try {
            is = new FileInputStream(argv[0]);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));

            // readLine drops line terminators, so eol is added back to keep the document's line
            // structure.
            while (r.ready()) {
                doc.append(r.readLine()).append(eol);
            }
        } catch (Exception e) {
            Log.log(e);

            return;
        }

        ActivateWrapper wrapper = new ActivateWrapper(doc.toString());

        System.out.print(wrapper.convert());
    }
    
    /**
     * Set the pluginpage attribute.
     * @param pp the new pluginpage value.
     */
    public void setPluginPage(String pp) {
    	pluginPage = pp;
    }
    
    /**
     * Get the pluginpage attribute.
     * @return the current pluginpage value.
     */
    public String getPluginPage() {
    	return pluginPage;
    }

    /**
     * Set the classid attribute.
     * @param pc the new classid value.
     */
    public void setPluginClassId(String pc) {
    	pluginClassId = pc;
    }
    
    /**
     * Get the classid attribute.
     * @return the current classid value.
     */
    public String getPluginClassId() {
    	return pluginClassId;
    }
    
    /**
     * Set the HTML codebase attribute.
     * @param phc the new codebase value.
     */
    public void setPluginHtmlCodebase(String phc) {
    	pluginHtmlCodebase = phc;
    }
    
    /**
     * Get the codebase attribute.
     * @return the current codebase value.
     */
    public String getPluginHtmlCodebase() {
    	return pluginHtmlCodebase;
    }    
    
    /**
     * This is an instance constructor.
     * @param doc String representing the HTML document to be converted.
     */
    public ActivateWrapper(String doc) {
        strDoc = new String(doc);
    }

    /**
     * This method does the work.
     * @return the string representation of the parsed HTML document.
     */
    public String convert() {
        output = new StringBuffer("");
        output.append(this.parseHtmlHeader());
        output.append(this.inBetween());

        // Each pass handles one applet. parseAppHeader moves beginOffset past the opening tag,
        // parseParams moves it past the closing tag, and inBetween copies the text up to the next
        // applet.
        while (parseAppHeader()) {
            output.append(outCvt());
            output.append(this.inBetween());
        }

        // Copies everything after the last converted applet unchanged.
        output.append(strDoc.substring(beginOffset));

        return output.toString();
    }

    /**
     * Retrieves the information inbetween APPLET statements.
     *
     * @return String with inbetween information.
     */
    private String inBetween() {
        StringBuffer retString = new StringBuffer("");
        // indexOf works on the substring, so beginOffset is added back. When no "<APPLET" follows,
        // the result is beginOffset - 1, which fails the test below, so nothing is appended.
        int nextApplet = beginOffset + strDoc.substring(beginOffset).indexOf("<APPLET");

        // Also appends nothing when the applet starts exactly at beginOffset. Only the upper-case
        // "<APPLET" is matched.
        if (nextApplet > beginOffset) {
            retString.append(strDoc.substring(beginOffset, nextApplet));
        }

        return retString.toString();
    }

    /**
     * Parses the header of an html file.
     *
     * @return the document up to the header with the browser detection script inserted.
     */
    private String parseHtmlHeader() {
        int headPtr = -1;
        boolean writeHeader = false;
        StringBuffer retString = new StringBuffer("");

        // see if we have a head statement
        if (((headPtr = strDoc.indexOf("</HEAD>")) >= 0) || ((headPtr = strDoc.indexOf("</head>")) >= 0) || ((headPtr = strDoc.indexOf("</Head>")) >= 0)) {
        }

        // see if we have a body statement
        if ((headPtr == -1) && (((headPtr = strDoc.indexOf("<BODY>")) >= 0) || ((headPtr = strDoc.indexOf("<body>")) >= 0) || ((headPtr = strDoc.indexOf("<Body>")) >= 0))) {
        }

        // if we have a head section in the html document do this

        if (headPtr >= 0) {
            // The script goes in one character before the tag. For a tag at 100, characters 0..98
            // are copied, then the script, then 99..107, and beginOffset becomes 108. With no head
            // or body tag this returns "" and beginOffset stays 0.
            retString.append(strDoc.substring(0, headPtr - 1));
            retString.append(beginJavaScript());
            retString.append(strDoc.substring(headPtr - 1, (headPtr + 8)));
            beginOffset = headPtr + 8;
        }

        return retString.toString();
    }

    /**
     * Begin the JavaScript statements needed to surround the APPLETs.
     * @return String representing the JavaScript.
     */
    private String beginJavaScript() {
        // Defines _ie and _ns, which every script written by outCvt tests, so it must come before
        // the first applet.
        StringBuffer retString = new StringBuffer(eol);
        retString.append("<SCRIPT LANGUAGE=\"JavaScript\">");
        retString.append(eol);
        retString.append("<!-- ");
        retString.append(eol);
        retString.append("	var _info = navigator.userAgent;");
        retString.append("	var _ns = false; ");
        retString.append(eol);
        retString.append("	var _ie = (_info.indexOf(\"MSIE\") > 0 && ");
        retString.append("_info.indexOf(\"Win\") > 0 ");
        retString.append("&& _info.indexOf(\"Windows 3.1\") < 0);");
        retString.append(eol);
        retString.append("//-->");
        retString.append(eol);
        retString.append("</SCRIPT>");
        retString.append(eol);
        // Internet Explorer ignores the contents of COMMENT, so only other browsers run this block
        // and set _ns.
        retString.append("<COMMENT>");
        retString.append(eol);
        retString.append(" <SCRIPT LANGUAGE=\"JavaScript1.1\">");
        retString.append(eol);
        retString.append("	<!--");
        retString.append(eol);
        retString.append("	 var _ns = (navigator.appName.indexOf(\"Netscape\") ");
        retString.append(">= 0 && ((_info.indexOf(\"Win\") > 0	&& ");
        retString.append("_info.indexOf(\"Win16\") < 0 ");
        retString.append(" && java.lang.System.getProperty(\"os.version\").");
        retString.append("indexOf(\"3.5\") < 0) || (_info.indexOf(\"Sun\") > ");
        retString.append("0) || (_info.indexOf(\"Linux\") > 0)));");
        retString.append(eol);
        retString.append("	 //-->");
        retString.append(eol);
        retString.append(" </SCRIPT>");
        retString.append(eol);
        retString.append("</COMMENT>");
        retString.append(eol);

        return retString.toString();
    }

    /**
     * Parses the attributes of the next APPLET statement in an html file.
     *
     * @return true if an APPLET statement with attributes was found.
     */
    private boolean parseAppHeader() {
        // Adding 8 skips "<APPLET" and the character after it. A miss gives -1 + 8 = 7, which the
        // check below turns into false.
        int nextApplet = strDoc.substring(beginOffset).indexOf("<APPLET") + 8;

        if (nextApplet < 8) {
            return false;
        }

        beginOffset += nextApplet;

        // The tag ends at the first '>' after the name, and endingOffset includes that '>'.
        int endingOffset = beginOffset + (strDoc.substring(beginOffset).indexOf(">") + 1);
        String work = strDoc.substring(beginOffset, endingOffset);
        // Attributes are split on whitespace, so each token must be name=value with no spaces
        // in the value.
        StringTokenizer parser = new StringTokenizer(work, " \t\r\n");
        StringTokenizer onePair;
        boolean nextIsName = true;
        String name = "";
        String oneToken;

        beginOffset = endingOffset;

        boolean found = false;

        // Each applet starts with no attributes, so one missing here is left out of its output.
        appAlign = appAlt = appArchive = appCode = appCodebase = appHeight = null;
        appHspace = appName = appObject = appTitle = appVspace = appWidth = null;

        while (parser.hasMoreTokens()) {
            found = true;
            oneToken = parser.nextToken();
            onePair = new StringTokenizer(oneToken, "=");

            // the problem with this is that it now has to deal with the fact
            // that some values may have spaces in them.  This is common
            // in the align and vspace and the hpace values
            // get the name and identify what it is
            name = onePair.nextToken();

            // A token with no '=', for example a bare attribute, gets an empty value.
            String value = onePair.hasMoreTokens() ? onePair.nextToken() : "";

            // The last attribute carries the tag's closing '>'.
            if (value.endsWith(">")) {
                value = value.substring(0, value.length() - 1);
            }

            if (name.equalsIgnoreCase("align")) {
                appAlign = value;
            } else if (name.equalsIgnoreCase("alt")) {
                appAlt = value;
            } else if (name.equalsIgnoreCase("archive")) {
                appArchive = value;
            } else if (name.equalsIgnoreCase("code")) {
                appCode = value;
            } else if (name.equalsIgnoreCase("codebase")) {
                appCodebase = value;
            } else if (name.equalsIgnoreCase("height")) {
                appHeight = value;
            } else if (name.equalsIgnoreCase("hspace")) {
                appHspace = value;
            } else if (name.equalsIgnoreCase("name")) {
                appName = value;
            } else if (name.equalsIgnoreCase("object")) {
                appObject = value;
            } else if (name.equalsIgnoreCase("title")) {
                appTitle = value;
            } else if (name.equalsIgnoreCase("vspace")) {
                appVspace = value;
            } else if (name.equalsIgnoreCase("width")) {
                appWidth = value;
            }
        }

        // beginOffset now points just past the opening tag, which is where parseParams starts.
        this.parseParams();

        return found;
    }

    /**
     * Retrieves the PARAM information for an APPLET into the params map.
     */
    private void parseParams() {
        // A fresh map per applet. A repeated PARAM name keeps only the last value.
        params = new HashMap();

        int endingOffset = beginOffset + (strDoc.substring(beginOffset).indexOf("/APPLET>") + 8);
        String work = strDoc.substring(beginOffset, endingOffset);
        beginOffset = endingOffset;

        // Splitting on '>' gives one chunk per tag. A chunk whose first word ends in "<PARAM" is a
        // parameter, and its next two words are taken as name=... and value=....
        StringTokenizer parser = new StringTokenizer(work, ">");
        StringTokenizer oneParam;

        String oneToken;
        String name;
        String value;

        // tokenize
        while (parser.hasMoreTokens()) {
            oneToken = parser.nextToken();

            oneParam = new StringTokenizer(oneToken, " \t\r\n");

            String tokenInoneParam = oneParam.nextToken();

            if (tokenInoneParam.endsWith("<PARAM")) {
                name = getName(oneParam.nextToken());
                // A value containing a space is cut at that space, and a PARAM with fewer than
                // three words throws NoSuchElementException.
                value = getValue(oneParam.nextToken());

                params.put(name, value);
            }
        }
    }

    /**
     * Get the name of the PARAM by removing other jargon.
     *
     * @param namePair String returned from the html.
     *
     * @return String representing the name of the parameter.
     */
    private String getName(String namePair) {
        // The marker guarantees an end index. The text after the first '=' is returned, so
        // "NAME=speed" gives "speed". With no '=' the whole string is returned.
        namePair += "$!@$";

        int start = namePair.indexOf("=") + 1;
        int end = namePair.indexOf("$!@$");

        return namePair.substring(start, end);
    }

    /**
     * Get the value of the PARAM by removing other jargon.
     *
     * @param valuePair String returned from the html.
     *
     * @return String representing the value of the parameter.
     */
    private String getValue(String valuePair) {
        valuePair += "$!@$";

        int start = valuePair.indexOf("=") + 1;
        int end = valuePair.indexOf("$!@$");

        return valuePair.substring(start, end);
    }

    /**
     * The applet's NAME, ALIGN, HSPACE and VSPACE attributes, as every generated tag carries them.
     *
     * @return the attributes that are set, each with a leading space.
     */
    private String layoutAttributes() {
        StringBuffer retString = new StringBuffer();

        if (appName != null) {
            retString.append(" NAME=").append(appName);
        }

        if (appAlign != null) {
            retString.append(" ALIGN=").append(appAlign);
        }

        if (appHspace != null) {
            retString.append(" HSPACE=").append(appHspace);
        }

        if (appVspace != null) {
            retString.append(" VSPACE=").append(appVspace);
        }

        return retString.toString();
    }

    /**
     * Convert the current applet so that it is loaded through the Java
     * Plug-in on both Netscape and Microsoft browsers with only a single
     * HTML file load.
     *
     * @return String representing the converted HTML for the applet.
     */
    private String outCvt() {
        // The same entry set is walked three times. The map is not changed in between, so all
        // three loops list the parameters in the same order.
        Collection entries = this.params.entrySet();
        StringBuffer retString = new StringBuffer(eol);
        retString.append("<SCRIPT LANGUAGE=\"JavaScript\">");
        retString.append(eol);
        retString.append("<!-- ");
        retString.append(eol);

        // see if this is an Internet Explorer Brower and do this
        retString.append("	if(_ie==true) document.writeln('<OBJECT classid=\"");
        // Internet Explorer gets an OBJECT tag; the NOEMBED and XMP opened here are closed after
        // the fallback APPLET below.
        retString.append(ActivateWrapper.pluginClassId);
	retString.append("\"");

        if (appWidth != null) {
            retString.append(" WIDTH=");
            retString.append(appWidth);
        }

        if (appHeight != null) {
            retString.append(" HEIGHT=");
            retString.append(appHeight);
        }

        retString.append(layoutAttributes());

        if ((appAlt != null)) {
            retString.append(" ALT=\"").append(appAlt).append("\"");
        }

        retString.append(" CODEBASE=\"");
        retString.append(ActivateWrapper.pluginHtmlCodebase);
        retString.append("\"><NOEMBED><XMP>');");
        retString.append(eol);
        // Other browsers with _ns set get an EMBED tag; java_ prefixes mark the applet's own
        // attributes.
        retString.append("else if (_ns == true) document.writeln('<EMBED TYPE=");
        retString.append("\"application/x-java-applet;version=1.2\" java_CODE=");
        retString.append(appCode);

        if (appCodebase != null) {
            retString.append(" java_CODEBASE=");
            retString.append(appCodebase);
        }

        if (appArchive != null) {
            retString.append(" java_ARCHIVE=");
            retString.append(appArchive);
        }

        if (appWidth != null) {
            retString.append(" WIDTH=");
            retString.append(appWidth);
        }

        if (appHeight != null) {
            retString.append(" HEIGHT=");
            retString.append(appHeight);
        }

        retString.append(layoutAttributes());

        if ((appAlt != null)) {
            retString.append(" ALT=\"").append(appAlt).append("\"");
        }

        Iterator p = entries.iterator();

        while (p.hasNext()) {
            Map.Entry e = (Map.Entry) p.next();
            String pName = (String) e.getKey();
            String pValue = (String) e.getValue();

            // A quoted name loses its first and last character, so "\"speed\"" becomes speed,
            // because it is placed inside a single-quoted JavaScript string.
            if (pName.substring(0, 1).equals("\"")) {
                pName = pName.substring(1, pName.length() - 1);
            }

            retString.append(" ");
            retString.append(pName);
            retString.append("=");
            // Single quotes in values are escaped because the whole tag is written inside a
            // single-quoted JavaScript literal.
            retString.append(StringUtil.replaceAll(pValue, "'", "\\'"));
        }

        retString.append(" pluginspage=\"");
        retString.append(ActivateWrapper.pluginPage);
        retString.append("\"><NOEMBED><XMP>');");
        retString.append(eol);
        retString.append("//--></SCRIPT>");
        retString.append(eol);

        // now set the body
        retString.append("<APPLET CODE=");
        retString.append(appCode);

        if (appCodebase != null) {
            retString.append(" CODEBASE=");
            retString.append(appCodebase);
        }

        if (appArchive != null) {
            retString.append(" ARCHIVE=");
            retString.append(appArchive);
        }

        if (appWidth != null) {
            retString.append(" WIDTH=");
            retString.append(appWidth);
        }

        if (appHeight != null) {
            retString.append(" HEIGHT=");
            retString.append(appHeight);
        }

        retString.append(layoutAttributes());

        if ((appAlt != null)) {
            retString.append(" ALT=\"").append(appAlt).append("\"");
        }

        retString.append("></XMP>");
        retString.append(eol);
        retString.append("<PARAM NAME=CODE VALUE=");
        retString.append(appCode);
        retString.append(">");
        retString.append(eol);

        if (appCodebase != null) {
            retString.append("<PARAM NAME=CODEBASE VALUE=");
            retString.append(appCodebase);
            retString.append(">");
            retString.append(eol);
        }

        if (appArchive != null) {
            retString.append("<PARAM NAME=ARCHIVE VALUE=");
            retString.append(appArchive);
            retString.append(">");
            retString.append(eol);
        }

        retString.append("<PARAM NAME=\"type\" VALUE=\"application/");
        retString.append("x-java-applet;version=1.2\">");
        retString.append(eol);

        p = entries.iterator();

        while (p.hasNext()) {
            Map.Entry e = (Map.Entry) p.next();
            String pName = (String) e.getKey();
            String pValue = (String) e.getValue();

            retString.append("<PARAM NAME=");
            retString.append(pName);
            retString.append(" VALUE=");
            retString.append(pValue);
            retString.append(">");
            retString.append(eol);
        }

        retString.append("</APPLET>");
        retString.append(eol);
        retString.append(eol);
        retString.append("</NOEMBED></EMBED></OBJECT>");
        retString.append(eol);
        retString.append(eol);

        // set up for Netscape and set the body
        retString.append("<!--");
        retString.append(eol);
        retString.append("<APPLET CODE=");
        retString.append(appCode);

        if (appCodebase != null) {
            retString.append(" CODEBASE=");
            retString.append(appCodebase);
        }

        if (appArchive != null) {
            retString.append(" ARCHIVE=");
            retString.append(appArchive);
        }

        if (appWidth != null) {
            retString.append(" WIDTH=");
            retString.append(appWidth);
        }

        if (appHeight != null) {
            retString.append(" HEIGHT=");
            retString.append(appHeight);
        }

        retString.append(layoutAttributes());

        if ((appAlt != null)) {
            retString.append(" ALT=\"").append(appAlt).append("\"");
        }

        retString.append(">");
        retString.append(eol);

        p = entries.iterator();

        while (p.hasNext()) {
            Map.Entry e = (Map.Entry) p.next();
            String pName = (String) e.getKey();
            String pValue = (String) e.getValue();

            retString.append("<PARAM NAME=");
            retString.append(pName);
            retString.append(" VALUE=");
            retString.append(pValue);
            retString.append(">");
            retString.append(eol);
        }

        retString.append("</APPLET>");
        retString.append(eol);
        retString.append("-->");
        retString.append(eol);

        return retString.toString();
    }
}
