package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.text.method.LinkMovementMethod;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;

/**
 * Stand-in for the China Telecom one-key login SDK's auth page (a sign-in service, not served): the
 * app's layout with the masked number; the login button logs in once the app's click listener
 * goes on, back answers 80200 and "other way" 80201.
 */
public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CtAuth auth = CtAuth.getInstance();
        auth.attach(this);
        AuthPageConfig page = auth.getPageConfig();
        AuthViewConfig view = auth.getViewConfig();
        // Unlike the SDK's page, this stub applies no transitions, shows no privacy dialog or
        // loading view and ignores the check box: login happens whenever the app's click listener
        // calls continueExecution.
        setContentView(page.getAuthActivityLayoutId());
        int[] ids = page.getAuthActivityViewIds();
        TextView number = findViewById(ids[1]);
        if (number != null) {
            number.setText(getIntent().getStringExtra("number"));
        }
        final UiHandler handler = new UiHandler() {
            @Override
            public View findViewById(int id) {
                return AuthActivity.this.findViewById(id);
            }

            @Override
            public void continueExecution() {
                auth.deliver(0, "success");
            }
        };
        for (int id : view.getClickIds()) {
            View target = findViewById(id);
            if (target != null) {
                target.setOnClickListener(v -> view.getClickListener().onClick(v, handler));
            }
        }
        View back = findViewById(ids[0]);
        if (back != null) {
            back.setOnClickListener(v -> onBackPressed());
        }
        View other = findViewById(ids[6]);
        if (other != null) {
            other.setOnClickListener(v -> {
                auth.deliver(80201, "other login way");
                finish();
            });
        }
        TextView privacy = findViewById(ids[8]);
        if (privacy != null) {
            privacy.setText(view.getPrivacyText());
            privacy.setMovementMethod(LinkMovementMethod.getInstance());
        }
        ImageView logo = findViewById(view.getLogoId());
        if (logo != null && view.getLogoRes() != 0) {
            logo.setImageResource(view.getLogoRes());
        }
    }

    @Override
    public void onBackPressed() {
        CtAuth.getInstance().deliver(80200, "user cancelled");
        finish();
    }
}
