package com.ca.portal.resources.pangaea.display;

import java.awt.Component;
import java.awt.Point;
import java.util.EventObject;

import javax.swing.SwingUtilities;

/**
 * Event which indicates that a column header has been dragged and then dropped.
 */
public class DragEvent extends EventObject {
    private Object dragSource;
    private Point dropPoint;

    /**
     * The event source is the component where the drag began, and the drop point is in its
     * coordinates.
     */
    public DragEvent(Object dragSourceContainer, Object _dragSource, Point _dropPoint) {
        super(dragSourceContainer);
        this.dragSource = _dragSource;
        this.dropPoint = _dropPoint;
    }

    /**
     * Returns the object that initiated the drag. TODO: Delete this method.
     * Would anything using the event be better off simply using
     * getDragSourceDisplay, and then asking the Pivot?
     */
    public Object getDragSourceContainer() {
        return getSource();
    }

    public Display getDragSourceDisplay() {
        // The source must be a Component, or this cast fails.
        return LayoutDisplay.getDisplayFromComponent((Component) getSource());
    }

    public Object getDragSource() {
        return this.dragSource;
    }

    /**
     * Converts the drop point from the source component's coordinates into those of destination.
     */
    public Point getDropPointRelativeTo(Component destination) {
        return SwingUtilities.convertPoint((Component) getSource(),
                this.dropPoint,
                destination);
    }
}

// End DragEvent.java
