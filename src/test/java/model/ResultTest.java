package model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Only the network layer's own failure codes count as network errors; the server's codes don't.
 */
public class ResultTest {

    @Test
    public void networkErrorIsTheRange181To188() {
        assertTrue(new Result<>(181, false, "auth").isNetworkError());
        assertTrue(new Result<>(184, false, "no connection").isNetworkError());
        assertTrue(new Result<>(188, false, "normal").isNetworkError());
        assertFalse(new Result<>(180, false, "server").isNetworkError());
        assertFalse(new Result<>(189, false, "server").isNetworkError());
        assertFalse(new Result<>(Result.FAILURE).isNetworkError());
    }
}
