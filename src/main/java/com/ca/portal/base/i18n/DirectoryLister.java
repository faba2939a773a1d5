/*
 * Lists the immediate subdirectories or regular files of one directory as absolute path strings.
 * Each name is first passed through a FilenameFilter. Both listing methods take the same steps:
 * they check that the path exists, list the names, rebuild each full path and keep only entries of
 * the wanted kind. main runs both on one argument, with the files limited to .java.
 */
package com.ca.portal.base.i18n;

import com.ca.portal.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Vector;

public class DirectoryLister {

	public static Vector getDirectories(String path, 
                                            FilenameFilter dirFilter) 
		throws FileNotFoundException {

		Vector directories = new Vector();
        File file = new File(path);
        if (file == null || !file.exists()) {
        	throw new FileNotFoundException("File not found: "+path);
        }
        try {
        	// A null filter accepts every name. list returns null when the path is not a
        	// directory, and the length check turns that into an empty result.
        	String[] filenames = file.list(dirFilter);
	        int length = (filenames == null) ? 0 : filenames.length;
	        for (int i = 0; i < length; i++) {
	        	File f = new File(path+"/"+filenames[i]);
	        	// The filter only sees bare names, so the directory check is done here on the
	        	// rebuilt path.
	        	if (f.exists() && f.isDirectory()) {
	        		directories.addElement(f.getAbsolutePath());
	        	}
	        }  
        } catch (Exception e) {
        	// Any failure is logged, and whatever was collected so far is returned.
        	Log.log(e);
        }
        return directories;
    }

   public static Vector getFiles(String path,
                                 FilenameFilter fileFilter)
		throws FileNotFoundException {

        Vector files = new Vector();
        File file = new File(path);
        if (file == null || !file.exists()) {
        	throw new FileNotFoundException("File not found: "+path);
        }
        try {
        	String[] filenames = file.list(fileFilter);
	        int length = (filenames == null) ? 0 : filenames.length;
	        for (int i = 0; i < length; i++) {
	        	File f = new File(path+"/"+filenames[i]);
	        	// Only regular files are kept, so subdirectories whose names pass the filter are
	        	// dropped.
	        	if (f.exists() && f.isFile()) {
	        		files.addElement(f.getAbsolutePath());
	        	}
	        }
        } catch (Exception e) {
        	Log.log(e);
        }
        return files;
    }

    public static void main(String[] argv)  {
        if ( argv.length != 1) {
            System.out.println("Usage java DirectoryLister <directory>");
        }
        String path = argv[0];
        Vector dir = null;
        try {
        	dir = DirectoryLister.getDirectories(path, null); // no filter
        } catch (Exception e) {
        	// ignore
        }
        Enumeration enumer = dir.elements();
        for (int i = 0; enumer.hasMoreElements(); ) {
            // i is pre-incremented, so numbering starts at dir[1].
            System.out.println("dir["+(++i)+"]=|"+enumer.nextElement()+"|");
        }
        Vector files = null;
        try {
            files = DirectoryLister.getFiles(path, new JavaFilenameFilter());
        } catch (Exception e) {
        	// ignore
        }
        enumer = files.elements();
        for (int i = 0; enumer.hasMoreElements(); ) {
        	System.out.println("file["+(++i)+"]=|"+enumer.nextElement()+"|");
        }
    }
}
