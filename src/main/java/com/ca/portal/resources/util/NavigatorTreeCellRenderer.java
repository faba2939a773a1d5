/*
 * Renders navigator tree rows by reusing one label whose text, color and font come from each
 * node's NavigatorData. Entries without a link are bold and entries with one are plain, unless the
 * data supplies its own font.
 */
package com.ca.portal.resources.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class NavigatorTreeCellRenderer extends JLabel implements TreeCellRenderer{
  protected static Font defaultFont, boldFont;
  protected boolean selected;

  static {
    try {
      defaultFont = new Font("SansSerif", Font.PLAIN, 12);
      boldFont = new Font("SansSerif", Font.BOLD, 12);
    }
    catch (Exception e) { }
  }

  public NavigatorTreeCellRenderer() {
  }

  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
	this.selected = selected;

    String stringValue = tree.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
    setText(stringValue);
	setIcon(null);

    // Every node, including the root, must be a DefaultMutableTreeNode holding NavigatorData, or
    // these casts throw ClassCastException.
    NavigatorData userObject = (NavigatorData)(((DefaultMutableTreeNode)value).getUserObject());
    // A selected, focused row is drawn gray instead of in the node's own color.
    if (selected && hasFocus) {
      setForeground(Color.gray);
    }
    else {
      setForeground(userObject.getColor());
    }
    if (userObject.getFont() == null) {
      if (userObject.getLink() == null || userObject.getLink().length() == 0) {
        setFont(boldFont);
      }
      else {
        setFont(defaultFont);
      }
    }
    else {
      setFont(userObject.getFont());
    }
    return this;
  }
}
