/*
 * IntentService runs onHandleIntent on a worker thread, where the blocking token call is allowed.
 * The token is stored in LocalBuzzPreferences. Whether storing succeeded is recorded in default
 * preferences under SENT_TOKEN_TO_SERVER. The REGISTRATION_COMPLETE broadcast is sent whether the
 * token was stored or not.
 */
package com.callavik.service;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.callavik.utils.Constants;
import com.callavik.utils.LocalBuzzPreferences;

import java.io.IOException;

/**
 * Gets this install's push token and stores it, for createUser to send, then broadcasts
 * registrationComplete.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false when getToken throws, so the flag written below records the failure.
        boolean stored = false;
        try {
            String token = InstanceID.getInstance(this).getToken(Constants.DEFAULT_SENDER_ID,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            LocalBuzzPreferences.getInstance(this).setGCMRegId(token);
            stored = true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to get the push token", e);
        }
        // commit writes synchronously, so the flag is saved before the broadcast tells listeners
        // to read it.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(Constants.SENT_TOKEN_TO_SERVER, stored).commit();
        // Sent on failure too, so any receiver waiting for registration stops waiting either way.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.REGISTRATION_COMPLETE));
    }
}
