/*
 * Relays an HTML page fetched from a target server and rewrites its URLs so that the browser's
 * follow-up requests go back through the proxy. handleResponse reads the target body line by line,
 * joining attribute names to values that were split across lines, and retries briefly if the
 * stream is not yet ready. It then runs processResponse on each joined line, sets the length and
 * type headers, and writes the result to the servlet response. The handler's behaviour is fixed at
 * construction by the MIME type it reports and by whether scripts are neutralised.
 */
package com.ca.portal.util.proxy;

import com.ca.portal.util.BufferedReplacer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * This class rewrites all links, src, action and url parameters.
 * Scripts are commented out if the disableScripting flag is set to true.
 */
public class HtmlContentHandler implements HttpContentHandler {
    private static final boolean DEBUG = false;

    /**
     * Reported by getMimeType; defaults to text/html when the no-argument or single-argument
     * constructor is used.
     */
    private String mimeType = "text/html";
    /**
     * Read only by processResponse; when true, script and noscript blocks are turned into HTML
     * comments.
     */
    private boolean disableScripting = false;

    public HtmlContentHandler(){}

    public HtmlContentHandler(String mimeType){
	this.mimeType = mimeType;
    }

    public HtmlContentHandler(String mimeType, boolean disableScripting){
	this.mimeType = mimeType;
	this.disableScripting = disableScripting;
    }

    public String getMimeType(){
	return mimeType;
    }

    /**
     * Reads the whole target body, rewrites it line by line, and writes it out in one println, so
     * the complete page is held in memory first.
     */
    public void handleResponse(HttpServletResponse resp, URLConnection targetConn,
			       URL proxyURL, URL targetURL) throws IOException,ServletException,UnknownHostException {

	String proxyURLString = proxyURL.toString();
	if(!proxyURLString.endsWith("/")){
	    proxyURLString = proxyURLString + "/";
	}

	// create a buffered reader
	BufferedReader br = null;
	// A null encoding makes toUpperCase throw, and the catch below then falls back to the platform
	// default, as it also does for an unsupported charset name.
	String encoding = resp.getCharacterEncoding();

	try {
		encoding = encoding.toUpperCase();
		br = new BufferedReader(new InputStreamReader(targetConn.getInputStream(), encoding));
	    } catch (Exception ioe) {
		// fall back to the platform default encoding
		br = new BufferedReader(new InputStreamReader(targetConn.getInputStream()));
	    }

	    String target = targetURL.getProtocol() + "://" + targetURL.getHost() + ":" + (targetURL.getPort() == -1 ? targetURL.getDefaultPort() : targetURL.getPort()) + "/";

	    // read line by line of the response and process it
	    String line = null;
	    StringBuffer buf = new StringBuffer();

	    // handle the stalled servers and servers that come back empty
	    boolean getContent = false;
	    // Makes up to three attempts, sleeping one second whenever the stream is not ready, so a
	    // stalled server is waited on for roughly three seconds before the response goes out
	    // empty.
	    for (int i = 0; i < 3; i++) {
		if(br.ready()){
		    while((line = br.readLine()) != null){
			String testLine = line.trim().toLowerCase();
			// Blank lines are dropped entirely and do not count as content.
			if (testLine.trim().length() == 0) { continue; }
			// A line ending in "=", "src" or "href" is appended trimmed and without a newline, so
			// it joins the next line; a tag split as `<a href=` / `"/x">` becomes `<a href="/x">`,
			// which the single-line replacements can then match.
			if (testLine.endsWith("=") || testLine.endsWith("src") || testLine.endsWith("href")) {
			    buf.append(line.trim());
			} else {
			    buf.append(line);
			    buf.append("\n");
			}
			getContent = true;
		    }
		    // Reading stops after the first attempt that yields any content; an attempt that
		    // reaches end of stream with nothing but blank lines lets the loop try again.
		    if(getContent){
			break;
		    }
		}else{
		    try{
			Thread.sleep(1000);
		    }catch(Exception e){}
		}
	    }

	    br.close();

	    // process it
	    String response = "";
	    StringBuffer buf2 = new StringBuffer("");
	    // Splitting on "\n" restores the joined lines, so each line is rewritten independently.
	    StringTokenizer st = new StringTokenizer(buf.toString(), "\n");
	    while (st.hasMoreTokens()) {
		String currentline = st.nextToken();
		currentline = processResponse(currentline, proxyURL, target);
		buf2.append(currentline + "\n");
	    }
	    response = buf2.toString();

	    // set the content type, length info.
	    resp.setHeader("Content-Length", "" + (response + System.getProperty("line.separator")).getBytes(resp.getCharacterEncoding()).length);
	    resp.setHeader("Content-Type", "text/html");
	    resp.setCharacterEncoding(encoding);
	    resp.setContentType("text/html");
	    resp.getWriter().println(response);
	    resp.getWriter().flush();
	    resp.getWriter().close();


    }

