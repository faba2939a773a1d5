/*
 * Builds a TranslatorImplementation from an English base bundle and an Italian bundle for the
 * Italian locale, then checks each translate overload. A known key or English text maps to the
 * Italian entry, and unmatched input falls back to the text given. The {0} and {1} placeholders
 * are filled from args whether or not a translation is found. JUnit runs setUp before every test,
 * so each test starts with a fresh translator.
 */
package com.ca.portal.test.util.i18n;

import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorImplementation;

import java.util.Locale;
import java.util.ResourceBundle;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Test the Translator class
 *
 */
public class TranslatorTest extends TestCase
{
    private Translator translator;
    private ResourceBundle englishBundle;
    private String outputStr;
    private String resourcePkg;
    private String[] args;

    public TranslatorTest(String name)
    {
        super(name);
    }

    public static Test suite()
    {
        return new TestSuite(TranslatorTest.class);
    }

    protected void setUp() throws Exception
    {
        outputStr = "";
        // These fill {0} and {1}, so "Attributes for: {0} ({1})" becomes "Attributi per: Gonzo
        // (Bonzo)".
        args = new String[] {"Gonzo", "Bonzo"} ;
        Locale italianLocale = Locale.ITALIAN;
        Locale englishLocale = Locale.ENGLISH;
        resourcePkg= "com.ca.portal.test.util.i18n";
        ResourceBundle italianBundle =
            ResourceBundle.getBundle(resourcePkg+".Translator", italianLocale);
        englishBundle =
            ResourceBundle.getBundle(resourcePkg+".Translator", englishLocale);
        // Arguments go in the order base bundle, target bundle, target locale; testJapanese builds
        // its translator the same way.
        translator = new TranslatorImplementation(englishBundle, italianBundle, italianLocale);
    }

    public void testTranslate() throws Exception
    {
        outputStr = translator.translate("Cancel");
        assertTrue(outputStr.equals("Annulla"));
        outputStr = translator.translate("Foobar");
        assertTrue(outputStr.equals("Foobar"));
    }

    public void testTranslate1() throws Exception
    {
        // The first argument is a bundle key: "5" resolves to "Annulla", while an unknown key
        // falls back to the second argument.
        outputStr = translator.translate("5", "Cancel");
        assertTrue(outputStr.equals("Annulla"));
        outputStr = translator.translate("kjhdjhdj", "Cancel");
        assertTrue(outputStr.equals("Cancel"));
    }

    public void testTranslate2() throws Exception
    {
        outputStr = translator.translate("Attributes for: {0} ({1})", args);
        assertTrue(outputStr.equals("Attributi per: Gonzo (Bonzo)"));
        outputStr = translator.translate("bizbee: {0} ({1})", args);
        assertTrue(outputStr.equals("bizbee: Gonzo (Bonzo)"));
        outputStr = translator.translate("xxxxxxxxxxxxx", args);
        assertTrue(outputStr.equals("xxxxxxxxxxxxx"));
    }

    public void testTranslate3() throws Exception
    {
        outputStr = translator.translate("52",
            "Attributes for: {0} ({1})", args);
        assertTrue(outputStr.equals("Attributi per: Gonzo (Bonzo)"));
        outputStr = translator.translate("kjhgsjsjsjs",
            "Attributes for: {0} ({1})", args);
        assertTrue(outputStr.equals("Attributes for: Gonzo (Bonzo)"));
        // The key is unknown, so the default text is returned; "bob" has no placeholders for args
        // to fill.
        outputStr = translator.translate("kjhgsjsjsjs","bob",args);
        assertTrue(outputStr.equals("bob"));
    }

    public void testJapanese()
    {
        Locale japaneseLocale = Locale.JAPANESE;
        // Loads the Japanese bundle directly by its name rather than by locale, using the
        // resourcePkg value that setUp assigned.
        ResourceBundle japaneseBundle =
            ResourceBundle.getBundle(resourcePkg+".Translator_ja");
        Translator tr = new TranslatorImplementation(englishBundle, japaneseBundle, japaneseLocale);
        outputStr = tr.translate("Cancel");
        // The expected text is written as Unicode escapes so the source stays ASCII.
        assertTrue(outputStr.equals("\u30ad\u30e3\u30f3\u30bb\u30eb"));
    }
    /**
     * Checks that the translator reports the Italian locale.
     */
    public void testGetLocale()
    {
        assertTrue(translator.getLocale().toString().
            equals(Locale.ITALIAN.toString()));
    }
}
