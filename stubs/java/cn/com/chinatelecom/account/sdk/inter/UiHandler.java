package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

/**
 * Stand-in for the China Telecom one-key login SDK (a sign-in service, not served): the auth page
 * as a click listener sees it; continueExecution goes on with the login.
 */
public interface UiHandler {
    View findViewById(int id);

    void continueExecution();
}
