/*
 * Provides a portal newspage component that shows a per-user list of links and an editor for that
 * list. The list is a serialized ArrayList of BookmarkSingleton kept in a file named from the
 * component key and the user's object key, under the user directory's elementcache/objects folder;
 * getData reads it and setConfiguration rewrites it. generate turns the list into an HTML fragment
 * saved through NewspageComponentUtility, and getComponentView returns the fragment generate last
 * saved. getConfigurationScreen emits a form whose client script edits the list in a select box
 * and, on submit, packs it into the BOOKMARKS field that setConfiguration parses.
 */
package com.ca.portal.base.components;

import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.i18n.LocaleUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;
import com.rallalin.eureka.portal.api.UserContext;
import com.rallalin.eureka.portal.api.newspage.NewspageComponent;
import com.rallalin.eureka.portal.api.newspage.NewspageComponentUtility;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

public class Bookmarks implements NewspageComponent {
    public static final boolean DEBUG = false;
    
    /**
     * Name under which generate saves and getComponentView loads the cached HTML; the two must use
     * the same value.
     */
    private static final String whoami = "bookmarks";

    /**
     * Shared instance created at class load; the public constructor still allows other instances,
     * each with its own key and utility.
     */
    private static Bookmarks instance = new Bookmarks();

    /**
     * Width 200 and height 300 for the detached window.
     */
    private static final Dimension detachedSize = new Dimension(200, 300);

    /**
     * Stays -1 until setComponentKey is called; the key is part of the storage file name and of
     * the form's save URL, so it has to be set before configuring or generating.
     */
    private long compKey = -1;

    private NewspageComponentUtility util = null;
    
    /**
     * Milliseconds since the epoch of the last notified() call, or -1 if it was never called.
     */
    private long lastNotified = -1;

    public Bookmarks() {
        // The utility is bound to this component and does the saving and loading of its rendered
        // HTML.
        this.util = new NewspageComponentUtility(this);
    }

    public static Bookmarks getInstance() {
        return instance;
    }

    public Dimension getDetachedSize() {
        return detachedSize;
    }

    public boolean isDetachable() {
        return true;
    }
    
    public boolean isMinimizable() {
        return true;
    }

    public long getComponentKey() {
        return compKey;
    }
    
    public void setComponentKey(long componentKey) {
        this.compKey = componentKey;
    }
    
    public void notified() {
        lastNotified = System.currentTimeMillis();
    }
    
    public long getLastNotified() {
        return lastNotified;
    }
    
    /**
     * Renders the stored list as one link per line inside a single-cell table and saves it as this
     * component's cached view; an absent or empty list yields the translated "No bookmarks
     * defined." text instead.
     */
    public void generate(UserContext uc) throws IOException {
        StringBuffer page = new StringBuffer();
        page.append("<TABLE CELLSPACING=\"0\" CELLPADDING=\"5\" WIDTH=\"100%\" BORDER=0>"
                + "<TR><TD>\n");
        // getData returns null when nothing is stored, and the check below treats that like an
        // empty list.
        ArrayList bookmarks = (ArrayList)getData(uc.getDirectory(), uc.getObjectKey());
        if (bookmarks != null && bookmarks.size() != 0) {
            Iterator i = bookmarks.iterator();
            while (i.hasNext()) {
                BookmarkSingleton bookmark = (BookmarkSingleton)i.next();
                // Alias, URL and target are HTML-escaped because they land in attribute values and
                // link text; a URL that isScriptURL flags is written as an empty HREF, so
                // "JavaScript:alert(1)" produces HREF="" while its alias still shows.
                page.append("<A HREF=\"")
                .append(isScriptURL(bookmark.getURL()) ? "" : escapeHtml(bookmark.getURL()))
                .append("\" TARGET=\"").append(escapeHtml(bookmark.getTarget()))
                .append("\">").append(escapeHtml(bookmark.getAlias())).append("</A><BR>\n");
            }
        } else {
            // The translator is picked from the user's locale string, so the empty-list message
            // follows the viewer's language.
            Translator translator = TranslatorController.getInstance()
            .getTranslatorForLocale(LocaleUtility.parseLocaleStr(uc.getLocaleStr()));
            page.append(translator.translate("No bookmarks defined."));
        }
        page.append("</TD></TR></TABLE>\n");
        this.util.saveHTML(uc, whoami, page.toString());
    }

