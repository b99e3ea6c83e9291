/*
 * Checks that all five of Callback's entry methods reach whichever one an implementation
 * overrides. It also checks that an exception thrown there reaches the caller rather than being
 * swallowed.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import model.Result;

import org.junit.Test;

/**
 * Every form a caller uses reaches the one form the implementation overrides.
 */
public class CallbackTest {

    @Test
    public void everyFormReachesTheOverriddenOne() {
        final List<Result<String>> got = new ArrayList<>();
        Callback<String> callback = new Callback<String>() {
            @Override
            public void onCallback(Result<String> result) {
                got.add(result);
            }
        };
        Result<String> result = new Result<>(200, true, "ok", "data");

        callback.onResult(result);
        callback.onFinished(result);
        callback.onCallback(result);
        callback.onResponse(result);
        callback.onComplete(result);

        // Five calls give five deliveries, each the very same Result object.
        assertEquals(5, got.size());
        for (Result<String> r : got) {
            assertEquals(result, r);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void anExceptionOfTheImplementationReachesTheCaller() {
        // This one overrides onResult rather than onCallback, so the forwarding is shown to reach
        // a different overridden form.
        new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                throw new IllegalArgumentException();
            }
        }.onComplete(Result.SUCCESS);
    }
}
