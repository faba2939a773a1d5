package com.ca.portal.base.admin;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.dbadapter.WorkplaceDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.workplace.Workplace;
import com.ca.portal.workplace.WorkplaceElement;
import com.ca.portal.workplace.WorkplaceElementColumn;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class provides utilities for favoritized pages (workplace) of a designated user,
 * such as copying one user's pages to another user.
 */
public class WorkplaceUtility {

	private final static boolean DEBUG = false;

	private WorkplaceUtility() {
	}

	/**
	 * Copy a source user's workplace pages to a destination user.
	 *
	 * @param srcUserKey the source user key
	 * @param destUserKey the destination user key
	 *
	 * @throws SQLException
	 * @throws PortalException
	 */
	public static void copyWorkplaces(long srcUserKey, long destUserKey) throws SQLException, PortalException {
		// Only the exact string "true" replaces existing pages. A missing or different value keeps
		// them.
		final boolean replaceExisting = "true".equals(Local.getInstance().get("default.workplaces.replace.existing"));
		copyWorkplaces(srcUserKey, destUserKey, replaceExisting);
	}

	/**
	 * Copy a source user's workplace pages to a destination user.
	 *
	 * @param srcUserKey the source user key
	 * @param destUserKey the destination user key
	 * @param replaceExisting true if existing workplace of the destination user is removed
	 *
	 * @throws SQLException
	 * @throws PortalException
	 */
	public static void copyWorkplaces(long srcUserKey, long destUserKey, boolean replaceExisting) throws PortalException, SQLException {
		User srcUser = UserDbAdapter.getUser(srcUserKey);
		User destUser = UserDbAdapter.getUser(destUserKey);

		Workplace[] allPages = WorkplaceDbAdapter.loadMany(srcUser);
		int length = allPages == null?
						0 : allPages.length;


		// When the source user has no pages, the destination user is left untouched.
		if (length == 0) return;


		ArrayList destUserOldPages = new ArrayList();

		Workplace[] oldwps = WorkplaceDbAdapter.loadMany(destUser);
		if ((oldwps != null) && (oldwps.length > 0)) {
			for (int i = 0; i < oldwps.length; i++) {
				if (! replaceExisting)
					destUserOldPages.add(oldwps[i]);

				// Existing destination pages are always deleted from storage. When they are not
				// being replaced, they are held in memory and saved again below.
				WorkplaceDbAdapter.delete(oldwps[i].getWorkplaceID());
			}
		}

		// This size is taken before any merging, so sortPages still runs even if every old page
		// gets merged into a copied page.
		int destUserOldPageSize = destUserOldPages.size();


		ArrayList allWorkplaceKeys = new ArrayList();

		// ==============================================
		// Attach all src user's pages to the dest user's
		// ==============================================
		for (int i = 0; i < length; i++) {

			allPages[i].getWorkplaceID();

			WorkplaceElementColumn[] columns = null;
			Workplace onePage = allPages[i];


			columns = onePage.getColumns();

			if ((columns != null) && (columns.length > 0)) {
				// The loaded source page is changed in place: it is re-owned by the destination
				// user and stripped of portlets that user cannot read.
				modifyPage(onePage, destUser);
			}


			// The columns are read again because modifyPage may have set them to null when no
			// portlet survived.
			columns = onePage.getColumns();

			if ((columns != null) && (columns.length > 0))
			{
				// An old page with the same title has its extra portlets added to this page and is
				// dropped from the list, so it is not saved separately.
				addOriginalPortlets(onePage, destUserOldPages);
			}


			// if all portlets are not authorized - no save, no page add
			columns = onePage.getColumns();
			if ((columns != null) && (columns.length > 0))
			{
				// A page left with no columns is not saved and gets no key.
				long result = WorkplaceDbAdapter.save(onePage);
				allWorkplaceKeys.add(new Long(result));
			}

		}

		if (destUserOldPageSize > 0)
		{
			Iterator iter = destUserOldPages.iterator();
			while (iter.hasNext()) {
				Workplace workplace = (Workplace)iter.next();

				// Old pages that were not merged are saved as not required and placed after the
				// copied pages in the key list.
				workplace.setRequired(false);
				long result = WorkplaceDbAdapter.save(workplace);
				allWorkplaceKeys.add(new Long(result));
			}
			long[] allWorkplaceKeysArray = new long[allWorkplaceKeys.size()];
			for (int i = 0; i < allWorkplaceKeys.size(); i++)
				allWorkplaceKeysArray[i] = ((Long)allWorkplaceKeys.get(i)).longValue();

			// The page order follows the key list: copied pages first, then the remaining old
			// pages.
			WorkplaceDbAdapter.sortPages(destUserKey, allWorkplaceKeysArray);
		}
	}


