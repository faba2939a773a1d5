package com.ca.portal.resources.pangaea.display;

import com.ca.portal.resources.base.BasePane;
import com.ca.portal.resources.pangaea.model.Axis;
import com.ca.portal.resources.pangaea.model.AxisRole;
import com.ca.portal.resources.pangaea.model.ColumnOrdering;
import com.ca.portal.resources.pangaea.model.Pivot;
import com.ca.portal.resources.pangaea.model.Row;
import com.ca.portal.resources.pangaea.model.Table;
import com.ca.portal.resources.pangaea.model.value.Value;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 Represents a pivot as a tree, with axes, dimensions and members as nodes.
 The depth of the tree is constant.
 */

public class TreeDisplay extends AbstractDisplay implements DragSourceContainer
{

    /**
     * Flag indicaing wether or not to display axis
     * headers.  
     *
     */
    public static final int AXES = 1;
  
    /**
     * Flag indicaing wether or not to display dimension
     * headers.  
     *
     */
    public static final int DIMENSIONS = 2;
  
    /**
     * Flag indicaing wether or not to display
     * row headers.  
     *
     */
    public static final int MEMBERS = 4;
    
    /**
     * Flag indicaing wether or not to display
     * fact headers.  
     *
     */
    public static final int FACTS = 8;
  
    public static final int PALETTE = 16;

    /**
     * The combination of the {@link #AXES}, {@link #DIMENSIONS} and {@link #MEMBERS} flags.
     *
     */
    public static final int ALL = AXES | DIMENSIONS | MEMBERS;

    /**
     * This array describes the different modes for the PALETTE listing.
     */
    public final static String[] paletteListingModeNames =
    {
      BasePane.getTranslator().translate("All"),
      BasePane.getTranslator().translate("Local only")
    };
    
    /**
     * The palette should list all cells of the cube
     */
    public final static int PLM_ALL = 1;
    
    
    /**
     * The palette should list local cells in cube
     */
    public final static int PLM_LOCAL_ONLY = 2;

    /**
     * The current palette listing mode
     */
    private int paletteListingMode = PLM_ALL;
    
    /**
     * Creates a TreeDisplay using the given pivot table. This display is subordinated
     * to the pivot table &#150; when the pivot
     * changes, the tree is regenerated from the new pivot.
     *
     * @param _pivot Pivot table to be shown as a tree
     * @param _displayedAxesRoles Array containing the order of the axes to be displayed. See {@link Axis}.
     * @param _show Flag to indicate elements of the pivot which should appear: combination of {@link #AXES},
     * {@link #DIMENSIONS}, {@link #MEMBERS}.
     * @param handleDragEvents Set true if you want drag events to create a new pivot.
     */ 
    public TreeDisplay(Pivot _pivot, AxisRole[] _displayedAxesRoles, int _show, boolean handleDragEvents)
    {
        this.displayedAxesRoles = _displayedAxesRoles;
        this.show = _show;
        tree = new JTree();
        setPivot(_pivot);
        
        tree.setCellRenderer(new TreeDisplayRenderer(tree.getCellRenderer()));
        
        dragHandler = new DragHandler(tree, this);
        
        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if(e.isPopupTrigger())
              popupProcessing(e);
            }
            public void mousePressed(MouseEvent e) {
                if(e.isPopupTrigger())
              popupProcessing(e);
            }  
            public void mouseReleased(MouseEvent ev) {
                if(ev.isPopupTrigger())  
              popupProcessing(ev);
            }
            
