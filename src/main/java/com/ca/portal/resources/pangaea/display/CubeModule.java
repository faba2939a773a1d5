/*
 * Adds a pivot-table view to the host BasePane as a pluggable module. initialize puts File, View
 * and Pivot menu entries on the host, and their listeners store display settings in this object's
 * fields. It then reads serialized tables, pivots or panes from class-path resources and opens
 * each one as a LayoutDisplay tab. Displays read the settings back through the getters, reaching
 * the module through the static instance returned by getModule. createPopup builds the context
 * menu for a table, where each choice sends a new or cloned Pivot to PivotListeners. initialize
 * must run before the methods that use basePane or the stored submenus.
 */
package com.ca.portal.resources.pangaea.display;

import com.ca.portal.resources.base.BasePane;
import com.ca.portal.resources.base.Module;
import com.ca.portal.resources.pangaea.display.layout.Layout;
import com.ca.portal.resources.pangaea.display.layout.Pane;
import com.ca.portal.resources.pangaea.model.Aggregation;
import com.ca.portal.resources.pangaea.model.AxisRole;
import com.ca.portal.resources.pangaea.model.ColumnOrdering;
import com.ca.portal.resources.pangaea.model.Pivot;
import com.ca.portal.resources.pangaea.model.Row;
import com.ca.portal.resources.pangaea.model.Table;
import com.ca.portal.util.Log;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class CubeModule implements Module {
    /**
     * Set by the constructor, so getModule returns the most recently constructed module, or null
     * if none has been built yet.
     */
    private static CubeModule sharedCubeModule;

    /**
     * Holds every menu item and submenu that initialize adds, so viewChanged can enable or disable
     * them all together.
     */
    List moduleMenus = new LinkedList();
    private BasePane basePane; // owner
    /**
     * The root node carries the translated label. This class only hands the model out through
     * getPivotHistory and adds no nodes itself.
     */
    private DefaultTreeModel pivotHistory = new DefaultTreeModel(new DefaultMutableTreeNode(BasePane.getTranslator().translate("Pivot History")));
    private Pane topPane;
    /**
     * One instance serves as the Delete listener in every popup. It works out which pane to delete
     * from the event source, so it keeps no per-popup state.
     */
    private DeletePaneAction deletePaneAction = new DeletePaneAction(this);

    static final int PIVOT_AUTO = 1;
    static final int PIVOT_FIXED = 2;
    int pivotType = PIVOT_AUTO;

    /**
     * Each grid-sizing constant is also the index of its name in gridSizingNames and of its radio
     * item in gridSizingMenu, so all three must stay in the same order.
     */
    static final int GRIDSIZING_FIXED_COLUMNS = 0;
    static final int GRIDSIZING_SIZE_TO_FIT_COLUMNS = 1;
    static final int GRIDSIZING_SIZE_TO_FIT_WINDOW = 2;
    static final int GRIDSIZING_MANUAL = 3;
    private int gridSizing = GRIDSIZING_SIZE_TO_FIT_WINDOW;
    private JMenu gridSizingMenu;
    static final String[] gridSizingNames = new String[]{BasePane.getTranslator().translate("Fixed Columns"), BasePane.getTranslator().translate("Size to Fit, Columns"), BasePane.getTranslator().translate("Size to Fit, Window"), BasePane.getTranslator().translate("Manual")};

    private boolean hideNestedValues = true;
    private boolean showNullRows = true;

    /**
     * As with grid sizing, each constant is the index of its label in nullHandlingNames and of its
     * item in nullHandlingMenu.
     */
    static final int NULLHANDLING_TREAT_AS_ZERO = 0;
    static final int NULLHANDLING_TREAT_AS_NA = 1;
    private int nullHandling = NULLHANDLING_TREAT_AS_ZERO;
    private JMenu nullHandlingMenu;
    static final String[] nullHandlingNames = new String[]{BasePane.getTranslator().translate("Treat as Zero"), BasePane.getTranslator().translate("Treat as N/A")};

    private boolean showHorizontalGridLines = true;
    private boolean showVerticalGridLines = true;

    // Whether each header in headerNames is shown
    private boolean[] showHeaders = new boolean[]{true, true, true};

    /**
     * Parallel to showHeaders. getShowHeaders matches AxisRole names against these translated
     * texts, so they double as lookup keys.
     */
    static final String[] headerNames = new String[]{BasePane.getTranslator().translate("Section"), BasePane.getTranslator().translate("Row"), BasePane.getTranslator().translate("Column")};

    /**
     * Each constant is the index of its label in mouseModeNames; the menu listener maps a clicked
     * label back to this index.
     */
    public static final int MOUSEMODE_SELECTION = 0;
    public static final int MOUSEMODE_MOVE_PIVOT = 1;
    public static final int MOUSEMODE_SWAP_PIVOT = 2;
    /**
     * General translations for mouseModeNames elements.
     */
    static final String[] mouseModeNames = new String[]{BasePane.getTranslator().translate("Selection"), BasePane.getTranslator().translate("Move Pivot"), BasePane.getTranslator().translate("Swap Pivot")};
    private int mouseMode = MOUSEMODE_MOVE_PIVOT;
    /**
     * Notified in the order they were added, each time setMouseMode runs.
     */
    private List mouseModeListeners = new LinkedList();
    /**
     * Filled lazily on first use in initialize and reused afterwards.
     */
    static Class basePaneClass;

    /**
     * Returns the static instance set by the constructor, so callers need no direct reference to
     * the module.
     */
    public static CubeModule getModule() {
        return sharedCubeModule;
    }

    public CubeModule() {
        super();
        CubeModule.sharedCubeModule = this;
    }

    public void setStatusText(String msg) {
        basePane.setStatusText(msg);
    }

    /**
     * Resets topPane and builds the menus, with each radio or check item preselected from the
     * current field values. It then loads the embedded objects. Menus are added again on each
     * call, and each new item is registered in moduleMenus.
     */
    public void initialize(BasePane basePane) {
        this.basePane = basePane;
        topPane = null;

        // File
        JMenu menu = basePane.getMenu(BasePane.getTranslator().translate("File"));
        JMenuItem item = new JMenuItem(BasePane.getTranslator().translate("Remove Tab"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Removes whatever tab is selected when the item is clicked, whether or not it is
                // a layout display. Validate and repaint then refresh the tab area.
                CubeModule.this.basePane.removeTabAt(CubeModule.this.basePane.getSelectedIndex());
                CubeModule.this.basePane.validate();
                CubeModule.this.basePane.repaint();
            }
        });
        menu.add(item);
        moduleMenus.add(item);

        // View
        menu = basePane.getMenu(BasePane.getTranslator().translate("View"));
        menu.addSeparator();

        JMenu gridSizingSubMenu, nullHandlingSubMenu, gridLinesSubMenu, headersSubMenu, mouseModeSubMenu;
        gridSizingSubMenu = new JMenu(BasePane.getTranslator().translate("Grid Sizing"));
        ActionListener gridSizingMenuListener = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                int newGridSizing = -1;
                // A menu item's action command defaults to its text, so the clicked label is
                // looked up among the translated names. Scanning downward leaves the lowest
                // matching index. An unknown label leaves -1, and then nothing changes.
                for (int i = gridSizingNames.length - 1; i >= 0; i--) {
                    if (gridSizingNames[i].equals(ev.getActionCommand())) {
                        newGridSizing = i;
                    }
                }
                // Grid sizing changes column geometry, so the selected layout's grids are
                // revalidated, not just repainted. Choosing the current mode again does nothing.
                if (newGridSizing >= 0 && newGridSizing != gridSizing) {
                    gridSizing = newGridSizing;
                    LayoutDisplay ld = getSelectedLayoutDisplay();
                    if (ld != null) {
                        ld.validateGrids();
                    }
                }
            }
        };
        ButtonGroup gridSizingGroup = new ButtonGroup();
        for (int i = 0; i < gridSizingNames.length; i++) {
            item = new JRadioButtonMenuItem(gridSizingNames[i]);

            if (gridSizing == i) {
                item.setSelected(true);
            }
            item.addActionListener(gridSizingMenuListener);
            gridSizingSubMenu.add(item);
            moduleMenus.add(item);
            gridSizingGroup.add(item);
        }
        // Kept so setGridSizing can select the radio item by its index.
        gridSizingMenu = gridSizingSubMenu;
        menu.add(gridSizingSubMenu);
        moduleMenus.add(gridSizingSubMenu);

        item = new JCheckBoxMenuItem(BasePane.getTranslator().translate("Hide Nested Values"));
        if (hideNestedValues) {
            item.setSelected(true);
        }
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Nesting affects only how cells are drawn, so a repaint is enough here, unlike
                // the layout-changing options that call validateGrids.
                hideNestedValues = ((JCheckBoxMenuItem)ev.getSource()).getState();
                LayoutDisplay ld = getSelectedLayoutDisplay();
                if (ld != null) {
                    ld.repaintGrids();
                }
            }
        });
        menu.add(item);
        moduleMenus.add(item);

        item = new JCheckBoxMenuItem(BasePane.getTranslator().translate("Show NULL Rows"));
        if (showNullRows) {
            item.setSelected(true);
        }
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Only the field changes here; displays pick up the new value through
                // getShowNullRows.
                showNullRows = ((JCheckBoxMenuItem)ev.getSource()).getState();
            }
        });
        menu.add(item);
        moduleMenus.add(item);

        nullHandlingSubMenu = new JMenu(BasePane.getTranslator().translate("Null Handling"));
        ActionListener nullHandlingMenuListener = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                int newNullHandling = -1;
                for (int i = nullHandlingNames.length - 1; i >= 0; i--) {
                    if (nullHandlingNames[i].equals(ev.getActionCommand())) {
                        newNullHandling = i;
                    }
                }
                if (newNullHandling >= 0 && newNullHandling != nullHandling) {
                    // Only the stored mode changes; displays read it through getNullHandling.
                    nullHandling = newNullHandling;
                }
            }
        };
        ButtonGroup nullHandlingGroup = new ButtonGroup();
        for (int i = 0; i < nullHandlingNames.length; i++) {
            item = new JRadioButtonMenuItem(nullHandlingNames[i]);

            if (nullHandling == i) {
                item.setSelected(true);
            }
            item.addActionListener(nullHandlingMenuListener);
            nullHandlingSubMenu.add(item);
            moduleMenus.add(item);
            nullHandlingGroup.add(item);
        }
        nullHandlingMenu = nullHandlingSubMenu;
        menu.add(nullHandlingSubMenu);
        moduleMenus.add(nullHandlingSubMenu);

        gridLinesSubMenu = new JMenu(BasePane.getTranslator().translate("Grid Lines"));
        ActionListener gridLinesMenuListener = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                boolean show = ((JCheckBoxMenuItem)ev.getSource()).getState();
                // The two items are told apart by their translated text. The Horizontal label sets
                // the horizontal flag, and any other label, here only Vertical, sets the vertical
                // one.
                if (BasePane.getTranslator().translate("Horizontal").equals(ev.getActionCommand())) {
                    showHorizontalGridLines = show;
                } else {
                    showVerticalGridLines = show;
                }
                LayoutDisplay ld = getSelectedLayoutDisplay();
                if (ld != null) {
                    ld.validateGrids();
                }
            }
        };
        item = new JCheckBoxMenuItem(BasePane.getTranslator().translate("Horizontal"));
        if (showHorizontalGridLines) {
            item.setSelected(true);
        }
        item.addActionListener(gridLinesMenuListener);
        gridLinesSubMenu.add(item);
        moduleMenus.add(item);
        item = new JCheckBoxMenuItem(BasePane.getTranslator().translate("Vertical"));
        if (showVerticalGridLines) {
            item.setSelected(true);
        }
        item.addActionListener(gridLinesMenuListener);
        gridLinesSubMenu.add(item);
        moduleMenus.add(item);
        menu.add(gridLinesSubMenu);
        moduleMenus.add(gridLinesSubMenu);

        headersSubMenu = new JMenu(BasePane.getTranslator().translate("Headers"));
        ActionListener headersMenuListener = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                boolean show = ((JCheckBoxMenuItem)ev.getSource()).getState();
                // The clicked label is matched against headerNames, and the flag at the same index
                // in showHeaders is set.
                for (int i = 0; i < headerNames.length; i++) {
                    if (headerNames[i].equals(ev.getActionCommand())) {
                        showHeaders[i] = show;
                    }
                }
                LayoutDisplay ld = getSelectedLayoutDisplay();
                if (ld != null) {
                    ld.validateGrids();
                }
            }
        };
        for (int i = 0; i < headerNames.length; i++) {
            item = new JCheckBoxMenuItem(headerNames[i]);
            if (showHeaders[i]) {
                item.setSelected(true);
            }
            item.addActionListener(headersMenuListener);
            headersSubMenu.add(item);
            moduleMenus.add(item);
        }
        menu.add(headersSubMenu);
        moduleMenus.add(headersSubMenu);

        // Pivot
        menu = basePane.getMenu(BasePane.getTranslator().translate("Pivot"));
        mouseModeSubMenu = new JMenu(BasePane.getTranslator().translate("Mouse Mode"));
        ActionListener mouseModeMenuListener = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Stops at the first match, scanning from the end, and goes through setMouseMode
                // so registered listeners hear of the change.
                for (int i = mouseModeNames.length - 1; i >= 0; i--) {
                    if (mouseModeNames[i].equals(ev.getActionCommand())) {
                        setMouseMode(i);
                        return;
                    }
                }
            }
        };
        ButtonGroup mouseModeGroup = new ButtonGroup();
        for (int i = 0; i < mouseModeNames.length; i++) {
            item = new JRadioButtonMenuItem(mouseModeNames[i]);
            item.addActionListener(mouseModeMenuListener);
            if (mouseMode == i) {
                item.setSelected(true);
            }
            mouseModeSubMenu.add(item);
            moduleMenus.add(item);
            mouseModeGroup.add(item);
        }
        menu.add(mouseModeSubMenu);
        moduleMenus.add(mouseModeSubMenu);

        // Deserialize any embedded objects
        int numObjects = 0;
        try {
            // If the numObjects parameter is missing, no objects are loaded. A non-numeric value
            // is logged and treated as zero.
            String numObjectsStr = basePane.getParameter("numObjects");
            if (numObjectsStr != null) {
                numObjects = Integer.parseInt(numObjectsStr);
            }
        } catch (NumberFormatException e) {
            Log.log(e);
            numObjects = 0;
        }
        try {
            // Resources are looked up through the class loader that loaded BasePane. The Class
            // object is resolved only once and cached in basePaneClass.
            ClassLoader classLoader = (CubeModule.basePaneClass == null ? (CubeModule.basePaneClass = CubeModule.classForName("com.ca.portal.resources.base.BasePane")) : CubeModule.basePaneClass).getClassLoader();
            // Reads resources named Object0 up to Object(numObjects-1); for numObjects 3 that is
            // Object0, Object1 and Object2. The whole loop sits in one try, so the first missing
            // resource or unreadable stream stops the rest and is only logged.
            for (int i = 0; i < numObjects; i++) {
                Object o = new ObjectInputStream(new BufferedInputStream(classLoader.getResourceAsStream("Object" + i))).readObject();
                CubeModule.addObjectToPane(o, basePane);
            }
        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
     * Each object opens as a new tab on bp. A list is unpacked element by element, and nested
     * lists are unpacked through recursion. A Table is wrapped in a new Pivot with the default
     * layout. Pivots and Panes have their axis roles rebuilt after deserialization before display.
     * Any other type is printed and skipped.
     */
    public static void addObjectToPane(Object o, BasePane bp) {
        if (o instanceof ArrayList) {
            ArrayList objects = (ArrayList)o;
            for (int j = 0; j < objects.size(); j++) {
                CubeModule.addObjectToPane(objects.get(j), bp);
            }
        } else if (o instanceof com.ca.portal.resources.pangaea.model.Table) {
            bp.addTab(new LayoutDisplay(Layout.getDefaultLayout(new Pivot((com.ca.portal.resources.pangaea.model.Table)o))));
        } else if (o instanceof Pivot) {
            Pivot p = (Pivot)o;
            p.reconstituteAxisRolesAfterSerialization();
            bp.addTab(new LayoutDisplay(Layout.getDefaultLayout(p)));
        } else if (o instanceof Pane) {
            Pane pane = (Pane)o;
            pane.reconstituteAxisRolesAfterSerialization();
            bp.addTab(new LayoutDisplay(pane));
        } else {
            System.out.println(o.getClass().getName() + " ignored");
        }
    }

    /**
     * Enables the module menus only while a layout display is selected.
     */
    public void viewChanged() {
        // Before initialize has run there is no host and nothing to toggle.
        if (basePane == null) {
            return;
        }
        // Every entry in moduleMenus gets the same enabled state: on when the selected tab is a
        // LayoutDisplay, off otherwise.
        boolean active = basePane.getSelectedComponent() instanceof LayoutDisplay;
        Iterator iter = moduleMenus.iterator();
        while (iter.hasNext()) {
            ((JComponent)iter.next()).setEnabled(active);
        }
    }

    public boolean needsTabs() {
        return true;
    }


    /**
     * Stores the pane that refreshView(true) opens in a new tab. initialize clears it.
     */
    public void setLayout(Pane pane) {
        topPane = pane;
    }

    public int getMouseMode() {
        return mouseMode;
    }

    public int getGridSizing() {
        return gridSizing;
    }

    /**
     * The index must be one of the grid-sizing constants, 0 to 3, and initialize must already have
     * built gridSizingMenu. setSelected does not fire the item's action listener, so the grids are
     * not revalidated here.
     */
    public void setGridSizing(int newGridSizing) {
        gridSizing = newGridSizing;
        JRadioButtonMenuItem item = (JRadioButtonMenuItem)gridSizingMenu.getMenuComponents()[newGridSizing];
        item.setSelected(true);
    }

    public boolean getHideNestedValues() {
        return hideNestedValues;
    }

    public boolean getShowNullRows() {
        return showNullRows;
    }

    public int getNullHandling() {
        return nullHandling;
    }

    /**
     * Takes an index of 0 or 1 and selects the matching radio item, without running the menu's
     * action listener.
     */
    public void setNullHandling(int newNullHandling) {
        nullHandling = newNullHandling;
        JRadioButtonMenuItem item = (JRadioButtonMenuItem)nullHandlingMenu.getMenuComponents()[newNullHandling];
        item.setSelected(true);
    }

    public boolean getShowHorizontalGridLines() {
        return showHorizontalGridLines;
    }

    public boolean getShowVerticalGridLines() {
        return showVerticalGridLines;
    }

    /**
     * Matches the role's name against the translated header labels. A role named like
     * headerNames[1] returns showHeaders[1]. A name that matches no label gives false.
     */
    public boolean getShowHeaders(AxisRole role) {
        for (int i = headerNames.length - 1; i >= 0; i--) {
            if (role.getName().equals(headerNames[i])) {
                return showHeaders[i];
            }
        }
        return false;
    }

    /**
     * Fires the event even when the mode is unchanged, so listeners may receive repeated values.
     */
    public void setMouseMode(int newMouseMode) {
        mouseMode = newMouseMode;
        fireMouseModeChanged(new MouseModeEvent(this, mouseMode));
    }

    public DefaultTreeModel getPivotHistory() {
        return pivotHistory;
    }

    /**
     * With newTab, a new tab is opened on topPane if one was set through setLayout. Without it,
     * the currently selected tab is repainted.
     */
    public void refreshView(boolean newTab) {
        if (newTab) {
            if (topPane != null) {
                basePane.addTab(new LayoutDisplay(topPane));
            }
        } else {
            basePane.getSelectedComponent().repaint();
        }
    }

    /**
     * Returns null when the selected tab is not a LayoutDisplay. The menu listeners check for this
     * before revalidating.
     */
    public LayoutDisplay getSelectedLayoutDisplay() {
        Component comp = basePane.getSelectedComponent();
        return comp instanceof LayoutDisplay ?
                (LayoutDisplay)comp :
                null;
    }

    /**
     * A Row stands for its table, and a ColumnOrdering supplies both the table and its current
     * settings. Any other value yields null and no popup is shown. Every pivot change is made on a
     * clone of pivot and sent to pivotListeners as a new pivot, so the shown pivot is left
     * unchanged. The popup opens at the mouse position relative to relativeComponent.
     */
    public JPopupMenu createPopup(MouseEvent mouseEvent, Object val, final JComponent component, JComponent relativeComponent, final Pivot pivot, final List pivotListeners) {
        if (val instanceof Row) {
            Row row = (Row)val;
            val = row.getTable();
        }
        Table _dim = null;
        ColumnOrdering _dimOrder = null;

        if (val instanceof ColumnOrdering) {
            _dimOrder = (ColumnOrdering)val;
            _dim = _dimOrder.getTable();
        } else if (val instanceof Table) {
            _dim = (Table)val;
        } else {
            return null;
        }

        final Table dim = _dim;
        final ColumnOrdering dimOrder = _dimOrder;

        JPopupMenu popup = new JPopupMenu(dim.getName());

        JLabel label = new JLabel(dim.getName());
        // Keeps the label's font and size and adds italic, so the table name stands apart as a
        // title and not a choice.
        label.setFont(new Font(label.getFont().getName(), label.getFont().getStyle() | Font.ITALIC, label.getFont().getSize()));
        popup.add(label);

        JMenuItem drillAcrossItem = new JMenuItem(BasePane.getTranslator().translate("Drill Across"));
        drillAcrossItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Builds a fresh Pivot over the clicked table, without cloning the current pivot.
                Pivot newPivot = new Pivot(dim);
                final PivotEvent pivotEvent = new PivotEvent(component, newPivot);
                Iterator iter = pivotListeners.iterator();
                while (iter.hasNext()) {
                    ((PivotListener)iter.next()).newPivotCreated(pivotEvent);
                }
            }
        });
        popup.add(drillAcrossItem);

        if (dimOrder != null) { // Ordering
            // This submenu appears only when a ColumnOrdering was clicked, because ordering lives
            // on the ordering object and not on the table.
            JMenu orderingMenu = new JMenu(BasePane.getTranslator().translate("Ordering: {0}", new String[]{ColumnOrdering.getOrderingName(dimOrder.getOrderingType())}));
            ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    // The clicked label is mapped back to an ordering type. A label with no match
                    // gives -1, and then no pivot is sent.
                    int type = ColumnOrdering.getOrderingType(ev.getActionCommand());
                    if (type != -1) {
                        Pivot newPivot = (Pivot)pivot.clone();
                        newPivot.getColumnOrdering(dim).setOrderingType(type);
                        final PivotEvent pivotEvent = new PivotEvent(component, newPivot);
                        Iterator iter = pivotListeners.iterator();
                        while (iter.hasNext()) {
                            ((PivotListener)iter.next()).newPivotCreated(pivotEvent);
                        }
                    }
                }
            };
            // Covers ordering types 0 through 3. The item whose index equals the current type
            // starts out selected.
            for (int i = 0; i <= 3; i++) {
                JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(ColumnOrdering.getOrderingName(i), i == dimOrder.getOrderingType());
                menuItem.addActionListener(actionListener);
                orderingMenu.add(menuItem);
            }
            popup.add(orderingMenu);
        }

        int aggType;
        // The current aggregation comes from the ordering when there is one, otherwise from the
        // table's default, so the menu shows the setting that applies.
        if (dimOrder != null) {
            aggType = dimOrder.getAggregationType();
        } else {
            aggType = dim.getDefaultAggregationType();
        }

        JMenu aggMenu = new JMenu(BasePane.getTranslator().translate("Aggregation: {0}", new String[]{Aggregation.getAggregationName(aggType)}));
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                int type = Aggregation.getAggregationType(ev.getActionCommand());
                if (type != -1) {
                    Pivot newPivot = (Pivot)pivot.clone();
                    ColumnOrdering clonedDimOrder = newPivot.getColumnOrdering(dim);
                    if (clonedDimOrder != null) {
                        clonedDimOrder.setAggregationType(type);
                    } else {
                        // The table has no ordering in the pivot, so the choice becomes the
                        // table's default, the one the menu shows.
                        dim.setDefaultAggregationType(type);
                    }
                    final PivotEvent pivotEvent = new PivotEvent(component, newPivot);
                    Iterator iter = pivotListeners.iterator();
                    while (iter.hasNext()) {
                        ((PivotListener)iter.next()).newPivotCreated(pivotEvent);
                    }
                }
            }
        };
        // Covers aggregation types 0 through 6 by index, preselecting the current one. A label
        // that getAggregationType does not recognise gives -1 and is ignored.
        for (int i = 0; i <= 6; i++) {
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(Aggregation.getAggregationName(i), i == aggType);
            menuItem.addActionListener(actionListener);
            aggMenu.add(menuItem);
        }
        popup.add(aggMenu);

        boolean excludeZero;
        // As with aggregation, the initial check state comes from the ordering if present, else
        // from the table default.
        if (dimOrder != null) {
            excludeZero = dimOrder.getExcludeZero();
        } else {
            excludeZero = dim.getDefaultExcludeZero();
        }
        final JCheckBoxMenuItem excludeZeroMenuItem = new JCheckBoxMenuItem(BasePane.getTranslator().translate("Exclude Zero"));

        excludeZeroMenuItem.setSelected(excludeZero);
        excludeZeroMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                Pivot newPivot = (Pivot)pivot.clone();
                // The ordering inside the cloned pivot is changed, so the shown pivot stays as it
                // was; with no ordering the clone is sent on unchanged.
                ColumnOrdering clonedDimOrder = newPivot.getColumnOrdering(dim);
                if (clonedDimOrder != null) {
                    clonedDimOrder.setExcludeZero(excludeZeroMenuItem.isSelected());
                }
                final PivotEvent pivotEvent = new PivotEvent(component, newPivot);
                Iterator iter = pivotListeners.iterator();
                while (iter.hasNext()) {
                    ((PivotListener)iter.next()).newPivotCreated(pivotEvent);
                }
            }
        });
        popup.add(excludeZeroMenuItem);

        JMenu paneMenu = new JMenu(BasePane.getTranslator().translate("Pane"));
        JMenu splitMenu = new JMenu(BasePane.getTranslator().translate("Split"));
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                int orientation;
                if (BasePane.getTranslator().translate("Horizontal").equals(ev.getActionCommand())) {
                    orientation = JSplitPane.HORIZONTAL_SPLIT;
                } else if (BasePane.getTranslator().translate("Vertical").equals(ev.getActionCommand())) {
                    orientation = JSplitPane.VERTICAL_SPLIT;
                } else {
                    return;
                }
                // Climbs from the clicked item through its popup, the Split menu, that menu's
                // popup, the Pane menu and the top popup to reach that popup's invoker, the
                // relativeComponent given to show. Two more parent steps then reach the component
                // to wrap. Each cast assumes exactly this menu nesting.
                Object value = ((Container)ev.getSource()).getParent();
                value = ((JPopupMenu)value).getInvoker();
                value = ((javax.swing.JMenu)(value)).getParent();
                value = ((JPopupMenu)value).getInvoker();
                value = ((javax.swing.JMenu)(value)).getParent();
                value = ((JPopupMenu)value).getInvoker();
                value = ((Container)value).getParent();
                value = ((Container)value).getParent();
                JComponent component = (JComponent)value;
                Container parent = component.getParent();

                // The component is removed before being handed to the JSplitPane, since a Swing
                // component can have only one parent.
                parent.remove(component);
                JSplitPane pane = new JSplitPane(orientation, component, new JLabel(BasePane.getTranslator().translate("other")));
                // The divider starts at half of the parent's extent along the split axis. With a
                // parent 800 wide and a horizontal split, it sits at 400.
                pane.setDividerLocation(((orientation == JSplitPane.HORIZONTAL_SPLIT) ? parent.getWidth() : parent.getHeight()) / 2);
                parent.add(pane);
                parent.validate();
                parent.repaint();
            }
        };

        JMenuItem menuItem = new JMenuItem(BasePane.getTranslator().translate("Horizontal"));
        menuItem.addActionListener(listener);
        splitMenu.add(menuItem);
        menuItem = new JMenuItem(BasePane.getTranslator().translate("Vertical"));
        menuItem.addActionListener(listener);
        splitMenu.add(menuItem);
        paneMenu.add(splitMenu);
        JMenuItem deleteItem = new JMenuItem(BasePane.getTranslator().translate("Delete"));
        // The Delete item shares the module-wide action, which finds its target pane from this
        // item's position in the popup.
        deleteItem.addActionListener(deletePaneAction);
        paneMenu.add(deleteItem);
        popup.add(paneMenu);
        popup.show(relativeComponent, mouseEvent.getX(),
                mouseEvent.getY());
        return popup;
    }


    /**
     * Returns a selected grid directly, or the selected grid inside a LayoutDisplay, and null for
     * any other tab.
     */
    GridDisplay getSelectedGrid() {
        Component c = basePane.getSelectedComponent();
        if (c instanceof GridDisplay) {
            return (GridDisplay)c;
        } else if (c instanceof LayoutDisplay) {
            return ((LayoutDisplay)c).getSelectedGridDisplay();
        } else {
            return null;
        }
    }

    /**
     * Adds a listener to this module.
     *
     * @param mouseModeListener Mouse mode listener
     */
    public void addMouseModeListener(MouseModeListener mouseModeListener) {
        mouseModeListeners.add(mouseModeListener);
    }

    /**
     * Removes a listener from this module.
     *
     * @param mouseModeListener Mouse mode listener
     */
    public void removeMouseModeListener(MouseModeListener mouseModeListener) {
        mouseModeListeners.remove(mouseModeListener);
    }

    /**
     * Fires an mouse mode changed event to all listeners.
     *
     * @param mouseModeEvent Mouse mode event
     */
    public void fireMouseModeChanged(MouseModeEvent mouseModeEvent) {
        // Listeners run in the order they were added, on the calling thread.
        Iterator iter = mouseModeListeners.iterator();
        while (iter.hasNext()) {
            ((MouseModeListener)iter.next()).mouseModeChanged(mouseModeEvent);
        }
    }

    public DeletePaneAction getDeletePaneAction() {
        return deletePaneAction;
    }

    /**
     * Providing class definition for the specified class name.
     *
     * @param className The name of the class
     * @return Needed Class definition.
     */
    static Class classForName(String className) {
        // Turns the checked ClassNotFoundException into an unchecked error, so the lazy lookup in
        // initialize can run inside an expression.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Deletes a pane, invoked from a popup menu
     */
    static class DeletePaneAction extends AbstractAction {
        private final CubeModule cubeModule;

        public DeletePaneAction(CubeModule cubeModule) {
            super(BasePane.getTranslator().translate("Delete"));
            this.cubeModule = cubeModule;
        }

        /**
         * The Delete item sits one menu level higher than the Split items, so only two popup hops
         * reach the top popup's invoker.
         */
        public void actionPerformed(ActionEvent ev) {
            Object value = ((Container)ev.getSource()).getParent();
            value = ((JPopupMenu)value).getInvoker();
            value = ((javax.swing.JMenu)(value)).getParent();
            value = ((JPopupMenu)value).getInvoker();
            // Walk up to the enclosing display, split pane or tabbed pane
            while (value != null && !(value instanceof Display) && !(value instanceof JSplitPane) && !(value instanceof JTabbedPane)) {
                value = ((Container)value).getParent();
            }
            Component removingPane = (Component)value;

            if (value == null) {
                System.out.println(BasePane.getTranslator().translate("Could not locate display."));
                return;
            }

            Container parent = removingPane.getParent();
            // Only the enclosing LayoutDisplay can detach the pane. If there is none, the click
            // does nothing.
            while (parent != null && !(parent instanceof LayoutDisplay)) {
                parent = parent.getParent();
            }
            if (parent != null) {
                ((LayoutDisplay)parent).removePane(removingPane);
            }
        }
    }
}
