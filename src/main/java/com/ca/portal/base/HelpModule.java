/*
 * Redirects a help request to a documentation start page under the media root, using the admin set
 * when the second URI parameter begins with "admin" and the main set otherwise. The default page
 * is replaced by a 508 variant when the session's template is a 508 template. It is then replaced
 * by a localized copy when a matching file exists in the install directory's content folder. Only
 * the main branch forwards the "topic" request parameter. Any failure while building the path or
 * redirecting is swallowed, and the response is left untouched.
 */
package com.ca.portal.base;

import com.ca.portal.base.properties.Local;
import com.ca.portal.base.template.TemplateManager;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.EncodingManager;

import java.io.File;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HelpModule implements PortalModule {
  private static final boolean DEBUG = false;
  
  
  public void process(HttpServletRequest request, HttpServletResponse response, PortalSession session,
    ServletContext context) {
    
    String[] params = ServletRequestUtility.getURIParameters(request);

    String param1 = null;
    if (params.length > 1) {
        param1 =   params[1].toLowerCase();
    }
    String help = null;
    String loc = "";
    Locale userLocale = EncodingManager.getLocale(session.getLocaleStr());
    // Both locale forms feed the lookup below, which tries the full locale first and then the
    // language alone.
    String fullLanguage = userLocale.toString(); // e.g. en_US
    String languageOnly = userLocale.getLanguage(); // e.g. en

    String topic = request.getParameter("topic");
    
    int templateKey = session.getTemplateKey();

    // Because param1 is already lowercase, the startsWith test also covers the equality test, so
    // "admin" and "adminusers" both take this branch. A request without a second URI parameter
    // falls through to the main help.
    if (param1 != null && (param1.equalsIgnoreCase("admin")
      || param1.startsWith("admin"))) {

            try {
                String path = new StringBuffer().append
                  (PathUtility.getMediaRootPath()).append("docs/admin/start.htm").toString();

                if (TemplateManager.is508Template(templateKey)) {
                    path = new StringBuffer().append
                        (PathUtility.getMediaRootPath()).append("docs/508admin/start.htm").toString();
                }

                // Each relative path is used twice: under install.directory plus "/content/" to
                // test for the file on disk, and under the media root as the redirect URL.
                String fullLanguagePath = new StringBuffer().append("docs/admin_").append(fullLanguage).append("/start.htm").toString();
                String languageOnlyPath = new StringBuffer().append("docs/admin_").append(languageOnly).append("/start.htm").toString();

                if (session != null) {

                    String fullLanguageActualPath = new StringBuffer ().append
                      (Local.getInstance().get("install.directory")).append("/content/").append(fullLanguagePath).toString();
                    String languageOnlyActualPath = new StringBuffer ().append
                      (Local.getInstance().get("install.directory")).append("/content/").append(languageOnlyPath).toString();

                    // The full locale wins over the language alone. For fr_CA the code tries
                    // docs/admin_fr_CA/start.htm, then docs/admin_fr/start.htm, and keeps the
                    // default or 508 page if neither exists. A localized copy that exists
                    // therefore overrides the 508 choice.
                    if (new File(fullLanguageActualPath).exists()) {
                        path = new StringBuffer ().append(PathUtility.getMediaRootPath()).append(fullLanguagePath).toString();
                    } else if (new File(languageOnlyActualPath).exists()) {
                        path = new StringBuffer ().append(PathUtility.getMediaRootPath()).append(languageOnlyPath).toString();
                    }
                }
                
                // The topic parameter is not forwarded on the admin branch.
                response.sendRedirect( path );
                return;


            } catch (Exception e) {
                // redirect failed; nothing more to do
            }

    } else {

            try {
                String path = new StringBuffer().append
                  (PathUtility.getMediaRootPath()).append("docs/main/start.htm").toString();

                if (TemplateManager.is508Template(templateKey)) {
                    path = new StringBuffer().append
                        (PathUtility.getMediaRootPath()).append("docs/508main/start.htm").toString();
                }

                String fullLanguagePath = new StringBuffer().append("docs/main_").append(fullLanguage).append("/start.htm").toString();
                String languageOnlyPath = new StringBuffer().append("docs/main_").append(languageOnly).append("/start.htm").toString();

                if (session != null) {

                    String fullLanguageActualPath = new StringBuffer ().append
                      (Local.getInstance().get("install.directory")).append("/content/").append(fullLanguagePath).toString();
                    String languageOnlyActualPath = new StringBuffer ().append
                      (Local.getInstance().get("install.directory")).append("/content/").append(languageOnlyPath).toString();

                    if (new File(fullLanguageActualPath).exists()) {
                        path = new StringBuffer ().append(PathUtility.getMediaRootPath()).append(fullLanguagePath).toString();
                    } else if (new File(languageOnlyActualPath).exists()) {
                        path = new StringBuffer ().append(PathUtility.getMediaRootPath()).append(languageOnlyPath).toString();
                    }
                }
                
                // The topic is appended unencoded as the whole query string, so topic=search gives
                // ".../start.htm?search".
                if(topic != null) {
                	path = new StringBuffer().append(path).append("?").append(topic).toString();
                }
                
                response.sendRedirect( path );
                return;


            } catch (Exception e) {
                // redirect failed; nothing more to do
            }
    }
  }
}
