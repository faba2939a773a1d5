/*
 * Keeps a flat list of groups, each with an object key, name and depth, in three parallel lists.
 * The add method keeps these lists in step and counts entries. NAME is the request attribute key
 * that GroupChooser uses for the group list.
 */
package com.ca.portal.base.admin;

import java.util.LinkedList;

public class GroupListData {

  public static String NAME = "GroupsListData";

  private LinkedList objectkeyList = new LinkedList();

  private LinkedList groupnameList = new LinkedList();

  private LinkedList depthList = new LinkedList();

  private int size = 0;

  private boolean isUserAdmin = false;

  public boolean isUserAdmin() {
    return this.isUserAdmin;
  }

  public void setUserAdmin(final boolean isUserAdmin) {
    this.isUserAdmin = isUserAdmin;
  }

  /**
   * The index runs from 0 to size() - 1; any other value makes the list throw
   * IndexOutOfBoundsException.
   */
  public long getObjectkey(final int index) {
    return ((Long) this.objectkeyList.get(index)).longValue();
  }

  public String getObjectname(final int index) {
    return (String) this.groupnameList.get(index);
  }

  public int getDepth(final int index) {
    return ((Integer) this.depthList.get(index)).intValue();
  }

  public int size() {
    return this.size;
  }

  /**
   * Appending to all three lists together keeps one index pointing at the same group's key, name
   * and depth.
   */
  public void add(final long objectkey, final String name, final int depth) {
    this.objectkeyList.add(new Long(objectkey));
    this.groupnameList.add(name);
    this.depthList.add(new Integer(depth));
    this.size++;
  }
}
