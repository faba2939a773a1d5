/*
 * Accepts names ending in the case-sensitive .java suffix; the directory is ignored.
 */
package com.ca.portal.base.i18n;

import java.io.File;
import java.io.FilenameFilter;

public class JavaFilenameFilter implements FilenameFilter {
	public boolean accept(File dir, String name) {
		return name.endsWith(".java");
	}
}
