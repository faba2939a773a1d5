/*
 * Holds the values shown when viewing or editing one group: name, description, parent group, news
 * window, caption, template choices and selected groups. The templates array must be set before
 * setTemplateIndex, which searches it by key. getSelectedGroupsString joins the names of the
 * selected groups. A translator supplies the text used when no parent group name is given.
 */
package com.ca.portal.base.admin;

import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

public class GroupDetailData {

  public static String NAME = "GroupDetailData";

  private String groupName = null;

  private String description = null;

  private String parentGroupName = null;

  /**
   * Stays -1 until setParentGroupKey is called.
   */
  private long parentGroupKey = -1;

  private String newsWindow = null;

  private String caption = null;

  private UiObject templates[] = null;

  private UiObject selectedGroups[] = null;

  private int templateIndex = 0;

  private boolean isNewGroup;

  /**
   * Kept as text: setGroupKey converts the long, and until then this is null.
   */
  private String groupKey = null;

  /**
   * setParentGroupName uses whichever translator is set at the time of its call, so setTranslator
   * has to come first for another locale.
   */
  private Translator translator = TranslatorController.getInstance()
      .getDefaultTranslator();

  private boolean isLdapGroup = false;

  public void setIsLdapGroup(final boolean isLdapGroup) {
    this.isLdapGroup = isLdapGroup;
  }

  public boolean isLdapGroup() {
    return this.isLdapGroup;
  }

  public void setTranslator(final Translator translator) {
    this.translator = translator;
  }

  public Translator getTranslator() {
    return this.translator;
  }

  public boolean isNewGroup() {
    return this.isNewGroup;
  }

  public void setNewGroup(final boolean isNew) {
    this.isNewGroup = isNew;
  }

  public void setGroupKey(final long key) {
    this.groupKey = Long.toString(key);
  }

  public String getGroupKey() {
    return this.groupKey;
  }

  public void setUiCaption(final String value) {
    this.caption = value;
  }

  public String getUiCaption() {
    return this.caption;
  }

  public int getTemplateIndex() {
    return this.templateIndex;
  }

  /**
   * Records the position of the first template whose key equals keyValue; if none matches, the
   * previous index (0 by default) stays. templates must already be set, or the loop throws a
   * NullPointerException. Example: keys "a", "b", "c" and keyValue "b" give index 1.
   */
  public void setTemplateIndex(final String keyValue) {
    String templateKey = new String(keyValue);
    for (int i = 0; i < this.templates.length; i++) {
      if (templateKey.equals(this.templates[i].getKey())) {
        this.templateIndex = i;
        break;
      }
    }
  }

  public String getGroupName() {
    return this.groupName;
  }

  public void setGroupName(final String name) {
    this.groupName = name;
  }

  /**
   * Trims on read, so a description must have been set to non-null text first, or this throws.
   */
  public String getDescription() {
    return description.trim();
  }

  public void setDescription(final String text) {
    this.description = text;
  }

  public String getParentGroupName() {
    return this.parentGroupName;
  }

  public long getParentGroupKey() {
    return this.parentGroupKey;
  }

  /**
   * A null name is replaced by the translated word "None" rather than stored as null.
   */
  public void setParentGroupName(final String name) {
    if (name != null) {
      this.parentGroupName = name;
    } else {
      this.parentGroupName = this.translator.translate("None");
    }
  }

  public void setParentGroupKey(final long key) {
    this.parentGroupKey = key;
  }

  public String getNewsWindow() {
    return this.newsWindow;
  }

  public void setNewsWindow(final String window) {
    this.newsWindow = window;
  }

  public UiObject[] getTemplates() {
    return this.templates;
  }

  public void setTemplates(final UiObject templateList[]) {
    this.templates = templateList;
  }

  public UiObject[] getSelectedGroups() {
    return this.selectedGroups;
  }

  /**
   * Every name is followed by a comma, the last one included, so names A and B give "A,B,". A null
   * or empty array gives "".
   */
  public String getSelectedGroupsString() {
    StringBuffer result = new StringBuffer();
    if (selectedGroups != null) {
      for (int item = 0; item < selectedGroups.length; item++) {
        result.append(selectedGroups[item].getName()).append(",");
      }
    }

    if (result.length() > 0) {
      return result.toString();
    } else {
      return new String("");
    }
  }

  public void setSelectedGroups(final UiObject[] groups) {
    this.selectedGroups = groups;
  }
}
