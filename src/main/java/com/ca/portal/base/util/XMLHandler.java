package com.ca.portal.base.util;

import com.ca.portal.base.GlobalData;
import com.ca.portal.util.io.DataPump;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Entry point for XML transactions with the portal over HTTP.
 * Transforms the XML request into a response which is sent to the requester.
 */
public class XMLHandler {
  /**
   * This is kept because the parser receives this handler and may write its own response through
   * getOutputStream.
   */
  HttpServletResponse res;

  /***************************************************************
   * Entry point for all xml requests from HTTP.  Handles HTTP
   * request and then turns around and translates the parsers response
   * into an HTTP Response
   */
  public XMLHandler(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // Assign the response object to internal variable for later use
    this.res = res;

        //set up the servlet
        res.setContentType("text/xml");   // all we do is handle XML requests


        // init the parser
        XMLCustomParser domp = new XMLCustomParser();

        // Check to see if the stream has data waiting on it; otherwise
        // parse using the declared content length.
        if ( req.getInputStream().available() > 0 ) {
            // Data already waiting on the stream is parsed as is. Otherwise the declared content
            // length is passed, which is -1 when the request did not state one.
            domp.parse(req.getInputStream(), true, this);                // treat as if servlet is always run in trusted mode
        } else {
            domp.parse(req.getInputStream(), true, this, req.getContentLength());   // assume in trusted mode
        }
                

        // Only send the response if the parser has not already handled it
        if ( ! domp.alreadyHandled() ) {

            // Get response from parser and send it to client
            StringReader in = new StringReader(domp.getXMLResponse());

            // The text is encoded with GlobalData.getXMLEncoding(). The content type set above
            // carries no charset.
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(res.getOutputStream(), GlobalData.getXMLEncoding()));

            DataPump.pump(in, out);
            in.close();
            out.flush();
            // Closing the writer also closes the servlet output stream, so nothing more can be
            // written to the response.
            out.close();
        }
    }

    public OutputStream getOutputStream() throws IOException {
        return res.getOutputStream();
    }

}
