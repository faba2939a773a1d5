package com.ca.portal.base.install;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the installer's label/field rows: components go in pairs, in the order they were
 * added, the first of each pair in the left column and the second in the right one. The left
 * column is as wide as its widest component, the right column takes the rest of the width, and
 * each row is as high as its higher component.
 */
public class SimpleGridLayout implements LayoutManager {

    private static final int COLUMNS = 2;
    private static final int HGAP = 5;
    private static final int VGAP = 5;

    /**
     * Nothing to record: the layout follows the container's own order.
     */
    public void addLayoutComponent(String name, Component comp) {
    }

    /**
     * Nothing to forget: the layout follows the container's own order.
     */
    public void removeLayoutComponent(Component comp) {
    }

    /**
     * Returns the size that shows every row at its preferred size.
     */
    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    /**
     * Returns the size that shows every row at its minimum size.
     */
    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    /**
     * Places the rows from the top; the right column is stretched to the container's width.
     */
    public void layoutContainer(Container parent) {
        // Sizes are read and bounds set under the AWT tree lock, as for any layout manager.
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int[] widths = columnWidths(parent, true);
            // The right column gets what is left after the insets, the left column and one gap.
            // Example: width 400, no insets and a left column of 100 give 400 - 100 - 5 = 295. The
            // right column is never made narrower than its widest component, so a narrow container
            // clips it.
            int rightWidth = parent.getWidth() - insets.left - insets.right - widths[0] - HGAP;
            if (rightWidth > widths[1]) {
                widths[1] = rightWidth;
            }
            int n = parent.getComponentCount();
            int y = insets.top;
            for (int i = 0; i < n; i += COLUMNS) {
                int height = rowHeight(parent, i, true);
                int x = insets.left;
                // With an odd number of components, the last row holds only a left-column
                // component.
                for (int j = i; j < i + COLUMNS && j < n; j++) {
                    parent.getComponent(j).setBounds(x, y, widths[j - i], height);
                    x += widths[j - i] + HGAP;
                }
                y += height + VGAP;
            }
        }
    }

    private Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int[] widths = columnWidths(parent, preferred);
            int width = insets.left + insets.right + (COLUMNS - 1) * HGAP;
            for (int i = 0; i < COLUMNS; i++) {
                width += widths[i];
            }
            int n = parent.getComponentCount();
            int height = insets.top + insets.bottom;
            // Gaps go only between rows. Example: rows of 20 and 25 give 20 + 5 + 25 = 50, plus
            // the insets.
            for (int i = 0; i < n; i += COLUMNS) {
                if (i > 0) {
                    height += VGAP;
                }
                height += rowHeight(parent, i, preferred);
            }
            return new Dimension(width, height);
        }
    }

    private int[] columnWidths(Container parent, boolean preferred) {
        int[] widths = new int[COLUMNS];
        int n = parent.getComponentCount();
        for (int i = 0; i < n; i++) {
            int w = size(parent.getComponent(i), preferred).width;
            // Even indexes size the left column and odd ones the right.
            if (w > widths[i % COLUMNS]) {
                widths[i % COLUMNS] = w;
            }
        }
        return widths;
    }

    private int rowHeight(Container parent, int first, boolean preferred) {
        int height = 0;
        int n = parent.getComponentCount();
        for (int j = first; j < first + COLUMNS && j < n; j++) {
            int h = size(parent.getComponent(j), preferred).height;
            if (h > height) {
                height = h;
            }
        }
        return height;
    }

    private Dimension size(Component comp, boolean preferred) {
        return preferred ? comp.getPreferredSize() : comp.getMinimumSize();
    }
}
