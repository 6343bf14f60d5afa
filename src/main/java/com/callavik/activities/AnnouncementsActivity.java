/*
 * Displays the text that arrives in EXTRA_MESSAGE, using the same single-TextView layout as the
 * about screen.
 */
package com.callavik.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.callavik.R;
import com.callavik.utils.Constants;

/**
 * Shows an announcement pushed to everyone (CpGcmListenerService), from EXTRA_MESSAGE.
 */
public class AnnouncementsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        TextView text = (TextView) findViewById(R.id.tv_text);
        // When the extra is missing, getStringExtra gives null.
        text.setText(getIntent().getStringExtra(Constants.EXTRA_MESSAGE));
    }
}
