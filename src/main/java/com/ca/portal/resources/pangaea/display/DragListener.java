package com.ca.portal.resources.pangaea.display;

import java.awt.Component;
import java.awt.Point;
import java.util.EventListener;

/**
 * A drop target: maps points on its component to values and gets told of drops.
 */
public interface DragListener extends EventListener {
    Component getComponent();

    /**
     * Returns the object at a given point. For example, a GridView would
     * calculate the appropriate GridNode.
     */
    Object getValueAtPoint(Point p);

    /**
     * Called on every release that ends a drag.
     */
    void dropped(DragEvent ev);
}

// End DragListener.java
