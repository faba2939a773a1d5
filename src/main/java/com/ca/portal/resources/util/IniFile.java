/*
 * Holds an ini file in memory so single keys can be read, changed or removed, and the whole file
 * written back with comments and blank lines kept in place. lineList keeps every line in file
 * order for saving. sectionMap gives each section line, whose value is a map from key to its pair
 * line. Both hold the same IniLine objects, so edits made through the maps reach the saved output.
 * get, set and remove read the file on first use when it exists. Removal only marks lines NOP,
 * which save then skips.
 */
package com.ca.portal.resources.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class IniFile {
	private String filename;
	private HashMap sectionMap;
	private LinkedList lineList;
	private File file;
	private boolean loaded = false;

	public IniFile(String filename) {
		file = new File(filename);
		loaded = false;
		clear();
	}

	public boolean exists() {
		return file.exists();
	}

	public boolean delete() {
		if (exists()) {
			return file.delete();
		} else {
			return true;
		}
	}

	public void clear() {
		sectionMap = new HashMap();
		lineList = new LinkedList();
	}

	/**
	 * A missing section or key, or a failed load, ends in a caught exception and returns null.
	 */
	public String get(String section, String key) {
		try {
			if (exists() && !loaded) {
				load();
			}
			IniLine iniLine = (IniLine) sectionMap.get(section);
			return (String) ((IniLine) ((HashMap) iniLine.getValue()).get(key)).getValue();
		} catch (Exception e) {
			return null;
		}
	}

	public void remove(String section, String key) {
		try {
			if (exists() && !loaded) {
				load();
			}
			// Marks the pair NOP instead of deleting it, so it stays in both collections; a later
			// set of the same key revives it.
			Collection c = ((HashMap)
					((IniLine) sectionMap.get(section)).getValue()
			).keySet();
			Iterator i = c.iterator();
			while (i.hasNext()) {
				String val = (String) i.next();
				if (key.equals(val)) {
					((IniLine) ((HashMap)
							((IniLine) sectionMap.get(section)).getValue()
					).get(val)).setType(IniLine.NOP);
					return;
				}
			}
		} catch (Exception e) {
		}
	}

	public void remove(String section) {
		try {
			if (exists() && !loaded) {
				load();
			}
			IniLine iniLine = (IniLine) sectionMap.get(section);
			Iterator i = (((HashMap) iniLine.getValue()).keySet().iterator());

			while (i.hasNext()) {
				((IniLine) ((HashMap)
						((IniLine) sectionMap.get(section)).getValue()
				).get((String) i.next())).setType(IniLine.NOP);
			}

			iniLine.setType(IniLine.NOP);
		} catch (Exception e) {
		}
	}

	public void set(String section, String key, String value, boolean insertOnFail) {
		IniLine iniLine = null;
		try {
			if (exists() && !loaded) {
				load();
			}
		} catch (IOException ioe) {
			// Discards whatever a partial load added before rethrowing unchecked; loaded stays
			// false, so the next call retries the read.
			clear();
			throw new RuntimeException(ioe);
		}

		iniLine = (IniLine) sectionMap.get(section);

		if (iniLine == null) {
			if (!insertOnFail) {
				return;
			}
			iniLine = new IniLine("[" + section + "]");
			sectionMap.put(section, iniLine);
			lineList.add(iniLine);
		} else {
			// A section removed earlier is still in sectionMap as NOP; setting a key in it
			// restores it to SECTION so it is written again.
			iniLine.setType(IniLine.SECTION);
		}

		HashMap valueMap = (HashMap) iniLine.getValue();

		iniLine = (IniLine) valueMap.get(key);

		if (iniLine == null) {
			if (!insertOnFail) {
				return;
			}
			iniLine = new IniLine(key + "=" + value);
			valueMap.put(key, iniLine);
			// Insert the new pair after the last value pair of its section
			int index = lineList.indexOf((IniLine) sectionMap.get(section));
			IniLine nextLine = null;
			try {
				while ((nextLine = (IniLine) lineList.get(++index)) != null) {
					if (nextLine.getType() != IniLine.VALUEPAIR) {
						break;
					}
				}
			} catch (IndexOutOfBoundsException e) {
				index = -1;
			}

			if (index == -1) {
				lineList.add(iniLine);
			} else {
				lineList.add(index, iniLine);
			}
		} else {
			iniLine.setType(IniLine.VALUEPAIR);
			iniLine.setValue(value);
		}
	}

	/**
	 * Appends to the existing lists without clearing them, so a second load duplicates lines.
	 * Value pairs before the first section are kept as lines but belong to no section.
	 */
	public void load() throws FileNotFoundException, IOException {
		BufferedReader in = new BufferedReader(new FileReader(file));
		String section = null;
		String line = null;

		try {
			while ((line = in.readLine()) != null) {
				IniLine iniLine = new IniLine(line);
				lineList.add(iniLine);

				if (iniLine.getType() == IniLine.SECTION) {
					section = iniLine.getName();
					sectionMap.put(section, iniLine);
				} else if (iniLine.getType() == IniLine.VALUEPAIR && section != null) {
					IniLine sectionLine = (IniLine) sectionMap.get(section);
					HashMap values = (HashMap) sectionLine.getValue();
					values.put(iniLine.getName(), iniLine);
				}
			}
		} finally {
			in.close();
		}

		loaded = true;
	}

	public void save() throws FileNotFoundException, IOException {

		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
		try {
			while (lineList.size() > 0) {
				// Lines are removed from lineList as they are written, so after saving the list is
				// empty while sectionMap still holds them.
				IniLine line = (IniLine) lineList.removeFirst();
				if (line.getType() != IniLine.NOP) {
					out.println(line.print());
				}
			}
		} finally {
			out.close();
		}
	}
}
