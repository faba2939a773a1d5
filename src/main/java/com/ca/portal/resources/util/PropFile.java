package com.ca.portal.resources.util;

import com.ca.portal.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Manages a property file.
 * PropFile contains the methods needed to load, read from, store, and then
 * later write back to a property file. It also contains a few methods that
 * access the java.util.Properties object loaded by the class directly.
 */
public class PropFile {

	private String filename = null;
	private File file = null;
	private Properties props = new Properties();
	private boolean loaded = false;

	/**
	 * Constructor which creates a PropFile object.
	 * This constructor preserves the filename, creates a File object
	 * for later use in the file reading/writing methods and creates the
	 * file if it does not exist yet.
	 *
	 * @param filename A string containing the filename of the property file to manage.
	 */
	public PropFile(String filename) {
		// Creation failures are ignored, and exists() reports the outcome. loaded starts false, so
		// the first access reads the file.
		this.filename = filename;
		file = new File(filename);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception ignore) {
			}
		}
		loaded = false;
	}

	/**
	 * Queries whether the file exists
	 *
	 * @return	True if the current file associated with the object exists, otherwise false.
	 */
	public boolean exists() {
		return file.exists();
	}

	/**
	 * Returns the File object associated with the PropFile object.
	 *
	 * @return 	A File object for the property file associated with the PropFile object.
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Returns a reference to the Properties object containing the property keys/values found in the property file.
	 *
	 * @return	A Properties object for the property file associated with the PropFile object.
	 */
	public Properties getProperties() {
		// A load error is logged and the current list is returned, which may be empty.
		try {
			load();
		} catch (Exception e) {
			Log.log(e);
		}
		return props;
	}

	/**
	 * Deletes the property file from the file system.
	 *
	 * @return	True if the property file was successfully deleted, otherwise false. If the
	 * 			file does not exist, true is returned.
	 */
	public boolean delete() {
		if (exists()) {
			// Attempt to delete and return result
			return file.delete();
		}
		// Return true if it does not exist
		return true;
	}

	/**
	 * Returns the property value for the specified key.
	 * The property file is loaded if this is the first access to the file.
	 *
	 * @param key						String containing the property key to find.
	 * @return							String containing the property value that corresponds to the
	 * 									specified key. Null is returned if the property key does not exist.
	 * @exception						If an exception occurs it is caught and the function returns null.
	 */
	public String get(String key) {
		// Any failure, including a load error, returns null instead of throwing.
		try {
			load();
			return (String) props.get(key);
		} catch (Exception ignore) {}
		return null;
	}

	/**
	 * Removes the specified property key/value from the property list.
	 * The property file is loaded if this is the first access to the file.
	 *
	 * @param key						String containing the property key to remove.
	 * @return	true if the property key was removed.
	 */
	public boolean remove(String key) {
		try {
			load();
			if (props.remove(key) != null) {
				return true;
			}
			return false;
		} catch (Exception e) {
			Log.log(e);
			return false;
		}
	}

	/**
	 * Sets the property value for the specified key.
	 * The property file is loaded if this is the first access to the file.
	 *
	 * @param key						String containing the property key to set.
	 * @param value						String containing the property value associated with the property key to set.
	 * @param insertOnFail				True causes the key/value to be appeneded if the property key does not exist.
	 * @exception						If IOException occurs it is caught and ignored.
	 */
	public void set(String key, String value, boolean insertOnFail) {
		// A failed load is ignored, so the key check runs against what is already in memory.
		// Changes stay in memory until save().
		try {
			load();
		} catch (IOException ignore) {}

		// If not inserting on fail then abort if it does not exist
		if (!props.containsKey(key) && !insertOnFail) {
			return;
		}

		// Add the key/value to the list. Must handle null values
		// since table.put does not allow them.
		props.put(key, value == null ? "" : value);
	}

	/**
	 * Loads the properties from the property file only if a previous load has not occurred.
	 * If a Properties list is already loaded no loading ocurs.
	 *
	 * @exception	FileNotFoundException
	 * @exception	IOException
	 */
	public void load() throws FileNotFoundException, IOException {
		// Only the first call reads the file; later changes on disk need forceLoad().
		if (!loaded) {
			forceLoad();
		}
	}

	/**
	 * Oveerides the current Properties list and reloads the entire property file.
	 *
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void forceLoad() throws FileNotFoundException, IOException {
		FileInputStream in = null;

		try {
			in = new FileInputStream(file);
			// Properties.load merges into the existing list, so keys already in memory are kept.
			// decode() runs after every load, so callers see clear text.
			props.load(in);
			decode();
		} finally {
			if (in != null) {
				in.close();
			}
		}
		// loaded is set only after a successful read, so a failed load is tried again on the next
		// access.
		loaded = true;
	}

	/**
	 * Saves the current property list into the specified property file.
	 * This method will create a new property file if it does not currently exist and
	 * will overwrite the current property file if it already does exist.
	 *
	 * @exception 	FileNotFoundException
	 * @exception 	IOException
	 */
	public void save() throws FileNotFoundException, IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Flagged values are Base64 encoded only for the write and decoded right after it, so
			// the list in memory stays clear text.
			encode();
			props.store(out, "");
			decode();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * For each key "X.encoded" with value "1", the value of X (the name before the last '.') is
	 * replaced by its Base64 form. For example, "db.password.encoded=1" encodes the value of
	 * "db.password".
	 */
	private void encode() {
		Enumeration enumeration = props.propertyNames();

		while (enumeration.hasMoreElements()) {
			String prop = (String) enumeration.nextElement();
			if (prop.toLowerCase().endsWith(".encoded")) {
				if (props.get(prop).equals("1")) {
					String encodedProp =
						prop.substring(0, prop.lastIndexOf('.'));

					String clearText = (String) props.get(encodedProp);
					String encodedText = Misc.encode(clearText);

					// When X has no entry, nothing is added.
					if (encodedProp != null && encodedText != null) {
						props.put(encodedProp, encodedText);
					}
				}
			}
		}
	}

	/**
	 * Reverses encode(); it runs after every load and after every save.
	 */
	private void decode() {
		Enumeration enumeration = props.propertyNames();

		while (enumeration.hasMoreElements()) {
			String prop = (String) enumeration.nextElement();
			if (prop.toLowerCase().endsWith(".encoded")) {
				if (props.get(prop).equals("1")) {
					String encodedProp =
						prop.substring(0, prop.lastIndexOf('.'));

					String encodedText = (String) props.get(encodedProp);
					String clearText = Misc.decode(encodedText);

					if (encodedProp != null && encodedText != null) {
						props.put(encodedProp, clearText);
					}
				}
			}
		}
	}

	/**
	 * Merges the specified property file with the existing property list
	 * Properties from the specified file overwrite existing entries in case the keys are the same.
	 *
	 * @param filename
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void append(String filename)
		throws FileNotFoundException, IOException {

		// This local file shadows the field. Loading first lets entries from filename override
		// duplicate keys, and the merge is not written back.
		File file = new File(filename);
		FileInputStream in = null;
		try {
			load();
			// In
			in = new FileInputStream(file);
			// Read and load the properties
			props.load(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Returns the name of the file as a String
	 *
	 * @return	String containing the full path of the property file. If file is null
	 * 			the return value will be a empty string.
	 */
	public String getFileLocation() {
		String fileLoc = "";
		if(file != null) {
			fileLoc = file.getAbsolutePath();
		}
		return fileLoc;
	}

	/**
	 * Loads the property list and walks through its keys without output.
	 */
	public void print() {
		// Only walks the keys; nothing is written out.
		try {
			load();
			Enumeration enumeration = props.propertyNames();
			for (;enumeration.hasMoreElements();) {
				String key = (String) enumeration.nextElement();
			}
		} catch (IOException ignore) {}
	}

	/**
	 * Returns the last time the file was modified.  This method is just a
	 * wrapper around the File.lastModified() method.
	 * @return long containing the time in milliseconds or -1 on failure.
	 */
	public long getLastModified() {
		long lastMod = -1;

		if(file != null) {
			// File.lastModified gives 0 for a missing file. -1 comes back only when file is null.
			lastMod = file.lastModified();
		}
		return lastMod;
	}
}
