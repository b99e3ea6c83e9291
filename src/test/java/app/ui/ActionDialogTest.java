/*
 * Builds the dialogs from a DialogBuilder on a Robolectric activity and checks the text they bind
 * and how they answer buttons and back. Each test installs the view inflater before building a
 * dialog, shows it, idles the main looper, and reads its views by resource name. Button clicks all
 * go to one recorder that stores the which value, so the list order is the click order.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ViewInflater;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ActionDialogTest {

    private Activity activity;
    private final List<Integer> clicks = new ArrayList<>();
    private final DialogInterface.OnClickListener recorder = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            clicks.add(which);
        }
    };

    @Before
    public void setUp() {
        ViewInflater.install(new ViewInflater.Builder(RuntimeEnvironment.getApplication()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Looks the id up by name and returns the shown text as a String, so it can be compared with
     * getString results.
     */
    private String text(AbsDialog dialog, String id) {
        return ((TextView) dialog.findViewById(ResourceHelper.getId(id))).getText().toString();
    }

    @Test
    public void messageDialogShowsResourcesAnswersButtonsAndStaysOnBack() {
        // Title and buttons are given as string resources and the message as a separate resource
        // argument; the assertions below compare each with its resolved text.
        MessageDialog dialog = new MessageDialog(activity, new AbsDialog.DialogBuilder()
                .setTitleRes(ResourceHelper.getStringRes("m4399_webview_ssl_error_title"))
                .setNegativeButtonRes(ResourceHelper.getStringRes("m4399_action_cancel"), recorder)
                .setPositiveButtonRes(ResourceHelper.getStringRes("m4399_action_goon"), recorder),
                ResourceHelper.getStringRes("m4399_webview_ssl_error_message"));
        dialog.show();
        // Idling runs anything the show posted before the views and isShowing are checked.
        ShadowLooper.idleMainLooper();

        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(ResourceHelper.getStringRes("m4399_webview_ssl_error_title")),
                text(dialog, "m4399_id_tv_dialog_title"));
        assertEquals(activity.getString(ResourceHelper.getStringRes("m4399_webview_ssl_error_message")),
                text(dialog, "m4399_component_tv_message"));
        assertEquals(activity.getString(ResourceHelper.getStringRes("m4399_action_cancel")),
                text(dialog, "m4399_id_tv_negative"));
        assertEquals(activity.getString(ResourceHelper.getStringRes("m4399_action_goon")),
                text(dialog, "m4399_id_tv_positive"));

        // Negative is clicked before positive, so the recorder must hold BUTTON_NEGATIVE and then
        // BUTTON_POSITIVE.
        dialog.findViewById(ResourceHelper.getId("m4399_id_tv_negative")).performClick();
        dialog.findViewById(ResourceHelper.getId("m4399_id_tv_positive")).performClick();
        assertEquals(2, clicks.size());
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) clicks.get(0));
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(1));

        // Not cancelable by default, and the listeners leave dismissing to the caller.
        dialog.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void actionDialogWithOneButtonAndTextTitleIsCancelable() {
        ActionDialog dialog = new ActionDialog(activity, new AbsDialog.DialogBuilder()
                .setLayout(ResourceHelper.getLayout("m4399_ope_support_dialog_confirm_layout"))
                .setTitle("Title")
                .setCancelable(true)
                .setPositiveButtonRes(ResourceHelper.getStringRes("m4399_action_confirm"), recorder)) {
            // bindBody is left empty because the test checks only the title and button the builder
            // supplies.
            @Override
            protected void bindBody() {
            }
        };
        dialog.show();
        ShadowLooper.idleMainLooper();

        assertEquals("Title", text(dialog, "m4399_id_tv_dialog_title"));
        assertEquals(activity.getString(ResourceHelper.getStringRes("m4399_action_confirm")),
                text(dialog, "m4399_id_tv_positive"));
        // One button: no negative button and no divider between buttons.
        assertNull(dialog.findViewById(ResourceHelper.getId("m4399_id_tv_negative")));
        // The recorder is empty before this click, so its first entry belongs to this button.
        dialog.findViewById(ResourceHelper.getId("m4399_id_tv_positive")).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));

        // Unlike the message dialog, setCancelable(true) lets back dismiss this one.
        dialog.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
