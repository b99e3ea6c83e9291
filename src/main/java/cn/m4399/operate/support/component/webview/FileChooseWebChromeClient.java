/*
 * Adds file picking to AlWebChromeClient by launching pickers from an HtmlFragment and passing the
 * results back to the page. onShowFileChooser stores a multi-URI callback and starts the
 * platform's chooser intent, while both openFileChooser overloads store a single-URI callback and
 * open an image picker. The host fragment must forward its onActivityResult here so that the
 * matching callback receives the result and is then cleared.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.Keep;

import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;

import app.ui.HtmlFragment;

/**
 * Web 视图文件选择
 * <p>
 * <ul>
 * <li>Implemented manually for Android < 5.0 devices, displaying "File Browser" dialog
 * <li>Implemented with native {@link #onShowFileChooser(WebView, ValueCallback, FileChooserParams)} for Android >= 5.0 devices
 * </ul>
 */
@Keep
public class FileChooseWebChromeClient extends AlWebView.AlWebChromeClient {
    /**
     * The two request codes tell onActivityResult which kind of callback is waiting.
     */
    private final static int REQUEST_SELECT_FILE = 100;
    private final static int FILE_CHOOSER_RESULT_CODE = 2;
    private final HtmlFragment htmlFragment;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageArray;

    public FileChooseWebChromeClient(HtmlFragment htmlFragment, AlWebView alWebView) {
        super(alWebView);
        this.htmlFragment = htmlFragment;
    }

    private boolean tryMiuiFileChooser(Intent sourceIntent) {
        try {
            Intent intent = sourceIntent;
            intent.setPackage("com.android.fileexplorer");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with an unknown code or no waiting callback is ignored. On the multi-URI path,
        // parseResult gives null for a cancelled pick.
        if (requestCode == REQUEST_SELECT_FILE && uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(
                    FileChooserParams.parseResult(resultCode, data));
            uploadMessageArray = null;
        } else if (requestCode == FILE_CHOOSER_RESULT_CODE && uploadMessage != null) {
            // A cancelled pick or missing data delivers null, telling the page no file was chosen.
            Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    @Override
    @TargetApi(21)
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        // An earlier callback still waiting is answered with null first, so that request is not
        // left pending.
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }

        uploadMessageArray = filePathCallback;

        try {
            htmlFragment.startActivityForResult(fileChooserParams.createIntent(), REQUEST_SELECT_FILE);
            return true;
        } catch (ActivityNotFoundException e) {
            // Clears the stored callback and shows a toast; returning false tells the WebView this
            // client did not handle the request.
            uploadMessageArray = null;
            UiHelper.showToast(ResourceHelper.stringId("m4399_webview_show_file_chooser_failed"));

            return false;
        }
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
            String capture) {
        // acceptType and capture are not used; the picker always offers images.
        uploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        htmlFragment.startActivityForResult(Intent.createChooser(intent, "File Browser"),
                FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * Same as the three-argument overload except for the chooser's title.
     */
    protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
        uploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        htmlFragment.startActivityForResult(Intent.createChooser(intent, "File Chooser"),
                FILE_CHOOSER_RESULT_CODE);
    }
}
