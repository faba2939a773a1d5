package com.ca.portal.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

/**
 * Singleton that is a class loader manager.  Is able to load classes
 * from other roots.
 * <P>
 */
public class ClassLoaderManager {
	/**
	 * All state is static, so one shared loader serves the whole process and each init replaces
	 * it.
	 */
	private final static boolean DEBUG = false;
	
	private static String classesdir = "";
	private static String jarsdir = "";
	private static ClassLoader parent = null;

	private static URL[] urls = new URL[0];
	private static URLClassLoader classLoader = null;
	
	private ClassLoaderManager() {

	}
	
	/**
	 * In the case of classes being recompiled at runtime and 
	 * class verison errors throw, this reloads the class loader
	 * and the classes that it is able to access
	 */
	public static void reload() {
		try {
			init(classesdir, jarsdir, parent);
		}
		catch(Exception t2) {
			Log.log(t2);
		}	
	}
	
	/**
	 * Sets the URLs that this class loader will load classes from
	 * @param urls an array of java.net.URL objects representing the
	 * root locations for the class loader to check for classes
	 */
	public static void setURLs(URL[] urls) {
		ClassLoaderManager.urls = urls;
	}
	
	/**
	 * Returns the URLs that this class loader will load classes from
	 * @return an array of java.net.URL objects representing the
	 * root locations for the class loader to check for classes
	 */	
	public static URL[] getURLs() {
		return urls;
	}

	/**
	 * Loads the given class by name and returns a reference, or null
	 * when classname is null.
	 * <P>
	 * Falls back to reinitializing the class loader and finally to
	 * Class.forName when the class cannot be found.
	 * @return java.lang.Class reference to class loaded
	 */
	public static Class loadClass(String classname) throws ClassNotFoundException {
		Class c = null;
		
		if(classname == null) {
			return null;
		}

		try {
			// Before init runs classLoader is null, and this throws, which leads to the rebuild
			// below.
			c = classLoader.loadClass(classname);
		}
		catch(Throwable t1) {
			try {
				init(classesdir, jarsdir, parent);
				c = classLoader.loadClass(classname);				
			}
			catch(Throwable t2) {
				try {
					c = Class.forName(classname);
				}
				catch(Throwable t3) {
					throw new ClassNotFoundException(t3.getMessage(), t3);
				}
			}
		}

		return c;
	}
	
	
	/**
	 * The arguments are stored before URLs are built, so a failed init still changes what reload
	 * uses.
	 */
	public static void init(String classesdir, String jarsdir, ClassLoader parent) throws IOException, MalformedURLException {
		ClassLoaderManager.classesdir = classesdir;
		ClassLoaderManager.jarsdir = jarsdir;
		ClassLoaderManager.parent = parent;
		
		Vector urllist = new Vector();
		
		if(classesdir != null) {
			File classdirfile = new File(classesdir);
			// The trailing slash makes the class loader treat the URL as a directory rather than a
			// jar.
			String classesdirPath = classdirfile.getCanonicalFile().toURI().toString();
			URL classesdirURL = new URL(classesdirPath.endsWith("/") ? classesdirPath : classesdirPath + "/");
			urllist.add(classesdirURL);
		}
		
		if(jarsdir != null) {
			File jarsdirfile = new File(jarsdir);
			// Every file in the folder is added, whatever its type; a missing folder makes the
			// list null and the loop throws.
			File[] jars = jarsdirfile.listFiles();
			for(int i = 0; i < jars.length; i++) {
				URL jarURL = jars[i].getCanonicalFile().toURI().toURL();
				urllist.add(jarURL);
			}
		}
		
		URL[] urls = new URL[urllist.size()];
		for(int i = 0; i < urls.length; i++) {
			urls[i] = (URL)urllist.elementAt(i);
		}
		setURLs(urls);

		// A new loader is created each time; classes from the old loader remain distinct from
		// those loaded by the new one.
		classLoader = new URLClassLoader(urls, parent);
	}	
}
