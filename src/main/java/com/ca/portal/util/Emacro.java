/*
 * Expands "<EMACRO name/>" tags in page text into server addresses, media and template paths,
 * session values, translated strings, dates and fetched include content. parse first hands the
 * text to parseDynamicMacros, which resolves date, time and user tags and writes every other tag
 * back in trimmed form. parse then substitutes the fixed tags and, when a session is given, the
 * template, start and resource-bundle tags, while parseTemplate applies only the fixed and
 * template-key tags. I-FILE and I-URL tags go through iParse, which fetches the target and runs
 * parse on it again, so includes are expanded recursively. Each pass copies the text before a tag
 * and its replacement into a buffer and continues after the tag, so inserted values are not
 * rescanned.
 */
package com.ca.portal.util;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.properties.HttpHeaders;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Security;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.util.io.CharacterIO;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The Emacro class is used to insert dynamic content into HTML documents served by the portal.
 * Emacros are specified in the HTML documents as follows:
 * 
 * <EMACRO macroName/>
 * 
 */
public class Emacro {

    /**
      * Parses raw content with defined variables.
      * All emacros are replaced with there respective values and the resulting string is returned.
      *
      * @param content content to be parsed.
      * @param portalSession parsable session with user settings.
      * @return the parsed content.
      */
    public static String parse(String content, PortalSession portalSession) {
      // Shorter text cannot hold a complete tag such as "<EMACRO HOST/>" (14 characters), so it is
      // returned untouched; unlike parseTemplate, content must not be null here.
      if (content.length() < 14) {
        return content;
      }
      // Date, time and user tags are resolved before the loop below; unknown tags come back as
      // "<EMACRO name/>" with the name trimmed, so this loop still finds them.
      content = parseDynamicMacros(content, portalSession);
      boolean found = false;
      int offset = 0;
      String insert = "";
      StringBuffer buffContent = null;

      // Only these exact upper-case spellings are replaced up front across the whole text; any
      // other spelling reaches the loop, matches no branch and is kept.
      content = BufferedReplacer.replace(content, "<EMACRO PORTAL-RELURL/>", PathUtility.getServletRootPath());
      content = BufferedReplacer.replace(content, "<EMACRO MEDIA-RELURL/>", PathUtility.getMediaRootPath());
      // The prefix is 8 characters and endOffset is measured from just past it, so a tag spans
      // offset to offset+endOffset+10. For "<EMACRO HOST/>" at 0, endOffset is 4, the name is
      // "HOST" and the text resumes at 14.
      while ((offset = content.indexOf("<EMACRO ", offset)) != -1) {
        int endOffset = content.substring(offset+8).indexOf("/>");
        // Without a closing "/>" later in the text the prefix is left in place and the search
        // moves past it.
        if (endOffset < 0) {
          offset += 8;
          continue;
        }
        String macro = content.substring(offset, offset + endOffset+10).trim();
        // Blanks around the name are trimmed, so "<EMACRO  HOST />" matches HOST as well.
        macro = content.substring(offset + 8, offset + 8 + endOffset).trim();
        found = false;
        // Number of characters after the closing "/>" to drop along with the tag; only
        // resource-bundle tags with arguments set it.
        int skip = 0;

        // Names in this chain are compared ignoring case, except the XMLATTR, I-FILE and I-URL
        // prefixes, which are case-sensitive.
        if (macro.equalsIgnoreCase("PORTAL-URL")) {
          insert = MiscUtils.portalAddress(Local.getServer());
          found = true;
        } else if (macro.equalsIgnoreCase("HOST")) {
          insert = Local.getInstance().get("host.name");
          found = true;
        } else if (macro.equalsIgnoreCase("PROTOCOL")) {
          insert = Local.getInstance().get("host.protocol.scheme");
          found = true;
        } else if (macro.equalsIgnoreCase("PORT")) {
          insert = Local.getInstance().get("host.port");
          found = true;
        } else if (macro.equalsIgnoreCase("JAVASCRIPT-RELURL")) {
        	insert = PathUtility.getJavaScriptRootPath();
        	found = true;
        }else if (macro.equalsIgnoreCase("EXTENSION-IMG") || macro.equalsIgnoreCase("EXTERNAL-IMG")) {
          insert = new StringBuffer().append(PathUtility.getMediaRootPath()).append("images/ext/").toString();
          found = true;
        } else if (macro.equalsIgnoreCase("COMMON-IMG")) {
          insert = new StringBuffer().append(PathUtility.getMediaRootPath()).append("images/common/").toString();
          found = true;
        } else if (macro.equalsIgnoreCase("APPLET_ROOT_PATH")) {
          insert = PathUtility.getMediaRootPath();
          found = true;
        } else if (macro.equalsIgnoreCase("EUREKAURL")) {
          insert = MiscUtils.portalAddress(Local.getServer());
          found = true;
        } else if (macro.equalsIgnoreCase("EUREKARELURL")) {
          insert = PathUtility.getServletRootPath();
          found = true;
        } else if (macro.equalsIgnoreCase("EUREKAPATH") || macro.equalsIgnoreCase("PORTAL-PATH")) {
          insert = GlobalData.contentDir;
          found = true;
        } else if (macro.equalsIgnoreCase("B-IMG")) {
          insert = new StringBuffer().append(PathUtility.getMediaRootPath()).append("images/common/").toString();
          found = true;
        } else if (macro.equalsIgnoreCase("E-IMG")) {
          insert = new StringBuffer().append(PathUtility.getMediaRootPath()).append("images/ext/").toString();
          found = true;
        } else if (macro.equalsIgnoreCase("C-IMG")) {
          insert = new StringBuffer().append(PathUtility.getMediaRootPath()).append("images/common/").toString();
          found = true;

        //---------------------------------------------
        //  XML Macros
        //---------------------------------------------
        } else if (macro.startsWith("XMLATTR")) {
          // Skips "XMLATTR" and one separator character, so "XMLATTR a<b" inserts the escaped form
          // of "a<b".
          insert = XMLUtility.escape(macro.substring(8));
          found = true;

        //---------------------------------------------
        //  File/URL insert macros
        //  These are parsed and output is inserted
        //---------------------------------------------
        } else if (macro.startsWith("I-FILE") || macro.startsWith("I-URL")) {
          // The whole name, prefix included, is passed on, and iParse decides between a template
          // include and a full URL.
          insert = iParse(macro, portalSession);
          found = true;
        }

        // Template, start-page and translation tags need the session; without one, any tag not
        // matched above is logged and kept, unless it starts with PREPARSE or T-KEY.
        if (portalSession != null && !found) {    //Note!! not one of these has been found...
          //---------------------------------------------
          //  Static content substitutions
          //---------------------------------------------
          if (macro.equalsIgnoreCase("T-IMG")) {
            // Template paths use the session's template key: media root + "templates/" + key +
            // "/images/".
            insert = new StringBuffer().append(PathUtility.getMediaRootPath()).append("templates/").append(portalSession.getTemplateKey()).append("/images/").toString();
            found = true;

          } else if (macro.equalsIgnoreCase("TEMPLATE-KEY")) {
            insert = new StringBuffer().append("").append(portalSession.getTemplateKey()).toString();
            found = true;

          } else if (macro.equalsIgnoreCase("T-KEY")) {
            insert = new StringBuffer().append("").append(portalSession.getTemplateKey()).toString();
            found = true;

          } else if (macro.equalsIgnoreCase("TEMPLATE-DIR")) {
            insert = new StringBuffer().append(PathUtility.getMediaRootPath()).append("templates/").append(portalSession.getTemplateKey()).append("/").toString();
            found = true;

          } else if (macro.equalsIgnoreCase("TEMPLATE-URL")) {
            insert = new StringBuffer().append(MiscUtils.httpAddress(Local.getServer())).append(PathUtility.getMediaRootPath()).append("templates/").append(portalSession.getTemplateKey()).append("/").toString();
          	found = true;

          } else if (macro.equalsIgnoreCase("START")) {
            insert = new StringBuffer().append(PathUtility.getServletRootPath()).append("workplace").toString();
            found = true;
          }

          //---------------------------------------------
          //  Multi-lingual support
          //---------------------------------------------
          else {
            // look for ResourceBundle tags
            int idx = macro.indexOf(" ");
            // A name containing a blank is a resource-bundle tag: the part before the first blank
            // is a key or "-1", the rest is the text, so "12 Hello {0}" gives key "12" and text
            // "Hello {0}".
            if (idx > -1) {
              String num = macro.substring(0, idx);
              String string = macro.substring(idx + 1);
              if (string.indexOf("{0}") != -1) {
                // arguments follow the tag, separated by '<' and terminated by '>'
                int start = offset + 11 + endOffset;
                // Arguments run to the next ">" in the text; for "<EMACRO 12 Hi {0}/><Bob>" vars
                // is "Bob". Several arguments are split by "<", so "<a<b>" gives "a" and "b".
                String vars = content.substring(start, start + content.substring(start).indexOf(">"));
                StringTokenizer st = new StringTokenizer(vars, "<", false);
                String[] args = new String[st.countTokens()];
                int tokCount = 0;
                while (st.hasMoreTokens()) {
                  args[tokCount++] = st.nextToken();
                }
                // A key of "-1" means the text itself is translated with no bundle key.
                if (num.equals("-1")){
                  insert = portalSession.getTranslator().translate(string, args);
                }else {
                  insert = portalSession.getTranslator().translate(num, string, args);
                }
                // Adds the opening "<" and closing ">" so the whole argument list is cut with the
                // tag; for "Bob" skip is 5.
                skip = vars.length() + 2;

              } else {
                if (num.equals("-1")){
                  insert = portalSession.getTranslator().translate(string);
                } else {
                  insert = portalSession.getTranslator().translate(num, string);
                }
              }
              found = true;

            } else if (!found && !macro.startsWith("PREPARSE") && !macro.startsWith("T-KEY")) {
              //Note!!!  we're not in a resource bundle either!
              //we need to log that here...
              Log.log("Emacro not found: " + macro);
            }
          }
        } else if (!found && !macro.startsWith("PREPARSE") && !macro.startsWith("T-KEY")) {
          //Note!!!  we're not in a resource bundle either!
          //we need to log that here...
          Log.log("Emacro not found: " + macro);
        }

        if (buffContent == null) {
          buffContent = new StringBuffer();
        }
        // Text before the tag is copied unchanged, followed by the replacement or, when nothing
        // matched, the rebuilt tag.
        buffContent.append(content.substring(0, offset));
        if (found) {
          buffContent.append(insert);
        } else {
          // Unmatched tags are kept in trimmed form, but the scan still moves past them, so the
          // loop always ends.
          buffContent.append(new StringBuffer().append("<EMACRO ").append(macro).append("/>").toString());
        }

        // Continuing from the start of the remaining text means nothing already copied, including
        // inserted values, is scanned again.
        content = content.substring(offset + endOffset + 10 + skip);
        offset = 0;
      }

      if (buffContent != null) {
        buffContent.append(content);
      }

      // When no tag was found the buffer was never created, and the text after the two fixed
      // replacements is returned.
      return (buffContent == null) ? content : buffContent.toString();

    }

