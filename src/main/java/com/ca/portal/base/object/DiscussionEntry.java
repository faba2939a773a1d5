package com.ca.portal.base.object;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.search.SearchObject;
import com.ca.portal.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * One post of a discussion board (a row of POR_DISCUSSION).  An entry is
 * identified by the key of the discussion document and its path, such as
 * "1/" for the first reply to the discussion and "1/2/" for the second reply
 * to that; the root entry of a discussion has the empty path.  Entries are
 * indexed by the search engines, with the UID "key/path".
 */
public class DiscussionEntry implements SearchObject {

    /** path id of the root entry of a discussion */
    public static final String DISCUSSION_ROOT = "";

    private long objectKey = -1L;
    /**
     * A new entry is a root entry until setPathId is called.
     */
    private String pathId = DISCUSSION_ROOT;
    private int childCounter = 0;
    private long ownerKey = -1L;
    private String subject = "";
    private String content = "";
    // seconds since the epoch
    private long date = 0L;
    private int depth = 0;
    // true until the search engine has indexed the entry
    private boolean changed = false;
    private String author = "";
    /**
     * -1 means no one else has written the text, and getLastModifiedBy then returns ownerKey
     * instead.
     */
    private long authorObjectKey = -1L;
    private String email = "";

    // the discussion document, looked up for the search permissions
    private transient Document discussion = null;

    /**
     * Creates an empty entry.
     */
    public DiscussionEntry() {
    }

    /**
     * @return the key of the discussion document
     */
    public long getObjectKey() {
        return objectKey;
    }

    /**
     * @param v the key of the discussion document
     */
    public void setObjectKey(long v) {
        objectKey = v;
        // The cached document belongs to the old key. Clearing it makes the next permission check
        // look up the new one.
        discussion = null;
    }

    /**
     * @return the path of the entry in its discussion
     */
    public String getPathId() {
        return pathId;
    }

    /**
     * @param v the path of the entry in its discussion
     */
    public void setPathId(String v) {
        // Paths take the form "1/2/", or are empty for the root. The path is stored as given, with
        // no check.
        pathId = v;
    }

    /**
     * @return the number given to the next reply to this entry
     */
    public int getChildCounter() {
        return childCounter;
    }

    /**
     * @param v the number given to the next reply to this entry
     */
    public void setChildCounter(int v) {
        childCounter = v;
    }

    /**
     * @return the key of the user who posted the entry
     */
    public long getOwnerKey() {
        return ownerKey;
    }

    /**
     * @param v the key of the user who posted the entry
     */
    public void setOwnerKey(long v) {
        ownerKey = v;
    }

    /**
     * @return the subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * @param v the subject
     */
    public void setSubject(String v) {
        subject = v;
    }

    /**
     * @return the text of the post
     */
    public String getContent() {
        return content;
    }

    /**
     * @param v the text of the post
     */
    public void setContent(String v) {
        content = v;
    }

    /**
     * @return the date of the post in seconds since the epoch
     */
    public long getDate() {
        return date;
    }

    /**
     * @param v the date of the post in seconds since the epoch
     */
    public void setDate(long v) {
        date = v;
    }

    /**
     * @return the depth in the thread, 0 for the root entry
     */
    public int getDepth() {
        return depth;
    }

    /**
     * @param v the depth in the thread, 0 for the root entry
     */
    public void setDepth(int v) {
        depth = v;
    }

    /**
     * @return true if the entry changed since it was last indexed
     */
    public boolean getChanged() {
        return changed;
    }

    /**
     * @param v true if the entry changed since it was last indexed
     */
    public void setChanged(boolean v) {
        changed = v;
    }

    /**
     * @return the author's name as displayed
     */
    public String getAuthor() {
        return author;
    }

    /**
     * @param v the author's name as displayed
     */
    public void setAuthor(String v) {
        author = v;
    }

    /**
     * @return the key of the user who wrote the current text of the entry
     */
    public long getAuthorObjectKey() {
        return authorObjectKey;
    }

    /**
     * @param v the key of the user who wrote the current text of the entry
     */
    public void setAuthorObjectKey(long v) {
        authorObjectKey = v;
    }

    /**
     * @param v the author's e-mail address
     */
    public void setEmail(String v) {
        email = v;
    }

    /**
     * @return the discussion key and the path, as "key/path"
     */
    public String getUID() {
        // Example: key 42 and path "1/2/" give "42/1/2/", and the root entry gives "42/".
        return new StringBuffer().append(objectKey).append("/").append(pathId).toString();
    }

    /**
     * @return the subject
     */
    public String getObjectName() {
        return subject;
    }

    /**
     * @return the text of the post
     */
    public String getDescription() {
        return content;
    }

    /**
     * @return an empty name; an entry has no file
     */
    public String getFileName() {
        return "";
    }

    /**
     * @return an empty MIME type; an entry has no file
     */
    public String getMimeType() {
        return "";
    }

    /**
     * @return the message type, which the search engines index as a
     * discussion entry
     */
    public int getObjectType() {
        return ObjectRec.TYPE_MESSAGE;
    }

    /**
     * @return the date of the post
     */
    public long getCreateDate() {
        // Both dates are the post date in seconds since the epoch, not milliseconds.
        return date;
    }

    /**
     * @return the date of the post
     */
    public long getLastModifiedDateTime() {
        return date;
    }

    /**
     * @return the user who wrote the current text, else the owner
     */
    public long getLastModifiedBy() {
        return (authorObjectKey != -1L) ? authorObjectKey : ownerKey;
    }

    /**
     * @return -1; the text is kept in the database
     */
    public int getMountPointerOfContent() {
        return -1;
    }

    /**
     * @return the permissions of the discussion document, 0 if it is missing
     */
    public int getPermissions() {
        Document doc = getDiscussion();
        // A discussion document that is missing or fails to load gives 0 permissions.
        return (doc != null) ? doc.getPermissions() : 0;
    }

    /**
     * @return the groups of the discussion document, none if it is missing
     */
    public long[] getGroupKeys() {
        Document doc = getDiscussion();
        // When the document is missing, a new empty array is returned.
        return (doc != null) ? doc.getGroupKeys() : new long[0];
    }

    /**
     * @return a new stream on the text of the post (UTF-8)
     */
    public InputStream getInputStream() throws Exception {
        // A null text gives an empty stream. Each call builds a new stream, so every reader starts
        // at the beginning.
        return new ByteArrayInputStream((content != null ? content : "").getBytes("UTF-8"));
    }

    /**
     * Looks up the discussion document once.
     */
    private Document getDiscussion() {
        // Only a found document is cached. When the lookup fails or finds nothing, the next call
        // tries again.
        if (discussion == null) {
            try {
                discussion = DocumentDbAdapter.getDocument(objectKey);
            } catch (PortalException e) {
                // The failure is logged, not thrown, because getPermissions and getGroupKeys
                // declare no checked exception.
                Log.log(e);
            }
        }
        return discussion;
    }
}
