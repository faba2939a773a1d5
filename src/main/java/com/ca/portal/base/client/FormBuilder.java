/*
 * Builds Swing forms as side-by-side columns of labelled rows, and reads or writes field values
 * back by component name. The constructor gives the panel a GridBagLayout and opens a first
 * column; add methods place label and field pairs in the current column, nextColumn closes it and
 * opens another, and done closes the last one. Each field gets its field name as its component
 * name, which the static getters and setters use to find it anywhere in a container tree. A
 * permissions combo box maps translated labels to ObjectRec privilege values through two parallel
 * arrays.
 */
package com.ca.portal.base.client;

import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.resources.base.BasePane;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class FormBuilder {
  /**
   * Columns per form row; the column whose running count equals this ends the row.
   */
  private int numColumns = 1;
  /**
   * Number of columns closed so far; it is only incremented, never reset.
   */
  private int curColumn = 0;
  /**
   * Shared label constraints: one cell, anchored left, with 5 pixels of internal horizontal
   * padding.
   */
  private GridBagConstraints constrl = new GridBagConstraints();
  /**
   * Shared field constraints: take the rest of the row and stretch horizontally, so each label and
   * field pair forms one row.
   */
  private GridBagConstraints constrr = new GridBagConstraints();
  private GridBagLayout columnLayout;
  /**
   * Column being filled; null between endColumn and the next nextColumn.
   */
  private JComponent columnPanel = null;

  private GridBagLayout formLayout;
  private JComponent formPanel;

  /**
   * columns sets how many column panels fill one form row; the first column is opened here so add
   * methods can be called at once.
   */
  public FormBuilder(JComponent panel, int columns)
  {
    this.formPanel = panel;
    this.numColumns = columns;
    this.constrl.gridwidth = 1;
    this.constrl.anchor = GridBagConstraints.WEST;
    this.constrl.ipadx = 5;

    this.constrr.gridwidth = GridBagConstraints.REMAINDER;
    this.constrr.weightx = 1.0D;
    this.constrr.fill = GridBagConstraints.HORIZONTAL;

    this.formLayout = new GridBagLayout();
    this.formPanel.setLayout(this.formLayout);

    nextColumn();
  }

  private void endColumn()
  {
    // Counted before the width is chosen: with columns = 2, the first column gets width 1 and the
    // second, where the count reaches 2, ends the form row.
    this.curColumn += 1;
    GridBagConstraints constr = new GridBagConstraints();
    constr.anchor = GridBagConstraints.NORTH;
    constr.weightx = 1.0D;
    constr.weighty = 1.0D;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.insets = new Insets(5, 5, 5, 5);
    if (this.curColumn == this.numColumns) {
      constr.gridwidth = GridBagConstraints.REMAINDER;
    }
    else {
      constr.gridwidth = 1;
    }

    this.formLayout.setConstraints(this.columnPanel, constr);
    this.formPanel.add(this.columnPanel);
    // Cleared so nextColumn does not add this panel a second time.
    this.columnPanel = null;
  }

  public void nextColumn()
  {
    // Skipped only on the first call from the constructor, when no column exists yet.
    if (this.columnPanel != null) {
      endColumn();
    }

    this.columnPanel = new JPanel();
    this.columnLayout = new GridBagLayout();
    this.columnPanel.setLayout(this.columnLayout); }

  /**
   * Closes the last column; without it that column is never added to the form. No add method may
   * follow, as the current column is then null.
   */
  public void done() {
    endColumn();
  }

  public JTextField addTextField(String fieldName, String displayName)
  {
    JLabel label = new JLabel(displayName + ":");
    this.columnLayout.setConstraints(label, this.constrl);
    this.columnPanel.add(label);

    // Fifty columns wide; the name lets getString, setString and the number helpers find this
    // field later.
    JTextField field = new JTextField(50);
    field.setName(fieldName);
    this.columnLayout.setConstraints(field, this.constrr);
    this.columnPanel.add(field);
    return field;
  }

  public ButtonGroup addRadioButtons(String fieldName, String displayName)
  {
    JLabel label = new JLabel(displayName + ":");
    this.columnLayout.setConstraints(label, this.constrl);
    this.columnPanel.add(label);

    // Both buttons share one group, so at most one is selected; the suffixes 0 for Granted and 1
    // for Denied are what setRadio and getRadio look up.
    ButtonGroup group = new ButtonGroup();

    JRadioButton field = new JRadioButton(BasePane.getTranslator().translate("Granted"));
    field.setName(fieldName + "0");
    // The first button takes one cell and the second ends the row, so both sit beside the label.
    this.columnLayout.setConstraints(field, this.constrl);
    this.columnPanel.add(field);
    group.add(field);

    field = new JRadioButton(BasePane.getTranslator().translate("Denied"));
    field.setName(fieldName + "1");
    this.columnLayout.setConstraints(field, this.constrr);
    this.columnPanel.add(field);
    group.add(field);
    return group;
  }

  public JTextField addTextField(String fieldName, String displayName, int length)
  {
    JLabel label = new JLabel(displayName + ":");
    this.columnLayout.setConstraints(label, this.constrl);
    this.columnPanel.add(label);

    // Width in columns is chosen by the caller here instead of the fixed 50.
    JTextField field = new JTextField(length);
    field.setName(fieldName);
    this.columnLayout.setConstraints(field, this.constrr);
    this.columnPanel.add(field);
    return field;
  }

  public JPasswordField addPasswordField(String fieldName, String displayName)
  {
    JLabel label = new JLabel(displayName + ":");
    this.columnLayout.setConstraints(label, this.constrl);
    this.columnPanel.add(label);

    // No width is given; the field stretches through the shared field constraints.
    JPasswordField field = new JPasswordField();
    field.setName(fieldName);
    this.columnLayout.setConstraints(field, this.constrr);
    this.columnPanel.add(field);
    return field;
  }

  public JLabel addLabel(String labelText)
  {
    // Own constraints: the label spans the whole row and gets no colon suffix.
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridwidth = GridBagConstraints.REMAINDER;
    constr.anchor = GridBagConstraints.WEST;
    constr.ipadx = 5;
    constr.weightx = 1.0D;
    constr.fill = GridBagConstraints.HORIZONTAL;
    JLabel label = new JLabel(labelText);
    this.columnLayout.setConstraints(label, constr);
    this.columnPanel.add(label);
    return label;
  }

  public JLabel addLabelField(String fieldName, String displayName)
  {
    JLabel label = new JLabel(displayName + ":");
    this.columnLayout.setConstraints(label, this.constrl);
    this.columnPanel.add(label);

    // Read-only value shown beside the label; getString and setString read and write its text.
    JLabel field = new JLabel();
    field.setName(fieldName);
    this.columnLayout.setConstraints(field, this.constrr);
    this.columnPanel.add(field);
    return field;
  }

  public JCheckBox addCheckBox(String fieldName, String displayName)
  {
    // No constraints are set, so the column layout uses its defaults for it; getString returns
    // null for a check box.
    JCheckBox checkBox = new JCheckBox(displayName);
    checkBox.setName(fieldName);
    this.columnPanel.add(checkBox);
    return checkBox;
  }

  public void addComponent(Component c)
  {
    // Spans the row and fills both ways, taking spare width and height in the column.
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridwidth = GridBagConstraints.REMAINDER;
    constr.fill = GridBagConstraints.BOTH;
    constr.weightx = 1.0D;
    this.columnLayout.setConstraints(c, constr);
    this.columnPanel.add(c);
  }

  public void addLabeledComponent(String displayName, Component c)
  {
    JLabel label = new JLabel(displayName + ":");
    this.columnLayout.setConstraints(label, this.constrl);
    this.columnPanel.add(label);

    this.columnLayout.setConstraints(c, this.constrr);
    this.columnPanel.add(c);
  }

  /**
   * Index into privilegesChoices used when a label or value is not found or a separator is picked;
   * 7 is Personal Modify.
   */
  private static int defaultPrivilegesChoice = 7;

  // "---" entries are separators and map to the value -1
  private static String[] privilegesChoices = {
    BasePane.getTranslator().translate("Public View"), 
    BasePane.getTranslator().translate("Workgroup View"), "---", 
            BasePane.getTranslator().translate("Public View, Workgroup Modify"), "---", 
            BasePane.getTranslator().translate("Public Modify"), 
            BasePane.getTranslator().translate("Workgroup Modify"), 
            BasePane.getTranslator().translate("Personal Modify") 
  };

  /**
   * Parallel to privilegesChoices by index; the two -1 entries match the separators.
   */
  private static int[] privilegesValues = { ObjectRec.PUBVIEW, ObjectRec.GROUPVIEW, -1, ObjectRec.PUBVIEW_GROUPMODIFY, -1, ObjectRec.PUBMODIFY, ObjectRec.GROUPMODIFY, ObjectRec.PERSONALMODIFY };

  public void addPrivilegesBox(String fieldName, String displayName)
  {
    final JComboBox comboBox = new JComboBox(privilegesChoices);
    comboBox.setEditable(false);
    comboBox.setName(fieldName);
    // Picking a separator resets the box to the default choice, so a separator is not left
    // selected.
    comboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        String val = (String)comboBox.getSelectedItem();
        if ("---".equals(val)) {
          comboBox.setSelectedItem(FormBuilder.privilegesChoices[FormBuilder.defaultPrivilegesChoice]);
          comboBox.repaint();
        }
      }
    });
    addLabeledComponent(BasePane.getTranslator().translate("Permissions"), comboBox);
  }

  public static int getPrivileges(Container container, String fieldName) {
    JComboBox comboBox = (JComboBox)getComponent(container, fieldName);
    String val = (String)comboBox.getSelectedItem();
    // Scans from the last entry down for the label; e.g. Workgroup Modify matches index 6 and
    // returns GROUPMODIFY. No match falls back to index 7.
    int i = privilegesChoices.length - 1;
    while ((i >= 0) && (!val.equals(privilegesChoices[i]))) {
      i--;
    }
    if (i < 0) {
      i = defaultPrivilegesChoice;
    }
    return privilegesValues[i];
  }

  public static void setPrivileges(Container container, String fieldName, int privileges) {
    JComboBox comboBox = (JComboBox)getComponent(container, fieldName);
    // Same backward scan over values; a value not in the table selects Personal Modify.
    int i = privilegesChoices.length - 1;
    while ((i >= 0) && (privileges != privilegesValues[i])) {
      i--;
    }
    if (i < 0) {
      i = defaultPrivilegesChoice;
    }
    comboBox.setSelectedItem(privilegesChoices[i]);
    comboBox.repaint();
  }

  private static Component getComponent(Container container, String fieldName) {
    // Depth-first search that checks the container itself before its children; null when no
    // component has the name.
    if ((container.getName() != null) && (container.getName().equals(fieldName))) {
      return container;
    }
    Component[] components = container.getComponents();
    // Children are visited last to first, so among sibling subtrees the one added last is searched
    // first.
    for (int i = components.length - 1; i >= 0; i--)
      if ((components[i] instanceof Container)) {
        Component c = getComponent((Container)components[i], fieldName);

        if (c != null) {
          return c;
        }
      }
    return null;
  }

  public static String getString(Container form, String fieldName) {
    Component c = getComponent(form, fieldName);
    if (c == null) {
      return null;
    }
    // JPasswordField extends JTextField, so password fields are read here too; other types give
    // null.
    if ((c instanceof JTextField))
      return ((JTextField)c).getText();
    if ((c instanceof JLabel)) {
      return ((JLabel)c).getText();
    }
    return null;
  }

  public static void setString(Container form, String fieldName, String value) {
    Component c = getComponent(form, fieldName);
    if (c == null)
      return;
    // Missing fields and types other than text field or label are ignored.
    if ((c instanceof JTextField)) {
      ((JTextField)c).setText(value);
    } else if ((c instanceof JLabel))
      ((JLabel)c).setText(value);
  }

  public static void setRadio(Container form, String fieldName, boolean value)
  {
    // value true selects the Granted button, false the Denied one; the call stops at the first
    // button it cannot find.
    Component c = getComponent(form, fieldName + '0');
    if (c == null)
      return;
    ((JRadioButton)c).setSelected(value);

    c = getComponent(form, fieldName + '1');
    if (c == null)
      return;
    ((JRadioButton)c).setSelected(!value);
  }

  public static int getRadio(Container form, String fieldName)
  {
    Component c = getComponent(form, fieldName + '0');
    if (c == null)
      return 0;
    // 1 when the Granted button is selected, 0 when it is not or the field is missing.
    return ((JRadioButton)c).isSelected() ? 1 : 0;
  }

  public static long getLong(Container form, String fieldName) {
    String stringValue = getString(form, fieldName);
    // A missing or non-text field gives 0 with no warning.
    if (stringValue == null) {
      return 0L;
    }
    try {
      return Long.parseLong(stringValue); } catch (NumberFormatException e) {
    }
    // A parse failure, such as empty text or 12a, shows a warning naming the field and gives 0.
    JOptionPane.showMessageDialog(Session.getSession().getBasePane(),
            Session.insertNewlines(BasePane.getTranslator().translate("{0} should contain an integer.", 
            new String[] { fieldName })), 
            BasePane.getTranslator().translate("Form validation warning ..."), JOptionPane.WARNING_MESSAGE);

    return 0L;
  }

  public static void setLong(Container form, String fieldName, long value)
  {
    // Written as decimal text through setString, so it works on text fields and value labels.
    setString(form, fieldName, Long.toString(value));
  }

  public static int getInt(Container form, String fieldName) {
    String stringValue = getString(form, fieldName);
    if (stringValue == null) {
      return 0;
    }
    try {
      // Values beyond int range, e.g. 3000000000, fail here and show the same warning.
      return Integer.parseInt(stringValue); } catch (NumberFormatException e) {
    }
    JOptionPane.showMessageDialog(Session.getSession().getBasePane(),
            Session.insertNewlines(BasePane.getTranslator().translate("{0} should contain an integer.", 
            new String[] { fieldName })), 
            BasePane.getTranslator().translate("Form validation warning ..."), JOptionPane.WARNING_MESSAGE);

    return 0;
  }

  public static void setInt(Container form, String fieldName, int value)
  {
    setString(form, fieldName, Integer.toString(value));
  }
}
