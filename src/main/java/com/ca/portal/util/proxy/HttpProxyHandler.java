package com.ca.portal.util.proxy;

import com.ca.portal.base.properties.HttpHeaders;
import com.ca.portal.util.Log;
import com.ca.portal.util.ServletContainerHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * This class is a generic proxy handler. A proxy request is one in the
 * form of:
 *   http://proxy-host/proxy/http://target-host/target-file
 * where "proxy-host" is the name of the host executing the proxy
 * server/handler, and "http://target-host/target-file" is the URL of the
 * target host/file.
 *
 * HttpContentHandlers can be assigned to this proxy handler. They are responsible
 * for taking a content type (mime type) and rewriting response streams.
 *
 * Each new content handler can be plugged into the mechanism to
 * easily extend its capabilities.
 *
 */
public class HttpProxyHandler
{
  private static final boolean DEBUG = false;
  /**
   * Static, so file: targets are refused for every instance.
   */
  private static boolean forbidFiles = true;

  /**
   * MIME type to content handler; registering a type a second time replaces the earlier handler.
   */
  private final HashMap handlers 	= new HashMap();
  private int timeout = 10000;

  public HttpProxyHandler()
  {
      // This setting is JVM-wide for all HttpURLConnections. Redirects reach this class so that
      // Location can be routed back through the proxy.
      HttpURLConnection.setFollowRedirects(false);
  }

  public void handleRequest(HttpServletRequest req, HttpServletResponse resp,
                            Map headers)
      throws IOException, ServletException
  {
      String method = req.getMethod();
      URL url    	= getURLFromRequest(req);
      if (url == null)
          {
              throw new IOException("Target URL not found");
          }

      // file: targets are refused before any connection is opened.
      if (forbidFiles && (url.getProtocol() != null && url.getProtocol().startsWith("file"))) {
          throw new ServletException("Unable to serve URLs that reference files.");
      }

      String proxyURI = req.getRequestURI();
      proxyURI = ServletContainerHelper.repairURL(proxyURI);
      proxyURI = getProxyURI(proxyURI);

      URL proxyURL = new URL(req.getScheme(), req.getServerName(), req.getServerPort(), proxyURI);

      String proxyURLString = proxyURL.toString();
      if(!proxyURLString.endsWith("/")){
          proxyURLString = proxyURLString + "/";
      }

      if (url == null)
	  {
	      throw new ServletException("Unable to resolve target URL on incoming request URL");
	  }

      String file = url.getFile();
      // A target with no path is redirected back through the proxy with a trailing slash added.
      if (file != null && file.trim().length() != 0) {
	  // is the trim the correct thing?	
      } else { // if the request is something like http://host.example then append a slash at the end
	  if(!url.toString().endsWith("/")) {  }
	  resp.sendRedirect(proxyURLString + url + "/");
	  return;
      }



      URLConnection conn = null;
      conn 		   = url.openConnection();
      conn.setDefaultUseCaches(false);
      conn.setAllowUserInteraction(true);


      // normal headers
      HttpHeaders.addHeaders(conn);

      // set request headers from the original request
      setRequestHeadersOnConnection(req, url, conn);

      // supplemental headers
      addSupplementalHeaders(conn, headers);

      Map connheaders = new HashMap();
      // For non-POST requests, reading the headers sends the request on the first connection; a
      // Location header goes back to the client already prefixed with the proxy URL. POST skips
      // this so the body is sent only once, on the second connection.
      if(!"POST".equalsIgnoreCase(method)){
	  connheaders = getHeadersOffConnection(conn,proxyURLString);
	  // handle redirects
	  String location = (String)connheaders.get("Location");
	  if(location != null){
	      resp.sendRedirect(location);
	      return;
	  }
      }

      {
	  // turn the request around on a second connection,
	  // streaming the request body through for a post request
	  URL targetForMimeType = new URL(url.toString());
	  // Status, headers and body all come from this second connection.
	  URLConnection connForMimeType = targetForMimeType.openConnection();
	  try{
	      ((java.net.HttpURLConnection)connForMimeType).setRequestMethod(method);
	  }catch(Exception e){
	      Log.log(e);
	  }
	  connForMimeType.setDefaultUseCaches(false);


	  // normal headers
	  HttpHeaders.addHeaders(connForMimeType);
	  setRequestHeadersOnConnection(req, targetForMimeType, connForMimeType);
	  // supplemental headers
	  addSupplementalHeaders(connForMimeType, headers);

	  if("POST".equalsIgnoreCase(method)){
	      connForMimeType.setDoOutput(true);
	      connForMimeType.connect();
	      // stream the request thru!
	      InputStream in = req.getInputStream();
	      OutputStream out = connForMimeType.getOutputStream();
	      pump(in, out);
	      in.close();
	      out.close();
	  }

	  String mimeType = connForMimeType.getContentType();
	  if(mimeType == null){
	      mimeType = "text/plain";
	  }

	  setConnectionHeadersOnResponse(connForMimeType, resp, proxyURLString);

	  // set the status code
	  HttpURLConnection httpConn = (HttpURLConnection)connForMimeType;
	  int statusCode = httpConn.getResponseCode();
    // Any 3xx status is returned with the rewritten headers and no body.
    if(statusCode / 100 == 3) {
      resp.setStatus(statusCode);
      resp.flushBuffer();
      return;
	  }

	  // strip off the mime type parameters
	  // text/xml;chaset=utf-8
	  int semicolon = mimeType.indexOf(";");
	  // e.g. "text/html;charset=utf-8" becomes "text/html", the form used as handler keys.
	  if(semicolon > 0){
	      mimeType = mimeType.substring(0,semicolon);
	  }

	  int status = statusCode;
	  // A numeric "HTTP-RESPONSE-CODE" entry in headers overrides the target status. A null map, a
	  // missing entry or a non-number keeps the target status.
	  try{
	      String httpResp = (String)headers.get("HTTP-RESPONSE-CODE");
	      status = Integer.parseInt(httpResp);
	  }catch(Exception e){}
	  resp.setStatus(status);

	  if(status == HttpServletResponse.SC_NOT_MODIFIED){
	      // skip the content copying stuff
	      return;
	  }

	  // Types without a registered handler are copied byte for byte.
	  if(handlers.get(mimeType) != null){
	      try{
		  HttpContentHandler handler = (HttpContentHandler)handlers.get(mimeType);
		  handler.handleResponse(resp, connForMimeType, proxyURL, url);
	      }catch(UnknownHostException ue){
		  handleUnknownHost(url, resp);
	      }
	      return;
	  }

	  handleResponse(resp, connForMimeType, proxyURL, url, status);
      }
      return;
  }

