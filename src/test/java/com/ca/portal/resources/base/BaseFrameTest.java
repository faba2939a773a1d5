/*
 * Checks the cube viewer through its Swing parts. One test starts the whole frame and drives a
 * real mouse drag with Robot. The other two build small cubes with TabularAdapter and inspect the
 * resulting Pivot, either directly or through the popup that CubeModule creates. Every test is
 * skipped when GraphicsEnvironment reports headless, since frames and Robot need a screen. The
 * after-method disposes every open Frame, so a window left by one test cannot be found by the
 * next. Two static helpers turn a table cell into a screen point and look up a popup item by its
 * text prefix.
 */
package com.ca.portal.resources.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.ca.portal.base.AppletsIT;
import com.ca.portal.resources.pangaea.adapter.TabularAdapter;
import com.ca.portal.resources.pangaea.display.CubeModule;
import com.ca.portal.resources.pangaea.display.GridDisplay;
import com.ca.portal.resources.pangaea.display.PivotListener;
import com.ca.portal.resources.pangaea.model.AxisRole;
import com.ca.portal.resources.pangaea.model.ColumnOrdering;
import com.ca.portal.resources.pangaea.model.Pivot;
import com.ca.portal.resources.pangaea.model.Table;
import com.ca.portal.resources.pangaea.model.value.StringValue;
import com.ca.portal.resources.pangaea.model.value.Value;

/**
 * The cube viewer started as its command starts it, with the modules of its shipped
 * resource: the Sample menu shows the retail cube, and dragging the Market header onto Brand
 * pivots it into the columns. Needs a display (Xvfb in CI).
 */
public class BaseFrameTest {

