/*
 * Drives the checks needed before screen recording, using a fragment with no view of its own. On
 * creation it checks microphone access and asks the system for it if missing (request code 1).
 * Once audio is available it opens the screen-capture consent screen (code 2), and a granted
 * result starts RecordService with that grant. If audio stays refused and the system will no
 * longer prompt, a dialog sends the user to the app's settings page (code 3), and the access is
 * checked again on return. Every path except the settings dialog finishes the host activity,
 * usually bringing the record menu back.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Device;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.video.record.sus.SuspensionController;
import app.ui.AbsDialog;
import app.ui.AbsFragment;
import app.ui.ActionDialog;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordPermissionFragment extends AbsFragment {
    /**
     * Holds the microphone permission as its only entry; index 0 is used everywhere, and the
     * dialog loop also indexes it by row, so the row count must stay within its length.
     */
    private final String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
    /**
     * Set by refreshPermanentDenial: true while the system would not show a rationale, read in
     * onRequestPermissionsResult to decide between the settings dialog and giving up.
     */
    private boolean permanentlyDenied;
    /**
     * Milliseconds to wait before re-showing the menu in onActivityResult; 0 until the settings
     * dialog body is bound, then 50 for the rest of this fragment's life.
     */
    private int retryDelay = 0;

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    protected void initViews() {
    }

    /**
     * Returning no view (with layout id 0 above) leaves the fragment invisible; it exists only to
     * receive permission and activity results.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    /**
     * Builds one guide row through PermissionGuide and makes the whole row clickable. The row's
     * switch icon is tagged and shows on or off from a fresh audio check.
     */
    private void addPermissionItem(LinearLayout parent, int[] res, String switchTag, View.OnClickListener listener) {
        PermissionGuide permissionGuide = new PermissionGuide();
        View item = permissionGuide.addPermissionItem(parent, res, true);
        item.setOnClickListener(listener);
        ImageView imgSwitch = (ImageView) item.findViewById(ResourceHelper.getId("m4399_record_id_micro_switch"));
        imgSwitch.setVisibility(View.VISIBLE);
        imgSwitch.setTag(switchTag);
        imgSwitch.setBackgroundResource(ResourceHelper.getDrawableId(
                hasAudioPermission(getActivity()) ? "m4399_record_set_voice_switch_on" :
                        "m4399_record_sett_voice_switch_off"));
    }

    /**
     * On Android M and later, except for the one brand excluded below, the runtime permission
     * state decides. Otherwise access is probed by opening the microphone at 44100 Hz, stereo,
     * 16-bit, and checking whether recording actually began. Any exception counts as no access.
     */
    private boolean hasAudioPermission(Activity activity) {
        try {
            if (Device.sdkInt >= Build.VERSION_CODES.M &&
                    !Build.BRAND.equalsIgnoreCase("blackshark")) {
                return ContextCompat.checkSelfPermission(activity, permissions[0]) ==
                        PackageManager.PERMISSION_GRANTED;
            }
            int minBuffer = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                    minBuffer);
            // A refused start can throw here; it is swallowed so that the recording-state check
            // below gives the answer.
            try {
                record.startRecording();
            } catch (IllegalStateException ignored) {
                ignored.printStackTrace();
            }

            boolean isPermissionOpen = true;
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                isPermissionOpen = false;
            }
            // The release runs in finally so the microphone is freed even if stop throws on a
            // recorder that never started.
            try {
                record.stop();
            } finally {
                record.release();
            }
            return isPermissionOpen;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rechecks first, so a user who granted access elsewhere goes straight to screen capture
     * instead of seeing the dialog.
     */
    private void showPermissionDialog(final Activity activity) {
        if (hasAudioPermission(activity)) {
            requestScreenCapture(activity);
            return;
        }

        AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                .setTitleRes(ResourceHelper.getStringId("m4399_record_permission_open_title"))
                .setWidthRes(ResourceHelper.getDimenId("m4399_ope_dialog_width_304"))
                .setLayout(ResourceHelper.getLayoutId("m4399_record_permission_set_dialog"));

        new ActionDialog(activity, builder) {
            @Override
            protected void bindBody() {
                // Set when the dialog is built, so every later menu re-show in onActivityResult is
                // delayed by 50 ms.
                retryDelay = 50;
                LinearLayout permissionContainer =
                        (LinearLayout) findViewById(ResourceHelper.getId("m4399_record_permission_item"));
                // One row for each guide item except the last; each row opens this app's system
                // settings page.
                for (int i = 0; i < PermissionGuide.PERMISSION_ITEMS.length - 1; i++) {
                    addPermissionItem(permissionContainer,
                            PermissionGuide.PERMISSION_ITEMS[i], permissions[i],
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismiss();
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                    // Started from the fragment rather than the activity so that
                                    // the result with code 3 comes back to this fragment's
                                    // onActivityResult.
                                    RecordPermissionFragment.this.startActivityForResult(intent, 3);
                                }
                            });
                }
                setVisibleOrInvisible(ResourceHelper.getId("m4399_record_set_margin"), true);
                setOnClick(ResourceHelper.getId("m4399_ope_id_iv_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing the dialog abandons the flow: the host finishes and the record
                        // menu is shown on the current activity.
                        dismiss();
                        activity.finish();
                        RecordUtils.showMenu(DeviceManager.getInstance().getActivity());
                    }
                });
            }
        }.show();
    }

    /**
     * Opens the system screen-capture consent screen; the user's answer comes back as request code
     * 2.
     */
    private void requestScreenCapture(Activity activity) {
        MediaProjectionManager projectionManager = (MediaProjectionManager)
                activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, 2);
    }

    /**
     * Does nothing if the host is no longer alive.
     */
    private void requestRecordPermission(final Activity activity) {
        if (ActivityUtils.isAlive(activity)) {
            if (hasAudioPermission(activity)) {
                requestScreenCapture(activity);
            } else {
                requestPermissions(permissions, 1);
            }

            // Records the rationale state at request time, before the user answers, because
            // requestPermissions only returns its result later through onRequestPermissionsResult.
            refreshPermanentDenial(activity);
        }
    }

    /**
     * When the display is rotated 270 degrees, the host's exit uses the left slide animations
     * instead of the default ones.
     */
    @Override
    public void onHostFinish() {
        super.onHostFinish();

        if (getActivity() != null && getActivity().getWindowManager().getDefaultDisplay().getOrientation() ==
                Surface.ROTATION_270) {
            getActivity().overridePendingTransition(ResourceHelper.getAnimId("m4399_ope_support_slide_in_left"),
                    ResourceHelper.getAnimId("m4399_ope_support_slide_out_left"));
        }
    }

    /**
     * Three cases. Returning from settings (code 3) still without audio shows the dialog again and
     * keeps the host open. A granted capture (code 2, RESULT_OK) starts the service. Anything else
     * re-shows the menu after retryDelay, unless the floating control is visible. In the last two
     * cases the host finishes; this includes returning from settings with audio now granted, which
     * re-shows the menu without asking for capture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        if (requestCode == 3 &&
                ContextCompat.checkSelfPermission(
                        getActivity(),
                        permissions[0]) !=
                        PackageManager.PERMISSION_GRANTED) {
            showPermissionDialog(activity);
        } else {
            if (resultCode == Activity.RESULT_OK && requestCode == 2) {
                RecordService.startWithPermission(activity, resultCode, data);
            } else if (!SuspensionController.getInstance().isShowing()) {
                RecordManager.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RecordUtils.showMenu(DeviceManager.getInstance().getActivity());
                    }
                }, retryDelay);
            }
            activity.finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flow starts as soon as the fragment is created; no view or user action is needed.
        requestRecordPermission(getActivity());
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissionNames,
            @NonNull int[] grantResults) {
        // Only the microphone request (code 1) is handled here.
        if (requestCode != 1) return;

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // An empty result array, as happens when the request is interrupted, counts as refused
        // because the flag starts false.
        boolean isGrant = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (PackageManager.PERMISSION_GRANTED != grantResult) {
                isGrant = false;
                break;
            }
        }

        // The grant is confirmed with the same probe used elsewhere, so a grant the device does
        // not honour still ends in the refused path below.
        if (isGrant && hasAudioPermission(activity)) {
            requestScreenCapture(activity);
            return;
        }

        // 需要提示用户打开权限
        if (permanentlyDenied && refreshPermanentDenial(activity)) {
            // Reached only if the flag was already true at request time and is still true now,
            // because the && skips the refresh otherwise. For example, if a rationale would have
            // been shown before the request, the flag was false, so the host finishes here even if
            // the user has just chosen not to be asked again.
            showPermissionDialog(activity);
        } else {
            // Refused access without the settings route: the host closes and the record menu
            // returns.
            activity.finish();

            RecordUtils.showMenu(DeviceManager.getInstance().getActivity());
        }
    }

    private boolean refreshPermanentDenial(Activity activity) {
        // shouldShowRequestPermissionRationale 返回 false 时,存在两个可能:
        // 1. 系统中已拒绝过该权限时,并勾选了不再提示(切记是不再提醒,而不是不再显示)
        // 2. Manifest 中无该权限声明,且这个方法必须在请求权限回调中调用时才有意义
        permanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]);
        return permanentlyDenied;
    }
}
