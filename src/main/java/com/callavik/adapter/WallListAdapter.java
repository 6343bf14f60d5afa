/*
 * Binds a list of BaseModel items to RecyclerView cards, and only the post model type gets a
 * holder and content here. getItemViewType returns each item's modelType, and both
 * onCreateViewHolder and onBindViewHolder switch on it. configurePostView then fills a
 * PostViewHolder with text, counts, category colour and images, and sets a click listener that
 * opens the profile, detail or category screen. The adapter is also a ResponseListener: replies to
 * like, dislike and report-abuse requests are routed through onResponse, which rewrites the like
 * text or shows an alert. Each of the three callbacks hides the shared progress dialog.
 * addCardsFirst and addCardsLast change the list given to the constructor and redraw every card.
 */
package com.callavik.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.callavik.CallaVik;
import com.callavik.R;
import com.callavik.activities.CategoryActivity;
import com.callavik.activities.PostDetailActivity;
import com.callavik.activities.ProfileActivity;
import com.callavik.listener.ResponseListener;
import com.callavik.manager.CommunicationManager;
import com.callavik.models.BaseModel;
import com.callavik.models.Post;
import com.callavik.utils.Constants;
import com.callavik.utils.GlobalData;
import com.callavik.utils.LetterTileProvider;
import com.callavik.utils.LocalBuzzPreferences;
import com.callavik.views.PostViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for loading Post cards
 */
public class WallListAdapter extends RecyclerView.Adapter<ViewHolder> implements ResponseListener
{
    /**
     * The same list object the caller passed in, so items inserted by addCardsFirst or
     * addCardsLast also appear in the caller's list. Every item's modelType must match a case in
     * onCreateViewHolder.
     */
    private List<BaseModel> mList;
    public Activity mContext;
    private String tag = WallListAdapter.class.getSimpleName();
    private CommunicationManager mCommunicationManager;
    private CommunicationManager mManager;
    private GlobalData mGlobalData;
    private LocalBuzzPreferences mPrefernces;

    //For letter cropper
    private int tileSize;
    private Resources res;
    private Tracker mTracker;

    private LetterTileProvider tileProvider;
    /**
     * Created on first use by showProgress. hideProgress only hides it, so the same dialog is
     * reused for later requests.
     */
    private ProgressDialog progressDialog;

    private boolean isVisible = false;
    /**
     * The card whose like text updateVoteCount rewrites when a vote reply arrives.
     */
    private PostViewHolder changeView;
    private int postId;

