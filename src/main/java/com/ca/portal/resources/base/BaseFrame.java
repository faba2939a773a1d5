/*
 * Runs the module pane as a desktop application instead of an applet. main takes an optional
 * properties resource name, and the constructor loads that resource before it creates the pane,
 * because the pane reads its numModules and module class parameters through getParameter while it
 * is being constructed. The code base and the document base are both a bare "file:" URL, so
 * resource URLs built from them become relative file URLs.
 */
package com.ca.portal.resources.base;

import com.ca.portal.util.Log;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class BaseFrame extends JFrame implements BaseContainer {
	private static String propFileName = "properties";
	private Properties properties;

	public static void main(String[] arguments){
		if(arguments.length >0){
			// The first argument replaces the default resource name. It has to be set before the
			// constructor runs, because the name is read there.
			propFileName = arguments[0];
		}
		BaseFrame baseFrame = new BaseFrame();
		baseFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		baseFrame.show();
	}
    public java.awt.Container getContainer(){
            return this;
    }
    public void setJMenuBar(javax.swing.JMenuBar menuBar){
        super.setJMenuBar(menuBar);
    }
    public String getParameter(String parameterName){
        // Values are returned as they are stored, and an absent key gives null.
        return (String)properties.get(parameterName);
    }
    public java.net.URL getCodeBase(){
        java.net.URL fake = null;
        try{
            // For example, the pane's translator appends "portal.properties" to this URL, which
            // gives "file:portal.properties".
            fake = new java.net.URL("file:");
        }catch(java.net.MalformedURLException e){
        }
        return fake;
    }
    public java.net.URL getDocumentBase(){
        java.net.URL fake = null;
        try{
            fake = new java.net.URL("file:");
        }catch(java.net.MalformedURLException e){
        }
        return fake;
    }
	public BaseFrame() {
		setSize(640, 480); 	// arbitrary values
		// The frame itself is the container.
		BasePane.rootBaseContainer = this;
		try {
			/*
			 * The parameters are read from the properties resource
			 * named by propFileName, loaded through the class loader
			 * of BasePane.
			 */
			properties = new Properties();
			// The BasePane class is looked up once and cached in basePaneClass. If the resource is
			// missing or cannot be read, the exception is logged and the properties stay empty.
			properties.load((basePaneClass == null?
					(basePaneClass = classForName("com.ca.portal.resources.base.BasePane")):
					basePaneClass).getClassLoader().getResourceAsStream(propFileName));
		}catch(Exception e){
			Log.log(e);
		}

		/**
		 * Change the Look and Feel to the local system.
		 */
		String osname = System.getProperty("os.name");
		if ((osname != null) && osname.startsWith("Windows")) {
			try { UIManager.setLookAndFeel(UIManager.
				getSystemLookAndFeelClassName()); } catch(Exception exc) { }
			SwingUtilities.updateComponentTreeUI(this);
		}

		/**
		 * The following will make BasePane bypass the deadlock check
		 * in the GUI's main EventQueue.
		 */
		JRootPane rp = this.getRootPane();
		rp.putClientProperty( "defeatSystemEventQueueCheck", Boolean.TRUE );

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constr = new GridBagConstraints();
		Container	contentPane = getContentPane();
		contentPane.setLayout(layout);

		// The pane is created only after the properties are loaded and the root container is set,
		// because its constructor reads parameters through this frame.
		BasePane basePane = new BasePane(this,contentPane);

		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.weightx = 1.0;
		constr.weighty = 1.0;
		constr.fill = GridBagConstraints.BOTH;

		layout.setConstraints(basePane,constr);

		contentPane.add(basePane);
	}
	static Class basePaneClass;
	static Class classForName(String className){
    	try{
    		return Class.forName(className);
    	}
    	catch (ClassNotFoundException e){
    		throw new NoClassDefFoundError(e.getMessage());
    	}
	}
}
