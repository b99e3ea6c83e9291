package cn.m4399.operate.extension.index;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

/**
 * The complaint page's bridge, added under the name "CommitComplaintsSuccess". The page calls
 * {@link #onCommitSuccess()} once a complaint is committed; the listener then runs on the UI
 * thread, since the bridge call arrives on the web view's own thread.
 */
@Keep
public class ComplaintsJSHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnCommitListener listener;

    public void setListener(OnCommitListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onCommitSuccess() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCommitSuccess();
                }
            }
        });
    }

    public interface OnCommitListener {
        void onCommitSuccess();
    }
}
