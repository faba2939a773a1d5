/*
 * Applet that builds a navigation tree from its page parameters and opens a node's link in the
 * browser when that node is selected. init sets the look and feel, reads PROTOCOL and NUMNODES,
 * and calls loadTree to build the nodes. It then installs a selection listener that turns a
 * relative link into an absolute URL on the codebase host and port. The static instance, set at
 * the start of init, is how the listener reaches the applet context.
 */
package com.ca.portal.resources.util;

import com.ca.portal.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class TreeNavigator extends JApplet {
	private JTree navTree;
	/**
	 * Refers to the most recently initialized applet.
	 */
	private static TreeNavigator instance;
	private int numNodes;
	/**
	 * This scheme is used both to test whether a link is already absolute and to build absolute
	 * links.
	 */
	private String protocol = "http";

	public void init() {
		instance = this;

		String osName = System.getProperty("os.name");
		boolean setDefault = false;

		// Windows gets the system look and feel. Other systems, or a failure to set it, fall
		// through to the cross-platform one.
		if (osName != null && osName.startsWith("Win")) {
			// Only use the system look and feel under Windows.
			try {
				UIManager.setLookAndFeel(
					UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				setDefault = true;
			}
		} else {
			setDefault = true;
		}

		// Fall back to the cross-platform look and feel.
		if (setDefault) {
			try {
				UIManager.setLookAndFeel(
					UIManager.getCrossPlatformLookAndFeelClassName());
			} catch (Exception ignore) {}
		}

		// Reapplies UI delegates so the look and feel chosen above takes effect on components that
		// already exist.
		SwingUtilities.updateComponentTreeUI(this);

		getRootPane().putClientProperty(
			"defeatSystemEventQueueCheck",
			Boolean.TRUE);

		if (getParameter("PROTOCOL") != null) {
			protocol = getParameter("PROTOCOL");
		}

		// NUMNODES is required; a missing or non-numeric value makes parseInt throw, and init
		// fails.
		numNodes = Integer.parseInt(getParameter("NUMNODES"));
		navTree = new JTree(new DefaultTreeModel(loadTree()));
		navTree.setCellRenderer(new NavigatorTreeCellRenderer());
		navTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent ev) {
				TreePath path = ev.getPath();
				if (path != null && ev.isAddedPath()) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
					NavigatorData nd = (NavigatorData) node.getUserObject();

					URL base = TreeNavigator.getInstance().getCodeBase();
					String link = nd.getLink();

					if (link != null && link.trim().length() > 0) {
						if (!link.toLowerCase().startsWith(protocol)) {
							link = protocol + "://" +
								base.getHost() + ":" +
								base.getPort() + link;
						}

						URL url = null;
						try {
							url = new URL(link);
						} catch (MalformedURLException e) {
							Log.log(e);
							return;
						}
						TreeNavigator.getInstance().getAppletContext().showDocument(url, nd.getTarget());
						TreeNavigator.getInstance().getAppletContext().showStatus(url.toString());
					}
				}
			}
		});
		getContentPane().setBackground(Color.white);

		JScrollPane sp = new JScrollPane();
		sp.getViewport().add(navTree);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(sp, BorderLayout.CENTER);
	}

	private DefaultMutableTreeNode loadTree() {
		// The root label is the SERVER parameter upper-cased, followed by ADMIN, in bold 14-point
		// type, with no link.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(
			new NavigatorData(
				new Font("SansSerif", Font.BOLD, 14),
				Color.black,
				getParameter("SERVER").toUpperCase() + " " + getParameter("ADMIN"),
				null, null));
		DefaultMutableTreeNode node[] = new DefaultMutableTreeNode[numNodes];

		// Each NODE<i> parameter is "title|parentIndex[|link[|target]]"
		for (int i = 0; i < numNodes; i++) {
			StringTokenizer st = new StringTokenizer(getParameter("NODE" + i), "|", false);
			String title = st.nextToken();
			// For "Users|-1|/admin/users|main", the node becomes a root child with link
			// "/admin/users" opening in frame "main". A parent index must name an earlier NODE,
			// because node[parent] is filled in order.
			int parent = Integer.parseInt(st.nextToken());
			String link = st.hasMoreTokens() ? st.nextToken() : null;
			String target = st.hasMoreTokens() ? st.nextToken() : null;

			NavigatorData data = new NavigatorData(null, Color.black, title, link, target);
			node[i] = new DefaultMutableTreeNode(data);

			if (parent == -1) {
				root.insert(node[i], root.getChildCount());
			} else {
				node[parent].insert(node[i], node[parent].getChildCount());
			}
		}

		return root;
	}

	/**
	 * Drops the tree reference; init builds a fresh one.
	 */
	public void stop() {
		if (navTree != null) {
			getContentPane().remove(navTree);
			navTree = null;
		}
	}

	public String getAppletInfo() {
		return "Version 1.0";
	}

	public void setJMenuBar(JMenuBar menuBar) {
		super.setJMenuBar(menuBar);
	}

	public URL getCodeBase() {
		return super.getCodeBase();
	}

	public URL getDocumentBase() {
		return super.getDocumentBase();
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public static TreeNavigator getInstance() {
		return instance;
	}
}
