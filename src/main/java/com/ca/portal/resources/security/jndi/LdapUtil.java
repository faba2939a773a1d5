/*
 * Lists directory entries for user and group searches as LdapEntry objects. loadLdapUsers and both
 * loadLdapGroups only build a filter, which is the class filter in parentheses, optionally ANDed
 * with an escaped name match, and pass it to loadLdapEntry. That method repeats a subtree search
 * page by page, following the server's paged-results cookie, and completes each relative name with
 * the search context. It puts the context's original request controls back before returning or
 * throwing. ldapProperties and printSearchResult are helpers for loading settings and logging an
 * entry.
 */
package com.ca.portal.resources.security.jndi;

import com.ca.portal.util.Log;
import com.sun.jndi.ldap.ctl.PagedResultsControl;
import com.sun.jndi.ldap.ctl.PagedResultsResponseControl;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

public class LdapUtil {

    public static final boolean DEBUG = false;

    /**
     * Filter bodies without outer parentheses; callers wrap them, and custom identifiers are
     * expected in the same form.
     */
    public static final String GROUP_IDENTIFIER_DEFAULT = "|(objectclass=groupOfNames)(objectclass=groupOfUniqueNames)";

    public static final String USER_IDENTIFIER_DEFAULT = "objectclass=organizationalPerson";

    /**
     * The connection must be an LdapContext because loadLdapEntry casts it. Example: identifier
     * "objectclass=person" gives the filter (objectclass=person); a blank one gives
     * (objectclass=organizationalPerson).
     */
    public static LdapEntry[] loadLdapUsers(DirContext ldapConnection, String userIdentifier, String userContext)
        throws NamingException {

        String userIdentifierValue = USER_IDENTIFIER_DEFAULT;
        if (userIdentifier != null && userIdentifier.trim().length() > 0) {
            userIdentifierValue = userIdentifier.trim();
        }
        
        String filter = new StringBuffer("(").append(userIdentifierValue).append(")").toString();
        
        return loadLdapEntry(ldapConnection, filter, userContext);
    }
    
    /**
     * Searches every group under the context with only the class filter.
     */
    public static LdapEntry[] loadLdapGroups(DirContext ldapConnection, String groupIdentifier, String groupContext) 
        throws NamingException {
        
        String OBCLASS_GROUP = GROUP_IDENTIFIER_DEFAULT;
        if (groupIdentifier != null && groupIdentifier.trim().length() > 0) {
            OBCLASS_GROUP = groupIdentifier.trim();
        }

        String filter = new StringBuffer("(").append(OBCLASS_GROUP)
                .append(")").toString();
        
        return loadLdapEntry(ldapConnection, filter, groupContext);        
    }

    /**
     * The argument order differs here: context comes before identifier, unlike the three-argument
     * overload. groupName must not be null. With defaults, attribute cn and name "a(b", the filter
     * is (&(|(objectclass=groupOfNames)(objectclass=groupOfUniqueNames))(cn=a\28b)).
     */
    public static LdapEntry[] loadLdapGroups(DirContext ldapConnection,
            String groupContext, String groupIdentifier, String groupAttribute,
            String groupName) throws NamingException {

        groupName = escape(groupName);

        String OBCLASS_GROUP = GROUP_IDENTIFIER_DEFAULT;
        if (groupIdentifier != null
                && groupIdentifier.trim().length() > 0) {
            OBCLASS_GROUP = groupIdentifier.trim();
        }

        String filter = new StringBuffer("(").append(OBCLASS_GROUP)
                .append(")").toString();

        filter = new StringBuffer("(&").append(filter).append("(")
                .append(groupAttribute).append("=").append(groupName).append(
                        "))").toString();

        return loadLdapEntry(ldapConnection, filter, groupContext);
    }
    