  private void handleUnknownHost(URL url, HttpServletResponse resp) throws IOException {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown host: " + url.getHost());
  }

  public static URL getURLFromRequest(HttpServletRequest req)
      throws MalformedURLException
  {
      String url  = null;
      String reqURI = req.getRequestURI();
      reqURI = ServletContainerHelper.repairURL(reqURI);

      int protocolIndex = reqURI.indexOf("://");
      if(protocolIndex == -1){
	  return null;
      }
      String beforeProtocol = reqURI.substring(0,protocolIndex);
      int beforeProtocolSlash = beforeProtocol.lastIndexOf("/");

      if(beforeProtocolSlash == -1){
	  return null;
      }
      url = reqURI.substring(beforeProtocolSlash + 1, reqURI.length());
      protocolIndex = url.indexOf("://");

      int endServerPort = url.indexOf("/", protocolIndex+3);
      if(endServerPort != -1){
	  String serverPort = url.substring(protocolIndex + 3, endServerPort);
	  if(serverPort.indexOf(":") == -1){
	      // no port
	      url = url.substring(0,endServerPort) + ":" + (url.substring(0,protocolIndex).equalsIgnoreCase("https") ? 443 : 80) + url.substring(endServerPort,url.length());		
	  }
      }

      /* now get the query strings */
      String queryString = req.getQueryString();
      if(queryString != null && queryString.trim().length() > 0){
	  url = url + "?" + queryString;
      }
      return new URL(url);
  }

