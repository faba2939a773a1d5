/*
 * Describes a page template: its keys, name, description, locale, frame and cache settings, CSS
 * file names, and a map of lookup strings keyed by Integer item indices. The main template text
 * and the backing ObjectRec are fetched lazily from TemplateManager and ObjectRecDbAdapter and
 * kept in fields. Group assignments are loaded through DocumentGroupsRecDbAdapter using the
 * ObjectRec's key, and the record's group owner is appended to them. Templates sort by name using
 * a shared default-locale Collator.
 */
package com.ca.portal.base.object;

import com.ca.portal.base.dbadapter.DocumentGroupsRecDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.template.TemplateManager;
import com.ca.portal.util.Log;

import java.text.Collator;
import java.util.HashMap;
import java.util.Map;

public class Template implements Cloneable, Comparable {

    /**
     * Item indices from 0 through 58, used as Integer keys into lookups; NUM_LOOKUPS equals the
     * number of these indices.
     */
    public static final int T_FRONTLIB       = 0;
    public static final int T_GROUP          = 1;
    public static final int T_LIBHEAD        = 2;
    public static final int T_LIBFOOT        = 3;
    public static final int T_PUBBUTTON      = 4;
    public static final int T_CFOLDERBUTTON  = 5;
    public static final int T_COPYBUTTON     = 6;
    public static final int T_MOVEBUTTON     = 7;
    public static final int T_TOOLBARBG      = 8;
    public static final int PROP_PUB_TAB_COLOR = 9;
    public static final int T_NAMEHEAD       = 10;
    public static final int T_DATEHEAD       = 11;
    public static final int T_OPTIONHEAD     = 12;
    public static final int T_FRONTCHAN      = 13;
    public static final int T_FRONTMES       = 14;
    public static final int T_CHANHEAD       = 15;
    public static final int T_CHANFOOT       = 16;
    public static final int T_MESHEAD        = 17;
    public static final int T_MESFOOT        = 18;
    public static final int T_CCHANBUTTON    = 19;
    public static final int T_CMESBUTTON     = 20;
    public static final int T_NEWSHEAD       = 21;
    public static final int T_NEWSFOOT       = 22;
    public static final int T_PROFHEAD       = 23;
    public static final int T_PROFFOOT       = 24;
    public static final int T_SEARCHHEAD     = 25;
    public static final int T_SEARCHFOOT     = 26;
    public static final int T_ADMINHEAD      = 27;
    public static final int T_MYINTERESTS    = 28;
    public static final int T_ADMINBUTTON    = 29;
    public static final int T_ZIPON    = 30;
    public static final int T_ZIPOFF    = 31;
    public static final int T_TEMPLATEBUTTON    = 32;
    public static final int T_HELPBUTTON    = 33;
    public static final int T_TITLE_NEWCHAN    = 34;
    public static final int T_TITLE_NEWMES    = 35;
    public static final int T_TITLE_NEWFOLDER    = 36;
    public static final int T_TITLE_NEWCONTENT    = 37;
    public static final int T_TITLE_CHANPROP    = 38;
    public static final int T_TITLE_MESPROP    = 39;
    public static final int T_TITLE_CONTENTPROP    = 40;
    public static final int T_TITLE_FOLDERPROP    = 41;
    public static final int T_HEAD_TEMPLATE    = 42;
    public static final int T_HEAD_MESSAGES    = 43;
    public static final int T_FOOT_MESSAGES    = 44;
    public static final int T_CUST_NEWS           = 45;
    public static final int T_SCOREHEAD           = 46;
    public static final int WORKPLACE_HILIGHT_COLOR           = 47;
    public static final int WORKPLACE_PAGE_BACKGROUND           = 48;
    public static final int WORKPLACE_PROPERTY_IMAGE           = 49;
    public static final int WORKPLACE_MIN_IMAGE           = 50;
    public static final int WORKPLACE_MAX_IMAGE           = 51;
    public static final int WORKPLACE_DETACH_IMAGE           = 52;
    public static final int WORKPLACE_DELETE_IMAGE           = 53;
    public static final int WORKPLACE_BACKGROUND_IMAGE           = 54;
    public static final int WORKPLACE_BACKGROUND_RIGHT_IMAGE           = 55;
    public static final int WORKPLACE_TOOLBAR_BORDER           = 56;
    public static final int WORKPLACE_BORDER           = 57;
    public static final int WORKPLACE_BACKGROUND       = 58;
    public static final int NUM_LOOKUPS         = 59;

    public static final String NAME = "Template";
    /**
     * Shared by all instances for compareTo; Collator.getInstance uses the default locale, so
     * names are ordered by that locale's rules rather than by raw character codes.
     */
    private static Collator coll = Collator.getInstance();

    private String templatePath = null;
    /**
     * Default file names, returned until a setter replaces them.
     */
    private String mainCss = "styles.css";
    private String ieCss = "ie_styles.css";
    private String main = null;

