/*
 * Holds a two-way table between string ids and display strings, loaded from and saved to a
 * key=value file. Numeric ids are generated: the constructor records the highest numeric id read,
 * and addNewString(String) hands out the next one, reusing the id of a string already present.
 * Symbolic keys can be added separately, but never numeric ones, so generated ids stay in step
 * with the counter.
 */
package com.ca.portal.base.i18n;

import com.ca.portal.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class StringProperties {
	private HashMap idToStringMap = null;
	/**
	 * Reverse lookup; when two ids share a value, the later line read or the later addition wins.
	 */
	private HashMap stringToIdMap = null;
	/**
	 * Highest numeric id seen; non-numeric ids leave it unchanged.
	 */
	private int maxCounter = 0;

	public StringProperties(String oldStringPropertiesFile) {
		idToStringMap = new HashMap();
		stringToIdMap = new HashMap();
		if (oldStringPropertiesFile == null ||
            oldStringPropertiesFile.trim().length() == 0) {
			return;
		}
		File file = new File(oldStringPropertiesFile);
		if (!file.exists()) {
			return;
		}
		String id = null;
		String value = null;
        try { 
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));
			String oneLine = null;
			int index = -1;
			while ((oneLine = br.readLine()) != null) {
				// The split is at the first '=', so a value may itself contain '='; for a=b=c the
				// id is a and the value is b=c.
				index = oneLine.indexOf("=");
				if (index == -1) {
					// not a key=value line
					continue;
				}
				id = oneLine.substring(0, index);
				value = oneLine.substring(index + 1);
				idToStringMap.put(id, value);
				stringToIdMap.put(value, id);
				try {
					int tmpCounter = Integer.parseInt(id);
					if (tmpCounter > maxCounter) {
						maxCounter = tmpCounter;
					}
				} catch (NumberFormatException nfe) {
					// ignore
				}
			}
		} catch (Exception e) {
			Log.log(e);
		}
	}

	public int getMaxCounter() {
		return maxCounter;
	}

	public String getStringFromId(String id) {
		Object result = idToStringMap.get(id);
		return result == null ? null : (String) result;
	}

	public String getIdFromString(String string) {
		Object result = stringToIdMap.get(string);
		return result == null ? null : (String) result;
	}

	public Set getKeys ()
	
	{
	   if (idToStringMap == null)
		  return null;
	   
	   return idToStringMap.keySet ();
	}

	public String addNewString(String newSymbolicKey,
            String newDisplayValue,
		    boolean overWrite) throws Exception
	{
	   // If key is numeric, then fail (don't allow user to override NLS keys which
	   // are 1...n)
	   try {
		  // The exception thrown here is not a NumberFormatException, so it leaves the method;
		  // only a non-numeric key reaches the code below.
		  Long.parseLong (newSymbolicKey);
		  // Numeric - not a user defined key
		  throw new Exception ("User defined numeric keys are not supported. " +
							   "Use addNewString(String) to increment numeric keys.");
	   }
	   catch (NumberFormatException nfe) {
		  // User symbolic key continue
	   }

	   if (idToStringMap.containsKey (newSymbolicKey) && ! overWrite)
		  throw new Exception ("Key:"+newSymbolicKey+" is already defined");

	   idToStringMap.put (newSymbolicKey, newDisplayValue);
	   stringToIdMap.put (newDisplayValue, newSymbolicKey);
	   
	   return (newSymbolicKey);
	}

	public String addNewString(String newString) {
		// An existing string keeps its id and the counter does not move, so repeated calls with
		// the same text give one entry.
		if (stringToIdMap.containsKey(newString)) {
			return (String) stringToIdMap.get(newString);
		}
		maxCounter++;
		String id = ""+maxCounter;
		idToStringMap.put(id, newString);
		stringToIdMap.put(newString, id);
		return id;
	}

	public void saveProperties(String filename) {
		String newLineSep = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		// Entries are written in HashMap order, not by id, and in the platform charset through
		// FileIO.save.
		Set keys = idToStringMap.keySet();
		Iterator keyIterator = keys.iterator();
		while (keyIterator.hasNext()) {
			String key = (String) keyIterator.next();
			String value = (String) idToStringMap.get(key);
			sb.append(key+"="+value+newLineSep);
		}
		FileIO.save(filename, sb.toString());
	}

	public static void main(String[] argv) {
		if (argv.length != 1) {
			System.out
					.println("Usage java StringProperties oldPropertyFile");
		}
		StringProperties sp = new StringProperties(argv[0]);
		System.err.println("max=" + sp.getMaxCounter());
		sp.addNewString("jimmy");
		sp.addNewString("yang");
		// Writes the loaded and the new strings to the second file if given, else back to the first.
		sp.saveProperties(argv[argv.length - 1]);
	}
}
