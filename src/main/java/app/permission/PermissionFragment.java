/*
 * Headless fragment that requests the permissions named in its "PermissionNames" argument when
 * created. It forwards each outcome to the callbacks and then removes itself. Modal-wait callbacks
 * are answered directly, and others through a Handler on the looper captured at construction,
 * using DeniedPermissionRunnable or PermissionResultRunnable.
 */
package app.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.IPermissionRequestCallbacks;
import com.unity3d.player.UnityPermissions;

public class PermissionFragment extends Fragment {
    final IPermissionRequestCallbacks callbacks;
    private final Activity activity;
    private final Looper looper;

    public PermissionFragment(Activity activity, IPermissionRequestCallbacks callbacks) {
        this.callbacks = callbacks;
        this.activity = activity;
        // Captured from the constructing thread, so it is null if that thread has no looper, which
        // turns off every callback below.
        this.looper = Looper.myLooper();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        String[] permissionNames = arguments.getStringArray("PermissionNames");
        // The fixed code 96489 is the only one onRequestPermissionsResult handles.
        this.requestPermissions(permissionNames, 96489);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 96489) {
            // An empty result array means no per-permission answers, so every requested name is
            // reported as denied.
            if (permissions.length == 0) {
                if (this.callbacks != null && this.activity != null && this.looper != null) {
                    Bundle arguments = this.getArguments();
                    String[] permissionNames = arguments.getStringArray("PermissionNames");
                    if (this.callbacks instanceof UnityPermissions.ModalWaitForPermissionResponse) {
                        String[] names = permissionNames;
                        int count = permissionNames.length;

                        for(int i = 0; i < count; ++i) {
                            String name = names[i];
                            this.callbacks.onPermissionDenied(name);
                        }
                    } else {
                        (new Handler(this.looper)).post(new DeniedPermissionRunnable(this, permissionNames));
                    }
                }
            } else {
                // Bounded by the shorter of the two arrays, so unmatched entries are ignored.
                for(int i = 0; i < permissions.length && i < grantResults.length; ++i) {
                    int grantResult = grantResults[i];
                    IPermissionRequestCallbacks callbacks = this.callbacks;
                    if (callbacks != null && this.activity != null && this.looper != null) {
                        if (callbacks instanceof UnityPermissions.ModalWaitForPermissionResponse) {
                            callbacks.onPermissionGranted(permissions[i]);
                        } else {
                            // A null name becomes "<null>" before the rationale lookup and the
                            // callback.
                            String permission = permissions[i] == null ? "<null>" : permissions[i];
                            boolean showRationale = this.activity.shouldShowRequestPermissionRationale(permission);
                            (new Handler(this.looper)).post(new PermissionResultRunnable(this, this.callbacks, permission, grantResults[i], showRationale));
                        }
                    }
                }
            }

            // Removal happens only for this request code, after dispatch. Posted runnables run
            // after this transaction.
            FragmentTransaction transaction = this.getActivity().getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }

    }
}
