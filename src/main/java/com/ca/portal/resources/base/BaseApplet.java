package com.ca.portal.resources.base;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * BaseApplet is meant to provide a container that a number of applets can use
 * and instantiate as modules.
 *
 */
public class BaseApplet extends JApplet implements BaseContainer {
	public String getAppletInfo() { return "Version 1.1.1"; }
	public Container getContainer(){
            return this;
        }
        public void setJMenuBar(javax.swing.JMenuBar menuBar){
            super.setJMenuBar(menuBar);
        }
        public URL getCodeBase(){
            return super.getCodeBase();
        }
        public URL getDocumentBase(){
            return super.getDocumentBase();
        }
	/**
	 * Runs before BasePane is built, so rootBaseContainer is set before any module reads it.
	 */
	public void init() {
            // The applet itself is the container.
            BasePane.rootBaseContainer = this;

		/**
		 * Change the Look and Feel to the local system.
		 */
		String osname = System.getProperty("os.name");
		if ((osname != null) && osname.startsWith("Windows")) {
			try { UIManager.setLookAndFeel(UIManager.
				getSystemLookAndFeelClassName()); } catch(Exception exc) { }
			// Reapplies the new look and feel to components already created; does nothing more if
			// the look and feel call failed silently.
			SwingUtilities.updateComponentTreeUI(this);
		}

		/**
		 * The following will make BasePane bypass the deadlock check
		 * in the GUI's main EventQueue.
		 */
		JRootPane rp = this.getRootPane();
		// Has to be set before BasePane and its modules are created, so the root pane carries it
		// from the start.
		rp.putClientProperty( "defeatSystemEventQueueCheck", Boolean.TRUE );

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constr = new GridBagConstraints();
		Container	contentPane = getContentPane();
		// The pane goes in BorderLayout's center; the GridBag constraints set below are never
		// applied to this content pane.
		contentPane.setLayout(new BorderLayout());

		BasePane basePane = new BasePane(this,contentPane);

		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.weightx = 1.0;
		constr.weighty = 1.0;
		constr.fill = GridBagConstraints.BOTH;

		layout.setConstraints(basePane,constr);

		contentPane.add(basePane);
	}
	public void start() {}
	public void stop() {}
}
