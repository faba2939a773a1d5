/*
 * Runs the Importer as a separate program through Tools.run inside a fresh portal home, and judges
 * the result by its console output and the files it leaves behind. The csv case points
 * csv.properties at the group and user files in that home. The compressed case builds a zip with
 * two entries and imports it into a folder chosen by key. Each case gets its own home from
 * Tools.home, so their databases and content folders stay apart.
 */
package com.ca.portal.base.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.portal.base.Tools;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The Importer run as its README command does, over a portal home of its own: the CSV files that
 * ship with it, and a zip of documents put in the Library folder.
 */
public class ImporterToolTest {

    @Test
    public void csvImportsTheGroupsAndTheLicenceRefusesTheUser() throws Exception {
        File home = Tools.home("importer-csv");
        // The field lists name the CSV columns in order. The file paths are absolute, and the
        // program is given the same home as its portal.dir.
        Tools.write(new File(home, "properties/csv.properties"),
            "group.filename=" + home + "/imports/csv/groups.csv\ngroup.fields=groupName,description\n"
            + "user.filename=" + home + "/imports/csv/users.csv\nuser.fields=fname,lname,userName,password,email\n");
        String out = Tools.run(home, "-Dportal.dir=" + home + "/", Importer.class.getName(), "csv");
        assertTrue(out, out.contains("Groups Inserted:2"));
        // The licence message comes directly before the user count. The groups go in, the user is
        // refused, and that refusal is the single failure checked below.
        assertTrue(out, out.contains("License information invalid.\nUsers Inserted:0"));
        assertTrue(out, out.contains("Failures:1"));
    }

    @Test
    public void compressedZipBecomesDocumentsOfTheFolder() throws Exception {
        File home = Tools.home("importer-zip");
        File zip = new File(home, "docs.zip");
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
        z.putNextEntry(new ZipEntry("notes/a.txt"));
        z.write("alpha".getBytes());
        z.putNextEntry(new ZipEntry("b.htm"));
        z.write("<p>beta</p>".getBytes());
        z.close();
        // folder 4 is the seeded Library
        String out = Tools.run(home, "-Dportal.dir=" + home + "/", Importer.class.getName(),
            "compressed", "user=admin", "source=" + zip, "location=4");
        assertTrue(out, out.contains("complete."));
        File[] files = new File(home, "content/documents").listFiles();
        HashSet contents = new HashSet();
        // If the listing is null because there is no documents folder, the set stays empty and the
        // assertion below fails with both values shown instead of throwing.
        for (int i = 0; files != null && i < files.length; i++) {
            contents.add(Tools.read(files[i]));
        }
        // Comparing sets ignores both the stored file names and the listing order. The entry under
        // notes/ must still end up as a file directly inside content/documents.
        assertEquals(new HashSet(Arrays.asList(new String[] {"alpha", "<p>beta</p>"})), contents);
    }
}
