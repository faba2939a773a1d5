/*
 * Walks one or more source trees and rewrites translation calls in each .java file through
 * FileProcessor, collecting the mismatch messages it reports. main builds one StringProperties and
 * one exclusion table, then runs a separate FileManipulator for each root. Every root therefore
 * adds ids to the same table, which is saved only after all roots are done, and the collected
 * messages go to error.out.
 */
package com.ca.portal.base.i18n;

import com.ca.portal.util.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class FileManipulator {
	/**
	 * Only the keys are used, as path fragments; a file whose path contains any of them is
	 * skipped.
	 */
	private Hashtable mFileNotProcessedList = null;
	private StringBuffer mErrorMessage = new StringBuffer();
	public static final boolean DEBUG = false;

	public FileManipulator(Hashtable files_not_processed) {
		mFileNotProcessedList = files_not_processed;
	}

    /**
     * Depth first: subdirectories are handled before the .java files of path itself, and each
     * changed file is overwritten in place.
     */
    public void printAll(String path, StringProperties sp) {
		Vector dir = null;
        try {
        	dir = DirectoryLister.getDirectories(path, null); // no filter
        } catch (Exception e) {
        	Log.log(e);
        }
		Enumeration enumer = dir.elements();
        while (enumer.hasMoreElements()) {
			String newdir = (String) enumer.nextElement();
			printAll(newdir, sp);
		}
        Vector files = null;
        try {
        	files = DirectoryLister.getFiles(path, new JavaFilenameFilter());
        } catch (Exception e) {
        	Log.log(e);
        }
        enumer = files.elements();
		String filename = null;
        while (enumer.hasMoreElements()) {
        	filename = (String) enumer.nextElement();
			if (allowForProcessing(filename)) {
				FileProcessor fp = new FileProcessor(filename, sp);
				mErrorMessage.append(fp.getErrorMessage());
				fp.saveTo(filename);
			} else {
			    System.err.println(filename+" is not for processing.");
			}
        }
    }

    public String getErrorMessage() {
    	return mErrorMessage.toString();
    }

	private boolean allowForProcessing(String path) {
		String name = null;
		Enumeration enumer = mFileNotProcessedList.keys();
		while (enumer.hasMoreElements()) {
			name = (String) enumer.nextElement();
			// This is a plain substring test, so the fragment util excludes every path that
			// contains util anywhere.
			if (path.indexOf(name) != -1) {
			    return false;
			}
		}
		return true;
	}

    public static void main(String[] argv) {
        if (argv.length != 4) {
            System.out.println("Usage java FileManipulator <oldPropertyFile> "+
                    "<root> <files_not_processed> <newPropertyFile>");
            return;
        }
        String oldPropertyFile = argv[0];
        String source = argv[1];
        String files_not_processed = argv[2];
        String destination = argv[3];
		StringProperties sp = new StringProperties(oldPropertyFile);
		System.out.println(files_not_processed);

		String content = FileIO.open(files_not_processed);
		// StringTokenizer treats each separator character as a delimiter, so with \r\n both
		// characters split and empty lines are dropped.
		StringTokenizer st = new StringTokenizer(content, System.getProperty("line.separator"));
        Hashtable ht = new Hashtable();
        String sepatator = System.getProperty("file.separator");
        char sep = sepatator.charAt(0);
        System.out.println("file.separator=|"+sep+"|");
		while (st.hasMoreTokens()) {
			String oneFilename = st.nextToken();
			// Entries are written with '/' and converted to the platform separator so they match
			// the absolute paths from DirectoryLister.
			String newName = oneFilename.replace('/', sep);
			ht.put(newName, "");
			System.out.println("package to be excluded=|"+newName+"|");
		}
		String list = "";

		// Several roots may be given, joined by the platform path separator.
		StringTokenizer strTok = new StringTokenizer(source, File.pathSeparator);
        StringBuffer errorMessage = new StringBuffer();
		while (strTok.hasMoreTokens()) {
			String path = strTok.nextToken();
	        FileManipulator fm = new FileManipulator(ht);
	        fm.printAll(path, sp);
	        errorMessage.append(fm.getErrorMessage());
		}
		sp.saveProperties(destination);
		FileIO.save("error.out", errorMessage.toString());
    }
}
