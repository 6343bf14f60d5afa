/*
 * Displays a single image in a TouchImageView: the image address comes from the intent extra, and
 * Picasso downloads the image into the view.
 */
package com.callavik.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.callavik.R;
import com.callavik.utils.Constants;
import com.callavik.views.TouchImageView;
import com.squareup.picasso.Picasso;

public class ImageDetailActivity extends AppCompatActivity {

    private TouchImageView mTivSelectedImage;
    private String mImageUrl;
    private Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);
        mTivSelectedImage = (TouchImageView) findViewById(R.id.tiv_selecetdimage);
        mImageUrl = getIntent().getStringExtra(Constants.EXTRA_IMGPATH);
        // Picasso loads asynchronously, so the view stays empty until the download completes.
        Picasso.with(this).load(mImageUrl).into(mTivSelectedImage);
    }
}
