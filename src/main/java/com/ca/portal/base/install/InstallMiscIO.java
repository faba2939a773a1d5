package com.ca.portal.base.install;

import com.ca.portal.util.UnicodeTranslator;
import java.awt.Panel;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Miscellaneous file, serialization, zip and text replacement utilities
 * used by the installer.
 */
public class InstallMiscIO {

    /**
     * Delete a whole directory. If dir is a directory, delete all files and subdirectories in it, then delete the directory itself.
     * 
     * @param  dir                  File or directory to delete.
     */
    public static void deleteDirectory(File dir) throws IOException
    {
        // Missing paths are ignored. If dir is a plain file, list() returns null and the loop
        // below is skipped.
        if ( !dir.exists() ) return;

        String [] entries = dir.list();
        for ( int i = 0; entries != null && i < entries.length; i++ ) {
            File f = new File(dir, entries[i]);
            if ( f.isDirectory() ) {
                // Children must be removed first, because delete() fails on a non-empty directory.
                deleteDirectory(f);
            } else {
                f.delete();
            }
        }
        // The return value is not checked, so a partial delete goes unreported.
        dir.delete();
    } // deleteDirectory()

	/**
	 * loadObject.
	 *
	 * @param  dir        Directory Portal content is contained in
	 * @param  fileName   Name of content file to be loaded
	 * @return Object     Deserialized Object in file loaded from disk
	 * Caution to callers: ONLY load a file if you believe it contains content
	 * ONLY CALL IN THE CONTEXT OF RESTORING PREVIOUS CONTENT
	 */
	public static Object loadObject(File dir, String fileName) throws IOException {
		ObjectInputStream is = null;
		Object o;
		try {
			is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(new File(dir, fileName))));
			o = is.readObject();
			} catch (Exception e) {
				// All failures, including ClassNotFoundException, become IOException carrying only
				// the message.
				throw new IOException(e.getMessage());
			} finally {
				if ( is != null ) is.close();
			}
				// Reached only when readObject succeeded, since every exception rethrows.
				return o;
	} // loadObject()


	/**
	 * saveObject.
	 *
	 * @param  f          File  to save to disk
	 * @param  o          The object to serialize and save to disk
	 */
	public static void saveObject(File f, Object o) throws IOException {
		ObjectOutputStream os = null;
		try {
				os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
				os.writeObject(o);
			} catch (Exception e) {
				// Any serialization failure, including a NotSerializableException, is rethrown as
				// IOException with only the message.
				throw new IOException(e.getMessage());
			} finally {
				if ( os != null ) os.close();
			}
	} // saveObject()


	/**
	 * Load entire text file into memory as a String.
	 *
	 * @param inFile        File to load from disk.
	 * @return              String containing entire file.
	 */
	public static String loadFileAsString(File inFile) throws IOException
	{
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();
        try {
            // Reads with the platform default charset.
            br = new BufferedReader(new FileReader(inFile));
            sb = new StringBuffer();
            String s;
            while ((s = br.readLine()) != null) {
                // Each line, including the last, ends with the platform line separator, so a file
                // without a final newline gains one.
                sb.append(s).append(System.getProperty("line.separator"));
            }
        } finally {
            if ( br != null ) {try { br.close(); } catch (Exception ignore) {} }
        }
        return sb.toString();
	}


	/**
	 * Load entire text file into memory as a String with specific encoding.
	 *
	 * @param inFile         File to load from disk.
	 * @param encoding       Encoding to read the file with.
	 * @return               String containing entire file.
	 */
	public static String loadFileAsString(File inFile, String encoding) throws IOException, UnsupportedEncodingException
	{
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(inFile), encoding));
            sb = new StringBuffer();
            String s;
            while ((s = br.readLine()) != null) {
                // Always "\n", unlike the default-charset overload, which uses the platform
                // separator.
                sb.append(s).append("\n");
            }
        } finally {
            if ( br != null ) {try { br.close(); } catch (Exception ignore) {} }
        }
        return sb.toString();
	}


	/**
	 * Save a String to file.
	 *
	 * @param str           String to save.
	 * @param outFile       File to save to.
	 */
	public static void saveStringAsFile(String str, File outFile) throws IOException
	{
        BufferedWriter bw = null;
        try {
            // Writes with the platform default charset and truncates any existing file.
            bw = new BufferedWriter(new FileWriter(outFile));
            bw.write(str);
        } finally {
            if ( bw != null ) {try { bw.close(); } catch (Exception ignore) {} }
        }
	}


    /**
     * Save a String to file with specific encoding.
     *
     * @param str           String to save.
     * @param outFile       File to save to.
     * @param encoding      Encoding to create output file with.
     */
    public static void saveStringAsFile(String str, File outFile, String encoding) throws IOException, UnsupportedEncodingException
    {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), encoding));
            bw.write(str);
        } finally {
            if ( bw != null ) {try { bw.close(); } catch (Exception ignore) {} }
        }
    } // saveStringAsFile()


    /**
	 * Extracts a single zip entry into a file.
	 * @param f  file to write the entry's contents to
	 * @param z  ZipFile to read from
	 * @param ze ZipEntry to extract
	 */
	public static void unZip(File f, ZipFile z, ZipEntry ze) throws IOException
	{
        InputStream istr = z.getInputStream(ze);
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        try {
            bis = new BufferedInputStream(istr);
            // open the output file
            fos = new FileOutputStream(f);
            // Copies exactly the recorded size. An entry with unknown size (-1) produces an empty
            // file.
            int sz = (int) ze.getSize();
            byte[] buf = new byte[1024];
            int ln = 0;
            // Each read is capped at the remaining byte count, so no more than the entry's size is
            // written.
            while ( sz > 0 && (ln = bis.read(buf, 0, Math.min(1024, sz)) ) != -1 ) {
                fos.write(buf, 0, ln);
                sz -= ln;
            }
        } finally {
            // close the input stream
            if ( bis != null ) {try { bis.close(); } catch (Exception e) {e.printStackTrace();} }
            // close the output stream
            if ( fos != null ) fos.close();
        }
  	} // unZip()


	/**
	 * Function for putting the next ZipEntry onto the passed-in ZipOutputStream.
	 * Based on the branch in the passed-in File, strip everything up to the start dir.
	 *      E.g., given /opt/portal/upgrade/this/directory/here, with starting
	 *      dir of /opt/portal/upgrade, chop off the fragment and insert a ZipEntry
	 *      for this/directory/here. Also, if the last File in the path is a directory,
	 *      append a '/' so the resulting Zip archive will contain it as such.
	 * @param zos where to send output
	 */
	private static void putNextEntry(ZipOutputStream zos, File file, String startingDir) throws IOException
	{
        // Assumes file's path starts with startingDir. For example, "/opt/portal/upgrade/a/b" with
        // "/opt/portal/upgrade" gives "/a/b", then "a/b".
        String pathname = file.getPath().substring(startingDir.length());
        while ( pathname.indexOf(File.separatorChar) == 0 ) { // strip leading separators
            pathname = pathname.substring(1);
        }
        if ( File.separatorChar != '/' ) { // ZIP files require '/' as file separators
            String sep = String.valueOf(File.separatorChar);
            pathname = replaceAll(pathname, sep, "/");
        }
        // The trailing '/' is what makes ZipEntry.isDirectory() true on restore.
        if ( file.isDirectory() ) {       // terminate directory names with /
            pathname = pathname + "/";
        }
        ZipEntry entry = new ZipEntry(pathname);
        zos.putNextEntry(entry);    // add ZipEntry
	}


	/**
	 * Zips up a file or directory, recursively, into a specified ZipOutputStream
	 */
	public static void zipUp(ZipOutputStream zos, File dir, String startingDir) throws IOException
	{
        // Every path gets an entry, directories included, before their contents.
        putNextEntry(zos, dir, startingDir);
        if ( dir.isDirectory() ) {
            String [] entries = dir.list();
            for ( int i = 0; i < entries.length; i++ ) {
                zipUp(zos, new File(dir, entries[i]), startingDir);
            }
        } else {
            byte buffer[] = new byte[4096];
            int read;
            // The stream is not closed if a read or write throws.
            FileInputStream in = new FileInputStream(dir);
            while ( (read = in.read(buffer)) != -1 ) {
                zos.write(buffer, 0, read);
            }
            in.close();
        }
	}


	/**
	 *  Method: replaceAll
	 *  Use: Replaces every occurrence of oldSubstring in source with newSubstring.
	 */

	public static String replaceAll(String source, String oldSubstring, String newSubstring)
	{
        int oldLength, newLength, lastIndex;
        oldLength = oldSubstring.length();
        newLength = newSubstring.length();
        lastIndex = 0;

        // oldSubstring must be non-empty; otherwise indexOf keeps matching at the same place.
        while ( (lastIndex = source.indexOf(oldSubstring, lastIndex)) >= 0 ) {
            source = source.substring(0, lastIndex) + 
                     newSubstring + source.substring( lastIndex + oldLength );
            // Skips past the inserted text so a replacement containing oldSubstring is not
            // rescanned. For example, replacing "a" with "aa" in "a" gives "aa".
            lastIndex += newLength;
        }
		return source;
	}


	/**
	 *  Method: replaceAllUsingUnicode
	 *  Use: Replaces every occurrence of oldSubstring in source with the
	 *       unicode-translated form of newSubstring.
	 */

	public static String replaceAllUsingUnicode(String source, String oldSubstring, String newSubstring)
	{
        int oldLength, newLength, lastIndex;
        oldLength = oldSubstring.length();
        newLength = newSubstring.length();
        lastIndex = 0;

        while ( (lastIndex = source.indexOf(oldSubstring, lastIndex)) >= 0 ) {
            source = source.substring(0, lastIndex) + 
                     UnicodeTranslator.unicode(newSubstring) + source.substring( lastIndex + oldLength );
            // Advances by the untranslated length, not the length of the inserted text.
            lastIndex += newLength;
        }
		return source;
	}


	/**
	 * Copies a file, replacing every property key from the property panel with its value.
	 * @param source file to read
	 * @param destination file to create with replacements included
	 * @param unicode whether replacement values are unicode-translated
	 */    
	public static void replaceAndCopy(File source, File destination, boolean unicode)
	{
        try {
            String content = loadFileAsString(source);
            // Keys are replaced in enumeration order, so a key that is a substring of another key
            // can change the result.
            Enumeration e = PropertyPanel.getProperties().propertyNames();
            while ( e.hasMoreElements() ) {
                String key = (String) e.nextElement();
                String value = PropertyPanel.getProperties().getProperty(key);
				if (unicode) {
					content = replaceAllUsingUnicode(content, key, value);
				} else {
                content = replaceAll(content, key, value);
				}
            } // end while having information needing replacing
            // Output uses the platform default charset and line separator.
            saveStringAsFile(content, destination);
        } catch (Exception e) {
            // Failures are printed and swallowed, so the destination may be missing or absent.
            e.printStackTrace();
        }
	}     

    /**
     * Copies the content of sourceDir recursively and replaces the strings of the Properties Table in the copied files,
     * using unicode translation if requested
     */
    public static void traverse(String sourceDir, String destinationDir, boolean unicode) 
    {
        try {
            File source = new File(sourceDir);
            File destination = new File(destinationDir);
    
            // mkdir creates one level only, so the parent of destinationDir must exist.
            if ( !destination.exists() ) destination.mkdir();
            // list() returns null for a missing source. The resulting NullPointerException is
            // caught and printed below.
            String [] list = source.list();
    
            for ( int i=0;i < list.length;i++ ) {
                if ( (new File(source, list[i])).isFile() ) {
                    replaceAndCopy(new File(source, list[i]), new File(destination, list[i]), unicode);
                } else if ( (new File(sourceDir, list[i])).isDirectory() ) {
                    // it's a directory. Create a new Directory and traverse through IT
                    File oldDir = new File (source, list[i]);
                    File newDir = new File (destination, list[i]);
                    newDir.mkdir();
    
                    traverse(oldDir.getPath(),newDir.getPath(), unicode);
                }
            } // end for all directory contents 
        } catch (Exception e) {
            // A failure stops this directory's copy, but outer levels continue with their next
            // entries.
            e.printStackTrace();
        }
    }

	/**
	 * Function for setting properties needed information from a properties file
	 */
	public static void setPropertyInformation(File source){
		// Loads the file first. Only keys already known to the panel are updated, and extra keys
		// in the file are ignored.
		Properties tempTable = initilizeReplacementTable(source);
		try{
		Enumeration e = tempTable.keys();
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			if(PropertyPanel.getProperties().containsKey( key )){
				PropertyPanel.getProperties().put(key, tempTable.get( key ));
			}
		}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Function for loading properties from a properties file
	 */
	public static Properties initilizeReplacementTable(File source) {
		// Returns an empty table if the file cannot be read.
		Properties ReplacementTable = new Properties();
		try{
			FileInputStream fis = new FileInputStream(source);
			ReplacementTable.load(fis);
			fis.close();
		}catch (Exception e){
			e.printStackTrace();
		}
		return ReplacementTable;
	}

	/**
	 * Function to disable the panel from editing it's components.
	 * @param p panel to be disabled
	 */
	public static void disableAll(Panel p){
		// Affects direct children only. Nested containers are disabled as a whole but their own
		// children keep their state.
		int componentNumber = p.getComponentCount();
		for(int i = 0; i <= componentNumber - 1; i++){
			p.getComponent(i).setEnabled( false );
		}
	}

	/**
	 * Function to enable the panel for editing
	 * @param p panel to be enabled
	 */
	public static void enableAll(Panel p){
		int componentNumber = p.getComponentCount();
		for(int i = 0; i <= componentNumber - 1; i++){
			p.getComponent(i).setEnabled( true );
		}
	}

}
