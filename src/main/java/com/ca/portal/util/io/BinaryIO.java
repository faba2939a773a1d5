package com.ca.portal.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class handles reading and writing binary data.
 */
public class BinaryIO {

    /**
     * Reads the contents of the specified file as a byte array.
     */
    public static byte[] readBytesFromFile(File file) throws IOException {
        if (file.exists()) {
            long sizeOfFile = file.length();
            // Files larger than Integer.MAX_VALUE bytes overflow this cast.
            int sizeOfBytes = (int) sizeOfFile;
            byte[] bytes = new byte[sizeOfBytes];
            FileInputStream in = new FileInputStream(file);
            try {
                // A single read call may return fewer bytes than requested; any unread tail
                // remains zero.
                in.read(bytes);
            } finally {
                in.close();
            }
            // Returns null, not an empty array, when the file does not exist.
            return bytes;
        }
        else
            return null;
    }

    /**
     * Saves the supplied byte array to a file.
     */
    public static void saveBytesToFile(byte[] bytes, File file) throws IOException {
        saveBytesToFile(bytes, 0, bytes.length, file);
    }

    /**
     * Saves the supplied byte array to a file.
     */
    public static void saveBytesToFile(byte[] bytes, int off, int len, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        // If write throws, the stream is not closed.
        out.write(bytes, off, len);
        out.close();
    }

    public static void saveBytesToFile(InputStream inStream, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        DataPump.pump(inStream, out);
        // Closes the caller's input stream as well as the file.
        inStream.close();
        out.flush();
        out.close();

    }

}
