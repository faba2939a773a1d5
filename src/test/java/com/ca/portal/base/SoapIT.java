/*
 * Posts SOAP envelopes to the soap servlet over HTTP and reads the answers as plain text. call()
 * builds the envelope, checks the response wrapper and returns the text inside its return element.
 * The one test logs in and passes its session id as a call parameter. It then checks what the
 * calls saved through the serve and workplace pages, using XmlApiIT helpers to create the
 * workplace page.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;

/**
 * SOAP calls of the publisher and workplace applets, posted to soap the way SoapApplet
 * builds them, and the saved objects seen in the portal afterwards.
 */
public class SoapIT {

    PortalClient browser = new PortalClient();

    /** Posts one call in SoapApplet's envelope and returns the text of its return element. */
    String call(String method, String... params) throws Exception {
        // The declared encoding matches the ISO-8859-1 bytes the body is sent as.
        StringBuffer body = new StringBuffer("<?xml version='1.0' encoding='ISO-8859-1'?><SOAP-ENV:Envelope"
            + " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\""
            + " xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\"><SOAP-ENV:Body><ns1:" + method + " xmlns:ns1=\"urn:portal-save-request\""
            + " SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
        // params alternate between name and value, and a trailing name without a value is dropped;
        // e.g. ("session", "abc") adds <session xsi:type="xsd:string">abc</session>.
        for (int i = 0; i + 1 < params.length; i += 2) {
            String type = params[i].equals("desiredPageID") ? "long" : "string";
            // Values are added unescaped, so each must already be valid XML text.
            body.append('<').append(params[i]).append(" xsi:type=\"xsd:").append(type).append("\">").append(params[i + 1])
                .append("</").append(params[i]).append('>');
        }
        body.append("</ns1:" + method + "></SOAP-ENV:Body></SOAP-ENV:Envelope>");
        Page page = browser.send("soap", null, null, "text/xml", body.toString().getBytes("ISO-8859-1"));
        assertTrue(page.body, page.body.contains("<ns1:SOAPHandlerResponse xmlns:ns1=\"urn:portal-save-request\""));
        // Takes the text from the end of the <return ...> start tag up to </return>; e.g. '<return
        // xsi:type="xsd:string">true</return>' gives "true".
        return page.body.substring(page.body.indexOf("\">", page.body.indexOf("<return")) + 2, page.body.indexOf("</return>"));
    }

    @Test
    public void appletCallsSaveAndListForTheirSession() throws Exception {
        browser.login("admin", "admin");
        String session = browser.sessionId();
        assertTrue(call("getGroupList", "session", session, "whichIncrement", "0", "userKey", "2", "userAdmin", "true")
            .contains("1=Admin=0,"));
        assertEquals("2=admin,", call("getUserList", "session", session, "whichIncrement", "0", "userKey", "2", "likePattern", "adm"));

        assertEquals("true", call("saveSoapSearchDocument", "session", session, "title", "Soap Search", "queryString", "soapquery"));
        assertTrue(browser.get("serve/Library/users/admin/Soap%20Search.jas").location.endsWith("search/execute?served=true&query=soapquery"));
        // The spider link's title and description are sent Base64-encoded.
        String title = Base64.getEncoder().encodeToString("Soap Spider".getBytes("ISO-8859-1"));
        assertEquals("true", call("saveSpiderLink", "session", session, "spiderUrl", "http://localhost/spidered.html",
            "spiderTitle", title, "spiderDescription", title));
        // Serving the saved link redirects to the spidered address itself.
        assertEquals("http://localhost/spidered.html", browser.get("serve/Library/users/admin/http://localhost/spidered.html").location);

        // Creates a workplace page through the XML API and keeps its key for the saved layout.
        String page = XmlApiIT.keys(XmlApiIT.xml(XmlApiIT.LOGIN + "<NEWWORKPLACE RefId=\"w\" Title=\"Soap Page\"/>")).get(0);
        assertEquals("true", call("saveSoapWorkplace", "postedData", "{" + page + ",Soap Saved{250,7|admin|200|false",
            "session", session, "desiredPageID", page));
        assertTrue(browser.get("workplace/load/" + page).body.contains("Soap Saved"));

        // An unknown session makes the call answer "false".
        assertEquals("false", call("getUserList", "session", "nosuchsession"));
    }
}
