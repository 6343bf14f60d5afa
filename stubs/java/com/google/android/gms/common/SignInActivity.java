/*
 * Stand-in for Google Play services (see README, "Stand-ins"): only the members this app calls.
 * No Google server is reached.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The resolution of SIGN_IN_REQUIRED: lets the user choose one of the device's Google accounts with
 * the system account chooser, signs that account in and returns the chooser's result code.
 */
public class SignInActivity extends Activity {

    public static final String ACCOUNT_TYPE = "com.google";
    private static final String PREFS = "gms_stand_in";
    private static final String KEY_ACCOUNT = "account";
    private static final int REQUEST_CHOOSE_ACCOUNT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                    new String[]{ACCOUNT_TYPE}, false, null, null, null, null), REQUEST_CHOOSE_ACCOUNT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (resultCode == RESULT_OK && isDeviceAccount(this, name)) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_ACCOUNT, name).commit();
        } else {
            resultCode = RESULT_CANCELED;
        }
        setResult(resultCode);
        finish();
    }

    /** The signed-in account's name, or null while none has been chosen. */
    public static String accountName(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_ACCOUNT, null);
    }

    public static boolean hasDeviceAccount(Context context) {
        return AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).length > 0;
    }

    private static boolean isDeviceAccount(Context context, String name) {
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
