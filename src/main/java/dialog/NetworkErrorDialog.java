/*
 * Non-cancelable network error dialog with two actions: opening the system Wi-Fi settings, or
 * opening a help web page in a browser. A separate help page is chosen on MIUI devices. Each
 * action only logs an error when no app can handle its intent.
 */
package dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;

import app.ui.AbsDialog;
import app.ui.ActionDialog;
import cn.m4399.operate.Device;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.SdkInfo;

public class NetworkErrorDialog extends ActionDialog {
    public NetworkErrorDialog(@NonNull Activity activity, AbsDialog.DialogBuilder builder) {
        // Width, layout, cancelability and title are set on the caller's builder before it reaches
        // ActionDialog.
        super(activity, builder.setWidthRes(ResourceHelper.dimen("m4399_ope_dialog_width_304"))
                .setLayout(ResourceHelper.layout("m4399_ope_network_error_dialog"))
                .setCancelable(false)
                .setTitleRes(ResourceHelper.string("m4399_ope_network_error_dialog_title")));
    }

    @Override
    protected void bindBody() {
        setOnClick(ResourceHelper.id("m4399_id_btn_check_network"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // resolveActivity returns null when no activity handles the intent, which avoids
                // an ActivityNotFoundException from startActivity.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    Logger.error("can not open wifi settings");
                }
            }
        });

        setOnClick(ResourceHelper.id("m4399_id_btn_enable_permission"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String url = "https://www.sdk.example/help/abox_guide_common.html";
                if (Device.isMiui()) {
                    url = "https://www.sdk.example/help/abox_guide_miui.html";
                }
                // Example: for an app named "Demo" this yields the guide URL followed by
                // "?from=sdk&name=Demo", with the name percent-encoded by the builder.
                Uri uri = Uri.parse(url)
                                .buildUpon()
                                .appendQueryParameter("from", "sdk")
                                .appendQueryParameter("name", SdkInfo.getAppName())
                                .build();
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Here the missing-browser case is caught instead of checked beforehand.
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                   Logger.error("can not open webpage");
                }
            }
        });
    }
}
