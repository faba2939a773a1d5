/*
 * Hosts a set of pluggable modules in one Swing component, placed either in tabs or in a single
 * panel. The constructor loads a localized translator from the container's code base, instantiates
 * the modules named by parameters, chooses the tabbed or single layout, builds the shared menus,
 * then initializes every module and notifies it once of a view change. Afterwards modules add
 * panes through addTab and menus through getMenu. The whole pane can be moved between its original
 * parent and a floating frame.
 */
package com.ca.portal.resources.base;

import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.LocaleUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorImplementation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * BasePane is meant to provide a container that a number of applets
 * can use and instantiate as modules.
 *
 */

public class BasePane extends JComponent {
	/**
	 * The translator is shared through a static field, so the last pane constructed sets the
	 * translator that getTranslator returns to everyone.
	 */
	private static Translator translator=null;
	public static Translator getTranslator() {return translator;}
	public static BaseContainer rootBaseContainer = null;

	BaseContainer baseContainer;
	Container parentPane;
	JFrame floatingFrame;
	JMenuBar menuBar;
	JMenuItem attachmentItem;
	JButton paneAttachmentButton;
	JLabel statusBar;

	/**
	 * This flag is fixed by the constructor, and every tab method below branches on it.
	 */
	boolean needsTabs = false;

	// Either a tabbed pane or a simple pane...
	JComponent mainPane = null;

	JTabbedPane tabbedPane = null;
	/**
	 * Holds the previously selected components, so that pushSelectedTab and popTab can return to
	 * them in reverse order.
	 */
	Stack tabStack = new Stack();
	/**
	 * Supplies the numeric titles for addTab(Component). It is counted per pane and starts at 1.
	 */
	int tabNum = 1;

	JPanel singlePane = null;
	Component singleComponent = null;
	String singleTitle = null;

	private String applicationName = "UNNAMED";
	private Icon applicationIcon = null;

	/**
	 * Menus are keyed by their displayed, translated name, so two lookups with the same translated
	 * text share one menu.
	 */
	Map menus = new HashMap();
	List loadedModules = new LinkedList();