    /**
     * Throws the search failure rather than returning a partial result; DNs are built as the
     * relative name plus the trimmed context.
     */
    public static LdapEntry[] loadLdapEntry(DirContext ldapConnection, String filter, String context) 
            throws NamingException {
        // Created on the first page and shared by all pages, so entries from every page end up in
        // one array.
        ArrayList entryList = null;

        // Used only for follow-up pages; the first search goes out with whatever request controls
        // the context already has.
        int pageSize = 500;
        
        LdapContext ldapctx = (LdapContext) ldapConnection;

        NamingEnumeration ne = null;
        
        String append = null;
        if (context != null && context.trim().length() > 0) {
            append = context.trim();
        }

        byte[] cookie = null;

        // Saved so that the paging control set below does not stay on the shared context after
        // this call.
        Control[] savedControls = ldapctx.getRequestControls();

        // Any error in the paging loop is held here so that cleanup runs before it is rethrown.
        NamingException failure = null;

        SearchResult sr = null;

        try {

            SearchControls sc = new SearchControls();

            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            
            do { // do-while loop is needed for paging.

                ne = ldapctx.search(context, filter, sc);

                if ((ne != null) & (entryList == null)) {

                    entryList = new ArrayList();

                }

                while (ne.hasMore()) {

                    try {

                        sr = (SearchResult) ne.next();

                        String fullDn = null;

                        try {

                            // Relative names are completed with the search context.
                            String bindingName = sr.getName();
                            // E.g. "cn=g1" under context "ou=groups" becomes "cn=g1,ou=groups". An
                            // empty name, meaning the context entry itself, becomes "ou=groups".
                            // Without a context, the name is used as is.
                            if (sr.isRelative() && append != null) {
                                if (bindingName == null || bindingName.trim().length() == 0) {
                                  bindingName = append;
                                } else {
                                  bindingName = new StringBuffer(bindingName)
                                         .append(",").append(append).toString();
                                }
                            }
                            fullDn = bindingName;
                        } catch (Exception e) {
                            Log.log(e);
                        }
                        // LdapEntry lowercases this DN and removes spaces after commas.
                        entryList.add(new LdapEntry(fullDn, sr.getAttributes()));

                    } catch (Exception e) {
                        // A failure on one result is logged and that result is skipped; the loop
                        // goes on with the next.
                        Log.log(e);
                    }
                }

                // parseControls never returns null. An empty array, meaning no cookie or an empty
                // one, ends the do-while loop after this page.
                cookie = parseControls(ldapctx.getResponseControls());

                if (cookie != null && cookie.length > 0) {

                    // The next page repeats the same search carrying the server's cookie. CRITICAL
                    // asks the server to fail rather than ignore paging.
                    PagedResultsControl prc = new PagedResultsControl(pageSize,
                            cookie, Control.CRITICAL);

                    // These controls stay set on the context for the following pages; the saved
                    // controls are put back before this method returns.
                    ldapctx.setRequestControls(new Control[] { prc });

                }

            } while ((cookie != null) && (cookie.length != 0));

        } catch (IOException e) {

            // Wrapped into a NamingException with the IOException as root cause, so callers see
            // only NamingException.
            Log.log(e);
            failure = new NamingException(e.getMessage());
            failure.setRootCause(e);

        } catch (Exception e) {

            Log.log(e);
            if (e instanceof NamingException) {
                failure = (NamingException) e;
            } else {
                failure = new NamingException(e.getMessage());
                failure.setRootCause(e);
            }

        }

        try {
            ne.close();
        } catch (Exception e) {
            Log.log(e);
        }

        // Runs on both the success and failure paths, before any rethrow.
        ldapctx.setRequestControls(savedControls);

        if (failure != null) {
            throw failure;
        }

        LdapEntry[] entries = null;

        if (entryList != null) {

            entries = new LdapEntry[entryList.size()];

            entryList.toArray(entries);

        }

        return entries;
    }

    /**
     * Returns the cookie of the last paged-results response control in the array. It returns an
     * empty array when there is no such control or it carries no cookie; an empty cookie is how
     * the server signals the last page.
     */
    private static byte[] parseControls(Control[] controls)
            throws NamingException {

        byte[] cookie = null;

        if (controls != null) {

            for (int i = 0; i < controls.length; i++) {

                if (controls[i] instanceof PagedResultsResponseControl) {

                    PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];

                    int total = prrc.getResultSize();

                    cookie = prrc.getCookie();

                }
            }
        }

        return (cookie == null) ? new byte[0] : cookie;

    }

    // Escapes the characters that have a special meaning in an LDAP filter value.
    private static String escape(String groupName) {
        // Example: "r&d (eu)" becomes "r&d \28eu\29". Backslash is handled in the same pass, so
        // inserted escapes are not escaped again.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < groupName.length(); i++) {
            char c = groupName.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static Properties ldapProperties(String filename) throws Exception {

        Properties p = new Properties();

        p.load(new FileInputStream(filename));

        return p;

    }

    /**
     * Logs the entry name, then each attribute's first value as id:value. Every later value goes
     * on its own line, indented by the id's length plus one so it lines up; for id cn the lines
     * read "cn:a" then "   b".
     */
    public static void printSearchResult(SearchResult sr)
            throws NamingException {

        Attributes all = sr.getAttributes();

        NamingEnumeration enumer = all.getAll();

        Log.log("---------------------------------------------");
        Log.log(new StringBuffer(">>>>").append(sr.getName()).toString());

        while (enumer.hasMore()) {

            Attribute attribute = (Attribute) enumer.next();
            String id = attribute.getID();

            NamingEnumeration attrValues = attribute.getAll();

            int length = id.length();

            String space = "";

            for (int i = 0; i < length; i++) {

                space = new StringBuffer(space).append(" ").toString();

            }
            int index = 0;

            Object o = null;

            while (attrValues.hasMore()) {

                o = attrValues.next();

                if (index == 0) {

                    if (o instanceof String) {

                        Log.log(new StringBuffer(id).append(":").append(
                                (String) o).toString());

                    } else {

                        Log
                                .log(new StringBuffer(id).append(":")
                                        .append(o).toString());

                    }

                } else {

                    if (o instanceof String) {

                        Log.log(new StringBuffer(space).append(" ").append(
                                (String) o).toString());

                    } else {

                        Log.log(new StringBuffer(space).append(" ").append(o)
                                .toString());

                    }

                }

                index++;

            }

        }

        enumer.close();

    }

}
