/*
 * Runs CodeCheckMatcher on JSON bodies. A body matches only if "code" is 200 and result.faceId
 * holds a non-null value. A wrong or missing code, a missing or null faceId, a missing result and
 * a null body each fail.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A body is a success only with the expected code and every required field present.
 */
@RunWith(RobolectricTestRunner.class)
public class CodeCheckMatcherTest {

    /**
     * require takes a path, "result" then "faceId", so the check reaches into the nested object.
     */
    private static boolean check(String body) throws Exception {
        return new CodeCheckMatcher().expect(200, "code").require("result", "faceId")
                .matches(new JSONObject(body));
    }

    @Test
    public void codeAndRequiredPathDecide() throws Exception {
        assertTrue(check("{\"code\":200,\"result\":{\"faceId\":\"f\"}}"));
        assertFalse(check("{\"code\":201,\"result\":{\"faceId\":\"f\"}}"));
        assertFalse(check("{\"result\":{\"faceId\":\"f\"}}"));
        assertFalse(check("{\"code\":200,\"result\":{}}"));
        // A JSON null in the required field counts as absent.
        assertFalse(check("{\"code\":200,\"result\":{\"faceId\":null}}"));
        assertFalse(check("{\"code\":200}"));
        assertFalse(new CodeCheckMatcher().expect(200, "code").matches(null));
    }
}
