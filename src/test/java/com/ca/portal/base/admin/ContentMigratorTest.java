/*
 * Checks content backup and restore with both migrators, ContentMigrator and
 * InstallContentMigrator. The first test runs a backup and then a restore on a sample content
 * folder, once with each migrator, and compares the folder against what was written. The second
 * test restores a crafted zip whose entry climbs out of the content folder and expects an
 * IOException.
 */
package com.ca.portal.base.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.portal.base.PortalFixture;
import com.ca.portal.base.Tools;
import com.ca.portal.base.install.InstallContentMigrator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Content backup and restore by both migrators: entries named by a number stay in place, the
 * others go to the zip and come back from it; the install variant refuses an entry that would
 * land outside the content folder.
 */
public class ContentMigratorTest {

    @Test
    public void backupThenRestoreContentFolder() throws Exception {
        // MiscIO reads the licensed language from the portal's settings
        PortalFixture.start();
        // Pass 0 uses ContentMigrator and pass 1 uses InstallContentMigrator, as chosen by the i
        // == 1 flag passed to migrate.
        for (int i = 0; i < 2; i++) {
            // Each pass gets its own folder and zip, so the second migrator never sees files left
            // by the first.
            File content = new File("target/content-" + i).getAbsoluteFile();
            Tools.write(new File(content, "html/a.txt"), "a");
            Tools.write(new File(content, "notes.txt"), "n");
            Tools.write(new File(content, "42/k.txt"), "k");
            // The zip sits beside the folder, named after it, for example target/content-0.zip.
            String zip = content + ".zip";
            migrate(i == 1, content.getPath(), zip, false);
            // After the backup only the number-named entry "42" remains, so the list has exactly
            // one element and its order cannot matter.
            assertEquals(Arrays.asList(new String[] {"42"}), Arrays.asList(content.list()));
            migrate(i == 1, content.getPath(), zip, true);
            assertEquals("a", Tools.read(new File(content, "html/a.txt")));
            assertEquals("n", Tools.read(new File(content, "notes.txt")));
            assertEquals("k", Tools.read(new File(content, "42/k.txt")));
        }
    }

    @Test
    public void installRestoreRefusesAnEntryOutsideTheFolder() throws Exception {
        File content = new File("target/content-slip/content").getAbsoluteFile();
        content.mkdirs();
        File zip = new File(content.getParentFile(), "slip.zip");
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
        // The name climbs one level, so a naive extract would write
        // target/content-slip/outside.txt.
        z.putNextEntry(new ZipEntry("../outside.txt"));
        z.write('x');
        z.close();
        try {
            new InstallContentMigrator(content.getPath(), zip.getPath()).restore();
            // Reached only if restore returns normally, which fails the test.
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Zip entry is outside of the content directory"));
        }
        // The refusal must come before anything is written beside the content folder.
        assertFalse(new File(content.getParentFile(), "outside.txt").exists());
    }

    /**
     * Picks the migrator class from install and the operation from restore, giving four
     * combinations.
     */
    private static void migrate(boolean install, String content, String zip, boolean restore) throws Exception {
        if (install && restore) {
            new InstallContentMigrator(content, zip).restore();
        } else if (install) {
            new InstallContentMigrator(content, zip).migrate();
        } else if (restore) {
            new ContentMigrator(content, zip).restore();
        } else {
            new ContentMigrator(content, zip).migrate();
        }
    }
}
