/*
 * Reads a SOAP-style XML request body, checks that the session id it carries maps to a live portal
 * session, then dispatches on the method name to save a search document, a workplace or a spider
 * link, or to return a group or user list. Values are pulled out by plain substring search between
 * fixed start and end tag strings, not by an XML parser, so a tag only matches if its text,
 * including the xsi:type attribute, is exactly as declared. Outcomes, errors included, are
 * answered with a small SOAP envelope holding a return value and a message. loadData fills the
 * body buffer and the three encodings, and later steps read them, so loadData must run first; the
 * buffer is only appended to, so an instance suits a single request.
 */
package com.ca.portal.base.soap;

import com.ca.portal.base.PortalSession;
import com.ca.portal.base.PublishModule;
import com.ca.portal.base.SessionManager;
import com.ca.portal.base.WorkplaceModule;
import com.ca.portal.base.admin.Groups;
import com.ca.portal.base.admin.UserManager;
import com.ca.portal.resources.util.Base64;
import com.ca.portal.util.BufferedReplacer;
import com.ca.portal.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SOAPHandler {

    public static final boolean DEBUG = false;
    /**
     * Static, so one module instance is shared by every handler and request.
     */
    private static PublishModule publishModule = new PublishModule();
    private static WorkplaceModule workplaceModule = new WorkplaceModule();
    /**
     * Error codes sent in the message element of the reply.
     */
    private static final String invalidSession = "INVALID_SESSION";
    private static final String parseError = "PARSE_ERROR";
    private static final String unknownMethod = "UNKNOWN_METHOD";

    //methods
    private static final String saveSearchMethod = "saveSoapSearchDocument";
    /**
     * Compared with the text between methodStartTag and methodEndTag, e.g. "<ns1:getUserList
     * xmlns:ns1=..." yields "getUserList".
     */
    private static final String saveWorkplaceMethod = "saveSoapWorkplace";
    private static final String saveSpiderLinkMethod = "saveSpiderLink";
    private static final String getGroupList = "getGroupList";
    private static final String getUserList = "getUserList";

    //XML keys
    private static final String methodStartTag = "<ns1:";
    private static final String methodEndTag = " xmlns:ns1";
    private static final String sessionStartTag = "<session xsi:type=\"xsd:string\">";
    private static final String sessionEndTag = "</session>";
    private static final String titleStartTag = "<title xsi:type=\"xsd:string\">";
    private static final String titleEndTag = "</title>";
    private static final String queryStartTag = "<queryString xsi:type=\"xsd:string\">";
    private static final String queryEndTag = "</queryString>";
    private static final String postedDataStartTag = "<postedData xsi:type=\"xsd:string\">";
    private static final String postedDataEndTag = "</postedData>";
    /**
     * The text inside this tag is trimmed and parsed as a long for the workplace save.
     */
    private static final String pageIdStartTag = "<desiredPageID xsi:type=\"xsd:long\">";
    private static final String pageIdEndTag = "</desiredPageID>";
    private static final String spiderUrlStartTag = "<spiderUrl xsi:type=\"xsd:string\">";
    private static final String spiderUrlEndTag = "</spiderUrl>";
    private static final String spiderTitleStartTag = "<spiderTitle xsi:type=\"xsd:string\">";
    private static final String spiderTitleEndTag = "</spiderTitle>";
    private static final String spiderDescriptionStartTag = "<spiderDescription xsi:type=\"xsd:string\">";
    private static final String spiderDescriptionEndTag = "</spiderDescription>";
    private static final String whichIncrementStartTag = "<whichIncrement xsi:type=\"xsd:string\">";
    private static final String whichIncrementEndTag = "</whichIncrement>";
    private static final String userAdminStartTag = "<userAdmin xsi:type=\"xsd:string\">";
    private static final String userAdminEndTag = "</userAdmin>";
    private static final String likePatternStartTag = "<likePattern xsi:type=\"xsd:string\">";
    private static final String likePatternEndTag = "</likePattern>";

    /**
     * Whole request body; readLine drops line breaks, so lines are joined with no separator.
     */
    StringBuffer allData = new StringBuffer();
    /**
     * encoding decodes the request body, xmlEncoding goes into the reply's XML declaration, and
     * charset goes into the reply's Content-Type; each can be replaced by a request header.
     */
    String encoding = "ISO-8859-1";
    String xmlEncoding = "ISO-8859-1";
    String charset = "ISO-8859-1";

    /**
     * Handles the invocation request.
     * @param request the request from the client
     * @param response a response calculated by the service
     */
    public void processRequest(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Any failure while reading the body is answered with PARSE_ERROR before the session
            // is checked.
            this.loadData(request);
        }catch(Exception e){
            Log.log(e);
            writeSoapResponse(buildSoapResponse("false", parseError), response);
            return;
        }
        // Null when the session tags are absent, which is treated like an unknown session.
        String sessionStr = parseData(sessionStartTag, sessionEndTag);

        if(sessionStr != null) {
            try {
                // Exceptions from this lookup or from doService, such as a bad page id, reach the
                // catch below and their message becomes the reply message, which reads "null" when
                // the exception has none.
                PortalSession session = SessionManager.getSession(sessionStr);
                if(session != null) {
                    doService(response);
                    return;
                }
                else {
                    writeSoapResponse(buildSoapResponse("false", invalidSession), response);
                    return;
                }
            }catch(Exception e){
                Log.log(e);
                writeSoapResponse(buildSoapResponse("false", e.getMessage()), response);
                return;
            }
        }
        else {
            writeSoapResponse(buildSoapResponse("false", invalidSession), response);
            return;
        }
    }

    private void doService(HttpServletResponse response) {
        // Null when the method tags are absent; equals(null) is false in every branch, so that
        // case falls through to UNKNOWN_METHOD.
        String method = parseData(methodStartTag, methodEndTag);
        String session = parseData(sessionStartTag, sessionEndTag);
        boolean result;
        if(saveSearchMethod.equals(method)) {
            String title = parseData(titleStartTag, titleEndTag);
            String query = parseData(queryStartTag, queryEndTag);
            if(query != null) {
                // Only the query is URL-decoded; the title is passed as sent. The one-argument
                // decode uses the platform default charset.
                query = URLDecoder.decode(query);
            }
            result = publishModule.saveSoapSearchDocument(session, title, query);
            writeSoapResponse(buildSoapResponse(new Boolean(result).toString(), ""), response);
        }
        else if(saveWorkplaceMethod.equals(method)) {
            String data = parseData(postedDataStartTag, postedDataEndTag);
            String pageId = parseData(pageIdStartTag, pageIdEndTag);
            // A missing pageId tag throws NullPointerException and a non-numeric one
            // NumberFormatException; both reach processRequest's catch.
            result = workplaceModule.saveSoapWorkplace(data, session, Long.parseLong(pageId.trim()));
            writeSoapResponse(buildSoapResponse(new Boolean(result).toString(), ""), response);
        }
        else if(saveSpiderLinkMethod.equals(method)) {
            // The URL is passed undecoded, while title and description are Base64 text decoded
            // below.
            String url = parseData(spiderUrlStartTag, spiderUrlEndTag);
            String spiderTitle = null;
            String spiderDescription = null;
            try {
                spiderTitle = urlSafeBase64Decoder(parseData(spiderTitleStartTag, spiderTitleEndTag));
                spiderDescription = urlSafeBase64Decoder(parseData(spiderDescriptionStartTag,
                                                                   spiderDescriptionEndTag));
            }catch(Exception e){
                Log.log(e);
            }
            result = publishModule.saveSoapSpiderLink(session, url, spiderTitle, spiderDescription);
            writeSoapResponse(buildSoapResponse(new Boolean(result).toString(), ""), response);
        }
        else if(getGroupList.equals(method)) {
            String which = parseData(whichIncrementStartTag, whichIncrementEndTag);
            // The session was checked non-null in processRequest, so getUserKey is reached with a
            // live session.
            String stringUserKey = String.valueOf(SessionManager.getSession(session).getUserKey());
            String userAdmin = parseData(userAdminStartTag, userAdminEndTag);
            // new Boolean(String) is true only for "true", ignoring case; null or any other text
            // gives false.
            boolean showGroupsForUserAdmin = new Boolean(userAdmin).booleanValue();
            String groupList = Groups.getSoapGroupList(which, stringUserKey, showGroupsForUserAdmin);
            // The list string goes into the return element, which is declared xsd:boolean.
            writeSoapResponse(buildSoapResponse(groupList, ""), response);
        }
        else if(getUserList.equals(method)) {
            String which = parseData(whichIncrementStartTag, whichIncrementEndTag);
            String stringUserKey = String.valueOf(SessionManager.getSession(session).getUserKey());
            String likePattern = parseData(likePatternStartTag, likePatternEndTag);
            String userList = UserManager.getSoapUserList(which, stringUserKey, likePattern);
            writeSoapResponse(buildSoapResponse(userList, ""), response);
        }
        else {
            writeSoapResponse(buildSoapResponse("false", unknownMethod), response);
            return;
        }
    }

    /**
     * URL-decodes, turns spaces back into '+', then Base64-decodes. URL decoding turns an
     * unescaped '+' into a space, so "ab+c" becomes "ab c" and the tr call restores "ab+c" before
     * Base64 sees it.
     */
    private String urlSafeBase64Decoder(String encoded)
    {

        try{
            return Base64.decode(BufferedReplacer.tr(java.net.URLDecoder.decode(encoded),' ', '+'));
        }catch(Exception e){
            Log.log(e);
            // Any exception, including from null input, yields an empty string, so callers never
            // see a decode failure.
            return "";
        }
    }

    private void writeSoapResponse(String data, HttpServletResponse response) {
        try {
                // Set before the length so that getCharacterEncoding reports this charset and the
                // byte count matches what the writer sends.
                response.setContentType(new StringBuffer().append("text/xml; charset=").append(charset).toString());
                response.setContentLength(data.getBytes(response.getCharacterEncoding()).length);
                PrintWriter out = response.getWriter();
                out.write(data);
        } catch (Exception e) {
            // Failures are only logged; the client may then receive an empty or partial reply.
            Log.log(e);
        }
    }

    /**
     * status and message are inserted as given, without escaping, e.g. ("true", "") gives <return
     * ...>true</return> and an empty message element.
     */
    private String buildSoapResponse(String status, String message) {
        StringBuffer reply = new StringBuffer();
        // The declared encoding comes from xmlEncoding, which can differ from the Content-Type
        // charset if the headers differ.
        reply.append(new StringBuffer().append("<?xml version='1.0' encoding='").append(xmlEncoding).append(
                "'?>").toString());
        reply.append("\r\n");
        reply.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
                     " xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\"" +
                     " xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\">");
        reply.append("\r\n");
        reply.append("<SOAP-ENV:Body>");
        reply.append("\r\n");
        reply.append("<ns1:SOAPHandlerResponse xmlns:ns1=\"urn:portal-save-request\""
                     + " SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
        reply.append("\r\n");
        reply.append(new StringBuffer().append("<return xsi:type=\"xsd:boolean\">").append(status).append(
                "</return>").toString());
        reply.append("\r\n");
        reply.append(new StringBuffer().append("<message xsi:type=\"xsd:string\">").append(message).append(
                "</message>").toString());
        reply.append("\r\n");
        reply.append("</ns1:SOAPHandlerResponse>");
        reply.append("\r\n");
        reply.append("</SOAP-ENV:Body>");
        reply.append("\r\n");
        reply.append("</SOAP-ENV:Envelope>");
        reply.append("\r\n");
        return reply.toString();
    }

    /**
     * Finds the first occurrence of each tag independently and returns the text between them, or
     * null if either tag is missing. For "<session xsi:type=\"xsd:string\">abc</session>" start is
     * 0, the start tag is 31 characters long, end is 34, and the result is "abc". If the end tag
     * occurs before the start tag, substring throws.
     */
    private String parseData(String startTag, String endTag) {
        String value = null;
        int start = allData.toString().indexOf(startTag);
        int end = allData.toString().indexOf(endTag);
        if(start > -1 && end > -1) {
            value = allData.toString().substring(start + startTag.length(), end);
        }
        return value;
    }


    private void loadData(HttpServletRequest request) throws Exception{
        InputStream in = null;
        BufferedInputStream bInStream = null;
        InputStreamReader reader = null;
        BufferedReader br = null;
        String data = null;

        // headers override the ISO-8859-1 defaults only when present
        String header = request.getHeader("PORTALAPPLETENCODING");
        if(header != null) {
            // Must be set before the reader is built below; an unsupported name makes the
            // InputStreamReader constructor throw, which becomes PARSE_ERROR.
            encoding = header;
        }
        header = request.getHeader("PORTALAPPLETXMLENCODING");
        if(header != null) {
            xmlEncoding = header;
        }
        header = request.getHeader("PORTALAPPLETCHARSET");
        if(header != null) {
            charset = header;
        }
        in = request.getInputStream();
        reader = new InputStreamReader(in, encoding);
        br = new BufferedReader(reader);
        // Reads to end of stream, so the whole body is buffered before any tag is searched.
        data = br.readLine();
        while(data != null) {
            allData.append(data);
            data = br.readLine();
        }
        // Closing the reader also closes the request input stream beneath it.
        br.close();
    }

}
