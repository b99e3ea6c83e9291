/*
 * Web dialog for changing a password, built on ViceDialog. After the base body is bound it checks
 * the login state, replaces the web view client and sets up the navigation bar. After each page
 * finishes, it runs a script that passes the page body to a timeout check. Any error from that
 * load goes to the inherited handler and is reported. A navigation to a success URL is not loaded;
 * the user sees a confirmation message instead. Confirming turns on the account flow's loading
 * state and sends close broadcasts for the owner activity.
 */
package app.dialog2;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import model.Result;
import app.ui.AbsDialog;
import app.ui.MessageDialog;
import app.ui.NavigationBar;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ErrorReportBuilder;
import cn.m4399.operate.OauthRequester;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UrlInterceptor;
import cn.m4399.operate.WebErrorListener;
import cn.m4399.operate.account.AccountFlow;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

/**
 * Web dialog with the given title. It closes itself when the login check fails, and asks
 * for confirmation once the page navigates to a URL containing "result=success".
 */
public class ChangePasswordDialog extends ViceDialog {
    /**
     * Read only in bindBody, where it becomes the navigation bar title.
     */
    private final String title;

    public ChangePasswordDialog(@NonNull Activity activity, String url, String title,
                         boolean fullScreen) {
        // The fresh builder goes to ViceDialog's builder constructor. That constructor fills in
        // the layout, full width, cancelable flag, theme and no window animations, and passes a
        // zoom of 0.
        super(activity, url, new AbsDialog.DialogBuilder(), fullScreen);
        this.title = title;
    }

    @Override
    protected void bindBody() {
        // The base body setup runs before anything here touches webView. The client set below
        // replaces any client the base setup installed.
        super.bindBody();
        OauthRequester.requestOauth(new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                OauthModel oauth = result.getData();
                // The dialog stays open only when the result carries a model that reports logged
                // in; a null model counts as logged out.
                if (oauth == null || !oauth.isLoggedIn()) {
                    // This goes through ViceDialog.dismiss, so the close receiver and display
                    // listener are unregistered before the message appears.
                    dismiss();
                    // Codes 606 to 609 get the account flow's error display on the DeviceManager
                    // activity. Every other code only shows the result message as a toast.
                    if ((result.getCode() == 606)
                            || (result.getCode() == 607)
                            || (result.getCode() == 608)
                            || (result.getCode() == 609)) {
                        AccountFlow.showErrorMessage(
                                DeviceManager.getInstance().getActivity(),
                                result.getCode(), result.getMessage()
                        );
                    } else {
                        UiHelper.showToastText(result.getMessage());
                    }
                }
            }
        });
        webView.setWebViewClient(new AlWebViewClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView browser, String url) {
                // The base client's page-finished handling runs before the check script is loaded.
                super.onPageFinished(browser, url);
                // The script is sent through loadUrlWithInterceptors, so the error listener and
                // the URL interceptor below apply to this load.
                webView.loadUrlWithInterceptors(
                        "javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);",
                        new WebErrorListener() {
                            @Override
                            public void onError(String url, String ec) {
                                // ChangePasswordDialog.super calls the inherited onError handler. The
                                // error is then also reported with the URL, user agent and error
                                // text.
                                ChangePasswordDialog.super.onError(url, ec);
                                new ErrorReportBuilder()
                                        .withUrl(url)
                                        .withUa(webView.getUserAgent())
                                        .withErrorResponse(ec)
                                        .send();
                            }
                        },
                        new UrlInterceptor() {
                            @Override
                            public boolean matches(String url) {
                                // This is a plain substring test. For example,
                                // "...?result=success&id=1" matches, and so would
                                // "result=successful".
                                return url.contains("result=success");
                            }

                            @Override
                            public boolean overrideUrlLoading(WebView view, String url) {
                                // The message dialog is attached to the owner activity, not to
                                // this dialog.
                                MessageDialog dialog = new MessageDialog(
                                        getOwnerActivity(),
                                        new AbsDialog.DialogBuilder()
                                                .setPositiveButton(
                                                        ResourceHelper.getString("m4399_ope_confirm"),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                // The message dialog is closed first, then loading
                                                                // is flagged and close broadcasts are sent.
                                                                dialog.dismiss();
                                                                AccountFlow.setLoading(true);
                                                                DialogWindowHelper.sendCloseBroadcasts(
                                                                        getOwnerActivity());
                                                            }
                                                        }
                                                ), (
                                                ResourceHelper.getString(
                                                        "m4399_ope_uc_change_pwd_warning_msg"))

                                );
                                dialog.show();
                                // Returning true marks the success URL as handled, so the web view
                                // does not load it.
                                return true;
                            }
                        }
                );
            }
        });
        // The bar is looked up inside the m4399_ope_id_container view of this dialog's layout.
        NavigationBar navBar = new NavigationBar(
                findViewById(ResourceHelper.getId("m4399_ope_id_container")));
        // The title is the one passed to the constructor, and the return button only
        // dismisses.
        navBar.setTitle(title)
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
    }

}
