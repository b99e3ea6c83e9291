package dialog;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.ui.AbsDialog;
import app.ui.WebDialog;
import cn.m4399.operate.CutoutInfo;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UrlInterceptor;

public class SupportFragment extends WebDialog {

    public SupportFragment(@NonNull Activity activity, String url, AbsDialog.DialogBuilder builder) {
        // A navigation color of 0 is passed when the caller gives none.
        this(activity, url, 0, builder);
    }

    @Override
    protected void bindBody() {
        super.bindBody();
        // Runs after super.bindBody, so the adjustment follows the parent's own setup.
        CutoutInfo.adjustDialog(this);
    }

    public SupportFragment(@NonNull Activity activity, String url, int naviColor, AbsDialog.DialogBuilder builder) {
        super(activity, url, naviColor, builder
                .setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setLayout(ResourceHelper.layout("m4399_ope_support_fragment_html"))
                .setWidthRes(LinearLayout.LayoutParams.MATCH_PARENT)
                .setCancelable(true));

        // Records the activity as owner, which Dialog.getOwnerActivity later returns.
        setOwnerActivity(activity);
    }

    @Override
    protected UrlInterceptor[] getExtraHandlers() {
        return new UrlInterceptor[]{
                new UrlInterceptor() {
                    @Override
                    public boolean matches(String url) {
                        return url.startsWith("m4399://");
                    }

                    @Override
                    public boolean overrideUrlLoading(WebView view, String url) {
                        return false;
                    }
                }
        };
    }
}