    /**
     * Applies the replacements in order: strip the proxy prefix, optionally neutralise scripts,
     * tighten attribute spacing, then prefix absolute and root-relative values.
     */
    private String processResponse(String response, URL proxyURL, String target){
	String proxyURLString = proxyURL.toString();
	if(!proxyURLString.endsWith("/")){
	    proxyURLString = proxyURLString + "/";
	}
	// strip all instances of the protocol and server name and port number of the proxy
	response = BufferedReplacer.replace(response, proxyURLString, "", "ig");

	if(disableScripting){
	    // killing scripts
	    response = BufferedReplacer.replace(response, "<SCRIPT", "<!-- SCRIPT>", "ig");
	    response = BufferedReplacer.replace(response, "</SCRIPT>", "<!-- SCRIPT -->", "ig");
	    response = BufferedReplacer.replace(response, "<NOSCRIPT", "<!-- NOSCRIPT", "ig");
	    response = BufferedReplacer.replace(response, "</NOSCRIPT>", "<!-- NOSCRIPT -->", "ig");
	}

	// remove the spaces around the equals sign of the rewritten attributes
	response = BufferedReplacer.replace(response, " href =", " href=", "ig");
	// The two passes handle one space on each side of the equals sign; " href = x" becomes " href=
	// x" and then " href=x". The later patterns need this exact " name=" form, including the
	// leading space.
	response = BufferedReplacer.replace(response, " href= ", " href=", "ig");
	response = BufferedReplacer.replace(response, " src =", " src=", "ig");
	response = BufferedReplacer.replace(response, " src= ", " src=", "ig");
	response = BufferedReplacer.replace(response, " action =", " action=", "ig");
	response = BufferedReplacer.replace(response, " action= ", " action=", "ig");
	response = BufferedReplacer.replace(response, " url =", " url=", "ig");
	response = BufferedReplacer.replace(response, " url= ", " url=", "ig");
	response = BufferedReplacer.replace(response, " background =", " background=", "ig");
	response = BufferedReplacer.replace(response, " background= ", " background=", "ig");

	// rewrite the links on the response
	response = BufferedReplacer.replace(response, " href=http", " href=" + proxyURLString + "http", "ig");
	response = BufferedReplacer.replace(response, " href='http", " href='" + proxyURLString + "http", "ig");
	response = BufferedReplacer.replace(response, " href=\"http", " href=\"" + proxyURLString + "http", "ig");
	response = BufferedReplacer.replace(response, " src=http", " src=" + proxyURLString + "http", "ig");
	response = BufferedReplacer.replace(response, " src='http", " src='" + proxyURLString + "http", "ig");
	response = BufferedReplacer.replace(response, " src=\"http", " src=\"" + proxyURLString + "http", "ig");
	response = BufferedReplacer.replace(response, " action=http", " action=" + proxyURLString + "http", "ig");
	response = BufferedReplacer.replace(response, " action='http", " action='" + proxyURLString + "http", "ig");
	response = BufferedReplacer.replace(response, " action=\"http", " action=\"" + proxyURLString + "http", "ig");
	response = BufferedReplacer.replace(response, " url=http", " url=" + proxyURLString + "http", "ig");
	response = BufferedReplacer.replace(response, " url='http", " url='" + proxyURLString + "http", "ig");
	response = BufferedReplacer.replace(response, " url=\"http", " url=\"" + proxyURLString + "http", "ig");
	response = BufferedReplacer.replace(response, " background=http", " background=" + proxyURLString + "http", "ig");
	response = BufferedReplacer.replace(response, " background='http", " background='" + proxyURLString + "http", "ig");
	response = BufferedReplacer.replace(response, " background=\"http", " background=\"" + proxyURLString + "http", "ig");

	// now handle the relative ones href=/ src=/
	response = BufferedReplacer.replace(response, " href=/", " href=" + proxyURLString + target, "ig");
	response = BufferedReplacer.replace(response, " href='/", " href='" + proxyURLString + target, "ig");
	response = BufferedReplacer.replace(response, " href=\"/", " href=\"" + proxyURLString + target, "ig");
	response = BufferedReplacer.replace(response, " src=/", " src=" + proxyURLString + target, "ig");
	response = BufferedReplacer.replace(response, " src='/", " src='" + proxyURLString + target, "ig");
	response = BufferedReplacer.replace(response, " src=\"/", " src=\"" + proxyURLString + target, "ig");
	response = BufferedReplacer.replace(response, " action=/", " action=" + proxyURLString + target, "ig");
	response = BufferedReplacer.replace(response, " action='/", " action='" + proxyURLString + target, "ig");
	response = BufferedReplacer.replace(response, " action=\"/", " action=\"" + proxyURLString + target, "ig");
	response = BufferedReplacer.replace(response, " url=/", " url=" + proxyURLString + target, "ig");
	response = BufferedReplacer.replace(response, " url='/", " url='" + proxyURLString + target, "ig");
	response = BufferedReplacer.replace(response, " url=\"/", " url=\"" + proxyURLString + target, "ig");
	response = BufferedReplacer.replace(response, " background=/", " background=" + proxyURLString + target, "ig");
	response = BufferedReplacer.replace(response, " background='/", " background='" + proxyURLString + target, "ig");
	response = BufferedReplacer.replace(response, " background=\"/", " background=\"" + proxyURLString + target, "ig");

	return response;
    }



}
