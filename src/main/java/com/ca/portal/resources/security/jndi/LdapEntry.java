/*
 * Holds one directory entry as a DN and its attribute set. The attributes come either from a
 * caller that already has them, as LdapUtil.loadLdapEntry does for each search hit, or from a
 * subtree search rooted at the DN. Callers classify the entry as a user or a group by matching
 * values of an identifier attribute, read single values with an empty-string fallback, and read
 * member or memberOf lists as DN strings. A DN passed to the first constructor, and every member
 * value, go through removeSpaceAfterComma, so they come back lowercased with spaces around commas
 * removed.
 */
package com.ca.portal.resources.security.jndi;

import com.ca.portal.base.properties.LdapServer;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapEntry {

    private static final boolean DEBUG = false;

    private LdapServer ldapserver = null;

    private String dn = null;

    private Attributes attributes = null;
    
    /**
     * Filled by the first getMembers call that finds a member attribute, then returned as is by
     * every later call, whatever attributeName that call passes.
     */
    private String[] members = null;

    public void setLdapServer(LdapServer ldapserver) {
        this.ldapserver = ldapserver;
    }

    public LdapServer getLdapServer() {
        return ldapserver;
    }
    
    /**
     * The DN is normalized, e.g. "CN=Admins, OU=Staff" becomes "cn=admins,ou=staff". The
     * attributes are kept as given and may be null, in which case every reader returns its empty
     * answer.
     */
    public LdapEntry(String dn, Attributes attributes) {
        this.dn = removeSpaceAfterComma(dn);
        this.attributes = attributes;
    }

    /**
     * Here the DN is stored exactly as given. The match-all subtree search keeps the attributes of
     * the first result returned; with no result, attributes stays null. The connection is left
     * open for the caller.
     */
    public LdapEntry(DirContext ldapConnection, String dn)
            throws NamingException {
        this.dn = dn;

        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

        String filter = "(objectClass=*)";
        NamingEnumeration ne = ldapConnection.search(dn, filter, sc);
        if (ne.hasMore()) {

            SearchResult sr = (SearchResult) ne.next();

            this.attributes = sr.getAttributes();

            sr = null;
        }

        ne.close();

    }
    
    /**
     * A blank name or value switches to the default test, objectclass equal to
     * organizationalPerson or inetOrgPerson. Otherwise the single given value is looked for among
     * the named attribute's values.
     */
    public boolean isUserEntry(String identifierName, String identifierValue) {
        String[] identifierValues = new String[]{identifierValue};
        if (identifierName == null || identifierName.trim().length() == 0 
                || identifierValue == null || identifierValue.trim().length() == 0) {
            identifierName = "objectclass";
            identifierValues = new String[]{"organizationalPerson", "inetOrgPerson"};
        }
        return containsThisIdentifier(identifierName, identifierValues);
    }
    
    /**
     * Same fallback rule as isUserEntry, with groupOfNames or groupOfUniqueNames as the default
     * objectclass values.
     */
    public boolean isGroupEntry(String identifierName, String identifierValue) {
        String[] identifierValues = new String[]{identifierValue};
        if (identifierName == null || identifierName.trim().length() == 0 
                || identifierValue == null || identifierValue.trim().length() == 0) {
            identifierName = "objectclass";
            identifierValues = new String[]{"groupOfNames", "groupOfUniqueNames"};
        }
        return containsThisIdentifier(identifierName, identifierValues);
    }
    
    /**
     * True at the first pair of equal strings, ignoring case, e.g. objectclass values {top,
     * InetOrgPerson} match the wanted {organizationalPerson, inetOrgPerson}. A missing attribute,
     * null attributes or a failed read all give false.
     */
    public boolean containsThisIdentifier(String identifierName, String[] identifierValues) {
        String[] values = readIdentifierValues(identifierName);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                for (int j = 0; j < identifierValues.length; j++) {
                    if (value != null && value.equalsIgnoreCase(identifierValues[j])) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }
    
    /**
     * Keeps only String values, so binary values are skipped. Null comes back when there are no
     * attributes, when the attribute is absent, or when reading throws, because the exception is
     * swallowed while the array is still unset.
     */
    private String[] readIdentifierValues(String identifierName) {
        String[] array = null;
        if (this.attributes != null) {
            Attribute attr = attributes.get(identifierName);
            try {
                NamingEnumeration attrValues = (attr != null ? attr.getAll() : null);
                if (attrValues != null) {
                    ArrayList list = new ArrayList();
                    Object o = null;
                    while (attrValues.hasMore()) {
                        o = attrValues.next();
                        if (o instanceof String) {
                            list.add(o);
                        }
                    }
        
                    array = new String[list.size()];
                    list.toArray(array);
                    
                    return array;
                }
            } catch (Exception e) {
            }
        }
        return array;
    }
    
    public String getDn() {
        return dn;
    }

    /**
     * Only the first value is read. No attributes, no such attribute or a non-String first value
     * all give an empty string, never null.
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
     * The secondary attribute is read only when the primary yields an empty string, so a primary
     * stored as an empty string also falls through.
     */
    public String getValue(String primary, String secondary)
            throws NamingException {

        String value = getValue(primary);

        if ("".equals(value) && (secondary != null)) {

            value = getValue(secondary);

        }

        return value;

    }

    public String[] getMembers(String attributeName) throws NamingException {

        if (this.attributes == null) {

            return null;
        }
        
        if (members == null) {

            // Tried in order member, uniquemember, then the caller's name, so the caller's
            // attribute is used only when neither standard one exists.
            Attribute attr = this.attributes.get("member");

            if (attr == null) {
                attr = this.attributes.get("uniquemember"); 
            }

            if (attr == null && attributeName != null && attributeName.trim().length() != 0) {
                attr = this.attributes.get(attributeName.trim());
            }
            
            if (attr == null) {
                return null;
            }

            NamingEnumeration ne = attr.getAll();

            List list = new ArrayList();

            String oneValue = null;

            while (ne.hasMore()) {

                // Each value is cast to String, so a binary value throws ClassCastException. Each
                // value is normalized the same way as the DN from the first constructor.
                oneValue = (String) ne.next();

                list.add(removeSpaceAfterComma(oneValue));
            }

            this.members = new String[list.size()];

            list.toArray(this.members);
        }

        return members;
    }
    
    /**
     * Uses memberOf, and the caller's attribute only when memberOf is absent. Unlike getMembers,
     * nothing is cached, so each call reads the attributes again.
     */
    public String[] getMembersOf(String attributeName) throws NamingException {

        if (this.attributes == null) {

            return null;
        }
        
        Attribute attr = this.attributes.get("memberOf");
        
        if (attr == null && attributeName != null && attributeName.trim().length() != 0) {
            attr = this.attributes.get(attributeName.trim());
        }

        if (attr == null) {

            return null;
        }

        NamingEnumeration ne = attr.getAll();

        List list = new ArrayList();

        String oneValue = null;

        while (ne.hasMore()) {

            oneValue = (String) ne.next();

            list.add(removeSpaceAfterComma(oneValue));
        }

        String[] memberOf = new String[list.size()];

        list.toArray(memberOf);

        return memberOf;
    }
    
    /**
     * Afterwards getMembers and getMembersOf return null and getValue returns an empty string,
     * while getDn still works.
     */
    public void destroy() {
        if (this.attributes != null) {
            this.attributes = null;
        }
    }
    
    /**
     * Splits on commas, trims each part, rejoins with single commas and lowercases.
     * StringTokenizer skips empty parts, so "a=1,,b=2" gives "a=1,b=2". A null DN makes the
     * tokenizer throw NullPointerException, which is turned into a null result.
     */
    private static String removeSpaceAfterComma(String dn) {
        try {
            StringBuffer sb = new StringBuffer();
            StringTokenizer st = new StringTokenizer(dn, ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                sb.append(",").append(token.trim());
            }
            String almost = sb.toString();
            if (almost.startsWith(",")) {
                almost = almost.substring(1);
            }
            return almost.toLowerCase();
        } catch (NullPointerException e) {
            return null;
        }        
    }
    
}
