package com.ca.portal.util;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Helps encoding and decoding URL to a suitable and persistent URL
 * which can be preserved from servlet environment to servlet environement
 * without being corrupted by browser/server combinations. Can also be used
 * to help handling redirections.
 * <BR>Note also that it maintains an image of the "mangling" scheme
 * used by the Tomcat servlet container and therefore should be fixed
 * and tested if other containers are used behaviors may be slightly different.
 */
public class ServletContainerHelper {

    private static final String JSP_MANGLED = ".js_";
    private static final String JSP = ".jsp";

    private static final String LOCAL_FILE_URL_MANGLED = "filelocal:/";
    private static final String LOCAL_FILE_URL = "file:///";
    private static final String UNC_FILE_URL_MANGLED = "fileunc:/";
    private static final String UNC_FILE_URL =  "file:////";

    private static final String IGNORE_CASE = "i";

    private static final String HTTP_SINGLE_SLASH = "http:/";
    private static final String HTTPS_SINGLE_SLASH = "https:/";
    private static final String FTP_SINGLE_SLASH = "ftp:/";
    private static final String FILE_SINGLE_SLASH = "file:/";
    private static final String NEWS_SINGLE_SLASH = "news:/";

    // each char in this array must match the corresponding value in
    // TOMCAT_ESCAPE_CHARS_TO
    private static final String[] TOMCAT_ESCAPE_CHARS_FROM = {"%25", "%2E", "%2F", "%5c"};

    // each value in TOMCAT_ESCAPE_CHARS_TO must match the corresponding char
    // in this array each value in this array should be at least 2 chars long
    // and begin with the two chars ",,".
    private static final String[] TOMCAT_ESCAPE_CHARS_TO = {",,25,,ps,,", ",,2E,,fs,,", ",,2F,,so,,", ",,5c,,rs,,"};


    private ServletContainerHelper() {}


      /**
     * Handles URL mangling issues so as to preserve visually the url
     * passed through even if it shows Web Servers servlet internal
     * quirks.
     * <BR>Current clean items:
     * <BR>filename with .js_
     * <BR>file:// protocol
     *
     * @param urlString is the url to be rectified.
     * @param isLink should be set to true if the URL is a link.
     * @return the corrected and clean up URL.
     */
    public static String encodeURL(String urlString, boolean isLink) {

        // Null input returns null.
        if (urlString == null) {
            return null;
        }

        // before anything, we will encode the URL
        String newURL = urlString;

        if (!isLink) {
            // Encodes the whole string, including ':' and '/'; the steps below restore '/', '?'
            // and "SESSION=".
            newURL = URLEncoder.encode(newURL);
        }
        // Note here that YES we have to swallow the exception
        // encodeLeftSide(), implements this locally so as to make
        // it cleaner and to avoid repeatedly declaring Exception management
        // at every places where encodeURL() is used.
        else {
            // Only the part before "://" is encoded; the rest is left as is.
            newURL = encodeLeftSide(urlString);
        }

        // decode things mangled by URLEncoder
        newURL = BufferedReplacer.replace(newURL, "%2F", "/");
        newURL = BufferedReplacer.replace(newURL, "%3F", "?");
        newURL = BufferedReplacer.replace(newURL, "SESSION%3D", "SESSION=", "g");

        // Deal with Tomcat mangling bad characters.
        for (int i = 0; i < ServletContainerHelper.TOMCAT_ESCAPE_CHARS_FROM.length; i++) {
            // Runs after URL encoding, so escapes produced by it are covered, e.g. "%2E" becomes
            // ",,2E,,fs,,".
            newURL = BufferedReplacer.replace(newURL, TOMCAT_ESCAPE_CHARS_FROM[i], TOMCAT_ESCAPE_CHARS_TO[i]);
        }

        // fix case of filename ending up with .jsp suffix
        newURL = mangleJspFilenameInUrl(newURL);

        // fix the case of file:// sent in URL
        newURL = mangleFileURL(newURL);

        return newURL;
    }

    /**
     * Inverse operation of encodeURL().
     */
    public static String repairURL(String urlString) {
      // Decodes the left side by default.
      return repairURL(urlString, true);
    }

