package com.ca.portal.resources.util.struct;

import com.ca.portal.resources.util.LongStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * HierarchyTree.java
 * 
 * Tree structure used to define the user administration hierarchy
 */
public class HierarchyTree implements Serializable {

	/**
	 * -1 means no tree: the root was removed or never defined, so real keys must not be -1.
	 */
	long rootKey = -1;
	// These are the nodes accessible by key for fast referral.
	HashMap allNodes;
	
    // True if the root counts as an ancestor in nodeHasAncestor.
    boolean returnRoot;
	
	public HierarchyTree(long objectKey, String name, boolean _returnRoot) {
	    this.returnRoot = _returnRoot;
		defineTree(objectKey, name);
	}
	
	/**
	 * defineTree - create the group tree from the specified key.
	 * 
	 * @param objectKey
	 * @param name
	 */
	private synchronized void defineTree(long objectKey, String name) {
		// The root has no parent, so its depth is -1.
		HierarchyNode rootNode = new HierarchyNode(null,null,objectKey,name);
		allNodes = new HashMap();
		allNodes.put(new Long(objectKey), rootNode);
		this.rootKey = objectKey;
	}
	
	public synchronized boolean updateNode(long objectKey, String name, ArrayList kids) {
	    HierarchyNode node = getNode(objectKey);
	    if (node != null) {
	        node.setName(name);
	        ArrayList children = node.getChildren();
	        if (children != null && children.size() > 0) {
	        	ArrayList removes = new ArrayList();
	        	Iterator i = children.iterator();
	        	while (i.hasNext()) {
	        		HierarchyNode child = (HierarchyNode)i.next();
	        		if (kids != null && kids.size() > 0) {
		        		Long childKey = new Long(child.getObjectKey());
			        	// kids holds Long keys; a child whose key is not among them is moved under
			        	// the root, not deleted.
			        	if (!kids.contains(childKey)) {
			        	    removes.add(child);
			        	}
	        		} else {
	        			removes.add(child);
	        		}
	        	}
	        	Iterator removeIterator = removes.iterator();
	        	while (removeIterator.hasNext()) {
	        		// Removals happen after the iteration, because moveNode changes the list being
	        		// iterated.
	        		moveNode(((HierarchyNode)removeIterator.next()).getObjectKey(), rootKey);
	        	}
	        }
	        return true;
	    } else {
	        // An unknown key is added under the root, or it becomes the root when there is no
	        // tree.
	        return insertNode(-1, objectKey, name);
	    }
	}

	/**
	 * insertNode - Insert a node into the tree
	 * 
	 * The group tree is organized by parent to child notation.
	 * 
	 * @param parent
	 * @param childKey
	 * @param childName
	 * @return boolean
	 */
	public synchronized boolean insertNode(long parent, long childKey, String childName) {
		
		if (parent == -1) {
		    // With no tree, a parent of -1 makes the new node the root.
		    if (rootKey <= -1) {
		        defineTree(childKey, childName);
		        return true;
		    }
			parent = rootKey;
		}
		
		if (rootKey == -1) {
			return false;
		}
		
		HierarchyNode parentNode = (HierarchyNode)allNodes.get(new Long(parent));
		
		if (parentNode != null) {
			HierarchyNode childNode = new HierarchyNode(parentNode,null,childKey,childName);
			parentNode.addChild(childNode);
			// A repeated childKey replaces the map entry, but the earlier node stays in its
			// parent's child list.
			allNodes.put(new Long(childKey), childNode);
			return true;
		} else {
			return false;
		}
		
	}
	
