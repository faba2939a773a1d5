/*
 * Writes a template archive in the old layout to a zip file, imports it into the running portal,
 * and loads the resulting template back to check that every serialized setting survived. The
 * serialized entry holds a name, a description, two numeric settings, a locale and a lookup map,
 * and each of these is asserted on the stored template. PortalFixture.start runs once before the
 * test because both the import and TemplateDbAdapter need the database.
 */
package com.ca.portal.base.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.portal.base.PortalFixture;
import com.ca.portal.base.dbadapter.TemplateDbAdapter;
import com.ca.portal.base.object.Template;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A template zip of the old layout, whose eureka_db/dbEntries.ser holds the settings under their
 * old class name, imported as a new template the way TemplateModule imports an upload.
 */
public class ImporterTest {

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalFixture.start();
    }

    @Test
    public void oldTemplateZipImportsAsNewTemplate() throws Exception {
        // The map uses Integer keys, and the assertions below look the values up by the same keys,
        // 3 and 10.
        HashMap lookups = new HashMap();
        lookups.put(new Integer(3), "#336699");
        lookups.put(new Integer(10), "Old look");
        File zipFile = new File("target/old-template.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        zip.putNextEntry(new ZipEntry("eureka_db/dbEntries.ser"));
        ObjectOutputStream out = new ObjectOutputStream(zip);
        out.writeObject(new com.rallalin.eureka.portal.importer.DbEntries(
            "Old look", "Imported from an old zip", 1, 1, "de_DE", lookups));
        // Flushing moves the buffered object bytes into the first entry before putNextEntry closes
        // it. The ObjectOutputStream is left open because closing it would also close the zip.
        out.flush();
        zip.putNextEntry(new ZipEntry("main.acs"));
        zip.write("<html><body>old</body></html>\n".getBytes("ISO-8859-1"));
        zip.close();

        // The returned value is the key of the new template, which getTemplate uses to load it
        // below.
        int key = Importer.importTemplate(zipFile, Importer.CREATE_NEW_TEMPLATE, -1,
            TranslatorController.getInstance().getDefaultTranslator());

        Template t = TemplateDbAdapter.getTemplate(key);
        assertEquals("Old look", t.getName());
        assertEquals("Imported from an old zip", t.getDescription());
        assertEquals("de_DE", t.getLocale());
        assertEquals(1, t.getCache());
        assertTrue(t.isFrameset());
        assertEquals("#336699", t.getOriginalLookups().get(new Integer(3)));
        assertEquals("Old look", t.getOriginalLookups().get(new Integer(10)));
    }
}