    /**
      * parse raw content with defined variables
      * all emacros are replaced with there respective values and the
      * resulting string is returned.
      * <p/>
      * NOTE: This method should ONLY be used to parse template related macros,
      *  not user related macros.
      *
      * @param content content to be parsed.
      * @param templateKey key of the template used for template macros.
      * @return resulting String after the parse has looked for defined emacros
      */
    public static String parseTemplate(String content, int templateKey) {
      // Unlike parse, null is accepted and returned as is.
      if (content == null || content.length() < 14) {
        return content;
      }
      boolean found = false;
      int offset = 0;
      String insert = "";
      StringBuffer buffContent = null;

      content = BufferedReplacer.replace(content, "<EMACRO PORTAL-RELURL/>", PathUtility.getServletRootPath());
      content = BufferedReplacer.replace(content, "<EMACRO MEDIA-RELURL/>", PathUtility.getMediaRootPath());
      // Same scanning as parse, but with a numeric template key and no session: there are no
      // translation, date or user tags, unknown tags are kept without logging, and skip stays 0.
      while ((offset = content.indexOf("<EMACRO ", offset)) != -1) {
        int endOffset = content.substring(offset+8).indexOf("/>");
        if (endOffset < 0) {
          offset += 8;
          continue;
        }
        String macro = content.substring(offset, offset + endOffset+10).trim();
        macro = content.substring(offset + 8, offset + 8 + endOffset).trim();
        found = false;
        int skip = 0;

        if (macro.equalsIgnoreCase("PORTAL-URL")) {
          insert = MiscUtils.portalAddress(Local.getServer());
          found = true;
        } else if (macro.equalsIgnoreCase("EXTENSION-IMG") || macro.equalsIgnoreCase("EXTERNAL-IMG")) {
          insert = new StringBuffer().append(PathUtility.getMediaRootPath()).append("images/ext/").toString();
          found = true;
        } else if (macro.equalsIgnoreCase("COMMON-IMG")) {
          insert = new StringBuffer().append(PathUtility.getMediaRootPath()).append("images/common/").toString();
          found = true;
        } else if (macro.equalsIgnoreCase("EUREKAURL")) {
          insert = MiscUtils.portalAddress(Local.getServer());
          found = true;
        } else if (macro.equalsIgnoreCase("EUREKARELURL")) {
          insert = PathUtility.getServletRootPath();
          found = true;
        } else if (macro.equalsIgnoreCase("EUREKAPATH") || macro.equalsIgnoreCase("PORTAL-PATH")) {
          insert = GlobalData.contentDir;
          found = true;
        } else if (macro.equalsIgnoreCase("B-IMG")) {
          insert = new StringBuffer().append(PathUtility.getMediaRootPath()).append("images/common/").toString();
          found = true;
        } else if (macro.equalsIgnoreCase("E-IMG")) {
          insert = new StringBuffer().append(PathUtility.getMediaRootPath()).append("images/ext/").toString();
          found = true;
        } else if (macro.equalsIgnoreCase("C-IMG")) {
          insert = new StringBuffer().append(PathUtility.getMediaRootPath()).append("images/common/").toString();
          found = true;
        } else if (macro.equalsIgnoreCase("T-IMG")) {
          // Key 3, for example, gives media root + "templates/3/images/".
          insert = new StringBuffer().append(PathUtility.getMediaRootPath()).append("templates/").append(templateKey).append("/images/").toString();
          found = true;

        } else if (macro.equalsIgnoreCase("TEMPLATE-KEY")) {
          insert = new StringBuffer().append("").append(templateKey).toString();
          found = true;

        } else if (macro.equalsIgnoreCase("T-KEY")) {
          insert = new StringBuffer().append("").append(templateKey).toString();
          found = true;

        } else if (macro.equalsIgnoreCase("TEMPLATE-DIR")) {
          insert = new StringBuffer().append(PathUtility.getMediaRootPath()).append("templates/").append(templateKey).append("/").toString();
          found = true;

        } else if (macro.equalsIgnoreCase("TEMPLATE-URL")) {
          insert = new StringBuffer().append(MiscUtils.httpAddress(Local.getServer())).append(PathUtility.getMediaRootPath()).append("templates/").append(templateKey).append("/").toString();
        	found = true;
        } else if (macro.equalsIgnoreCase("START")) {
          insert = new StringBuffer().append(PathUtility.getServletRootPath()).append("workplace").toString();
          found = true;
        }

        if (buffContent == null) {
          buffContent = new StringBuffer();
        }
        buffContent.append(content.substring(0, offset));
        if (found) {
          buffContent.append(insert);
        } else {
          buffContent.append(new StringBuffer().append("<EMACRO ").append(macro).append("/>").toString());
        }

        content = content.substring(offset + endOffset + 10 + skip);
        offset = 0;
      }

      if (buffContent != null) {
        buffContent.append(content);
      }

      return (buffContent == null) ? content : buffContent.toString();

    }

