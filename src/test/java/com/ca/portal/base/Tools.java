package com.ca.portal.base;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command-line tool's main in a JVM of its own, in a given folder, the way the README runs
 * it (the tools exit, install a security manager, share singletons or read files in the folder
 * they run in), and makes fresh portal homes for them under target/.
 */
public class Tools {

    /** A fresh copy of the shipped portal home in target/name/, with its paths and database there. */
    public static File home(String name) throws Exception {
        // Absolute, so the rewritten paths hold from whatever folder a tool runs in.
        File dir = new File("target/" + name).getAbsoluteFile();
        PortalFixture.delete(dir);
        PortalFixture.copy(new File("portal/properties"), new File(dir, "properties"));
        PortalFixture.copy(new File("portal/imports"), new File(dir, "imports"));
        new File(dir, "logs").mkdirs();
        new File(dir, "temp").mkdirs();
        // Every value starting with portal/ in a .properties file is repointed into this home.
        // Other files are left as copied.
        File[] props = new File(dir, "properties").listFiles();
        for (int i = 0; i < props.length; i++) {
            if (props[i].getName().endsWith(".properties")) {
                PortalFixture.rewrite(props[i], "=portal/", "=" + dir + "/");
            }
        }
        // no portal answers HTTP for this home
        PortalFixture.rewrite(new File(dir, "properties/local.properties"), "host.port=8080", "host.port=1");
        // The database URL was relative to ./portal/ and now points into the home.
        PortalFixture.rewrite(new File(dir, "properties/database.properties"), "file:./portal/", "file:" + dir + "/");
        return dir;
    }

    /** Starts java with the test classpath and the given options, main class and arguments in dir; its output goes to log. */
    public static Process start(File dir, File log, String... command) throws Exception {
        // The same java binary and the test classpath, so both tool and test classes load.
        List args = new ArrayList(Arrays.asList(new String[] {
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")}));
        args.addAll(Arrays.asList(command));
        dir.mkdirs();
        // Error output is merged into the log, in the order it was written.
        return new ProcessBuilder(args).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
    }

    /** Runs the command (see start) to its end, two minutes at most, and returns what it printed. */
    public static String run(File dir, String... command) throws Exception {
        dir.mkdirs();
        // A new log file for each run, kept in dir after the run.
        File log = File.createTempFile("tool", ".log", dir);
        Process p = start(dir, log, command);
        // After 120 s the process is killed and whatever it printed so far is returned. The exit
        // code is never checked.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return read(log);
    }

    /**
     * ISO-8859-1 decodes any byte sequence without error.
     */
    public static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    public static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f;
    }
}
