/*
 * Describes the applet class to JavaBeans introspection and exposes a single bound "background"
 * property. The described class is looked up by name once and kept in a static field.
 */
package com.ca.portal.resources.base;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class BaseAppletBeanInfo extends SimpleBeanInfo {

	/**
	 * This runs during class initialization, while the cache field is still null, so the class is
	 * always looked up by name here.
	 */
	private static final Class beanClass = (BaseAppletBeanInfo.cachedBaseAppletClass == null) ?
		(BaseAppletBeanInfo.cachedBaseAppletClass = classForName("com.ca.portal.resources.base.BaseApplet")) :
			BaseAppletBeanInfo.cachedBaseAppletClass;

		static Class cachedBaseAppletClass;

    public PropertyDescriptor[] getPropertyDescriptors() {
	try {
	    PropertyDescriptor background = new PropertyDescriptor("background", beanClass);
	    background.setBound(true);
	    PropertyDescriptor rv[] = {
		background
	    };
	    return rv;
	} catch (IntrospectionException ex) {
             throw new Error(ex.toString());
        }
    }
    public int getDefaultPropertyIndex() {
        return 1;
    }
	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked error, so the lookup can be
	 * used in a static field initializer.
	 */
	static Class classForName(String className){
    	try{
    		return Class.forName(className);
    	}
    	catch (ClassNotFoundException e){
    		throw new NoClassDefFoundError(e.getMessage());
    	}
	}
}