	/**
	 * Generic constructor for BasePane
	*/
	public BasePane(BaseContainer _baseContainer, Container _parentPane) {
		Module curModule;

		parentPane = _parentPane;
		baseContainer = _baseContainer;

		// numModules must be a decimal integer, or parseInt throws and construction fails.
		int numModules = Integer.parseInt(getParameter("numModules"));

		try{
			String userLang = baseContainer.getParameter("userLang");
			String packageName = "portal";
			String base = baseContainer.getCodeBase().toString();
			// If this fails, the exception is logged and the static translator keeps its earlier
			// value.
			BasePane.translator = getTranslatorFromHttp(base,packageName,userLang);
		}
		catch(Exception e){
			Log.log(e);
		}

		for (int i=0; i<numModules; i++) {
			// Parameters are read as module0Class, module1Class and so on. A module that fails to
			// load is skipped, so loadedModules can end up shorter than numModules.
			loadModule(getParameter("module"+i+"Class"));
		}
		// Tabs are chosen by the requested count, not the loaded count. For example, numModules=2
		// with one failed load still uses tabs, while numModules=1 uses tabs only if that module
		// asks for them.
		if (numModules <= 1) {
			for (Iterator iter = loadedModules.iterator(); iter.hasNext();) {
				curModule = (Module)iter.next();
				if (curModule.needsTabs()) {
					needsTabs = true;
					break;
				}
			}
		} else {
			needsTabs = true;
		}

		// If there is more than one module, put them all in tabs...
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constr = new GridBagConstraints();
		setLayout(layout);

		if (needsTabs) {
			tabbedPane = new JTabbedPane();
			// Every tab switch tells every loaded module that the view changed, whichever tab was
			// selected.
			tabbedPane.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					for (Iterator iter = loadedModules.iterator(); iter.hasNext();) {
						((Module)iter.next()).viewChanged();
					}
				}
			});
			mainPane = tabbedPane;
		} else {
			singlePane = new JPanel();
			singlePane.setLayout(new BorderLayout());
			mainPane = singlePane;
		}
		// The main pane takes all extra space. The status bar gets weighty 0 so it keeps its
		// natural height in a row of its own below.
		constr.fill = GridBagConstraints.BOTH;
		constr.weightx = 1.0;
		constr.weighty = 1.0;
		constr.gridwidth = GridBagConstraints.REMAINDER;
		layout.setConstraints(mainPane,constr);
		add(mainPane);

		statusBar = new JLabel(translator.translate("No Queries Pending"));
		constr.fill = GridBagConstraints.BOTH;
		constr.weightx = 1.0;
		constr.weighty = 0.0;
		layout.setConstraints(statusBar,constr);
		add(statusBar);

		// The menus are created before the modules are initialized, so a module that calls getMenu
		// with the translated "View" or "Help" receives the menu that already holds the built-in
		// items.
		createMenus();
		for (Iterator iter = loadedModules.iterator(); iter.hasNext();) {
			curModule = (Module)iter.next();
			curModule.initialize(this);
		}
		// The first view-change notification is sent only after all modules have initialized, so
		// each module sees the others already set up.
		for (Iterator iter = loadedModules.iterator(); iter.hasNext();) {
			curModule = (Module)iter.next();
			curModule.viewChanged();
		}

		// Names in this preferred order that have no menu are skipped. Menus outside the list are
		// appended afterwards in HashMap iteration order, which is unspecified.
		String[] menuOrdering = new String[]{
				translator.translate("File"),translator.translate("Query"),translator.translate("Pivot"),
				translator.translate("View"),translator.translate("Sample"),"Pangaea",
				"Yukon","XML",translator.translate("Help")
		};

		menuBar = new JMenuBar();
		for (int i=0; i<menuOrdering.length; i++) {
			JMenu menu = (JMenu)menus.get(menuOrdering[i]);
			if (menu != null) {
				menuBar.add(menu);
			}
		}
		Set keys = menus.keySet();
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			String menuName = (String)iter.next();
			JMenu candidate = (JMenu)menus.get(menuName);
			// An index of -1 means the menu was not placed by the ordered pass.
			if (menuBar.getComponentIndex(candidate) == -1) {
				menuBar.add(candidate);
			}
		}
		baseContainer.setJMenuBar(menuBar);
		SwingUtilities.updateComponentTreeUI(this);
	}

	private void loadModule(String moduleClassName) {
		try{
			// The module needs a public no-argument constructor. Any failure is printed, not
			// thrown, so the pane still builds without that module.
			Module module = (Module)Class.forName(moduleClassName).newInstance();
			loadedModules.add(module);
		}catch (ClassNotFoundException e){
			System.out.println(moduleClassName+"  not present.");
		}catch (Exception e){
			System.out.println(moduleClassName+" failed to load.");
		}
	}

	public Module findModule(String moduleClassName) {
		Module result;
		for (Iterator iter = loadedModules.iterator(); iter.hasNext();) {
			result = (Module)iter.next();
			// Matches the fully qualified class name and returns the first match, or null if
			// nothing matches.
			if (result.getClass().getName().equals(moduleClassName)) {
				return result;
			}
		}
		return null;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String _applicationName) {
		applicationName = _applicationName;
	}

	public void setApplicationIcon(Icon _applicationIcon) {
		applicationIcon = _applicationIcon;
	}

	public String getParameter(String parameterName) {
		if (baseContainer != null) {
			return baseContainer.getParameter(parameterName);
		} else {
			return null;
		}
	}

	public BaseContainer getBaseContainer() {
		return baseContainer;
	}

	public void addTab(String paneTitle, Component pane) {
		if (needsTabs) {
			// In tab mode each new pane is appended and selected. In single mode a new pane
			// replaces the center of the BorderLayout, and its title and component are kept for
			// the getters.
			tabbedPane.addTab(paneTitle, pane);
			tabbedPane.setSelectedComponent(pane);
			tabbedPane.validate();
			tabbedPane.repaint();
			tabbedPane.revalidate();
		} else {
			// A component is the easy case.
			singlePane.add("Center",pane);
			singleTitle = paneTitle;
			singleComponent = pane;
		}
	}

	/**
	 * For example, the first call is titled "1" and the next one "2".
	 */
	public void addTab(Component pane) {
		// New tabs are titled with increasing numbers.
		addTab(new Integer(tabNum++).toString(), pane);
	}

	public Component getSelectedComponent() {
		Component result;
		if (needsTabs) {
			result = tabbedPane.getSelectedComponent();
		} else {
			result = singleComponent;
		}
		return result;
	}

	public void setSelectedTab(Component pane) {
		if (needsTabs) {
			tabbedPane.setSelectedComponent(pane);
		}
	}

	public void pushSelectedTab(Component pane) {
		if (needsTabs) {
			// The current tab is saved before switching. In single mode the call does nothing and
			// nothing is pushed.
			tabStack.push(tabbedPane.getSelectedComponent());
			tabbedPane.setSelectedComponent(pane);
		}
	}

	public Component popTab() {
		Component c = null;
		if (needsTabs) {
			try {
				// Returns null when the stack is empty or in single mode, and leaves the selection
				// unchanged.
				c = (Component)tabStack.pop();
				tabbedPane.setSelectedComponent(c);
			} catch (EmptyStackException e) { /* just return null */ }
		}
		return c;
	}

	public Component[] getTabs() {
		int count;
		Component[] result;
		if (needsTabs) {
			count = tabbedPane.getTabCount();
			result = new Component[count];
			for (int i=0; i<count; i++) {
				result[i] = tabbedPane.getComponentAt(i);
			}
		} else {
			// Single mode always returns a one-element array, even if no pane has been added yet,
			// in which case the element is null.
			result = new Component[1];
			result[0] = singleComponent;
		}
		return result;
	}

	public String getSelectedTitle() {
		String result;
		if (needsTabs) {
			result = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
		} else {
			result = singleTitle;
		}
		return result;
	}

	public Component getComponentAt(String paneTitle) {
		Component result = null;
		// In single mode the title is ignored and the only component is returned.
		if (!needsTabs) {
			result = singleComponent;
		} else {
			int idx = tabbedPane.indexOfTab(paneTitle);
			if (idx >= 0) {
				result = tabbedPane.getComponentAt(idx);
			}
		}
		return result;
	}

	public int getSelectedIndex() {
		// Single mode always reports index 0.
		int result = 0;
		if (needsTabs) {
			result = tabbedPane.getSelectedIndex();
		}
		return result;
	}

	public void removeTabAt(int idx) {
		if (!needsTabs) {
			return;
		}
		tabbedPane.removeTabAt(idx);
	}

	public void setStatusText(String msg) {
		statusBar.setText(msg);
	}

	/**
	 * Creates and registers the menu on first request, so callers never get null.
	 */
	public JMenu getMenu(String menuName) {
		JMenu menu = (JMenu)(menus.get(menuName));
		if (menu == null) {
			menu = new JMenu(menuName);
			menus.put(menuName, menu);
		}
		return menu;
	}

	private void updateAttachmentMenuItem(boolean attach) {
		// true shows the attach text, which is the state after detaching, and false shows the
		// detach text.
		attachmentItem.setText(attach ? translator.translate("Attach Applet to Browser Window") : translator.translate("Detach Applet from Browser Window"));
	}

	/**
	 * Adds the detach/attach item to the View menu and the About item to the Help menu.
	 */
	private void createMenus() {
		JMenu menu = getMenu(translator.translate("View")); // over-riden menu, be sure to use proper local!
		attachmentItem = new JMenuItem(translator.translate("Detach Applet from Browser Window"));
		updateAttachmentMenuItem(false);
		attachmentItem.addActionListener(new AttachmentActionListener());
		menu.add(attachmentItem);

		menu = getMenu(translator.translate("Help")); // over-riden menu, be sure to use proper local!
		JMenuItem aboutItem = new JMenuItem(translator.translate("About"));
		aboutItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				String copyright = translator.translate("Copyright {0}, Computer Associates International, Inc.\n\n",
						new String[]{"2000 - 2003"});

				// The dialog title and body use the current application name, and the application
				// icon is shown only if one has been set.
				String about = translator.translate("About {0}",new String[]{applicationName});

				if (applicationIcon == null) {
					JOptionPane.showMessageDialog(BasePane.this, applicationName + "\n" + copyright,
												  about, JOptionPane.INFORMATION_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(BasePane.this, applicationName + "\n" + copyright,
												  about, JOptionPane.INFORMATION_MESSAGE, applicationIcon);
				}
			}
		});
		menu.add(aboutItem);
	}

	private class AttachmentActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			attachment();
		}
	}

	private class LookAndFeelActionListener implements ActionListener {
		public void actionPerformed(ActionEvent ev) {
			// Picks the installed look and feel whose name equals the action command, then
			// refreshes both the host container and any floating frame. If nothing matches,
			// nothing changes.
			UIManager.LookAndFeelInfo[] lookAndFeels = UIManager.getInstalledLookAndFeels();
			for (int i=0; i<lookAndFeels.length; i++) {
				if (ev.getActionCommand().equals(lookAndFeels[i].getName())) {
					try {
						UIManager.setLookAndFeel(lookAndFeels[i].getClassName());
					} catch (Exception ignored) { }
					SwingUtilities.updateComponentTreeUI(baseContainer.getContainer());
					if (floatingFrame != null) {
						SwingUtilities.updateComponentTreeUI(floatingFrame);
					}
					break;
				}
			}
		}
	}
	/**
	 * Toggles between detached and attached. A null floatingFrame means the pane is attached, so
	 * the menu text is switched first to the state the pane is about to enter.
	 */
	final void attachment() {
		updateAttachmentMenuItem(floatingFrame == null);
		if (floatingFrame == null) {
			floatingFrame = new JFrame(applicationName);
			// A Swing component has only one parent, so the pane is removed before it is added to
			// the frame. A button in the old spot lets the user reattach.
			parentPane.remove(this);
			if (paneAttachmentButton == null) {
				paneAttachmentButton = new JButton(translator.translate("Attach Client Back to Browser Window"));
				paneAttachmentButton.addActionListener(new AttachmentActionListener());
			}

			floatingFrame.getContentPane().add(this);
			Dimension d = new Dimension(640, 480); // arbitrary values
			floatingFrame.setSize(d);
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// This centers the frame. For example, a 1280x1024 screen gives the location (640-320,
			// 512-240) = (320, 272).
			floatingFrame.setLocation(screenSize.width/2-d.width/2,
									  screenSize.height/2-d.height/2);
			floatingFrame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					// Closing the frame runs the reattach branch instead of leaving the pane
					// orphaned.
					BasePane.this.attachment();
				}
			});

			parentPane.add(paneAttachmentButton);
			// The menu bar is removed from the container before the frame takes it, because it can
			// have only one parent.
			baseContainer.setJMenuBar(null);
			baseContainer.getContainer().validate();
			floatingFrame.setJMenuBar(menuBar);
			floatingFrame.show();
			floatingFrame.requestFocus();
		} else {
			parentPane.remove(paneAttachmentButton);
			floatingFrame.getContentPane().remove(this);
			baseContainer.setJMenuBar(menuBar);
			baseContainer.getContainer().validate();
			parentPane.add(this);
			Dimension d = parentPane.getSize();
			floatingFrame.dispose();
			// The field is cleared so that the next call detaches again.
			floatingFrame = null;
			parentPane.validate();
		}

	}

	private Translator getTranslatorFromHttp(String base, String packageName, String userLang){
		// Two bundles are fetched from the code base: the default bundle, which is always
		// attempted, and a localized one. For the locale fr_CA the localized one tries
		// portal_fr_CA.properties, then portal_fr.properties, then portal.properties. Each failed
		// fetch is silent, so either bundle may be null when it reaches the translator.
		Locale locale = LocaleUtility.parseLocaleStr(userLang);
		ResourceBundle	rb = null;
		String fullLocaleString = locale.toString();
		String languageString = locale.getLanguage();

		String defaultProperty =
		base + packageName + ".properties";

		String fullLocaleStringProperty =
		base + packageName +
			"_" + fullLocaleString +
			".properties";

		String languageStringProperty =
		base + packageName +
			"_" + languageString +
			".properties";


		 ResourceBundle mrb=null;
		 try{
			URL url = new URL(defaultProperty);
			mrb = new PropertyResourceBundle(url.openStream());
		}catch(Exception e){
		}
		// Fall back from the full locale to the language, then to the default bundle.
		try{
			URL url = new URL(fullLocaleStringProperty);
			rb = new PropertyResourceBundle(url.openStream());
		}catch(Exception e1){
			try{
				URL url = new URL(languageStringProperty);
				rb = new PropertyResourceBundle(url.openStream());
			}catch(Exception e2){
				try{
					URL url = new URL(defaultProperty);
					rb = new PropertyResourceBundle(url.openStream());
				}catch(Exception e3){
				}
			}
		}
		// This local variable shadows the static field, and the constructor is the one that
		// assigns the result to the field.
		Translator translator = new TranslatorImplementation(mrb,rb,locale);

		return translator;
	}
}
