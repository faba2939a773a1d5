/*
 * Starts an in-memory LDAP directory holding one group of two people, then starts the portal with
 * LDAP settings that point at it and an import schedule of one minute. The test ticks the portal
 * until the group arrives. It then checks how the existing admin account was merged with the
 * directory entry and that the second person was not added. Finally it checks that logging in now
 * uses the directory password instead of the portal's own.
 */
package com.ca.portal.base.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.portal.base.PortalFixture;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.User;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

/**
 * With ldap.properties pointed at a directory and a schedule set, the portal imports its groups
 * and users page by page: the directory's admin becomes an LDAP user who logs in with the
 * directory password, and a new user is refused by the licence.
 */
public class LdapStartTest {

    @BeforeClass
    public static void startDirectoryThenPortal() throws Exception {
        // Every entry added below hangs under this base DN. The extra credentials let a client
        // bind as the admin DN.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        directory.add("dn: uid=admin,ou=people,dc=example,dc=com", "objectClass: organizationalPerson", "objectClass: inetOrgPerson",
            "uid: admin", "cn: Portal Admin", "sn: Admin", "givenName: Portal", "userPassword: dirsecret");
        directory.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: organizationalPerson", "objectClass: inetOrgPerson",
            "uid: alice", "cn: Alice Smith", "sn: Smith", "userPassword: alicepw");
        // The group lists both people as members, so an import that follows membership reaches
        // both of them.
        directory.add("dn: cn=staff,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: staff",
            "member: uid=admin,ou=people,dc=example,dc=com", "member: uid=alice,ou=people,dc=example,dc=com");
        // getListenPort is read only after startListening, because the port is known once the
        // listener is up.
        directory.startListening();
        // A setting with a file prefix is sent to that properties file, so url.0 and the schedule
        // end up in ldap.properties.
        PortalFixture.start("target/test-portal", new String[] {"host.port=1",
            "ldap.properties:url.0=ldap://localhost:" + directory.getListenPort() + "/", "ldap.properties:schedule.interval.minutes=1"});
    }

    @Test
    public void scheduledImportMakesTheAdminAnLdapUser() throws Exception {
        // Up to 20 rounds of a tick followed by a half-second wait, about ten seconds, until the
        // group exists.
        for (int i = 0; i < 20 && GroupDbAdapter.getGroup("staff") == null; i++) {
            PortalFixture.tick();
            Thread.sleep(500);
        }
        assertNotNull(GroupDbAdapter.getGroup("staff"));
        User admin = UserDbAdapter.getUser("admin");
        // The marker password shows the account is now tied to the directory. The first name comes
        // from the entry's givenName.
        assertEquals("?LDAP0", admin.getObjectRec().getPassword());
        assertEquals("Portal", admin.getUserRec().getFirstName());
        // The licence refuses the second user, so no portal account appears for alice.
        assertNull(UserDbAdapter.getUser("alice"));

        assertNotNull(PortalDatabase.isUserAuthorized("admin", "dirsecret", null));
        // Once the account belongs to the directory, the portal's own password for it no longer
        // authorizes the login.
        assertNull(PortalDatabase.isUserAuthorized("admin", "admin", null));
    }
}
