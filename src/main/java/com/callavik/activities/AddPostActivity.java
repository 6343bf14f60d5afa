/*
 * The screen is set up in onCreate: it wires the views, applies any shared intent once, and loads
 * categories either from the GlobalData cache or from the server through CommunicationManager.
 * Posting runs through sendPost. sendPost checks the message and category, and then either calls
 * createPost directly or first uploads the picture bytes on the shared Volley queue and calls
 * createPost with the answered address. Both server calls come back to onResponse(int, JSONObject)
 * and are told apart by request code. One progress dialog at a time covers every wait, because
 * showProgress always replaces the previous one.
 */
package com.callavik.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.callavik.R;
import com.callavik.listener.ResponseListener;
import com.callavik.manager.CommunicationManager;
import com.callavik.manager.RequestQueueManager;
import com.callavik.models.Category;
import com.callavik.utils.Constants;
import com.callavik.utils.GlobalData;
import com.callavik.utils.LocalBuzzPreferences;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a post at the wall's location (GlobalData lat, lng, geo_title and city): a message, one
 * category and, when the server offers pictures (isImageFeature 1) or one was shared in, a picture
 * that goes to the image host first. A text or picture shared in from another app fills the screen.
 */
public class AddPostActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Matched in onActivityResult so that only the picker's result sets the picture.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private EditText mEtMessage;
    private Spinner mSpCategory;
    private ImageView mIvImage;
    /**
     * Null means the post goes without a picture. It is set by setImage, either from a shared
     * stream or from the picker.
     */
    private Uri mImageUri;
    private GlobalData gd;
    private LocalBuzzPreferences mPrefernces;
    private CommunicationManager mManager;
    /**
     * Replaced on every showProgress. initProgress dismisses the old dialog first, so two dialogs
     * never stack.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_post);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.title_add_post);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        gd = GlobalData.getInstance();
        mPrefernces = LocalBuzzPreferences.getInstance(this);
        mManager = CommunicationManager.getInstance(this);
        mEtMessage = (EditText) findViewById(R.id.et_post_message);
        mSpCategory = (Spinner) findViewById(R.id.sp_category);
        mIvImage = (ImageView) findViewById(R.id.iv_post_image);
        // The button is only ever made visible here, and only when gd.isImageFeature is 1.
        // Otherwise it keeps the visibility the layout gives it.
        Button addImage = (Button) findViewById(R.id.btn_add_image);

        // A shared intent is used once, so the next wall does not open this screen again.
        if (gd.thirdPartyintent != null) {
            Intent shared = gd.thirdPartyintent;
            gd.thirdPartyintent = null;
            mEtMessage.setText(shared.getStringExtra(Intent.EXTRA_TEXT));
            // A picture is taken only when the shared MIME type starts with "image/". The text
            // extra is applied whatever the type.
            if (gd.thirdPartyType != null && gd.thirdPartyType.startsWith("image/"))
                setImage((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM));
        }

        if (gd.isImageFeature == 1)
            addImage.setVisibility(View.VISIBLE);
        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, REQUEST_PICK_IMAGE);
            }
        });
        findViewById(R.id.btn_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPost();
            }
        });

        initProgress();
        // Categories are cached in GlobalData. Only the first visit fetches them, and onResponse
        // fills the cache and then the spinner.
        if (gd.mCategoryList == null) {
            showProgress("Fetching categories");
            mManager.getCategories(this, CommunicationManager.RequestType.RETRY_DIALOG_ON_FAIL, mPrefernces.getDemail());
        } else {
            showCategories();
        }
    }

    private void showCategories() {
        // Titles are added in the order of gd.mCategoryList, so a spinner position is also an
        // index into that list. sendPost relies on this.
        List<String> titles = new ArrayList<>();
        for (Category category : gd.mCategoryList)
            titles.add(category.title);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpCategory.setAdapter(adapter);
    }

    private void setImage(Uri uri) {
        mImageUri = uri;
        Picasso.with(this).load(uri).placeholder(R.drawable.placeholder).into(mIvImage);
        mIvImage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result leaves any earlier picture in place.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null)
            setImage(data.getData());
    }

    /**
     * An empty message is refused on the screen. A picture is uploaded first and the post carries
     * the address the image host answers.
     */
    private void sendPost() {
        final String message = mEtMessage.getText().toString().trim();
        if (message.length() == 0) {
            mEtMessage.setError(getString(R.string.error_empty_post));
            return;
        }
        // No selection means the spinner has no categories yet, for example while the fetch is
        // running. The tap is then ignored without a message.
        if (mSpCategory.getSelectedItem() == null)
            return;
        // Valid because showCategories built the adapter from this same list in the same order.
        final Category category = gd.mCategoryList.get(mSpCategory.getSelectedItemPosition());
        if (mImageUri == null) {
            createPost(message, category, null);
            return;
        }
        final byte[] picture;
        try {
            // The whole picture is read into memory before the upload starts. A read failure stops
            // the post with a toast and shows no dialog.
            picture = readBytes(mImageUri);
        } catch (IOException e) {
            Toast.makeText(this, "Could not read the picture", Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress("Uploading picture");
        // The upload bypasses CommunicationManager and goes straight onto the shared Volley queue.
        // Its body is the raw picture bytes, which getBody and getBodyContentType below supply.
        StringRequest upload = new StringRequest(com.android.volley.Request.Method.POST, Constants.IMAGE_UPLOAD_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        String imageUrl = null;
                        try {
                            // A JSON error leaves imageUrl null, so a malformed answer and an
                            // answer without an address both end in uploadFailed.
                            imageUrl = gd.getImageUrl(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (imageUrl == null)
                            uploadFailed();
                        else
                            createPost(message, category, imageUrl);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        uploadFailed();
                    }
                }) {
            @Override
            public byte[] getBody() {
                return picture;
            }

            @Override
            public String getBodyContentType() {
                return "application/octet-stream";
            }
        };
        // The timeout is given in seconds and converted to milliseconds. A backoff multiplier of
        // 1.0 keeps the same timeout for every retry.
        upload.setRetryPolicy(new DefaultRetryPolicy(Constants.TIMEOUT_FOR_NETWORK * 1000,
                Constants.NUMBER_OF_NETWORK_TRIES, 1.0f));
        RequestQueueManager.getInstance(this).addToRequestQueue(upload);
    }

    private void uploadFailed() {
        hideProgress();
        Toast.makeText(this, "Could not upload the picture", Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the stream in 8192-byte chunks until read returns -1. The finally block closes the
     * stream even when a read throws.
     */
    private byte[] readBytes(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        // A resolver that gives no stream is turned into an IOException, so sendPost shows its
        // toast.
        if (in == null)
            throw new IOException("No picture at " + uri);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The one chosen category goes as a one-element array of its id. imageUrl is null for a post
     * without a picture.
     */
    private void createPost(String message, Category category, String imageUrl) {
        showProgress("Posting");
        mManager.createPost(this, CommunicationManager.RequestType.RETRY_DIALOG_ON_FAIL, mPrefernces.getDemail(),
                gd.lat, gd.lng, gd.geo_title, gd.city, message, new String[]{String.valueOf(category.id)}, imageUrl);
    }

    @Override
    public void onResponse(int requestCode, JSONObject response) {
        // Dismissed first for every answer, including ones whose status is not success.
        hideProgress();
        try {
            // A categories answer without success only closes the dialog. The spinner stays empty,
            // so sendPost does nothing afterwards.
            if (requestCode == Constants.REQUEST_GET_CATEGORIES && response.getString("status").equals("success")) {
                gd.getCategories(response.getJSONObject("message").getJSONArray("cats"));
                showCategories();
            } else if (requestCode == Constants.REQUEST_CREATE_POST) {
                if (response.getString("status").equals("success")) {
                    // the wall reloads from page 1 when it comes back
                    gd.isFromSuccessPost = true;
                    finish();
                } else {
                    // A refused post shows the server's own message and keeps the screen open so
                    // it can be sent again.
                    gd.showAlertDialog(this, getString(R.string.app_name), response.getString("message"),
                            new String[]{"OK"}, false, null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject jsonObject) {

    }

    @Override
    public void onFailure(int requestCode, VolleyError volleyError) {
        // Any failure only closes the dialog. The screen stays as it was.
        hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The manager is fetched again with this activity on every resume.
        mManager = CommunicationManager.getInstance(this);
    }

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
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    public void hideProgress() {
        // Relies on initProgress having run in onCreate, so progressDialog is not null here.
        progressDialog.dismiss();
    }
}
