package com.ca.portal.test.util.io;

import com.ca.portal.util.io.DataPump;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import junit.framework.TestCase;

/**
 * Test the DataPump class
 *
 */
public class TestDataPump extends TestCase
{
    private DataPump dataPump = null;

    public TestDataPump(String name)
    {
        super(name);
    }

    protected void setUp()
    {
        dataPump = new DataPump();
    }

    protected void tearDown()
    {
        dataPump = null;
    }

    public void testInputStreamToOutputStream()
        throws Exception {
        // We should be able to pump a file's bytes into
        // another file and end up with a file of the same length.
        File   aDirectory = new File("util/io");
        // The path is relative, so the test must run from the directory that holds
        // util/io/src.zip.
        File   inFile     = new File(aDirectory, "src.zip");
        // The temp file is created next to the source so both are on the same disk; it is removed
        // only when the JVM exits.
        File   outFile    = File.createTempFile("pump", ".tmp", aDirectory);

        DataInputStream  inStream  = new DataInputStream(
            new FileInputStream(
                inFile));

        DataOutputStream outStream = new DataOutputStream(
            new FileOutputStream(
                outFile));

        DataPump.pump(inStream, outStream);
        inStream.close();
        outStream.close();

        assertTrue(inFile.length() == outFile.length());
        outFile.deleteOnExit();
    }

    public void testReaderToWriter()
        throws Exception {
        // We should be able to pump a sequence of characters,
        // including non-ASCII ones, and get the same string back.
        String inString  = "\nABCDEFGHIJKLMNOPQRSTUVWXYZ \u00a9\u00ae";

        StringReader aReader  = new StringReader(inString);
        StringWriter aWriter  = new StringWriter();

        DataPump.pump(aReader, aWriter);
        // flush comes before toString, even though StringWriter holds nothing in a buffer.
        aWriter.flush();
        String outString  = aWriter.toString();
        aReader.close();
        aWriter.close();

        // Characters outside ASCII such as U+00A9 must survive, so the pump has to copy chars, not
        // bytes.
        assertTrue(inString.equals(outString));
    }
}
