/*
 * Static helpers for file I/O: deleting a directory tree, saving and loading objects with Java
 * serialization, reading and writing whole text files, extracting one zip entry and zipping a file
 * tree. The locale field is set once when the class loads and decides the text encoding. The
 * one-argument load and save methods use the platform default charset only when it is exactly
 * "en_US"; otherwise they pass to the overloads that take an encoding. zipUp calls putNextEntry
 * before each file's bytes, so the bytes are written under the right entry name.
 */
package com.ca.portal.resources.util.io;

import com.ca.portal.resources.util.StringUtil;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LicensedLanguageController;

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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * MiscIO
 * 
 * Miscellaneous IO - Basic IO serialization
 */
public class MiscIO {
    
    private static String locale = "en_US";

    static {
    	// Runs once per class load, so later changes to the licensed language do not reach this
    	// class. Any value other than "en_US", null included, sends text I/O down the
    	// explicit-encoding path.
    	locale = LicensedLanguageController.getLicensedServerLanguage();
    }
    
    /**
     * deleteDirectory
     * 
     * @param dir
     */
    public static void deleteDirectory(File dir) throws IOException {
        // A missing directory counts as already deleted, with no exception.
        if (!dir.exists())
            return;
        // Children are deleted depth-first, so each subdirectory is emptied before its own delete.
        // The boolean results of delete are not checked, so the method can return normally with
        // entries still on disk.
        String[] entries = dir.list();
        for (int i = 0; i < entries.length; i++) {
            File f = new File(dir, entries[i]);
            if (f.isDirectory()) {
                deleteDirectory(f);
            } else {
                f.delete();
            }
        }
        dir.delete();
    }

