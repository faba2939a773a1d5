package com.ca.portal.base.util;

import com.ca.portal.base.GlobalData;
import com.ca.portal.resources.util.struct.HierarchyNode;
import com.ca.portal.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

/* 
This class expands the group integer keys into their full names.
This is based on the HierarchyNode class.
*/

public class GroupExpander implements Expander {
	public String expand( String token ) {
		long key = -1;
			
		try {
			// A token that is not a number leaves the key at -1, so at most a group with key -1
			// could match.
			key = Long.parseLong( token );
		}
		catch ( NumberFormatException  e ) {
			Log.log( e );	// key stays -1 in this case
		}
		
		LinkedList treeList = GlobalData.groupTree.getTreeList();
	
		Iterator i = treeList.iterator();
		while( i.hasNext() ) {
			HierarchyNode hn = (HierarchyNode) i.next();
			if ( hn.getObjectKey() == key )
				return hn.getName();
		}

		// No matching group: return the token unchanged
		return token;
	}	
}