  public void setRequestHeadersOnConnection(HttpServletRequest req, URL target, URLConnection conn){
      Enumeration headerNames = req.getHeaderNames();

      while(headerNames.hasMoreElements()){
	  String name = (String)headerNames.nextElement();
	  String value = req.getHeader(name);

	  // Conditional headers are dropped, so the target sends a full body rather than 304. Host is
	  // replaced with the target host and port.
	  if(!name.equalsIgnoreCase("If-Modified-Since") && !name.equalsIgnoreCase("If-None-Match")){
	      if("Host".equalsIgnoreCase(name)){
		  // point the Host header at the target's host and port
		  value = target.getHost() + ":" + target.getPort();
	      }
	      conn.setRequestProperty(name, value);
	  }
      }
  }

  public static void setConnectionHeadersOnResponse(URLConnection conn, HttpServletResponse resp, String proxyURL) {
      try{
	  // Header index 0 is the status line, so fields start at 1. The loop stops at the first
	  // missing key or value.
	  int headcount = 1;
	  boolean useAddHeader = false;
	  while(true){
	      String name = conn.getHeaderFieldKey(headcount);
	      String value = conn.getHeaderField(headcount);
	      if(name == null || value == null){
		  break;
	      }
	      // Cookie headers are added rather than set, so several Set-Cookie fields all reach the
	      // client. The flag covers only the current header.
	      if(name.toLowerCase().indexOf("cookie") != -1){
		  useAddHeader = true;
		  // strip the domain information
		  value = stripCookieDomain(value);
	      }

	      // Location is resolved against the connection URL and then prefixed with the proxy URL.
	      // If it cannot be resolved, the raw value is prefixed instead.
	      if(name.equalsIgnoreCase("location") && !value.startsWith(proxyURL)){
		  try{
		      value = new URL(conn.getURL(), value).toString();
		  }catch(Exception ignore){}
		  value = proxyURL + value;
	      }

              // Transfer-Encoding is not copied, because this servlet re-sends the body and the
              // container sets its framing.
              if (!name.equalsIgnoreCase("Transfer-Encoding")) {
  		  if(useAddHeader){
  		      resp.addHeader(name, value);
  		      useAddHeader = false;
  		  }else{
  		      resp.setHeader(name, value);
  		  }
              }

	      headcount++;
	  }
      }catch(Exception e){
	  Log.log(e);
      }
  }

