/*
 * Stand-in for Google Play services (see README, "Stand-ins"): only the members this app calls.
 * No Google server is reached.
 */
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.SignInActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

/**
 * The signed-in person comes from the chosen device account: its name, and the user data
 * "display_name" and "picture" stored on it (the display name falls back to the account name).
 */
public final class Plus {

    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final People PeopleApi = new People();
    public static final Accounts AccountApi = new Accounts();

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            Context context = client.getContext();
            String name = SignInActivity.accountName(context);
            AccountManager manager = AccountManager.get(context);
            Account account = new Account(name, SignInActivity.ACCOUNT_TYPE);
            String displayName = manager.getUserData(account, "display_name");
            return new Person(displayName != null ? displayName : name, manager.getUserData(account, "picture"));
        }
    }

    public static final class Accounts {
        public String getAccountName(GoogleApiClient client) {
            return SignInActivity.accountName(client.getContext());
        }
    }
}
