/*
 * Serves files from a configured content root for URLs that contain a "Media" or "media" segment.
 * init sets the root and the Expires interval, which are static and so shared by every instance.
 * service maps the path after that segment onto a file under the root, either as a template image
 * ("T/template/image") or under one of six known top-level folders. Path segments starting with
 * ".." are rejected, and the resolved file must also canonically stay inside the root. Existing
 * files honour If-Modified-Since; a missing .gif falls back to a generic image, and any other
 * missing file gets 404.
 */
package com.ca.portal.base;

import com.ca.portal.base.properties.Local;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.io.DataPump;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * Provides the entry point for serving template-related files:
 * HTML FILES, CSS FILES, JAVA SCRIPT, FRAMEWORK.CFG, etc.
 * 
 */
public class Media extends HttpServlet {
  private static String contentRoot = null;
  /**
   * Milliseconds; the default is one hour, 3,600,000 ms.
   */
  private static long expireInterval = 1000 * 60 * 60;

  /**
    Initializes the content root, the expire interval for served files 
    and the known content types.
    
    @exception ServletException on error
  */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    
    contentRoot = Local.getInstance().get("content.directory");
    
    // A blank content.directory falls back to install.directory with "content/" appended. Later
    // paths are built by plain string appends such as "templates/", so the root needs a trailing
    // separator.
    if (contentRoot == null || contentRoot.trim().length() < 1) {
      contentRoot = new StringBuffer().append(Local.getInstance().get("install.directory")).append("content/").toString();
    }
    
    try {
      String expire = Local.getInstance().get("media.expire.interval");
      
      if (expire != null) {
        // The setting is in minutes, so "30" gives 30 * 60 * 1000 = 1,800,000 ms. A value that
        // fails to parse keeps the earlier interval.
        expireInterval = Long.parseLong(expire) * 60 * 1000;
      }
    } catch (Exception ee) {
      //ignore...we'll use the internal default value
    }
    
