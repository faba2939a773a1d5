package com.ca.portal.resources.util.struct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * HierarchyNode.java
 * 
 * a node in a tree hierarchy
 */
public class HierarchyNode implements Serializable {

    private HierarchyNode parent;
    private ArrayList children;
    private long objectKey;
    private int depth;
    private String name;

    /**
     * HierarchyNode
     *
     * @param _parent
     * @param _children
     * @param _objectKey
     * @param _name
     */
    public HierarchyNode (HierarchyNode _parent, ArrayList _children, long _objectKey, String _name) {
        this.parent = _parent;
        // The list is kept by reference, not copied.
        this.children = _children;
        this.objectKey = _objectKey;
        this.name = _name;
        // A node without a parent gets depth -1, so the first children of a root sit at depth 0.
        if (parent == null) {
            depth = -1;
        } else {
            // The depth is fixed when the node is created; after a re-parent, a later setDepth or
            // updateChildDepths call must adjust it.
            depth = parent.getDepth() + 1;
        }
    }

    /**
     * getParent - Retrieve the node object for the parent group
     *
     * @return
     */
    public HierarchyNode getParent() {
        return parent;
    }

    public void setParent(HierarchyNode _parent) {
        this.parent = _parent;
    }
    
    /**
     * getChildren
     *
     * @return
     */
    public ArrayList getChildren() {
        return children;
    }
    
    /**
     * getObjectKey
     * 
     * @return
     */
    public long getObjectKey() {
        return objectKey;
    }

    public synchronized void addChild(HierarchyNode childNode) {

        if (children == null) {
           children = new ArrayList();
        }
        children.add(childNode);

    }
    
    /**
     * updateChildDepths - recursive tree traversal to update depths after
     * move operation.
     * 
     */
    public synchronized void updateChildDepths() {
    
        if (children == null) {
            return;
        }
        
        Iterator i = children.iterator();
        while (i.hasNext()) {
            HierarchyNode child = (HierarchyNode)i.next();
            // Assumes this node's own depth is already correct; each child is set one deeper, and
            // the change recurses through its subtree.
            child.setDepth(depth+1);
            child.updateChildDepths();
        }
        
    }

    public synchronized void removeChild(HierarchyNode childNode) {

        if (children != null) {
            // Removal uses equals, which is identity here because equals is not overridden.
            children.remove(childNode);
        }

    }

    
    /**
     * getDepth
     * 
     * @return
     */
    public int getDepth() {
        return depth;
    }
    
    public void setDepth(int _depth) {
        this.depth = _depth;
    }

    /**
     * getName
     * 
     * @return
     */
    public String getName() {
        return name;
    }

    public void setName(String _name) {
        this.name = _name;
    }

    /**
     * hasDescendent
     *
     * @param descendent
     * @return
     */
    protected boolean hasDescendent(HierarchyNode descendent) {

        if (children == null) {
            return false;
        }

        boolean descendentExists = false;
        // Obviously if the child exists in the children collection then it descends
        // from this node and we find it immediately.  Else, iterate through the children
        // looking for the descendent.
        Iterator i = children.iterator();
        while (i.hasNext()) {
            HierarchyNode child = (HierarchyNode)i.next();
            // Matching is by identity, not by key.
            if (child == descendent) {
                descendentExists = true;
                break;
            } else {
                // A depth-first search, so the cost grows with the size of the subtree.
                if (child.hasDescendent(descendent)) {
                    descendentExists = true;
                    break;
                }
            }
        }

        return descendentExists;

    }


}
