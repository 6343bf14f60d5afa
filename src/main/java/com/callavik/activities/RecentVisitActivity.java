/*
 * Lists the posts the user recently viewed. The history kept in LocalBuzzPreferences is sent to
 * the server in a single request from onCreate. onResponse turns the returned posts into rows,
 * which the adapter appends to mList. When there is no stored history, the server returns no
 * posts, or the request fails, the list is hidden and a placeholder image is shown instead. A
 * progress dialog covers the request, and the options menu can wipe both the stored history and
 * the rows on screen.
 */
package com.callavik.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.callavik.R;
import com.callavik.adapter.WallListAdapter;
import com.callavik.listener.ResponseListener;
import com.callavik.manager.CommunicationManager;
import com.callavik.models.BaseModel;
import com.callavik.utils.Constants;
import com.callavik.utils.GlobalData;
import com.callavik.utils.LocalBuzzPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentVisitActivity extends AppCompatActivity implements ResponseListener{

    private LocalBuzzPreferences mPrefernces;
    private CommunicationManager mManager;
    private GlobalData mGlobalData;
    public ProgressDialog progressDialog;

    private Toolbar toolbar;
    private RecyclerView mRvVisitList;
    private WallListAdapter mAdapter;
    /**
     * Backing list shared with mAdapter; rows are added to it through the adapter's addCardsLast.
     */
    private List<BaseModel> mList;

    private ImageView mIvNoHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_visit);

        mRvVisitList = (RecyclerView) findViewById(R.id.rv_recent_visit);
        mIvNoHistory = (ImageView) findViewById(R.id.iv_no_visits);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Recently Viewed Posts");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRvVisitList.setHasFixedSize(true);
        final LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRvVisitList.setLayoutManager(llm);


        mGlobalData = GlobalData.getInstance();
        mPrefernces = LocalBuzzPreferences.getInstance(this);
        mManager = CommunicationManager.getInstance(this);

        mList = new ArrayList<>();
        mAdapter = new WallListAdapter(this, mList);
        mRvVisitList.setAdapter(mAdapter);
        
        // Starts hidden; each path below that finds nothing to show makes it visible and hides the
        // list.
        mIvNoHistory.setVisibility(View.GONE);
        
        // Creating the dialog up front means hideProgress always has a dialog to dismiss, even on
        // paths that never call showProgress.
        initProgress();

        // With no stored history, no request is sent and the placeholder appears straight away.
        if (mPrefernces.getRecentHistoryList() == null) {
            mRvVisitList.setVisibility(View.GONE);
            mIvNoHistory.setVisibility(View.VISIBLE);
        } else {
            showProgress(getString(R.string.fetching_recently_viewed));
            mManager.getRecentVisitList(this, CommunicationManager.RequestType.RETRY_DIALOG_ON_FAIL,
                    mPrefernces.getDemail(), mPrefernces.getRecentHistoryList());
        }

    }

    @Override
    public void onResponse(int requestType, JSONObject response) {
        switch (requestType) {
            // The recent posts are the only request type handled.
            case Constants.REQUEST_GET_RECENT_POSTS:
                try {
                    if (response.getString("status").equals("success")) {
                        final JSONArray array = response.getJSONObject("message").getJSONArray("posts");
                        if (array.length() > 0) {
                            // runOnUiThread makes the parsing and the adapter change happen on the
                            // main thread; if the callback is already on that thread, the code
                            // runs at once.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    List<BaseModel> list = GlobalData.getInstance().getPostsBaseWithCategoryInit(array, null);
                                    // The cast relies on the parsing helper returning an
                                    // ArrayList, because addCardsLast takes that type.
                                    mAdapter.addCardsLast((ArrayList<BaseModel>) list);
                                }
                            });

                        } else {
                            // The placeholder replaces the list only when no rows are on screen
                            // yet.
                            if (mList.size() == 0) {
                                mRvVisitList.setVisibility(View.GONE);
                                mIvNoHistory.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                break;
        }

        // Runs for every request type, and after a non-success status or a parse error, so the
        // dialog is closed whatever the reply contains.
        hideProgress();
    }

    @Override
    public void onResponse(JSONObject response) {

    }

    @Override
    public void onFailure(int requestType, VolleyError jsonErr) {
        // Any failure swaps the list for the placeholder, even when rows are already showing.
        mRvVisitList.setVisibility(View.GONE);
        mIvNoHistory.setVisibility(View.VISIBLE);

        hideProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_recent_visits, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_clear_history) {
            // Both the stored history and the rows on screen are cleared, and the adapter is then
            // told to redraw.
            mPrefernces.clearRecentHistory();
            mList.clear();
            mAdapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onResume() {
        super.onResume();
        // The singleton is fetched again, with this activity as the context, each time the screen
        // returns to the foreground.
        mManager = CommunicationManager.getInstance(this);
    }

    /**
     * Method to initialize progress dialog
     */
    public void initProgress() {
        // An existing dialog is dismissed before it is replaced, so repeated calls do not leave an
        // old dialog on screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        // Because the dialog is not cancelable, the user cannot close it while the request is
        // pending; only hideProgress closes it.
        progressDialog.setCancelable(false);
    }

    /**
     * Method to show progress dialog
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
