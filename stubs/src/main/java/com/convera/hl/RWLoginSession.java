/*
 * Stand-in for com.convera.hl.RWLoginSession of the RetrievalWare Java API, a vendor library no
 * registry serves. Written from the calls ConveraSearchEngine makes. It reaches no server: its
 * libraries are those listed in convera.properties, and the first of type "main" holds the
 * documents the portal writes to convera.file.directory, searched in-process by RWQuery.
 */
package com.convera.hl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;

/**
 * A session on a search domain: lists its libraries and creates queries on them.
 */
public class RWLoginSession {

    private String configFile;
    private boolean keep;
    private HashSet options = new HashSet();
    private String domain;
    private String user;

    /**
     * Creates a session; the configuration file and flag are kept only.
     */
    public RWLoginSession(String configFile, boolean keep) {
        this.configFile = configFile;
        this.keep = keep;
    }

    /**
     * The handle options of this session are set on.
     */
    public Object getInitHandle() {
        return this;
    }

    /**
     * Sets or clears an option on a session handle.
     */
    public void setOption(Object handle, int option, boolean on) {
        if (handle == this) {
            if (on) {
                options.add(new Integer(option));
            } else {
                options.remove(new Integer(option));
            }
        }
    }

    /**
     * Logs in to a domain; the name and user are kept only, as no server checks them.
     */
    public void loginDomain(String domain, String user, String password) {
        this.domain = domain;
        this.user = user;
    }

    /**
     * The libraries of the domain, in the order convera.properties lists them.
     */
    public RWLibrary[] getLibraries() {
        Properties settings = new Properties();
        try {
            InputStream in = new FileInputStream(System.getProperty("portal.prop.dir") + "convera.properties");
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return new RWLibrary[0];
        }
        int count = 0;
        try {
            count = Integer.parseInt(settings.getProperty("convera.library.number", "0").trim());
        } catch (NumberFormatException e) {
            count = 0;
        }
        String dir = settings.getProperty("convera.file.directory", "").trim();
        File documents = dir.length() == 0 ? null : new File(dir);
        RWLibrary[] libraries = new RWLibrary[count];
        for (int i = 0; i < count; i++) {
            String name = settings.getProperty("convera.library.name." + i, "").trim();
            boolean main = "main".equalsIgnoreCase(settings.getProperty("convera.library.type." + i, "").trim());
            libraries[i] = new RWLibrary(name, main ? documents : null);
            if (main) {
                documents = null;
            }
        }
        return libraries;
    }

    /**
     * Creates a query; the type is kept only.
     */
    public RWQuery createQuery(int type) {
        return new RWQuery(type);
    }
}
