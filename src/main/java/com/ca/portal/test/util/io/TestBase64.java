package com.ca.portal.test.util.io;

import com.ca.portal.util.Log;
import com.ca.portal.util.io.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Test the base64 utility class
 *
 */
public class TestBase64 extends TestCase {
    private Base64 base64 = null;

    public TestBase64(String name) {
        super(name);
    }

    protected void setUp() {
        base64 = new Base64();
    }

    protected void tearDown() {
        base64 = null;
    }

    public void testEncodeDecode() {
        // We should be able to BASE64 encode and decode
        // and get the same string back
        String string = "admin";
        // getBytes and new String both use the platform charset; this works for "admin" because it
        // is plain ASCII.
        byte[] bytes = string.getBytes();
        String encodedString = base64.encode(bytes);

        byte[] decodedBytes = null;
        try {
            decodedBytes = base64.decode(encodedString);
        }
        catch(IOException e) {
            Log.log(e);
        }

        // If decode threw, decodedBytes stays null and this line throws a NullPointerException
        // instead of failing the assertion.
        String recoveredString = new String(decodedBytes);
        Assert.assertTrue(string.equals(recoveredString));
    }

    public void testEncodeDecodeFile() {
        // We should be able to BASE64 encode and decode a file
        // and get the same content back
        String originalFilename = "servlet2spec.pdf";
        String encodedFilename  = "servlet2spec.pdf.base64encoded";
        String decodedFilename  = "servlet2spec_decoded.pdf";

        // the length of the original file.
        File originalFile = new File(originalFilename);
        // The file is read from the working directory; if it is missing its length is 0.
        long originalLength = originalFile.length();

        // encode the file
        try {
            FileInputStream in  = new FileInputStream(originalFile);
            FileOutputStream out = new FileOutputStream(encodedFilename);
            base64.encode(in, out);
            in.close();
            out.close();
        }
        catch(Exception e) {
            Log.log(e);
        }
        
        // decode the file
        try {
            FileInputStream in  = new FileInputStream(encodedFilename);
            FileOutputStream out = new FileOutputStream(decodedFilename);
            base64.decode(in, out);
            in.close();
            out.close();
        }
        catch(Exception e) {
            Log.log(e);
        }

        // The decoded file's length should be like the 
        // original file.
        File decodedFile = new File(decodedFilename);
        long decodedLength = decodedFile.length();
        // The lengths are compared first; the byte loop below compares whole 4096-byte buffers and
        // does not check how many bytes each read returned.
        Assert.assertTrue(originalLength == decodedLength);

        // The two files should contain the same content.
        // Check them byte by byte.
        FileInputStream originalIn = null;
        FileInputStream decodedIn = null;
        try {
            originalIn = new FileInputStream(originalFilename);
            decodedIn = new FileInputStream(decodedFilename);
        }
        catch(FileNotFoundException e) {
            Log.log(e);
        }


        byte[]  byteArrayOriginal = new byte[4096];
        byte[]  byteArrayDecoded  = new byte[4096];
        int numOriginalBytesRead = 0;
        int numDecodedBytesRead = 0;
        try {
            numOriginalBytesRead = originalIn.read(byteArrayOriginal);
            numDecodedBytesRead =  decodedIn.read(byteArrayDecoded);
        }
        catch(IOException e) {
            Log.log(e);
        }

        while (numOriginalBytesRead != -1) {
            // On a short final read, the leftover bytes from the earlier read stay in both
            // buffers, and these match as long as the two files have kept matching.
            for (int i=0; i<byteArrayOriginal.length; i++) {
                Assert.assertTrue(byteArrayOriginal[i] == byteArrayDecoded[i]);
            }

            try {
                numOriginalBytesRead = originalIn.read(byteArrayOriginal);
                numDecodedBytesRead =  decodedIn.read(byteArrayDecoded);
            }
            catch(IOException e) {
                Log.log(e);
            }
        }

        // close the streams.
        try {
            originalIn.close();
            decodedIn.close();
        }
        catch(IOException e) {
            Log.log(e);
        }
    }
}
