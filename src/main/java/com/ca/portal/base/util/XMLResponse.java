/*
 * Builds an XML response document in a StringBuffer: an XML declaration, a DOCTYPE, then a
 * RESPONSE element filled by a sequence of calls. When the constructor receives false, the buffer
 * is never created, the methods that check the flag write nothing, and toString returns null. The
 * RESPONSE start tag stays open until addAuthResult or the first content method closes it, the
 * latter by writing a fallback TransId. While a REFQUERY or OBJECTLIST is open, reference and
 * parse messages are queued. They are written out when the list or query closes, or in toString.
 * Attribute text passes through escapeAttribute before it is appended.
 */
package com.ca.portal.base.util;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.properties.Local;
import com.ca.portal.resources.util.StringUtil;
import com.ca.portal.util.PathUtility;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class XMLResponse
{
    public static final int TYPE_WARNING = 0;
    public static final int TYPE_ERROR = 1;
    public static final int TYPE_FATAL = 2;

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_INFO = 1;
    public static final int STATUS_FAIL = 2;
    public static final int STATUS_FATAL = 3;
    public static final int STATUS_WARNING = 4;

    /**
     * Document text so far; created only when notNull is true, and it never holds the closing
     * RESPONSE tag.
     */
    private StringBuffer response;
    /**
     * Guard flag checked by most methods; when false, they append nothing and toString returns
     * null.
     */
    private boolean notNull;
    /**
     * True from the opening of a REFQUERY or OBJECTLIST until its close; while true, REFOBJECT and
     * PARSEMESSAGE entries are queued instead of written.
     */
    private boolean inQuery = false;
    /**
     * Set once the RESPONSE start tag has its TransId or Auth attribute, so the "unknown" fallback
     * is written at most once.
     */
    private boolean idAdded;
    /**
     * Preformatted REFOBJECT strings waiting for the open query to close; created lazily on first
     * use.
     */
    private LinkedList refMessages;
    /**
     * Preformatted PARSEMESSAGE strings waiting for the open query to close; created lazily on
     * first use.
     */
    private LinkedList parseMessages;

    public XMLResponse(boolean notNullCheck)
    {
        this.notNull = notNullCheck;

        // The DTD location comes from the xml.response.url property, or from the server's HTTP
        // address if it is unset. The media root path and "xml/api/response.dtd" are then
        // appended.
        String responseURL = Local.getInstance().get("xml.response.url");
        if (responseURL == null)
        {
            responseURL = MiscUtils.httpAddress(Local.getServer());
        }

        if (this.notNull)
        {
            response = new StringBuffer();
            response.append("<?xml version=\"1.0\" encoding=\"" +
                GlobalData.getXMLEncoding() + "\"?>\n\n");
            response.append("<!DOCTYPE RESPONSE SYSTEM \"" +
                responseURL + PathUtility.getMediaRootPath() + "xml/api/response.dtd" + "\">\n");
            response.append("<RESPONSE ");
        }
    }

    public void addId(String transId)
    {
        // Leaves the RESPONSE start tag open; addAuthResult is the call that writes the closing
        // ">".
        response.append("TransId=\"" + escapeAttribute(transId) + "\" ");
        idAdded = true;
    }

    public void addAuthResult(boolean result)
    {
        response.append("Auth=\"" + result + "\">\n");
        idAdded = true;
    }

    public void addRefMessage(String id, int status, long desc)
    {
        // The number becomes decimal text, so 42 is written as Description="42".
        addRefMessage(id, status, String.valueOf(desc));
    }

    public void addRefMessage(String id, int status, String desc)
    {
        if (notNull)
        {
            if (!idAdded)
            {
                // Without addId/addAuthResult, this writes a fallback attribute and closes the
                // tag. It sets idAdded, so later calls do not append the fallback again.
                response.append("TransId=\"unknown\">\n");
                idAdded = true;
            }

            if (!inQuery)
            {
                // Queued messages are flushed first, so they appear before this entry in the
                // output.
                this.popMessages();

                response.append(" <REFOBJECT RefId=\"" + escapeAttribute(id) + "\" ");
                response.append("Status=\"");
                // A status outside the five constants leaves the attribute empty, as Status="".
                if (status == STATUS_SUCCESS)
                    response.append("Success");
                else if (status == STATUS_INFO)
                    response.append("Information");
                else if (status == STATUS_FAIL)
                    response.append("Failure");
                else if (status == STATUS_FATAL)
                    response.append("Fatal");
                else if (status == STATUS_WARNING)
                    response.append("Warning");
                response.append("\"");
                // A null description omits the Description attribute entirely.
                if (desc != null)
                    response.append(" Description=\"" + escapeAttribute(desc) + "\"");
                response.append("/>\n");
            }
            else {
                if(refMessages==null) refMessages = new LinkedList();
                // cache message while a query is open; popMessages writes it out later.
                String message = " <REFOBJECT RefId=\"" + escapeAttribute(id) + "\" ";
                message += "Status=\"";
                if (status == STATUS_SUCCESS)
                    message+="Success";
                else if (status == STATUS_INFO)
                    message+="Information";
                else if (status == STATUS_FAIL)
                    message+="Failure";
                else if (status == STATUS_FATAL)
                    message+="Fatal";
                else if (status == STATUS_WARNING)
                    message+="Warning";
                message+="\"";
                if (desc != null)
                    message+=" Description=\"" + escapeAttribute(desc) + "\"";
                message+="/>\n";
                refMessages.addLast(message);
            }
        }
    }

    /**
     * Writes every queued REFOBJECT first, then every queued PARSEMESSAGE, each in arrival order.
     * All reference messages therefore come before all parse messages, whatever order they were
     * added in.
     */
    private void popMessages() {
        if(this.refMessages!=null && refMessages.size()>0 ) {
            while(refMessages.size()>0) {
                response.append((String) refMessages.removeFirst());
            }
        }
        if(this.parseMessages!=null) {
            while(parseMessages.size()>0) {
                response.append((String) parseMessages.removeFirst());
            }
        }
    }

    /**
     * Opens a REFQUERY only if no query is open, so repeated calls add PARAMs to one query. A null
     * name writes an OBJECTLIST opener instead of a PARAM. A null value is escaped to null and
     * written as the text "null".
     */
    public void addQueryResult(String id, String name,
        String value)
    {
        if (notNull)
        {
            if (!idAdded)
            {
                response.append("TransId=\"unknown\">\n");
                idAdded = true;
            }

            if (!inQuery)
            {
                response.append(" <REFQUERY RefId=\"" + escapeAttribute(id) + "\">\n");
                inQuery = true;
            }

            if (name != null)
            {
                response.append(" <PARAM Name=\"" + escapeAttribute(name) + "\"" +
                    " Value=\"" + escapeAttribute(value) +
                    "\"" +
                    "/>\n");
            }
            else
            {
                response.append(" <OBJECTLIST>\n");
            }
        }
    }

    /**
     * The result is appended without escaping, so the caller must supply well-formed XML.
     */
    public void addSearchResult(String result)
    {
        if (notNull)
        {
            if (!idAdded)
            {
                response.append("TransId=\"unknown\">\n");
                idAdded = true;
            }

            response.append(result);
        }
    }

    public void addObjectList(String id)
    {
        if (notNull)
        {
            if (!idAdded)
            {
                response.append("TransId=\"unknown\">\n");
                idAdded = true;
            }
            // Any value other than "true", including a missing property, selects the older layout:
            // an OBJECTLIST nested in a REFQUERY, with the OBJECTLIST written on every call. With
            // "true", one OBJECTLIST carries the RefId and is opened only when no query is open.
            if(!"true".equals(Local.getInstance().get("supports.30.xml.api.response"))) {
                //opening tags for pre-API v3 XMLAPIClient
                if (!inQuery)
                {
                    response.append(" <REFQUERY RefId=\"" + escapeAttribute(id) + "\">\n");
                    inQuery = true;
                }
                response.append(" <OBJECTLIST>\n");

            }
            else {
              //opening tags for API v3 XMLAPIClient
                if (!inQuery)
                {
                    response.append(" <OBJECTLIST RefId=\"" + escapeAttribute(id) + "\">\n");
                    inQuery = true;
                }

            }

        }
    }

    public void addObject(long objectKey) {
        if (notNull) {
            if (!idAdded) {
                response.append("TransId=\"unknown\">\n");
                idAdded = true;
            }
            // Outside an open query or list, nothing is written.
            if (inQuery) {
                response.append(" <OBJECT ObjectKey=\"" + objectKey +"\">\n");
            }
        }
    }
    public void closeObject() {
        if (notNull) {
            if (!idAdded) {
                response.append("TransId=\"unknown\">\n");
                idAdded = true;
            }
            if (inQuery) {
                response.append(" </OBJECT>\n");
            }
        }
    }
    /**
     * Writes a PARAM whether or not a query is open, and returns this so calls can be chained.
     */
    public XMLResponse addParam(String name, String value) {
        if (notNull) {
            if (!idAdded) {
                response.append("TransId=\"unknown\">\n");
                idAdded = true;
            }
            response.append(" <PARAM Name=\"" + escapeAttribute(name) + "\"" + " Value=\"" + escapeAttribute(value) + "\"" + "/>\n");
        }
        return this;
    }

    public void closeObjectList()
    {
        if (notNull)
        {
            if (!idAdded)
            {
                response.append("TransId=\"unknown\">\n");
                idAdded = true;
            }

            if (inQuery)
            {
                response.append("</OBJECTLIST>\n");
                // The property is read again here, so it must have the same value it had in
                // addObjectList for the close tags to match the open ones.
                if(!"true".equals(Local.getInstance().get("supports.30.xml.api.response"))) {
                    response.append("</REFQUERY>\n");
                }
                inQuery = false;
            }

            // Flushing after the close puts queued messages outside the list, as siblings.
            this.popMessages();
        }
    }

    public void closeQueryResult()
    {
        if (notNull)
        {
            if (!idAdded)
            {
                response.append("TransId=\"unknown\">\n");
                idAdded = true;
            }

            if (inQuery)
            {
                // Closes only the REFQUERY; it pairs with addQueryResult rather than
                // addObjectList.
                response.append("</REFQUERY>\n");
                inQuery = false;
            }

            this.popMessages();
        }
    }

    public void addParseMessage(int type, String error, String desc)
    {
        if (notNull)
        {
            if (!idAdded)
            {
                response.append("TransId=\"unknown\">\n");
                idAdded = true;
            }

            if (!inQuery)
            {
                this.popMessages();

                response.append(" <PARSEMESSAGE Type=\"");
                // A type outside the three constants leaves Type="" empty.
                if (type == TYPE_WARNING)
                    response.append("Warning");
                else if (type == TYPE_ERROR)
                    response.append("Error");
                else if (type == TYPE_FATAL)
                    response.append("Fatal");
                response.append("\"");
                if (error != null)
                    response.append(" Error=\"" + escapeAttribute(error) + "\"");
                if (desc != null)
                    response.append(" Description=\"" + escapeAttribute(desc) + "\"");
                response.append("/>\n");
            }
            else {
                if(parseMessages==null) parseMessages = new LinkedList();
                // cache message while a query is open; popMessages writes it out later.
                String message = " <PARSEMESSAGE Type=\"";
                if (type == TYPE_WARNING)
                    message+="Warning";
                else if (type == TYPE_ERROR)
                    message+="Error";
                else if (type == TYPE_FATAL)
                    message+="Fatal";
                message+="\"";
                if (error != null)
                    message+=" Error=\"" + escapeAttribute(error) + "\"";
                if (desc != null)
                    message+=" Description=\"" + escapeAttribute(desc) + "\"";
                message+="/>\n";
                parseMessages.addLast(message);
            }
        }
    }

    /**
     * Appends the object's string form without escaping. Java picks this overload for an argument
     * typed as Object even when it holds a String, so such text is not escaped.
     */
    public XMLResponse append(Object obj)
    {
        if (notNull)
            if (obj != null)
                response.append(obj);
        return this;
    }

    // appends the string as is, without escaping
    public XMLResponse appendU(String str)
    {
        if (notNull)
            if (str != null)
                response.append(str);
        return this;
    }

    /**
     * Unlike appendU, the text is escaped, so "a<b" is written as "a&lt;b".
     */
    public XMLResponse append(String str)
    {
        if (notNull)
            if (str != null)
                response.append(escapeAttribute(str));
        return this;
    }

    public XMLResponse append(boolean b)
    {
        if (notNull)
            response.append(b);
        return this;
    }

    public XMLResponse append(char c)
    {
        if (notNull)
            response.append(c);
        return this;
    }

    public XMLResponse append(char[] c)
    {
        if (notNull)
            response.append(c);
        return this;
    }

    public XMLResponse append(char[] c, int offset, int length)
    {
        // StringBuffer throws IndexOutOfBoundsException if offset and length fall outside the
        // array.
        if (notNull)
            response.append(c, offset, length);
        return this;
    }

    public XMLResponse append(double d)
    {
        if (notNull)
            response.append(d);
        return this;
    }

    public XMLResponse append(float f)
    {
        if (notNull)
            response.append(f);
        return this;
    }

    public XMLResponse append(int i)
    {
        if (notNull)
            response.append(i);
        return this;
    }

    public XMLResponse append(long l)
    {
        if (notNull)
            response.append(l);
        return this;
    }

    public XMLResponse openElement(String elementname, Map attributes)
    {
        // Defaults to a start tag that expects nested content and a later closeElement.
        return openElement(elementname, attributes, true);
    }

    public XMLResponse openElement(String elementname, Map attributes,boolean hasNestedTags)
    {
        // Unlike the other writers, this method does not check notNull.
        response.append("<").append(elementname);

        // Keys and values are cast to String, so entries of other types throw ClassCastException.
        // Keys are written without escaping, and attribute order follows the map's iteration
        // order.
        for (Iterator keyItr = attributes.keySet().iterator(); keyItr.hasNext();)
        {
            String key = (String)keyItr.next();
            response.append(" ").append(key).append("=\"").append(escapeAttribute((String)attributes.get(key))).append("\"");
        }

        // Without nested tags, the element is self-closed: ("ITEM", {id="a&b"}, false) gives <ITEM
        // id="a&amp;b"/>.
        if(!hasNestedTags){
            response.append("/");
        }

        response.append(">\n");

        return this;
    }

    public XMLResponse closeElement(String elementname)
    {
        response.append("</").append(elementname).append(">\n");
        return this;
    }

    public String toString()
    {
        if (notNull)
        {
            //write out cached REFOBJECT and PARSEMESSAGE entries.
            this.popMessages();
            // The closing tag is added to a copy, not to the buffer, and the queues are empty
            // after popMessages. Calling toString again therefore returns the same text without
            // duplicates.
            return response.toString() + "</RESPONSE>\n";
        }
        else
            return null;
    }

    /**
     * Parallel arrays: badChars[i] is replaced by goodValues[i].
     */
    private static String[] badChars =
    {"&", "<", ">", "'", "\"" };

    private static String[] goodValues =
    {"&amp;", "&lt;", "&gt;", "&apos;", "&quot;" };

    public static String escapeAttribute(String s) {
        // Null input yields null, which callers building strings by concatenation write as "null".
        if (s == null) return null;
        // Order matters: "&" is replaced first, so the ampersands introduced by the later entities
        // are not escaped a second time. For example, "<" becomes "&lt;" and stays that way,
        // rather than turning into "&amp;lt;".
        for (int i = 0; i < badChars.length; ++i) {
            // Each pass rewrites the whole string, so a quote in "say \"hi\"" becomes "say
            // &quot;hi&quot;".
            s = StringUtil.replaceAll(s, badChars[i], goodValues[i]);
        }
        return s;
    }
}
