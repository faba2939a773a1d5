/*
 * Describes the members of one group as a tree: users plus nested group beans in subBeans, each
 * bean with its own depth. setBeanItems flattens the tree depth-first into four parallel lists of
 * keys, names, group flags and depths. The getters copy those lists into arrays. users must be set
 * before setBeanItems, and each call appends again, so a second call repeats every item.
 */
package com.ca.portal.base.admin;

import java.util.ArrayList;

public class GroupMemberListData {

  public static String NAME = "GroupMemberListData";

  public UiObject users[];

  public UiObject groups[];

  public String groupName;

  public long groupKey;

  public int depth = 0;

  /**
   * Null means there are no nested groups, and setBeanItems then lists only users.
   */
  public GroupMemberListData subBeans[] = null;

  private ArrayList itemKeys = new ArrayList();

  private ArrayList itemNames = new ArrayList();

  /**
   * Holds "t" or "f" per item, which getGroupFlags turns into booleans.
   */
  private ArrayList itemIsGroup = new ArrayList();

  private ArrayList itemDepths = new ArrayList();

  public int getDepth() {
    return this.depth;
  }

  public void setDepth(final int depth) {
    this.depth = depth;
  }

  public void setUsers(final UiObject[] users) {
    this.users = users;
  }

  public UiObject[] getUsers() {
    return users;
  }

  public void setGroups(final UiObject[] groups) {
    this.groups = groups;
  }

  public UiObject[] getGroups() {
    return groups;
  }

  public String getGroupName() {
    return groupName;
  }

  public String getGroupKey() {
    return Long.toString(groupKey);
  }

  public void setGroupName(final String groupName) {
    this.groupName = groupName;
  }

  public void setGroupKey(final long key) {
    this.groupKey = key;
  }

  public GroupMemberListData[] getSubBeans() {
    return subBeans;
  }

  public void setSubBeans(final GroupMemberListData[] subBeans) {
    this.subBeans = subBeans;
  }

  /**
   * For each sub-bean, the method adds the sub-group itself, flattens that sub-bean recursively,
   * and appends its items right after it. This bean's users come last. Example: this bean at depth
   * 0 holds group G at depth 1 with user u1, plus user u2. The result is G (group, 0), u1 (1), u2
   * (0).
   */
  public void setBeanItems() {

    // groups
    if (subBeans != null && subBeans.length > 0) {
      for (int i = 0; i < subBeans.length; i++) {
        subBeans[i].getGroupName();
        itemKeys.add(subBeans[i].getGroupKey());
        itemNames.add(subBeans[i].getGroupName());
        // The sub-group's own entry takes this bean's depth; its members carry the sub-bean's
        // depth.
        Integer itemDepth = new Integer(this.getDepth());
        itemDepths.add(itemDepth);
        itemIsGroup.add("t");
        // Recursing first fills the sub-bean's lists, so the four arrays read below are complete.
        subBeans[i].setBeanItems();
        String[] newKeys = subBeans[i].getItemKeys();
        for (int keyCount = 0; keyCount < newKeys.length; keyCount++) {
          itemKeys.add(newKeys[keyCount]);
        }
        String[] newNames = subBeans[i].getItemNames();
        for (int nameCount = 0; nameCount < newNames.length; nameCount++) {
          itemNames.add(newNames[nameCount]);
        }
        boolean[] newGroupFlags = subBeans[i].getGroupFlags();
        for (int flagCount = 0; flagCount < newGroupFlags.length; flagCount++) {
          if (newGroupFlags[flagCount]) {
            itemIsGroup.add("t");
          } else {
            itemIsGroup.add("f");
          }
        }
        int[] newDepths = subBeans[i].getItemDepths();
        for (int depthsCount = 0; depthsCount < newDepths.length; depthsCount++) {
          Integer depth = new Integer(newDepths[depthsCount]);
          itemDepths.add(depth);
        }
      }
    }
    // users
    for (int i = 0; i < users.length; i++) {
      itemKeys.add(users[i].getKey());
      itemNames.add(users[i].getName());
      Integer itemDepth = new Integer(this.getDepth());
      itemDepths.add(itemDepth);
      itemIsGroup.add("f");
    }
  }

  public String[] getItemNames() {
    String items[] = new String[itemNames.size()];
    itemNames.toArray(items);
    return items;
  }

  public String[] getItemKeys() {
    String items[] = new String[itemKeys.size()];
    itemKeys.toArray(items);
    return items;
  }

  /**
   * "t" becomes true and anything else false, index for index with the other arrays.
   */
  public boolean[] getGroupFlags() {
    boolean result[] = new boolean[itemIsGroup.size()];
    for (int i = 0; i < itemIsGroup.size(); i++) {
      result[i] = (((String) itemIsGroup.get(i)).equals("t"));
    }
    return result;
  }

  public int[] getItemDepths() {
    int result[] = new int[itemDepths.size()];
    for (int i = 0; i < itemDepths.size(); i++) {
      result[i] = ((Integer) itemDepths.get(i)).intValue();
    }
    return result;
  }
}