    /**
     * templateKey is what getMain passes to TemplateManager to find the main template text.
     */
    private int    templateKey  = -1;
    private long   objectKey    = -1;
    private String name         = "";
    private boolean frames       = true;
    /**
     * 0 makes getMain refetch the text on every call; any other value keeps the first text
     * fetched.
     */
    private int    cache        = 1;
    private String description  = "";
    private boolean changed      = false;
    private String locale       = "en_US";
    private int    defPtr       = -1;
    private Map lookups = new HashMap();
    private Map origlookups = new HashMap();    // Saved copy of lookups
    private ObjectRec rec = null;
    /**
     * Loaded on the first getGroupAssignments call and kept from then on.
     */
    private OneToMany groups = null;

    public Template() {
    }

    public String getLookup(int itemKey) {
        // Entries must be stored under Integer keys; an entry stored under a Long with the same
        // value is not found. A missing item gives an empty string, never null.
        String lu = (String)lookups.get( new Integer( itemKey ));
        if ( lu == null ) {
            lu= "";
        }
        return lu;
    }

    public long getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(long objectKey) {
        this.objectKey = objectKey;
    }

    public int getTemplateKey() {
        return templateKey;
    }

    public void setTemplateKey(int templateKey) {
        this.templateKey = templateKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String v) {
        // Null becomes an empty string and other values are trimmed, e.g. "  Home " is stored as
        // "Home"; setDescription follows the same rule.
        if (v!=null) { this.name = v.trim(); } else { this.name = ""; }
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String v) {
        if (v!=null) { this.description = v.trim(); } else { this.description = ""; }
    }

    public boolean isFrameset() {
        return frames;
    }

    public int getCache() {
        return this.cache;
    }

    public void setCache(int v) {
        this.cache = v;
    }
    public void setFrames(boolean v) {
        this.frames = v;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String v) {
        // Null restores the en_US default instead of an empty string.
        if (v!=null) { this.locale = v.trim(); } else { this.locale = "en_US"; }
    }

    public int getDefPtr() {
        return defPtr;
    }
    public void setDefPtr(int v) {
        this.defPtr = v;
    }

    public void setChanged(boolean c) {
        changed = c;
    }

    public boolean isChanged() {
        return changed;
    }

    public String getMain() {
        // With cache 0 the text is returned directly and never stored in main.
        if(cache == 0) {
            return TemplateManager.getMainTemplate(
                templateKey
            );
        } else if (main == null) {
            main = TemplateManager.getMainTemplate(
                templateKey
            );
        }

        return main;
    }
    public void setTemplatePath(String p) {
        this.templatePath = p;
    }
    public void setMainCss(String p) {
        this.mainCss = p;
    }
    public void setIECss(String p) {
        this.ieCss = p;
    }
    public String getTemplatePath() {
        return this.templatePath;
    }

    public String getMainCss() {
        return this.mainCss;
    }

    public String getIECss() {
        return this.ieCss;
    }

    public void setLookups(Map lookups){
        // Keeps the caller's map reference, so later changes the caller makes to that map show up
        // in getLookup.
        this.lookups = lookups;
    }

    public Map getLookups(){
        return lookups;
    }

    public void setOriginalLookups(Map origlookups){
        this.origlookups = origlookups;
    }

    public Map getOriginalLookups(){
        return origlookups;
    }

    public Object clone() throws java.lang.CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the lookups and origlookups maps,
        // rec and groups with this template.
        return super.clone();
    }

    public ObjectRec getObjectRec() {
        // Fetched only while rec is null; a failed fetch is logged and leaves rec null, so the
        // next call tries again.
        if (rec==null) {
            try { rec = ObjectRecDbAdapter.getObject( objectKey ); }
            catch (Exception e) { Log.log(e); }
        }
        return rec;
    }

    public OneToMany getGroupAssignments() {
        if (groups == null) {
            // Assigned before the try so the catch always has an object to fill if loading fails.
            groups = new OneToMany();
            long[] groupKeys = new long[0];
            long key=0;
            try {
                // If getObjectRec returned null, getObjectKey throws here and the catch runs with
                // key still 0.
                ObjectRec rec = getObjectRec();
                key = rec.getObjectKey();
                // Replaces the empty OneToMany with the loaded one.
                groups = DocumentGroupsRecDbAdapter.load(key);
                groupKeys = groups.getRelationshipKeys();
                // Append the group owner to the group list.
                long[] groupKeys2 = new long[groupKeys.length+1];
                // For example, loaded keys {4, 7} with group owner 2 become {4, 7, 2}.
                for (int i=0; i<groupKeys.length; i++) {
                  groupKeys2[i] = groupKeys[i];
                }
                groupKeys2[groupKeys.length] = rec.getGroupOwner();
                groups.setRelationshipKeys(groupKeys2);
            } catch (Exception e) {
                // The catch keeps whatever was set before the failure: key is 0 or the object key,
                // and groupKeys is the empty array or the loaded keys without the owner. Because
                // groups is no longer null, a failed load is not retried on later calls.
                groups.setObjectKey(key);
                groups.setRelationshipKeys(groupKeys);
            }
        }
        return groups;
    }

    public int compareTo(Object o) {
        // Compare by name
        if (o instanceof Template) {
            // Names are compared with the collator, e.g. "apple" sorts before "Banana" despite the
            // capital letter.
            return coll.compare( this.getName(), ((Template)o).getName() );
        }
        // Any other argument, including null, makes this template sort after it.
        return +1;
    }
}
