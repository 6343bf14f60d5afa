/*
 * Hosts the app's main screen: a toolbar, a navigation drawer whose header shows the signed-in
 * user from LocalBuzzPreferences, and a frame that holds HomeFragment. onCreate binds the views,
 * fills the header, wires the header click to the profile screen and drawer items to fragment
 * swaps or toasts, and adds HomeFragment only on a fresh start. The static mSelectedPosition links
 * the drawer listener with later onCreate calls. Back needs two presses within two seconds to
 * leave.
 */
package com.callavik.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callavik.R;
import com.callavik.fragments.HomeFragment;
import com.callavik.fragments.NavigationDrawerFragment;
import com.callavik.utils.Constants;
import com.callavik.utils.LetterTileProvider;
import com.callavik.utils.LocalBuzzPreferences;
import com.squareup.picasso.Picasso;

public class NavigationDrawerActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private RelativeLayout mRlNavigationHeader;
    /**
     * Static, so it outlives any one activity instance and a recreated activity reads the value
     * left by the previous one. 0 means the home fragment is shown; the badges, settings and
     * feedback items set 2, 3 and 4.
     */
    private static int mSelectedPosition;
    private NavigationView navigationView;
    private TextView mTvUsername, mTvEmail;
    private LocalBuzzPreferences mPrefernces;
    private ImageView mIvProfileImage;
    /**
     * Set by the first back press and cleared by a delayed runnable, so only a second press inside
     * that window exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    private CharSequence mTitle;
    private static final String TAG = "NavigationDrawer";
    private NavigationDrawerFragment mNavigationDrawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mRlNavigationHeader = (RelativeLayout) findViewById(R.id.navigation_header);
        mTvUsername = (TextView) findViewById(R.id.username);
        mTvEmail = (TextView) findViewById(R.id.email);
        mIvProfileImage = (ImageView) findViewById(R.id.profile_image);

        mPrefernces = LocalBuzzPreferences.getInstance(this);

        navigationView = (NavigationView) findViewById(R.id.navigation_view);

        // Checks the drawer item at the stored position; this needs a menu item at every value
        // mSelectedPosition can hold.
        navigationView.getMenu().getItem(mSelectedPosition).setChecked(true);

        // Header text and image come from the stored profile, so the header reflects preferences
        // as they were at creation time.
        showNavigationHeaders();

        mRlNavigationHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile screen is given the stored demail and author id, identifying the
                // user to show.
                Intent profileIntent = new Intent(NavigationDrawerActivity.this, ProfileActivity.class);
                profileIntent.putExtra(Constants.EXTRA_DEMAIL, mPrefernces.getDemail());
                profileIntent.putExtra(Constants.EXTRA_USERID, mPrefernces.getAuthorId());
                startActivity(profileIntent);
            }
        });

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                // Flips the tapped item's checked state before the drawer closes and the item id
                // is dispatched.
                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                } else {
                    menuItem.setChecked(true);

                }
                drawerLayout.closeDrawers();
                switch (menuItem.getItemId()) {

                    case R.id.me:
                        // Reloads home only when another item was last selected; tapping home
                        // while on home just closes the drawer.
                        if (mSelectedPosition != 0) {
                            mSelectedPosition = 0;

                            HomeFragment fragment = HomeFragment.newInstance();
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            // replace, not add, so the previous fragment in the frame is removed
                            // and only one sits in it.
                            fragmentTransaction.replace(R.id.frame,fragment);
                            fragmentTransaction.commit();
                        }
                        break;
                    // These three items record their position and show a toast but leave the frame
                    // content unchanged.
                    case R.id.badges:
                        mSelectedPosition = 2;
                        Toast.makeText(getApplicationContext(), "Badges", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.settings:
                        mSelectedPosition = 3;
                        Toast.makeText(getApplicationContext(), "Settings", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.feedback:
                        mSelectedPosition = 4;
                        Toast.makeText(getApplicationContext(), "Feedback", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }

                // Returning true marks the selection as handled.
                return true;
            }
        });


        // The open and close overrides only call super, so the toggle's default indicator and
        // drawer behaviour apply.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // On recreation the fragment manager restores the fragments already in the frame, so
        // HomeFragment is added only on a fresh start to avoid stacking a second copy.
        if(savedInstanceState == null){
            mSelectedPosition = 0;
            HomeFragment fragment = HomeFragment.newInstance();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.frame,fragment);
            fragmentTransaction.commit();
        }
        // Runs on every creation, so the first menu item ends up checked even after the restored
        // position was checked above.
        navigationView.getMenu().getItem(0).setChecked(true);

        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        // Brings the toolbar's drawer indicator in line with whether the drawer is currently open;
        // done after the listener is attached.
        actionBarDrawerToggle.syncState();
    }

    private void showNavigationHeaders() {

        mTvUsername.setText(mPrefernces.getUsername());
        mTvEmail.setText(mPrefernces.getEmail());

        // A stored image value different from Constants.DEFAULT_PROFILE_PIC is loaded by Picasso;
        // otherwise a generated letter tile is shown.
        if (!mPrefernces.getProfileImage().contentEquals(Constants.DEFAULT_PROFILE_PIC)) {
            Picasso.with(this).load(mPrefernces.getProfileImage()).into(mIvProfileImage);
        } else {
            // The tile is square, with both sides taken from the letter_tile_size dimension in
            // pixels.
            int tileSize = this.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
            LetterTileProvider tileProvider = new LetterTileProvider(this);
            // The username is passed as both arguments to getLetterTile.
            Bitmap letterTile = tileProvider.getLetterTile(mPrefernces.getUsername(), mPrefernces.getUsername(), tileSize, tileSize);
            mIvProfileImage.setImageBitmap(letterTile);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Second press while the flag is still set: normal back handling runs and the activity
        // closes.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Press 'Back' one more time to exit the app", Toast.LENGTH_SHORT).show();

            // Clears the flag after 2000 ms; a second press later than that starts over with a new
            // toast.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
}
