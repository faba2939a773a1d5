/*
 * Each case writes its inputs under target, runs one translation tool over them, and then reads
 * back the files the tool rewrote or created. The first case runs FileManipulator through
 * Tools.run, and the last calls the main method of TranslatorUtilTest. The middle case builds a
 * FileProcessor in this process over an empty StringProperties. Each case has its own directory,
 * so one case's output cannot satisfy another case's assertions.
 */
package com.ca.portal.base.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.portal.base.Tools;
import com.ca.portal.test.util.i18n.TranslatorUtilTest;

import java.io.File;

import org.junit.Test;

/**
 * The translation tools over two source files and a properties file made here: FileManipulator
 * gives the calls numeric keys, TranslatorUtilTest writes its report.
 */
public class I18nToolsTest {

    @Test
    public void fileManipulatorRewritesCallsToNumericKeys() throws Exception {
        File dir = new File("target/i18n-rewrite").getAbsoluteFile();
        // Close already has key 1 in this file, so the rewrite below expects
        // tr.translate("1","Close"). Open it is not in the file, so it takes the next number, 2.
        Tools.write(new File(dir, "old.properties"), "1=Close\n");
        // Lists a path fragment to exclude, so B.java under src/skip must come back unchanged.
        Tools.write(new File(dir, "exclude.txt"), "skip/\n");
        File a = Tools.write(new File(dir, "src/a/A.java"), "class A { String s = tr.translate(\"\", \"Close\") + tr.translate(\"\", \"Open it\"); }\n");
        String skipped = "class B { String s = tr.translate(\"\", \"Close\"); }\n";
        File b = Tools.write(new File(dir, "src/skip/B.java"), skipped);
        Tools.run(dir, FileManipulator.class.getName(), "old.properties", "src", "exclude.txt", "new.properties");
        // The rewritten calls have no space after the comma, so the expected text has none either.
        assertEquals("class A { String s = tr.translate(\"1\",\"Close\") + tr.translate(\"2\",\"Open it\"); }\n", Tools.read(a));
        assertEquals(skipped, Tools.read(b));
        String props = Tools.read(new File(dir, "new.properties"));
        assertTrue(props, props.contains("1=Close\n") && props.contains("2=Open it\n"));
        assertTrue(new File(dir, "error.out").exists());
    }

    @Test
    public void fileProcessorKeepsEscapedQuotesAndCallsWithAVariableText() throws Exception {
        File a = Tools.write(new File("target/i18n-escaped/A.java").getAbsoluteFile(),
            "class A { String q = \"say \\\"hi\\\"\"; String s = tr.translate(\"\", text) + SsI18n.getInstance().f(\"\", \"Close\"); }\n");
        FileProcessor fp = new FileProcessor(a.getPath(), new StringProperties(null));
        // With no existing keys, Close gets key 1. The call whose text is a variable is left as it
        // was, and so is the literal with escaped quotes, which must not be read as the end of a
        // string.
        assertEquals("class A { String q = \"say \\\"hi\\\"\"; String s = tr.translate(\"\", text) + SsI18n.getInstance().f(\"1\",\"Close\"); }\n",
            fp.getContent());
    }

    @Test
    public void translatorUtilReportsKeysInUseAndObsolete() throws Exception {
        File dir = new File("target/i18n-report").getAbsoluteFile();
        Tools.write(new File(dir, "src/A.java"), "class A { void f() { tr.translate(\"Close\"); tr.translate(\"New text\"); } }\n");
        Tools.write(new File(dir, "portal.properties"), "1=Close\n2=Unused\n");
        TranslatorUtilTest.main(new String[] {dir + "/src", dir + "/portal.properties"});
        // Keys 1 and 2 are already taken in the old file, so the new text is numbered 3, one past
        // the highest.
        assertTrue(Tools.read(new File(dir, "src/newPortalComplete.properties")).contains("3=New text"));
        // Only keys the sources no longer use go here, so the obsolete file holds exactly that one
        // line.
        assertEquals("2=Unused\n", Tools.read(new File(dir, "src/newPortalObsolete.properties")));
        assertTrue(Tools.read(new File(dir, "src/newPortalAccessed.properties")).contains("1=Close"));
        assertTrue(new File(dir, "src/newPortalSymbolic.properties").exists());
    }
}
