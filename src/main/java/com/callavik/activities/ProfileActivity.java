/*
 * Shows one user's profile as a scrolling list: a header row carrying the author, followed by that
 * author's posts, fetched from the server page by page. fetchUserProfile starts a request through
 * CommunicationManager. The reply comes back to onResponse or onFailure, which add rows to the
 * list shared with the adapter and clear the page_loading flag. The scroll listener asks for the
 * next page once the last row is on screen, so page, page_loading and time together decide when a
 * new request may go out. A progress dialog covers each request and is dismissed when its reply or
 * failure arrives.
 */
package com.callavik.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.callavik.R;
import com.callavik.adapter.ProfilePostsAdapter;
import com.callavik.listener.ResponseListener;
import com.callavik.manager.CommunicationManager;
import com.callavik.models.Author;
import com.callavik.models.BaseModel;
import com.callavik.utils.Constants;
import com.callavik.utils.GlobalData;
import com.callavik.utils.LetterTileProvider;
import com.callavik.utils.LocalBuzzPreferences;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity implements ResponseListener {

    private ImageView mIvProfilePic;
    private CommunicationManager mCommManger;

    LinearLayoutManager llm;
    private ProgressDialog progressDialog;

    /**
     * Read from preferences in onCreate and sent with every getUser request, together with userId
     * from the launching intent.
     */
    private String demail;
    private LocalBuzzPreferences mPrefernce;
    private RecyclerView mRvPostList;

    /**
     * Time in milliseconds of the last scroll-triggered paging attempt; it starts at 0, so the
     * first check always passes the one-second gap.
     */
    private long time;
    private String userId;

    private ProfilePostsAdapter mAdapter;

    /**
     * Backing list shared with mAdapter; once the first successful reply arrives, index 0 holds
     * the author header row and the rest are posts.
     */
    private List<BaseModel> mList;
    /**
     * is the API call in progress
     */
    private boolean page_loading;
    /**
     * Number of the page most recently requested, counting from 1: fetchUserProfile(0) requests
     * page 1, and each scroll fetch passes the current value so that the following page is asked
     * for.
     */
    public int page;

    int visibleItemCount, totalItemCount, pastVisiblesItems;

    Author author;

    /**
     * Running sum of the vertical scroll deltas since the activity was created.
     */
    float overallYScroll = 0;

    float alpha = 1;
    float newAlpha = 1;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        page_loading = false;

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mIvProfilePic = (ImageView) findViewById(R.id.iv_profilepic);
        mRvPostList = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRvPostList.setHasFixedSize(true);
        llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRvPostList.setLayoutManager(llm);

        setSupportActionBar(toolbar);

        mPrefernce = LocalBuzzPreferences.getInstance(this);
        demail = mPrefernce.getDemail();

        userId = getIntent().getStringExtra(Constants.EXTRA_USERID);

        mList = new ArrayList<>();
        mAdapter = new ProfilePostsAdapter(this, mList);
        mAdapter.setActivity(ProfilePostsAdapter.BaseActivity.PROFILE);
        mRvPostList.setAdapter(mAdapter);

        mRvPostList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                visibleItemCount = llm.getChildCount();
                totalItemCount = llm.getItemCount();
                pastVisiblesItems = llm.findFirstVisibleItemPosition();
                overallYScroll = overallYScroll + dy;

                // While the header row is first on screen, the toolbar shows a fixed title. Below
                // it, the toolbar shows the author's title. -1 is an empty list, with no author yet.
                if (pastVisiblesItems <= 0) {
                    toolbar.setTitle("Profile");
                } else {
                    toolbar.setTitle(author.title);
                }

                // The first visible position plus the visible child count reaches the item count
                // once the last row is on screen; for example, with rows 8 to 11 visible the sum
                // is 8 + 4 = 12, which meets a total of 12 items.
                if (!page_loading && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {

                    // Scroll callbacks fire many times during one gesture, so a new attempt is
                    // allowed at most once every 1000 ms.
                    if ((System.currentTimeMillis() - time) > 1000) {
                        time = System.currentTimeMillis();
                        // A list of fewer than 11 rows, header included, never triggers another
                        // page.
                        if (mList.size() >= 11)
                            fetchUserProfile(page);
                    }

                }
            }
        });


        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitleTextColor(Color.WHITE);


        // The first request passes 0, which becomes page 1, so the list is emptied before the
        // reply arrives.
        fetchUserProfile(0);

    }

    /**
     * Method for fetching user's profile
     *
     * @param page pages whose posts should be fetched
     */
    private void fetchUserProfile(int page) {
        // Prevents overlapping requests; the flag is cleared only in onResponse or onFailure.
        if (!page_loading) {
            page_loading = true;
            this.page = page + 1;
            // Page 1 means a fresh load, so the old rows are dropped and the adapter is notified
            // before the new header goes in.
            if (this.page == 1) {
                mList.clear();
                mAdapter.notifyDataSetChanged();
            }

            showProgress("Fetching profile");
            mCommManger = CommunicationManager.getInstance(this);
            mCommManger.getUser(this, CommunicationManager.RequestType.RETRY_DIALOG_ON_FAIL, demail, userId, true, this.page);
        }
    }


    /**
     * Palette generation runs asynchronously, and the listener is called when it completes; inside
     * the listener the two theme colours are read from resources.
     */
    private void setPalette(Bitmap bmp) {
        Palette.from(bmp).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                int primaryDark = getResources().getColor(R.color.PrimaryDarkColor);
                int primary = getResources().getColor(R.color.PrimaryColor);
            }
        });
    }


    /**
     * Renders the view into an ARGB_8888 bitmap of the view's own size, so the view must already
     * be laid out, because createBitmap rejects a zero width or height.
     */
    private Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        // Without a background drawable, the bitmap is filled with white before the view is drawn
        // on top.
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }

    @Override
    public void onResponse(int requestType, JSONObject response) {

        try {
            // Only the user request is handled here.
            if (requestType == Constants.REQUEST_GET_USER) {
                if (response.getString("status").equals("success")) {

                    JSONObject message = response.getJSONObject("message");
                    JSONObject auth = message.getJSONObject("author");
                    // The author parsed here is kept in the field that the scroll listener reads
                    // for the toolbar title.
                    author = GlobalData.getInstance().getAuthor(auth);

                    // An empty list means this is the first page, because it was cleared when page
                    // 1 was requested, so the header row goes in ahead of the posts.
                    if (mList.size() == 0) {
                        /* Profile only set for the first page */
                        BaseModel model = new BaseModel();
                        model.author = author;
                        model.modelType = Constants.BASEMODEL_AUTHOR;
                        mList.add(model);
                    }

                    // A missing or malformed posts array is caught here on its own, so the header
                    // row and the adapter refresh still go through.
                    try {
                        JSONArray postArray = response.getJSONObject("message").getJSONArray("posts");
                        if (postArray.length() > 0) {
                            mList.addAll(GlobalData.getInstance().getPostsBaseWithAuthorInit(postArray, author));
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }


                    mAdapter.notifyDataSetChanged();

                } else {
                    // Nothing came for this page, so the next scroll asks for it again.
                    page--;
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // Reached after a success and after a parse error alike, because the outer catch falls
        // through to this point.
        page_loading = false;
        hideProgress();

    }

    @Override
    public void onResponse(JSONObject response) {

    }

    @Override
    public void onFailure(int requestType, VolleyError error) {
        hideProgress();
        // Clearing the flag lets the next scroll to the end of the list start a request again.
        page_loading = false;
    }

    private void showUserDetail(Author author) {
        // A picture that differs from the default constant is loaded by Picasso; otherwise a
        // square letter tile sized by letter_tile_size is drawn, with the title passed as both
        // text arguments.
        if (!author.profile_pic.contentEquals(Constants.DEFAULT_PROFILE_PIC)) {
            Picasso.with(this).load(author.profile_pic).into(mIvProfilePic);
        } else {
            int tileSize = getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
            LetterTileProvider tileProvider = new LetterTileProvider(this);
            Bitmap letterTile = tileProvider.getLetterTile(author.title, author.title, tileSize, tileSize);
            mIvProfilePic.setImageBitmap(letterTile);
        }
    }

    private void showResponse(JSONObject response) {

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The singleton is fetched again, with this activity as the context, each time the screen
        // comes back to the foreground.
        mCommManger = CommunicationManager.getInstance(this);
    }

    /**
     * Method to initialize progress dialog
     */
    public void initProgress() {
        // Any dialog still showing is dismissed before it is replaced, so repeated calls do not
        // leave an old dialog on screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        // Because the dialog is not cancelable, the user cannot close it while a request is
        // pending; only hideProgress closes it.
        progressDialog.setCancelable(false);
    }

    /**
     * Method to show progress dialog
     *
     * @param msg message to be shown on the progress dialog
     */
    public void showProgress(String msg) {
        initProgress();
        if (msg == null) {
            msg = "Loading";
        }

        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * Method to hide progress dialog
     */
    public void hideProgress() {
        // Dismisses the dialog created by the most recent showProgress or initProgress call.
        progressDialog.dismiss();
    }

}
