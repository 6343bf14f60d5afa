/*
 * Shows one post with its comments in a paged list and lets the user share a screenshot of it or
 * report it. onCreate reads the post id, sets up the RecyclerView, and requests comment page 1;
 * the scroll listener asks for further pages as the end of the list is reached. Replies come back
 * through the ResponseListener callbacks, which build post, heading and comment rows and hand them
 * to CommentListAdapter. The page_loading flag and the progress dialog are shared between the
 * request methods and the callbacks: each request sets or shows them, and onResponse and onFailure
 * clear or hide them.
 */
package com.callavik.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.callavik.CallaVik;
import com.callavik.R;
import com.callavik.adapter.CommentListAdapter;
import com.callavik.listener.ResponseListener;
import com.callavik.manager.CommunicationManager;
import com.callavik.models.BaseModel;
import com.callavik.models.Comment;
import com.callavik.models.Post;
import com.callavik.utils.Constants;
import com.callavik.utils.GlobalData;
import com.callavik.utils.LocalBuzzPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailActivity extends AppCompatActivity implements ResponseListener {

    private String TAG = "PostDetailFragment";

    /**
     * Time of the last paging attempt in milliseconds; starts at 0, so the first attempt always
     * passes the one-second gap check.
     */
    private long time;
    /**
     * True while a comments request is in flight; blocks further fetchComments calls until a
     * callback clears it.
     */
    private boolean page_loading;
    private EditText mEtReply;
    private TextView mTvUserName, mTvComments;
    private TextView mTvLikes, mTvDislike;
    private TextView mTvTimeStamp, mTvPost;

    private String postId;
    private String mGeolocation;
    private Post currentPost;
    private BaseModel postBase;
    private int mLikeCount, mDIslikeCount, mCommentCount;
    private List<Comment> newList;
    private List<BaseModel> mList;
    private RecyclerView mRvCommentList;
    /**
     * The page number last requested, starting at 1; the scroll listener passes it back to
     * fetchComments, which asks for the next one.
     */
    private int page;
    private Toolbar mToolBar;
    private ProgressDialog progressDialog;
    private LinearLayout mReplyLayout;
    private ImageView mIvProfileImage;
    private CommentListAdapter commentListAdapter;
    private CommunicationManager mManager;
    private LocalBuzzPreferences mPrefernces;
    int pastVisiblesItems, visibleItemCount, totalItemCount;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_details_new);

        mTracker = ((CallaVik) getApplicationContext()).getDefaultTracker();

        mPrefernces = LocalBuzzPreferences.getInstance(this);
        mManager = CommunicationManager.getInstance(this);

        postId = getIntent().getStringExtra(Constants.EXTRA_POSTID);
        // Each opened post id is added to the recent history as soon as the screen is created,
        // before any data loads.
        mPrefernces.addToRecentHistoryList(postId);

        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);

        mToolBar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRvCommentList = (RecyclerView) findViewById(R.id.lv_comments);
        final LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRvCommentList.setLayoutManager(llm);
        mList = new ArrayList<>();
        // The adapter is constructed with mList, and fetchComments clears that same list when page
        // 1 is requested.
        commentListAdapter = new CommentListAdapter(mList, this);
        mRvCommentList.setAdapter(commentListAdapter);

        page_loading = false;
        mRvCommentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // End-of-list test: first visible position plus visible count reaching the item
                // count. Example: 12 items, first visible 8, 4 visible gives 12 >= 12, so a load
                // is tried.
                visibleItemCount = llm.getChildCount();
                totalItemCount = llm.getItemCount();
                pastVisiblesItems = llm.findFirstVisibleItemPosition();

                // Load the next page once the end of the list is reached, at most once a second
                if (!page_loading
                        && (visibleItemCount + pastVisiblesItems >= totalItemCount)
                        && (System.currentTimeMillis() - time > 1000)) {
                    time = System.currentTimeMillis();
                    // The post card and the title row are left out of the count before it is
                    // compared with the post's comment total. Paging stops once that count
                    // reaches comment_count.
                    int comment_count = mList.size() - 2;

                    // Example: with 12 rows, 10 are counted as comments; a post reporting 25
                    // comments triggers the next page, and once 25 are counted paging stops.
                    if (currentPost.comment_count > comment_count) {
                        fetchComments(page);
                    }
                }
            }
        });

        mEtReply = (EditText) findViewById(R.id.et_reply_text);
        mReplyLayout = (LinearLayout) findViewById(R.id.ll_reply);
        mIvProfileImage = (ImageView) findViewById(R.id.iv_profilepic);

        // Starts with page 1, which also empties the list.
        fetchComments(0);
    }

    private void fetchComments(int pageToFetch) {

        // Only one request may be in flight. page_loading is cleared in onResponse and onFailure.
        if (!page_loading) {
            page_loading = true;
            // Page numbers sent to the server are one more than the argument: fetchComments(0)
            // requests page 1, and fetchComments(1) from the scroll listener requests page 2.
            page = pageToFetch + 1;
            if (page == 1) {
                mList.clear();
                commentListAdapter.notifyDataSetChanged();
            }

            showProgress("Fetching post details");

            // The result arrives in onResponse with REQUEST_GET_COMMENTS, or in onFailure.
            mManager.getComments(this,
                    CommunicationManager.RequestType.RETRY_DIALOG_ON_FAIL,
                    mPrefernces.getDemail(),
                    postId,
                    page);
        }
    }

    @Override
    public void onResponse(int reqCode, JSONObject jsonObject) {
        switch (reqCode) {
            // comments of the post
            case Constants.REQUEST_GET_COMMENTS:
                showPostDetails(jsonObject);
                break;

            // report abuse
            case Constants.REQUEST_REPORT_ABUSE:
                // Only a "success" status shows the server message; any other status shows nothing
                // to the user.
                try {
                    if (jsonObject.getString("status").equals("success")) {
                        showReportAbuse(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        // Runs for every request code, so both the comment fetch and the report clear the dialog
        // and the loading flag here.
        hideProgress();
        page_loading = false;
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
    }

    @Override
    public void onFailure(int requestCode, VolleyError volleyError) {
        hideProgress();
        // Clearing the flag on failure lets a later scroll retry the same page, because page was
        // already advanced when the request was made.
        page_loading = false;
    }

    private void showReportAbuse(String message) {
        GlobalData.getInstance().showAlertDialog(
                this,
                "Report Abuse",
                message,
                new String[]{"Ok"},
                false,
                null);
    }

    /**
     * On a "success" status, parses the post and this page's comments into rows; otherwise shows
     * the server message in a dialog whose button closes the screen. Malformed JSON is printed and
     * nothing is shown.
     */
    private void showPostDetails(JSONObject jsonObject) {

        try {
            if (jsonObject.getString("status").equals("success")) {

                final List<BaseModel> modelArray = new ArrayList<>();
                JSONObject postObj = jsonObject.getJSONObject("message").getJSONObject("post");

                postBase = new BaseModel();
                // currentPost is replaced on every page, so the scroll listener compares against
                // the comment total from the latest response.
                currentPost = GlobalData.getInstance().getPost(postObj);
                postBase.post = currentPost;
                postBase.modelType = Constants.BASEMODEL_POST_DETAIL;

                // The post card and the "Comments" heading are prepended only when the list is
                // empty, which holds for page 1 after the clear in fetchComments.
                if (mList.size() == 0) {
                    modelArray.add(postBase);
                    BaseModel titleBase = new BaseModel();
                    titleBase.title = "Comments";
                    titleBase.modelType = Constants.BASEMODEL_HEADING;
                    modelArray.add(titleBase);
                }

                JSONArray array = jsonObject.getJSONObject("message").getJSONArray("comments");
                List<BaseModel> commentsBase = GlobalData.getInstance().getCommentsBase(array);

                modelArray.addAll(commentsBase);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        commentListAdapter.addCardsFirst((ArrayList)modelArray);
                    }
                });

            } else {
                GlobalData.getInstance().showAlertDialog(
                        this,
                        "Error",
                        jsonObject.getString("message"),
                        new String[]{"Ok"},
                        false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void initProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // A fresh dialog is built for every message; the old one is dismissed first so only one is
        // showing at a time.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss it while a request is running; only
        // hideProgress removes it.
        progressDialog.setCancelable(false);
    }

    public void showProgress(String msg) {
        initProgress();

        if (msg == null) {
            msg = "Loading";
        }

        progressDialog.setMessage(msg);
        progressDialog.show();

    }

    /**
     * Requires showProgress to have run first; both requests made in this class call it before
     * sending.
     */
    public void hideProgress() {
        progressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.share:
                // The event label is the post's category title, or null when no post has loaded
                // yet.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_cat_postdetail))
                        .setAction(getString(R.string.ga_action_share))
                        .setLabel(currentPost == null ? null : currentPost.category.title)
                        .build());

                try {
                    // Blocks the calling thread for one second before the screen is captured.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                File image = takeScreenshot();

                // A null file means the capture failed, and no share sheet is opened.
                if (image != null) {
                    String sharing_msg = LocalBuzzPreferences.getInstance(this).getUsername()
                            + " shared a post with you from CallaVik. Download "
                            + "CallaVik app to discover such posts!\n\n"
                            + "View the shared post at " + Constants.DEEPLINK_POST + postId;
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, sharing_msg);
                    // The screenshot is attached as a file URI alongside a text message ending in
                    // the deep link built from postId.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
                    shareIntent.setType("image/*");
                    startActivity(Intent.createChooser(shareIntent, "Share post using"));
                }
                return true;

            case R.id.report:
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_cat_postdetail))
                        .setAction(getString(R.string.ga_action_report))
                        .setLabel(currentPost == null ? null : currentPost.category.title)
                        .build());
                showProgress("Reporting...");
                // The result comes back in onResponse with REQUEST_REPORT_ABUSE; this case has no
                // return, so it ends in the super call below.
                mManager.reportAbuse(this, CommunicationManager.RequestType.INFO_DIALOG_ON_FAIL,
                        mPrefernces.getDemail(), String.valueOf(postId));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.post_details_menu, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The manager singleton is fetched again with this activity each time it resumes.
        mManager = CommunicationManager.getInstance(this);
    }

    private File takeScreenshot() {

        Date now = new Date();
        DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);

        try {

            File directory = new File(Constants.DIRECTORY_PATH);

            String mPath;
            if (directory.exists()) {
                // The file name is the Date's default toString value plus ".jpg"; the directory is
                // created first when missing.
                mPath = Constants.DIRECTORY_PATH + File.separator + now + ".jpg";
            } else {
                directory.mkdirs();
                mPath = Constants.DIRECTORY_PATH + File.separator + now + ".jpg";
            }

            View rootView = PostDetailActivity.this.getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);

            // The cached drawing is copied into a new bitmap before the cache is turned off, so
            // the saved image does not depend on the view's cache.
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            File imageFile = new File(mPath);

            FileOutputStream outStream = new FileOutputStream(imageFile);
            int quality = 100;
            // Written as JPEG at the highest quality, 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
            outStream.flush();
            outStream.close();
            return imageFile;

        } catch (Throwable e) {

            e.printStackTrace();
        }
        return null;

    }

}
