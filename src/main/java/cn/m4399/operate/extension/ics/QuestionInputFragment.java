/*
 * Shows a portrait web customer service page with a native question editor below it. initViews
 * locks portrait, builds a CustomerServiceJs bound to the editor, exposes it to JS as "android"
 * and adds the user state and game key to the user agent. initInputViews then wires the editor's
 * text watcher, the send button and a decor view layout listener that scrolls the content above
 * the keyboard. Touching the web view hides the keyboard when it is up. onDestroy restores the
 * configured orientation and removes the listener. onError hides the input bar, and tapping the
 * error view reloads entryUrl.
 */
package cn.m4399.operate.extension.ics;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.SimpleTextWatcher;
import cn.m4399.operate.provider.DeviceManager;

import dialog.ReceiverFragment;

import org.json.JSONObject;

public class QuestionInputFragment extends ReceiverFragment implements View.OnTouchListener {
    private EditText questionEditor;
    private CustomerServiceJs jsBridge;
    private View decorView;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * Set by the keyboard layout listener and read in onTouch.
     */
    private boolean keyboardShown;

    private void initInputViews() {
        final TextView sendButton =
                rootView.findViewById(ResourceHelper.getIdRes("m4399_ope_id_tv_send"));
        questionEditor.setMovementMethod(ScrollingMovementMethod.getInstance());
        questionEditor.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Send is enabled only when the trimmed text is non-empty, so "  " keeps it
                // disabled. The page is notified on every change.
                sendButton.setEnabled(!TextUtils.isEmpty(questionEditor.getText().toString().trim()));
                webView.evaluateJavascript("javascript:window.editorInputStatus();", null);
            }
        });
        if (ActivityUtils.isAlive(getActivity())) {
            decorView = getActivity().getWindow().getDecorView();
            decorView
                    .getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            createKeyboardScrollListener(
                                    rootView.findViewById(
                                            ResourceHelper.getIdRes("m4399_ope_id_ll_parent")),
                                    rootView.findViewById(
                                            ResourceHelper.getIdRes("m4399_ope_id_ll_content"))));
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed text is passed as an escaped JS string literal.
                webView.evaluateJavascript(
                        "javascript:window.editorRenderData("
                                + JSONObject.quote(questionEditor.getText().toString())
                                + ");", null);
                // Clearing the text fires the watcher, which disables the send button again.
                questionEditor.setText("");
                jsBridge.hideSoftInputFromWindow();
            }
        });
    }

    @Override
    public void onError(String url, String description) {
        super.onError(url, description);
        // The input bar stays hidden while the error view shows. Tapping the error container
        // brings it back and reloads the entry URL.
        findView(ResourceHelper.getIdRes("m4399_ope_ll_question")).setVisibility(View.GONE);
        errorView
                .findViewById(ResourceHelper.getIdRes("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        findView(ResourceHelper.getIdRes("m4399_ope_ll_question"))
                                .setVisibility(View.VISIBLE);
                        webView.loadUrl(entryUrl);
                    }
                });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initViews() {
        super.initViews();
        setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        questionEditor = rootView.findViewById(ResourceHelper.getIdRes("m4399_ope_id_edt_question"));
        // The bridge is built after the editor is found because it keeps that editor for focus and
        // keyboard calls.
        jsBridge = new CustomerServiceJs(getActivity(), questionEditor);
        webView.addJsInterface(jsBridge, "android");
        webView.appendUserAgent(
                "State/"
                        + (DeviceManager.getInstance().getUser().state)
                        + " GameKey/"
                        + OperateCore.getInstance().getConfig().getGameKey());
        // onTouch returns false, so the web view still handles the touch after the keyboard is
        // hidden.
        webView.setOnTouchListener(this);
        initInputViews();
    }

    @Override
    public void onDestroy() {
        // Restores the orientation from the SDK config, undoing the portrait lock set in
        // initViews.
        setScreenOrientation(OperateCore.getInstance().getConfig().getOrientation());
        if (decorView != null && keyboardListener != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            decorView = null;
        }
        super.onDestroy();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (keyboardShown) {
            jsBridge.hideSoftInputFromWindow();
        }
        return false;
    }

    private ViewTreeObserver.OnGlobalLayoutListener createKeyboardScrollListener(
            final View inputContainer, final View contentView) {
        // Kept in a field so onDestroy can remove the same instance from the decor view.
        keyboardListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (decorView == null) {
                            return;
                        }
                        final Rect r = new Rect();
                        decorView.getWindowVisibleDisplayFrame(r);
                        // Example: a container of 1800 with a visible frame of 1100 scrolls the
                        // content by 700 and marks the keyboard as shown. An offset of zero or
                        // less marks it hidden.
                        int offset = inputContainer.getMeasuredHeight() - r.height();
                        contentView.scrollTo(0, offset);
                        keyboardShown = offset > 0;
                        // Posted so the page is scrolled to its bottom after the current layout
                        // pass has finished.
                        contentView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.evaluateJavascript(
                                        "javascript:window.editorScrollToBottom(0);", null);
                            }
                        });
                    }
                };
        return keyboardListener;
    }

    @Override
    protected int getLayoutRes() {
        return ResourceHelper.getLayoutRes("m4399_ope_customer_service_fragment");
    }
}
