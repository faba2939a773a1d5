/*
 * Looks up a single group entry and reads its attributes. The search constructor opens its own
 * directory context from the environment and searches the group context with an AND of the group
 * class filter and groupAttribute=escaped name. It keeps the first match's attributes and closes
 * the context; the other constructor wraps attributes already in hand. Readers give a single value
 * or the raw member DNs, with empty or null answers when no group was found.
 */
package com.ca.portal.resources.security.jndi;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapGroup {

    /**
     * A filter body without outer parentheses; the constructor adds them. A custom groupIdentifier
     * must be written the same way, e.g. objectclass=group.
     */
    public static final String GROUP_IDENTIFIER_DEFAULT = "|(objectclass=groupOfNames)(objectclass=groupOfUniqueNames)";

    private boolean DEBUG = false;

    private Attributes m_attributes = null;

    public LdapGroup(Attributes attributes) {
        m_attributes = attributes;
    }

    public LdapGroup(Hashtable env, String groupContext,
            String groupIdentifier, String groupAttribute, String groupName)
            throws NamingException {

        DirContext dirContext = new InitialDirContext(env);

        // groupName must not be null, since escape reads its length. With defaults, groupAttribute
        // cn and name "a*b", the filter is
        // (&(|(objectclass=groupOfNames)(objectclass=groupOfUniqueNames))(cn=a\2ab)).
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

        if (DEBUG) {

            System.err.println(new StringBuffer("In LdapGroup, filter=")
                    .append(filter).toString());
        }

        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration ne = dirContext.search(groupContext, filter, sc);

        // Only the first match is kept; with no match, m_attributes stays null.
        if (ne.hasMore()) {

            SearchResult sr = (SearchResult) ne.next();

            if (DEBUG) {

                LdapUtil.printSearchResult(sr);
            }

            m_attributes = sr.getAttributes();

        }

        ne.close();

        // The context is closed here, so afterwards the object holds only the attributes.
        dirContext.close();

    }

    public String getGroupName(String groupAttribute) throws NamingException {

        return getValue(groupAttribute);

    }

    /**
     * Prefers member over uniquemember. Values are returned as stored, without the lowercasing
     * that LdapEntry.getMembers applies.
     */
    public String[] getMembers() throws NamingException {

        if (m_attributes == null) {

            return null;

        }

        Attribute attr = m_attributes.get("member");
        
        if (attr == null) {
          attr = m_attributes.get("uniquemember");
          if (attr == null) {
            return null;
          }
        }

        NamingEnumeration ne = attr.getAll();

        List list = new ArrayList();

        String oneValue = null;

        while (ne.hasMore()) {

            oneValue = (String) ne.next();

            list.add(oneValue);

        }

        String[] dnArray = new String[list.size()];

        list.toArray(dnArray);

        return dnArray;

    }

    /**
     * Reads the first value only; anything missing or not a String gives an empty string.
     */
    public String getValue(String attribute) throws NamingException {

        Attribute attr = (m_attributes != null) ? m_attributes.get(attribute)
                : null;

        Object o = (attr != null) ? attr.get() : null;

        if ((o != null) && (o instanceof String)) {

            return (String) o;

        } else {

            return "";

        }

    }

    /**
     * Backslash is replaced in the same single pass, so inserted escapes are never escaped again:
     * "a\*" becomes "a\5c\2a".
     */
    private String escape(String groupName) {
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

    public static void main(String[] args) {

    }

}
