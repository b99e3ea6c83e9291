/*
 * Shows a dialog with a loading indicator and an optional message. Both constructors configure
 * AbsDialog the same way, with a fixed layout, width setting and base dialog theme, and store the
 * message as a CharSequence. show creates and displays a dialog in one step. bindContent fills the
 * message view, and bindBody starts the indicator on the layout's image view.
 */
package app.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.StringRes;

import cn.m4399.operate.LoadingIndicator;
import cn.m4399.operate.ResourceHelper;

/**
 * A dialog showing a progress indicator and an optional message.
 */
public class ProgressDialog extends AbsDialog {
  private final CharSequence message;

  /**
   * Creates, shows and returns the dialog, so the caller can dismiss it later.
   */
  public static ProgressDialog show(Activity activity, @StringRes int message) {
    ProgressDialog dialog = new ProgressDialog(activity, message);
    dialog.show();
    return dialog;
  }

  public ProgressDialog(Activity activity, @StringRes int message) {
    super(activity, new DialogBuilder()
        .setLayout(
            ResourceHelper.findLayout("m4399_ope_support_dialog_progress_layout"))
        .setWidthRes(-2)
        .setThemeRes(ResourceHelper.findStyle("m4399.Theme.Dialog.Base")));
    // The string resource is resolved here, so both constructors leave bindContent the same stored
    // CharSequence.
    this.message = ResourceHelper.getText(message);
  }

  public ProgressDialog(Activity activity, CharSequence message) {
    super(activity, new DialogBuilder()
        .setLayout(
            ResourceHelper.findLayout("m4399_ope_support_dialog_progress_layout"))
        .setWidthRes(-2)
        .setThemeRes(ResourceHelper.findStyle("m4399.Theme.Dialog.Base")));
    this.message = message;
  }

  @Override
  protected void bindContent() {
    // A null or empty message is skipped, leaving the layout's own text.
    if (!TextUtils.isEmpty(message)) {
      setText(ResourceHelper.findId("m4399_id_tv_progress_message"), message);
    }
  }

  @Override
  protected void bindBody() {
    // The indicator is tinted with the progress color resource.
    LoadingIndicator.startLoading((ImageView)findViewById(ResourceHelper.findId(
        "m4399_id_iv_cpb")), ResourceHelper.getColor(ResourceHelper.findColor("m4399_color_progress")),
            0);
  }
}
