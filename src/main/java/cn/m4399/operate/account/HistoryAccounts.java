package cn.m4399.operate.account;

import android.text.TextUtils;

import cn.m4399.operate.PrefStore;

/**
 * The history of accounts that you logged in before.
 * <p>
 * The name of user will be saved when you log in, up to 5. The latest login account will be the
 * first, and the oldest is the fifth.
 */
class HistoryAccounts {
    static String getHistoryAccounts() {
        final PrefStore prefs = PrefStore.open("history_accounts");
        return prefs.getString("accounts", "");
    }

    /**
     * Puts the new name first, drops any earlier copy of it and keeps at most four older names.
     * For example, "b,c,d,e,f" plus "a" gives "a,b,c,d,e", and "b,c,d,e,f" plus "c" gives
     * "c,b,d,e,f".
     */
    static void addHistoryAccount(String account) {
        final PrefStore prefs = PrefStore.open("history_accounts");
        String accounts = prefs.getString("accounts", "");

        if (TextUtils.isEmpty(accounts)) {
            prefs.putString("accounts", account).apply();
            return;
        }

        String[] splitAccount = accounts.split(",");
        final StringBuilder newAccounts = new StringBuilder(account);
        int size = 0;
        for (String historyAccount: splitAccount) {
            if (!account.equals(historyAccount) && size < 4) {
                newAccounts.append(",").append(historyAccount);
                size++;
            }
        }
        //noinspection ResultOfMethodCallIgnored
        prefs.putString("accounts", newAccounts.toString()).apply();
    }
}
