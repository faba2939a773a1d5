package com.ca.portal.test.util.io;

import com.ca.portal.util.io.ZipUtility;

import junit.framework.TestCase;

/**
 * Test the ZipUtility class
 *
 */
public class TestZip extends TestCase {
    public TestZip(String name) {
        super(name);
    }

    // Test the zip method
    public void testZipMultipleFiles() {
        String filename   = "util/io/gb.html";
        String filename2  = "util/io/gb_another.html";
        // The results directory must already exist; these tests write there and check nothing
        // about what comes out.
        String zipfile    = "util/io/results/gb_output.zip";

        String[] list = {filename, filename2};

        // zip the files into a single zip file.
        ZipUtility.zip(list, zipfile);

        // Now, unzip the archive file to the results directory
        String targetDir = "util/io/results";
        ZipUtility.unzip(zipfile, targetDir);
    }

    public void testZipDirectory() {
        // The path is relative to the directory the test is run from.
        String directory = "../../source/com/ca/portal";
        String zipfile = "util/io/results/directory.zip";

        // zip the directory to a zip file.
        ZipUtility.zip(directory, zipfile);

        // Now, unzip the archive file to the results directory
        String targetDir = "util/io/results";
        ZipUtility.unzip(zipfile, targetDir);
    }

    // Test the unzip method
    public void testUnzip() {
        String pathname = "util/io/src.zip";

        // Unzip the file to the results directory.
        String targetDirectory = "util/io/results";
        ZipUtility.unzip(pathname, targetDirectory);
    }
}