    /**
     * Same as repairURL() but also allows to decide if we want to try to
     * decode the left side (before filename) of the URL.
     */
    public static String repairURL(String urlString, boolean decodeLeftSide) {
        // beware - order is critical here!
        String theURL = restoreJspFilenameInUrl(urlString);
        // ':' is restored before the protocol checks below, which look for "http:/" and the like.
        theURL = BufferedReplacer.replace(theURL, "%3A", ":");
        theURL = BufferedReplacer.replace(theURL, "%40", "@");
        // Restored file URLs already carry enough slashes, so the next step leaves them unchanged.
        theURL = restoreFileURL(theURL);
        theURL = restoreDoubleSlashInProtocol(theURL);
        for (int i = 0; i < ServletContainerHelper.TOMCAT_ESCAPE_CHARS_FROM.length; i++) {
            // Tomcat escapes are reversed only after the protocol fixes.
            theURL = BufferedReplacer.replace(theURL, TOMCAT_ESCAPE_CHARS_TO[i], TOMCAT_ESCAPE_CHARS_FROM[i]);
        }

        // decode things corrupted by URLEncoder
        if (decodeLeftSide) {
          theURL = decodeLeftSide(theURL);
        }

        return theURL;
    }

    /**
     * Replaces the mangled .js_ with .jsp.
     */
    private static String restoreJspFilenameInUrl(String containsMangled) {
        return BufferedReplacer.replace(containsMangled, JSP_MANGLED, JSP, 1, IGNORE_CASE);
    }

    /**
     * Replaces the mangled file:/// and file://// with the good ones.
     */
    private static String restoreFileURL(String containsMangled) {
        String normal = containsMangled;
        // Only one of the two mangled forms is restored per call.
        if (containsMangled.toLowerCase().indexOf(UNC_FILE_URL_MANGLED) != -1) {
            normal = BufferedReplacer.replace(containsMangled, UNC_FILE_URL_MANGLED, UNC_FILE_URL, 1, IGNORE_CASE);
        } else if (containsMangled.toLowerCase().indexOf(LOCAL_FILE_URL_MANGLED) != -1) {
            normal = BufferedReplacer.replace(containsMangled, LOCAL_FILE_URL_MANGLED, LOCAL_FILE_URL, 1, IGNORE_CASE);
        }
        return normal;
    }

    /**
     * Turns the single slash after a protocol (e.g. http:/) back into a double slash.
     */
    private static String restoreDoubleSlashInProtocol(String containsSingleSlash) {
        // Each pass searches for every protocol from start; the loop ends after a pass with no
        // match. start moves past the last match, so an already doubled slash is passed over
        // rather than matched again. Matching is case-insensitive, and the text keeps its case
        // because only a slash is inserted.
        int where = -1;
        int start = 0;
        int index = 0;
        boolean found = false;
        String restored = containsSingleSlash;

        do {
            found = false;
            if ((where = restored.toLowerCase().indexOf(HTTP_SINGLE_SLASH, start)) != -1) {
                index = where + HTTP_SINGLE_SLASH.length();
                restored = insertExtraSlash(restored, index);
                found = true;
            }
            if ((where = restored.toLowerCase().indexOf("http%3a/", start)) != -1) {
                index = where + "http%3a/".length();
                restored = insertExtraSlash(restored, index);
                found = true;
            }
            if ((where = restored.toLowerCase().indexOf(HTTPS_SINGLE_SLASH, start)) != -1) {
                index = where + HTTPS_SINGLE_SLASH.length();
                restored = insertExtraSlash(restored, index);
                found = true;
            }
            if ((where = restored.toLowerCase().indexOf("https%3a/", start)) != -1) {
                index = where + "https%3a/".length();
                restored = insertExtraSlash(restored, index);
                found = true;
            }
            if ((where = restored.toLowerCase().indexOf(FTP_SINGLE_SLASH, start)) != -1) {
                index = where + FTP_SINGLE_SLASH.length();
                restored = insertExtraSlash(restored, index);
                found = true;
            }
            if ((where = restored.toLowerCase().indexOf(FILE_SINGLE_SLASH, start)) != -1) {
                index = where + FILE_SINGLE_SLASH.length();
                restored = insertExtraSlash(restored, index);
                found = true;
            }
            if ((where = restored.toLowerCase().indexOf(NEWS_SINGLE_SLASH, start)) != -1) {
                index = where + NEWS_SINGLE_SLASH.length();
                restored = insertExtraSlash(restored, index);
                found = true;
            }
            start = index;
        } while (found);

        return restored;
    }