    /**
     * Parses the BOOKMARKS field posted by the configuration form, replaces the stored file with
     * the new list and regenerates the view. If the field is absent the file is left as it is; if
     * it holds no tokens, the file is deleted and nothing is written, so the view shows the empty
     * message.
     */
    public void setConfiguration(UserContext uc, HashMap params) throws Exception 
    {
        ArrayList bookmarks = null;
        String chosenBM = (String)params.get("BOOKMARKS");
        if (chosenBM != null) {
            StringTokenizer work = new StringTokenizer(chosenBM," ", false);
            while (work.hasMoreTokens()) {
                if (bookmarks == null) {
                    bookmarks = new ArrayList();
                }
                String alias = unescape(work.nextToken());
                String urlAndTarget = unescape(work.nextToken());
                // The URL ends at the first space of the unescaped value and the target is
                // everything after it; change() in the client script refuses URLs containing
                // spaces, which keeps this split unambiguous.
                String url = urlAndTarget.substring(0,urlAndTarget.indexOf(' '));
                String target = urlAndTarget.substring(urlAndTarget.indexOf(' ')+1); 
                bookmarks.add(new BookmarkSingleton(alias, url,target));
            }
            // uc.getDirectory() is joined without a separator, so it is expected to end with one;
            // the resulting path must match the one getData builds.
            String dirName = uc.getDirectory() + "elementcache/objects";
            File d = new File(dirName);
            // mkdirs creates the objects folder on first use, so the write below has a parent
            // directory.
            d.mkdirs();
            String fileName = dirName + "/" + getComponentKey();
            fileName = fileName + "_" + uc.getObjectKey();
            File f = new File(fileName);
            // Deleting first means a submission with no bookmarks leaves no file behind, and
            // getData then returns null.
            if (f.exists()) {
                f.delete();
            }
            if (bookmarks != null) {
                try {
                    ObjectOutputStream os = null;
                    try {
                        os =
                            new ObjectOutputStream(
                                new BufferedOutputStream(new FileOutputStream(fileName)));
                        // The whole ArrayList is written as one object, which getData reads back
                        // with a single readObject.
                        os.writeObject(bookmarks);
                    } finally {
                        if (os != null) {
                            os.close();
                        }
                    }
                } catch (IOException e) {
                    // A write failure is only logged, and generate still runs below, rendering
                    // whatever getData can read.
                    Log.log(e);
                }
            }
        }
        // Regenerating here keeps the cached HTML in step with the file just written, even when
        // the BOOKMARKS field was absent.
        generate(uc);
    }

