/*
 * Serves as the JS bridge for the web customer service page. Methods called from JS that need the
 * UI post a Message to a main-looper Handler. The codes are 0 to focus the editor, 1 to open
 * feedback, 2 to leave, 3 to open a URL and 4 to dial. device, forwardEvent, lookupUrl and
 * reportDomain answer directly on the calling thread. The keyboard helpers act on the EditText
 * passed in and are also called by the hosting fragment.
 */
package cn.m4399.operate.extension.ics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ClickTrace;
import cn.m4399.operate.UserCenterUtils;
import cn.m4399.operate.UrlUtils;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.RequestHelper;

import dialog.TranslucentFragment;

import app.ui.HtmlFragment;

import model.Result;

@Keep
public class CustomerServiceJs {
    private final FragmentActivity fragmentActivity;
    /**
     * Holds the most recent message. Each bridge call builds a new Message before sending it.
     */
    private Message message;
    private final EditText edtQuestion;

    public CustomerServiceJs(FragmentActivity fragmentActivity, EditText edtQuestion) {
        this.fragmentActivity = fragmentActivity;
        this.edtQuestion = edtQuestion;
    }

    /**
     * Bound to the main looper, so views and the activity are touched on the UI thread whatever
     * thread the JS call arrived on.
     */
    private final Handler handler =
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    if (null == fragmentActivity || null == edtQuestion) {
                        return;
                    }

                    if (msg.what == 0) {
                        // 输入问题
                        showSoftInputFromWindow();
                    } else if (msg.what == 1) {
                        // 意见反馈
                        showFeedbackFullScreenDialog();
                    } else if (msg.what == 2) {
                        // 返回游戏
                        UserCenterUtils.sendCloseBroadcast(fragmentActivity);
                        fragmentActivity.finish();
                    } else if (msg.what == 3) {
                        // 跳转
                        HtmlFragment.newBuilder()
                                .setFragment(TranslucentFragment.class)
                                .setUrl((String) msg.obj)
                                .start(fragmentActivity, OperateActivity.class);
                    } else if (msg.what == 4) {
                        // 拨打电话
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + msg.obj));
                        // Placed in a new task, and the dialer opens with the number filled in
                        // rather than calling. Example: obj "12345" gives the URI "tel:12345".
                        intent.setFlags(intent.FLAG_ACTIVITY_NEW_TASK);
                        fragmentActivity.startActivity(intent);
                    }
                }
            };

    @JavascriptInterface
    public void inputQuestion() {
        message = new Message();
        message.what = 0;
        handler.sendMessage(message);
    }

    void showSoftInputFromWindow() {
        if (null == edtQuestion) {
            return;
        }
        // The editor is made focusable before requestFocus so the focus request can take. The
        // caret is then placed after any existing text, at 5 for a five-character entry.
        edtQuestion.setFocusable(true);
        edtQuestion.setFocusableInTouchMode(true);
        edtQuestion.requestFocus();
        edtQuestion.setSelection(edtQuestion.length());
        InputMethodManager imm =
                (InputMethodManager) edtQuestion.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.showSoftInput(edtQuestion, 0);
        }
    }

    void hideSoftInputFromWindow() {
        if (null == edtQuestion) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) edtQuestion.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(edtQuestion.getWindowToken(), 0);
        }
        // After the keyboard is hidden, the caret returns to the start of the text.
        edtQuestion.setSelection(0);
    }

    @JavascriptInterface
    public void startFeedback() {
        message = new Message();
        message.what = 1;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void backToGame() {
        message = new Message();
        message.what = 2;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void startPage(String url) {
        message = new Message();
        message.what = 3;
        message.obj = url;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void makePhone(String number) {
        message = new Message();
        message.what = 4;
        message.obj = number;
        handler.sendMessage(message);
    }

    private void showFeedbackFullScreenDialog() {
        // Fetches the "complaintAdd" page. GameUrlLoader calls back only on success, so data is
        // read without a failure check. The page opens in ComplaintsFragment with the SDK version
        // appended as a query parameter.
        GameUrlLoader.requestGameUrl(
                fragmentActivity,
                "complaintAdd",
                new Callback<GameUrlLoader.GameUrlInfo>() {
                    @Override
                    public void onResult(Result<GameUrlLoader.GameUrlInfo> result) {
                        GameUrlLoader.GameUrlInfo data = result.getData();
                        HtmlFragment.newBuilder()
                                .setFragment(ComplaintsFragment.class)
                                .setTitle(data.title)
                                .setUrl(
                                        UrlUtils.appendParams(
                                                data.url,
                                                "sdk_version=" + DeviceManager.getSdkVersion()))
                                .start(fragmentActivity, OperateActivity.class);
                    }
                });
    }

    @JavascriptInterface
    public String device() {
        // Returns the device-level uid from DeviceManager.
        return DeviceManager.getInstance().getUid();
    }

    @JavascriptInterface
    public void forwardEvent(int event, String data) {
        ClickTrace.track(event, data);
    }

    @JavascriptInterface
    public String lookupUrl(String url) {
        // lookupUrl returns the request cache's resolution of the URL, and reportDomain passes a
        // result code for a URL back to that cache.
        return RequestHelper.getCache().resolve(url);
    }

    @JavascriptInterface
    public void reportDomain(String url, int resultCode) {
        RequestHelper.getCache().report(url, resultCode);
    }
}
