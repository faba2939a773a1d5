/*
 * Starts the portal with portal.action set to -cachenone and checks two things: each session
 * lookup reads the session from the database, and the manager's housekeeping deletes a session
 * left idle. The test backdates LASTACCESSTIME directly in POR_SESSION and interrupts each
 * SessionManager thread to bring on its next round. It then polls the table until the row is gone.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.dbadapter.GlobalDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.properties.Global;

/**
 * A start with -Dportal.action=-cachenone keeps no session in memory; the session manager's
 * house-keeping drops a session left idle longer than user.timeout.
 */
public class SessionStartTest {

    @BeforeClass
    public static void startPortal() throws Exception {
        // Must be set before the fixture starts, since the start reads the action from this
        // property.
        System.setProperty("portal.action", "-cachenone");
        PortalFixture.start("target/test-portal", new String[] {"host.port=1"});
    }

    @Test
    public void uncachedSessionExpiresAfterTheTimeout() throws Exception {
        // Lowered and saved to the database so that the 120 seconds of idleness set below run past
        // it.
        Global.getInstance().set("user.timeout", "1", true);
        GlobalDbAdapter.save(Global.getInstance());
        String id = SessionManager.createSession(UserDbAdapter.getUser("admin"), "en_US", 0, "127.0.0.1", "").getId();
        // -cachenone: each lookup reads the session from the database
        assertNotSame(SessionManager.getSession(id), SessionManager.getSession(id));
        assertEquals("admin", SessionManager.getSession(id).getUserName());

        // idle for two minutes, then the manager's next round
        PreparedConnection conn = PortalDatabase.getPool().borrowPreparedConnection();
        // LASTACCESSTIME is held in epoch seconds, hence the division by 1000.
        PreparedStatement idle = conn.getConnection().prepareStatement("UPDATE POR_SESSION SET LASTACCESSTIME = ? WHERE SID = ?");
        idle.setLong(1, System.currentTimeMillis() / 1000 - 120);
        idle.setString(2, id);
        idle.executeUpdate();
        PreparedStatement left = conn.getConnection().prepareStatement("SELECT COUNT(*) FROM POR_SESSION WHERE SID = ?");
        left.setString(1, id);
        // Any live thread that is a SessionManager is interrupted, which is how the test brings on
        // the next round without waiting out the manager's interval.
        Iterator threads = Thread.getAllStackTraces().keySet().iterator();
        while (threads.hasNext()) {
            Thread t = (Thread) threads.next();
            if (t instanceof SessionManager) {
                t.interrupt();
            }
        }
        ResultSet count = null;
        // Polls at most 20 times, 250 ms apart, and stops once the count reaches 0.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(250);
            count = left.executeQuery();
            count.next();
            if (count.getInt(1) == 0) {
                break;
            }
        }
        // The borrowed connection goes back to the pool before the assertions, so a failed assert
        // does not keep it.
        PortalDatabase.getPool().checkIn(conn);
        assertEquals(0, count.getInt(1));
        // With the row deleted, a lookup finds no session and answers null.
        assertNull(SessionManager.getSession(id));
    }
}