    public void handleResponse(HttpServletResponse resp,
                               URLConnection conn,
                               URL proxyURL,
                               URL url,
                               int status) throws ServletException{



      BufferedInputStream   bis = null;
      BufferedOutputStream bos = null;
      try
      {
          bis = new BufferedInputStream(conn.getInputStream());
          bos = new BufferedOutputStream(resp.getOutputStream());
          pump(bis, bos);

          bis.close();
          bos.close();
      }
      catch (IOException e)
      {
          Log.log(e);

	  // on a client error, fetch the body again over a raw socket
	  if(status / 100 == 4){
            try {
              Socket sock = new Socket(url.getHost(), url.getPort());
              sock.setSoTimeout(this.timeout);
              StringBuffer requestbuf = new StringBuffer("GET ");
              requestbuf.append(url.getFile());

              String query = url.getQuery();

              if(query != null && query.trim().length() > 0){
                requestbuf.append("?").append(query);
              }
              requestbuf.append(" HTTP/1.0\r\n\r\n");
              byte[] request = requestbuf.toString().getBytes();
              BufferedOutputStream reqOut = new BufferedOutputStream(sock.getOutputStream());
              reqOut.write(request, 0, request.length);
              reqOut.flush();

              BufferedReader br2 = new BufferedReader(new InputStreamReader(sock.getInputStream()));
              BufferedWriter bw2 = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream()));

              String line = null;
              boolean doWrite = false;
              while((line = br2.readLine()) != null){
                if (doWrite) {
                  bw2.write(line);
                } else {
                  if (line.trim().length() == 0) {
                    doWrite = true;
                  }
                }
              }
              br2.close();
              bw2.flush();
              bw2.close();
            } catch (IOException ie) {
              Log.log(ie);
            }
          }
        Log.log(e);
      }
  }

    public String getMimeType() {
        return null;
    }
    /*
     * This method returns all the headers off the connection
     * into a map that is easier to work with
     */
    private static Map getHeadersOffConnection(URLConnection conn, String proxyURL){
	HashMap map = new HashMap();
	try{
	    int headcount = 1;
	    while(true){
		String name = conn.getHeaderFieldKey(headcount);
		// The map keeps one value per name; a later header with the same name overwrites an
		// earlier one.
		String value = conn.getHeaderField(name);
		if(name == null || value == null){
		    break;
		}
		if(name.toLowerCase().indexOf("cookie") != -1){
		    // strip the domain information
		    value = stripCookieDomain(value);
		}
		
		// The name is normalised to "Location" so that handleRequest's lookup finds it whatever
		// case the server used.
		if(name.equalsIgnoreCase("Location")){
		    name = "Location";
		    if(!value.startsWith(proxyURL)){
			value = proxyURL + value;
		    }
		}
		
		map.put(name, value);
		headcount++;
	    }
	}catch(Exception e){
	    Log.log(e);
	}
	return map;
    }


    /**
     * Sets additional headers on the connection.
     * Space (' ') characters in the header name are replaced by underlines ('_').<P><code>
     * GET /app/index.html HTTP/1.1<br>
     * Host: 203.0.113.10:7777<br>
     * User_Agent: Mozilla/5.0 (Macintosh; U; PPC; en-US; rv:0.9.2)<br>
     * Gecko/20010625<br>
     * Accept: text/xml, application/xml, application/xhtml+xml, text/html<br>
     * Accept_Language: en-us<br>
     * Accept_Encoding: gzip, deflate, compress;q=0.9<br>
     * Accept_Charset: ISO-8859-1, utf-8;q=0.66, *;q=0.66<br>
     * Keep_Alive: 300<br>
     * Connection: keep-alive<br>
     * </code><p>
     */
    private static void addSupplementalHeaders(URLConnection conn, Map headers){
	if(headers != null){
	    Iterator iter = headers.keySet().iterator();
	    while(iter.hasNext()){
		Object name = iter.next();
		// Spaces in header names become underscores, e.g. "Accept Language" becomes
		// "Accept_Language".
		conn.setRequestProperty(((String)name).replace(' ','_'), (String)headers.get(name));
	    }
	}
    }

    /**
     * Takes in a cookie string with a domain such as:
     * Set-Cookie: UIDR=964067808747MDYIGLLR; expires=Mon, 25-Jun-01 14:50:08 GMT; path=/; domain=.shop.example
     * And strips out the domain information, so the cookie is kept by the client for the proxy host.
     */
    private static String stripCookieDomain(String value){
	// The search ignores case; the attribute ends at the next ";" or at the end of the value. For
	// example, "a=1; domain=.shop.example; path=/" becomes "a=1; ; path=/".
	int startDomain = value.toLowerCase().indexOf("domain=");
	if(startDomain == -1){
	    return value;
	}
	int endDomain = value.indexOf(";",startDomain);
	if(endDomain == -1){
	    endDomain = value.length();
	}
	String newcookie = value.substring(0,startDomain) + "" + value.substring(endDomain);
	return newcookie;
    }

    /**
     * Takes the request URI and returns the part in front of the embedded
     * target URL. for example:
     * /proxy/http://host.example:8080/app/login.jsp
     * becomes:
     * /proxy
     */
    private String getProxyURI(String uri) {
	// The URI must contain "://". handleRequest only gets here after getURLFromRequest found one.
	// If no "/" comes before it, the whole part before "://" is returned.
	int protocol = uri.indexOf("://");
	String firstHalf = uri.substring(0, protocol);
	int slash = firstHalf.lastIndexOf("/");
	if (slash == -1) {
	    slash = protocol;
	}
	return firstHalf.substring(0, slash);
    }

    /**
     * Pump bits from the input stream to the outputstream
     */
    private void pump(InputStream is, OutputStream os) throws IOException
    {
	// Copies in 1024-byte chunks until end of stream, then flushes. Neither stream is closed here.
	int size = 1024;
	int read = 0;
        byte[] b = new byte[size];

        while (true)
        {
            read = is.read(b, 0, size);
            if (read == -1){
		os.flush();
                break;
	    }
            os.write(b, 0, read);
        }
    }

    /**
     * The handler is keyed by getMimeType(), so that value must match the bare type left after the
     * parameters are stripped.
     */
    public void registerContentHandler(HttpContentHandler handler){
	handlers.put(handler.getMimeType(), handler);
    }
}
