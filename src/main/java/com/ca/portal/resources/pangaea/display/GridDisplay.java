package com.ca.portal.resources.pangaea.display;

import com.ca.portal.resources.pangaea.model.ColumnOrdering;
import com.ca.portal.resources.pangaea.model.GridView;
import com.ca.portal.resources.pangaea.model.Pivot;
import com.ca.portal.resources.pangaea.model.Row;
import com.ca.portal.resources.pangaea.model.value.ImageValue;
import com.ca.portal.resources.pangaea.model.value.Value;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/** GridDisplay consists of a table of cells.
 * The cell contents of each cell is a value.
 */
public class GridDisplay extends AbstractDisplay implements DragSourceContainer
{
	/**
	 * Builds the table over the pivot's grid view for one section. Header reordering is disabled
	 * so view column indexes always equal model column indexes, which getValueAtPoint and the
	 * selection code rely on.
	 */
	public GridDisplay (Pivot _pivot, Row _section, boolean handleDragEvents) {
		gridView = _pivot.getGridView(_section);
		table = new JTable(
			gridView.getTableModel());
		JTableHeader tableHeader = table.getTableHeader();
		tableHeader.setReorderingAllowed(false);
		TableCellRenderer r = new GridCellRenderer();
		TableColumnModel tcm = table.getColumnModel();
		// Every column gets the same shared renderer instance; columns created later by
		// updateTable need it set again.
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			tcm.getColumn(i).setCellRenderer(r);
		}
		sizeColumns();

		dragHandler = new DragHandler(table,this);
		
		// If mouse mode switches move cell selection around.
		CubeModule.getModule().addMouseModeListener(
					new MouseModeListener() {
						public void mouseModeChanged(MouseModeEvent ev) {
							refreshMouseMode(ev.getMouseMode());
						}});

