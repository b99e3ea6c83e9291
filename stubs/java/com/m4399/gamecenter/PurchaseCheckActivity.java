package com.m4399.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the game box app's purchase check (another app), answering the SDK's pad check
 * (action com.m4399.gamecenter.action.PURCHASE_VERIFY): "not purchased" (result 2) for every
 * game, unless a test's own call to {@link #setPaid} has marked the game key as bought; then
 * "purchased" (result 3) with the box user's uid.
 */
public class PurchaseCheckActivity extends Activity {
    private static final Set<String> paid = new HashSet<>();

    /** A test's own call: the game box's user has bought the game of this key. */
    public static void setPaid(String gameKey) {
        paid.add(gameKey);
    }

    public static void reset() {
        paid.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String gameKey = getIntent().getStringExtra("game_key");
        Intent answer = new Intent();
        if (gameKey != null && paid.contains(gameKey)) {
            answer.putExtra("result", 3).putExtra("uid", "box-user");
        } else {
            answer.putExtra("result", 2);
        }
        setResult(RESULT_OK, answer);
        finish();
    }
}
