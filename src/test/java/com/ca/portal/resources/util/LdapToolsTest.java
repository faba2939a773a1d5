/*
 * Starts an in-memory UnboundID directory on the loopback address before any test and shuts it
 * down after all of them. It holds two trees: people and groups under dc=example,dc=com, and an
 * organisation under o=EXAMPLEORG. Each test runs one tool against its URL: the Importer in ldap
 * mode and LdapDump as separate processes in their own folders, and LdapUser.main in this JVM with
 * System.out captured. The Importer must insert the group while the licence refuses users,
 * LdapDump must write the people entries to an LDIF file, and LdapUser must print the sample
 * user's memberOf group.
 */
package com.ca.portal.resources.util;

import static org.junit.Assert.assertTrue;

import com.ca.portal.base.Tools;
import com.ca.portal.base.importer.Importer;
import com.ca.portal.resources.security.jndi.LdapUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The tools that read an LDAP directory, against one on this machine: the Importer's ldap mode,
 * LdapDump and LdapUser, each the way its README command runs it.
 */
public class LdapToolsTest {

    /**
     * Shared by all tests; url holds the server's address once it is listening.
     */
    private static InMemoryDirectoryServer ldap;
    private static String url;

    @BeforeClass
    public static void startDirectory() throws Exception {
        // Two base DNs, so both the dc=example tree and the o=EXAMPLEORG tree can hold entries.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com", "o=EXAMPLEORG");
        // The bind DN and password that every tool's properties below use.
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // Port 0 takes a free port, which is read back after listening starts.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // no schema check, so the sample user can hold the memberOf values LdapUser prints
        config.setSchema(null);
        ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        // jdoe is the one entry under ou=people, the context the Importer and LdapDump both read.
        ldap.add("dn: uid=jdoe,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe",
            "cn: John Doe", "sn: Doe", "mail: jdoe@localhost");
        // The group's member value names jdoe, so the group and the user are linked.
        ldap.add("dn: cn=Engineers,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: Engineers",
            "member: uid=jdoe,ou=people,dc=example,dc=com");
        ldap.add("dn: o=EXAMPLEORG", "objectClass: organization", "o: EXAMPLEORG");
        ldap.add("dn: ou=NA-West,o=EXAMPLEORG", "objectClass: organizationalUnit", "ou: NA-West");
        ldap.add("dn: cn=Recipients,ou=NA-West,o=EXAMPLEORG", "objectClass: organizationalRole", "cn: Recipients");
        // The memberOf value is what LdapUser must print.
        ldap.add("dn: cn=Sample User,cn=Recipients,ou=NA-West,o=EXAMPLEORG", "objectClass: organizationalPerson",
            "cn: Sample User", "sn: User", "memberOf: cn=Engineers,ou=groups,dc=example,dc=com");
        ldap.startListening();
        url = "ldap://127.0.0.1:" + ldap.getListenPort();
    }

    @AfterClass
    public static void stopDirectory() {
        // true also closes connections still open.
        ldap.shutDown(true);
    }

    @Test
    public void importerBringsTheGroupAndTheLicenceRefusesTheUser() throws Exception {
        File home = Tools.home("importer-ldap");
        // One directory with index 0, users keyed by uid, and the log written to logs/ldap.log
        // under the home.
        Tools.write(new File(home, "properties/ldap.properties"), "num=1\nimport.order=0\nlog.file=ldap.log\n"
            + "url.0=" + url + "\nadmin.authentication.0=simple\nadmin.principal.0=cn=admin\nadmin.credentials.0=secret\n"
            + "group.context.0=ou=groups,dc=example,dc=com\nuser.context.0=ou=people,dc=example,dc=com\n"
            + "user.attribute.0=uid\ngroup.all.0=1\n");
        // portal.dir ends in a slash; both the process output and its log are checked.
        String out = Tools.run(home, "-Dportal.dir=" + home + "/", Importer.class.getName(), "ldap");
        assertTrue(out, out.contains("License information invalid."));
        String log = Tools.read(new File(home, "logs/ldap.log"));
        assertTrue(log, log.contains("inserted groupname Engineers"));
        // No user is inserted, matching the licence message in the output.
        assertTrue(log, log.contains("Users Inserted: 0"));
    }

    @Test
    public void ldapDumpWritesTheEntriesUnderTheBase() throws Exception {
        File dir = new File("target/ldapdump").getAbsoluteFile();
        // The server and base settings carry the .0 index; the admin settings and out.file have
        // none.
        Tools.write(new File(dir, "ldap.properties"), "import.order=0\nurl.0=" + url
            + "\nattribute.0=ou=people,dc=example,dc=com\nadmin.authentication=simple\nadmin.principal=cn=admin\n"
            + "admin.credentials=secret\nout.file=dump.ldif\n");
        Tools.run(dir, LdapDump.class.getName());
        String dump = Tools.read(new File(dir, "dump.ldif"));
        // Entries are written as name:value lines, with no space after the colon.
        assertTrue(dump, dump.contains("\nuid:jdoe\n") && dump.contains("\nmail:jdoe@localhost\n"));
    }

    @Test
    public void ldapUserPrintsTheGroupsOfTheSampleUser() throws Exception {
        // Tools.write returns the file it wrote, whose path is passed to LdapUser as its only
        // argument.
        File props = Tools.write(new File("target/ldapuser.properties"), "url=" + url
            + "\nadmin.authentication=simple\nadmin.principal=cn=admin\nadmin.credentials=secret\n");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // LdapUser.main prints to System.out, so it is swapped for a buffer and put back in the
        // finally block even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            LdapUser.main(new String[] {props.getPath()});
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString(), buf.toString().contains("cn=Engineers,ou=groups,dc=example,dc=com"));
    }
}
