/*
 * Turns workplace requests into database calls and XML response output: query writes a nested
 * REFQUERY, REFWORKPLACE, WORKPLACECOLUMN, WORKPLACEENTRY tree, and deleteWorkplace removes a
 * non-required workplace in a single call. Editing keeps state across calls: newWorkplace or
 * editWorkplace creates or loads the workplace and stores the user and reference id in fields,
 * newColumn or editColumn then picks currentColumn, the entry methods change that column, and
 * saveWorkplace drops empty columns and persists the result. Column and entry calls made before
 * that setup return without effect because they find a null workplace or column. Failures go into
 * the shared XMLResponse as messages instead of being thrown.
 */
package com.ca.portal.base.util;

import com.ca.portal.base.WorkplaceIDAndTitle;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.dbadapter.WorkplaceDbAdapter;
import com.ca.portal.base.object.User;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.workplace.Workplace;
import com.ca.portal.workplace.WorkplaceElement;
import com.ca.portal.workplace.WorkplaceElementColumn;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Use this class for complex workplace requests
 * Creates, Deletes and saves workplaces
 * This class contains all functionality to handle the workplace dtd
 */
public class XMLWorkplaceRequestHelper {

    /**
     * Output target for every element and message written by this helper.
     */
    private XMLResponse response;

    /**
     * Workplace being built or edited; set by newWorkplace or editWorkplace and cleared to null
     * when either fails, which makes the later column and save calls do nothing.
     */
    private Workplace workplace;
    /**
     * Owner of the workplace being edited; newEntry and editEntry check its read permission before
     * they attach a document.
     */
    private User workplaceUser;
    /**
     * Column that the entry methods act on; set by newColumn or editColumn, and set to null by
     * editColumn when its index is out of range.
     */
    private WorkplaceElementColumn currentColumn;
    /**
     * Reference id from the last newWorkplace or editWorkplace call, attached to the warnings that
     * later column and entry calls write.
     */
    private String refId;

    public XMLWorkplaceRequestHelper(XMLResponse response) {
        this.response = response;
    }

    /**
     * A workplaceKey of -1 writes every workplace of the user; any other value writes only the
     * matching one. The Index attribute is the position in the full summary list, so a single
     * match still shows its real position, e.g. 2 for the third workplace.
     */
    public void query(String refId, User user, long workplaceKey) {
        try {
            WorkplaceIDAndTitle[] info = WorkplaceDbAdapter.getSummary(user.getObjectKey()); //load information about workplaces

            HashMap attributes = new HashMap();
            attributes.put("RefId", refId);

            response.openElement("REFQUERY", attributes);
            for (int i = 0; i < info.length; i++) {
                if (workplaceKey == -1 || info[i].getPageID() == workplaceKey) { //find the workplace we are looking for
                    Workplace workplace = WorkplaceDbAdapter.load(user, info[i].getPageID()); //load this workplace

                    String title = workplace.getTitle();
                    String workplaceKeystr = String.valueOf(workplace.getWorkplaceID());
                    String req = workplace.isRequired() ? "Yes" : "No";
                    String index = String.valueOf(i);

                    attributes = new HashMap();
                    attributes.put("Title", title);
                    attributes.put("WorkplaceKey", workplaceKeystr);
                    attributes.put("Index", index);
                    attributes.put("Required", req);

                    response.openElement("REFWORKPLACE", attributes);

                    WorkplaceElementColumn[] columns = workplace.getColumns(); //get all columns
                    for (int j = 0; j < columns.length; j++) {
                        WorkplaceElementColumn column = columns[j];
                        attributes = new HashMap();
                        attributes.put("Index", String.valueOf(j));
                        attributes.put("Width", String.valueOf(column.getWidth()));

                        response.openElement("WORKPLACECOLUMN", attributes);

                        WorkplaceElement[] entries = column.getComponents(); //get all entries
                        for (int k = 0; k < entries.length; k++) {
                            WorkplaceElement entry = entries[k];
                            attributes = new HashMap();
                            attributes.put("Index", String.valueOf(k));
                            attributes.put("Height", String.valueOf(entry.getHeight()));
                            attributes.put("ObjectKey", String.valueOf(entry.getDocumentID()));
                            attributes.put("Minimized", entry.isMinimized() ? "Yes" : "No");

                            // Entries are opened with the extra false flag and no closeElement
                            // call is made for them, unlike columns and workplaces.
                            response.openElement("WORKPLACEENTRY", attributes, false);
                        }

                        response.closeElement("WORKPLACECOLUMN");
                    }

                    response.closeElement("REFWORKPLACE");
                }
            }

            response.closeElement("REFQUERY");

        } catch (PortalException e) {
            response.addParseMessage(XMLResponse.TYPE_ERROR, "PortalException", e.getMessage());

        } catch (SQLException e) {
            response.addParseMessage(XMLResponse.TYPE_ERROR, "SQLException", e.getMessage());

        }
    }


