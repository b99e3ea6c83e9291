/*
 * Checks that launchWithCallbacks reports bad arguments and state at once through the login
 * callback. setUp gives each test a fresh process and activity but never runs init, which the
 * 80103 case relies on.
 */
package app.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.AuthPageConfig;
import cn.m4399.operate.OperateFacade;

/**
 * Bad arguments to a one-key login end it at once with their codes.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginArgumentsTest {
    private final OneKeyTestKit.Outcome outcome = new OneKeyTestKit.Outcome();
    private Activity game;

    @Before
    public void setUp() throws Exception {
        OneKeyTestKit.newProcess("46001", "13012345678");
        game = OneKeyTestKit.game();
    }

    @Test
    public void missingChooserGives4() {
        OperateFacade.launchWithCallbacks(game, outcome, null, new AuthPageConfig());
        // No waitUntil: the code must already be set when launchWithCallbacks returns.
        assertEquals(4L, (long) outcome.code);
    }

    @Test
    public void deadActivityGives1() {
        // The activity is finished before the launch, so the SDK sees a dead activity.
        game.finish();
        OperateFacade.launchWithCallbacks(game, outcome, outcome, new AuthPageConfig());
        assertEquals(1L, (long) outcome.code);
    }

    @Test
    public void notInitialisedGives80103() {
        OperateFacade.launchWithCallbacks(game, outcome, outcome, new AuthPageConfig());
        assertEquals(80103L, (long) outcome.code);
    }
}