		// For headers...
		tableHeader.addMouseListener( new MouseAdapter() {
						
						// Listen for double clicks - these trigger a columnSize op
						// But don't handle mouse mode because you still want to edit the
						// text in fields, which clicking does.
			public void mouseClicked( MouseEvent e ) {
							// This must also be a double click (for resizing
							// a column to the preferred width)
				if ( e.getClickCount() > 1 ) {
					// columnAtPoint returns -1 when the click lies beyond the last column, so
					// nothing is resized then.
					int col = table.getTableHeader().columnAtPoint(e.getPoint());
					if (col != -1) {

								// Set the preferred widths of this column to this.
								// And update the global setting.
						
						table.getColumnModel().getColumn(col)
						.setPreferredWidth(calculatePreferredWidth(col));
									
						
									// TODO: set this only if there are more than one
									// column ...
							
						CubeModule.getModule().setGridSizing(CubeModule.GRIDSIZING_MANUAL);
						
						// Grid sizing 3 leaves preferred widths untouched in sizeColumns, so the
						// width set just above survives this call.
						sizeColumns();
					}
				}
			}
		});
							// Adjust global field if interactively resizing columns...
		tableHeader.addMouseMotionListener( new MouseMotionAdapter() {
			public void mouseDragged( MouseEvent e ) {
				// getResizingColumn is non-null only while a header edge is being dragged, so
				// plain header drags do not change the sizing mode.
				if (table.getTableHeader().getResizingColumn()!= null) {
							// Must be resizing?
							// If using a global setting then don't change.
					if (CubeModule.getModule().getGridSizing() != CubeModule.GRIDSIZING_MANUAL) {
						CubeModule.getModule().setGridSizing(CubeModule.GRIDSIZING_MANUAL);
					}
				}
			}
		});
							// For the cells...
		table.addMouseListener( new MouseAdapter() {
			// The popup trigger fires on press on some platforms and on release on others, so all
			// three events are checked.
			public void mouseClicked(MouseEvent e) {
				if (e.isPopupTrigger()) {
					popupProcessing(e);
				}				
			}
			
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					popupProcessing(e);
				}
			}			
			public void mouseReleased(MouseEvent ev) {
				if (ev.isPopupTrigger()) {
					popupProcessing(ev);
				}
			}
			void popupProcessing(MouseEvent e) {
				Object val = getValueAtPoint(e.getPoint());
				// Row and composite cell wrappers are unwrapped to their model row before the
				// popup is built.
				if (val instanceof GridView.GridRow) {
					val = ((GridView.GridRow)val).getRow();
				}
				else if (val instanceof GridView.GridCompositeCell) {
					val = ((GridView.GridCompositeCell)val).getFirstRow();
				}
				CubeModule.getModule()
				.createPopup(e, val, GridDisplay.this, table, getPivot(), pivotListeners);
			}
		});

						// Respond to drag and drop events.
						// Enabled/disabled by the given flag.
		if (handleDragEvents) {
			dragHandler.addDragListener(new DragListener() {
							// Needed to provide row/col for popup handling
				public java.awt.Component getComponent() {
					return table;
				}
				public Object getValueAtPoint(Point p) {
					return GridDisplay.this.getValueAtPoint(p);
				}
							// Need to do this to implement dnd from the grid to pivot.
				public void dropped(DragEvent ev) {
								// Get the object to be dropped.
					Object dragSource = ev.getDragSource();
					
								// And where it was dropped...		
					Point dropPoint = 
						ev.getDropPointRelativeTo(table);
												
					// A drop outside the table or while it is not showing yields null and is
					// ignored.
					Object dragTarget = getValueAtPoint(dropPoint);
					if (dragTarget == null) {
						return;
					}
					// Mouse mode 2 is passed as a flag to getNewPivot; a null result means no new
					// pivot and no event.
					Pivot newPivot = GridDisplay.this.getPivot().getNewPivot( dragTarget, 
							dragSource,
							CubeModule.getModule().getMouseMode() == CubeModule.MOUSEMODE_SWAP_PIVOT);
					if (newPivot != null) {
						fireNewPivotCreated(new PivotEvent(GridDisplay.this, newPivot));
					}
				}
			});
		}
		setLayout(new BorderLayout ());

		JScrollPane pane = new JScrollPane (table);
		add (pane, BorderLayout.CENTER);
		
		// Applies the current mouse mode once, since the listener only reacts to later changes.
		refreshMouseMode(CubeModule.getModule().getMouseMode());
	}
	public Pivot getPivot () {
		return gridView.getPivot();
	}
	public Row getSection () { 
		return gridView.getSection();
	}
	
	/**
	 * Mode 0 allows multi-interval cell selection; modes 1 and 2 turn selection off. Any other
	 * mode leaves the settings unchanged.
	 */
	private void refreshMouseMode (int mouseMode) {
		switch (mouseMode) {
			case CubeModule.MOUSEMODE_SELECTION:
				table.setRowSelectionAllowed (true);
				table.setCellSelectionEnabled (true);
				table.setSelectionMode (
					ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				break;
			case CubeModule.MOUSEMODE_MOVE_PIVOT:
				table.setRowSelectionAllowed (false);
				table.setCellSelectionEnabled (false);
				break;
			case CubeModule.MOUSEMODE_SWAP_PIVOT:
				table.setRowSelectionAllowed (false);
				table.setCellSelectionEnabled (false);
				break;
		}
	}
	/** Return the data at the point p
	*/
	public Object getValueAtPoint(Point p) {
		// Null is returned when the table is not on screen or the point lies outside it.
		Object ret = null;
		if (isShowing() && table.contains(p)) {
							// Else find row/column.
			int row = table.rowAtPoint (p);
			int column = table.columnAtPoint (p);
			ret = gridView.getValueAt(row, column);
		}
		return ret;
	}
	public JTable getJTable () {
		return table;
	}
	public GridView getGridView () {
		return gridView;
	}
	public void setSection (Row newSection) {
		gridView.setSection(newSection);
		updateTable();
	}
	public void setPivot (Pivot newPivot, Row newSection) {
		gridView.setPivot(newPivot, newSection);
		updateTable();
	}
	
	/**
	 * Copies the selected column and row indexes into a new Selection. With nothing selected the
	 * min and max indexes are -1, so the loops do not run.
	 */
	public GridView.Selection getSelection () {
		GridView.Selection sel = new GridView.Selection();
		ListSelectionModel dispAxisSel 
			= table.getColumnModel().getSelectionModel();
		BitSet paneAxisSel = sel.getSelectedColumns();
		for (int i = dispAxisSel.getMinSelectionIndex();
				i <= dispAxisSel.getMaxSelectionIndex(); i++) {
			if (dispAxisSel.isSelectedIndex(i)) {
				paneAxisSel.set(i);
			}
		}
		dispAxisSel = table.getSelectionModel();
		paneAxisSel = sel.getSelectedRows();
		for (int i = dispAxisSel.getMinSelectionIndex();
				i <= dispAxisSel.getMaxSelectionIndex(); i++) {
			if (dispAxisSel.isSelectedIndex(i)) {
				paneAxisSel.set(i);
			}
		}			
		return sel;
	}
	/**
	 * Adds the given indexes to the current selection without clearing it first; a null selection
	 * is ignored.
	 */
	public void setSelection (GridView.Selection sel) {
		if (sel == null) {
			return;
		}
		JTable table = getJTable ();
		ListSelectionModel dispAxisSel 
			= table.getColumnModel().getSelectionModel();
		BitSet paneAxisSel = sel.getSelectedColumns();
		// BitSet.length() is one past the highest set bit, so every selected index is visited.
		for (int i = 0; i < paneAxisSel.length(); i++) {
			if (paneAxisSel.get(i)) {
				dispAxisSel.addSelectionInterval(i,i);
			}
		}
		dispAxisSel = table.getSelectionModel();
		paneAxisSel = sel.getSelectedRows();
		for (int i = 0; i < paneAxisSel.length(); i++) {
			if (paneAxisSel.get(i)) {
				dispAxisSel.addSelectionInterval(i,i);
			}
		}
	}
	
	/**
	 * Passing null to tableChanged makes JTable treat the whole table as changed, which rebuilds
	 * the columns from the model and drops their renderers, so they are set again here.
	 */
	public void updateTable () {
		table.tableChanged(null);
		
							// Add renderers (have to re-add them?)
		TableCellRenderer r = new GridCellRenderer();
		TableColumnModel tcm = table.getColumnModel();
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			tcm.getColumn(i).setCellRenderer(r);
		}
		sizeColumns();
		
		CubeModule cubeModule = CubeModule.getModule();
		
		table.setShowHorizontalLines(cubeModule.getShowHorizontalGridLines());
		table.setShowVerticalLines(cubeModule.getShowVerticalGridLines());
		
	}
	/** Calculate preferred widths for grid columns,
	 * according to the grid sizing option of the module.
	 */
	
	final void sizeColumns () {
		// Sizing 0, 1 and 3 turn automatic resizing off; any other value stretches all columns to
		// fill the viewport.
		int gridSizing = CubeModule.getModule().getGridSizing ();
		int mode;
		
		switch (gridSizing) {
			case CubeModule.GRIDSIZING_FIXED_COLUMNS:
			case CubeModule.GRIDSIZING_SIZE_TO_FIT_COLUMNS:
			case CubeModule.GRIDSIZING_MANUAL:
				mode = JTable.AUTO_RESIZE_OFF;
				break;
			default:
				mode = JTable.AUTO_RESIZE_ALL_COLUMNS;
				break;
		}
		int columnCount = table.getColumnCount ();
		TableColumnModel tcm = table.getColumnModel();
		switch (gridSizing) {
							// Resize all columns to width of widest
							// value.
			case CubeModule.GRIDSIZING_SIZE_TO_FIT_COLUMNS:
				// Sizing 1 fits each column to its widest value.
				for (int i = columnCount-1; i >= 0 ; i--) {
					tcm.getColumn(i).setPreferredWidth(
						calculatePreferredWidth(i));
				}
				break;
			// Sizing 3 keeps the widths the user set by hand.
			case CubeModule.GRIDSIZING_MANUAL:
				break;
							// Resize all columns to same width.
			case CubeModule.GRIDSIZING_FIXED_COLUMNS: 
			default:
				for (int i = columnCount-1; i >= 0 ; i--) {
					// Sizing 0 and any unknown value give every column the same 75-pixel preferred
					// width.
					tcm.getColumn(i).setPreferredWidth(75);
				}
				break;
		}
		table.setAutoResizeMode (mode);
		table.sizeColumnsToFit(-1);
		
		Pivot p = gridView.getPivot();
		// -1 means the pivot has no image height, so the default row height is kept.
		if (p.getMaxImageHeight() != -1) {
			table.setRowHeight (p.getMaxImageHeight());
		}
	}
	
	/** Calculate the preferred width of the column.
	 *@param column - column of interest.
	 *@return int  - width of widest value.
	 * This is found by getting label widths for each row in column
	 * and finding width of max.
	 */

	final int calculatePreferredWidth (int column) {
		// Starts at 10, so an empty column is still 10 pixels wide.
		int preferredWidth = 10;
		int rowCount = gridView.getRowCount();
		
		FontMetrics fm = table.getFontMetrics(table.getFont());
		for (int row = 0 ; row < rowCount; row++) {
			Object val =
				gridView.getValueAt (row, column);
			int width = getValueWidth(val, fm);
			if (width > preferredWidth ) {
				preferredWidth = width;
			}
		}
		return preferredWidth;
	}
	public void addPivotListener(PivotListener pivotListener) {
		pivotListeners.add(pivotListener);
	}
	public void removePivotListener(PivotListener pivotListener) {
		pivotListeners.remove(pivotListener);
	}
	/**
	 * Notifies listeners in the order they were added.
	 */
	private void fireNewPivotCreated(PivotEvent pivotEvent) {
		Iterator iter = pivotListeners.iterator();
		while (iter.hasNext()) {
			PivotListener pivotListener = (PivotListener)iter.next();
			pivotListener.newPivotCreated(pivotEvent);
		}
	}
	public DragHandler getDragHandler () {
		return dragHandler;
	}
	
	/**
	 * Nested Values are unwrapped until a plain object remains. Text gets 30 pixels of padding, so
	 * "abc" at 7 pixels a glyph needs 51. Images use their icon width and null counts as 0.
	 */
	private int getValueWidth(Object value, FontMetrics fm) {
					// This assumes that you really can plot everything as a string...
		while (value instanceof Value) {
			value = ((Value)value).getDisplayValue(
					CubeModule.getModule().getHideNestedValues());
		}
		if (value instanceof ImageValue) {
			return ((ImageValue)value).getImage().getIconWidth();
		}
		else if (value == null)  {
			return 0;
		}
		else {
			return SwingUtilities.computeStringWidth(fm, value.toString())+30;
		}
	}
	
	JTable table;
	private GridView gridView;
	private DragHandler dragHandler;
	List pivotListeners = new LinkedList();
	
	/**
	 * A single JLabel is reused for every Value cell. Colour and text are set on each call so no
	 * state carries over from the previous cell.
	 */
	private class GridCellRenderer implements TableCellRenderer {
		private JLabel label;
		private TableCellRenderer defaultTableCellRenderer;
		GridCellRenderer () {
			// display type label
			label = new JLabel ();
			label.setOpaque (true);
							// TODO: add own image panel - this just displays jlabel on a jtable.
			defaultTableCellRenderer = new DefaultTableCellRenderer();
		}
		public Component getTableCellRendererComponent (
				JTable table, Object value, 
				boolean isSelected, boolean hasFocus, 
				int row, int column) 
		{
			Color fgColor = Color.black;
			CubeModule module = CubeModule.getModule();
			boolean hideNested = module.getHideNestedValues();

			if (value instanceof Value) {
				Value container = (Value)value;
				// The outer Value is kept as the container because its display type, not the
				// unwrapped value, picks the colours.
				while (value instanceof Value) {
					value = ((Value)value).getDisplayValue(hideNested);
				}
				if (value instanceof ImageIcon) {
				// Image values get a new label each time instead of the shared one.
				return new JLabel((ImageIcon)value);
				}
				else {
					switch (container.getDisplayType()) {
					case Value.TYPE_HEADER: 
						// With display type 0 (gray), a column ordering header is shown blank on
						// white when the module hides headers for the role of its axis.
						if (container instanceof ColumnOrdering){
							ColumnOrdering ordering = (ColumnOrdering)container;
							if (!module.getShowHeaders(gridView.getPivot()
									.getAxisContainingColumnOrdering(ordering).getRole())) {
								label.setBackground(Color.white);
								label.setForeground(fgColor);
								label.setText("");
								return label;
							}
						}
						label.setBackground(Color.gray);
						label.setForeground(fgColor);
						break;
					case Value.TYPE_DATA_HEADER: 
						label.setBackground(Color.lightGray);
						label.setForeground(fgColor);
						break;
					default:
						// Only cells of other display types show selection, in red.
						label.setBackground(isSelected ? Color.red : Color.white);
						label.setForeground(fgColor);
						break;
					}
					
					label.setText (value.toString());
					return label;
				}
			}
			else {
				// Values that are not Value objects, including null, use the standard Swing
				// renderer.
				return defaultTableCellRenderer.getTableCellRendererComponent(
							table, value, isSelected, hasFocus, row, column);
			}
		}
	}
}
