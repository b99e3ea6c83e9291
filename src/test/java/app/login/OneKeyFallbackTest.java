package app.login;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The one-key init and availability check against the server's config, which the SDK cannot read
 * (its DES key is not in the code): no provider, so both end with -10008 and login goes the web way.
 */
@RunWith(RobolectricTestRunner.class)
public class OneKeyFallbackTest {

    @Test
    public void unreadableConfigLeavesNoProvider() throws Exception {
        OneKeyTestKit.newProcess("46001", "13012345678");

        assertArrayEquals(new long[]{-10008L, -10008L}, OneKeyTestKit.initAndCheck());
    }
}
