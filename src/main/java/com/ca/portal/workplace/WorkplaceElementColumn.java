/*
 * One column of a workplace, holding its elements in display order along with a width and a column
 * ID; setComponents stores the array it is given, and the removal handler passes in a new, shorter
 * array.
 */
package com.ca.portal.workplace;

public class WorkplaceElementColumn {
  /**
   * Starts as an empty array rather than null, so a fresh column reports zero components and
   * prints as an empty bracket list.
   */
  private WorkplaceElement[] components = new WorkplaceElement[0];
  private int width = 200;

  public final static long NEW_COMPONENT_COLUMN = -1; //$NON-NLS-1$
  private long componentColumnID = NEW_COMPONENT_COLUMN;

  public WorkplaceElementColumn() {
  }

  public int getComponentCount() {
    return components.length;
  }

  public WorkplaceElement[] getComponents() {
    return components;
  }

  public void setComponents(WorkplaceElement[] components) {
    this.components = components;
  }

  /**
   * Two elements titled A and B give the class name followed by [comp0:(A),comp1:(B),], with every
   * entry keeping a trailing comma.
   */
  public String toString() {
    StringBuffer info = new StringBuffer(this.getClass().getName()).append("["); //$NON-NLS-1$
    WorkplaceElement[] components = getComponents();
    WorkplaceElement comp = null;
    for (int i = 0; i < components.length; i++) {
      comp = components[i];
      info.append("comp").append(i).append(":").append(comp.toString()); //$NON-NLS-1$ //$NON-NLS-2$
      info.append(","); //$NON-NLS-1$
    }
    info.append("]"); //$NON-NLS-1$
    return info.toString();
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getWidth() {
    return width;
  }

  public void setWorkplaceElementColumnID(long componentColumnID) {
    this.componentColumnID = componentColumnID;
  }

  public long getWorkplaceElementColumnID() {
    return componentColumnID;
  }
}
