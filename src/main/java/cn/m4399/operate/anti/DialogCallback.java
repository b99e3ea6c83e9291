package cn.m4399.operate.anti;

import cn.m4399.operate.AccountResult;
import cn.m4399.operate.Announcement;
import cn.m4399.operate.AntiInfo;
import cn.m4399.operate.AntiPopup;
import cn.m4399.operate.RealNameTipPage;
import cn.m4399.operate.FormPage;
import cn.m4399.operate.PopupConfig;
import page.ListPage;
import page.OptionPage;

import java.util.Map;

/**
 * 弹窗相关接口
 */
interface DialogCallback {

    void onShow(Map<String, Object> env);

    void onResume();

    void onPause();

    void onHide();

    void onDestroy();

    void onShowOption(OptionPage option, Map<String, Object> env);

    void onShowDetail(AntiInfo window, Map<String, Object> env);

    void onShowNotice(PopupConfig notice, Map<String, Object> env);

    void onShowList(ListPage page, Map<String, Object> env);

    void onShowPage(AntiInfo page, Map<String, Object> env, AccountResult.Type type, int position);

    void onShowForm(FormPage form, Map<String, Object> env);

    void onShowTip(RealNameTipPage page, Map<String, Object> env);

    void onShowResult(Announcement announcement, Map<String, Object> env);

    void setCancelable(boolean cancelable);

    void setVisible(boolean visible);

    int getState();

    /**
     * A heartbeat is about to be sent; autoComplete is true for the login check.
     */
    void onRequest(boolean autoComplete);

    /**
     * Seconds played since the last heartbeat.
     */
    long getDuration();

    /**
     * The heartbeat's answer has been handled.
     */
    void finish();

    void showWarning(AntiPopup warning, Map<String, Object> env, String action, String extra);

    /**
     * The server restricts the user (code 203).
     */
    void onRestricted();
}
