/*
 * Reads a whole file into a String and writes a String back to a file, both in the platform
 * default charset; main copies one file to another through the two methods.
 */
package com.ca.portal.base.i18n;

import com.ca.portal.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileIO {
	public static String open(String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		// Null is returned for a missing, non-regular or unreadable file, so callers can tell this
		// apart from an empty file, which gives an empty string.
		if(!(file.isFile() && file.canRead())) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		int optimal_size = 4096;
		FileInputStream from = null;
		try{
			from = new FileInputStream(file);
			InputStreamReader reader = new InputStreamReader(from);
			char[] buffer = new char[optimal_size];
            for (;;) {
                int read = reader.read(buffer);
                if (read == -1) {
	                break;
                }
                // The stream is decoded as a whole in the platform charset, so a
                // multibyte character split across chunks is decoded correctly.
                sb.append(buffer, 0, read);
            }
		} catch(Exception e) {
			Log.log(e);
		} finally {
			if (from != null) {
				try {
					from.close();
				} catch (IOException e) {
					Log.log(e);
				}
			}
		}
		// On a read error, the text read so far is returned.
		return sb.toString();
	}

	public static void save(String newFilePath, String content) {
		if (newFilePath == null || content == null) {
			return;
		}
		File file = new File(newFilePath);
		// An existing read-only file is left as it is; a path that does not exist yet is created
		// by the output stream.
		if (file.exists() && file.isFile() && !file.canWrite()) {
			return;
		}
		// getBytes without a charset encodes in the platform default, matching how open decodes.
		byte[] source = content.getBytes();
		FileOutputStream to = null;
		try{
			to = new FileOutputStream(file);
			to.write(source);
			to.close();
		} catch(Exception e) {
			Log.log(e);
		}
	}

    public static void main(String[] argv)  {
        if ( argv.length != 2) {
            System.out.println("Usage: java oldfile newfile");
        }
        String oldfile = argv[0];
        String newfile = argv[1];
        String content = open(oldfile);
        System.out.println("content=|"+content+"|");
        save(newfile, content);
    }
}
