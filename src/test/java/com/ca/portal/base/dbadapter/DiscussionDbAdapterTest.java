/*
 * Exercises DiscussionDbAdapter on discussion boards saved as documents in the admin's home
 * folder. board saves the document, and post adds an entry under a parent path, numbering it from
 * the parent's child counter. The first test reads back the root, a reply by its UID, a tree view
 * and the counts. The second test copies a board's posts into a second board and checks that both
 * keep their entries.
 */
package com.ca.portal.base.dbadapter;

import static org.junit.Assert.assertEquals;

import com.ca.portal.base.PortalFixture;
import com.ca.portal.base.object.DiscussionEntry;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.ObjectRec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A discussion in the admin's home folder: its root entry, a post and a reply stored through the
 * adapter as DiscussionModule stores them, and read back as the discussion views read them.
 */
public class DiscussionDbAdapterTest {

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalFixture.start();
    }

    /** What DiscussionModule's submitreply does with the form's fields. */
    static void post(long key, String basepath, int depth, String subject, String content) throws Exception {
        // Reads the parent entry first, as the module does; the result is not used.
        DiscussionDbAdapter.getDiscussionEntry(basepath, key);
        // The parent's next child number becomes the new path segment; a first reply under "1/"
        // gets path "1/1/".
        int reply = DiscussionDbAdapter.getNextChildCounter(key, basepath);
        DiscussionEntry entry = new DiscussionEntry();
        entry.setObjectKey(key);
        entry.setPathId(basepath + reply + "/");
        // A new entry has no children yet, so its next child number is 1; the counter is always
        // one past the child count.
        entry.setChildCounter(1);
        entry.setContent(content);
        entry.setOwnerKey(ObjectRec.ADMIN_USER_KEY);
        entry.setSubject(subject);
        entry.setChanged(true);
        entry.setDepth(depth);
        // Dates are stored in whole seconds.
        entry.setDate(System.currentTimeMillis() / 1000);
        entry.setAuthorObjectKey(ObjectRec.ADMIN_USER_KEY);
        DiscussionDbAdapter.setDiscussionEntry(entry);
    }

    /** A discussion board in the admin's home folder, as the publishing form saves it. */
    static long board(String name) throws Exception {
        Document doc = DocumentDbAdapter.getNewDefaultedDocument();
        doc.getObjectRec().setObjectTypeKey(ObjectRec.TYPE_DISCUSSION);
        doc.getObjectRec().setOwnerKey(ObjectRec.ADMIN_USER_KEY);
        doc.getObjectRec().setCreator(ObjectRec.ADMIN_USER_KEY);
        doc.setObjectName(name);
        doc.getObjectRec().setDescription("Talk about engines");
        doc.getDocumentRec().setMimeType(Document.DOCTYPE_DISCUSSION);
        doc.getDocumentRec().setLocation(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        doc.getDocumentRec().setMountPointer(Mount.getMountPointer());
        doc.getRelationshipRec().setParentKey(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        DocumentDbAdapter.saveDocument(doc, ObjectRec.ADMIN_USER_KEY);
        return doc.getObjectKey();
    }

    @Test
    public void postsAndRepliesReadBackAsStored() throws Exception {
        long key = board("Engines");

        post(key, DiscussionEntry.DISCUSSION_ROOT, 1, "First", "Hello all");
        post(key, "1/", 2, "Re: First", "Hello back");
        post(key, DiscussionEntry.DISCUSSION_ROOT, 1, "Second", "Another");

        DiscussionEntry root = DiscussionDbAdapter.getDiscussionEntry(DiscussionEntry.DISCUSSION_ROOT, key);
        assertEquals("Engines", root.getSubject());
        assertEquals("Talk about engines", root.getContent());
        assertEquals(0, root.getDepth());
        // Two top-level posts leave the root's next child number at 3.
        assertEquals(3, root.getChildCounter());

        // A UID is the board key, a slash and the path id, for example 17/1/1/ for board 17.
        DiscussionEntry reply = DiscussionDbAdapter.getDiscussionEntry(key + "/1/1/");
        assertEquals(key + "/1/1/", reply.getUID());
        assertEquals("Re: First", reply.getSubject());
        assertEquals("Hello back", reply.getContent());
        assertEquals(ObjectRec.ADMIN_USER_KEY, reply.getOwnerKey());
        // The author is resolved from the owner key to the user name.
        assertEquals("admin", reply.getAuthor());
        assertEquals(2, reply.getDepth());
        assertEquals(1, reply.getChildCounter());

        // Depth 2 with the root and "1/" expanded returns the entries in path order: 1/, its reply
        // 1/1/, then 2/.
        DiscussionEntry[] tree = DiscussionDbAdapter.getDiscussionEntryTreeView(2, new String[] {"", "1/"}, key);
        assertEquals(3, tree.length);
        assertEquals("1/", tree[0].getPathId());
        assertEquals("First", tree[0].getSubject());
        assertEquals(2, tree[0].getChildCounter());
        assertEquals("1/1/", tree[1].getPathId());
        assertEquals("2/", tree[2].getPathId());
        // The root is not counted, so three posts give 3, the same as the document's message
        // count.
        assertEquals(3, DiscussionDbAdapter.getDiscussion(key).length);
        assertEquals(3, DocumentDbAdapter.getDocument(key).getObjectRec().getMessageCount());
    }

    /** What the explorer's deep copy does with the posts of a copied board. */
    @Test
    public void copiedBoardCarriesEveryPost() throws Exception {
        long key = board("Wheels");
        post(key, DiscussionEntry.DISCUSSION_ROOT, 1, "First", "Hello all");
        post(key, "1/", 2, "Re: First", "Hello back");
        long copy = board("Wheels_1");
        // The copy's root keeps its own name, while each post is copied under the same path.
        DiscussionDbAdapter.copyAllPosts(key, copy);

        assertEquals("Wheels_1", DiscussionDbAdapter.getDiscussionEntry(DiscussionEntry.DISCUSSION_ROOT, copy).getSubject());
        DiscussionEntry reply = DiscussionDbAdapter.getDiscussionEntry(copy + "/1/1/");
        assertEquals("Re: First", reply.getSubject());
        assertEquals("Hello back", reply.getContent());
        assertEquals(2, reply.getDepth());
        assertEquals(2, DiscussionDbAdapter.getDiscussion(copy).length);
        // The source board still holds both of its posts after the copy.
        assertEquals(2, DiscussionDbAdapter.getDiscussion(key).length);
    }
}
