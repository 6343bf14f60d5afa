/*
 * Gates app entry behind a one-time account registration, then sends the user to the tour, the
 * home screen, or a linked post, category or profile. onCreate starts push registration and keeps
 * shared-text intents in GlobalData. It then either handles a view link at once or waits three
 * seconds, and signs in with a Google client on the Plus API when no email is stored. A successful
 * connection supplies email, username and picture for createUser; if the user declines the sign-in
 * resolution, the device's Google account supplies them instead. onResponse saves those values
 * into LocalBuzzPreferences and picks the next screen, using the isRedirected flag from
 * onNewIntent to decide whether a pending link URI must be opened.
 */
package com.callavik.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.callavik.R;
import com.callavik.listener.ResponseListener;
import com.callavik.manager.CommunicationManager;
import com.callavik.models.Author;
import com.callavik.service.RegistrationIntentService;
import com.callavik.utils.Constants;
import com.callavik.utils.GlobalData;
import com.callavik.utils.LocalBuzzPreferences;
import com.callavik.utils.Utility;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResponseListener{

    private static final String TAG = "SplashActivity";
    private static final String KEY_IS_RESOLVING = "is_resolving";
    private static final String KEY_SHOULD_RESOLVE = "should_resolve";
    private static final int RC_SIGN_IN = 9001;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private GoogleApiClient mGoogleApiClient;
    /**
     * True while a resolution activity started by onConnectionFailed is open; it stops a second
     * one from starting until onActivityResult clears it.
     */
    private boolean mIsResolving = false;
    /**
     * Set by onSignInClicked and cleared when the user declines the resolution or an error dialog
     * is cancelled or toasted; after that, connection failures are only logged.
     */
    private boolean mShouldResolve = false;
    /**
     * Filled by onConnected or continueRegistering, then written to preferences by onResponse once
     * the server accepts the user.
     */
    private String email, profilePic, username;
    private ProgressDialog progressDialog;
    private static int SPLASH_TIME_OUT = 3000;
    private GlobalData gd;
    /**
     * Data string of the last view intent; redirectFromURIs reads it directly, so onNewIntent must
     * set it first.
     */
    private String intentURI;
    private LocalBuzzPreferences mPrefernces;
    /**
     * Recorded by onActivityResult: true when the sign-in resolution came back with anything other
     * than RESULT_OK.
     */
    private boolean isLoginDismissed = false;
    /**
     * True when a link arrived before any email was stored, so the step after registration opens
     * that link instead of the tour or home screen.
     */
    private boolean isRedirected = false;
    private CommunicationManager mCommunicationManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mCommunicationManager = CommunicationManager.getInstance(SplashActivity.this);
        gd = GlobalData.getInstance();
        mPrefernces = LocalBuzzPreferences.getInstance(getApplicationContext());
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();

        registerForGCM();
        Intent intent=getIntent();

        // Shared content is only stored for later screens here; the splash flow below continues
        // unchanged.
        if(intent != null && intent.getAction()!=null && intent.getAction().equals(Intent.ACTION_SEND)) {
            gd.thirdPartyintent = intent;
            gd.thirdPartyAction = gd.thirdPartyintent.getAction();
            gd.thirdPartyType = gd.thirdPartyintent.getType();
        }
        // A view intent skips the timer and is routed at once through onNewIntent.
        if(intent!=null && intent.getAction()!=null && intent.getAction().equals(Intent.ACTION_VIEW)){
            onNewIntent(intent);
        }
        else {


            new Handler().postDelayed(new Runnable() {
                /*
                 *
                 * Showing splash screen with a timer.
                 */

                @Override
                public void run() {

                    // A null stored email means no user has registered on this device yet; sign-in
                    // then drives navigation through onConnected or onActivityResult.
                    if (mPrefernces.getDemail() == null) {
                         onSignInClicked();
                    } else {
                        // This method will be executed once the timer is over
                        // Start your app main activity
                        Intent home = new Intent(SplashActivity.this, HomeActivity.class);
                        startActivity(home);

                        // close this activity
                        finish();
                    }
                }
            }, SPLASH_TIME_OUT);
        }

    }
    private void registerForGCM(){
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.SENT_TOKEN_TO_SERVER, false);

            }
        };

        // When Play services are missing, checkPlayServices has already shown a dialog or finished
        // the activity, and no registration service starts.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        mCommunicationManager = CommunicationManager.getInstance(SplashActivity.this);
        // Registered here and removed in onPause, so REGISTRATION_COMPLETE broadcasts reach the
        // receiver only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter(Constants.REGISTRATION_COMPLETE));

    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        intentURI=intent.getDataString();

        // Without a stored email the link waits until registration succeeds; onResponse or
        // continueRegistering then calls redirectFromURIs.
        if(mPrefernces.getDemail() == null) {
            isRedirected=true;
            onSignInClicked();
        }
        else {
            isRedirected=false;
            redirectFromURIs();
        }


    }



    private void redirectFromURIs(){
        // Keys are tested in the order post_id, cat_id, user_id, so a URI holding several goes to
        // the first match; with none, nothing starts and the splash stays open. The id is
        // everything after the key's '=', e.g. a data string ending in post_id=42 gives "42".
        if(intentURI.contains("post_id")) {
            String[] temp = intentURI.split("post_id=");
            String postId = temp[1];
            Intent postDetail = new Intent(getApplicationContext(), PostDetailActivity.class);
            postDetail.putExtra(Constants.EXTRA_POSTID, postId);
            // The location extra is passed as empty text.
            postDetail.putExtra(Constants.EXTRA_LOCATION, "");
            startActivity(postDetail);
            finish();

        }else if(intentURI.contains("cat_id")){
            String[] temp=intentURI.split("cat_id=");
            String catid=temp[1];
            Intent catDetails=new Intent(getApplicationContext(),CategoryActivity.class);
            // The category id must be all digits, since Integer.parseInt throws
            // NumberFormatException otherwise.
            catDetails.putExtra(Constants.EXTRA_CATID, Integer.parseInt(catid));
            startActivity(catDetails);
            finish();

        }else if(intentURI.contains("user_id")){
            String[] temp=intentURI.split("user_id=");
            String userid=temp[1];
            Intent profileIntent=new Intent(getApplicationContext(),ProfileActivity.class);
            profileIntent.putExtra(Constants.EXTRA_USERID,userid);
            startActivity(profileIntent);
            finish();
        }
    }
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // A user-resolvable problem shows Play services' own dialog and leaves the activity open,
        // while anything else closes the splash; both paths return false, so registration is
        // skipped.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the name of the first account, in getAccounts order, that both looks like an email
     * address and has type com.google, or null when none does.
     */
    private String getPrimaryEmailAccounts() {
        String possibleEmail = null;
        final Context context = getApplicationContext();
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        final AccountManager accountManager = AccountManager.get(context);

        final Account accounts[] = accountManager.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                if (account.type.contentEquals("com.google")) {
                    possibleEmail = account.name;
                    break;
                }
            }
        }
        return possibleEmail;

    }

    private void onSignInClicked() {
        // Begin the sign-in process and automatically
        // attempt to resolve any errors that occur.
        mShouldResolve = true;
        // The result arrives through onConnected or onConnectionFailed; mShouldResolve lets the
        // failure path start a resolution.
        mGoogleApiClient.connect();

    }

    @Override
    public void onConnected( Bundle bundle) {
        Log.d(TAG, "onConnected:" + bundle);

        // handle the sign-in

        email = Plus.AccountApi.getAccountName(mGoogleApiClient);
        // Without profile data the name and picture are made as continueRegistering makes them.
        if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) == null) {
            username = email.split("@")[0];
            profilePic = Constants.DEFAULT_PROFILE_PIC;
        } else {
            username = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getDisplayName();
            profilePic = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getImage().getUrl();
        }
        // The dialog stays up until onResponse or onFailure hides it.
        showProgress("Loading your profile");

        mCommunicationManager.createUser(this, CommunicationManager.RequestType.RETRY_DIALOG_ON_FAIL, email,
                profilePic, username, mPrefernces.getGCMRegId());

    }
    @Override
    public void onConnectionSuspended(int i) {
        Log.w(TAG, "onConnectionSuspended:" + i);

    }
    @Override
    public void onConnectionFailed( ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult);

        // Only one resolution runs at a time, and only while sign-in is wanted; otherwise the
        // failure is just logged.
        if (!mIsResolving && mShouldResolve) {
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(this, RC_SIGN_IN);
                    // Set after starting the resolution, so failures reported while it is open do
                    // not start another.
                    mIsResolving = true;
                } catch (IntentSender.SendIntentException e) {
                    Log.e(TAG, "Could not resolve ConnectionResult.", e);
                    mIsResolving = false;
                    // If the resolution intent cannot be sent, the client simply tries to connect
                    // again.
                    mGoogleApiClient.connect();
                }
            } else {
                // Could not resolve the connection result, show the user an
                // error dialog.
                showErrorDialog(connectionResult);
            }
        }
    }
    private void showErrorDialog( ConnectionResult connectionResult) {
        int errorCode = connectionResult.getErrorCode();

        if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
            // Show the default Google Play services error dialog which may still start an intent
            // on our behalf if the user can resolve the issue.
            GooglePlayServicesUtil.getErrorDialog(errorCode, this, RC_SIGN_IN,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog stops further automatic resolution, so the
                            // next failure is only logged.
                            mShouldResolve = false;
                        }
                    }).show();
        } else {
            // No default Google Play Services error, display a Toast
            String errorString = "Play Service error "+errorCode;
            Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
            // Stops the resolve loop the same way a cancelled dialog does.
            mShouldResolve = false;
        }
    }





    @Override
    public void onActivityResult(int requestCode, int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);

        if (requestCode == RC_SIGN_IN) {
            // If the error resolution was not successful we should not resolve further.
            if (resultCode != RESULT_OK) {
                // A declined or failed sign-in falls back to registering with an account on the
                // device; mShouldResolve false keeps the reconnect below from opening another
                // resolution.
                isLoginDismissed = true;
                mShouldResolve = false;
                continueRegistering();
            }
            else {
                isLoginDismissed = false;
            }

            // Cleared before reconnecting so a new failure is judged afresh; after RESULT_OK a
            // successful retry reaches onConnected.
            mIsResolving = false;
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Already registered users and offline devices never start the client here;
        // onSignInClicked can still connect it later.
        if(mPrefernces.getDemail() == null && Utility.isNetworkAvailable(this))
            mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient != null) {
            // The client is disconnected whenever the activity stops; onStart reconnects only
            // under its own conditions.
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onResponse(int requestCode, JSONObject response) {
        switch (requestCode){

            // user creation
            case Constants.REQUEST_CREATE_USER:
                try {
                    // Any status other than "success" shows the server's message text in an alert
                    // and leaves the user on the splash.
                    if(response.getString("status").equals("success")){
                        JSONObject message = response.getJSONObject("message");
                        JSONObject authorObject = message.getJSONObject("author");
                        Author author = GlobalData.getInstance().getAuthor(authorObject);
                        // For a pending link the user is saved first, then redirectFromURIs opens
                        // the target.
                        if(isRedirected) {
                            mPrefernces.setAuthorId(String.valueOf(author.id));
                            mPrefernces.setEmail(email);
                            mPrefernces.setUsername(username);
                            mPrefernces.setProfileImage(profilePic);
                            mPrefernces.setDemail(email);
                            hideProgress();
                            redirectFromURIs();
                        }
                        else {
                            // This check must run before setDemail below: null here marks a first
                            // registration, which opens the tour with isFirstLaunch so that it
                            // ends on HomeActivity.
                            if(mPrefernces.getDemail()==null) {
                                Intent tour = new Intent(SplashActivity.this, TourActivity.class);
                                tour.putExtra("isFirstLaunch", true);
                                startActivity(tour);
                                hideProgress();
                                finish();
                            }
                            else {
                                Intent home = new Intent(SplashActivity.this, HomeActivity.class);
                                startActivity(home);
                                hideProgress();
                                finish();
                            }
                            // Saved after the next screen is chosen; a later launch reads these,
                            // e.g. a non-null getDemail makes the splash timer go straight to
                            // HomeActivity.
                            mPrefernces.setAuthorId(String.valueOf(author.id));
                            mPrefernces.setEmail(email);
                            mPrefernces.setUsername(username);
                            mPrefernces.setProfileImage(profilePic);
                            mPrefernces.setDemail(email);
                        }
                    }
                    else{
                        hideProgress();
                        GlobalData.getInstance().showAlertDialog(SplashActivity.this,getString(R.string.app_name),response.getString("message"),new String[]{"OK"},false,null);
                    }


                } catch (JSONException e) {
                    // A malformed reply only hides the dialog and logs the trace; the user stays
                    // on the splash.
                    hideProgress();
                    e.printStackTrace();
                }
                break;

        }
    }

    @Override
    public void onResponse(JSONObject jsonErr) {

    }

    @Override
    public void onFailure(int requestCode, VolleyError jsonErr) {
        // Only the dialog is closed on a failed request.
        hideProgress();

    }
    /**
     * Fallback path that needs no sign-in: with no stored email it builds the user from the
     * device's Google account, otherwise it navigates like a normal start.
     */
    public void continueRegistering(){
        if(mPrefernces.getDemail()==null) {
            email=getPrimaryEmailAccounts();
            // No Google account with an e-mail name on the device: nothing to register with.
            if (email == null)
                return;
            // The username is the text before the first @, e.g. "sam@host" gives "sam", and the
            // picture is the default, matching onConnected without profile data.
            String[] name=email.split("@");
            username=name[0];
            profilePic= Constants.DEFAULT_PROFILE_PIC;

            showProgress("Creating profile");

            mCommunicationManager.createUser(this, CommunicationManager.RequestType.RETRY_DIALOG_ON_FAIL, email,
                    Constants.DEFAULT_PROFILE_PIC,name[0], mPrefernces.getGCMRegId());
        }
        else {
            if(isRedirected){
                redirectFromURIs();
            }
            else {
                Intent home = new Intent(SplashActivity.this, HomeActivity.class);
                startActivity(home);

                // close this activity
                finish();
            }
        }


    }

    public void initProgress()
    {
        // Dismissing any earlier dialog first keeps at most one on screen when showProgress runs
        // twice.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss it while a request is outstanding; only
        // hideProgress closes it.
        progressDialog.setCancelable(false);
    }
    public void showProgress(String msg)
    {   initProgress();
        // A null message falls back to "Loading".
        if (msg == null) msg = "Loading";
        progressDialog.setMessage(msg);
        progressDialog.show();
    }
    public void hideProgress()
    {
        // Expects showProgress to have run first, since progressDialog is created there.
        progressDialog.dismiss();
    }
}