    /**
     * Load an object from disk
     * 
     * @param dir
     * @param fileName
     * @return Object
     */
    public static Object loadObject(File dir, String fileName)
            throws IOException {
        ObjectInputStream is = null;
        try {
            is = new ObjectInputStream(new BufferedInputStream(
                    new FileInputStream(new File(dir, fileName))));
            // Any exception, including ClassNotFoundException for a class not on the classpath, is
            // rethrown below as an IOException that keeps only the message.
            return is.readObject();
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Save an object to disk
     * 
     * Supply the file path and the serializable object.
     * 
     * @param f
     * @param o
     */
    public static void saveObject(File f, Object o) throws IOException {
        ObjectOutputStream os = null;
        try {
            os = new ObjectOutputStream(new BufferedOutputStream(
                    new FileOutputStream(f)));
            // The object graph must be Serializable; a NotSerializableException is also wrapped as
            // an IOException carrying only its message.
            os.writeObject(o);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        } finally {
            if (os != null) {
                // Closing flushes the BufferedOutputStream; without it the tail of the stream
                // could stay unwritten.
                os.close();
            }
        }
    }

    /**
     * Given a file, return the contents as a String.
     * 
     * @param inFile
     * @return the contents of the inFile
     */
    public static String loadFileAsString(File inFile) throws IOException{    	
    	
    	// For example, any licensed locale other than "en_US" reads with the encoding that
    	// EncodingManager maps from that locale.
    	if(!"en_US".equals(locale)){
    		return loadFileAsString(inFile, EncodingManager.getEncodingFromLocaleString(locale));
    	}
    	
    	BufferedReader br = null;
        StringBuffer sb = new StringBuffer();

        try {
            // FileReader decodes with the platform default charset.
            br = new BufferedReader(new FileReader(inFile));
            sb = new StringBuffer();
            String s;
            while ((s = br.readLine()) != null) {
                // readLine drops line terminators, so each line gets "\n" back. CRLF files come
                // back with LF only, a last line without a newline gains one, and an empty file
                // gives "".
                sb.append(s).append("\n");
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
        
        return sb.toString();
    }

    /**
     * Given a file and the encoding, return the contents as a String.
     * 
     * @param inFile
     * @return the contents of the inFile
     */
    public static String loadFileAsString(File inFile, String encoding) throws IOException, UnsupportedEncodingException{
    	// The encoding mapped from "ja" is swapped for JISAutoDetect, a JDK read-only charset that
    	// detects which Japanese encoding the bytes use.
    	if(encoding != null && encoding.equals(EncodingManager.getEncodingFromLocaleString("ja"))){
    		encoding = "JISAutoDetect";
    	}
    	
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();
        try {
        	// An unknown encoding name makes InputStreamReader throw UnsupportedEncodingException,
        	// which reaches the caller.
        	br = new BufferedReader(new InputStreamReader(new FileInputStream(inFile), encoding));
            sb = new StringBuffer();
            String s;
            while ((s = br.readLine()) != null) {
                sb.append(s).append("\n");
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
        
        return sb.toString();
        
    }
    
    /**
     * Given a String, saves the contents to the file.
     * 
     * @param str
     * @param outFile
     */
    public static void saveStringAsFile(String str, File outFile) throws IOException{
    	
    	if(!"en_US".equals(locale)){
    		saveStringAsFile(str, outFile, EncodingManager.getEncodingFromLocaleString(locale));
    		return;
    	}
    	
        BufferedWriter bw = null;
        try {
            // FileWriter uses the platform default charset and replaces any existing file. str is
            // written as given, with no newline added.
            bw = new BufferedWriter(new FileWriter(outFile));
            bw.write(str);
        } finally {
            if (bw != null) {
                // Close flushes the buffer, and any exception it throws is swallowed, so a failed
                // final write is not reported.
                try {
                    bw.close();
                } catch (Exception e) {
                }
            }
        }       
    }

    /**
     * Given a String, saves the contents to the file.
     * 
     * @param str
     * @param outFile
     */
    public static void saveStringAsFile(String str, File outFile, String encoding) throws IOException, UnsupportedEncodingException{    	
    	BufferedWriter bw = null;
    	try {
    		// Unlike the load overload, no JISAutoDetect substitution is done here, and the
    		// encoding is used as given.
    		bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), encoding));
    		bw.write(str);
    	} finally {
    		if (bw != null) {
    			try {
    				bw.close();
    			} catch (Exception e) {
    			}
    		}
    	}
    }

    public static void unZip(File f, ZipFile z, ZipEntry ze) throws IOException {
        InputStream istr = z.getInputStream(ze);
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        
        try {
            bis = new BufferedInputStream(istr);
            fos = new FileOutputStream(f);
            // ZipEntry.getSize is -1 when the size is unknown; then the loop never runs and f is
            // left empty.
            int sz = (int)ze.getSize();
            byte buf[] = new byte[1024];
            int ln = 0;
            while (sz > 0) {
                // Reads never ask for more than the bytes still due. For example, an entry of 2500
                // bytes is copied as 1024, 1024 and then 452, barring short reads.
                ln = bis.read(buf, 0, Math.min(1024, sz));
                // If the stream ends early, copying stops and f holds only the bytes read so far.
                if (ln == -1) {
                    break;
                }
                fos.write(buf, 0, ln);
                sz -= ln;
            }
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {Log.log(e);}
            }
            if (fos != null) {
                fos.close();
            }
        }

    }
    
    private static void putNextEntry(ZipOutputStream zos, File file, String startingDir) throws IOException {
        // This assumes the file's path starts with startingDir. For example, startingDir "/tmp/a"
        // and file "/tmp/a/b/c.txt" give "/b/c.txt", and the loop below strips it to "b/c.txt".
        String pathname = file.getPath().substring(startingDir.length());
        while (pathname.indexOf(File.separatorChar) == 0) {
            pathname = pathname.substring(1);
        }
        // Zip entry names use "/" as the separator, so Windows backslashes are converted.
        if (File.separatorChar != '/') {
            pathname = StringUtil.replaceAll(pathname, String.valueOf(File.separatorChar), "/");
            pathname = pathname.replace('\\', '/');
        }
        if (file.isDirectory()) {
            // A trailing "/" marks a zip entry as a directory. If the file is startingDir itself,
            // the name is "/".
            pathname = pathname + "/";            
        }
        ZipEntry entry = new ZipEntry(pathname);
        zos.putNextEntry(entry);
    }
    
    /**
     * zipUp - Given a file or directory, zip it up.
     * 
     * @param zos
     * @param dir
     * @param startingDir
     */
    public static void zipUp(ZipOutputStream zos, File dir, String startingDir)
            throws IOException {

        // Bytes written to a ZipOutputStream go to the current entry, so the entry must be opened
        // before the copy below. Opening the next entry closes the previous one.
        putNextEntry(zos, dir, startingDir);
        
        if (dir.isDirectory()) {
            String[] entries = dir.list();
            for (int i = 0; i < entries.length; i++) {
                zipUp(zos, new File(dir, entries[i]), startingDir);
            }
        } else {

            byte[] buffer = new byte[4096];
            int read;
            FileInputStream in = new FileInputStream(dir);
            // Copies the file in 4096-byte chunks into the entry opened above.
            while ((read = in.read(buffer)) != -1) {
                zos.write(buffer, 0, read);
            }
            in.close();
        }
    }

}
