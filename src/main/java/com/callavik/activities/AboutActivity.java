/*
 * Shows the shared text layout filled from the about_text string, which takes the app name and the
 * manifest version name as format arguments; the version name is null when the package cannot be
 * read.
 */
package com.callavik.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.callavik.R;
import com.callavik.utils.Utility;

/**
 * The app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        TextView text = (TextView) findViewById(R.id.tv_text);
        text.setText(getString(R.string.about_text, getString(R.string.app_name), Utility.getVersionName(this)));
    }
}
