package com.ca.portal.resources.util;

import com.ca.portal.base.properties.LdapServer;
import com.ca.portal.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

/**
 * This class dumps specified ldap servers to LDIF (LDAP flat file)
 *   format.
 */
public class LdapDump extends PropFile {

  private int count;
  private PrintWriter out;
  private int ldapNum;

  public LdapDump() {
    super("ldap.properties");
  }

  /**
   * Reads numbered keys, such as url.2 for server 2. Every call reloads the file.
   */
  public String getProperty(String propertyName, int num) throws IOException {
    load();
    return get(propertyName + "." + num);
  }
  
  public static void main(String[] args) {
    LdapDump ld = new LdapDump();
    ld.dump();
  }
  
  private void dump() {
    try {
      // Without out.file the dump goes to standard output. Closing the writer in finally then also
      // closes System.out.
      if (get("out.file") == null) {
        out = new PrintWriter(System.out);
      } else {
        out = new PrintWriter(new FileWriter(get("out.file")));
      }   
      out.println("dn: ou=Headquarters,o=exampleorg");
      out.println("o: exampleorg");
      out.println("objectclass: organization");
      out.println();

      // Set up environment for creating initial context
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.BATCHSIZE, "100");
      LdapServer.putIfSet(env, Context.SECURITY_AUTHENTICATION, get("admin.authentication"));
      LdapServer.putIfSet(env, Context.SECURITY_PRINCIPAL, get("admin.principal"));
      LdapServer.putIfSet(env, Context.SECURITY_CREDENTIALS, get("admin.credentials"));
      
      Attributes searchAttrs = new BasicAttributes();

      
      // Loop through all LDAP servers specified in the properties file
      StringTokenizer st = new StringTokenizer(get("import.order"), ",", false);
      while (st.hasMoreTokens()) {
        String ldapNumStr = st.nextToken();
        try {
          // If a token is not a number, the previous server number is used again.
          ldapNum = Integer.parseInt(ldapNumStr);
        } catch (NumberFormatException nfe) {
          Log.log(nfe);
        }
        LdapServer.putIfSet(env, Context.PROVIDER_URL, getProperty("url", ldapNum));
        
        try {
          // Create the initial context
          DirContext ctx = new InitialDirContext(env);
          
          // Write each search result out as an LDIF record
          count = 0;
          // Uses the attribute property as the search base name, with empty matching attributes.
          NamingEnumeration ne = ctx.search(getProperty("attribute", ldapNum), searchAttrs);
          if (ne != null) {
            while (ne.hasMore()) {
              add(ctx, (SearchResult) ne.next());
            }
          }
          
        } catch (Exception e) {
          Log.log(e);
        }
      }
    } catch (IOException ie) {
      Log.log(ie);
    } finally {
      if (out != null) {
        out.close();
      }
    }
  }

  /**
   * Writes one LDIF record: the dn, then one line per string value. Non-string values, such as
   * binary values, are written with an empty value.
   */
  private void add(DirContext ctx, SearchResult sr) throws IOException {
    Attributes attrs = sr.getAttributes();
    try {
      out.println("dn:" + lookup(attrs, "distinguishedName", null));
      NamingEnumeration ne = attrs.getIDs();
      while (ne.hasMore()) {
        Object id = ne.next();
        if (id instanceof String) {
          Attribute attr = attrs.get((String) id);
          if (attr == null) {
            out.print(id);
            out.print(":");
            // Under the JNDI contract the ID came from attrs, so this branch is expected not to
            // run.
            out.println(lookup(attrs, (String) id));
          } else {
            NamingEnumeration values = attr.getAll();
            while (values.hasMore()) {
              Object value = values.next();
              if (value instanceof String) {
                out.print(id);
                out.print(":");
                out.println(value);
              } else {
                out.print(id);
                out.println(":");
              }
            }
          }
        }
      }
    } catch (NamingException ne) {
      Log.log(ne);
    }
    out.println();
    count++;
  }
  
  /**
   * Looks up the named attribute in the ldap record, gets the associated
   * value as a string and returns it.
   * @param attrs ldap record
   * @param name name of attribute
   */
  private String lookup(Attributes attrs, String name) {
    Attribute attr = attrs.get(name);
    if (attr == null) {
      return "";
    }
    try {
      Object val = attr.get();
      if (val != null && val instanceof String) {
        return (String) val;
      } else {
        return "";
      }
    } catch (NamingException ne) {
      System.out.println("NamingException:  " + ne.getMessage());
      Log.log(ne);
      return "";
    }
  }
  
  /**
   * Get the given attribute's value as a string
   * @param attr the attribute to get
   */
  private String lookup(Attribute attr, String name) {
    try {
      Object val = attr.get();
      if (val != null && val instanceof String) {
        return (String) val;
      } else {
        return "";
      }
    } catch (NamingException ne) {
      Log.log(ne);
      return "";
    }
  }

  /**
   * Looks up primary name in ldap record, if that doesn't exist tries to lookup
   *   the secondary name.
   * @param attrs ldap record
   * @param primary attribute name to try first
   * @param secondary attribute name to try second
   */
  private String lookup(Attributes attrs, String primary, String secondary) {
    String result = lookup(attrs, primary);
    // The secondary name is tried only when the primary is missing, not a string, or empty.
    if ("".equals(result) && secondary != null) {
      result = lookup(attrs, secondary);
    }
    return result;
  }
}
