/*
 * Builds an old install tree, rewrites its local.properties as a 3.5 install, stages replacement
 * files under migrate_temp and runs Portal35Migrator as a separate process from that tree. The
 * test then checks the upgraded settings, the substituted script, the merged localization file and
 * the removal of the staging folder.
 */
package com.ca.portal.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.portal.base.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * The upgrade run in an old install tree made here, from its own folder as the README runs it.
 */
public class Portal35MigratorTest {

    @Test
    public void oldTreeGetsTheNewSettingsAndTheSubstitutedFiles() throws Exception {
        File tree = Tools.home("old-install");
        // The existing database.properties is read and written back with one more line, so
        // Tools.home must already have put that file in the tree.
        Tools.write(new File(tree, "properties/database.properties"),
            Tools.read(new File(tree, "properties/database.properties")) + "database.password.encoded=0\n");
        // The 3.5 values the upgrade must replace: the version, the spider class, the SAX parser
        // and the title with its version suffix.
        Tools.write(new File(tree, "properties/local.properties"), "version=3.5\ninstall.directory=/opt/portal/\n"
            + "host.name=localhost\nhost.port=8080\nhost.locale=en_US\nauthentication.title=Portal / 3.5\n"
            + "default.spider.impl=com.ca.portal.base.spiderservice.SpiderImpl\n"
            + "xml.sax.parser=com.ibm.xml.parsers.ValidatingSAXParser\n");
        // Removed so that only the copy staged under migrate_temp holds localization settings; the
        // check further down expects that copy's text with an entry added.
        new File(tree, "properties/localization.properties").delete();
        Tools.write(new File(tree, "migrate_temp/localization.properties"), "#English\nen=English\n");
        // %INSTALL_DIR% must come out as the install.directory value, giving cd /opt/portal/ in
        // bin/portal.sh.
        Tools.write(new File(tree, "migrate_temp/portalserver_unix/bin/portal.sh"), "cd %INSTALL_DIR%\n");
        String out = Tools.run(tree, Portal35Migrator.class.getName());
        assertTrue(out, out.contains("Portal 4.0 upgrade is complete"));

        Properties local = new Properties();
        FileInputStream in = new FileInputStream(new File(tree, "properties/local.properties"));
        local.load(in);
        in.close();
        assertEquals("4.01", local.getProperty("version"));
        assertEquals("com.ca.portal.base.spiderservice.BasicSpiderImpl", local.getProperty("default.spider.impl"));
        assertEquals("org.apache.xerces.parsers.SAXParser", local.getProperty("xml.sax.parser"));
        assertEquals("Portal", local.getProperty("authentication.title"));
        assertEquals("cd /opt/portal/\n", Tools.read(new File(tree, "bin/portal.sh")));
        assertTrue(Tools.read(new File(tree, "properties/localization.properties")).contains("#English\nen.guidateformat=mdy\n"));
        // The staging folder must be gone once the upgrade finishes.
        assertFalse(new File(tree, "migrate_temp").exists());
    }
}
