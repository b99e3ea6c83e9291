/*
 * Checks how UdidProvider keeps its id: once made, it is reused; it is restored from the external
 * copy when the prefs entry is gone; and a changed stored copy is replaced by a new id.
 */
package cn.m4399.operate.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.ViewInflater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UdidProviderTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The SDK context, as init gives it.
        new ViewInflater.Builder(app);
        // Write permission lets the provider keep its copy on external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void udidIsMadeOnceAndKeptAcrossRestarts() {
        String udid = new UdidProvider().getUdid();
        // Each id is 62 characters long.
        assertEquals(62, udid.length());
        // A later start reads the kept id instead of making a new one.
        assertEquals(udid, new UdidProvider().getUdid());

        // With the SDK's prefs lost, the copy on external storage brings it back.
        Prefs.remove("local_udid");
        assertEquals(udid, new UdidProvider().getUdid());
        assertEquals(udid, Prefs.getString("local_udid", ""));
    }

    @Test
    public void tamperedCopiesAreReplacedByANewId() {
        String udid = new UdidProvider().getUdid();
        // Changes only the last character, between '0' and '1', so the copy differs from the real
        // id in one place.
        String tampered = udid.substring(0, 61) + (udid.charAt(61) == '0' ? '1' : '0');
        // With external storage denied, only the altered prefs entry is left, and the provider
        // must make a new 62-character id rather than accept it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Prefs.putString("local_udid", tampered);

        String next = new UdidProvider().getUdid();
        assertNotEquals(udid, next);
        assertEquals(62, next.length());
    }
}
