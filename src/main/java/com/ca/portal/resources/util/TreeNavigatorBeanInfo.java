/*
 * Bean descriptor for TreeNavigator that exposes a single bound property, background.
 */
package com.ca.portal.resources.util;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class TreeNavigatorBeanInfo extends SimpleBeanInfo {
  private static final Class beanClass = TreeNavigator.class;
  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      // An IntrospectionException is rethrown as an Error carrying its message.
      PropertyDescriptor background = new PropertyDescriptor("background", beanClass);
      background.setBound(true);
      PropertyDescriptor[] rv = {background};
      return rv;
    }
    catch (IntrospectionException e) {
      throw new Error(e.toString());
    }
  }
  public int getDefaultPropertyIndex() {
    return 1;
  }

}