    /**
     * FILE hack for Tomcat; turn file:/// into filelocal:/ and file://// into fileunc:/
     */
    private static String mangleFileURL(String containsNormal) {
        String mangled = containsNormal;
        if (containsNormal.toLowerCase().indexOf(UNC_FILE_URL) != -1 || containsNormal.toLowerCase().indexOf("file%3a////") != -1) {
            mangled = BufferedReplacer.replace(mangled, UNC_FILE_URL, UNC_FILE_URL_MANGLED, 1, IGNORE_CASE);
            mangled = BufferedReplacer.replace(mangled, "file%3a////", UNC_FILE_URL_MANGLED, 1, IGNORE_CASE);
        } else if (containsNormal.toLowerCase().indexOf(LOCAL_FILE_URL) != -1 || containsNormal.toLowerCase().indexOf("file%3a///") != -1) {
            mangled = BufferedReplacer.replace(mangled, LOCAL_FILE_URL, LOCAL_FILE_URL_MANGLED, 1, IGNORE_CASE);
            mangled = BufferedReplacer.replace(mangled, "file%3a///", LOCAL_FILE_URL_MANGLED, 1, IGNORE_CASE);
        }
        return mangled;
    }

    /**
     * Replaces .jsp with mangled .js_.
     */
    private static String mangleJspFilenameInUrl(String containsDotJsp) {
        return BufferedReplacer.replace(containsDotJsp, JSP, JSP_MANGLED, 1, IGNORE_CASE);
    }


    /**
     * Inserts an extra / at the given position (i.e. http:/ becomes http://).
     */
    private static String insertExtraSlash(String containsSingleSlash, int where) {
        // Nothing is inserted when where is at or past the end, e.g. "http:/" at the very end
        // stays as is.
        StringBuffer temp = new StringBuffer(containsSingleSlash);

      // sanity check
      if (temp.length() <= where) {
        return containsSingleSlash;
      }

      // do not insert if we already have /, could occur
      // when persisted instances of lf have huge
      // amount of inserts and get several // in file:///'s
      if (temp.charAt(where) == '/') {
        return containsSingleSlash;
      }

        temp.insert(where, '/');
        return temp.toString();
    }



    //-------- URL Encode/Decode ---------------------------------------


    /** Returns the index where a possible URL filename starts in a string. */
    private static int filenameStartsWhere(String urlString) {
        // Returns the position of the first "://", or -1; both branches return the same value.
        int where = -1;
        if ( (where = urlString.indexOf("://")) != -1) {
          return where;
        }
        else {
          return where;
        }
    }

    /**
     * Encodes the left side of the URL using URLEncoder.encode().
     */
    private static String encodeLeftSide(String urlString) {

        try {
          int index = filenameStartsWhere(urlString);

          if (index != -1) {
            String libraryPath = urlString.substring(0, index);
            String remainder = urlString.substring(index);

            StringBuffer encodedPath = new StringBuffer(URLEncoder.encode(libraryPath));
            encodedPath.append(remainder);

            return encodedPath.toString();
          }
          else {
            return urlString;
          }
        }
        // unable to encode, ignore the error!
        catch (Exception e) {
          // On any exception the input is returned unchanged.
          return urlString;
        }
    }

    /**
     * Decodes the left side of the URL using URLDecoder.decode().
     */
    private static String decodeLeftSide(String urlString) {

        try {
          int index = filenameStartsWhere(urlString);

          if (index != -1) {
            String libraryPath = urlString.substring(0, index);
            String remainder = urlString.substring(index);

            // decode turns '+' into a space; a malformed '%' escape throws, and the input is then
            // returned unchanged.
            StringBuffer decodedPath = new StringBuffer(URLDecoder.decode(libraryPath));
            decodedPath.append(remainder);

            return decodedPath.toString();
          }
          else {
            return urlString;
          }
        }
        // unable to decode, ignore the error!
        catch (Exception e) {
          return urlString;
        }
    }
}
