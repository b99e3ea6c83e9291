/*
 * Shows the one-click login page. initData takes the masked phone number and access code from the
 * intent, and takes the page config and result callback from the current service, which must be a
 * CuAccountLogin. The login button needs the privacy box ticked; otherwise a PrivacyDialog asks
 * first, and confirming it both logs in and ticks the box. Every outcome goes through finishLogin:
 * logging in, choosing another login way, or pressing back. finishLogin undoes the loading state,
 * sends a Result to the callback, with the access code as data on success, and decides whether the
 * page closes.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.login.LoginSdk;
import app.login.Operator;
import app.login.PrivacyDialog;

import cn.m4399.operate.Callback;
import cn.m4399.operate.PrivacyProtocols;
import cn.m4399.operate.PrivacyTextBuilder;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.AuthPageConfig;

import model.Result;

public class CuLoginActivity extends FragmentActivity {
    private AuthPageConfig uiConfig;
    private Callback<String> loginListener;
    private String desensitisedPhone;
    private String accessCode;
    /**
     * Time of the last accepted login click in milliseconds. It starts at 0, so the first click
     * always passes the two-second check.
     */
    private long lastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run before setContentView, because the layout id comes from the uiConfig
        // it loads.
        initData();

        setContentView(uiConfig.getLoginLayoutResId());

        initViews();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(uiConfig.getCloseEnterAnim(), uiConfig.getCloseExitAnim());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Code 80200 is reported as a failure; finishLogin sends it to the callback like any other
        // result.
        finishLogin(new Result<>(80200, false, ResourceHelper.getStringId("unicom_message_80200")));
    }

    private boolean isOtherLoginWayShown() {
        View otherLoginWay = findViewById(ResourceHelper.getId("ct_account_other_login_way"));

        // A layout without this view counts as not shown.
        return otherLoginWay != null && otherLoginWay.getVisibility() == View.VISIBLE;
    }

    /**
     * Re-enables the button and hides the spinner first, so the page is usable again if it stays
     * open after a failure.
     */
    private void finishLogin(final Result<Void> result) {
        findViewById(ResourceHelper.getId("ct_account_login_btn")).setEnabled(true);
        findViewById(ResourceHelper.getId("ct_account_login_text")).setVisibility(View.VISIBLE);
        final ImageView loadingView = findViewById(ResourceHelper.getId("ct_account_login_loading"));
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);

        long code = result.getCode();
        // With no listener, for example after LoginResultRunnable has cleared it, only a toast
        // appears, but the close decision below still runs.
        if (loginListener == null) {
            Toast.makeText(this, ResourceHelper.getStringId("m4399_login_error_no_login_listener"), Toast.LENGTH_SHORT).show();
        } else if (code == 0) {
            loginListener.onResult(new Result(result.getCode(), true, "success", accessCode));
        } else {
            loginListener.onResult(new Result(result.getCode(),
                    false, result.getMsg(), ""));
        }

        // Codes 0, 80201 and 80200 always close the page. Any other code, for example 80300,
        // closes it only when the config forces login and the other-login-way view is not visible;
        // otherwise the page stays open for another try.
        if (code == 0) {
            finish();
        } else if (code == 80201
                || code == 80200) {
            // 80201: another login way was chosen, 80200: the page was closed by back.
            finish();
        } else if (uiConfig.isForceLogin() && !isOtherLoginWayShown()) {
            finish();
        }
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // These keys match the extras put by CuAccountLogin.startLoginActivity.
            desensitisedPhone = intent.getStringExtra("UcLoginActivity.KEY_DESENSITISED_PHONE_NO");
            accessCode = intent.getStringExtra("UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE");
        }

        // A missing or empty masked number is replaced with the default label string.
        if (TextUtils.isEmpty(desensitisedPhone)) {
            desensitisedPhone = getString(ResourceHelper.getStringId("ct_account_label_desensitise_phone_no_default"));
        }

        // The cast throws if the current service is not a CuAccountLogin. Both values are copied
        // once here, so later changes on the account are not seen by this page.
        CuAccountLogin cmccAccount = (CuAccountLogin) LoginSdk.getInstance().getCurrentService();
        uiConfig = cmccAccount.getUiConfig();
        loginListener = cmccAccount.getLoginCallback();
    }

    private void initViews() {
        // bindClick skips ids that are absent from the layout, so a layout may leave out the back
        // or other-way views.
        bindClick(ResourceHelper.getId("ct_account_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        bindClick(ResourceHelper.getId("ct_account_other_login_way"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishLogin(new Result<>(80201,
                        false, ResourceHelper.getStringId("unicom_message_80201")));
            }
        });

        // If the resource id is not specified explicitly, the data is initialized from xml file.
        final ImageView logo = findViewById(ResourceHelper.getId("ct_account_app_logo"));
        // Logo priority: the config's resource, then any drawable already set in the layout, then
        // the operator's default logo.
        if (uiConfig.getLogoRes() != 0) {
            logo.setImageResource(uiConfig.getLogoRes());
        } else if (logo.getDrawable() == null) {
            logo.setImageResource(Operator.detect().getDefaultLogo());
        }

        TextView phoneNo = findViewById(ResourceHelper.getId("ct_account_insensitive_phone"));
        phoneNo.setText(desensitisedPhone);

        TextView brandView = findViewById(ResourceHelper.getId("ct_account_brand_view"));
        brandView.setText(ResourceHelper.getStringId("unicom_label_service_provider"));

        Drawable service = getResources().getDrawable(ResourceHelper.getDrawableId("unicom_account_brand_logo"));
        brandView.setCompoundDrawablesWithIntrinsicBounds(service, null, null, null);

        bindClick(ResourceHelper.getId("ct_account_login_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click reads the checkbox's current state.
                final CheckBox privacyCheckBox = findViewById(ResourceHelper.getId("ct_auth_privacy_checkbox"));
                if (privacyCheckBox.isChecked()) {
                    attemptLogin();
                    return;
                }

                // Click on the login button when privacy checkbox isn't checked will show the privacy dialog.
                new PrivacyDialog(CuLoginActivity.this, uiConfig) {
                    @Override
                    public void onConfirm() {
                        attemptLogin();

                        // Synchronize the state of checkbox on login page automatically.
                        privacyCheckBox.setChecked(true);
                    }

                    @Override
                    public void onPrivacyLinkClick(Activity context, PrivacyProtocols.LinkPrivacy link) {
                        openPrivacyContent(link);
                    }
                }.show();
            }
        });

        setupPrivacyText();

        StatusBarHelper.apply((ViewGroup) getWindow().getDecorView(), uiConfig.getStatusBarColor());
        ((CheckBox) findViewById(ResourceHelper.getId("ct_auth_privacy_checkbox"))).setChecked(uiConfig.isPrivacyChecked());

        LoginSdk.getInstance().getDataStore().register(this);
    }

    /**
     * Opens the privacy content page for the given link.
     */
    private void openPrivacyContent(PrivacyProtocols.LinkPrivacy link) {
        // CuPrivacyContentActivity reads these two keys. A null URL there falls back to its
        // default privacy page.
        Intent intent = new Intent(CuLoginActivity.this, CuPrivacyContentActivity.class);
        intent.putExtra("UcPrivacyContentActivity.KEY_TITLE", link.getName());
        intent.putExtra("UcPrivacyContentActivity.KEY_ENTRY", link.getUrl());
        startActivity(intent);
        overridePendingTransition(uiConfig.getEnterAnim(), uiConfig.getExitAnim());
    }

    /**
     * The privacy text carries link spans. LinkMovementMethod makes them clickable, and the
     * transparent highlight hides the tap colour. Both kinds of link open the same content page as
     * the dialog's links.
     */
    private void setupPrivacyText() {
        final TextView privacyView = findViewById(ResourceHelper.getId("ct_auth_privacy_text"));
        PrivacyTextBuilder builder = new PrivacyTextBuilder() {
            @Override
            public Activity getActivity(View view) {
                return CuLoginActivity.this;
            }

            @Override
            protected void onLinkClick(Activity context, PrivacyProtocols.LinkPrivacy link) {
                openPrivacyContent(link);
            }
        };

        privacyView.setText(builder.build(uiConfig));
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyView.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * Does nothing when the id is not in the layout, instead of throwing.
     */
    private void bindClick(int id, View.OnClickListener listener) {
        final View view = findViewById(id);
        if (view == null) {
            return;
        }

        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(listener);
    }

    /**
     * Called when the login button is clicked. Repeated clicks within two seconds are ignored.
     */
    private void attemptLogin() {
        // Example: an accepted click at 10,000 ms, then one at 11,500 (1,500 apart) is ignored,
        // and one at 12,100 (2,100 apart) is accepted.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > 2000) {
            lastClickTime = currentTime;
        } else {
            return;
        }

        showLoading();

        // No request is made from this page: success is reported at once, and finishLogin passes
        // the access code from the intent as the result data.
        finishLogin(new Result<>(0, true, "success"));
    }

    /**
     * Disables the login button and shows the loading animation.
     */
    private void showLoading() {
        findViewById(ResourceHelper.getId("ct_account_login_btn")).setEnabled(false);
        findViewById(ResourceHelper.getId("ct_account_login_text")).setVisibility(View.GONE);

        ImageView loading = findViewById(ResourceHelper.getId("ct_account_login_loading"));
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(AnimationUtils.loadAnimation(this, ResourceHelper.getAnimId("ct_account_rotate_anim_iv")));
    }
}
