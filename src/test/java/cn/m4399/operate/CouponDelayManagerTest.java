/*
 * Fills a CouponDelayManager's delays under uid-key names, syncing after some of them, then clears
 * it. A second manager built afterwards must read back only the synced entries, so syncDelays
 * keeps them beyond the first manager. The cleared manager's getCouponStates must show the same
 * data.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The user center's sync (opeNativeApi.sync) keeps each user's delays under "uid-key".
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CouponDelayManagerTest {

    @Before
    public void setUp() {
        // ViewInflater is installed with the application context before the test makes any
        // manager.
        ViewInflater.install(new ViewInflater.Builder(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void syncedDelaysOfEachUserOutliveARestartAndUnsyncedOnesAreDropped() throws Exception {
        CouponDelayManager manager = new CouponDelayManager();
        manager.getDelays().put("u1-popup", 3);
        manager.syncDelays();
        manager.getDelays().put("u2-popup", 5);
        manager.syncDelays();
        manager.getDelays().put("u2-banner", 7);
        // "u2-banner" is put after the last sync and is never synced before clear.
        manager.clear();

        // A new manager stands for a restart: it holds only what the two syncs wrote.
        JSONObject delays = new CouponDelayManager().getDelays();
        assertEquals(3, delays.getInt("u1-popup"));
        assertEquals(5, delays.getInt("u2-popup"));
        assertFalse(delays.has("u2-banner"));
        assertEquals(delays.toString(), manager.getCouponStates().toString());
    }
}
