package com.ca.portal.base.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;

/**
 *This class deals with reading in SQL from static text files.  This puts
 *the *.sql files or text files in a more readable form than java files
 */
public class SqlFileReader {

	/**
	 * "portal.dir" is joined as is, so it must end with a separator.
	 */
	public static final File DROP_ALL_TABLES_SQL = new File(System.getProperty("portal.dir") +"properties"+File.separator + "drop_all_tables.sql");

	public static final File CREATE_INDEXES_SQL = new File(System.getProperty("portal.dir") +"properties"+File.separator + "create_indexes.sql");

	public static final File INGRES_BTREES_SQL = new File(System.getProperty("portal.dir") +"properties"+File.separator + "ingres_btrees.sql");
	

	/**
	 * Constructor should not be used.  This method is private with a static
	 * method for reading SQL from a File.
	 */
	private SqlFileReader() {
		//hide constructor
	}

	/**
	 * This method retrieves a statement array of SQL from a file.  The file
	 * must contain an SQL statement on each line.  Ignores any line commented
	 * by a '#' at the beginning of the line.
	 * @param file the file to read the SQL statements in from
	 * @return a String array of SQL statements from the File.
	 */

	public static String[] getStatements(File file) {
		//buffered read it
		String[] statements = null;
		// Each line is taken as one whole statement. Only lines with '#' in the first column are
		// skipped, while indented comments and blank lines are kept.
		Reader r = null;

		try {
			r = new FileReader(file);
		} catch (FileNotFoundException e) {
			com.ca.portal.util.Log.log(e);
			// A missing file gives an empty array. This method never returns null.
			return new String[0];
		}
		BufferedReader reader = new BufferedReader(r);
		java.util.List list = new java.util.ArrayList();
		String line = null;
		try {
			while( (line = reader.readLine()) != null) {
				if (!line.startsWith("#")) {
					list.add(line);
				}
			}
		} catch (java.io.IOException e) {
			// On a read error, the lines read so far are still returned.
			com.ca.portal.util.Log.log(e);
		}
		try {
			reader.close();
		} catch (java.io.IOException e) {
			com.ca.portal.util.Log.log(e);
		}
		if (list.size() > 0) {
			statements = new String[list.size()];
			list.toArray(statements);
		}

		if (statements != null) {
			return statements;
		}

		return new String[0];
	}

}
