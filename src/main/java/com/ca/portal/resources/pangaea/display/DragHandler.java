/*
 * Turns presses and drags on one component into drag-and-drop of cube model objects, with the
 * cursor giving feedback along the way. A press outside selection mode takes the value under the
 * pointer from the DragSourceContainer and keeps it in dragSource if it is one of six model types.
 * While dragging, the registered DragListeners are asked whether the point under the pointer is a
 * valid pivot target, and on release dropped is fired on every listener and the drag is cleared.
 * The cursor is set on both the component and its root, and currentCursor records the last one
 * set, so setCursor runs only when it changes.
 */
package com.ca.portal.resources.pangaea.display;

import com.ca.portal.resources.pangaea.model.ColumnOrdering;
import com.ca.portal.resources.pangaea.model.GridView;
import com.ca.portal.resources.pangaea.model.Row;
import com.ca.portal.resources.pangaea.model.Table;
import com.ca.portal.resources.pangaea.model.TableRef;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * The purpose of this class is to make a component drag'able.
 */
public class DragHandler {
    private static Cursor defaultCursor;
    private static Cursor draggableCursor;
    static Cursor dropCursor;
    private static Cursor noDropCursor;

    static {
        defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        draggableCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        dropCursor = DragSource.DefaultLinkDrop;
        noDropCursor = DragSource.DefaultLinkNoDrop;
    }

    Component comp;
    /**
     * The top-level ancestor of comp. It is null until the first press or mouse motion looks it
     * up, and it is cached after that.
     */
    Component root;
    private List dragListeners = new LinkedList();
    DragSourceContainer dragSourceContainer;

    /**
     * The object currently being dragged. Set to null if there is no drag.
     */
    Object dragSource;
    /**
     * The last cursor applied, compared by identity so that unchanged cursors are not set again.
     */
    Cursor currentCursor;

    /**
     * Creates a DragHander for the given component.
     */
    public DragHandler(Component _comp, DragSourceContainer _dragSourceContainer) {
        this.comp = _comp;
        this.dragSourceContainer = _dragSourceContainer;
        this.currentCursor = defaultCursor;

        comp.addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent ev) {
                if (dragSource == null) {
                    return;
                }
                // The point is in comp's coordinates; acceptDrop converts it into each listener's
                // own component before testing.
                Cursor newCursor = (acceptDrop(new DragEvent(comp, dragSource, ev.getPoint())))
                    ? dropCursor : noDropCursor;
                if (DragHandler.this.currentCursor != newCursor) {
                    DragHandler.this.comp.setCursor(newCursor);
                    DragHandler.this.root.setCursor(newCursor);
                    DragHandler.this.currentCursor = newCursor;
                }
            }
            public void mouseMoved(MouseEvent ev) {
                if (dragSource != null) {
                    return;
                }
                setMotionCursor(ev);
            }
        });

        comp.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    return;
                }
                // In selection mode a press never starts a drag.
                if (CubeModule.getModule().getMouseMode() != CubeModule.MOUSEMODE_SELECTION) {
                    Object val = dragSourceContainer.getValueAtPoint(e.getPoint());

                    if (val instanceof GridView.GridRow ||
                            val instanceof GridView.GridCompositeCell ||
                            val instanceof Row ||
                            val instanceof Table ||
                            val instanceof TableRef ||
                            val instanceof ColumnOrdering) {
                        dragSource = val;
                        // Grid rows and composite cells are unwrapped to a Row (the first row for
                        // a composite cell), so listeners and the pivot see model rows rather than
                        // grid wrappers.
                        if (dragSource instanceof GridView.GridRow) {
                            dragSource = ((GridView.GridRow)dragSource).getRow();
                        } else if (dragSource instanceof GridView.GridCompositeCell) {
                            dragSource = ((GridView.GridCompositeCell)dragSource).getFirstRow();
                        }
                        // Looked up here because the root must be known before its cursor can be
                        // set two lines below.
                        if (root == null) {
                            root = SwingUtilities.getRoot(comp);
                        }
                        DragHandler.this.comp.setCursor(dropCursor);
                        DragHandler.this.root.setCursor(dropCursor);
                        DragHandler.this.currentCursor = dropCursor;
                    }
                }
            }
            public void mouseReleased(MouseEvent ev) {
                // dragSource is cleared on every release, including popup-trigger releases, so a
                // popup release ends any drag without firing dropped.
                if (!ev.isPopupTrigger() && dragSource != null) {
                    // Sets the cursor to match whatever is now under the pointer before the
                    // listeners are notified.
                    setMotionCursor(ev);
                    fireDropped(new DragEvent(comp, dragSource, ev.getPoint()));
                }
                dragSource = null;
            }
        });
    }

    /**
     * Shows the hand cursor over any value that a press could start dragging, and the default
     * cursor elsewhere, using the same six types that mousePressed checks.
     */
    final void setMotionCursor(MouseEvent ev) {
        Object val = dragSourceContainer.getValueAtPoint(ev.getPoint());
        Cursor newCursor = ((val instanceof GridView.GridRow ||
                        val instanceof GridView.GridCompositeCell ||
                        val instanceof Row ||
                        val instanceof Table ||
                        val instanceof TableRef ||
                        val instanceof ColumnOrdering)) ?
                draggableCursor : defaultCursor;
        if (DragHandler.this.currentCursor != newCursor) {
            DragHandler.this.comp.setCursor(newCursor);
            if (root == null) {
                root = SwingUtilities.getRoot(comp);
            }
            DragHandler.this.root.setCursor(defaultCursor);
            DragHandler.this.currentCursor = newCursor;
        }
    }

    public void addDragListener(DragListener dragListener) {
        dragListeners.add(dragListener);
    }

    public void removeDragListener(DragListener dragListener) {
        dragListeners.remove(dragListener);
    }

    /**
     * Notifies each listener that a drag-and-drop operation has completed.
     */
    final void fireDropped(DragEvent dragEvent) {
        // Listeners are notified in the order they were added, each with the same event.
        for (Iterator iter = dragListeners.iterator(); iter.hasNext();) {
            DragListener dragListener = (DragListener) iter.next();
            dragListener.dropped(dragEvent);
        }
    }

    /**
     * Determines whether the drag can be accepted by the DropTarget
     *
     * @param ev Event with information about the drag source, and target
     *
     * @return Whether the drag should be accepted
     */
    private boolean acceptDrop(DragEvent ev) {
        // The drop is accepted as soon as any listener finds a non-null target at the translated
        // point that the source container's pivot accepts for the dragged object. The swap flag is
        // true only in swap-pivot mouse mode. With no listeners, or when no listener finds a valid
        // target, the result is false, which shows the no-drop cursor.
        for (Iterator iter = dragListeners.iterator(); iter.hasNext();) {
            DragListener dragListener = (DragListener) iter.next();
            Object dragTarget = dragListener.getValueAtPoint(
                    ev.getDropPointRelativeTo(dragListener.getComponent()));
            if (dragTarget == null) {
                continue;
            }
            if (dragSourceContainer.getPivot().isValidPivot(dragTarget,
                    ev.getDragSource(),
                    CubeModule.getModule().getMouseMode() == CubeModule.MOUSEMODE_SWAP_PIVOT)) {
                return true;
            }
        }
        return false;
    }
}

// End DragHandler.java
