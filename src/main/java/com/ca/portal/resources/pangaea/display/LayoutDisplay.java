/*
 * Builds a Swing component tree from a logical Pane tree and keeps it in step with pivot changes.
 * createLayout walks the panes, turning split and tabbed panes into JSplitPane and JTabbedPane and
 * leaf panes into grid or tree displays, which it records in the grids and tree lists. Every
 * display shares the same pivot, drag and click listeners. A drop or pivot change therefore flows
 * through fireNewPivotCreated to outside listeners and, when pivoting in place, to the selected
 * display and every tree. getLogicalLayout goes the other way, rebuilding a Pane tree from the
 * live components, and removePane collapses split and tab containers around a removed pane.
 */
package com.ca.portal.resources.pangaea.display;

import com.ca.portal.resources.pangaea.display.layout.GridPane;
import com.ca.portal.resources.pangaea.display.layout.PalettePane;
import com.ca.portal.resources.pangaea.display.layout.Pane;
import com.ca.portal.resources.pangaea.display.layout.PivotPane;
import com.ca.portal.resources.pangaea.display.layout.SectionPane;
import com.ca.portal.resources.pangaea.display.layout.SplitPane;
import com.ca.portal.resources.pangaea.display.layout.TabbedPane;
import com.ca.portal.resources.pangaea.model.Axis;
import com.ca.portal.resources.pangaea.model.AxisRole;
import com.ca.portal.resources.pangaea.model.GridView;
import com.ca.portal.resources.pangaea.model.Pivot;
import com.ca.portal.resources.pangaea.model.Row;
import com.ca.portal.resources.pangaea.model.Table;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class LayoutDisplay extends JPanel {

	/**
	 * Holds the single root component built by createLayout; getLogicalLayout reads it back as
	 * component 0.
	 */
	private JPanel mainPanel = new JPanel(new BorderLayout());

	/**
	 * Tree displays built for SectionPane, PivotPane and PalettePane leaves respectively;
	 * getLogicalLayout uses membership in these lists to tell which leaf pane a tree came from.
	 */
	private java.util.List sectionTrees = new LinkedList(); // List<TreeDisplay>
	private java.util.List pivotTrees = new LinkedList(); // List<TreeDisplay>
	private java.util.List paletteTrees = new LinkedList(); // List<TreeDisplay>
	/**
	 * The three tree lists in section, pivot, palette order, so hit-testing and removal can walk
	 * every tree in one loop; filled in setup before any display is created.
	 */
	private java.util.List treeLists = new LinkedList(); // List<List<TreeDisplay>>
	/**
	 * Every GridDisplay built by createSubLayout, used for focus borders and, after the trees, for
	 * hit-testing.
	 */
	private java.util.List grids = new LinkedList(); // List<GridDisplay>

	private PivotListener pivotListener;

	private DragListener dragListener;

	private MouseListener mouseSelectionListener;

	/**
	 * When true, fireNewPivotCreated also applies each new pivot to the selected display and
	 * resynchronises the trees.
	 */
	private boolean pivotInPlace = true;

	private java.util.List pivotListeners = new LinkedList();

	/**
	 * Pivot of the first grid pane in the layout being built; every tree display created during
	 * that build starts with it.
	 */
	private Pivot selectedPivot;

	/**
	 * The focused display; createLayout clears it so that the first grid built takes focus.
	 */
	private Display selectedDisplay;

	public LayoutDisplay(Pane layout) {
		setup(layout);
	}

	/**
	 * The tree lists and shared listeners must exist before createLayout runs, because
	 * createSubLayout attaches them to every display it builds.
	 */
	private void setup(Pane layout) {

		treeLists.add(sectionTrees);
		treeLists.add(pivotTrees);
		treeLists.add(paletteTrees);

		// One listener shared by all displays, forwarding their pivot events into
		// fireNewPivotCreated.
		pivotListener = new PivotListener() {
			public void newPivotCreated(PivotEvent ev) {
				fireNewPivotCreated(ev);
			}
		};

		dragListener = new DragListener() {

			public Component getComponent() {
				return LayoutDisplay.this;
			}

			public Object getValueAtPoint(Point p) {
				return LayoutDisplay.this.getValueAtPoint(p);
			}

			public void dropped(DragEvent ev) {

				Object dragSource = ev.getDragSource();
				// The drop point is converted to this panel's coordinates so getValueAtPoint can
				// hit-test every tree and grid, not only the source; a drop over nothing gives
				// null and is ignored.
				Object dragTarget = getValueAtPoint(ev.getDropPointRelativeTo(LayoutDisplay.this));
				if (dragTarget != null) {
					// The source display's pivot derives the new pivot from the target and source
					// values; the flag is true only in the swap-pivot mouse mode, and a null
					// result means no change.
					Pivot newPivot = ev.getDragSourceDisplay().getPivot().getNewPivot(dragTarget, dragSource,
							CubeModule.getModule().getMouseMode() == CubeModule.MOUSEMODE_SWAP_PIVOT);
					if (newPivot != null) {
						fireNewPivotCreated(new PivotEvent(ev.getDragSourceDisplay(), newPivot));
					}
				}
			}
		};

		mouseSelectionListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent ev) {
				// Only single clicks move focus; the event source is the JTable, so the enclosing
				// Display is found by walking up its parents.
				if (ev.getClickCount() == 1) {
					Display d = getDisplayFromComponent((Component)ev.getSource());
					setFocus(d);
				}
			}
		};

		setLayout(new BorderLayout());
		mainPanel.add(createLayout(layout));
		this.add(mainPanel);
		this.validate();
	}

	/**
	 * @param d the display to select
	 */
	public void setFocus(Display d) {
		// Reselecting the current display does nothing; otherwise every grid gets a raised border
		// if it is the new focus and a lowered one if not, and the trees then follow the focused
		// display's pivot.
		if (selectedDisplay != d) {
			selectedDisplay = d;
			for (Iterator i = grids.iterator(); i.hasNext();) {
				GridDisplay gd = (GridDisplay)i.next();
				gd.setBorder(new BevelBorder(gd == selectedDisplay ? BevelBorder.RAISED : BevelBorder.LOWERED));
				gd.validate();
				gd.repaint();
			}
			updateDependentControls(selectedDisplay.getPivot());
		}
	}

	public GridDisplay getSelectedGridDisplay() {
		return selectedDisplay instanceof GridDisplay ? (GridDisplay)selectedDisplay : null;
	}

	/**
	 * Replaces the focused grid in its parent with a horizontal split holding the grid on the left
	 * and addition on the right; nothing happens when no grid has focus, and addition is not added
	 * to grids or the tree lists.
	 */
	public void splitSelected(JComponent addition) {
		JComponent existing = getSelectedGridDisplay();
		if (existing == null) {
			return;
		}
		Container parent = existing.getParent();
		parent.remove(existing);
		JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, existing, addition);
		parent.add(pane);
		parent.validate();
		parent.repaint();
	}

	/**
	 * Trees are tried first, in section, pivot, palette order, then grids, with p converted into
	 * each JTree or JTable; the first non-null value wins, and with no displays or no match the
	 * result is null.
	 */
	public Object getValueAtPoint(Point p) {
		Object val = null;

		for (Iterator j = treeLists.iterator(); j.hasNext();) {
			java.util.List list = (java.util.List)j.next();
			for (Iterator i = list.iterator(); i.hasNext();) {
				TreeDisplay tree = (TreeDisplay)i.next();
				val = tree.getValueAtPoint(SwingUtilities.convertPoint(this, p, tree.getJTree()));
				if (val != null) { return val; }
			}
		}

		for (Iterator i = grids.iterator(); i.hasNext();) {
			GridDisplay gd = (GridDisplay)i.next();
			val = gd.getValueAtPoint(SwingUtilities.convertPoint(this, p, gd.getJTable()));
			if (val != null) { return val; }
		}

		return val;
	}

	public void repaintGrids() {
		repaintGrids(this);
	}

	/**
	 * Helper method to find any JTables and ask them to repaint themselves
	 * 
	 * @param comp
	 */
	public static void repaintGrids(Component comp) {
		if (comp instanceof GridDisplay) {
			((GridDisplay)comp).getJTable().repaint();
		} else if (comp instanceof Container) {
			Container cont = (Container)comp;
			for (int i = cont.getComponentCount() - 1; i >= 0; i--) {
				repaintGrids(cont.getComponent(i));
			}
		}
	}

	public void validateGrids() {
		validateGrids(this);
	}

	/**
	 * Helper method to find any grid displays and ask them to update their tables
	 * 
	 * @param comp
	 */
	public static void validateGrids(Component comp) {
		if (comp instanceof GridDisplay) {
			((GridDisplay)comp).updateTable();
		} else if (comp instanceof Container) {
			Container cont = (Container)comp;
			for (int i = cont.getComponentCount() - 1; i >= 0; i--) {
				validateGrids(cont.getComponent(i));
			}
		}
	}

	public void recreate() {
	}

	public boolean getPivotInPlace() {
		return pivotInPlace;
	}

	public void setPivotInPlace(boolean newPivotInPlace) {
		pivotInPlace = newPivotInPlace;
	}

	/**
	 * Duplicates are kept, so a listener added twice is notified twice; removePivotListener drops
	 * only the first occurrence.
	 */
	public void addPivotListener(PivotListener pivotListener) {
		pivotListeners.add(pivotListener);
	}

	public void removePivotListener(PivotListener pivotListener) {
		pivotListeners.remove(pivotListener);
	}

	private void fireNewPivotCreated(final PivotEvent pivotEvent) {

		// Outside listeners are told before the pivot is applied locally.
		for (Iterator iter = pivotListeners.iterator(); iter.hasNext();) {
			((PivotListener)iter.next()).newPivotCreated(pivotEvent);
		}

		// When pivoting in place, apply the new pivot to the selected display
		if (pivotInPlace) {
			final Pivot pivot = pivotEvent.getPivot();
			Object source = pivotEvent.getSource();
			// A pivot raised by an unfocused grid moves the selection to that grid by direct
			// assignment, so borders are not redrawn here; events from trees keep the current
			// selection.
			if (source != selectedDisplay && source instanceof GridDisplay) {
				selectedDisplay = (Display)source;
			}
			selectedDisplay.setPivot(pivot, null);
			updateAllViews();
			updateDependentControls(pivot);
		}
	}

	public void updateAllViews() {
	}

	/**
	 * Applies both pivot and section to the focused display, then brings the trees into line with
	 * the pivot.
	 */
	public void updateControls(Pivot pivot, Row section) {
		selectedDisplay.setPivot(pivot, section);
		updateDependentControls(pivot);
	}

	/**
	 * Section trees take the pivot first and, when it has a section axis, expand to the focused
	 * grid's current section; palette and pivot trees take the pivot and are fully expanded.
	 */
	private void updateDependentControls(Pivot pivot) {
		for (Iterator i = sectionTrees.iterator(); i.hasNext();) {
			((TreeDisplay)i.next()).setPivot(pivot);
		}
		if (pivot.getAxis(AxisRole.SECTION) != null) {
			// Find section of selected display
			GridView gv = null;
			if (selectedDisplay instanceof GridDisplay) {
				gv = ((GridDisplay)selectedDisplay).getGridView();
			}
			// Select my section
			for (Iterator i = sectionTrees.iterator(); i.hasNext();) {
				((TreeDisplay)i.next()).expandAxis(AxisRole.SECTION, gv.getSection());
			}
		}
		for (Iterator i = paletteTrees.iterator(); i.hasNext();) {
			TreeDisplay tree = (TreeDisplay)i.next();
			tree.setPivot(pivot);
			tree.expandAll();
		}
		for (Iterator i = pivotTrees.iterator(); i.hasNext();) {
			TreeDisplay tree = (TreeDisplay)i.next();
			tree.setPivot(pivot);
			tree.expandAll();
		}
	}

	/**
	 * Detaches the component, relays out the container that changed, and if it is a Display drops
	 * it from the lists so hit-testing and focus borders stop using it.
	 */
	public void removePane(Component removingPane) {
		Component parent = removePaneInternal(removingPane);
		// Resize the container
		if (parent != null) {
			parent.validate();
			parent.repaint();
		}

		if (removingPane instanceof Display) {
			removeDisplay((Display)removingPane);
		}
	}

	/**
	 * Only panes whose parent is a JSplitPane or JTabbedPane are removed; for any other parent
	 * nothing changes and null is returned. Removing the left grid of a split puts the right
	 * component in the split's parent in its place, and emptying a tabbed pane removes the tab
	 * pane itself by recursion.
	 */
	public Component removePaneInternal(Component removingPane) {
		Container parent;

		Container removingContainer = removingPane.getParent();

		// if the parent seems is JSplitPane
		if (removingContainer instanceof JSplitPane) {
			JSplitPane jsp = (JSplitPane)removingContainer;
			parent = jsp.getParent();

			// Remove the current split pane
			parent.remove(jsp);

			// See which component to keep
			Component sibling;
			if (removingPane == jsp.getLeftComponent()) {
				sibling = jsp.getRightComponent();
			} else {
				sibling = jsp.getLeftComponent();
			}

			// Put the remaining component in place of the split pane
			parent.add(sibling);
			return parent;
		} else if (removingContainer instanceof JTabbedPane) {
			// Remove the current tab
			JTabbedPane tp = (JTabbedPane)removingContainer;
			tp.remove(removingPane);

			// If that was the final tab, then remove the entire tab pane
			if (tp.getTabCount() == 0) { return removePaneInternal(tp); }

			// If that was not the final tab, just return
			return tp;
		} else {
			return null;
		}
	}

	/**
	 * Stops at the first list that held the display, checking trees before grids, and reports
	 * whether anything was removed.
	 */
	public boolean removeDisplay(Display display) {
		for (Iterator i = treeLists.iterator(); i.hasNext();) {
			if (((java.util.List)i.next()).remove(display)) { return true; }
		}

		if (grids.remove(display)) { return true; }

		return false;
	}

	/**
	 * @return a tree of all panes in the current layout.
	 */
	public Pane getLogicalLayout() {
		return getLogicalLayout(mainPanel.getComponent(0));
	}

	/**
	 * Rebuilds a SplitPane with the current divider position, a TabbedPane with its titles, and
	 * each grid's view and selection, recursing through children.
	 */
	public Pane getLogicalLayout(Component c) {
		if (c instanceof JSplitPane) {
			JSplitPane sp = (JSplitPane)c;
			int position = sp.getDividerLocation();
			return new SplitPane(sp.getOrientation() == JSplitPane.VERTICAL_SPLIT ? JSplitPane.HORIZONTAL_SPLIT
					: JSplitPane.VERTICAL_SPLIT, position, getLogicalLayout(sp.getLeftComponent()),
					getLogicalLayout(sp.getRightComponent()));
		} else if (c instanceof JTabbedPane) {
			JTabbedPane tp = (JTabbedPane)c;
			int cnt = tp.getTabCount();
			Pane[] panes = new Pane[cnt];
			String[] titles = new String[cnt];

			// Tabs are read from last to first but stored by index, so tab order is preserved.
			for (int i = cnt - 1; i >= 0; i--) {
				panes[i] = getLogicalLayout(tp.getComponentAt(i));
				titles[i] = tp.getTitleAt(i);
			}
			return new TabbedPane(titles, panes);
		} else if (c instanceof GridDisplay) {
			GridDisplay gd = (GridDisplay)c;
			return new GridPane(gd.getGridView(), gd.getSelection());
		} else if (sectionTrees.contains(c)) {
			return new SectionPane();
		} else if (pivotTrees.contains(c)) {
			return new PivotPane();
		} else if (paletteTrees.contains(c)) {
			return new PalettePane();
		}
		return null; // shouldn't get here.
	}

	/**
	 * The search is depth-first with children in index order, so in a split the first child's
	 * grids are found before the second's.
	 */
	private Pivot determineInitialPivot(Pane pane) {
		// we will return the first pivot we can find
		// drill down to find first grid pane
		// if at any time we find a grid pane, return its pivot

		if (pane instanceof GridPane) {
			return ((GridPane)pane).getPivot();
		} else if ((pane instanceof SplitPane) || (pane instanceof TabbedPane)) {
			for (int i = 0; i < pane.getChildCount(); i++) {
				Pivot pivot = determineInitialPivot(pane.getChildAt(i));
				if (pivot != null) { return pivot; }
			}
			return null;
		} else {
			return null;
		}
	}

	public JComponent createLayout(Pane pane) {
		// selectedPivot must be set before createSubLayout, because every tree display is
		// constructed with it.
		selectedPivot = determineInitialPivot(pane);
		selectedDisplay = null;
		return createSubLayout(pane);
	}

	public JComponent createSubLayout(Pane pane) {
		if (pane instanceof SplitPane) {
			SplitPane sp = (SplitPane)pane;
			// Children are built left or top first, which decides which grid is created first and
			// so receives the initial focus.
			JSplitPane jsp = new JSplitPane(
					(sp.getType() == SplitPane.HORIZONTAL) ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT,
					false, createSubLayout(sp.getChildAt(0)), createSubLayout(sp.getChildAt(1)));
			jsp.setDividerLocation(sp.getOffset());
			return jsp;
		} else if (pane instanceof TabbedPane) {
			TabbedPane tp = (TabbedPane)pane;
			JTabbedPane jtp = new JTabbedPane();
			for (int i = 0; i < tp.getChildCount(); i++) {
				jtp.addTab(tp.getTitleAt(i), createSubLayout(tp.getChildAt(i)));
			}
			return jtp;
		} else if (pane instanceof GridPane) {
			// pull the pivot out of the grid pane
			GridPane gp = (GridPane)pane;
			// Each grid is built from its own pane's pivot, not from selectedPivot.
			GridDisplay grid = new GridDisplay(gp.getPivot(), null, false);
			grid.addPivotListener(pivotListener);
			grid.getDragHandler().addDragListener(dragListener);
			grid.getJTable().addMouseListener(mouseSelectionListener);
			grid.setSelection(gp.getSelection());

			grids.add(grid);
			// Only the first grid built after createLayout takes focus.
			if (selectedDisplay == null) {
				setFocus(grid);
			}
			return grid;
		} else if (pane instanceof SectionPane) {
			AxisRole[] displayedRoles = {AxisRole.SECTION};
			final TreeDisplay tree = new TreeDisplay(selectedPivot, displayedRoles, 5, false);
			tree.getJTree().setRootVisible(false);
			tree.addPivotListener(pivotListener);
			tree.getDragHandler().addDragListener(dragListener);

			// Choosing a full section path in this tree sets that section on the focused display.
			tree.getJTree().addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent ev) {

					// Get selected nodes
					TreePath path = ev.getPath();
					if (path == null) { return; }

					// If selection is not at a Row, do nothing
					if (!(((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject() instanceof Row)) { return; }

					// Get current Pivot from display
					Pivot pivot = tree.getPivot();
					Axis sectionAxis = pivot.getAxis(AxisRole.SECTION);

					// If this has no sections, do nothing
					if (sectionAxis == null) { return; }
					// Extract the rows from the path
					Object[] pathRows = path.getPath();

					// The first row is a pivot object, so we should have a
					// length that is 2 more than the number of sections
					if (pathRows.length - 2 != sectionAxis.getTableCount()) { return; }

					// Create a new Cell to hold the new selection
					Row cell = new Row(pivot.getTableCount());

					// Go through the path and extract the rows
					Object val;
					for (int i = 0; i < pathRows.length; i++) {
						val = ((DefaultMutableTreeNode)pathRows[i]).getUserObject();

						// If this is not a row, continue on
						if (!(val instanceof Row)) { continue; }
						Row member = (Row)val;
						Table dim = member.getTable();
						int dimNum = pivot.getTableNum(dim);
						cell.setRow(dimNum, member);

					}

					// The assembled section is applied to the focused display, used as a grid.
					GridDisplay gd = (GridDisplay)selectedDisplay;
					gd.setSection(cell);
				}
			});
			sectionTrees.add(tree);
			return tree;
		} else if (pane instanceof PivotPane) {
			AxisRole[] displayedRoles = {AxisRole.SECTION, AxisRole.ROW, AxisRole.COLUMN, AxisRole.CELL};
			TreeDisplay tree = new TreeDisplay(selectedPivot, displayedRoles, 11, false);
			tree.getJTree().setRootVisible(false);
			tree.addPivotListener(pivotListener);
			tree.getDragHandler().addDragListener(dragListener);
			tree.expandAll();
			pivotTrees.add(tree);
			return tree;
		} else if (pane instanceof PalettePane) {
			// Palette trees get no role list and are not expanded here; updateDependentControls
			// sets their pivot and expands them.
			TreeDisplay tree = new TreeDisplay(selectedPivot, null, TreeDisplay.PALETTE, false);
			tree.addPivotListener(pivotListener);
			tree.getDragHandler().addDragListener(dragListener);
			paletteTrees.add(tree);
			return tree;
		}
		return null;
	}

	/**
	 * 
	 * This method walks up the parents from the given source until it finds a Display. If no Display
	 * is found, null is returned.
	 * 
	 * @param source
	 *            the component from which to search.
	 * @return The display containing this component, or null.
	 */
	public static Display getDisplayFromComponent(Component source) {
		while (source != null && !(source instanceof Display)) {
			source = source.getParent();
		}

		return (Display)source;
	}

}
