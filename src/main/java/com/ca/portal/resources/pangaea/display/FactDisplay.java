/*
 * Shows the members of a pivot's fact table in a scrolling list and lets the user reshape the
 * pivot by dragging or through popups. setPivot reloads the list from the pivot's fact column
 * ordering. getValueAtPoint maps a point to a list element, to a fact Axis for empty list space,
 * or to null outside the list. A DragHandler on the list uses this class as its source container;
 * on a drop, its listener asks the pivot for a new pivot and passes it to the pivot listeners
 * instead of applying it. The renderer turns each model value into a label before delegating.
 */
package com.ca.portal.resources.pangaea.display;

import com.ca.portal.resources.pangaea.model.Axis;
import com.ca.portal.resources.pangaea.model.AxisRole;
import com.ca.portal.resources.pangaea.model.ColumnOrdering;
import com.ca.portal.resources.pangaea.model.Pivot;
import com.ca.portal.resources.pangaea.model.Row;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * Displays the list of facts as part of the 'visual cube'
 */
public class FactDisplay extends JComponent implements DragSourceContainer {
    JList list;
    /**
     * Listeners told about pivots created by a drop; the same list is also handed to the cube
     * module's popup.
     */
    List pivotListeners = new LinkedList();
    private DragHandler dragHandler;
    Pivot pivot;

    public FactDisplay(Pivot _pivot) {
        this.list = new JList(new DefaultListModel());
        // Has to come after the list is created, because setPivot clears and refills the list's
        // model.
        setPivot(_pivot);

        // Wraps the list's original renderer, so the look stays the same and only the text shown
        // changes.
        this.list.setCellRenderer(new FactDisplayRenderer(this.list.getCellRenderer()));
        this.dragHandler = new DragHandler(this.list, this);
        this.list.addMouseListener(new MouseAdapter() {
            // The popup trigger is checked on click, press and release because which of these
            // events carries it differs by platform.
            public void mouseClicked(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    popupProcessing(e);
                }
            }
            public void mousePressed(MouseEvent ev) {
                if (ev.isPopupTrigger()) {
                    popupProcessing(ev);
                }
            }
            public void mouseReleased(MouseEvent ev) {
                if (ev.isPopupTrigger()) {
                    popupProcessing(ev);
                }
            }
            void popupProcessing(MouseEvent e) {
                CubeModule.getModule().createPopup(e,
                        getValueAtPoint(e.getPoint()),
                        FactDisplay.this,
                        FactDisplay.this.list,
                        FactDisplay.this.pivot,
                        FactDisplay.this.pivotListeners);
                }
            });

            this.dragHandler.addDragListener(new DragListener() {
                public Component getComponent() {
                    return FactDisplay.this.list;
                }
                public Object getValueAtPoint(Point p) {
                    return FactDisplay.this.getValueAtPoint(p);
                }
                public void dropped(DragEvent ev) {
                    // The point is converted into the list's coordinates. Empty list space yields
                    // a fact Axis as the target, while a point outside the list yields null and
                    // the drop is ignored.
                    Object dragTarget = getValueAtPoint(ev.getDropPointRelativeTo(FactDisplay.this.list));
                    if (dragTarget == null) {
                        return;
                    }
                    // The current pivot is left untouched here. A null result means the move is
                    // refused; otherwise the listeners receive the new pivot and decide whether to
                    // apply it.
                    Pivot newPivot = FactDisplay.this.pivot.getNewPivot(dragTarget, ev.getDragSource(),
                            CubeModule.getModule().getMouseMode() == CubeModule.MOUSEMODE_SWAP_PIVOT);
                    if (newPivot == null) {
                        return;
                    }
                    fireNewPivotCreated(new PivotEvent(FactDisplay.this, newPivot));
                }
            });

        setLayout(new BorderLayout());
        JScrollPane pane = new JScrollPane(this.list);
        add(pane, BorderLayout.CENTER);
    }

    public Pivot getPivot() {
        return this.pivot;
    }

    public void setPivot(Pivot newPivot) {
        this.pivot = newPivot;
        DefaultListModel listModel = (DefaultListModel)this.list.getModel();
        listModel.clear();

        // First look for measures
        int factPosition = this.pivot.getFactTablePosition();
        // -1 means the pivot has no fact table, and the list is then left empty.
        if (factPosition != -1) {
            ColumnOrdering factColumnOrdering = this.pivot.getColumnOrdering(factPosition);
            for (Iterator iter = factColumnOrdering.getOrdering().iterator(); iter.hasNext();) {
                // Stores column 0 of each fact row rather than the Row itself.
                listModel.addElement(((Row) iter.next()).getColumn(0));
            }
        }
        this.list.validate();
        this.list.repaint();
    }

    public Object getValueAtPoint(Point p) {
        int index = this.list.locationToIndex(p);
        // locationToIndex returns the nearest cell even for a point below the last one, so a point
        // outside that cell's bounds is treated as empty space.
        if (index != -1 && !this.list.getCellBounds(index, index).contains(p)) {
            index = -1;
        }
        if (index == -1) {
            // Empty space inside the list stands for the fact axis itself, which lets the list be
            // a drop target even when it is empty.
            if (this.list.getBounds().contains(p)) {
                return new Axis(AxisRole.FACT);
            } else {
                return null;
            }
        }
        return this.list.getModel().getElementAt(index);
    }

    public JList getJList() {
        return this.list;
    }

    public void addPivotListener(PivotListener pivotListener) {
        pivotListeners.add(pivotListener);
    }

    public void removePivotListener(PivotListener pivotListener) {
        pivotListeners.remove(pivotListener);
    }

    /**
     * Listeners are called in the order they were added.
     */
    private void fireNewPivotCreated(PivotEvent pivotEvent) {
        for (Iterator iter = pivotListeners.iterator(); iter.hasNext();) {
            PivotListener pivotListener = (PivotListener) iter.next();
            pivotListener.newPivotCreated(pivotEvent);
        }
    }

    public DragHandler getDragHandler() {
        return this.dragHandler;
    }



    private class FactDisplayRenderer implements ListCellRenderer {
        private ListCellRenderer defaultListCellRenderer;

        public FactDisplayRenderer(ListCellRenderer _defaultListCellRenderer) {
            this.defaultListCellRenderer = _defaultListCellRenderer;
        }
        /**
         * Rows are unwrapped to their column 0 value, matching what setPivot stores. A
         * ColumnOrdering is labelled with its table's name, an Axis or AxisRole with the role's
         * name, and anything else by toString.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            String label;
            if (value instanceof ColumnOrdering) {
                label = ((ColumnOrdering)value).getTable().getName();
            } else if (value instanceof Row) {
                value = ((Row)value).getColumn(0);
                if (value instanceof ColumnOrdering) {
                    label = ((ColumnOrdering)value).getTable().getName();
                } else {
                    label = value.toString();
                }
            } else if (value instanceof Axis) {
                label = ((Axis) value).getRole().getName();
            } else if (value instanceof AxisRole) {
                label = ((AxisRole) value).getName();
            } else {
                label = value.toString();
            }
            return this.defaultListCellRenderer.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
        }
    }
}

// End FactDisplay.java