            /**
             * This method
             * creates a popup menu with menu items allowing an operation
             * that is specific to the pivot type, e.g. drill up & drill down for a navigation pivot.
             */
            void popupProcessing(MouseEvent e) {
                CubeModule.getModule().createPopup(
                   e, 
                   getValueAtPoint(e.getPoint()),
                   TreeDisplay.this, 
                   tree, 
                   pivot,
                   pivotListeners
                );
            }
            
        });
        
        if(handleDragEvents) {
            dragHandler.addDragListener(new DragListener() {
                public Component getComponent() {
                    return tree;
                }
                public Object getValueAtPoint(Point p) {
                    return TreeDisplay.this.getValueAtPoint(p);
                }
                public void dropped(DragEvent ev) {
                    Object dragTarget = getValueAtPoint(ev.getDropPointRelativeTo(tree));
                    // A drop that does not land on a node is ignored.
                    if(dragTarget == null) {
                        return;
                    }
                    Pivot newPivot = pivot.getNewPivot(dragTarget, ev.getDragSource(),
                          (CubeModule.getModule().getMouseMode() == CubeModule.MOUSEMODE_SWAP_PIVOT));
                    if(newPivot!=null) {
                        fireNewPivotCreated(new PivotEvent(TreeDisplay.this, newPivot));
                    }
                }
            });
        }        
        
        setLayout(new BorderLayout());
        JScrollPane pane = new JScrollPane(tree);
        add(pane, BorderLayout.CENTER);

        if (isShowingPalette())
        {
          JComboBox cb = new JComboBox(paletteListingModeNames);
          cb.addItemListener(new ItemListener()
          {
              public void itemStateChanged(ItemEvent ev)
              {
                  String name =  (String)ev.getItem();
                  int newMode;
                  // The selected item is compared with the translated label, not with its index.
                  // Any item other than "All" selects local-only.
                  if (BasePane.getTranslator().translate("All").equals(name))
                  {
                    newMode = PLM_ALL;
                  }
                  else
                  {
                    newMode = PLM_LOCAL_ONLY;
                  }
                  // The tree is rebuilt only when the mode actually changes. Note that
                  // generatePaletteTree does not read paletteListingMode.
                  if (newMode != paletteListingMode)
                  {
                      paletteListingMode = newMode;
                      generateTree();
                      treeModel.nodeChanged((TreeNode)treeModel.getRoot());
                      tree.revalidate();
                      tree.repaint();
                  }
              }
          });
          add(cb, BorderLayout.NORTH);
        }
    }
    
    public Row getSection() 
    { 
        return null; 
    }

    public void setPivot(Pivot newPivot, Row ignoreSection)
    {
	setPivot(newPivot);
    }
    
    public void setPivot(Pivot newPivot)
    {
	pivot = newPivot;
        // With no roles given, every axis of the pivot is shown in its own order, and the derived
        // roles are kept. Later pivots are then shown with those same roles.
        if(displayedAxesRoles==null) {
            displayedAxes = pivot.getAxes();
            displayedAxesRoles = new AxisRole[displayedAxes.length];
            for(int i = 0; i < displayedAxes.length; i++) {
                displayedAxesRoles[i] = displayedAxes[i].getRole();
            }
        } else {
            displayedAxes = new Axis[displayedAxesRoles.length];
            for(int i = 0; i < displayedAxesRoles.length; i++) {
                // With roles given, an axis the pivot lacks may come back as null. The tree
                // generators allow for this by skipping it or showing only the role.
                displayedAxes[i] = pivot.getAxis(displayedAxesRoles[i]);
            }
        }
        generateTree();
        // Called after generateTree, which installs a new treeModel, so this refers to the fresh
        // model.
        treeModel.nodeChanged((TreeNode)treeModel.getRoot());
        tree.revalidate();
        tree.repaint();
    }
  
    /**
     * Expand all nodes to their fullest extent (all the way to the leaves).
     */
    public void expandAll() {
    
        DefaultMutableTreeNode root =
            (DefaultMutableTreeNode)tree.getModel().getRoot();
        Enumeration en = root.depthFirstEnumeration();
        while(en.hasMoreElements()) {
            DefaultMutableTreeNode node = 
                (DefaultMutableTreeNode)en.nextElement();
            // Expanding a leaf path has no effect, so every non-leaf node is expanded instead.
            if(!node.isLeaf()) {
                TreePath path = new TreePath(node.getPath());
                if(tree.isCollapsed(path)) {
                    tree.expandPath(path);
                }
            }
        }
    }
    
    /**
     * Expand (open) a particular tree node. This method expands an axis,
     * using the {@link #displayedAxesRoles} array as a template.
     * You must use one of the role values supplied on this array.
     *
     * <ol>
     * <li>We construct a path to the selected axis.
     * For example, if the dimensions are {Time, GEO, Product} and
     * the all headers are shown, to expand Axis.ROW one
     * would want to create path: "Report",Axis.ROW,Time,1998,GEO,USA,Product for
     * the current row.
     * To expand Axis.COLUMN one would create path "Report",Axis.Column,Time</em>,Product</em>.
     * </li>
     * <LI>We convert the Objects to actual TreeNodes.</LI>
     * <LI>
     * We convert the path to a TreePath</LI>
     * <LI>
     * We ask the JTree to expand that tree path.</LI>
     * </OL>
     */
    public void expandAxis(AxisRole axisRole, Row currentRow) {
        // 1: Construct path
    
        // Count how many path elements we need
        int pathDepth = 1;
        // This counts the same elements that the next loop writes, stopping after the requested
        // axis. If the two loops disagree, the path array is either left with null slots or
        // indexed past its end. The root counts as the initial 1.
        for(int da = 0; da < displayedAxesRoles.length; da++) {
            Axis axis = displayedAxes[da];
            if(!isShowingRows()) {
                // In the dense tree dimensions are leaves and axes are siblings, so only the
                // requested axis node lies on the path.
                if(displayedAxesRoles[da] != axisRole) continue;
                if(isShowingAxes()) ++pathDepth;
                break;
            }
            if(isShowingAxes() && axis != null) ++pathDepth;
            for(int ad = 0; axis != null && ad < axis.getTableCount(); ad++) {
                if(isShowingTables()) ++pathDepth;
                if(isShowingRows()) ++pathDepth;
            }
            if(displayedAxesRoles[da] == axisRole) {
                break;
            }
        }
        Object[] path = new Object[pathDepth];
        int p = 0;
        // The path starts with the user object of the root node
        path[p++] = ((DefaultMutableTreeNode)treeModel.getRoot())
            .getUserObject();
        // Add the paths
        for(int da = 0; da < displayedAxesRoles.length; da++) {
            Axis axis = displayedAxes[da];
            if(!isShowingRows()) {
                if(displayedAxesRoles[da] != axisRole) continue;
                if(isShowingAxes()) path[p++] = (axis != null) ? (Object)axis : displayedAxesRoles[da];
                break;
            }
            if(isShowingAxes() && axis != null) {
                path[p++] = axis;
            }
            for(int ad = 0; axis != null && ad < axis.getTableCount(); ad++) {
                // Add dimension to path
                if(isShowingTables()) {
                    ColumnOrdering dimOrder = 
                        axis.getColumnOrdering(ad);
                    path[p++] = dimOrder;
                }
                if(isShowingRows()) {
                    // Add dimension value to path
                    path[p++] = currentRow.getColumn(pivot.getFirstAxisTable(axis.getRole()) + ad);
                }
            }
            // This assumes the role is present in displayedAxesRoles; otherwise the path spans
            // every displayed axis. The roles are compared by identity.
            if(displayedAxesRoles[da] == axisRole) {
                break;
            }
        }
        
        // 2: Convert Objects into TreeNodes

        DefaultMutableTreeNode[] rawPath = getTreePathFromUserObjectPath(path);
        
        // 3: Convert TreeNodes into TreePath

        TreePath tpath = new TreePath(rawPath[0]);
        // expand each node along the path
        tree.expandPath(tpath);
        for(int i = 1; i < rawPath.length; i++) {
            tpath = tpath.pathByAddingChild(rawPath[i]);
            tree.expandPath(tpath);
        }
    }
    
    /**
     * Turns a path of user objects into an actual path of DefaultMutableTreeNodes.
     *
     * @param path Array describing a list of nodes in a path. The first element of the
     * array must be a root node in the {@link #treeModel}.
     */
    public DefaultMutableTreeNode[] getTreePathFromUserObjectPath(Object[] path) {
        int pathLength = path.length;
        DefaultMutableTreeNode[] nodePath = new DefaultMutableTreeNode[pathLength];
        int p = 0;
        nodePath[p++] = (DefaultMutableTreeNode)treeModel.getRoot();
        CONVERT_PATH: for(; p < pathLength; p++) {
            DefaultMutableTreeNode parentNode = nodePath[p-1];
            int childCount = parentNode.getChildCount();
            for(int c = 0; c < childCount; c++) {
                DefaultMutableTreeNode node = 
                    (DefaultMutableTreeNode)parentNode.getChildAt(c);
                // Matching uses identity (==), not equals. The path objects must therefore be the
                // same instances the tree was generated from, such as the pivot's own Axis and
                // ColumnOrdering objects.
                if(node.getUserObject() == path[p]) {
                    nodePath[p] = node;
                    continue CONVERT_PATH;
                }
            }
            // This is thrown as soon as any level has no child holding the object, for example
            // after the tree was regenerated from a different pivot.
            throw new IllegalArgumentException(
                BasePane.getTranslator().translate("UserObject") + " " + path[p] + " " + 
                BasePane.getTranslator().translate("not in tree")
            );
        }
        return nodePath;
    }

    public boolean isShowingAxes() {
        return (show & AXES)!=0;
    }
    public boolean isShowingTables() {
        return (show & DIMENSIONS)!=0;
    }
    public boolean isShowingRows() {
        return (show & MEMBERS)!=0;
    }
    public boolean isShowingFacts() {
        return (show & FACTS)!=0;
    }
    public boolean isShowingPalette()
    {
      return (show & PALETTE) != 0;
    }

    private void generateTree() {
	if (isShowingPalette())
	{
	  generatePaletteTree();
	}
	else if (isShowingRows())
	{
	  generateSparseTree();
	}
	else
        {
	  generateDenseTree(); 
	}
    }

    private void generatePaletteTree()
    {
	long startTime = System.currentTimeMillis();
	System.out.print(
	BasePane.getTranslator().translate("Generating palette tree from pivot...")
	);

	// The palette tree has no depth computed from the pivot, so the arrays are sized to 10 levels.
	// A cube nested deeper than the arrays allow would overflow them in generatePaletteNode.
	treeDepth = 10; /* need to begin with fixed depth */
	lastPath = new Object[treeDepth];
	thisPath = new Object[treeDepth];
	nodes = new DefaultMutableTreeNode[treeDepth];
	Table focus = pivot.getCube();

	top = new DefaultMutableTreeNode(
	  BasePane.getTranslator().translate("Palette")
	);
	generatePaletteNode(focus,0);
	// A MISSING entry is always appended as the last child of the palette root.
	top.add(new DefaultMutableTreeNode(AxisRole.MISSING));	

	treeModel = new DefaultTreeModel(top);
	tree.setModel(treeModel);
	System.out.println("" + (System.currentTimeMillis() - startTime) + "ms."); 
    }

    private void generatePaletteNode(Table table, int p)
    {
      // Each table name occupies one level, and the recursion descends one level per nested table.
      // p is local to each call, so siblings overwrite the same slot.
      thisPath[p++] = table.getName();
      Table subTable;
      for(int i = 0; i < table.getColumnCount(); i++)
      {
        subTable = table.getColumn(i);
	// A missing column, or a column with at most one sub-column, is treated as a leaf. The null at
	// p+1 ends the path there, so deeper entries left over from an earlier, longer path are not
	// added.
	if (subTable==null || subTable.getColumnCount()<=1)
	{
	  thisPath[p] = subTable;
	  thisPath[p+1]=null;
	  addPathToTree();
	}
	else
	{
	  generatePaletteNode(subTable,p);
	}
      }
    }

    /**
     * Generate the tree to represent this table.
     */
    private void generateDenseTree() {
        long startTime = System.currentTimeMillis();
        System.out.print(
            BasePane.getTranslator().translate("Generating tree from pivot...")
        );

        top = new DefaultMutableTreeNode(
            BasePane.getTranslator().translate("Report")
        );

        // One tree level for axes and one for dimensions, if shown
        treeDepth = 0;
        if(isShowingAxes()) ++treeDepth;
        if(isShowingTables()) ++treeDepth;

        lastPath = new Object[treeDepth];
        thisPath = new Object[treeDepth];
        nodes = new DefaultMutableTreeNode[treeDepth];

        // Dense: for each (sparse) dimension
        for(int a = 0; a < displayedAxes.length; a++) {
            Axis axis = displayedAxes[a];
            AxisRole axisRole = displayedAxesRoles[a];
            // First dense: nonempty axis' name
            int p = 0;
            if(isShowingAxes()) {
                // When an axis is absent, its role stands in for it, so the axis still shows as a
                // node.
                thisPath[p++] = (axis != null) ? axis : axisRole;
            }
            if(axis != null) {
                for(int ad = 0; ad < axis.getTableCount(); ad++) {
                    ColumnOrdering dimOrder = 
                        axis.getColumnOrdering(ad); 
                    if(isShowingTables()) {
                        thisPath[p] = dimOrder;
                    }
                    // Without the DIMENSIONS flag, slot p is never cleared, and addPathToTree
                    // reuses the matching prefix. Each axis therefore yields a single node.
                    addPathToTree();
                }
            } else {
                // hack to show nonempty axis
                if(isShowingTables()) {
                    thisPath[p] = null;
                }
                addPathToTree();
            }

        }

        // Last dense: computed outputs.
        if(isShowingFacts()) {
            int factTablePosition =
                pivot.getFactTablePosition();
            // A position of -1 means the pivot has no fact table. In that case, or when tables are
            // hidden, only a single FACT placeholder is added.
            if(isShowingTables() && factTablePosition != -1) {
                // Loop over all columns
                // e.g. [Unit Sales [Sum], Repetoire [Sum]]
                Iterator iter = pivot.getColumnOrdering(factTablePosition)
                    .getOrdering().iterator();
                // A new Axis is created once before the loop so that every fact column shares one
                // parent node. Identity matching in addPathToTree merges them only while the
                // instance is the same.
                Axis factAxis = new Axis(AxisRole.FACT);
                while(iter.hasNext()) {
                    Row member = (Row)iter.next();
                    ColumnOrdering dimOrder = 
                        (ColumnOrdering)member.getColumn(0);
                    int p = 0;
                    if(isShowingAxes()) {
                        thisPath[p++] = factAxis;
                    }
                    thisPath[p] = dimOrder;
                    addPathToTree();
                }
            } else {
                int p = 0;
                if(isShowingAxes()) {
                    thisPath[p++] = AxisRole.FACT;
                }
                if(isShowingTables()) {
                    thisPath[p] = null;
                }
                addPathToTree();
            }
        }

        treeModel = new DefaultTreeModel(top);
        tree.setModel(treeModel);

        System.out.println("" + (System.currentTimeMillis() - startTime) + "ms."); 
    }
    
    /**
     * Generate the tree with one path per row of the pivot.
     */
    private void generateSparseTree() {
        long startTime = System.currentTimeMillis();
        System.out.print(
            BasePane.getTranslator().translate("Generating tree from pivot...")
        );

        top = new DefaultMutableTreeNode(
            BasePane.getTranslator().translate("Report")
        );

        // Figure out how deep the tree is going to be. For each dense (axis) dimension we need a depth 1 node; 
        // for each sparse, we'll need 1 or 2.
        treeDepth = 0;
        // Absent (null) axes add no depth, and the path loop below skips them the same way. This
        // keeps treeDepth equal to the number of slots filled for each row.
        if(isShowingAxes()) {
            for(int i = 0; i < displayedAxes.length; i++) {
                if(displayedAxes[i] != null) {
                    ++treeDepth;
                }
            }
        }
        for(int i = 0; i < displayedAxes.length; i++) {
            Axis axis = displayedAxes[i];
            if(axis != null) {
                if(isShowingTables()) {
                    treeDepth += axis.getTableCount();
                }
                if(isShowingRows()) {
                    treeDepth += axis.getTableCount();
                }
            }
        }

        lastPath = new Object[treeDepth];
        thisPath = new Object[treeDepth];
        nodes = new DefaultMutableTreeNode[treeDepth];

        Pivot.Iterator iter = null;
        
        int iterAxis = 0;
        int iterDim = -1;
        
        if(isShowingRows()) {
            iter = pivot.iterator();
        }
        // iter is assigned only when rows are shown. generateTree calls this method only in that
        // case, so iter is not null here.
        while(iter.next()) {
            // Dense: for each (sparse) dimension
            int p = 0;
            for(int a = 0; a < displayedAxes.length; a++) {
                Axis axis = displayedAxes[a];
                if(axis != null) {
                    // First dense: nonempty axis' name
                    if(isShowingAxes()) {
                        thisPath[p++] = axis;
                    }
                    for(int ad = 0; ad < axis.getTableCount(); ad++) {
                        ColumnOrdering dimOrder = 
                            axis.getColumnOrdering(ad); 
                        if(isShowingTables()) {
                            thisPath[p++] = dimOrder;
                        }
                        if(isShowingRows()) {
                            // Each row contributes one full path. Adjacent rows that share leading
                            // members share nodes, so the tree groups correctly only when the
                            // pivot iterates in sorted order.
                            thisPath[p++] = iter.getRow(dimOrder);
                        }
                    }
                }
            }
            addPathToTree();
        }

        
        treeModel = new DefaultTreeModel(top);
        tree.setModel(treeModel);
        System.out.println("" + (System.currentTimeMillis() - startTime) + "ms."); 
    }

    // as we recurse - remember last-added objects from upper levels
    private Object[] lastPath;
    // On each visit, the nonzero nodes of this array represent the path
    // from r to the leaf where this visit ends
    private Object[] thisPath;
    // root node of the tree
    private DefaultMutableTreeNode top;
    // tree nodes corresponding to the objects at lastPath[0...]
    private DefaultMutableTreeNode[] nodes;
    private Axis[] displayedAxes;
    private AxisRole[] displayedAxesRoles;
    private int treeDepth;

    /**
     * Appends a path to the tree.
     * The path is contained in {@link #thisPath}.
     * Objects along this path may be duplicates of objects in the previous path; this is checked
     * using {@link #lastPath}.
     * After the method returns, new objects in the path have been added to the tree, and {@link #lastPath}
     * has been updated.
     */
    private void addPathToTree() {
        // determine overlapping path
        int n;
        // Finds the length of the prefix that thisPath shares with the previous path, compared by
        // identity. Nodes on that shared prefix are reused, so consecutive paths that share
        // leading objects become siblings under one parent instead of duplicate branches. Only
        // adjacent paths are merged; a repeated object after a different one gets a new node.
        for(n = 0; 
            (n < treeDepth) && (lastPath[n] != null) &&
                (lastPath[n] == thisPath[n]); n++) {
        }
        
        // add new path nodes to tree
        for(; (n < treeDepth) && (thisPath[n] != null); n++) {
	    // From the first differing level down, a new node is made for each object until a null
	    // entry or treeDepth ends the path. A null therefore truncates the path, which is how
	    // shorter paths are written into the fixed-depth arrays.
	    nodes[n] = new DefaultMutableTreeNode(thisPath[n]);
            if(n == 0) {
                top.add(nodes[n]);
            } else {
                // nodes[n - 1] must still hold the node from the previous path at that level. This
                // holds because levels below n matched and were not replaced.
                nodes[n - 1].add(nodes[n]);
            }
            lastPath[n] = thisPath[n];
        }
    }

    public JTree getJTree() {
        return tree;
    }

    public Pivot getPivot() {
        return pivot;
    }

    /**
     * Returns the value at a given point.
     *
     * @param point A point on the screen
     * @return The user object of the tree node at the point, or null.
     */
    public Object getValueAtPoint(Point point) 
    {
        // A display that is not on screen has no usable node coordinates, so null is returned.
        if(!isShowing())
      return null;
        TreePath path = tree.getPathForLocation(point.x,point.y);
        if(path != null) {
            return ((DefaultMutableTreeNode)path.getLastPathComponent())
                .getUserObject();
        }
        return null;
    }

    /**
     * Adds a pivot listener.
     */
    public void addPivotListener(PivotListener pivotListener) {
        pivotListeners.add(pivotListener);
    }
    
    /**
     * Removes a pivot listener.
     */
    public void removePivotListener(PivotListener pivotListener) {
        pivotListeners.remove(pivotListener);
    }
    
    /**
     * Notifies registered listeners that a new pivot has been created.
     */
    private void fireNewPivotCreated(PivotEvent pivotEvent) {
        Iterator iter = pivotListeners.iterator();
        while(iter.hasNext()) {
            ((PivotListener)iter.next()).
                newPivotCreated(pivotEvent);
        }
    }
    
    public DragHandler getDragHandler() {
        return dragHandler;
    }

    /**
     * The JTree used to render this display.
     */
    JTree tree;
    
    /**
     * The model of the tree.
     */
    private DefaultTreeModel treeModel;
 
   /**
    * Listeners wanting to hear when a new pivot table
    * has been created come here.
    */ 
    List pivotListeners = new java.util.LinkedList();

    /**
     * The drag handler which sets event listeners on {@link TreeDisplay#tree}.
     */
    private DragHandler dragHandler;

    /**
     * The pivot that is being visualized.
     */
    Pivot pivot;

    int show;

    /**
     * Tree renderer for the {@link TreeDisplay}. Causes tables to be boldified;
     * and {@link Value}s to be rendered as the underlying value.
     */
    private class TreeDisplayRenderer implements TreeCellRenderer
    {

        private TreeCellRenderer defaultTreeCellRenderer;

        public TreeDisplayRenderer(TreeCellRenderer _defaultTreeCellRenderer)
        {
            defaultTreeCellRenderer = _defaultTreeCellRenderer;
        }

        public Component getTreeCellRendererComponent(
            JTree tree,
            Object value,
            boolean isSelected,
            boolean isExpanded, 
            boolean isLeaf,
            int row,
            boolean hasFocus)
        {
            // Work out the underlying cell value of the row
            value = ((DefaultMutableTreeNode)value).getUserObject();
            boolean bold = false;
            if(value instanceof Value) {
                if(value instanceof Table) {
                    bold = true;
                }
                // Display values may themselves be Values, so they are unwrapped until a plain
                // object remains. Boldness is decided from the outermost object only.
                do {
                    value = ((Value)value).getDisplayValue(true);
                } while (value instanceof Value);
            }
            if(value instanceof javax.swing.ImageIcon)
            {
                // Icons bypass the default renderer, so they get no selection highlighting or font
                // change.
                return new JLabel((ImageIcon)value);
            }
            Component comp = defaultTreeCellRenderer.getTreeCellRendererComponent( 
                tree,            
                value.toString(),
                isSelected,
                isExpanded, 
                isLeaf,
                row,
                hasFocus);
            // The default renderer reuses one component, so the font is reset to plain every time
            // to clear bold left over from a previous cell.
            comp.setFont(comp.getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN));
            return comp;
        }
    }

}
