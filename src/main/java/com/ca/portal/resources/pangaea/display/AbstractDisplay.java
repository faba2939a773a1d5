package com.ca.portal.resources.pangaea.display;

import com.ca.portal.resources.pangaea.model.Pivot;
import com.ca.portal.resources.pangaea.model.Row;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * Base display with no pivot; subclasses override the pivot methods.
 */
public abstract class AbstractDisplay extends JComponent implements Display {

    /**
     * Returns the current pivot in use by this display. Returns null if there
     * is no current pivot.
     */
    public Pivot getPivot() {
        return null;
    }

    /**
     * Returns the current section in use by this display. Returns null if there
     * is no current pivot.
     */
    public Row getSection() {
        return null;
    }

    /**
     * Sets the current pivot and section that will be used for this display and
     * then redisplays the display using the specified pivot and section. TODO:
     * Expand this
     */
    public void setPivot(Pivot pivot, Row section) {
        // do nothing
    }

    /**
     * Returns the layout display that contains this display. TODO: Could this
     * be more efficient using something like SwingUtilities.getAncestor?
     */
    public LayoutDisplay getLayoutDisplay() {
        // Walks up the component parents, starting with this component, and returns the first
        // LayoutDisplay, or null when there is none.
        LayoutDisplay ld = null;
        for (Component c = this; c != null; c = c.getParent()) {
            if (c instanceof LayoutDisplay) {
                ld = (LayoutDisplay) c;
                break;
            }
        }
        return ld;
    }
}

// End AbstractDisplay.java
