/*
 * Reads mount.properties, where num gives the count of mount points, mount.N holds each path and
 * default holds the index of the default one. The default path and index are resolved on first
 * request, cached in static fields, and can be replaced with setDefaultMountPointer; verify checks
 * the first num paths on disk and prints warnings to standard error.
 */
package com.ca.portal.base.properties;

import com.ca.portal.resources.util.PropFile;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public class Mount extends PropFile {

    public static final String NUM = "num";
    public static final String MOUNT = "mount";
    public static final String DEFAULT = "default";

    private static Mount instance = new Mount();
    /**
     * A null defMount is the signal that this cache still needs filling.
     */
    private static int defMountPointer;
    private static String defMount;

    private Mount() {
        super(System.getProperty("portal.prop.dir") + "mount.properties");
    }

    public static Mount getInstance() {
        return instance;
    }

    /**
     * Reloads the file before reading default and then mount.<default>, so default=2 with
     * mount.2=/data caches 2 and /data, kept as written without the slash getMount(int) adds for
     * other indexes.
     */
    private String getDefaultMount() throws IOException {
        if(defMount == null) {
            load();

            // get the default mount point
            defMountPointer = Integer.parseInt(get(DEFAULT));
            // then use the default pointer to get the actual path
            defMount = get(MOUNT + "." + defMountPointer);
        }
        return defMount;
    }

    public static String getMount() {
        if(defMount == null) {
            try {
                return getInstance().getDefaultMount();
            } catch(IOException e) {
                Log.log(e);
            }
        }
        return defMount;
    }

    public void verify(Translator translator) {
        PrintStream systemerr = System.err;
        int num = Integer.parseInt(get(Mount.NUM));
        boolean warned = false;
        for(int i = 0;i < num;i++) {
            // Paths for non-default indexes already get a slash appended by getMount(int), so the
            // separator warning can fire only for the default index or for a missing entry that
            // falls back to mount.0.
            File mntCheck = new File(getMount(i));
            if(!mntCheck.exists()) {
                String mnt;

                if(!warned) {
                    systemerr.println();
                    warned = true;
                }
                mnt = "'" + mntCheck.getAbsolutePath() + "' (" + i + ")";
                systemerr.print((translator.translate("Warning: Mount {0} does not exist.", new String[] {mnt}) +
                        "\n"));
            } else if(!mntCheck.isDirectory()) {
                String mnt;

                if(!warned) {
                    systemerr.println();
                    warned = true;
                }
                mnt = "'" + mntCheck.getAbsolutePath() + "' (" + i + ")";
                systemerr.print((translator.translate("Warning: Mount {0} is not a directory.", new String[] {mnt}) +
                        "\n"));
            } else if(!getMount(i).endsWith(File.separator) && !getMount(i).endsWith("/")) {
                String mnt;

                if(!warned) {
                    systemerr.println();
                    warned = true;
                }
                mnt = "'" + mntCheck.getAbsolutePath() + "' (" + i + ")";
                systemerr.print((translator.translate("Warning: Mount {0} does not end with a separator character.",
                        new String[] {mnt}) + "\n"));
            }
        }
    }

    public static int getMountPointer() {
        if(defMount == null) {
            try {
                getInstance().getDefaultMount();
            } catch(IOException e) {
                Log.log(e);
            }
        }
        return defMountPointer;
    }

    /**
     * With default 0 and mount.3=/srv/a, getMount(3) returns /srv/a/; an unset mount.3 returns
     * mount.0 exactly as written.
     */
    public static String getMount(int ptr) {
        // use the default mount pointer as an easy cheap way to reuse
        // getMount()
        if(ptr == getMountPointer()) {
            return getMount();
        }

        String path = getInstance().get(MOUNT + "." + ptr);
        if(path != null && !path.endsWith(File.separator) && !path.endsWith("/")) {
            path += "/";
        }

        return (path != null) ? path : getInstance().get("mount.0");
    }

    /**
     * Sets both caches without reloading the file or adding a slash; if mount.<def> is absent,
     * defMount becomes null and the next getMount reloads the file, replacing this pointer with
     * the default key.
     */
    public void setDefaultMountPointer(int def) {
        defMountPointer = def;
        defMount = get("mount." + def);
    }
}