    /**
     * Reads the tile size once so every letter tile is drawn at the same pixel size. The tracker
     * cast needs the application object to be a CallaVik.
     */
    public WallListAdapter(Activity context, List<BaseModel> list)
    {
        mList = list;
        mContext = context;

        //For letter cropper
        res = context.getResources();
        tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        tileProvider = new LetterTileProvider(context);

        mCommunicationManager       =   CommunicationManager.getInstance(context);
        mGlobalData = GlobalData.getInstance();
        mPrefernces = LocalBuzzPreferences.getInstance(context);
        mManager = CommunicationManager.getInstance(context);

        mTracker = ((CallaVik) mContext.getApplicationContext()).getDefaultTracker();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Stays null for any view type other than BASEMODEL_POST, and RecyclerView does not accept
        // a null holder, so the list may hold only post models.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case Constants.BASEMODEL_POST:
                View postCard = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholoder_post, parent, false);
                holder = new PostViewHolder(postCard);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        // This is the same modelType that getItemViewType returned, so the holder was built by the
        // matching case in onCreateViewHolder.
        BaseModel obj = mList.get(position);
        switch (obj.modelType) {
            case Constants.BASEMODEL_POST:
                configurePostView(holder, position, obj);
                break;
        }
    }

    private void configurePostView(ViewHolder baseHolder, final int position, BaseModel obj)
    {
        final Post p = obj.post;

        // The cast holds because only BASEMODEL_POST models reach here, and for that type
        // onCreateViewHolder builds a PostViewHolder.
        PostViewHolder holder   =   (PostViewHolder) baseHolder;
        holder.post     =   p;
        holder.vName.setText(p.author.title);

        //If post does not have any related content set visibility as gone for action
        if(p.geo_title!=null &&
            (!p.geo_title.equals("null") || p.up_votes!=0 || p.down_votes!=0))
        {
            // The row shows when geo_title is non-null and is either a real place or the post has
            // votes. The literal string "null" counts as no place. For example, geo_title "null"
            // with up_votes 3 shows the row with empty place text, while a null geo_title hides it
            // whatever the votes are.
            holder.rlAction.setVisibility(View.VISIBLE);
            if(p.geo_title!=null && !p.geo_title.equals("null"))
            {
                holder.vGeoTitle.setText(p.geo_title);
            }
            else
            {
                // Cleared on purpose because a recycled holder may still show the previous post's
                // place.
                holder.vGeoTitle.setText("");
            }
        }
        else
        {
            holder.rlAction.setVisibility(View.GONE);
        }

        holder.vPost.setText(p.msg);
        holder.vTimeStamp.setText(p.c_timestamp);
        // The count and its label are hidden together, so a post with no likes shows no "0" text.
        if(p.up_votes==0)
        {
            holder.vLike.setVisibility(View.GONE);
            holder.vLikeLabel.setVisibility(View.GONE);
        }
        else
        {
            holder.vLike.setVisibility(View.VISIBLE);
            holder.vLikeLabel.setVisibility(View.VISIBLE);
        }

        if(p.comment_count==0)
        {
            holder.vComment.setVisibility(View.GONE);
            holder.vCommentLabel.setVisibility(View.GONE);
        }
        else
        {
            holder.vComment.setVisibility(View.VISIBLE);
            holder.vCommentLabel.setVisibility(View.VISIBLE);
        }
        // The text is set whether or not the view is visible. For 3 up votes it reads "3", a
        // space, then LIKES_STRING.
        holder.vLike.setText(p.up_votes + " " + Constants.LIKES_STRING);
        holder.vComment.setText(p.comment_count + " " + Constants.COMMENTS_STRING);
        holder.vCategory.setText("\u00BB " + p.category.title.toLowerCase());
        // color_code must be a string Color.parseColor accepts, such as "#RRGGBB" or "#AARRGGBB";
        // anything else throws IllegalArgumentException during binding.
        holder.vCategory.setTextColor(Color.parseColor(p.category.color_code));

        // Reset to GONE first so that a recycled holder does not keep the previous post's image
        // when this post has none.
        holder.vPostImage.setVisibility(View.GONE);
        if(p.img_url!=null && p.img_url.length()>0)
        {
            holder.vPostImage.setVisibility(View.VISIBLE);
            // The placeholder drawable shows until the download finishes.
            Picasso.with(mContext).load(p.img_url).placeholder(R.drawable.placeholder).into(holder.vPostImage);
        }

        // A new listener is set on every bind and captures this post p, so clicks on a recycled
        // holder act on the post it currently shows.
        holder.setListener(new PostViewHolder.IMyViewHolderClicks()
        {
            @Override
            public void goToProfile()
            {
                Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                profileIntent.putExtra(Constants.EXTRA_DEMAIL, p.author.demail);
                // The author id is sent as a String, next to the demail.
                profileIntent.putExtra(Constants.EXTRA_USERID, String.valueOf(p.author.id));
                mContext.startActivity(profileIntent);
            }

            @Override
            public void goToDetails()
            {
                // The analytics event, labelled with the category title, is sent before the detail
                // screen opens.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(mContext.getString(R.string.ga_cat_history))
                        .setAction(mContext.getString(R.string.ga_action_postdetail))
                        .setLabel(p.category.title)
                        .build());
                Intent postDetail = new Intent(mContext, PostDetailActivity.class);
                postDetail.putExtra(Constants.EXTRA_POSTID, String.valueOf(p.id));
                // String.valueOf turns a null geo_title into the string "null", the same marker
                // this method already treats as no place.
                postDetail.putExtra(Constants.EXTRA_LOCATION,String.valueOf(p.geo_title));
                mContext.startActivity(postDetail);
            }

            @Override
            public void categoryClicked()
            {
                Intent catDetails   =   new Intent(mContext, CategoryActivity.class);
                // The category id is passed in its own type, unlike the post and user ids, which
                // are turned into strings.
                catDetails.putExtra(Constants.EXTRA_CATID,p.category.id);
                catDetails.putExtra(Constants.EXTRA_CATCOLOR, p.category.color_code);
                mContext.startActivity(catDetails);
            }
        });

        //If the author has a profile picture it is shown. If not, first letter of name would
        //be shown in the profile picture
        if(p.author.profile_pic==null || p.author.profile_pic.contentEquals(Constants.DEFAULT_PROFILE_PIC))
        {
            // Uses the author's title for both the key and the displayed letter, so the same
            // author always gets the same tile. A picture still loading for the post this holder
            // showed before must not replace it.
            Picasso.with(mContext).cancelRequest(holder.vProfilePic);
            Bitmap letterTile = tileProvider.getLetterTile(p.author.title,
                    p.author.title,
                    tileSize,
                    tileSize);
            holder.vProfilePic.setImageBitmap(letterTile);
        }
        else
        {
            // A real picture URL replaces the holder's previous image once it loads.
            Picasso.with(mContext).load(p.author.profile_pic).into(holder.vProfilePic);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        BaseModel obj = mList.get(position);
        // The model type doubles as the view type, so only cards of the same model type share
        // recycled holders.
        return obj.modelType;
    }

    @Override
    public void onResponse(int requestCode, JSONObject jsonObject)
    {
        // Likes and dislikes carry vote results; report abuse carries its own. The progress
        // dialog is hidden after every code, handled or not.
        switch (requestCode)
        {
            case Constants.REQUEST_LIKE:
            case Constants.REQUEST_DISLIKE:
                // Both vote codes share one handler because each reply carries the updated post.
                updateVoteCount(jsonObject);
                break;
            case Constants.REQUEST_REPORT_ABUSE:
                try
                {
                    // The alert shows only when status is "success". Any other status does
                    // nothing, and a missing key throws JSONException, which is caught below.
                    if (jsonObject.getString("status").equals("success"))
                        showReportAbuse(jsonObject.getString("message"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                break;
        }
        hideProgress();
    }

    @Override
    public void onResponse(JSONObject jsonObject)
    {
        try
        {
            // Handles replies that carry no request code. Success shows a toast, and a parse error
            // shows the exception's message instead.
            if (jsonObject.getString("status").equals("success"))
            {
                Toast.makeText(mContext, "Comment posted successfully", Toast.LENGTH_SHORT).show();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        hideProgress();
    }

    @Override
    public void onFailure(int requestCode, VolleyError volleyError) {
        // A failed request of any code only hides the dialog, with no message to the user.
        hideProgress();
    }

    /**
     * Inserts the new items at the front and keeps their order: adding [A, B] to [C] gives [A, B,
     * C]. Both branches do the same insert.
     */
    public void addCardsFirst(ArrayList<BaseModel> list) {

        if (mList.size() > 0) {
            mList.addAll(0, list);
        } else {
            mList.addAll(0, list);
        }

        notifyDataSetChanged();
    }

    public void addCardsLast(ArrayList<BaseModel> list){
        mList.addAll(list);
        // Rebinds every card, not just the appended range.
        notifyDataSetChanged();
    }

    private void showReportAbuse(String message)
    {
        // The dialog is shown on the parent of mContext rather than on mContext itself, with a
        // single "Ok" button.
        GlobalData.getInstance().showAlertDialog(mContext.getParent(), "Report Abuse", message, new String[]{"Ok"}, false, null);
    }

    /** Updates vote count on happening any event while upvoting or downvoting from post */
    private void updateVoteCount(JSONObject jsonObject)
    {
        try
        {
            if (jsonObject.getString("status").equals("success"))
            {
                // Expects {"status":"success","message":{"post":{...}}}. Only up_votes of the
                // parsed post is used.
                JSONObject postObj = jsonObject.getJSONObject("message").getJSONObject("post");
                Post newPost = GlobalData.getInstance().getPost(postObj);
                // No card here sends a vote, so changeView may not be set.
                if (changeView != null)
                    changeView.vLike.setText(newPost.up_votes + " " + Constants.LIKES_STRING);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void initProgress(Context context)
    {
        if (progressDialog != null)
        {
            // The old dialog is dismissed before it is replaced, so its window is not left on
            // screen.
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Loading");
        progressDialog.setCancelable(false);
    }

    private void showProgress(Context context, String progressMessage, String progressText)
    {
        if(progressDialog == null)
            initProgress(context);

        // A null progressText keeps the current title, which is "Loading" after initProgress.
        if (progressText != null)
        {
            progressDialog.setTitle(progressText);
        }
        // Indeterminate mode and the message are reapplied on every call, because the dialog is
        // reused.
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(progressMessage);
        progressDialog.show();
    }

    private void hideProgress()
    {
        // Hiding rather than dismissing keeps the dialog for the next showProgress call.
        if(progressDialog != null)
            progressDialog.hide();
    }
}