    /**
     * Builds the editing page: a select box listing the stored bookmarks, fields for the selected
     * one, and the script that manages the list in the browser. Nothing is saved here; saving
     * happens when the form posts to the workplace saveconfig URL for this component key, which
     * leads to setConfiguration.
     */
    public String getConfigurationScreen(UserContext uc, HashMap params )
                                                    throws Exception {
    
        StringBuffer toUser = new StringBuffer();
        Translator translator = TranslatorController.getInstance()
                                    .getTranslatorForLocale(
                                        LocaleUtility.parseLocaleStr
                                        (uc.getLocaleStr()));
    
        ArrayList bookmarks = (ArrayList)getData(uc.getDirectory(),
                                                 uc.getObjectKey());
        toUser.append("<FONT CLASS=title>")
            .append(translator.translate("Bookmarks Properties"))
            .append("</FONT><P>\n")
            .append("<TABLE WIDTH=100% BORDER=0 CELLSPACING=0 "+"CELLPADDING=4 "
                    + "BGCOLOR=#eeeeee CLASS=\"lightwash\"><TR><TD> ")
        .append(translator.translate("Select an existing bookmark to modify it or create a new one with the \"New\" button below. Bookmarks can be ordered using the arrow buttons. Select \"Commit Changes\" to save your bookmark list before exiting."))
        .append(" </TD></TR></TABLE>\n")
        .append("<FORM ACTION=\""+ PathUtility.getServletRootPath() + "workplace/saveconfig/")
        .append(getComponentKey()).append("/Save\" NAME=NEWS METHOD=POST ONSUBMIT='return complete();'>\n")
        .append(PortalHtmlHelper.putFormHiddenCharset(translator.getLocale()))
                    .append("<INPUT TYPE=HIDDEN NAME=BOOKMARKS>\n")
        .append("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=3 BGCOLOR=#eeeeee CLASS=lightwash>\n")
        .append(" <TR><TD VALIGN=TOP><TABLE><TR><TD>\n")
        .append("<CENTER>")
        .append("  <INPUT TYPE=BUTTON NAME=NEW VALUE=\"")
        .append(translator.translate("New")).append("\" ONCLICK=\"newBK()\"><p>\n")
        .append("    <A HREF=\"\" ONCLICK=\"up(); return false;\"><IMG SRC=/servlet/media/images/common/up.gif WIDTH=19 HEIGHT=19 BORDER=0></A><BR>")
        .append("    <A HREF=\"\" ONCLICK=\"remove(); return false;\"><IMG SRC=/servlet/media/images/common/del.gif WIDTH=19 HEIGHT=19 BORDER=0 VSPACE=4></A><BR>")
        .append("    <A HREF=\"\" ONCLICK=\"down(); return false;\"><IMG SRC=/servlet/media/images/common/down.gif WIDTH=19 HEIGHT=19 BORDER=0></A><BR>")
        .append("   </CENTER></TD></TR></TABLE>\n")
        .append("   </TD>\n")
        .append("   <TD VALIGN=TOP><TABLE><TR><TD>\n")
        .append("    <SELECT NAME=BK SIZE=10 ONFOCUS=\"normalize()\" ONCHANGE=\"loadBK()\">\n");
    
        // Holds the first bookmark, which is preselected and whose values prefill the Title, URL
        // and Target fields; it stays null when the list is empty, leaving those fields blank and
        // no radio button checked.
        BookmarkSingleton savedBookmark = null;
        if (bookmarks != null && bookmarks.size() > 0) {
            int cnt = 0;
            Iterator i = bookmarks.iterator();
            while( i.hasNext() ) 
            {
                BookmarkSingleton bookmark =
                    (BookmarkSingleton) i.next();
                if( cnt == 0 ) {
                    savedBookmark = bookmark;
                }
                // Each option's value is "url target" joined by one space and its text is the
                // alias; the client script splits values on that space, and complete() sends them
                // back in the same form.
                toUser.append("<OPTION VALUE=\"")
                    .append(escapeHtml(bookmark.getURL()))
                    .append(" ")
                    .append(escapeHtml(bookmark.getTarget()))
                    .append("\"")
                    .append(cnt == 0 ? " SELECTED" : "")
                    .append(">")
                    .append(escapeHtml(bookmark.getAlias()))
                    .append("</OPTION>");
                cnt++;
            }
        }
        // A trailing placeholder option, padded with non-breaking spaces to widen the box;
        // normalize() drops it on the first editing action so it is not submitted.
        toUser.append("    <OPTION VALUE=\"- -\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp")
            .append(";&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</OPTION>\n")
            .append("    </SELECT>\n")
            .append("   </TD></TR></TABLE></TD>\n")
            .append("   <TD>\n")
            .append("    <TABLE>\n")
            .append("     <TR>\n")
            .append("      <TD VALIGN=TOP>")
            .append(translator.translate("CONTENT_TITLE","Title:"))
            .append("</TD><TD><INPUT TYPE=TEXT NAME=ALIAS VALUE=\"")
            .append(savedBookmark == null ? "" : escapeHtml(savedBookmark.getAlias()))
            .append("\" ONBLUR=\"change()\" SIZE=30></TD>\n")
            .append("     </TR>\n")
            .append("     <TR>\n")
            .append("      <TD VALIGN=TOP>")
            .append(translator.translate("URL:"))
            .append("</TD><TD><INPUT TYPE=TEXT NAME=URL VALUE=\"")
            .append(savedBookmark == null ? "" : escapeHtml(savedBookmark.getURL()))
            .append("\" ONBLUR=\"change()\" SIZE=30></TD>\n")
            .append("     </TR>\n")
            .append(" <TR> ")
            .append(" <TD> ")
            .append(translator.translate("URL Examples:"))
            .append(" </TD><TD>")
            .append(" http://www.google.com ")
            .append(" </TD></TR><TR><TD></TD><TD>")
            .append(" http://www.yahoo.com ")
            .append("</TD> ")
            .append(" </TR>")
            .append("     <TR>\n")
            .append("      <TD VALIGN=TOP>")
            .append(translator.translate("Target:"))
            .append("</TD>\n")
            .append("      <TD>\n")
            .append("       <TABLE>\n")
            .append("        <TR>\n")
            .append("         <TD><INPUT TYPE=RADIO NAME=TGT VALUE=\"_self\" ONBLUR=\"change()\"");
        // Records whether the target matched one of the three named radio choices. If none did,
        // the fourth "Specific Window" choice is checked and the raw target goes into its text
        // box, so a target of "help" checks the fourth button and shows "help".
        boolean checked = false;
        if( savedBookmark != null && savedBookmark.getTarget().equals("_self") ) {
            toUser.append(" CHECKED");
            checked = true;
        }
        toUser.append("> ").append(translator.translate("Current Frame")).append("</TD>\n")
            .append("        </TR>\n")
            .append("        <TR>\n")
            .append("         <TD><INPUT TYPE=RADIO NAME=TGT VALUE=\"_top\" ONBLUR=\"change()\"");
        if( savedBookmark != null && savedBookmark.getTarget().equals("_top") ) {
            toUser.append(" CHECKED");
            checked = true;
        }
        toUser.append("> ").append(translator.translate("Whole Window")).append("</TD>\n")
            .append("        </TR>\n")
            .append("        <TR>\n")
            .append("         <TD><INPUT TYPE=RADIO NAME=TGT VALUE=\"_blank\" ONBLUR=\"change()\"");
        if( savedBookmark != null && savedBookmark.getTarget().equals("_blank") ) {
            toUser.append(" CHECKED");
            checked = true;
        }
        toUser.append("> ").append(translator.translate("New Window")).append("</TD>\n")
            .append("        </TR>\n")
            .append("        <TR>\n")
            .append("         <TD><INPUT TYPE=RADIO NAME=TGT ONBLUR=\"change()\"");
        if( savedBookmark != null && !checked ) {
            toUser.append(" CHECKED");
        }
        toUser.append("> ").append(translator.translate("Specific Window:"))
            .append(" <INPUT TYPE=TEXT NAME=TARGET VALUE=\"");
        if( savedBookmark != null && !checked ) {
            toUser.append(escapeHtml(savedBookmark.getTarget()));
        }
        // The script keeps every option in the "url target" form: newBK inserts an entry at the
        // top with target _self, remove shifts later entries up and selects the previous one (or
        // the new first one when the first was removed), up and down swap neighbours, change
        // copies the edited fields into the selected option, loadBK fills the fields from it, and
        // complete packs all options for submission. The functions other than setVals and loadBK
        // call normalize() first, which removes the placeholder option once, tracked by the
        // started flag.
        toUser.append("\" SIZE=8 ONFOCUS=\"setTGT()\" ONBLUR=\"setTGT; change()\"></TD>\n")
            .append("        </TR>\n")
            .append("       </TABLE>\n")
            .append("      </TD>\n")
            .append("     </TR>\n")
            .append("    </TABLE> \n")
            .append("   </TD>\n")
            .append("  </TR>\n")
            .append(" </TABLE>\n")
            .append("<P>\n")
            .append("  <INPUT TYPE=SUBMIT NAME=COMMIT VALUE=\"")
            .append(translator.translate("Save")).append("\">\n")
            .append("  <INPUT TYPE=SUBMIT NAME=CANCEL VALUE=\"")
            .append(translator.translate("Cancel")).append("\" ONCLICK=\"history.back();\">\n")
            .append("  <P>\n")
            .append("</FORM>\n")
            .append("<SCRIPT LANGUAGE=\"JavaScript\">\n")
            .append(" var started=false;\n")
            .append(" function newBK() {\n")
            .append("   normalize();\n")
            .append("   bk = document.NEWS.BK.options;\n")
            .append("   bk.length++;\n")
            .append("   for ( var i = bk.length - 1; i > 0; i-- ) {\n")
            .append("      bk[i].text = bk[i-1].text;\n")
            .append("      bk[i].value = bk[i-1].value;\n")
            .append("   }\n")
            .append("   bk[0].text = \"").append(translator.translate("New Bookmark")).append("\";\n")
            .append("   bk[0].value = ' _self';\n")
            .append("   setVals( bk[0].text, '', '_self' );\n")
            .append("   bk.selectedIndex = 0;\n")
            .append(" }\n")
            .append(" function setVals( v1, v2, v3 ) {\n")
            .append("   document.NEWS.ALIAS.value = v1;\n")
            .append("   document.NEWS.URL.value = v2;\n")
            .append("   t = document.NEWS.TGT;\n")
            .append("   if ( v3 == '_self' ) {\n")
            .append("     t[0].checked = true;\n")
            .append("     t[1].checked = false;\n")
            .append("     t[2].checked = false;\n")
            .append("     t[3].checked = false;\n")
            .append("     document.NEWS.TARGET.value = '';\n")
            .append("   } else if ( v3 == '_top' ) {\n")
            .append("     t[0].checked = false;\n")
            .append("     t[1].checked = true;\n")
            .append("     t[2].checked = false;\n")
            .append("     t[3].checked = false;\n")
            .append("     document.NEWS.TARGET.value = '';\n")
            .append("   } else if ( v3 == '_blank' ) {\n")
            .append("     t[0].checked = false;\n")
            .append("     t[1].checked = false;\n")
            .append("     t[2].checked = true;\n")
            .append("     t[3].checked = false;\n")
            .append("     document.NEWS.TARGET.value = '';\n")
            .append("   } else {\n")
            .append("     t[0].checked = false;\n")
            .append("     t[1].checked = false;\n")
            .append("     t[2].checked = false;\n")
            .append("     t[3].checked = true;\n")
            .append("     document.NEWS.TARGET.value = v3;\n")
            .append("   }\n")
            .append(" }\n")
            .append(" function setTGT() {\n")
            .append("   normalize();\n")
            .append("   t = document.NEWS.TGT;\n")
            .append("   t[0].checked = false;\n")
            .append("   t[1].checked = false;\n")
            .append("   t[2].checked = false;\n")
            .append("   t[3].checked = true;\n")
            .append(" }\n")
            .append(" function remove() {\n")
            .append("   normalize();\n")
            .append("   bk = document.NEWS.BK.options;\n")
            .append("   sel = bk.selectedIndex;\n")
            .append("   if ( sel == -1 ) return;\n")
            .append("   for ( var i = sel; i < bk.length-1; i++ ) {\n")
            .append("      bk[i].text = bk[i+1].text;\n")
            .append("      bk[i].value = bk[i+1].value;\n")
            .append("   }\n")
            .append("   bk.length--;\n")
            .append("   if ( sel == 0 ) {\n")
            .append("     if ( bk.length == 0 ) {\n")
            .append("       sel--;\n")
            .append("     }\n")
            .append("   } else {\n")
            .append("     sel--;\n")
            .append("   }\n")
            .append("   if ( sel >= 0 ) {\n")
            .append("      a = bk[sel].value.split( ' ' );\n")
            .append("      setVals( bk[sel].text, a[0], a[1] );\n")
            .append("      bk.selectedIndex = sel;\n")
            .append("   } else {\n")
            .append("     setVals( '', '', '' );\n")
            .append("   }\n")
            .append(" }\n")
            .append(" function complete() {\n")
            .append("   normalize();\n")
            .append("   bk = document.NEWS.BK.options;\n")
            .append("   var ret = '';\n")
            .append("   for ( var i = 0; i < bk.length; i++ ) {\n")
            .append("     if ( i > 0 ) {\n")
            .append("       ret += ' ';\n")
            .append("     }\n")
            .append("     ret += escape( bk[i].text ) + ' ' + escape( bk[i].value );\n")
            .append("   }\n")
            .append("   document.NEWS.BOOKMARKS.value = ret;\n")
            .append("   return true;\n")
            .append(" }\n")
            .append(" function normalize() {\n")
            .append("  if ( !started ) {\n")
            .append("        document.NEWS.BK.options.length--;\n")
            .append("          started = true;\n")
            .append("  }\n")
            .append(" }\n")
            .append(" function up() {\n")
            .append("   normalize();\n")
            .append("   bk = document.NEWS.BK;\n")
            .append("   sel = bk.selectedIndex;\n")
            .append("   if ( sel > 0 ) {\n")
            .append("     tmptext = bk.options[sel].text;\n")
            .append("     tmpvalue = bk.options[sel].value;\n")
            .append("     bk.options[sel].text = bk.options[sel-1].text;\n")
            .append("     bk.options[sel].value = bk.options[sel-1].value;\n")
            .append("     bk.options[sel-1].text = tmptext;\n")
            .append("     bk.options[sel-1].value = tmpvalue;\n")
            .append("     bk.options[sel-1].selected = true;\n")
            .append("   }\n")
            .append(" }\n")
            .append(" function down() {\n")
            .append("   normalize();\n")
            .append("   bk = document.NEWS.BK;\n")
            .append("   sel = bk.selectedIndex;\n")
            .append("   if ( sel < bk.length - 1 && sel > -1 ) {\n")
            .append("     tmptext = bk.options[sel].text;\n")
            .append("     tmpvalue = bk.options[sel].value;\n")
            .append("     bk.options[sel].text = bk.options[sel+1].text;\n")
            .append("     bk.options[sel].value = bk.options[sel+1].value;\n")
            .append("     bk.options[sel+1].text = tmptext;\n")
            .append("     bk.options[sel+1].value = tmpvalue;\n")
            .append("     bk.options[sel+1].selected = true;\n")
            .append("   }\n")
            .append(" }\n")
            .append(" function change() {\n")
            .append("   normalize();\n")
            .append("   bk = document.NEWS.BK;\n")
            .append("   sel = bk.selectedIndex;\n")
            .append("   if ( sel > -1 ) {\n")
            .append("     idx = document.NEWS.URL.value.indexOf( ' ' );\n")
            .append("     if ( idx > -1 ) {\n")
            .append("        alert( 'You cannot have any spaces in a URL.' );\n")
            .append("        return;\n")
            .append("     }\n")
            .append("     bk.options[sel].text = document.NEWS.ALIAS.value;\n")
            .append("     bk.options[sel].value = document.NEWS.URL.value + ' ';\n")
            .append("     t = document.NEWS.TGT;\n")
            .append("     tg = document.NEWS.TARGET.value;\n")
            .append("     if ( t[0].checked ) {\n")
            .append("       tg = '_self';\n")
            .append("     } else if ( t[1].checked ) {\n")
            .append("       tg = '_top';\n")
            .append("     } else if ( t[2].checked ) {\n")
            .append("       tg = '_blank';\n")
            .append("     }\n")
            .append("     bk.options[sel].value += tg;\n")
            .append("   } else {\n")
            .append("    if ( bk.options.length == 0 ) { \n")
            .append("      bk.options.length = 1;\n")
            .append("      bk.options[0].selected = true;\n")
            .append("      bk.options[0].text = document.NEWS.ALIAS.value;\n")
            .append("      bk.options[0].value = ' _self';\n")
            .append("      setVals( bk.options[0].text, '', '_self' );\n")
            .append("      bk.selectedIndex = 0;\n")
            .append("    } else {\n")
            .append("      bk.options[0].selected = true;\n")
            .append("      a = bk.options[0].value.split( ' ' );\n")
            .append("      setVals( bk.options[0].text, a[0], a[1] );\n")
            .append("    } \n")
            .append("   }\n")
            .append(" }\n")
            .append("  function loadBK() {\n")
            .append("    bk = document.NEWS.BK;\n")
            .append("    sel = bk.selectedIndex;\n")
            .append("    if ( sel > -1 ) {\n")
            .append("  a = bk.options[sel].value.split( ' ' );\n")
            .append("  setVals( bk.options[sel].text, a[0], a[1] );\n")
            .append("    }\n")
            .append("  }\n")
            .append("</SCRIPT>\n");
        return toUser.toString();
    }

