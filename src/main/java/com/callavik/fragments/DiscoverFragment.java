/*
 * Shows the categories the user can pick in a vertical RecyclerView, and fetches them from the
 * server only when GlobalData has no cached list. One shared instance is kept in a static field
 * and mirrored in GlobalData; newInstance, onCreate and onDestroy keep the two in step.
 * loadCategories either shows a progress dialog and asks CommunicationManager for the categories,
 * with this fragment as the listener, or builds the adapter straight from the cache. onResponse
 * parses the reply into a new adapter, and replies and failures alike dismiss the dialog.
 * loadCategories sets the adapter on mRvCategories, so onCreateView must run first.
 */
package com.callavik.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.callavik.R;
import com.callavik.adapter.CategoryListAdapter;
import com.callavik.listener.ResponseListener;
import com.callavik.manager.CommunicationManager;
import com.callavik.models.Category;
import com.callavik.utils.Constants;
import com.callavik.utils.GlobalData;
import com.callavik.utils.LocalBuzzPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Fragment for loading all the categories which the user can choose */
public class DiscoverFragment extends Fragment implements ResponseListener
{
    /**
     * The single shared instance that newInstance hands out.
     */
    private static DiscoverFragment fragment = null;
    private CategoryListAdapter mAdapter;
    private CommunicationManager mManager;
    private RecyclerView mRvCategories;
    private ArrayList<Category> categoryList;
    private TextView mTv;
    private ProgressDialog progressDialog;

    public static DiscoverFragment newInstance()
    {
        // Created only on the first call. Later calls return the same object and register it in
        // GlobalData again.
        if(fragment == null)
            fragment = new DiscoverFragment();

        GlobalData.getInstance().discoverFragment = fragment;

        return fragment;
    }

    /**
     * The instance the FragmentManager restores after a recreate becomes the shared one, so
     * newInstance and GlobalData hand out the fragment on screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = this;
        GlobalData.getInstance().discoverFragment = this;
    }

    /**
     * A destroyed fragment is no longer handed out: the next newInstance makes a new one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fragment == this) {
            fragment = null;
            GlobalData.getInstance().discoverFragment = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_discover, container, false);

        mRvCategories = (RecyclerView)rootView.findViewById(R.id.rv_categories);
        // Tells RecyclerView that its own size does not change with the content, so it can skip
        // measuring the layout again when items change.
        mRvCategories.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRvCategories.setLayoutManager(llm);

        return rootView;
    }

    public void loadCategories(CommunicationManager.RequestType reqType)
    {
        // Only null means the categories are not loaded yet. An empty cached list takes the else
        // branch and shows no rows.
        if(GlobalData.getInstance().mCategoryList == null)
        {
            mManager = CommunicationManager.getInstance(getActivity());
            showProgress("Fetching categories");
            // The user's demail from preferences is sent with the request, and this fragment
            // receives the reply.
            mManager.getCategories(this,reqType, LocalBuzzPreferences.getInstance(getActivity()).getDemail());
        }
        else
        {
            // The cast needs the cached list to be an ArrayList; any other List type throws
            // ClassCastException.
            categoryList = (ArrayList<Category>) GlobalData.getInstance().mCategoryList;
            mAdapter = new CategoryListAdapter(getActivity(), categoryList);
            mRvCategories.setAdapter(mAdapter);
        }
    }

    @Override
    public void onResponse(int requestCode, JSONObject jsonObject) {
        JSONArray catArray;
        try
        {
            // Only the categories request is handled. It expects
            // {"status":"success","message":{"cats":[...]}}.
            if(requestCode == Constants.REQUEST_GET_CATEGORIES)
            {
                if (jsonObject.getString("status").equals("success"))
                {
                    catArray = jsonObject.getJSONObject("message")
                            .getJSONArray("cats");
                    categoryList = (ArrayList<Category>) GlobalData.getInstance()
                            .getCategories(catArray);
                    mAdapter = new CategoryListAdapter(getActivity(), categoryList);
                    mRvCategories.setAdapter(mAdapter);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Runs for every request code, so the dialog closes even when parsing fails or the status
        // is not "success".
        hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the manager again with the current activity each time the fragment comes to the
        // front.
        mManager = CommunicationManager.getInstance(getActivity());
    }

    @Override
    public void onResponse(JSONObject jsonObject)
    {
    }

    @Override
    public void onFailure(int requestCode, VolleyError jsonErr)
    {
        // A failed request only closes the dialog; the list stays as it was.
        hideProgress();
    }

    public void initProgress()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        // A new dialog is built on every call, tied to the current activity.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    public void showProgress(String msg)
    {
        // initProgress first dismisses any earlier dialog, so this fragment shows at most one at a
        // time.
        initProgress();

        // A null message falls back to "Loading".
        msg = msg == null ? "Loading" : msg;
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    public void hideProgress()
    {
        if (progressDialog != null)
        {
            // Dismissed rather than hidden, because showProgress always builds a new dialog.
            progressDialog.dismiss();
        }
    }
}