    /**
     * Returns the fetched and parsed text for an I-FILE or I-URL tag, or an HTML comment holding
     * "no data" when a file URL is refused or any step fails.
     */
    private static String iParse(String p_parse, PortalSession p_session) {
      String string = "";
      // "I-FILE" is 6 characters and "I-URL" 5; substring(len + 1) also drops the separator, so
      // "I-FILE menu.html" yields "menu.html".
      int len = (p_parse.startsWith("I-FILE")) ? 6 : 5;
      boolean isFile = (len == 6);
      URL u = null;
      BufferedReader br = null;

      try {
        if (isFile) {
          // An I-FILE name is resolved under the media root's "templates/include/" folder on this
          // server, using the configured scheme, host name and port.
          u = new URL(new StringBuffer()
              .append(Local.getInstance().get("host.protocol.scheme"))
              .append("://").append(Local.getInstance().get("host.name"))
              .append(":").append(Local.getInstance().get("host.port"))
              .append(PathUtility.getMediaRootPath())
              .append("templates/include/")
              .append(p_parse.substring(len + 1))
              .toString());
        } else {
          u = new URL(p_parse.substring(len + 1));
        }

        // file: URLs are only inserted through I-URL when the
        // security settings allow it
        boolean allowiurl = ("true".equalsIgnoreCase(Security.getInstance().get("allow.preparsed.urls.iurl")));
        boolean fileprotocol = "file".equalsIgnoreCase(u.getProtocol());

        // Only I-URL is checked; the setting counts as on only when it equals "true" in any case.
        if (!isFile) {
          if (!allowiurl && fileprotocol) {
            return "\n<!-- \n//no data\n//-->\n";
          }
        }

        // open the connection before the try so we don't have to close an object
        // that's not been opened yet.
        URLConnection uc = u.openConnection();
        try {
          uc.setDoOutput(false);
          uc.setDoInput(true);
          uc.setAllowUserInteraction(false);

          // Headers are added before the body is read, since a URLConnection accepts request
          // headers only before it connects.
          HttpHeaders.addHeaders(uc);

          byte[] bytes = CharacterIO.readURLAsBytes(uc);

          // First, we attempt to determine the stream's encoding.
          String contentEncoding = uc.getContentEncoding();
          // Without a content encoding the charset is taken from the content type: "text/html;
          // charset=\"UTF-8\"" gives UTF-8, the quotes being turned into blanks and trimmed away.
          // With no charset the encoding is left empty.
          if (contentEncoding == null) {
            String contentType = uc.getContentType();

            int charsetpos = contentType.toLowerCase().indexOf("charset=");
            // A position of 0 would mean the type itself starts with "charset=", which is not
            // taken as a charset.
            if (charsetpos > 0) {
              // Found a charset
              charsetpos += 8;
              contentEncoding = contentType.substring(charsetpos).replace('"', ' ').trim();
            } else {
              contentEncoding = "";
            }
          }

          // Convert stream to a String using appropriate encoding.
          if (CharacterIO.checkUTF8(bytes)) {
            // UTF-8 is contained so the charset is definitely UTF-8. (no other legal possibilities)
            string = new String(bytes, "UTF-8");
          }
          else if (p_parse.substring(len + 1).startsWith("http://www.business.com/")&& CharacterIO.checkISO88591(bytes)) {
            // replaces non-breaking spaces (0xA0) with plain spaces
            for (int i = 0; i < bytes.length; i++) {
              // This byte rewrite runs only for one fixed URL prefix and only when the bytes pass
              // the Latin-1 check.
              if (bytes[i] == (byte) 0xA0) {
                bytes[i] = (byte) 0x20;
              }
            }
            string = new String(bytes, "ISO-8859-1");
          } else if (contentEncoding.length() > 0) {
            // A header charset is used only when the bytes are not valid UTF-8 and the Latin-1
            // case did not apply; an unsupported charset name throws an IOException, which yields
            // the "no data" comment.
            string = new String(bytes, contentEncoding);
          } else {

            // Several encodings are in use for Japanese,
            // so we use autodetect to get correct results.
            if (p_session != null && Locale.JAPANESE.equals(p_session.getTranslator().getLocale())) {
              // Reached only when no charset was found; the translator locale must equal the plain
              // Japanese locale.
              string = new String(bytes, "JISAutoDetect");
            } else {
              // We cannot determine the encoding for sure, so the platform default is used.
              // If this fails, the user will need to ask the thirdparty to specify encoding:
              // e.g. by adding <meta http-equiv="Content-type" content="text/html; charset=utf-8" /> in html
              // or by specifying an encoding in the http header.
              string = new String(bytes);
            }
          }
          // Included text is expanded with the same session, so tags inside it, including further
          // I-FILE or I-URL tags, are resolved too.
          string = parse(string, p_session);
        } catch (IOException e) {
          // well if we missed it, we insert some fake content for html.
          // don't forget if anything else modifies the page
          // you need to check for the fake content and remove it.
          return "\n<!-- \n//no data\n//-->\n";
        } finally {
          if (br != null) {
            try {
              br.close();
            } catch (IOException ioe) {
              // doesn't matter, nothing you can do.
            }
          }
        }

      } catch (Exception ex) {

        // don't forget if anything else modifies the page
        // you need to check for the fake content and remove it.
        string = "\n<!-- \n//no data\n//-->\n";
      }

      return string;
    }