    try {
        Local.getInstance().loadContentTypes();
    } catch (IOException ex) {
        Log.log(ex);
    }
  }
  
  /**
    @exception IOException on error
    @exception ServletException on error
    
  */
  public void service(HttpServletRequest req, HttpServletResponse res) 
    throws ServletException, IOException {

    try {
      // Only GET goes on to the file lookup. HEAD gets 501, and any other method gets a 304 status
      // with no body.
      if (!req.getMethod().equalsIgnoreCase("get")) {
        if (!req.getMethod().equalsIgnoreCase("head")) {
          res.setContentType(Misc.guessContentType(HttpUtils.getRequestURL(req).toString(), "text/plain"));
          res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          return;
        }
        
        res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
        return;
      }

      StringBuffer mediaFile = new StringBuffer(contentRoot);
      
      //docs          =>  wiki and docs
      //html          =>  wiki/docs include tree
      //images        =>  styles
      //java          =>  applets
      //templates     =>  css refs
      //xml           =>  wiki and docs
      
      
      StringTokenizer work;
      
      try {
        // Tokenizing starts at the first "Media" in the full URL. If that is absent, indexOf
        // returns -1, substring(-1) throws, and the lowercase form is tried instead. A URL with
        // neither form ends in the outer catch and is only logged.
        work = new StringTokenizer(HttpUtils.getRequestURL(req).toString().substring(HttpUtils.getRequestURL(req).toString().indexOf("Media")), "/", false);
      } catch (StringIndexOutOfBoundsException e) {
        work = new StringTokenizer(HttpUtils.getRequestURL(req).toString().substring(HttpUtils.getRequestURL(req).toString().indexOf("media")), "/", false);
      }
      
      work.nextToken(); //MEDIA PART OF THE URL - SHOULD BE "MEDIA"
      
      try {
        String token = work.nextToken();
        
        if (token.startsWith("..")) {
          throw new IllegalArgumentException("Does your mother know what you are up to?");
        }
        
        // For example, /Media/T/blue/logo.gif maps to <root>templates/blue/images/logo.gif. A
        // missing template or image token throws here and is answered with 204 below.
        if ("T".equals(token)) {
          String templateName = work.nextToken();
          String imageName = work.nextToken();
          
          if (templateName.startsWith("..") || imageName.startsWith("..")) {
            throw new IllegalArgumentException("Does your mother know what you are up to?");
          }
          
          mediaFile.append("templates/").append(templateName).append("/images/").append(imageName);
        } else if ("docs".equals(token) || "html".equals(token) || "images".equals(token) || "java".equals(token) || "templates".equals(token) || "xml".equals(token)) {
          // The remaining segments are rejoined with "/", so /Media/docs/main/start.htm becomes
          // <root>docs/main/start.htm.
          mediaFile.append(token);
          
          if (work.hasMoreTokens()) {
            mediaFile.append("/");
          }
          
          while (work.hasMoreTokens()) {
            token = work.nextToken();
            
            if (token.startsWith("..")) {
              throw new IllegalArgumentException("Does your mother know what you are up to?");
            }
            
            mediaFile.append(token);
            
            if (work.hasMoreTokens()) {
              mediaFile.append("/"); 
            }
          }
        } else {
          throw new IllegalArgumentException("Not for you");
        }
      } catch (Exception e) {
        //nothing to send - missing or rejected path
        res.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return;
      }
      
      long lastMod;
      long ifModSince;
      
      File file = new File(mediaFile.toString());
      
      // This guard checks the fully built path: its canonical form must be the root or lie beneath
      // it, otherwise the response is 204.
      if (!isInsideContentRoot(file)) {
        res.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return;
      }
      
      if (file.exists()) {
        lastMod = file.lastModified();
      
        try {
          ifModSince = req.getDateHeader("If-Modified-Since");
        } catch (Exception de) {
          ifModSince = -1;
        }
      
        if (ifModSince != -1) {
          // Only an exact match with the file's modification time gives 304. Any other date,
          // earlier or later, sends the file again.
          if (ifModSince == lastMod) {
            res.setContentLength(0);
            res.setContentType(Misc.guessContentType(file.getName(), "text/plain"));//TODO: we should cache this stuff!!!  does tomcat do this?  
                                                                                    //      this is kinda expensive...
            res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
          }
        }
      } else {
          
            if (file.getName().toLowerCase().endsWith(".gif")) {
                    //missing images fall back to the generic unknown image
                file = new File(new StringBuffer().append(contentRoot).append("images/ext/unknown.gif").toString());
                lastMod = file.lastModified();
            } else {
      
                    res.sendError(HttpServletResponse.SC_NOT_FOUND, file.getName());  //TODO: i18N error page?
                    return;
            }
      }
      
      res.setStatus(HttpServletResponse.SC_OK);
      
      // A zero or negative interval leaves out the Expires header.
      if (expireInterval > 0) {
        res.setDateHeader("Expires", System.currentTimeMillis()+expireInterval);
      }
      
      res.setContentType(Misc.guessContentType(file.getName(), "text/plain"));
      res.setContentLength((int)file.length());
      res.setDateHeader("Last-modified", lastMod);
      BufferedInputStream in = null;
      try {
        in = new BufferedInputStream(new FileInputStream(file));
        
        BufferedOutputStream out = new BufferedOutputStream(res.getOutputStream());
        
        // Copy errors after the headers are set are only logged. The finally block still closes
        // the input stream.
        DataPump.pump(in, out);
        
        in.close();
      
        out.flush();
      
        out.close();
      } catch (Exception e) {
        Log.log(e);
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException ignored) {
          }
        }
      }
    } catch (Exception e) {
      Log.log(e);
    }
  }
  
  /**
   * The root gets a trailing separator before the prefix test, so a sibling such as
   * "/srv/content-old" does not count as inside "/srv/content". The root itself does count. An
   * IOException from canonicalizing reaches service's outer catch.
   */
  private static boolean isInsideContentRoot(File file) throws IOException {
    String root = new File(contentRoot).getCanonicalPath();
    String target = file.getCanonicalPath();
    
    return target.equals(root) || target.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
  }
}
