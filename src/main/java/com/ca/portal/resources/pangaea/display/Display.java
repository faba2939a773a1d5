package com.ca.portal.resources.pangaea.display;

import com.ca.portal.resources.pangaea.model.Pivot;
import com.ca.portal.resources.pangaea.model.Row;

/**
 * Marker interface for components which can display the contents of an OLAP
 * cube.
 */
public interface Display {

    /**
     * Returns the current pivot in use by this display. Returns null if there
     * is no current pivot.
     */
    Pivot getPivot();

    /**
     * Returns the current section in use by this display. Returns null if there
     * is no current pivot.
     */
    Row getSection();

    /**
     * Sets the current pivot and section that will be used for this display and
     * then redisplays the display using the specified pivot and section. TODO:
     * Expand this
     */
    void setPivot(Pivot pivot, Row section);

    /**
     * Returns the layout display that contains this display. TODO: Could this
     * be more efficient using something like SwingUtilities.getAncestor?
     */
    LayoutDisplay getLayoutDisplay();
}

// End Display.java
