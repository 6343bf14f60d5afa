/*
 * Runs the home screen: a tab-linked pager of sections, a button for new posts, and an options
 * menu whose entries each log an analytics event and open another screen or action. onCreate
 * starts a background task that gathers contact e-mails into mEmailList, which the invite action
 * later sends with its request. Page and tab listeners keep the button shown only on the first
 * tab, and selecting any other page makes the Discover fragment load its categories. Replies to
 * the invite come back through onResponse and onFailure, which hide the dialog the invite showed.
 * Back must be pressed twice within two seconds to leave.
 */
package com.callavik.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.callavik.CallaVik;
import com.callavik.R;
import com.callavik.adapter.SectionsPagerAdapter;
import com.callavik.fragments.DiscoverFragment;
import com.callavik.listener.ResponseListener;
import com.callavik.manager.CommunicationManager;
import com.callavik.utils.Constants;
import com.callavik.utils.GlobalData;
import com.callavik.utils.LocalBuzzPreferences;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Kept so the page listener can reach the Discover fragment at index 1.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;


    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    private FloatingActionButton myFab;
    private TabLayout tabLayout;
    private CommunicationManager mCommunicationManager;
    private LocalBuzzPreferences mPreferences;
    /**
     * Contact e-mails gathered in onCreate; empty until the background task finishes, so an early
     * invite sends an empty list.
     */
    private String mEmailList;
    private Tracker mTracker;


    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mTracker = ((CallaVik) getApplication()).getDefaultTracker();
        mCommunicationManager = CommunicationManager.getInstance(this);
        GlobalData.getInstance().context = this;
        mPreferences = LocalBuzzPreferences.getInstance(this);
        // Collect the contact e-mails in the background for the invite action
        new AsyncTask<Void, Void, String>() {
            long startTime;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                startTime = Calendar.getInstance().getTimeInMillis();
                // Reset before the task runs, so the field is never null while it works.
                mEmailList = "";
            }

            @Override
            protected String doInBackground(Void... params) {
                // Runs off the main thread; the result reaches mEmailList only in onPostExecute,
                // on the main thread.
                return GlobalData.getInstance().getNameEmailDetails(HomeActivity.this);
            }

            @Override
            protected void onPostExecute(String emailList) {
                super.onPostExecute(emailList);
                mEmailList = emailList;
            }
        }.execute();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance);
        toolbar.setSubtitleTextAppearance(this, R.style.ToolbarSubtitleAppearance);

        setSupportActionBar(toolbar);
        //tabs
        mViewPager = (ViewPager) findViewById(R.id.tabanim_viewpager);

        //tabs
        tabLayout = (TabLayout) findViewById(R.id.tabanim_tabs);

        myFab = (FloatingActionButton) findViewById(R.id.myFAB);
        setupViewPager(mViewPager);
        // Created here so hideProgress has a dialog to dismiss even if onFailure arrives before
        // any showProgress.
        initProgress();
        tabLayout.setupWithViewPager(mViewPager);
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPost();
            }
        });
        myFab.show();



        // The first tab gets the wall icon selector and every later tab gets the Discover icon
        // selector.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {

            Drawable d;
            if(i == 0)
                d = getResources().getDrawable(R.drawable.wall_tab_selector);
            else
                d =  getResources().getDrawable(R.drawable.discover_tab_selector);

            tabLayout.getTabAt(i).setIcon(d);

        }


    }


    private void setupViewPager(final ViewPager viewPager) {
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not rebuild them.
        viewPager.setOffscreenPageLimit(3);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Any page other than the first is handled as Discover: the switch is logged, the
                // button is hidden, and the fragment at index 1 is told to load its categories.
                if (position == 0) {
                    myFab.show();
                } else {

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.ga_cat_home))
                            .setAction(getString(R.string.ga_action_discover))
                            .build());
                    myFab.hide();
                    DiscoverFragment discoverFragment = (DiscoverFragment) mSectionsPagerAdapter.getItem(1);
                    discoverFragment.loadCategories(CommunicationManager.RequestType.RETRY_DIALOG_ON_FAIL);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab taps move the pager and also set the button directly, in addition to the
                // page listener.
                viewPager.setCurrentItem(tab.getPosition());

                if (tab.getPosition() == 0)
                    myFab.show();
                else
                    myFab.hide();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Logs the add-post event, then opens the screen for a new post.
     */
    private void newPost() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.ga_cat_home))
                .setAction(getString(R.string.ga_action_addpost))
                .build());
        Intent addIntent = new Intent(this, AddPostActivity.class);
        startActivity(addIntent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    /**
     * Each entry logs an event under the home category before acting, and the method returns false
     * for every item, handled or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings: {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_cat_home))
                        .setAction(getString(R.string.ga_action_settings))
                        .build());
                Intent goToSettings = new Intent(this, SettingsActivity.class);
                startActivity(goToSettings);
                break;
            }
            case R.id.action_search: {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_cat_home))
                        .setAction(getString(R.string.ga_action_usersearch))
                        .build());
                Intent searchUser = new Intent(this, UserSearchActivity.class);
                startActivity(searchUser);
                // Slides the search screen in from below.
                overridePendingTransition(R.animator.slide_in_up, R.animator.slide_out_up);
                break;
            }
            case R.id.action_recent_visits: {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_cat_home))
                        .setAction(getString(R.string.ga_action_history))
                        .build());
                Intent recentActivity = new Intent(this, RecentVisitActivity.class);
                startActivity(recentActivity);
                break;
            }
            case R.id.action_myProfile: {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_cat_home))
                        .setAction(getString(R.string.ga_action_me))
                        .build());
                Intent goToProfile = new Intent(this, ProfileActivity.class);
                // Opens the signed-in user's own profile by passing the stored e-mail and author
                // id.
                goToProfile.putExtra(Constants.EXTRA_DEMAIL, mPreferences.getDemail());
                goToProfile.putExtra(Constants.EXTRA_USERID, mPreferences.getAuthorId());
                startActivity(goToProfile);
                break;
            }
            case R.id.action_take_tour: {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_cat_home))
                        .setAction(getString(R.string.ga_action_walkthrough))
                        .build());
                Intent goToTour = new Intent(this, TourActivity.class);
                startActivity(goToTour);
                break;
            }
            case R.id.action_invite_friends: {
                // Only the OK button starts the invite; the other settings of the dialog are
                // handled by GlobalData.showAlertDialog.
                GlobalData.getInstance().showAlertDialog(this, "Invite friends", "Invite your friends to Local Buzzr?", new String[]{getString(android.R.string.ok)}, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Shown before the request. It is hidden in onResponse for the invite or in
                        // onFailure.
                        showProgress("Inviting your friends");
                        // mEmailList may still be empty if the contact task has not finished.
                        mCommunicationManager.create_invite(HomeActivity.this, CommunicationManager.RequestType.RETRY_DIALOG_ON_FAIL, mPreferences.getDemail(), mEmailList);
                    }
                });
                break;
            }
            case R.id.action_feedback: {

                mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.ga_cat_home))
                    .setAction(getString(R.string.ga_action_feedback))
                    .build());

               sendDeviceDetails();

                break;
            }
            case R.id.action_about: {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_cat_home))
                        .setAction(getString(R.string.ga_action_about))
                        .build());
                Intent goToAbout = new Intent(this, AboutActivity.class);
                startActivity(goToAbout);
                break;
            }

        }

        return false;
    }

    /**
     * Opens a mail chooser addressed to the feedback address, with a body that lists the Android
     * release, app version, device model, active network type and the user's e-mail.
     */
    private void sendDeviceDetails() {

        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = manager.getActiveNetworkInfo();

        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = pinfo.versionName;

        // With no active network, the network type reads "None".
        String details = "My Device information is as follows: \n\n" +
                "Android Version: "+ Build.VERSION.RELEASE+ "\n" +
                "App Version: "+versionName+"\n" +
                "Device Model: "+ Build.MODEL+"\n" +
                "Network Type:"+(info != null ? info.getTypeName() : "None")+"\n" +
                "Email: "+ LocalBuzzPreferences.getInstance(this).getDemail();



        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // Asks for apps that handle mail messages, so the chooser lists e-mail apps.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{Constants.FEEDBACK_ID});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback from CallaVik");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, details);
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a return from settings, the activity is rebuilt; the flag is then cleared so the
        // rebuilt instance does not rebuild again.
        if (GlobalData.getInstance().isFromSettings) {
            recreate();
        }
        GlobalData.getInstance().isFromSettings = false;
    }

    /**
     * Set by the first back press and cleared 2000 ms later.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // A second press within two seconds of the first leaves the activity.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Press 'Back' one more time to exit the app", Toast.LENGTH_SHORT).show();

        // The Handler posts to the main thread's looper, so the flag is reset on the same thread
        // that reads it.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public void onResponse(int requestCode, JSONObject jsonObject) {
        // Only the invite is acted on; its message field is shown as a toast.
        if (requestCode == Constants.REQUEST_CREATE_INVITE) {
            try {
                // The dialog is hidden before the message is read, so it closes even when the
                // reply has no message field.
                hideProgress();
                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {

            }
        }
    }

    @Override
    public void onResponse(JSONObject jsonObject) {

    }

    @Override
    public void onFailure(int requestCode, VolleyError jsonErr) {
        // Any failed request hides the dialog, the invite included.
        hideProgress();
    }

    /**
     * Dismisses any earlier dialog before making a new one; the new dialog cannot be cancelled by
     * the user.
     */
    public void initProgress() {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    public void showProgress(String msg) {

        initProgress();

        // A null message falls back to "Loading".
        if (msg == null)

            msg = "Loading";
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    public void hideProgress() {

        progressDialog.dismiss();
    }

}
