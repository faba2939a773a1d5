package com.ca.portal.base.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.portal.base.PortalFixture;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.dbadapter.UserDbAdapter;

/**
 * With nis.properties pointed at the NIS maps (files here, read by the NIS provider's stand-in)
 * and a schedule set, the portal imports the passwd map: the admin becomes a NIS user who logs in
 * with the password of the map, and a new user is refused by the licence.
 */
public class NisStartTest {

    @BeforeClass
    public static void writeMapsThenStartPortal() throws Exception {
        // The map files sit in one folder, which the portal is given as a file: URL.
        File maps = new File("target/nis-maps").getAbsoluteFile();
        maps.mkdirs();
        // abl/jmPOkIAcQ is the crypt(3) of "nispass" with the salt "ab"
        Files.write(new File(maps, "passwd").toPath(), ("admin:abl/jmPOkIAcQ:1000:1000:Portal Admin:/home/admin:/bin/sh\n"
            + "bob:abl/jmPOkIAcQ:1001:1000:Bob:/home/bob:/bin/sh\n").getBytes());
        // staff lists admin and bob.
        Files.write(new File(maps, "group").toPath(), "staff:*:1000:admin,bob\n".getBytes());
        PortalFixture.start("target/test-portal", new String[] {"host.port=1",
            "nis.properties:url.0=" + maps.toURI(), "nis.properties:schedule.interval.minutes=1"});
    }

    @Test
    public void scheduledImportMakesTheAdminANisUser() throws Exception {
        // Up to 20 ticks, 500 ms apart, until admin's stored password is ?NIS0.
        for (int i = 0; i < 20 && !"?NIS0".equals(UserDbAdapter.getUser("admin").getObjectRec().getPassword()); i++) {
            PortalFixture.tick();
            Thread.sleep(500);
        }
        assertEquals("?NIS0", UserDbAdapter.getUser("admin").getObjectRec().getPassword());
        // bob is in the passwd map but is not created, because the licence refuses him.
        assertNull(UserDbAdapter.getUser("bob"));

        // Login now checks the map's password, and the portal's own admin password fails.
        assertNotNull(PortalDatabase.isUserAuthorized("admin", "nispass", null));
        assertNull(PortalDatabase.isUserAuthorized("admin", "admin", null));
    }
}
