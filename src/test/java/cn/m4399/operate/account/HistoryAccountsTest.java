/*
 * Checks the stored list of past account names: the newest name comes first, a repeated name moves
 * to the front instead of appearing twice, and at most five names are kept.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;

import cn.m4399.operate.ViewInflater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The names of the accounts logged in on this device, which the next login request sends.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryAccountsTest {

    @Before
    public void setUp() {
        ViewInflater.install(new ViewInflater.Builder(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void newestFirstWithoutRepeatsAndAtMostFive() {
        HistoryAccounts.addHistoryAccount("a");
        assertEquals("a", HistoryAccounts.getHistoryAccounts());

        for (String name : new String[]{"b", "c", "d", "e", "f"}) {
            HistoryAccounts.addHistoryAccount(name);
        }
        // Six names, a to f, have been added and five fit, so the oldest, a, drops out.
        assertEquals("f,e,d,c,b", HistoryAccounts.getHistoryAccounts());

        HistoryAccounts.addHistoryAccount("c");
        // Adding c again moves it to the front, and the list still holds five names.
        assertEquals("c,f,e,d,b", HistoryAccounts.getHistoryAccounts());
    }
}
