/*
 * Shows the authors returned for one post's likes or dislikes. onCreate reads the vote type and
 * post id from the launching intent, sets the header, shows a blocking progress dialog and asks
 * CommunicationManager for the list, passing this activity as the ResponseListener. onResponse
 * turns the "authors" array into models and adds them to the front of the adapter. Both onResponse
 * and onFailure close the dialog.
 */
package com.callavik.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.callavik.R;
import com.callavik.adapter.VoteListAdapter;
import com.callavik.listener.ResponseListener;
import com.callavik.manager.CommunicationManager;
import com.callavik.models.BaseModel;
import com.callavik.utils.Constants;
import com.callavik.utils.DividerItemDecoration;
import com.callavik.utils.GlobalData;
import com.callavik.utils.LocalBuzzPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteListActivity extends Activity implements ResponseListener {
    private RecyclerView mRvVoteList;
    private VoteListAdapter mAdapter;
    private TextView tvPopUpHeader;
    private GlobalData mGlobalData;
    private LocalBuzzPreferences mPrefernces;
    private CommunicationManager mManager;
    /**
     * Starts empty and is handed to the adapter when the adapter is built in onCreate.
     */
    private ArrayList<BaseModel> mList;
    private String postId;
    private int type;
    /**
     * Built by initProgress, and replaced with a new dialog each time showProgress runs.
     */
    public ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_list);
        mRvVoteList = (RecyclerView)findViewById(R.id.rv_vote_list);
        tvPopUpHeader = (TextView)findViewById(R.id.tv_popup_header);
        mRvVoteList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mRvVoteList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(VoteListActivity.this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRvVoteList.setLayoutManager(llm);
        mList = new ArrayList<BaseModel>();
        mAdapter = new VoteListAdapter(mList, this);
        mRvVoteList.setAdapter(mAdapter);
        mGlobalData = GlobalData.getInstance();
        mPrefernces = LocalBuzzPreferences.getInstance(this);
        mManager = CommunicationManager.getInstance(this);

        // Any value other than TYPE_LIKES, including a missing extra, takes the dislikes branch below.
        type = getIntent().getIntExtra(Constants.EXTRA_VOTES_TYPE, Constants.TYPE_DISLIKES);
        postId = getIntent().getStringExtra(Constants.EXTRA_POSTID);
        initProgress();
        if(type == Constants.TYPE_LIKES) {
            tvPopUpHeader.setText(getResources().getString(R.string.likes_header_text));
            showProgress(getResources().getString(R.string.fetching_likes));
        }
        else {
            tvPopUpHeader.setText(getResources().getString(R.string.dislikes_header_text));
            showProgress(getResources().getString(R.string.fetching_dislikes));
        }
        // Sends the stored user email, the post id and the vote type, with RETRY_DIALOG_ON_FAIL as
        // the request mode. The progress dialog stays up until onResponse or onFailure closes it.
        mManager.getVoteList(this, CommunicationManager.RequestType.RETRY_DIALOG_ON_FAIL, mPrefernces.getDemail(), postId, type);
    }

    @Override
    public void onResponse(int requestCode, JSONObject jsonObject) {
        switch (requestCode) {
            // The dislikes fall through and are parsed exactly like the likes.
            case Constants.REQUEST_GET_DISLIKES:
            case Constants.REQUEST_GET_LIKES: {
                try {
                    // Only a "success" status is parsed, and any other status leaves the list as
                    // it is. A missing key throws JSONException, which is logged, and the method
                    // still reaches hideProgress.
                    if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                    JSONArray jsonArr = jsonObject.getJSONObject("message").getJSONArray("authors");
                    List<BaseModel> list = GlobalData.getInstance().getAuthorBase(jsonArr);
                    // The new authors go ahead of any that are already shown.
                    mAdapter.addCardsFirst((ArrayList<BaseModel>) list);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        // Runs for every request code, including codes not matched above, so any response closes
        // the dialog opened in onCreate.
        hideProgress();
    }

    @Override
    public void onResponse(JSONObject jsonObject) {

    }

    @Override
    public void onFailure(int requestCode, VolleyError jsonErr) {
        // On a failed request the list stays empty, but the non-cancelable dialog must still be
        // closed.
        hideProgress();
    }

    @Override
    public void onBackPressed() {
        finish();
        // Called after finish so the slide-down animation plays as this screen leaves.
        overridePendingTransition(R.animator.slide_in_down, R.animator.slide_out_down);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Gets the manager again with this activity as the context when the screen comes back.
        mManager =CommunicationManager.getInstance(this);
    }

    /**
     * Takes a View so it can act as a click handler, and leaves the same way as the back key.
     */
    public void onBack(View v) {
        finish();
        overridePendingTransition(R.animator.slide_in_down, R.animator.slide_out_down);
    }

    public void initProgress() {
        // Closes any earlier dialog before replacing it, so a shown dialog is not left on screen
        // without a reference.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(VoteListActivity.this);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the back key cannot close it while loading; only hideProgress does.
        progressDialog.setCancelable(false);
    }

    public void showProgress(String msg) {
        initProgress();
        // A null message falls back to "Loading".
        msg = (msg==null)?"Loading": msg;
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    public void hideProgress() {
        // progressDialog is non-null here once onCreate has run initProgress.
        progressDialog.dismiss();
    }

}