    /**
     * Resolves the tags that getDynamicMacroInsert knows and rebuilds every other tag in trimmed
     * form; it stops at the first "<EMACRO " with no closing "/>" and appends the rest unchanged.
     */
    public static String parseDynamicMacros(String content, PortalSession p_session) {
      boolean found = false;
      int offset = 0;
      String insert = "";
      StringBuffer buffContent = new StringBuffer("");

      // The search always starts at 0 because content is cut after each tag.
      while ((offset = content.indexOf("<EMACRO ")) != -1) {
        String macro = getMacro(content, offset);
        // length of the untrimmed macro text, so surrounding blanks are skipped too
        int endOffset = content.substring(offset + 8).indexOf("/>");
        if (endOffset < 0) {
          break;
        }
        insert = getDynamicMacroInsert(macro, p_session);
        // An empty insert counts as not found, so a tag whose value is empty is written back
        // rather than removed.
        found = (insert.length() > 0);
        int skip = 0;
        buffContent.append(content.substring(0, offset));
        if (found) {
          buffContent.append(insert);
        } else {
          buffContent.append(new StringBuffer().append("<EMACRO ").append(macro).append("/>").toString());
        }

        // Drops the tag through its "/>"; skip is always 0 here.
        content = content.substring(offset + endOffset + 10 + skip);
        offset = 0;
      }

      buffContent.append(content);
      return buffContent.toString();
    }

