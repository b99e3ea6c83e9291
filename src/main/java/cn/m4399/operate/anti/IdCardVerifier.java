/*
 * Checks an entered name and ID number and submits them for real-name authentication.
 * verifyAndSubmit first tests whether the number is a well-formed 18-character ID whose holder is
 * under 18 while the restricted switch is on. If so, it turns the switch off and fetches a confirm
 * window whose OK-text button calls verifyAndSubmit again, which now skips that check and posts
 * the encoded name and number. A successful reply updates the UserModel and refreshes the account,
 * dismissing the auth dialog; a failed one re-shows it. The restricted switch, shared through
 * DeviceManager, is what keeps the confirm step from repeating.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.AccountResult;
import cn.m4399.operate.Callback;
import cn.m4399.operate.PayApi;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.UnderAgeTipInfo;
import app.ui.AbsDialog;
import app.ui.ProgressDialog;
import cn.m4399.operate.account.LoginCodes;
import model.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.UiHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

class IdCardVerifier {
    static void verifyAndSubmit(final Activity activity, final String name, final String idSerial,
                                final RealNameAuthDialog dialog, final DialogInterface dInterface,
                                final Callback<IdInfoResult> callback) {
        // Turning restricted off here makes isMinor return false on the call made from the confirm
        // dialog, so that call goes on to the request instead of looping. Cancelling the confirm
        // dialog turns it back on.
        if (isIdCardValid(idSerial) && isMinor(idSerial)) {
            DeviceManager.getInstance().restricted.setEnabled(false);
            showVerifyFlow(activity, name, idSerial, dialog, callback);
            return;
        }

        // The loading dialog stays up until the request callback dismisses it, on success and
        // failure alike.
        final Dialog loading = ProgressDialog.show(activity, ResourceHelper.getStringId("m4399_ope_loading"));
        loading.show();
        final UserModel user = DeviceManager.getInstance().getUser();

        // Both the name and the number go through PayApi.appendBase64, each with its own fixed
        // first argument, before being added to the common device parameters.
        Map<String, String> queries = DeviceManager.getInstance().getParamsMap();
        queries.put("state", user.state);
        queries.put("real_name", PayApi.appendBase64("zExv8", name));
        queries.put("id_serial", PayApi.appendBase64("UPaGq", idSerial));

        HttpRequest.post()
                .url("https://m.gameapi.example/openapiv2/oauth-realname.html")
                .addBodyParams(queries)
                .sendAs(IdInfoResult.class, new Callback<IdInfoResult>() {
                    @Override
                    public void onResult(Result<IdInfoResult> data) {
                        loading.dismiss();
                        if (data.isSuccess()) {
                            IdInfoResult result = data.getData();
                            // Copies the four ID fields from the reply into the current user
                            // before the account refresh reads that user.
                            user.change(result.idcardState, result.idChecked, result.idEditable,
                                    result.validateState);
                            refreshAccount(dialog);
                        } else {
                            // 验证失败，重新显示认证主页面
                            dialog.show();
                        }
                        // The caller's callback runs after either branch, so it sees failures too;
                        // RealNameAuthDialog uses that to show the failure message.
                        callback.onResult(data);
                        // dInterface is the confirm dialog when this call came from its OK-text
                        // button and null otherwise; it is closed only once the reply has arrived.
                        if (null != dInterface) {
                            dInterface.dismiss();
                        }
                    }
                });
    }

    /**
     * 校验身份证号码是否合法：先按正则校验格式，18位号码再校验末位校验码
     */
    private static boolean isIdCardValid(String cardID) {
        // Empty input or anything shorter than 18 characters fails at once, so only strings of 18
        // or more characters reach the pattern.
        if (TextUtils.isEmpty(cardID) || cardID.length() < 18) {
            return false;
        }
        // The pattern accepts either 18 characters, with a birth year of 18xx, 19xx or 20xx, month
        // 01-12, day 01-31 and a digit or X/x at the end, or 15 digits with a two-digit year.
        String rex = "(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12)" +
                ")(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}" +
                "((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)";
        boolean matches = cardID.matches(rex);
        if (!matches || cardID.length() != 18) {
            return matches;
        }

        // For the check character, each of the first 17 digits is multiplied by the weight at the
        // same index, and the sum mod 11 indexes idCardY. For a weighted sum of 123, 123 % 11 = 2,
        // so the last character must be X or x, since the comparison ignores case.
        char[] charArray = cardID.toCharArray();
        int[] idCardWi = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        String[] idCardY = {"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"};
        int idCardWiSum = 0;
        try {
            for (int i = 0; i < 17; i++) {
                idCardWiSum += Integer.parseInt(String.valueOf(charArray[i])) * idCardWi[i];
            }
            int idCardMod = idCardWiSum % 11;
            char last = charArray[17];
            return idCardY[idCardMod].equalsIgnoreCase(String.valueOf(last));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Refreshes the account after a successful submit. An expired login only shows a toast and
     * leaves the auth dialog open. Any other result dismisses the dialog and notifies the
     * anti-addiction listeners, first finishing the login when it is OK and carries no bind info.
     */
    private static void refreshAccount(final RealNameAuthDialog dialog) {
        DeviceManager.getInstance().getAntiAddiction()
                .refresh(DeviceManager.getInstance().getUser(), false, false,
                        new Callback<AccountResult>() {
                            @Override
                            public void onResult(Result<AccountResult> data) {
                                if (LoginCodes.isLoginExpired(data)) {
                                    UiHelper.showToastText(data.getMessage());
                                } else {
                                    if (LoginCodes.isLoginOk(data) && !LoginCodes.hasBindInfo(data)) {
                                        LoginCodes.finishLogin();
                                    }

                                    dialog.dismiss();
                                    DeviceManager.getInstance().getAntiAddiction().notifyChanged();
                                }
                            }
                        });
    }

    private static boolean isMinor(String idSerial) {
        try {
            // Builds the date of the 18th birthday. Characters 6-9 are the birth year, and 18 is
            // added as an int before the string concatenation. Characters 10-13 (month and day)
            // are then appended, so a holder born 20100315 gives 20280315.
            int preYear = Integer.parseInt(idSerial.substring(6, 10));
            String s = preYear + 18 + idSerial.substring(10, 14);
            Date toDate = new Date();
            Date bornDate = new SimpleDateFormat("yyyyMMdd").parse(s);
            // The holder counts as a minor when today is not after that date, and only while
            // restricted is enabled. Malformed dates or strings too short for the substrings end
            // in the catch and count as not minor.
            return !toDate.after(bornDate) && DeviceManager.getInstance().restricted.isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fetches the under-age confirm window. The button labelled with the OK text calls
     * verifyAndSubmit and passes its own dialog so the submit can close it; the one labelled with
     * the cancel text just cancels.
     */
    private static void showVerifyFlow(final Activity activity, final String name, final String idSerial,
                                       final RealNameAuthDialog dialog, final Callback<IdInfoResult> callback) {
        RealNameFlow.requestConfirmWindow(new Callback<UnderAgeTipInfo>() {
            @Override
            public void onResult(Result<UnderAgeTipInfo> data) {
                if (data.isSuccess()) {
                    UnderAgeTipInfo dataInfo = data.getData();
                    final AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                            .setNegativeButton(dataInfo.getOkButton().getText(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface di, int which) {
                                            verifyAndSubmit(activity, name, idSerial, dialog, di, callback);
                                        }
                                    })
                            .setPositiveButton(dataInfo.getCancelButton().getText(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface di, int which) {
                                            di.cancel();
                                        }
                                    });
                    final ConfirmDialog d = new ConfirmDialog(activity, builder, dataInfo.getTitle(),
                            dataInfo.getUnderAgeTip());
                    // Cancelling restores restricted, so the next commit runs the minor check
                    // again, and re-shows the auth dialog that was hidden below.
                    d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            DeviceManager.getInstance().restricted.setEnabled(true);
                            dialog.show();
                        }
                    });
                    d.show();
                    // hide rather than dismiss keeps the auth dialog and its typed inputs for the
                    // later show.
                    dialog.hide();
                } else {
                    // If the confirm window can't be fetched, the number is submitted straight
                    // away; restricted is already off, so this call does not come back here.
                    verifyAndSubmit(activity, name, idSerial, dialog, null, callback);
                }
            }
        });
    }

    /**
     * Parsed reply of the submit request. isSuccess needs code 200 and a result object that holds
     * id_info. parse reads id_info directly from whatever body it is given, and missing keys leave
     * 0 or false.
     */
    public static class IdInfoResult implements ResponseParser {
        private int idcardState;
        private boolean idChecked;
        private boolean idEditable;
        private int validateState;

        @Override
        public boolean isSuccess(int code, JSONObject response) {
            return response.optInt("code") == 200
                    && response.optJSONObject("result") != null
                    && response.optJSONObject("result").optJSONObject("id_info") != null;
        }

        @Override
        public void parse(JSONObject body) {
            if (null == body) {
                return;
            }

            JSONObject idInfo = body.optJSONObject("id_info");
            if (null != idInfo) {
                idcardState = idInfo.optInt("idcard_state");
                idChecked = idInfo.optBoolean("id_checked_real");
                idEditable = idInfo.optBoolean("idcard_editable");
                validateState = idInfo.optInt("validateState");
            }
        }
    }
}
