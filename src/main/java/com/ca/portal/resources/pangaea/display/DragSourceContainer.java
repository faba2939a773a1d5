package com.ca.portal.resources.pangaea.display;

import com.ca.portal.resources.pangaea.model.Pivot;

import java.awt.Point;

/**
 * Interface that has methods used by DragHandler
 */
public interface DragSourceContainer {
    /**
     * Returns the object at a given point. For example, a GridView would
     * calculate the appropriate GridNode.
     */
    Object getValueAtPoint(Point p);

    /**
     * Pivot used to check whether a drop is allowed.
     */
    Pivot getPivot();
}

// End DragSourceContainer.java
