package com.ca.portal.test.util.i18n;

import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.util.i18n.TranslatorException;

import java.util.Locale;
import java.util.ResourceBundle;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * <p>Title: TranslatorControllerTest </p>
 * <p>Description: This class is used to test the TranslatorController class</p>
 * @see com.ca.portal.util.i18n.TranslatorController
 */

public class TranslatorControllerTest extends TestCase
{
    private Translator translator;
    ResourceBundle mrb;
    ResourceBundle us_rb;
    ResourceBundle it_rb;
    String outputStr;
    String resourcePkg;

    /**
     * This is a constructor do not use this, use setUp() instead
     * @param name The name of the test
     */
    public TranslatorControllerTest(String name) {
        super(name);
    }

    /**
     * This is static suite() method
     * @return A test suite of this test
     */
    public static Test suite(){
        TestSuite ts= new TestSuite();
        ts.addTest(TranslatorTest.suite());
        ts.addTest(new TestSuite(TranslatorControllerTest.class));
        return ts;
    }

    /**
     * This is the setUp() method.  You do not need to call this method, it is handled by Junit.
     * @throws Exception Any problems throw an exception
     */
    protected void setUp() throws Exception
    {
        resourcePkg= "com.ca.portal.test.util.i18n";
        // Bundles load by base name from the classpath, so the Translator properties files must
        // sit in this test package.
        mrb= ResourceBundle.getBundle(resourcePkg+".Translator");
        // The US bundle is the same object as the master bundle, so key "5" resolves to "Cancel"
        // in both.
        us_rb = mrb;
        it_rb = ResourceBundle.getBundle(resourcePkg+".Translator_it");
        // The controller is a shared singleton, so bundles and the default locale set in one test
        // stay visible to later tests.
        TranslatorController.getInstance();
        outputStr = "";
    }
    /**
     * This method tests to make sure that the master resource bundle is working not, really just a basic test
     */
    public void testMrb(){
        assertTrue(mrb.getString("5").equals("Cancel"));
    }
    /**
     * This method tests the creating of an italian resource bundle, also a pretty basic test
     */
    public void testItrb(){
        assertTrue(it_rb.getString("5").equals("Annulla"));
    }

    /**
     * This method tests a US resource bundle
     */
    public void testusrb(){
        assertTrue(us_rb.getString("5").equals("Cancel"));
    }

    /**
     * This method tests the US locale
     */
    public void testUsLocale(){
      assertTrue(Locale.US != null);
    }
   /**
    * This method tests the creation of a translation controller
    * @throws Exception Any problems throw an exception
    */
    public void testControllerCreate()throws Exception{
        assertTrue(TranslatorController.getInstance() != null);
    }
    /**
     * This method tests the translation controller, there is an extensive test of several functions here
     */
    public void testController(){
        TranslatorController tc= TranslatorController.getInstance();
        tc.setMasterResourceBundle(mrb);
        try{
            tc = TranslatorController.getInstance();
            tc.setResourceBundleForLocale(Locale.ITALIAN,it_rb);
            Translator tr= tc.getTranslatorForLocale(Locale.ITALIAN);
            // translate looks up by the English text, not by key, so "Cancel" must map to key "5"
            // through the master bundle before the Italian value is found.
            assertTrue(tr.translate("Cancel").equals("Annulla"));
            tc.setResourceBundleForLocale(Locale.US,us_rb);
            tr= tc.getTranslatorForLocale(Locale.US);
            assertTrue(tr.translate("Cancel").equals("Cancel"));
            Locale[] availableLocales= tc.getAvailableLocales();
            // Only Italian and US may be registered; any other locale left in the singleton by
            // earlier code fails this loop.
            for(int i=0;i<availableLocales.length;i++){
                Locale locale = availableLocales[i];
                assertTrue(locale.toString().equals(Locale.ITALIAN.toString()) ||
                            locale.toString().equals(Locale.US.toString()));
            }
            Locale locale= tc.getDefaultLocale();
            // No default locale is set until setDefaultLocale, so both the default locale and the
            // default translator start out null here.
            assertTrue(locale == null);
            tr=tc.getDefaultTranslator();
            assertTrue(tr == null);
            tc.setDefaultLocale(Locale.ITALIAN);
            locale= tc.getDefaultLocale();
            assertTrue(locale.toString().equals(Locale.ITALIAN.toString()));
            tr=tc.getDefaultTranslator();
            assertTrue(tr.translate("Cancel").equals("Annulla"));
        }
        catch (TranslatorException tre){
            // Any TranslatorException in this sequence counts as a failure.
            assertTrue(false);
        }
    }
}