    /**
     * Returns the trimmed name between the 8-character prefix and the first following "/>", or ""
     * when there is none.
     */
    private static String getMacro(String content, int offset) {
      // Get the macro using the offset
      int endOffset = content.substring(offset + 8).indexOf("/>");
      if (endOffset < 0) {
        return "";
      }
      return content.substring(offset + 8, offset + 8 + endOffset).trim();
    }

    /**
     * Returns the value for a date, time or session tag, or "" for any other name, which the
     * caller treats as not found.
     */
    private static String getDynamicMacroInsert(String macro, PortalSession p_session) {
      String insert = "";
      boolean found = false;
      DateFormat df;
      SimpleDateFormat formatter;
      if (macro.equalsIgnoreCase("DATE")) {
        df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        formatter = (SimpleDateFormat) df;
        // Month abbreviation, two-digit day and four-digit year in the default locale.
        formatter.applyPattern("MMM dd yyyy");
        insert = formatter.format(new Date());
        found = true;
      } else if (macro.equalsIgnoreCase("TIME")) {
        df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        formatter = (SimpleDateFormat) df;
        // Twelve-hour clock with an AM/PM marker.
        formatter.applyPattern("hh:mm aa");
        insert = formatter.format(new Date());
        found = true;
      } else if (macro.equalsIgnoreCase("DATETIME")) {
        try {
          // Here the name is DATETIME in some letter case, so substring(8) is "" and parsing
          // fails; the catch then formats the current time.
          insert = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(new Date(Long.parseLong(macro.substring(8))));
        } catch (NumberFormatException nfe) {
          insert = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(new Date(System.currentTimeMillis()));
        }
        found = true;
      } else if (p_session != null && !found) {
        // These case-sensitive prefixes are followed by milliseconds since the epoch, so
        // "DATETIME0" formats time 0 in the translator's locale. DATETIME and DATES are tested
        // before DATE because both also start with "DATE".
        if (macro.startsWith("DATETIME")) {
          insert = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, p_session.getTranslator().getLocale()).format(new Date(Long.parseLong(macro.substring(8))));
          found = true;
        } else if (macro.startsWith("DATES")) {
          insert = DateFormat.getDateInstance(DateFormat.SHORT, p_session.getTranslator().getLocale()).format(new Date(Long.parseLong(macro.substring(5))));
          found = true;

        } else if (macro.startsWith("DATE")) {
          // A bare "DATE" was taken by the first branch, so this branch sees names with characters
          // after the prefix.
          insert = DateFormat.getDateInstance(DateFormat.LONG, p_session.getTranslator().getLocale()).format(new Date(Long.parseLong(macro.substring(4))));
          found = true;

        } else if (macro.equalsIgnoreCase("USERNAME")) {
          insert = p_session.getUserName();
          found = true;
        } else if (macro.equalsIgnoreCase("USERKEY")) {
          insert = Long.toString(p_session.getUserKey());
          found = true;
        } else if (macro.equalsIgnoreCase("SESSIONID")) {
          insert = p_session.getId();
          found = true;
        }
      }
      return insert;
    }
}
