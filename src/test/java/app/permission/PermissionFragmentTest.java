/*
 * Checks how the permission fragment reports the system's answers to Unity's callbacks. Each test
 * requests permissions through UnityPermissions, which adds a PermissionFragment that starts the
 * system request. The test then calls onRequestPermissionsResult directly and reads the strings
 * the callbacks recorded. Ordinary callbacks are checked after idling the main looper, while the
 * modal waiter's answer is checked with no idle at all.
 */
package app.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.os.Build;

import com.unity3d.player.IPermissionRequestCallbacks;
import com.unity3d.player.UnityPermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionFragmentTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    /**
     * Records each callback as a prefix plus the permission name, in call order, so one list
     * comparison checks which callback ran and in what order.
     */
    private final List<String> answers = new ArrayList<>();

    private final IPermissionRequestCallbacks unity = new IPermissionRequestCallbacks() {
        @Override
        public void onPermissionGranted(String permission) {
            answers.add("granted " + permission);
        }

        @Override
        public void onPermissionDenied(String permission) {
            answers.add("denied " + permission);
        }

        @Override
        public void onPermissionDeniedAndDontAskAgain(String permission) {
            answers.add("never " + permission);
        }
    };

    private PermissionFragment request(Activity activity, IPermissionRequestCallbacks callbacks, String... names) {
        UnityPermissions.requestUserPermissions(activity, names, callbacks);
        // Running pending transactions attaches the fragment, so it has started its request before
        // the intent and the fragment list are checked.
        activity.getFragmentManager().executePendingTransactions();
        // The fragment asks the system's permission screen for exactly these names.
        assertArrayEquals(names, shadowOf(activity).getNextStartedActivity()
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // Returns the first PermissionFragment found; if none was added, the thrown AssertionError
        // fails the test.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof PermissionFragment) {
                return (PermissionFragment) fragment;
            }
        }
        throw new AssertionError("no PermissionFragment");
    }

    @Test
    public void grantAndDenyReachUnityAndTheFragmentGoes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionFragment fragment = request(activity, unity, CAMERA, AUDIO);
        // On API 30+ a denial with no rationale left ("never ask again") is still reported as denied.
        fragment.onRequestPermissionsResult(96489, new String[]{CAMERA, AUDIO}, new int[]{0, -1});
        // Callbacks have run only once the main looper is idled. Result 0 is PERMISSION_GRANTED
        // and -1 is PERMISSION_DENIED, and the answers follow the order of the names array.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("granted " + CAMERA, "denied " + AUDIO), answers);
        // Removing the fragment is itself a transaction, so it is executed before counting; after
        // answering, no fragment remains.
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(0, activity.getFragmentManager().getFragments().size());
    }

    @Test
    public void denialWithNoRationaleBeforeApi30IsNeverAskAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionFragment fragment = request(activity, unity, CAMERA);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so the finally block restores it to keep the forced value
        // from reaching other tests in the same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            // A -1 result with SDK_INT forced to 29 is reported as never ask again, not as a plain
            // denial.
            fragment.onRequestPermissionsResult(96489, new String[]{CAMERA}, new int[]{-1});
            ShadowLooper.idleMainLooper();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(List.of("never " + CAMERA), answers);
    }

    @Test
    public void cancelledRequestDeniesEveryName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionFragment fragment = request(activity, unity, CAMERA, AUDIO);
        // Empty arrays, which the system sends for an interrupted request, make the fragment deny
        // every requested name in request order.
        fragment.onRequestPermissionsResult(96489, new String[0], new int[0]);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("denied " + CAMERA, "denied " + AUDIO), answers);
    }

    @Test
    public void modalWaiterIsAnsweredAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The modal waiter forwards each answer to the recording callbacks, so the same list shows
        // what it received.
        PermissionFragment fragment = request(activity, new UnityPermissions.ModalWaitForPermissionResponse() {
            @Override
            public void onPermissionGranted(String permission) {
                unity.onPermissionGranted(permission);
            }

            @Override
            public void onPermissionDenied(String permission) {
                unity.onPermissionDenied(permission);
            }

            @Override
            public void onPermissionDeniedAndDontAskAgain(String permission) {
                unity.onPermissionDeniedAndDontAskAgain(permission);
            }
        }, CAMERA);
        fragment.onRequestPermissionsResult(96489, new String[]{CAMERA}, new int[]{0});
        // No looper idle: the modal waiter already has its answer when onRequestPermissionsResult
        // returns.
        assertEquals(List.of("granted " + CAMERA), answers);
    }
}
