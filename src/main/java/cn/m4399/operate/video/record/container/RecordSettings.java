/*
 * Stores screen-recording preferences and shows the dialog that edits them. The microphone switch
 * is stored under a key built from the current user's uid and defaults to on. The chosen duration
 * uses one fixed key and defaults to 30. In the dialog, tapping a grid cell checks it and writes
 * its value at once, and the switch button flips the stored flag and swaps its own background.
 * When the dialog is bound, both controls are set from the stored values, so they match what
 * isVoiceOn and getSavedDuration return.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.Matcher;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.provider.DeviceManager;
import app.ui.AbsDialog;

import java.util.ArrayList;
import java.util.List;

public class RecordSettings {
    /**
     * Built on each use from the uid of the current user, so each user keeps their own switch.
     */
    private static String voiceKey() {
        return "key_voice_switch_" + DeviceManager.getInstance().getUser().uid;
    }

    public static void showSettings(Activity activity) {
        new RecordSettingsDialog(activity, new AbsDialog.DialogBuilder()).show();
    }

    /**
     * Defaults to true, so a user who never touched the switch records with the microphone.
     */
    public static boolean isVoiceOn() {
        return Prefs.getBoolean(voiceKey(), true);
    }

    /**
     * Forgets the current user's record settings, as a logout does.
     */
    public static void clear() {
        // Only the per-user voice key is removed; the duration key is shared by all users and
        // stays.
        Prefs.remove(voiceKey());
    }

    public static int getSavedDuration() {
        // Not keyed by user, unlike the voice switch; 30 is returned until a duration is tapped in
        // the dialog.
        return Prefs.getInt("key_select_duration_item", 30);
    }

    private static class RecordSettingsDialog extends AbsDialog {
        public RecordSettingsDialog(@NonNull Context context, AbsDialog.DialogBuilder builder) {
            super(context, builder.setLayout(ResourceHelper.getLayoutId("m4399_record_set_main_dialog"))
                    .setWidthRes(ResourceHelper.getDimenId("m4399_dialog_width_medium")));
            // The cast requires the context to be an Activity; showSettings passes one.
            setOwnerActivity((Activity) context);
        }

        /**
         * With change false this only reads the flag. With true it writes the inverse of the
         * stored value (default true, so the first tap stores false) and then reads it back
         * through isVoiceOn.
         */
        private boolean toggleVoiceSwitch(boolean change) {
            if (change) {
                Prefs.putBoolean(voiceKey(), !Prefs.getBoolean(voiceKey(), true));
            }
            return isVoiceOn();
        }

        @Override
        protected void bindBody() {
            final List<Integer> durations = new ArrayList<Integer>() {{
                add(30);
                add(60);
                add(120);
                add(180);
            }};

            GridView gvDurations = findViewById(ResourceHelper.getId("m4399_record_setting_durations"));
            final CheckableListAdapter adapter = new CheckableListAdapter<>(gvDurations,
                    durations, DurationViewHolder.class, ResourceHelper.getLayoutId("m4399_record_set_duration_item"));
            gvDurations.setAdapter(adapter);
            // Check item and save the selected duration.
            gvDurations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    adapter.checkItem(position);

                    // The stored value is the list entry, not the position: tapping the third cell
                    // saves 120.
                    Prefs.putInt("key_select_duration_item", durations.get(position));
                }
            });
            adapter.checkFirstMatch(new Matcher<Integer>() {
                @Override
                public boolean matches(Integer d) {
                    // The Integer is unboxed against the int, so values are compared rather than
                    // references.
                    return d == getSavedDuration();
                }
            });

            // Quit.
            setOnClick(ResourceHelper.getId("m4399_id_record_setting_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // Micro switch.
            setOnClick(ResourceHelper.getId("m4399_record_id_micro_switch"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Change icon and save prefs.
                    boolean on = toggleVoiceSwitch(true);
                    findViewById(ResourceHelper.getId("m4399_record_id_micro_switch")).setBackgroundResource(ResourceHelper
                            .getDrawableId(on ? "m4399_record_set_voice_switch_on" : "m4399_record_sett_voice_switch_off"));
                }
            });
            // Sets the initial background from the stored flag without toggling it.
            findViewById(ResourceHelper.getId("m4399_record_id_micro_switch"))
                    .setBackgroundResource(ResourceHelper.getDrawableId(toggleVoiceSwitch(false)
                            ? "m4399_record_set_voice_switch_on" : "m4399_record_sett_voice_switch_off"));
        }

        @Override
        protected void bindContent() {
            applyWidth();
        }
    }

    private static class DurationViewHolder extends ItemViewHolder<Integer> {
        TextView durationView;

        @Override
        protected void initViews(View convertView) {
            durationView = convertView.findViewById(ResourceHelper.getId("m4399_item_view_container"));
        }

        @Override
        protected void bindItem(int pos, Integer duration) {
            // The number is passed into a string resource format, so its unit and wording come
            // from that resource.
            durationView.setText(ResourceHelper.getFormattedString(
                    ResourceHelper.getStringId("m4399_record_setting_duration_item"), duration));
        }
    }
}
