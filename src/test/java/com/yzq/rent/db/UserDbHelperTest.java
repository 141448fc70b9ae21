/*
 * One test walks UserDbHelper through save, save again, update, load and delete on the Robolectric
 * application. It checks both the stored rows and the user_id preference that saving writes.
 */
package com.yzq.rent.db;

import android.content.Context;

import com.king.base.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The saved user. */
@RunWith(RobolectricTestRunner.class)
public class UserDbHelperTest {

    /**
     * Saving id 7 twice keeps one row holding the second save's verified flag. Updating user 8
     * changes only that row, compared exactly with delta 0. Deleting 7 leaves 8 as the only row.
     */
    @Test
    public void savesOneRowPerIdUpdatesLoadsAndDeletes() {
        Context app = RuntimeEnvironment.getApplication();
        User a = user(7, "13800000007");
        assertTrue(UserDbHelper.saveUser(app, a));
        a.setIdentity_verified(true);
        assertTrue(UserDbHelper.saveUser(app, a));
        assertEquals(1, UserDbHelper.loadAllUsers(app).size());
        assertEquals(7, PrefsUtils.getInt(app, "user_id"));
        assertTrue(UserDbHelper.loadUserById(app, 7).getIdentity_verified());

        User b = user(8, "13800000008");
        UserDbHelper.saveUser(app, b);
        b.setBike_deposit(500);
        assertTrue(UserDbHelper.updateUser(app, b));
        assertEquals(500, UserDbHelper.loadUserById(app, 8).getBike_deposit(), 0);
        assertEquals("13800000007", UserDbHelper.loadUserById(app, 7).getPhone());
        assertEquals(2, UserDbHelper.loadAllUsers(app).size());

        assertTrue(UserDbHelper.deleteUser(app, a));
        assertNull(UserDbHelper.loadUserById(app, 7));
        assertEquals(1, UserDbHelper.loadAllUsers(app).size());
    }

    /**
     * Only id and phone are set; every other field keeps User's defaults.
     */
    private static User user(int id, String phone) {
        User u = new User();
        u.setId(id);
        u.setPhone(phone);
        return u;
    }
}
