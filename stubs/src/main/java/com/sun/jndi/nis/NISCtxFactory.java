/*
 * Stand-in for the JNDI NIS service provider, which no registry serves. Instead of asking a NIS
 * server it reads the maps from text files in the folder that the provider URL names on this
 * machine (file:///path/ or nis://localhost/path/): "passwd" lines name:password:uid:gid:gecos:
 * home:shell and "group" lines name:password:gid:member,member. A context name ends with the map,
 * as in system/passwd, and an entry is system/passwd/<name>. Only what Nis calls is there:
 * getAttributes and list by name.
 */
package com.sun.jndi.nis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.spi.InitialContextFactory;

/**
 * Makes the context over the NIS maps that the provider URL names.
 */
public class NISCtxFactory implements InitialContextFactory {

    /**
     * Returns the context of the maps in the folder of Context.PROVIDER_URL.
     */
    public Context getInitialContext(Hashtable env) throws NamingException {
        String url = (String) env.get(Context.PROVIDER_URL);
        try {
            return new MapContext(new File(new URI(url).getPath()));
        } catch (Exception e) {
            NamingException ne = new NamingException("Bad NIS provider URL: " + url);
            ne.setRootCause(e);
            throw ne;
        }
    }

    /** The maps of one folder. */
    static class MapContext extends InitialDirContext {
        private File folder;

        MapContext(File folder) throws NamingException {
            super(true);
            this.folder = folder;
        }

        /** Lists the entry names of the map a context name ends with. */
        public NamingEnumeration list(String name) throws NamingException {
            // Only the String forms of list and getAttributes read the map files; the Name forms
            // are not overridden here and go to InitialDirContext's own handling instead.
            List lines = read(name);
            List pairs = new ArrayList();
            for (int i = 0; i < lines.size(); i++) {
                String[] fields = (String[]) lines.get(i);
                pairs.add(new NameClassPair(fields[0], Attributes.class.getName()));
            }
            return new ListEnumeration(pairs.iterator());
        }

        /** Returns all attributes of the entry map/name, as RFC 2307 names them. */
        public Attributes getAttributes(String name, String[] ids) throws NamingException {
            // The ids argument is ignored and every attribute of the entry comes back, whereas
            // under the DirContext contract ids names the attributes to return, with null meaning
            // all and an empty array none.
            int slash = name.lastIndexOf('/');
            String key = name.substring(slash + 1);
            String map = mapName(name.substring(0, Math.max(slash, 0)));
            List lines = read(name.substring(0, Math.max(slash, 0)));
            for (int i = 0; i < lines.size(); i++) {
                String[] f = (String[]) lines.get(i);
                if (f[0].equals(key)) {
                    Attributes attrs = new BasicAttributes(true);
                    attrs.put("nisMapEntry", join(f));
                    if (map.equals("group")) {
                        attrs.put("objectClass", "posixGroup");
                        attrs.put("cn", f[0]);
                        attrs.put("userPassword", field(f, 1));
                        attrs.put("gidNumber", field(f, 2));
                        BasicAttribute members = new BasicAttribute("memberUid");
                        String[] uids = field(f, 3).split(",");
                        for (int j = 0; j < uids.length; j++) {
                            if (uids[j].length() > 0) {
                                members.add(uids[j]);
                            }
                        }
                        attrs.put(members);
                    } else {
                        attrs.put("objectClass", "posixAccount");
                        attrs.put("uid", f[0]);
                        attrs.put("userPassword", field(f, 1));
                        attrs.put("uidNumber", field(f, 2));
                        attrs.put("gidNumber", field(f, 3));
                        attrs.put("gecos", field(f, 4));
                        attrs.put("cn", field(f, 4).length() > 0 ? field(f, 4) : f[0]);
                        attrs.put("homeDirectory", field(f, 5));
                        attrs.put("loginShell", field(f, 6));
                    }
                    return attrs;
                }
            }
            throw new NameNotFoundException(name);
        }

        /** passwd from system/passwd or passwd.byname. */
        private static String mapName(String context) {
            String map = context.substring(context.lastIndexOf('/') + 1);
            return map.endsWith(".byname") ? map.substring(0, map.length() - 7) : map;
        }

        /** The map's lines split at ':', comments and blank lines left out. */
        private List read(String context) throws NamingException {
            File file = new File(folder, mapName(context));
            List lines = new ArrayList();
            try {
                BufferedReader in = new BufferedReader(new FileReader(file));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (line.trim().length() > 0 && !line.startsWith("#")) {
                            lines.add(line.split(":", -1));
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                NameNotFoundException ne = new NameNotFoundException("No NIS map " + file);
                ne.setRootCause(e);
                throw ne;
            }
            return lines;
        }

        private static String field(String[] fields, int i) {
            return i < fields.length ? fields[i] : "";
        }

        private static String join(String[] fields) {
            StringBuffer line = new StringBuffer(fields[0]);
            for (int i = 1; i < fields.length; i++) {
                line.append(':').append(fields[i]);
            }
            return line.toString();
        }
    }

    /** The entries of a list call. */
    static class ListEnumeration implements NamingEnumeration {
        private Iterator items;

        ListEnumeration(Iterator items) {
            this.items = items;
        }

        public boolean hasMore() {
            return items.hasNext();
        }

        public Object next() throws NoSuchElementException {
            return items.next();
        }

        public boolean hasMoreElements() {
            return items.hasNext();
        }

        public Object nextElement() {
            return items.next();
        }

        public void close() {
        }
    }
}