	/** 
	 * removeNode - Remove a node from the tree; adjust the children to the removed nodes 
	 * parent
	 * 
	 * @param nodeKey
	 */
	public synchronized boolean removeNode(long nodeKey) {

		if (rootKey == -1) {
			return false;
		}

		Long key = new Long(nodeKey);
		HierarchyNode node = (HierarchyNode)allNodes.get(key);
		
		if (node != null) {

			HierarchyNode parent = node.getParent();

			if (node.getParent() == null) {
				// We are removing the root of the tree; eliminate the tree
				allNodes = null;
				rootKey = -1;
				return true;
			}
			
			// Eliminate the node from it's parent; then attach the child hierarchy
			// to the parent.
			parent.removeChild(node);
			ArrayList children = node.getChildren();
			if (children != null) {
				Iterator i = children.iterator();
				while (i.hasNext()) {
					HierarchyNode child = (HierarchyNode)i.next();
					child.setParent(parent);
					// Orphans go to the grandparent; their depths are not updated.
					parent.addChild(child);
				}
			}	
			
			allNodes.remove(key);
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * getNode - Retrieve a node by object key.
	 * 
	 * @param nodeKey
	 * @return
	 */
	public HierarchyNode getNode(long nodeKey) {
	    
	    if (rootKey == -1) {
	        return null;
	    }
	    
	    return (HierarchyNode)allNodes.get(new Long(nodeKey));
	}

	/**
	 * moveNode - Move an existing node into another part of the tree.
	 * 
	 * @param nodeKey
	 * @param targetParentNodeKey
	 */
	public synchronized boolean moveNode(long nodeKey, long targetParentNodeKey) {
		
		if (rootKey == -1) {
			return false;
		}
		
		HierarchyNode hn = (HierarchyNode)allNodes.get(new Long(nodeKey));
		HierarchyNode parent = (HierarchyNode)allNodes.get(new Long(targetParentNodeKey));
		
		if (hn != null && parent != null) {
			if (hn.getParent() != null) {
			    hn.getParent().removeChild(hn);
			}
			// This node's depth must be set before updateChildDepths, which builds the
			// descendants' depths from it.
			hn.setDepth(parent.getDepth() + 1);
			hn.updateChildDepths();
            hn.setParent(parent);
			parent.addChild(hn);
			return true;
		} else {
			return false;
		}
		
	}

	/**
	 * nodeHasAncestor - Walk up the tree looking for the ancestor node.
	 *  
	 * @param nodeKey - the node to start the walk from
	 * @param ancestorKey - the ancestor to test for
	 */
	public boolean nodeHasAncestor(long nodeKey, long ancestorKey) {

		// The root is never reported as an ancestor from here, so the returnRoot check below has
		// no effect.
		if (rootKey == -1 || ancestorKey == rootKey) {
			return false;
		}

		HierarchyNode node = (HierarchyNode)allNodes.get(new Long(nodeKey));
		HierarchyNode ancestor = (HierarchyNode)allNodes.get(new Long(ancestorKey));

		// An ancestor must be strictly shallower; equal depths cannot match.
		if (ancestor == null || node == null || ancestor.getDepth() >= node.getDepth()) {
			return false;
		}
		
		long checkKey;
		do {
			if (node.getParent() == null) {
				return false;
			} else {
				node = node.getParent();
				checkKey = node.getObjectKey();
			}
		} while (checkKey != ancestorKey);

        if (checkKey == rootKey) {
            if (returnRoot) {
                return true;
            } else {
                return false;
            }
        }

		return true;
	}
	
	/**
	 * nodeHasDescendent
	 *
	 * @param nodeKey
	 * @param descendentKey
	 * @return
	 */
	public boolean nodeHasDescendent(long nodeKey, long descendentKey) {

		if (rootKey == -1) {
			return false;
		}

		HierarchyNode node = (HierarchyNode)allNodes.get(new Long(nodeKey));
		HierarchyNode descendent = (HierarchyNode)allNodes.get(new Long(descendentKey));
		
		if (descendent == null || node == null || descendent.getDepth() <= node.getDepth()) {
			return false;
		}

		// We will return the boolean that is resultant of the recursive hasDescendent call.
		// If the descendent is not found along the children list chain then it surely does
		// not descend from this group.
		return node.hasDescendent(descendent);

	}
	
	/**
	 * getTreeList - Generates an iterative linked list suitable for use in
	 * populating the UI tree and table.
	 * 
	 * @return
	 */
	public LinkedList getTreeList() {

		LinkedList retList = new LinkedList();
		if (rootKey == -1) {
			return retList;
		}
		LongStack groupStack = new LongStack();
		// The stack is last-in, first-out, so this is a pre-order walk with siblings in reverse
		// list order, for example root, then C, then B's subtree.
		groupStack.push(rootKey);
		HierarchyNode hn = getNode(rootKey);
		
		while (groupStack.getPathLength() > 0) {
			// The tree is not empty here, so getNode returns a node.
			hn = getNode(groupStack.pop());
			retList.addLast(hn);
			if (hn.getChildren() != null) {
				Iterator i = hn.getChildren().iterator();
				while(i.hasNext()) {
					hn = (HierarchyNode)i.next();
					groupStack.push(hn.getObjectKey());
				}
			}
		}

		return retList;
	}
	


}