    /**
     * Replaces the five characters that are special in HTML text and quoted attributes with
     * entities, so Tom's "A&B" becomes Tom&#39;s &quot;A&amp;B&quot;; null is returned unchanged.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reverses the client-side escape() function: %uXXXX and %XX become the coded character, and
     * every other character, including '+', is kept as is.
     */
    private static String unescape(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                // The %u form is tried first with four hex digits; on success i skips the "u" and
                // the digits, five characters in all, so "%u00E9" yields "é".
                int v = (i + 1 < s.length() && s.charAt(i + 1) == 'u') ? hexValue(s, i + 2, 4) : -1;
                if (v >= 0) {
                    sb.append((char) v);
                    i += 5;
                    continue;
                }
                // Otherwise two hex digits are tried, so "%41" yields "A"; a "%" followed by
                // neither form is kept literally, as in "100%".
                v = hexValue(s, i + 1, 2);
                if (v >= 0) {
                    sb.append((char) v);
                    i += 2;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns the value of len hex digits starting at start, or -1 if they are missing or invalid.
     */
    private static int hexValue(String s, int start, int len) {
        // Prevents reading past the end, so a "%" near the end of the string is kept as is.
        if (start + len > s.length()) {
            return -1;
        }
        int v = 0;
        for (int k = start; k < start + len; k++) {
            int d = Character.digit(s.charAt(k), 16);
            if (d < 0) {
                return -1;
            }
            // Digits accumulate most significant first, and Character.digit accepts either case:
            // "4A" or "4a" gives 4*16+10 = 74.
            v = v * 16 + d;
        }
        return v;
    }

    /**
     * Tells whether a URL uses the javascript: scheme, ignoring case and first dropping every
     * character at or below the space character, so " Java Script:alert(1)" and "java\tscript:x"
     * both count; null gives false.
     */
    private static boolean isScriptURL(String url) {
        if (url == null) {
            return false;
        }
        StringBuffer sb = new StringBuffer(url.length());
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c > ' ') {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString().startsWith("javascript:");
    }

    /**
     * Reads the list stored for this component key and the given object key. Returns null when no
     * file exists or readObject fails; I/O and class errors are logged, while a missing file is
     * not.
     */
    private Object getData(String mountDir, long objectKey)
    {
        Object object = null;
        String filename = mountDir + "elementcache/objects/" + getComponentKey();
        filename = filename + "_" + objectKey;
        try {
            ObjectInputStream is = null;
            try {
                is = new ObjectInputStream(new BufferedInputStream(
                                new FileInputStream(filename)));
                object = is.readObject();
            } finally {

                // Closing in finally releases the file even when readObject throws.
                if(is != null)
                    is.close();
            }
        } catch(FileNotFoundException e) {
                return object;
        } catch(IOException e) {
                Log.log(e);
        } catch(ClassNotFoundException e) {
                Log.log(e);
        }
        return object;
    }

    public String getTitle(UserContext uc) {
        Translator translator = TranslatorController.getInstance()
                                    .getTranslatorForLocale(
                                        LocaleUtility.parseLocaleStr(uc
                                                .getLocaleStr()));
        // The title is translated for the user's locale string, whereas getDescription receives
        // the Locale directly.
        return translator.translate("Bookmarks");
    }

    public String getComponentView(UserContext uc) throws Exception {
        // Returns the HTML that generate last saved under the same whoami name.
        return util.loadHTML(uc, whoami);
    }

    public boolean isConfigurable() {
        return true;
    }

    public String getDescription(Locale locale) {
        Translator translator = TranslatorController.getInstance()
                .getTranslatorForLocale(locale);
        return translator
                .translate("A set of frequently visited web locations.");
    }
}
