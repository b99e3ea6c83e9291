package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Stand-in for the China Mobile one-key login SDK's page listener (a sign-in service, not served):
 * the code of the auth page's start (200087 = shown).
 */
public interface AuthPageListener {
    void onPageIn(String code, JSONObject data);
}
