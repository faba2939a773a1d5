package com.ca.portal.test.util.io;

import com.ca.portal.util.StringUtility;
import com.ca.portal.util.io.FileUtility;

import java.io.File;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Test the string replacement of the StringUtility class
 *
 */
public class TestManipulator extends TestCase {
    public TestManipulator(String name) {
        super(name);
    }

    // Test the StringUtility class for english strings
    public void testEnglish() {
        String original = "|This|is|a|test,|isn't|";
        String oldPattern = "is";
        String newPattern = "FINE";

        // convert the string
        String output =
            StringUtility.replaceAll(original, oldPattern, newPattern);
        // The replacement must change at least one match, here inside "This", "is" and "isn't".
        Assert.assertTrue(!output.equals(original));

        // convert it back to the original string
        String recovered =
            StringUtility.replaceAll(output, newPattern, oldPattern);

        // make sure the recovered string is the same as the original string
        Assert.assertTrue(recovered.equals(original));
    }

    // Test the StringUtility class for chinese strings
    public void testChinese() throws Exception {
        String encoding = "gb2312";

        String sourceFile     = "gb.html";
        String oldPatternFile = "old.txt";
        String newPatternFile = "new.txt";
        String pathname       = "gb_new.html";
        String sourceCloneFile = "gb_clone.html";

        // load the source html into a string
        String content = FileUtility.loadFileAsString(new File(sourceFile),
                                                      encoding);

        // Load the pattern strings from file
        String oldPattern = FileUtility.loadFileAsString(new File(
            oldPatternFile), encoding);
        String newPattern = FileUtility.loadFileAsString(new File(
            newPatternFile), encoding);

        // convert the string
        String result = StringUtility.replaceAll(content,
                                                 oldPattern, newPattern);
        Assert.assertTrue(!result.equals(content));

        // convert the new result string back to the original source string
        // for double check
        String recoveredContent = StringUtility.replaceAll(result,
                                                   newPattern, oldPattern);
        Assert.assertTrue(recoveredContent.equals(content));

        // save the converted string into html
        FileUtility.saveStringAsFile(result, new File(
            pathname), encoding);

        // save the recovered string into html again
        FileUtility.saveStringAsFile(recoveredContent, new File(
            sourceCloneFile), encoding);

        // compare the two files' sizes, they should have the same
        File originalFile = new File(sourceFile);
        File cloneFile = new File(sourceCloneFile);
        // Writing with the same encoding must give back the exact byte length of the source.
        Assert.assertTrue(originalFile.length() == cloneFile.length());
    }
}