    /**
     * The user is looked up from the id and the workplace loaded so the required flag can be
     * checked; a required workplace gets a FAIL message and is not deleted.
     */
    public void deleteWorkplace(String refId, long userid, long workplaceKey) {
        try {
            User user = UserDbAdapter.getUser(userid);
            Workplace workplace = WorkplaceDbAdapter.load(user, workplaceKey); //load the workplace

            if (workplace.isRequired()) {
                response.addRefMessage(refId, XMLResponse.STATUS_FAIL, "Cannot delete required workplace");
                return;
            }

            WorkplaceDbAdapter.delete(workplaceKey);

            response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, null);

        } catch (SQLException e) {
            response.addParseMessage(XMLResponse.TYPE_ERROR, "SQLException", e.getMessage());

        } catch (PortalException e) {
            response.addParseMessage(XMLResponse.TYPE_ERROR, "PortalException", e.getMessage());

        }
    }

    /**
     * Saves an empty workplace at once, then inserts its key into the user's page order at index.
     * Returns the new key, or -1 after an SQL or portal error, in which case the workplace field
     * is null.
     */
    public long newWorkplace(String refId, User user, String title, int index) {
        try {
            this.refId = refId;
            this.workplaceUser = user;

            workplace = new Workplace();

            if (title == null || title.trim().length() == 0)
                title = TranslatorController.getInstance().getDefaultTranslator().translate("New Workplace");

            // If the summary cannot be loaded, the user is treated as having no workplaces, so the
            // new one becomes required and is the only key passed to sortPages.
            WorkplaceIDAndTitle[] info = new WorkplaceIDAndTitle[0];
            try {
                info = WorkplaceDbAdapter.getSummary(user.getObjectKey());
            } catch (PortalException ex) {
                //ignore
            }
            // The first workplace a user gets is marked required, which is what makes
            // deleteWorkplace refuse it.
            boolean required = info.length == 0;

            // Trace with existing titles "X" and "X_1" and a request for "x": the match ignores
            // case, so "X_1" is tried and fails, the loop sets "X_1" again and counter becomes 2,
            // that fails, then "X_2" is set and accepted.
            if (!isUniqueWorkplaceName(info, title)) {
                //add a unique number to the title
                int counter = 1;
                String baseTitle = title;
                title = baseTitle + "_" + counter;
                while (!isUniqueWorkplaceName(info, title))
                    title = baseTitle + "_" + (counter++);
            }

            workplace.setTitle(title);
            workplace.setRequired(required);
            workplace.setUserObjectkey(user.getObjectKey());
            workplace.setWorkplaceID(-1);

            long newworkplacekey = WorkplaceDbAdapter.save(workplace);

            ArrayList list = new ArrayList();
            for (int i = 0; i < info.length; i++)
                list.add(new Long(info[i].getPageID()));
            // An index below zero or past the end appends; e.g. with keys [a,b,c] and index 1 the
            // order becomes [a,new,b,c].
            if (index > info.length || index < 0) index = info.length;
            list.add(index, new Long(newworkplacekey));
            long[] newsort = new long[list.size()];
            Iterator it = list.iterator();
            int count = 0;
            while (it.hasNext()) {
                newsort[count++] = ((Long) it.next()).longValue();
            }
            WorkplaceDbAdapter.sortPages(user.getObjectKey(), newsort);

            response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, null);
            response.addRefMessage(refId, XMLResponse.STATUS_INFO, newworkplacekey);
            return newworkplacekey;

        } catch (SQLException e) {
            workplace = null;
            response.addParseMessage(XMLResponse.TYPE_ERROR, "SQLException", e.getMessage());

        } catch (PortalException e) {
            workplace = null;
            response.addParseMessage(XMLResponse.TYPE_ERROR, "PortalException", e.getMessage());

        }

        return -1;
    }


    /**
     * The owner is found from the page key, not passed in. The title is changed only when it
     * differs from the stored one, and the page order only when index is non-null; the workplace
     * is saved in between either way.
     */
    public void editWorkplace(String refId, long workplaceKey, String title, String index) {
        this.refId = refId;
        try {
            workplaceUser = UserDbAdapter.getUser(WorkplaceDbAdapter.getOwnerOfPage(workplaceKey));
            workplace = WorkplaceDbAdapter.load(workplaceUser, workplaceKey); //load the workplace

            WorkplaceIDAndTitle[] info = new WorkplaceIDAndTitle[0];

            if (title != null && !title.equals(workplace.getTitle())) {
                info = new WorkplaceIDAndTitle[0];
                try {
                    info = WorkplaceDbAdapter.getSummary(workplace.getUserObjectkey());
                } catch (PortalException ex) {
                    //ignore
                }
                // A blank title is replaced by the translated default name before the uniqueness
                // check runs.
                if (title.trim().length() == 0)
                    title = TranslatorController.getInstance().getDefaultTranslator().translate("New Workplace");

                if (!isUniqueWorkplaceName(info, title)) {
                    //add a unique number to the title
                    int counter = 1;
                    String baseTitle = title;
                    title = baseTitle + "_" + counter;
                    // The loop also stops when the candidate equals the workplace's own current
                    // title, so a workplace can keep a numbered name that the summary already
                    // lists for it.
                    while (!isUniqueWorkplaceName(info, title) && !title.equals(workplace.getTitle()))
                        title = baseTitle + "_" + (counter++);
                }


                workplace.setTitle(title);
            }

            long newworkplacekey = WorkplaceDbAdapter.save(workplace);

            if (index != null) {
                // A non-numeric index falls back to -1, which the range check below turns into an
                // append.
                int newindex = -1;
                try {
                    newindex = Integer.parseInt(index);
                } catch (NumberFormatException e) {
                    //invalid index , use -1, default value
                }
                ArrayList list = new ArrayList();
                try {
                    info = WorkplaceDbAdapter.getSummary(workplace.getUserObjectkey());
                } catch (PortalException ex) {
                    //ignore
                }
                // The edited workplace's own key is removed first and then inserted again; e.g.
                // order [a,b,c] with a moved to index 2 gives [b,c] and then [b,c,a].
                for (int i = 0; i < info.length; i++)
                    if (info[i].getPageID() != newworkplacekey)
                        list.add(new Long(info[i].getPageID()));
                if (newindex > list.size() || newindex < 0) newindex = list.size();
                list.add(newindex, new Long(newworkplacekey));
                long[] newsort = new long[list.size()];
                Iterator it = list.iterator();
                int count = 0;
                while (it.hasNext()) {
                    newsort[count++] = ((Long) it.next()).longValue();
                }
                WorkplaceDbAdapter.sortPages(workplace.getUserObjectkey(), newsort);
            }

            response.addRefMessage(refId, XMLResponse.STATUS_SUCCESS, newworkplacekey);

        } catch (SQLException e) {
            workplace = null;
            response.addParseMessage(XMLResponse.TYPE_ERROR, "SQLException", e.getMessage());

        } catch (PortalException e) {
            workplace = null;
            response.addParseMessage(XMLResponse.TYPE_ERROR, "PortalException", e.getMessage());

        }
    }


    /**
     * Inserts a new empty column and makes it current. An out-of-range index appends, and widths
     * below 65 are raised to 65.
     */
    public void newColumn(int index, int width) {
        if (workplace == null) return;

        currentColumn = new WorkplaceElementColumn();

        WorkplaceElementColumn[] columns = workplace.getColumns();

        WorkplaceElementColumn[] newcolumns = new WorkplaceElementColumn[columns.length + 1];
        if (index > columns.length || index < 0) index = columns.length;
        System.arraycopy(columns, 0, newcolumns, 0, index);
        newcolumns[index] = currentColumn;
        System.arraycopy(columns, index, newcolumns, index + 1, columns.length - index);

        if (width < 65) width = 65;
        currentColumn.setWidth(width);

        workplace.setColumns(newcolumns);

    }

    /**
     * Selects an existing column for the entry calls that follow; an out-of-range index clears
     * currentColumn so those calls are ignored. An unparsable width keeps the old one, and a
     * smaller one is raised to 65.
     */
    public void editColumn(int index, String attr_width) {
        if (workplace == null) return;
        if (index >= workplace.getColumns().length || index < 0) {
            currentColumn = null;
            response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "No column for index " + index);
            return;
        }
        currentColumn = workplace.getColumns()[index];

        if (attr_width != null) {
            try {
                int width = Integer.parseInt(attr_width);
                if (width < 65) width = 65;
                currentColumn.setWidth(width);
            } catch (NumberFormatException nfe) {
                //invalid width value -> keep the current width
            }
        }


    }

    /**
     * Inserts an entry into currentColumn only if the workplace user may read the document;
     * otherwise a warning is written. Heights below 30 are raised to 30, and an out-of-range index
     * appends.
     */
    public void newEntry(long objectKey, int index, int height, boolean minimized) {
        if (currentColumn == null) return;

        try {
            if (workplaceUser.canRead(DocumentDbAdapter.getDocument(objectKey))) {
                WorkplaceElement currentelement = new WorkplaceElement();

                WorkplaceElement[] elements = currentColumn.getComponents();

                WorkplaceElement[] newelements = new WorkplaceElement[elements.length + 1];
                if (index > elements.length || index < 0) index = elements.length;
                System.arraycopy(elements, 0, newelements, 0, index);
                newelements[index] = currentelement;
                System.arraycopy(elements, index, newelements, index + 1, elements.length - index);

                currentelement.setDocumentID(objectKey);

                if (height < 30) height = 30;
                currentelement.setHeight(height);
                currentelement.setMinimized(minimized);


                currentColumn.setComponents(newelements);
            } else {
                response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "No permission to read ObjectKey " + objectKey + ", entry not added");
            }
        } catch (PortalException e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, e.getMessage());
        }
    }


    /**
     * Changes only the attributes that are given: an objectKey of zero or less keeps the document,
     * and a null height or minimized string keeps those values.
     */
    public void editEntry(long objectKey, int index, String attr_height, String attr_minimized) {
        if (currentColumn == null) return;

        try {
            if (index >= currentColumn.getComponents().length || index < 0) {
                //no entry for this index
                response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "No entry for index " + index);
                return;
            }

            WorkplaceElement currentelement = currentColumn.getComponents()[index];

            if (objectKey > 0) {
                if (workplaceUser.canRead(DocumentDbAdapter.getDocument(objectKey)))
                    currentelement.setDocumentID(objectKey);
                else
                    response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "No permission to read ObjectKey " + objectKey + ", ObjectKey not changed.");
            }

            if (attr_height != null) {
                // An unparsable height becomes 300; unlike newEntry, no minimum is applied here.
                int height = 300;
                try {
                    height = Integer.parseInt(attr_height);
                } catch (NumberFormatException nfe) {
                    //invalid height value -> use default value
                }
                currentelement.setHeight(height);
            }

            if (attr_minimized != null) {
                // Only the exact, case-sensitive string "Yes" sets minimized; any other non-null
                // value clears it.
                boolean minimized = "Yes".equals(attr_minimized);
                currentelement.setMinimized(minimized);
            }
        } catch (PortalException e) {
            response.addRefMessage(refId, XMLResponse.STATUS_FAIL, e.getMessage());
        }
    }


    /**
     * Removes the column by copying the array around it; currentColumn is not cleared and may
     * still refer to the removed column.
     */
    public void deleteColumn(int index) {
        if (workplace == null) return;
        if (index < 0 || index >= workplace.getColumns().length) {
            //no column with that index
            response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "No entry for index " + index);
            return;
        }

        WorkplaceElementColumn[] columns = workplace.getColumns();
        WorkplaceElementColumn[] newcolumns = new WorkplaceElementColumn[columns.length - 1];
        System.arraycopy(columns, 0, newcolumns, 0, index);
        System.arraycopy(columns, index + 1, newcolumns, index, newcolumns.length - index);
        workplace.setColumns(newcolumns);
    }

    /**
     * Removes the entry at index from currentColumn the same way deleteColumn removes a column; an
     * out-of-range index only writes a warning.
     */
    public void deleteEntry(int index) {
        if (currentColumn == null) return;

        if (index < 0 || index >= currentColumn.getComponents().length) {
            //no entry with that index
            response.addRefMessage(refId, XMLResponse.STATUS_WARNING, "No entry for index " + index);
            return;
        }

        WorkplaceElement[] elements = currentColumn.getComponents();
        WorkplaceElement[] newelements = new WorkplaceElement[elements.length - 1];
        System.arraycopy(elements, 0, newelements, 0, index);
        System.arraycopy(elements, index + 1, newelements, index, newelements.length - index);
        currentColumn.setComponents(newelements);

    }

    /**
     * Returns the saved key, or -1 when there is no workplace or the save fails; a failed save
     * writes no response message.
     */
    public long saveWorkplace() {
        if (workplace == null) return -1;

        // Delete empty columns; each deletion shifts the following columns down by one
        WorkplaceElementColumn[] columns = workplace.getColumns();
        // The loop walks the array copy taken before any removal while deleteColumn shrinks the
        // live array, so the index is shifted by the count removed so far; e.g. [empty,B,empty]
        // deletes index 0 giving [B,empty], then index 2-1=1 giving [B].
        int removed = 0;
        for (int i = 0; i < columns.length; i++) {
            WorkplaceElementColumn column = columns[i];
            if (column.getComponentCount() == 0) {
                deleteColumn(i - removed);
                removed++;
            }
        }

        try {
            return WorkplaceDbAdapter.save(workplace);
        } catch (SQLException e) {
            //not saved, -1 is returned
        } catch (PortalException e) {
            //not saved, -1 is returned
        }

        return -1;
    }

    /**
     * The comparison ignores case, so "Home" counts as taken when "home" exists.
     */
    private boolean isUniqueWorkplaceName(WorkplaceIDAndTitle[] info, String testString) {
        for (int i = 0; i < info.length; i++) {

            if (testString.equalsIgnoreCase(info[i].getTitle())) {
                return false;
            }
        }
        return true;
    }
}
