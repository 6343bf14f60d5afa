/*
 * Shows the navigation layout, but closes at once when started with the logout extra set to true;
 * without it, it stays open.
 */
package com.callavik.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.callavik.R;

public class LogoutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        boolean isLoggedOut = getIntent().getBooleanExtra("logout",false);
        if(isLoggedOut){
            finish();
        }
    }
}
