/*
 * Adds a Logs tab to a BasePane where the user enters a creation-date range and picks actions,
 * then fetches transaction log records over RPC and shows them as a one-axis pivot table in the
 * CubeModule. initialize must run first: it finds the CubeModule, adds File menu items, creates
 * the shared Session, builds the form and fills in default dates. executeLogQuery reads that form
 * and the actionsList field that createPanel sets. viewChanged enables the items in moduleMenus,
 * which holds only the Execute Log Query item, just while the Logs tab is selected. Inside an
 * applet, a print item renders the selected grid to HTML, stores it on the server and opens the
 * servlet page in a new window.
 */
package com.ca.portal.base.client;

import com.ca.portal.base.record.GroupRec;
import com.ca.portal.base.record.TransLogRec;
import com.ca.portal.resources.base.BaseApplet;
import com.ca.portal.resources.base.BaseContainer;
import com.ca.portal.resources.base.BasePane;
import com.ca.portal.resources.base.Module;
import com.ca.portal.resources.pangaea.adapter.TabularAdapter;
import com.ca.portal.resources.pangaea.display.CubeModule;
import com.ca.portal.resources.pangaea.display.GridDisplay;
import com.ca.portal.resources.pangaea.display.HTMLDisplay;
import com.ca.portal.resources.pangaea.display.LayoutDisplay;
import com.ca.portal.resources.pangaea.display.layout.Layout;
import com.ca.portal.resources.pangaea.model.Axis;
import com.ca.portal.resources.pangaea.model.AxisRole;
import com.ca.portal.resources.pangaea.model.ColumnOrdering;
import com.ca.portal.resources.pangaea.model.Pivot;
import com.ca.portal.resources.pangaea.model.Row;
import com.ca.portal.resources.pangaea.model.Table;
import com.ca.portal.resources.pangaea.model.value.StringValue;
import com.ca.portal.resources.util.DateUtil;
import com.ca.portal.util.PathUtility;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class LogModule
implements Module
{

    private BasePane basePane;
    private BaseContainer bc;
    private GroupRec currentGroup;
    private Container logPanel;
    private CubeModule cubeModule;
    /**
     * Set by createPanel; executeLogQuery reads its selection, so the tab must have been built by
     * initialize before a query runs.
     */
    private JList actionsList = null;
    /**
     * Absolute URL of the servlet page that shows the printable HTML; built in initialize and
     * opened by the print action.
     */
    private String cachedHTML;
    /**
     * Assigned near the end of initialize, after the listeners are attached; the listeners read it
     * only when clicked.
     */
    private Session session;

    // Menus related to this module.
    List moduleMenus = new LinkedList();

    public LogModule()
    {
    }

    public void initialize(BasePane _basePane)
    {
        basePane = _basePane;
        bc = basePane.getBaseContainer();
        URL base = BasePane.rootBaseContainer.getCodeBase();
        String protocol = "http";

        // A PROTOCOL applet parameter overrides the default scheme.
        if (basePane.getParameter("PROTOCOL") != null) {
            protocol = basePane.getParameter("PROTOCOL");
        }
        
        cachedHTML = protocol + "://" + base.getHost() + ":" + base.getPort() +
            PathUtility.getServletRootPath() + "html";

        cubeModule = (CubeModule)basePane.findModule("com.ca.portal.resources.pangaea.display.CubeModule");
        // Without a CubeModule there is nowhere to show results, so only a message is shown and no
        // menu, session or tab is created.
        if (cubeModule == null) {
            JOptionPane.showMessageDialog(basePane, Session.insertNewlines(BasePane.getTranslator().translate("Missing CubeModule ...")));
            return;
        }
        JMenu menu = basePane.getMenu(BasePane.getTranslator().translate("File"));
        JMenuItem menuItem = new JMenuItem(BasePane.getTranslator().translate("Execute Log Query"));
        menuItem.addActionListener(new ActionListener()
	    {
		public void actionPerformed(ActionEvent ev)
		{
		    executeLogQuery();
		}
	    });
        menu.add(menuItem);
        moduleMenus.add(menuItem);

    
        // The print item is only added inside an applet, because opening the page needs the
        // AppletContext.
        if (bc instanceof BaseApplet) {
	    JMenu fileMenu = basePane.getMenu(BasePane.getTranslator().translate("File"));
	    JMenuItem printItem = new JMenuItem(BasePane.getTranslator().translate("Printable Version"));
	    printItem.addActionListener(new ActionListener()
		{
		    public void actionPerformed(ActionEvent ev)
		    {
			Applet applet = (Applet)bc;
			LayoutDisplay ld = cubeModule.getSelectedLayoutDisplay();
			// With no layout or no grid selected, the click does nothing.
			if (ld == null) {
			    return;
			}
			GridDisplay gd = ld.getSelectedGridDisplay();
			if (gd != null) {
			    Pivot p = gd.getPivot();
			    Row r = gd.getSection();
			    HTMLDisplay hd = new HTMLDisplay(p, r);
			    String html = hd.render();
			    String sessionId = basePane.getParameter("sessionId");
			    try
				{
				    // The rendered HTML is stored on the server under the applet's sessionId
				    // parameter, and the servlet page is then opened in a new browser window; any
				    // failure is only printed.
				    session.getRpcServer().setPrintableLogHTML(sessionId, html);
				    URL url = new URL(cachedHTML);
				    applet.getAppletContext().showDocument(url, "_blank");
				}
			    catch (Exception e) {
				e.printStackTrace();
			    }
			}
		    }
		});
	    fileMenu.add(printItem);
        }
        session = Session.init(basePane);
	// createPanel must come before setDefaults, which writes into the date fields it creates.
	logPanel = createPanel();
	setDefaults(logPanel);
	JPanel panel = new JPanel();
	panel.setLayout(new BorderLayout());
	panel.add(logPanel, BorderLayout.CENTER);
	basePane.addTab(BasePane.getTranslator().translate("Logs"), panel);
    }

    // Called when a view is changed.
    // Enables/disables the menu items for the module.
    public void viewChanged()
    {
        // Don't do anything if basePane is not yet initialized.
        if (basePane == null || basePane.getSelectedTitle() == null) {
            return;
        }

        // See if this window should be active.
        boolean active = basePane.getSelectedTitle().equals(BasePane.getTranslator().translate("Logs"));
        Iterator iter = moduleMenus.iterator();
        while (iter.hasNext()) {
            ((JComponent)iter.next()).setEnabled(active);
        }
    }

    public boolean needsTabs()
    {
	return true;
    }

    /**
     * Reads the form, checks the dates, turns the list selection into action codes, asks the RPC
     * server for matching records and shows them in the CubeModule. A value of -1 means no bound
     * for each date, a null actions array means no action filter, and userKey is always passed as
     * -1.
     */
    public void executeLogQuery()
    {
	long createDateLLow = -1;
	long createDateLHigh = -1;
	int[] actions = null;
	long userKey = -1;

	String low =  FormBuilder.getString(logPanel, "createDateLLow");
	// An empty field leaves its bound at -1.
	if (low.length() > 0) {
	    try {
		Date date = DateUtil.parseDate(low, false);
		// Milliseconds become epoch seconds, the unit sent to queryTransLog.
		createDateLLow = date.getTime() / 1000;
	    }
	    catch (ParseException e) {
		JOptionPane.showMessageDialog(basePane,
					      Session.insertNewlines(BasePane.getTranslator().translate("The first creation date is not formatted correctly."
) + "\n" + e.getMessage()), BasePane.getTranslator().translate("Date Format Problem ..."), JOptionPane.WARNING_MESSAGE);
		return;
	    }

	}

	String high = FormBuilder.getString(logPanel, "createDateLHigh");
	if (high.length() > 0) {
	    try {
		Date date = DateUtil.parseDate(high, false);
		createDateLHigh = date.getTime() / 1000;
	    }
	    catch (ParseException e) {
		JOptionPane.showMessageDialog(basePane,
					      Session.insertNewlines(BasePane.getTranslator().translate("The second creation date is not formatted correctly."
) + "\n" + e.getMessage()), BasePane.getTranslator().translate("Date Format Problem ..."), JOptionPane.WARNING_MESSAGE);
		return;
	    }
	}

	// Both dates or neither must be given; a low date with an empty high date, for example, shows
	// this warning and stops.
	if (!((createDateLLow == -1 && createDateLHigh == -1)
	      || (createDateLLow != -1 && createDateLHigh != -1))) {
	    JOptionPane.showMessageDialog(basePane,
					  Session.insertNewlines(BasePane.getTranslator().translate("Value for both dates not specified.")),
					  BasePane.getTranslator().translate("Date Format Problem ..."), JOptionPane.WARNING_MESSAGE);
	    return;
	}

	if (createDateLLow != -1 && createDateLHigh != -1) {
	    // Equal dates pass, so a zero-length range is allowed.
	    if (createDateLLow > createDateLHigh) {
		JOptionPane.showMessageDialog(basePane,
					      Session.insertNewlines(BasePane.getTranslator().translate("The second date must be greater than or equal to the first.")),
					      BasePane.getTranslator().translate("Date Format Problem ..."), JOptionPane.WARNING_MESSAGE);
		return;
	    }
	}

	int[] selectedActions = actionsList.getSelectedIndices();
	// With no selection, actions stays null.
	if (selectedActions != null && selectedActions.length > 0) {
	    actions = new int[selectedActions.length];
	    for (int i = 0; i < selectedActions.length; i++) {
		// Unfortunately, the display order of the actions
		// does not match the numerical order,
		// so JList indices must be translated to action numbers.
		int[] mapping = new int[6];
		mapping[0] = 0;
		mapping[1] = 1;
		mapping[2] = 2;
		mapping[3] = 4;
		mapping[4] = 5;
		mapping[5] = 7;
		// TransLogRec turns the action index into the action value the server filters on.
		actions[i] = TransLogRec.actionIndexToAction(mapping[selectedActions[i]]);
	    }
	}

	TransLogRec[] transLogs = null;
	try {
	    transLogs = session.getRpcServer().queryTransLog(session.getSessionId(),
							     createDateLLow,
							     createDateLHigh,
							     actions,
							     userKey);
	} catch (RemoteException e) {
            // A null message makes showError use its generic communication-failure text.
            session.showError(null, e); 
            return;
        }

	// An empty result only shows a message and leaves the current view unchanged.
	if (transLogs.length == 0) {
	    JOptionPane.showMessageDialog(basePane,
					  Session.insertNewlines(BasePane.getTranslator().translate("No log records were found that matched your query.")));
	    return;
	}

	TabularAdapter adapter = new TabularAdapter();
	List rows = new LinkedList();
	for (int i = 0; i < transLogs.length; i++) {
	    TransLogRec transLog = transLogs[i];
	    List row = new ArrayList();
	    // The record stores seconds, so multiplying by 1000 gives a Date; 1,000,000,000 s becomes
	    // 1,000,000,000,000 ms.
	    Date timeHolder = new Date(transLog.getCreateDateL() * 1000);
	    // Same SHORT date, MEDIUM time format as the default date fields.
	    row.add(new StringValue(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(timeHolder)));
	    row.add(new StringValue(BasePane.getTranslator().translate(transLog.getActionAsString())));
	    row.add(new StringValue(transLog.getErrata()));
	    row.add(new StringValue(transLog.getUserName()));
	    String objectName = transLog.getObjectName();
	    // A missing object name shows as an empty cell.
	    row.add(new StringValue(objectName != null ? objectName : ""));
	    rows.add(row);
	}
	// Header order matches the order the cells were added to each row.
	Table cube = adapter.createCube(BasePane.getTranslator().translate("Log Results"),
                                    rows,
                                    new String[] {BasePane.getTranslator().translate("Creation Date"),
                                                  BasePane.getTranslator().translate("Action"),
                                                  BasePane.getTranslator().translate("Description"),
                                                  BasePane.getTranslator().translate("User"),
                                                  BasePane.getTranslator().translate("Object Name")},
                                    null,
                                    null);
	Axis[] axes = new Axis[1];
	// The row axis orders the columns as date, user, action, object name and description, unlike
	// the table's own column order.
	ColumnOrdering[] orderings = new ColumnOrdering[5];
	orderings[0] = new ColumnOrdering(cube.getColumn(0));
	orderings[1] = new ColumnOrdering(cube.getColumn(3));
	orderings[2] = new ColumnOrdering(cube.getColumn(1));
	orderings[3] = new ColumnOrdering(cube.getColumn(4));
	orderings[4] = new ColumnOrdering(cube.getColumn(2));
	axes[0] = new Axis(orderings,
			   AxisRole.ROW);
	// Replaces whatever the CubeModule was showing with a default layout of the new pivot.
	cubeModule.setLayout(Layout.getDefaultLayout(new Pivot(cube, axes)));
	cubeModule.refreshView(true);
    }

    private void setDefaults(Container form)
    {
	// Formatted in the default locale, in which DateUtil.parseDate reads the text back later.
	DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
	long currentTime = System.currentTimeMillis();
	Date tmpDate;
	// Low default is exactly 24 hours (86,400,000 ms) before now; high default is now.
	tmpDate = new Date(currentTime - (1000 * 60 * 60 * 24));
	FormBuilder.setString(form, "createDateLLow", df.format(tmpDate));
	tmpDate = new Date(currentTime);
	FormBuilder.setString(form, "createDateLHigh", df.format(tmpDate));
    }
    

    /**
     * Builds the Logs tab: a one-column form with the two date fields above a multi-select list of
     * six action descriptions, and stores that list in actionsList.
     */
    private Container createPanel()
    {
        JPanel realPanel = new JPanel();
	realPanel.setLayout(new BorderLayout());
	JPanel top = new JPanel();
	FormBuilder fb = new FormBuilder(top, 1);
	fb.addTextField("createDateLLow", BasePane.getTranslator().translate("Creation Date Low"));
	fb.addTextField("createDateLHigh", BasePane.getTranslator().translate("Creation Date High"));
	fb.done();
	// Picks description indices 0, 1, 2, 4, 5 and 7 from TransLogRec.actionDescriptions for the
	// list's six rows.
	int[] mapping = new int[6];
	mapping[0] = 0;
	mapping[1] = 1;
	mapping[2] = 2;
	mapping[3] = 4;
	mapping[4] = 5;
	mapping[5] = 7;
	
	String[] localizedDescriptions = new String[mapping.length];
	for (int i = 0; i < mapping.length; i++)
	    localizedDescriptions[i] = BasePane.getTranslator().translate(TransLogRec.actionDescriptions[mapping[i]]);
	JList list = new JList(localizedDescriptions);

	// Any combination of actions may be selected, including non-adjacent ones.
	list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	actionsList = list;
	JScrollPane scrollPane = new JScrollPane(list);
	scrollPane.setMinimumSize(new Dimension(75, 75));
	TitledBorder titledBorder = new TitledBorder(BasePane.getTranslator().translate("Actions"));
	titledBorder.setBorder(new EtchedBorder());
	JPanel selection = new JPanel();
	selection.setLayout(new BorderLayout());
	selection.add(scrollPane, BorderLayout.CENTER);
	selection.setBorder(titledBorder);
	realPanel.add(top, BorderLayout.NORTH);
	realPanel.add(selection, BorderLayout.CENTER);

	return realPanel;
    }

}
