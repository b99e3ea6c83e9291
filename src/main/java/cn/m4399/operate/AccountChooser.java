package cn.m4399.operate;

import java.util.List;

/**
 * Asks the user which of several accounts bound to one phone number logs in. The choice comes back
 * through {@link QuickAccount#login()}.
 */
public interface AccountChooser {

    /**
     * @param phone    The masked phone number the accounts belong to.
     * @param accounts The accounts found for the number.
     */
    void onChoose(String phone, List<QuickAccount> accounts);
}
