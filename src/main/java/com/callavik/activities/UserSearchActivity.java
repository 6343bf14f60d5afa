/*
 * Live user search: typing sends a query through CommunicationManager, and the returned authors
 * are listed in a RecyclerView through VoteListAdapter. The text watcher sends a request once
 * three or more characters are entered and clears the list when the field is emptied. onResponse
 * then replaces the list contents with the authors parsed by GlobalData. The adapter also holds
 * the current search text, and click and the back key both finish with the same slide-down
 * animation.
 */
package com.callavik.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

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

public class UserSearchActivity extends AppCompatActivity implements ResponseListener {
    private EditText mEtSearch;
    private RecyclerView mRvVisitList;
    private VoteListAdapter mAdapter;
    /**
     * The backing list is shared with the adapter; this class clears it directly, then notifies
     * the adapter.
     */
    private List<BaseModel> mList;
    private GlobalData mGlobalData;
    private LocalBuzzPreferences mPrefernces;
    private CommunicationManager mManager;
    public ProgressDialog progressDialog;
    private ImageView mIvError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_search);
        mRvVisitList = (RecyclerView) findViewById(R.id.rv_search);
        mEtSearch = (EditText) findViewById(R.id.et_search);
        mIvError = (ImageView) findViewById(R.id.iv_error);

        // vertical list divider
        mRvVisitList.addItemDecoration(new DividerItemDecoration(this,
                LinearLayoutManager.VERTICAL));
        mRvVisitList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        mRvVisitList.setLayoutManager(llm);
        mGlobalData = GlobalData.getInstance();
        mPrefernces = LocalBuzzPreferences.getInstance(this);
        mManager = CommunicationManager.getInstance(this);
        mList = new ArrayList<BaseModel>();
        mAdapter = new VoteListAdapter(mList, this);
        mRvVisitList.setAdapter(mAdapter);
        mAdapter.setSearchText(null);

        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Emptying the field clears the results at once; with one or two characters
                // nothing happens and the previous results stay. From three characters on, every
                // change sends a new request, e.g. typing "abcd" sends "abc" and then "abcd".
                if(charSequence.length()==0){
                    mAdapter.setSearchText(null);
                    mList.clear();
                    mAdapter.notifyDataSetChanged();
                }
                else if(charSequence.length()>2){
                    getUserList(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    /**
     * The text goes as typed; searchUsers encodes it for the url.
     */
    private void getUserList(String textToSearch) {
        // The search text is set before the request, so the adapter already holds it when results
        // are added.
        mAdapter.setSearchText(textToSearch);
        // The stored email is sent along with the query.
        mManager.searchUsers(this, CommunicationManager.RequestType.RETRY_DIALOG_ON_FAIL, mPrefernces.getDemail(),
                textToSearch);

    }



    public void click(View view) {
        finish();
        overridePendingTransition(R.animator.slide_in_down, R.animator.slide_out_down);
    }

    @Override
    public void onResponse(int requestCode, JSONObject response) {

            switch (requestCode) {
                // user search
                case Constants.REQUEST_SEARCH_USERS:
                    try {
                        // Cleared before the status check, so a non-success reply or a parse error
                        // leaves an empty list.
                        mList.clear();
                        mAdapter.notifyDataSetChanged();
                        if (response.getString("status").equalsIgnoreCase("success")) {
                            JSONObject jObj = response.getJSONObject("message");
                            JSONArray jsonArr = jObj.getJSONArray("authors");
                            List<BaseModel> list = GlobalData.getInstance().getAuthorBase(jsonArr);
                            // The parsed list is cast to ArrayList, so getAuthorBase must return
                            // one.
                            mAdapter.addCardsFirst((ArrayList<BaseModel>) list);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

            }

    }

    @Override
    public void onResponse(JSONObject jsonErr) {

    }


    @Override
    public void onFailure(int requestCode, VolleyError jsonErr) {

    }
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.animator.slide_in_down, R.animator.slide_out_down);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mManager = CommunicationManager.getInstance(this);
    }


}