	/**
	 * Assign a workplace page to a new user as a new page, and remove
	 * unauthorized portlets(elements).
	 */
	private static void modifyPage(Workplace onePage, User me)
			throws PortalException
	{
		// The owner changes and the workplace ID is set to -1. Kept columns also get their column
		// ID set to -1.
		onePage.setUserObjectkey(me.getObjectKey());
		onePage.setWorkplaceID(-1);

		WorkplaceElementColumn[] columns = onePage.getColumns();
		int columnLength = (columns == null)?
			0 : columns.length;

		boolean[] stays = new boolean[columnLength];
		int howManyStays = 0;

		for (int j = 0; j < columnLength; j++)
		{
			WorkplaceElementColumn column = columns[j];

			WorkplaceElement[] comps = modifyColumn(column, me);

			if (comps == null)
			{
				stays[j] = false;
			} else {
				stays[j] = true;
				column.setWorkplaceElementColumnID(-1);
				column.setComponents(comps);

				howManyStays++;
			}
		}

		// When no column keeps a portlet, the page's columns are set to null, which stops it from
		// being saved.
		if (howManyStays == 0)
		{
			onePage.setColumns(null);
			return;
		}

		// The kept columns are compacted in their original order.
		WorkplaceElementColumn[] stayedColumns = new WorkplaceElementColumn[howManyStays];
		int index = 0;
		for (int i = 0; i < columnLength; i++)
		{
			if (stays[i])
			{
				stayedColumns[index] = columns[i];
				index++;
			}
		}


		onePage.setColumns(stayedColumns);
	}


	/**
	 * Modify the column featuring authorized portlets.
	 */
	private static WorkplaceElement[] modifyColumn(WorkplaceElementColumn oneColumn, User user)
		throws PortalException
	{
		WorkplaceElement[] comps = oneColumn.getComponents();

		int howManyStays = 0;
		int length = (comps == null)?
			0 : comps.length;

		boolean[] stays = new boolean[length];
		for (int i = 0; i < length; i++)
		{
			long documentKey = comps[i].getDocumentID();

			Document doc = DocumentDbAdapter.getDocument(documentKey);

			ObjectRec rec = doc.getObjectRec();

			doc.getGroupAssignments();

			// A portlet stays only when its document has an object record and the user can read
			// it.
			if ((rec != null) && user.canRead(doc))
			{
				stays[i] = true;

				howManyStays++;
			} else
			{
				stays[i] = false;
			}
		}

		// All kept returns the same array, none kept returns null, and otherwise a compacted array
		// is returned in the original order.
		if (howManyStays == length)
		{
			return comps;
		}

		if (howManyStays == 0)
			return null;

		WorkplaceElement[] returnedComps = new WorkplaceElement[howManyStays];
		int index = 0;
		for (int i = 0; i < length; i++)
			if (stays[i])
			{
				returnedComps[index] = comps[i];
				index++;
			}

		return returnedComps;
	}


	private static void addOriginalPortlets(Workplace workplace, ArrayList oldWorkplaces)
	{
		// With no old pages, the new page is left as it is.
		if (oldWorkplaces.size() == 0)
			return;


		Iterator iter = oldWorkplaces.iterator();
		while (iter.hasNext())
		{
			Workplace oldOne = (Workplace)iter.next();

			String title = oldOne.getTitle();
			if ((title != null) && title.equals(workplace.getTitle()))
			{
				// Now, the title of both old and new workplaces are same
				int numDestCols = workplace.getColumns().length;
				for (int i = 0; i < oldOne.getColumns().length; i++) {
					WorkplaceElementColumn col = oldOne.getColumns()[i];

					for (int j = 0; j < col.getComponents().length; j++) {
						WorkplaceElement comp = col.getComponents()[j];

						// Portlets already on the new page are skipped, so merging never adds
						// duplicates.
						if (! workplace.containsElement(comp.getDocumentID())) {

							int whichColumn = i;
							// An old column beyond the new page's width goes into its last column.
							// For example, old column index 2 on a two-column page goes into
							// column 1.
							if (whichColumn >= numDestCols)
								whichColumn = numDestCols - 1;

							WorkplaceElement[] comps = workplace.getColumns()[whichColumn].getComponents();
							WorkplaceElement[] newComps = new WorkplaceElement[comps.length + 1];
							for (int k = 0; k < comps.length; k++)
								newComps[k] = comps[k];

							newComps[newComps.length - 1] = comp;

							workplace.getColumns()[whichColumn].setComponents(newComps);
						}
					}
				}

				// A matched old page is removed from the list, so it is not saved again as a
				// separate page.
				iter.remove();
			}
		}
	}

}
