/*
 * Finds one user entry and wraps its DN and attributes. One constructor searches a user context
 * with an AND of the user class filter and the escaped user name, resolves the first match's full
 * DN through a lookup, and closes the given context. Another points the environment's provider URL
 * at a known DN, searches from there and then restores the URL. The remaining methods read single
 * values with fallback and the raw memberOf list.
 */
package com.ca.portal.resources.security.jndi;

import com.ca.portal.base.properties.LdapServer;
import com.ca.portal.resources.util.StringUtil;
import com.ca.portal.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapUser {

    public static final String USER_IDENTIFIER_DEFAULT = "objectclass=organizationalPerson";

    private String dn = null;

    private Attributes attributes = null;

    private static final boolean DEBUG = false;

    public LdapUser(String dn, Attributes a) {
        this.dn = dn;
        this.attributes = a;
    }

    /**
     * Closes the passed-in context before returning or throwing, so the caller must not reuse it.
     * With the default identifier, userAttribute uid and name "j(x", the filter is
     * (&(objectclass=organizationalPerson)(uid=j\28x)). With no match, dn and attributes stay
     * null.
     */
    public LdapUser(DirContext dirContext, String userIdentifier, String userContext,
            String userAttribute, String userName) throws NamingException {

        String userIdentifierValue = USER_IDENTIFIER_DEFAULT;
        if (userIdentifier != null && userIdentifier.trim().length() > 0) {
            userIdentifierValue = userIdentifier.trim();
        }
        
        String filter = new StringBuffer("(").append(userIdentifierValue).append(")")
                .toString();

        filter = new StringBuffer("(&").append(filter).append("(").append(
                userAttribute).append("=").append(escapeFilterValue(userName)).append("))")
                .toString();

        SearchControls sc = new SearchControls();

        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration ne = null;
        try {
        ne = dirContext.search(userContext, filter, sc);

        String append = null;
        // The trimmed context is added to relative result names, e.g. "cn=x" found under
        // "ou=people" is looked up as "cn=x,ou=people".
        if (userContext != null && userContext.trim().length() > 0) {
            append = "," + userContext.trim();
        }
        if (ne.hasMore()) {

            SearchResult sr = (SearchResult) ne.next();

            String fullDn = null;

            try {

                // The search result name is relative to the user context,
                // so the full DN is resolved through a lookup.
                String bindingName = sr.getName();

                if (sr.isRelative() && append != null) {
                    bindingName = bindingName + append;
                }

                // Looking up the entry and asking its name in the namespace gives the DN,
                // including any base from the provider URL. If that fails, the error is logged and
                // dn stays null, but the attributes are still kept.
                Context con = (Context) dirContext.lookup(bindingName);

                fullDn = con.getNameInNamespace();

                con.close();

            } catch (Exception e) {

                Log.log(e);

            }

            this.dn = fullDn;
            this.attributes = sr.getAttributes();

        }
        } finally {
            // Nested so the context is closed even when closing the enumeration throws.
            try {
                if (ne != null) {
                    ne.close();
                }
            } finally {
                dirContext.close();
            }
        }

    }
    
    public LdapUser(Hashtable env, String userIdentifier, String userContext,
            String userAttribute, String userName) throws NamingException {
        // The context built here is closed by the delegated constructor.
        this(new InitialDirContext(env), userIdentifier, userContext, userAttribute, userName);
    }

    /**
     * env is changed while this runs and PROVIDER_URL is put back before this returns or throws.
     */
    public LdapUser(Hashtable env, String userIdentifier, String dn)
            throws NamingException {

        this.dn = dn;
        String old_url = (String) env.get("java.naming.provider.url");
        int lastslash = old_url.lastIndexOf("/");
        String new_url = "";
        if (lastslash != -1 && lastslash > 6) {
            new_url = new StringBuffer(old_url.substring(0, lastslash))
                    .append("/").append(dn).toString();
        } else {
            new_url = new StringBuffer(old_url).append("/").append(dn)
                    .toString();
        }
        // a space ends a provider URL (it separates a list of them), so the DN's spaces are encoded
        new_url = StringUtil.replaceAll(new_url, " ", "%20");
        env.put("java.naming.provider.url", new_url);
        DirContext dirContext = null;
        NamingEnumeration ne = null;
        try {
        // The context's base is now the DN, so searching from the empty name starts at that entry;
        // the first match's attributes are kept.
        dirContext = new InitialDirContext(env);

        String userIdentifierValue = USER_IDENTIFIER_DEFAULT;
        if (userIdentifier != null && userIdentifier.trim().length() > 0) {
            userIdentifierValue = userIdentifier.trim();
        }
        String filter = new StringBuffer("(").append(userIdentifierValue).append(")").toString();

        SearchControls sc = new SearchControls();

        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        ne = dirContext.search("", filter, sc);
        if (ne.hasMore()) {

            SearchResult sr = (SearchResult) ne.next();

            this.attributes = sr.getAttributes();

            sr = null;

        }
        } finally {
            // Put back before anything is closed, so the shared env is restored even when
            // connecting or searching fails.
            env.put("java.naming.provider.url", old_url);
            try {
                if (ne != null) {
                    ne.close();
                }
            } finally {
                if (dirContext != null) {
                    dirContext.close();
                }
            }
        }

    }

    public String getDn() {
        return this.dn;
    }

    public String getUserName(String userAttribute) throws NamingException {

        return getValue(userAttribute);

    }

    /**
     * Values are returned as stored. The result is null, not an empty list, when there are no
     * attributes or no memberOf.
     */
    public List getMemberOf() throws NamingException {

        if (attributes == null) {

            return null;
        }

        Attribute attr = attributes.get("memberOf");

        if (attr == null) {

            return null;

        }

        NamingEnumeration ne = attr.getAll();

        List list = new ArrayList();

        String oneValue = null;

        while (ne.hasMore()) {

            oneValue = (String) ne.next();

            list.add(oneValue);

        }

        return list;
    }

    /**
     * First value only; a missing attribute or a non-String value gives an empty string.
     */
    public String getValue(String attribute) throws NamingException {

        Attribute attr = (this.attributes != null) ? this.attributes
                .get(attribute) : null;
        Object o = (attr != null) ? attr.get() : null;

        if ((o != null) && (o instanceof String)) {

            return (String) o;

        } else {

            return "";

        }

    }

    /**
     * The secondary attribute is read only when the primary yields an empty string.
     */
    public String getValue(String primary, String secondary)
            throws NamingException {

        String value = getValue(primary);

        if ("".equals(value) && (secondary != null)) {

            value = getValue(secondary);

        }

        return value;

    }

    public void destroy() {
        if (this.attributes != null) {
            this.attributes = null;
        }
    }

    // Escapes the characters that have a special meaning in an LDAP filter value.
    private static String escapeFilterValue(String value) {
        // Null passes through as null. Backslash is escaped in the same single pass, so "a\("
        // becomes "a\5c\28".
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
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

    /**
     * Expects one argument, a properties file read through LdapUtil.ldapProperties for url and the
     * admin.* settings. These go into a JNDI environment for the LDAP context factory, and the
     * memberOf values of the fixed DN are printed one per line. Naming errors are logged.
     */
    public static void main(String[] args) throws Exception {

        if (args.length != 1) {
            System.err
                    .println("Usage: java com.ca.portal.resources.security.jndi.LdapUsers propertyfile");
            return;
        }

        String contextFactory = "com.sun.jndi.ldap.LdapCtxFactory";

        Properties p = LdapUtil.ldapProperties(args[0]);

        String providerURL = p.getProperty("url");
        String securityPrincipal = p.getProperty("admin.principal");
        String securityCrentials = p.getProperty("admin.credentials");
        String securityAuthentication = p.getProperty("admin.authentication");
        String userContext = p.getProperty("user.context");

        try {

            Hashtable env = new Hashtable();

            env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
            LdapServer.putIfSet(env, Context.PROVIDER_URL, providerURL);
            LdapServer.putIfSet(env, Context.SECURITY_AUTHENTICATION, securityAuthentication);
            LdapServer.putIfSet(env, Context.SECURITY_PRINCIPAL, securityPrincipal);
            LdapServer.putIfSet(env, Context.SECURITY_CREDENTIALS, securityCrentials);

            String   dn  = "cn=Sample User,cn=Recipients,ou=NA-West,o=EXAMPLEORG";
            LdapUser user = new LdapUser(env, USER_IDENTIFIER_DEFAULT, dn);
            List     list = user.getMemberOf();

            if (list != null) {
              Iterator iter = list.iterator();
              while (iter.hasNext()) {
                System.out.println(iter.next());
                }
            }


        } catch (NamingException e) {

            Log.log(e);

        }

    }

}
