package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

/**
 * Stand-in for the China Telecom one-key login SDK (a sign-in service, not served): a tap on one of
 * the auth page's views given to AuthViewConfig.
 */
public interface OnViewClickListener {
    void onClick(View view, UiHandler handler);
}
