package com.ca.portal.base.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import com.installshield.isjava.runtime.Wizard;

/**
 * A silent install run by the stand-in installer program, in a JVM of its own, from a
 * folder beside the install media's install/: the pages take the answers file, PropertyAction
 * writes the settings and the script with the answers and install folder substituted, and undo
 * removes the settings again. The pages need a display (Xvfb in CI).
 */
public class InstallStartTest {

    /**
     * Properties.load with an InputStream reads ISO-8859-1.
     */
    static Properties load(File file) throws Exception {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(file);
        p.load(in);
        in.close();
        return p;
    }

    @Test
    public void silentInstallWritesTheSettingsAndUndoRemovesThem() throws Exception {
        // The installer pages need a display. Without one, the test is skipped rather than failed.
        assumeFalse("no display", GraphicsEnvironment.isHeadless());
        File target = new File("target").getAbsoluteFile();
        // the installer runs from its media's folder: install/ is beside it
        System.setProperty("user.dir", target.getPath());
        File root = new File(target, "install-test");
        File answers = new File(target, "install-answers.properties");
        // Keys wrapped in % are the placeholders the pages fill. The file is written in
        // ISO-8859-1, the charset Properties reads.
        Files.write(answers.toPath(), ("%HOST_NAME%=installhost\n%HOST_PORT%=8181\n%RPC_PORT%=1199\n%DB_TYPE%=other\n"
            + "%JDBC_DRIVER%=org.h2.Driver\n%JDBC_URL%=jdbc:h2:file:./db/portal\n%DB_UN%=sa\n").getBytes("ISO-8859-1"));
        // The silent run takes its answers from this file.
        System.setProperty("default.properties", answers.getPath());
        System.setProperty("intersolv.install.disabled", "true");

        // The first run installs into root.
        Wizard.main(new String[] {root.getPath()});
        Properties local = load(new File(root, "properties/local.properties"));
        assertEquals("installhost", local.getProperty("host.name"));
        assertEquals("8181", local.getProperty("host.port"));
        assertEquals("1199", local.getProperty("host.rpc.port"));
        // The install folder is stored with a trailing slash.
        assertEquals(root.getPath() + "/", local.getProperty("install.directory"));
        Properties database = load(new File(root, "properties/database.properties"));
        assertEquals("org.h2.Driver", database.getProperty("jdbc.driver"));
        assertEquals("jdbc:h2:file:./db/portal", database.getProperty("jdbc.url"));
        String script = new String(Files.readAllBytes(new File(root, "import.sh").toPath()), "ISO-8859-1");
        // The script calls the running JVM's java, quoted, with two spaces before -Dportal.dir,
        // and the install folder with its trailing slash.
        assertTrue(script, script.contains("\"" + System.getProperty("java.home") + "/bin/java\"  -Dportal.dir=" + root.getPath() + "/ "));

        // An undo run with the same root must remove the properties folder that the first run
        // wrote.
        Wizard.main(new String[] {root.getPath(), "undo"});
        assertFalse(new File(root, "properties").exists());
    }
}
