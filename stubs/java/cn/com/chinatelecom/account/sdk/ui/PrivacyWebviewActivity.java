package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Stand-in for the China Telecom one-key login SDK's privacy page (a sign-in service, not served):
 * shows the page at extra privacyProtocolUrl, titled privacyProtocolTitle.
 */
public class PrivacyWebviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("privacyProtocolTitle"));
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("privacyProtocolUrl"));
    }
}
