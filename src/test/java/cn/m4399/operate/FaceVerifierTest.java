package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import gameserver.GameServer;

/**
 * Face verification as the user center's JS starts it: the request gets a face id, the face SDK
 * starts with the bundle built from it, its outcome is uploaded and the server's answer reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FaceVerifierTest {
    private static final String PATH = "/facedetector/index.html";

    private Activity activity;
    private final FaceConfig config = new FaceConfig();
    private int status;
    private boolean reported;

    @Before
    public void setUp() {
        GameServer.start();
        ViewInflater.install(new ViewInflater.Builder(RuntimeEnvironment.getApplication()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        config.platform = 1;
        config.appId = "face-app";
        config.group = "game";
    }

    private void verify(String uid) throws Exception {
        reported = false;
        FaceVerifier.verify(activity, config, uid, "onFaceVerified", new FaceVerifyListener() {
            @Override
            public void onVerified(int code, String msg, String data) {
                status = code;
                reported = true;
            }
        });
        for (int i = 0; i < 1500 && !reported; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("no outcome reported", reported);
    }

    private static Map<String, String> last(int fromEnd) {
        List<Map<String, String>> requests = GameServer.received(PATH);
        return requests.get(requests.size() - 1 - fromEnd);
    }

    @Test
    public void passedVerificationIsUploadedAndReported() throws Exception {
        WbCloudFaceVerifySdk.getInstance().setNextOutcome(true);
        verify("9001");

        assertEquals(200, status);
        Map<String, String> request = last(1);
        assertEquals("9001", request.get("uid"));
        assertEquals("onFaceVerified", request.get("passthrogh"));
        Bundle bundle = WbCloudFaceVerifySdk.getInstance().getLastBundle();
        WbCloudFaceVerifySdk.InputData input = (WbCloudFaceVerifySdk.InputData) bundle.getSerializable("inputData");
        assertTrue(input.faceId.startsWith("face-"));
        assertEquals("9001", input.openApiUserId);
        assertFalse(bundle.getBoolean("showSuccessPage", true));
        Map<String, String> upload = last(0);
        assertEquals(input.faceId, upload.get("faceId"));
        assertEquals("1", upload.get("isSuccess"));
    }

    @Test
    public void failedVerificationIsUploadedAndReportedAsFailure() throws Exception {
        verify("9002");

        assertEquals(-1, status);
        assertEquals("0", last(0).get("isSuccess"));
    }
}
