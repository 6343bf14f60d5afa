/*
 * Shows one category's posts as a paged vertical list that grows as the user scrolls. onCreate
 * builds the list and requests the first page; the scroll listener asks for the next page when the
 * end is visible, and onResponse adds the category header and the posts to mList, which the
 * adapter displays. The scroll listener, fetchCatPosts and the callbacks share page and
 * page_loading. A request sets the flag and onResponse or onFailure clears it, so only one page is
 * loading at a time. A progress dialog is shown for each request and hidden by the callbacks.
 */
package com.callavik.activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import com.callavik.models.BaseModel;
import com.callavik.models.Category;
import com.callavik.utils.Constants;
import com.callavik.utils.GlobalData;
import com.callavik.utils.LocalBuzzPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends AppCompatActivity implements ResponseListener{

    private CommunicationManager mCommManger;
    private LocalBuzzPreferences mPrefernce;
    private RecyclerView mRvPostList;
    private String demail;
    private String userId;
    private List<BaseModel> mList;
    private ProfilePostsAdapter mAdapter;
    LinearLayoutManager llm;
    Category cat;
    /**
     * Number of the page most recently requested, so fetchCatPosts(page) asks for the one after
     * it.
     */
    public int page;
    private boolean page_loading;
    private ProgressDialog progressDialog;
    private ImageView mIvProfilePic;
    /**
     * Time of the last scroll-triggered fetch in milliseconds; starting at 0 lets the first
     * end-of-list check pass.
     */
    private long time;



    int visibleItemCount, totalItemCount, pastVisiblesItems;

    int overallYScroll = 0;

    float alpha = 1f;
    float newAlpha = 1f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        page_loading = false;
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mIvProfilePic = (ImageView) findViewById(R.id.iv_profilepic);
        time = 0;
        mRvPostList = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRvPostList.setHasFixedSize(true);
        llm = new LinearLayoutManager(this);

        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRvPostList.setLayoutManager(llm);


        setSupportActionBar(toolbar);


        mPrefernce = LocalBuzzPreferences.getInstance(this);
        demail = mPrefernce.getDemail();
        userId = mPrefernce.getAuthorId();
        mList = new ArrayList<>();


        mAdapter = new ProfilePostsAdapter(this, mList);
        mAdapter.setActivity(ProfilePostsAdapter.BaseActivity.CATEGORY);
        mRvPostList.setAdapter(mAdapter);

        mRvPostList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                visibleItemCount = llm.getChildCount();
                totalItemCount = llm.getItemCount();
                pastVisiblesItems = llm.findFirstVisibleItemPosition();
                // Position 0 is the category header, so the category name appears in the toolbar
                // only after the header has scrolled away. -1 is an empty list, with no category yet.
                if(pastVisiblesItems <= 0){
                    toolbar.setTitle("Category");
                }else {
                    // cat is set by onResponse before any item exists, so it is present once the
                    // list has scrolled past the header.
                    toolbar.setTitle(cat.title);

                }


                // Load the next page when the end of the list is reached, at most once per second
                if (!page_loading) {

                    // Example: first visible item 12, 8 items on screen and 20 items in all gives
                    // 12 + 8 >= 20, so the end is reached.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        if (System.currentTimeMillis() - time > 1000) {
                            time = System.currentTimeMillis();
                            // Paging starts only once the list holds 10 items; if the first page
                            // brings back 5 posts, the list holds 6 with the header and no further
                            // page is requested.
                            if (mList.size() >= 10) {
                                // With page at 1 after the first load, this requests page 2.
                                fetchCatPosts(page);
                            }
                        }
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
        fetchCatPosts(0);
    }

    /**
     * Requests page pageNumber + 1 of the category given by the intent extra, with the stored
     * location and e-mail; the category defaults to 1 when the extra is absent. Nothing happens
     * while another page is loading.
     */
    private void fetchCatPosts(int pageNumber) {

        if (!page_loading) {
            page_loading = true;
            page = pageNumber + 1;

            // A first page starts a fresh list, so old posts and the old header are removed, and
            // onResponse adds the header again.
            if (page == 1) {
                mList.clear();
                mAdapter.notifyDataSetChanged();
            }
            showProgress("Fetching posts from category");

            mCommManger = CommunicationManager.getInstance(this);
            int catId = getIntent().getIntExtra(Constants.EXTRA_CATID, 1);
            mCommManger.getPosts(this, CommunicationManager.RequestType.RETRY_DIALOG_ON_FAIL, GlobalData.getInstance().lat+"",
                    GlobalData.getInstance().lng+"",mPrefernce.getDemail(),page,catId);

        }

    }

    @Override
    public void onResponse(int requestCode, JSONObject jsonObject) {

        try {
            // A missing status or message throws and skips the rest, but the flag and the dialog
            // below are still cleared.
            if (jsonObject.getString("status").equals("success")){

                JSONObject catObject = jsonObject.getJSONObject("message").getJSONObject("cat");
                cat = GlobalData.getInstance().getCategory(catObject);


                // The category header is the first item of the list
                if (mList.size() == 0) {
                    BaseModel catBase = new BaseModel();
                    catBase.cat = cat;
                    catBase.modelType = Constants.BASEMODEL_CAT;
                    mList.add(catBase);
                }

                // Posts are parsed in their own try, so a missing posts array still leaves the
                // header shown.
                try {
                    final JSONArray array = jsonObject.getJSONObject("message").getJSONArray("posts");

                    if (array.length()>0) {

                        mList.addAll(GlobalData.getInstance().getPostsBaseWithCategoryInit(array,cat));
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }

                mAdapter.notifyDataSetChanged();
            } else {
                // Nothing came for this page, so the next scroll asks for it again.
                page--;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cleared after every reply so the scroll listener can request again.
        page_loading = false;
        hideProgress();

    }

    @Override
    public void onResponse(JSONObject jsonObject) {

    }

    @Override
    public void onFailure(int requestCode, VolleyError volleyError) {
        hideProgress();
        // Releases the loading guard so a later scroll can start another request.
        page_loading = false;
    }



    private void showResponse(JSONObject jsonObject) {


    }


    @Override
    public void onResume() {
        super.onResume();
        mCommManger = CommunicationManager.getInstance(this);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }


    /**
     * Dismisses any earlier dialog before making a new one, so repeated requests do not stack
     * dialogs; the new dialog cannot be cancelled by the user.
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

    /**
     * progressDialog is null until showProgress has run, so this must follow a showProgress call,
     * as it does in the callbacks.
     */
    public void hideProgress() {

        progressDialog.dismiss();

    }
}