    /**
     * Runs after each test whether it passed or failed. Frame.getFrames returns every frame the
     * JVM has made, including the JFrame and the BaseFrame instances built by the tests, so all of
     * them are released here.
     */
    @After
    public void close() {
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            frames[i].dispose();
        }
    }

    /**
     * Gives the screen coordinates of the middle of a cell. The cell rectangle is relative to the
     * table, so the table's on-screen origin is added to it. For example, a table at (100, 200)
     * with a cell at x=80, y=32 that is 80 wide and 16 high gives (100+80+40, 200+32+8) = (220,
     * 240). The table must be showing, or getLocationOnScreen throws.
     */
    static Point center(JTable table, int row, int column) {
        Rectangle cell = table.getCellRect(row, column, true);
        Point p = table.getLocationOnScreen();
        return new Point(p.x + cell.x + cell.width / 2, p.y + cell.y + cell.height / 2);
    }

    @Test
    public void sampleCubeShowsAndPivotsByDragging() throws Exception {
        assumeFalse("no display", GraphicsEnvironment.isHeadless());
        // BaseFrame.main builds the viewer, which is then read back from
        // BasePane.rootBaseContainer because main returns nothing.
        BaseFrame.main(new String[0]);
        BaseFrame frame = (BaseFrame) BasePane.rootBaseContainer;
        // The fourth menu (index 3) is expected to be Sample; asserting its text guards that index
        // before its first item is clicked.
        JMenu sample = frame.getJMenuBar().getMenu(3);
        assertEquals("Sample", sample.getText());
        // invokeAndWait runs the click on the event dispatch thread and blocks until it is done.
        // waitForIdle then lets the resulting layout and painting finish before the grid is
        // searched.
        SwingUtilities.invokeAndWait(() -> sample.getItem(0).doClick());
        Robot robot = new Robot();
        robot.waitForIdle();

        GridDisplay grid = (GridDisplay) AppletsIT.find(frame.getContentPane(), GridDisplay.class);
        JTable table = grid.getJTable();
        // Before the drag, the header at row 3, column 0 must read Market and the one at row 1,
        // column 2 must read Brand, which pins the cells the drag starts and ends on.
        assertEquals("Market", ((Value) table.getValueAt(3, 0)).getStringDisplayValue());
        assertEquals("Brand", ((Value) table.getValueAt(1, 2)).getStringDisplayValue());
        Point from = center(table, 3, 0);
        Point to = center(table, 1, 2);
        robot.mouseMove(from.x, from.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Moves in ten steps of a tenth of the distance each, with 30 ms pauses, so Swing sees a
        // series of drag events instead of a jump from press to release. At i = 5 the pointer is
        // halfway, at from + (to - from) * 5 / 10.
        for (int i = 1; i <= 10; i++) {
            robot.mouseMove(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10);
            robot.delay(30);
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        // After the release, Market must be the first table on the column axis, which shows that
        // the drop reached the pivot model.
        assertEquals("Market", grid.getPivot().getAxis(AxisRole.COLUMN).getTable(0).getName());
    }

    @Test
    public void cubeOfOneColumnWithOneValuePivots() {
        assumeFalse("no display", GraphicsEnvironment.isHeadless());
        new BaseFrame(); // the viewer's translator
        List rows = new ArrayList();
        rows.add(Arrays.asList(new Object[] {new StringValue("x")}));
        // Each row is a List of Values in column order, matching the array of column names.
        Table cube = new TabularAdapter().createCube("Cube", rows, new String[] {"Name"}, null, null);
        Pivot pivot = new Pivot(cube);
        // A cube of one row and one column still makes a Pivot: its column lands on the section
        // axis and there is no cell axis at all.
        assertEquals("Name", pivot.getAxis(AxisRole.SECTION).getTable(0).getName());
        assertNull(pivot.getAxis(AxisRole.CELL));

        // the same values twice make one row of the cube
        List twice = Arrays.asList(new Object[] {Arrays.asList(new Object[] {new StringValue("y"), new StringValue("z")}),
            Arrays.asList(new Object[] {new StringValue("y"), new StringValue("z")})});
        assertEquals(1, new TabularAdapter().createCube("Cube", twice, new String[] {"Name", "Kind"}, null, null).getRows().size());
    }

    /**
     * Returns the first popup component that is a JMenuItem whose text begins with the given text,
     * so a label only needs to start with it. Because JMenu extends JMenuItem, submenus are found
     * too. When nothing matches, the test fails with an AssertionError naming the text.
     */
    static JMenuItem item(JPopupMenu popup, String text) {
        for (int i = 0; i < popup.getComponentCount(); i++) {
            if (popup.getComponent(i) instanceof JMenuItem && ((JMenuItem) popup.getComponent(i)).getText().startsWith(text)) {
                return (JMenuItem) popup.getComponent(i);
            }
        }
        throw new AssertionError("no item " + text);
    }

    @Test
    public void popupChoicesGoToTheNewPivotOnly() {
        assumeFalse("no display", GraphicsEnvironment.isHeadless());
        new BaseFrame(); // the viewer's translator
        List rows = new ArrayList();
        rows.add(Arrays.asList(new Object[] {new StringValue("x")}));
        Pivot pivot = new Pivot(new TabularAdapter().createCube("Cube", rows, new String[] {"Name"}, null, null));
        // Keeps the ordering the popup is opened on and its Exclude Zero flag, so the test can
        // tell whether the click changed this object or only a new pivot.
        ColumnOrdering shown = pivot.getColumnOrdering(0);
        boolean excluded = shown.getExcludeZero();
        JFrame frame = new JFrame();
        JPanel panel = new JPanel();
        frame.add(panel);
        frame.setSize(200, 200);
        frame.setVisible(true);
        // A synthetic click at (10, 10) in the panel, marked as a popup trigger, is the event the
        // popup is built from. The frame is made visible first so that the panel is showing.
        MouseEvent click = new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, true);
        final List made = new ArrayList();
        // The listener records every pivot handed to it, so the pivot produced by a menu choice
        // can be examined.
        List listeners = Arrays.asList(new PivotListener[] {ev -> made.add(ev.getPivot())});

        item(new CubeModule().createPopup(click, shown, panel, panel, pivot, listeners), "Exclude Zero").doClick();
        // The shown ordering keeps its old flag, while the first pivot the listener received has
        // it flipped: the choice goes to a new pivot, not to the one on screen.
        assertEquals(excluded, shown.getExcludeZero());
        assertEquals(!excluded, ((Pivot) made.get(0)).getColumnOrdering(0).getExcludeZero());

        // a table the pivot does not hold takes the chosen aggregation as its default
        Table other = new Pivot(new TabularAdapter().createCube("Other", rows, new String[] {"Name"}, null, null)).getColumnOrdering(0).getTable();
        // Picks an aggregation type different from the current default, 3 if the default is 2 and
        // otherwise 2. The Aggregation submenu item at that index is clicked, and afterwards the
        // table's default must equal it.
        int type = other.getDefaultAggregationType() == 2 ? 3 : 2;
        ((JMenu) item(new CubeModule().createPopup(click, other, panel, panel, pivot, listeners), "Aggregation")).getItem(type).doClick();
        assertEquals(type, other.getDefaultAggregationType());
    }
}
