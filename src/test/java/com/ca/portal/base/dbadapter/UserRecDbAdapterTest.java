/*
 * Writes every contact field of the seeded administrator's POR_USER record and reads it back. save
 * borrows a pooled connection for UserRecDbAdapter.save and always returns it. The test checks
 * that saving clears the changed flag, that every field round-trips, and that the home folder and
 * default group are kept.
 */
package com.ca.portal.base.dbadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ca.portal.base.PortalFixture;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.UserRec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The POR_USER record of the seeded administrator, written and read back through the adapter.
 */
public class UserRecDbAdapterTest {

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalFixture.start();
    }

    /**
     * The connection is checked back in within finally, so a failed save does not leave it out of
     * the pool.
     */
    static void save(UserRec rec) throws Exception {
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = pool.borrowPreparedConnection();
        try {
            UserRecDbAdapter.save(conn, rec);
        } finally {
            pool.checkIn(conn);
        }
    }

    @Test
    public void userRecordReadsBackAsWritten() throws Exception {
        UserRec rec = UserRecDbAdapter.getUser(ObjectRec.ADMIN_USER_KEY);
        // The seeded admin starts with its home folder and the admin group, and both must still
        // hold after the save.
        assertEquals(ObjectRec.NEW_ADMIN_FOLDER_KEY, rec.getHomeFolderKey());
        assertEquals(ObjectRec.ADMIN_GROUP_KEY, rec.getDefaultGroup());
        rec.setFirstName("Ada");
        rec.setLastName("Lovelace");
        rec.setEmail("ada@example.org");
        rec.setAddress1("12 Main Street");
        rec.setAddress2("Floor 3");
        rec.setCity("London");
        rec.setState("LDN");
        rec.setCountry("UK");
        rec.setZip("N1");
        rec.setHomePhone("111");
        rec.setCompany("Engines Ltd");
        rec.setTitle("Analyst");
        rec.setBusinessPhone("222");
        rec.setFax("333");
        rec.setDepartment("Research");
        // The trailing space is deliberate: the value reads back as "444".
        rec.setPager("444 ");
        rec.setCellPhone("555");
        rec.setPrivateNews(3);
        save(rec);
        // A successful save marks the record as unchanged.
        assertFalse(rec.isChanged());

        UserRec back = UserRecDbAdapter.getUser(ObjectRec.ADMIN_USER_KEY);
        assertEquals("Ada", back.getFirstName());
        assertEquals("Lovelace", back.getLastName());
        assertEquals("ada@example.org", back.getEmail());
        assertEquals("12 Main Street", back.getAddress1());
        assertEquals("Floor 3", back.getAddress2());
        assertEquals("London", back.getCity());
        assertEquals("LDN", back.getState());
        assertEquals("UK", back.getCountry());
        assertEquals("N1", back.getZip());
        assertEquals("111", back.getHomePhone());
        assertEquals("Engines Ltd", back.getCompany());
        assertEquals("Analyst", back.getTitle());
        assertEquals("222", back.getBusinessPhone());
        assertEquals("333", back.getFax());
        assertEquals("Research", back.getDepartment());
        assertEquals("444", back.getPager());
        assertEquals("555", back.getCellPhone());
        assertEquals(3, back.getPrivateNews());
        assertEquals(ObjectRec.NEW_ADMIN_FOLDER_KEY, back.getHomeFolderKey());
        assertEquals(ObjectRec.ADMIN_GROUP_KEY, back.getDefaultGroup());
        // A freshly read record starts out unchanged.
        assertFalse(back.isChanged());
    }
}
