package br.com.pellevik.app.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;

public class UserAccountUtils
{

    /**
     * Get the authenticated account, if exists
     *
     * @param context
     * @return the pet.geek account or null if require to authenticate
     */
    public static Account getAccount(Context context)
    {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("br.com.pellevik");

        // Only the first account of this type is used, so several accounts are never told apart.
        // Null means none is registered.
        if ( accounts != null && accounts.length > 0)
            return accounts[0];
        return null;
    }

    /**
     * Check if the account is active to sync
     *
     * @param context
     * @return true if account is active to sync
     */
    public static boolean isSyncActive(Context context)
    {
        Account account = UserAccountUtils.getAccount(context);

        // All three must hold. A null account stops the check before the per-account sync setting
        // is read.
        return ( account != null &&
                 ContentResolver.getMasterSyncAutomatically() &&
                 ContentResolver.getSyncAutomatically(account, "br.com.pellevik.provider"));
    }
}
