/*
 * Binds a mixed list of models to a RecyclerView, with post, author-header and category-header
 * rows. getItemViewType returns each model's modelType, onCreateViewHolder inflates the matching
 * holder, and onBindViewHolder passes each row to a configure method for its type. Post rows get
 * click callbacks that open a profile, the post detail or a category screen, and each callback
 * skips its screen when the context already is that screen. The adapter is also a
 * ResponseListener: vote and report-abuse replies update the views, and every reply or failure
 * closes the shared progress dialog.
 */
package com.callavik.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.callavik.models.Author;
import com.callavik.models.BaseModel;
import com.callavik.models.Category;
import com.callavik.models.Post;
import com.callavik.utils.Constants;
import com.callavik.utils.GlobalData;
import com.callavik.utils.LetterTileProvider;
import com.callavik.utils.LocalBuzzPreferences;
import com.callavik.views.AuthorViewHolder;
import com.callavik.views.CategoryHeaderViewHolder;
import com.callavik.views.CommentViewHolder;
import com.callavik.views.EditViewHolder;
import com.callavik.views.PostViewHolder;
import com.callavik.views.TitleLabelViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows, their order and their types all come from mList, which is stored by reference, so callers
 * that change that list must notify the adapter.
 */
public class ProfilePostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ResponseListener {

    public enum BaseActivity {
        PROFILE, CATEGORY, POSTDETAILS
    }

    private List<BaseModel> mList;
    private Context mContext;
    private Resources res;
    /**
     * Read once in the constructor so that every post bind reuses the same letter-tile size and
     * tileProvider.
     */
    private int tileSize;
    private LetterTileProvider tileProvider;
    private ProgressDialog progressDialog;
    private boolean isVisible = false;
    private PostViewHolder changeView;
    private CommunicationManager mCommunicationManager;
    private GlobalData mGlobalData;
    public BaseActivity activity = null;
    private int postId;
    private LocalBuzzPreferences mPrefernces;
    private CommunicationManager mManager;
    private Tracker mTracker;

    /**
     * The application context is cast to CallaVik to get the analytics tracker, so any other
     * application class throws ClassCastException here. The context is also used to start
     * activities and dialogs, and its class name is compared with activity names.
     */
    public ProfilePostsAdapter(Context context, List<BaseModel> users) {
        this.mList = users;
        this.mContext = context;
        res = context.getResources();
        tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        tileProvider = new LetterTileProvider(context);
        mCommunicationManager = CommunicationManager.getInstance(context);
        mGlobalData = GlobalData.getInstance();
        mPrefernces = LocalBuzzPreferences.getInstance(context);
        mManager = CommunicationManager.getInstance(context);
        mTracker = ((CallaVik) mContext.getApplicationContext()).getDefaultTracker();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // viewType is the modelType that getItemViewType returns; a type not listed here leaves
        // viewHolder null.
        switch (viewType) {
            case Constants.BASEMODEL_COMMENT:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_comment, parent, false);
                viewHolder = new CommentViewHolder(v);
                break;
            case Constants.BASEMODEL_POST:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholoder_post, parent, false);
                viewHolder = new PostViewHolder(view);
                break;
            case Constants.BASEMODEL_AUTHOR:
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholoder_author, parent, false);
                viewHolder = new AuthorViewHolder(v1);
                break;
            case Constants.BASEMODEL_HEADING:
                View v3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_title, parent, false);
                viewHolder = new TitleLabelViewHolder(v3);
                break;
            case Constants.BASEMODEL_EDIT:
                View v4 = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_edit, parent, false);
                viewHolder = new EditViewHolder(v4);
                break;
            case Constants.BASEMODEL_CAT:
                View v5 = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_category_header, parent, false);
                viewHolder = new CategoryHeaderViewHolder(v5);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseModel obj = mList.get(position);
        // The switch uses the same key as onCreateViewHolder, so each holder cast in the configure
        // methods matches its row. Comment, heading and edit rows keep their inflated layout
        // unchanged.
        switch (obj.modelType) {
            case Constants.BASEMODEL_POST:
                configurePostView(holder, position, obj);
                break;
            case Constants.BASEMODEL_AUTHOR:
                configureAuthorView(holder, position, obj);
                break;
            case Constants.BASEMODEL_CAT:
                configureCategoryView(holder, position, obj);
                break;
        }
    }

    private void configureAuthorView(RecyclerView.ViewHolder baseHolder, int position, BaseModel obj) {
        final Author author = obj.author;
        AuthorViewHolder holder = (AuthorViewHolder) baseHolder;
        holder.vName.setText(author.title);
        // Each stat is a green count above a grey label; Html.fromHtml turns the font and br tags
        // into styled spans, so a post_count of 12 shows "12" above "posts".
        String postString = "<font color=#48b490>" + author.post_count + "</font><font color=#929292><br>posts</font>";
        holder.vPosts.setText(Html.fromHtml(postString));
        String likeString = "<font color=#48b490>" + author.up_votes + "</font><font color=#929292><br>liked posts</font>";
        holder.vLike.setText(Html.fromHtml(likeString));
        String comentString = "<font color=#48b490>" + author.comment_count + "</font><font color=#929292><br>comments</font>";
        holder.vComments.setText(Html.fromHtml(comentString));
        holder.vTimeStamp.setText("joined " + author.c_timestamp);

        // Any picture other than the default is loaded by Picasso, and the default gets a letter
        // tile from the author's title. profile_pic must be non-null here.
        if (!author.profile_pic.contentEquals(Constants.DEFAULT_PROFILE_PIC)) {
            Picasso.with(mContext)
                    .load(author.profile_pic)
                    .into(holder.vProfilePic);
        }
        else {
            int tileSize = mContext.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
            LetterTileProvider tileProvider;
            tileProvider = new LetterTileProvider(mContext);
            Bitmap letterTile = tileProvider.getLetterTile(author.title, author.title, tileSize, tileSize);
            holder.vProfilePic.setImageBitmap(letterTile);
        }
        // The error view shows only when this header is the only row in the list; once any other
        // row is present it is hidden.
        if (mList.size() <= 1) {
            holder.vErrorView.setVisibility(View.VISIBLE);
        } else {
            holder.vErrorView.setVisibility(View.GONE);
        }
    }

    private void configureCategoryView(RecyclerView.ViewHolder baseHolder, int position, BaseModel obj) {
        final Category cat = obj.cat;
        CategoryHeaderViewHolder holder = (CategoryHeaderViewHolder) baseHolder;
        holder.vName.setText(cat.title);
        holder.vDesc.setText(cat.description);
        // Same rule as the author header: the error view is visible only when the list holds
        // nothing but this row.
        if (mList.size() <= 1) {
            holder.vErrorView.setVisibility(View.VISIBLE);
        } else {
            holder.vErrorView.setVisibility(View.GONE);
        }
    }

    /**
     * Preconditions: p.author and p.category are non-null, and category.color_code is a color
     * string that Color.parseColor accepts.
     */
    private void configurePostView(RecyclerView.ViewHolder baseHolder, int position, BaseModel obj) {
        final Post p = obj.post;
        final PostViewHolder holder = (PostViewHolder) baseHolder;
        holder.vName.setText(p.author.title);
        holder.vPost.setText(p.msg);
        holder.vTimeStamp.setText(p.c_timestamp);

        // The action row is hidden when geo_title is null. It is also hidden when geo_title is the
        // literal string "null" and both vote counts are zero. In every other case the row shows,
        // and a "null" location is shown as blank text.
        if (p.geo_title != null &&
                (!p.geo_title.equals("null") || p.up_votes != 0 || p.down_votes != 0)) {
            holder.rlAction.setVisibility(View.VISIBLE);
            if (p.geo_title != null && !p.geo_title.equals("null")) {
                holder.vGeoTitle.setText(p.geo_title);
            }
            else {
                holder.vGeoTitle.setText("");
            }
        }
        else {
            holder.rlAction.setVisibility(View.GONE);
        }

        // Each count and its label are hidden together at zero; the text is still set below, so
        // the value is current whenever the count shows.
        if (p.up_votes == 0) {
            holder.vLike.setVisibility(View.GONE);
            holder.vLikeLabel.setVisibility(View.GONE);
        }
        else {
            holder.vLike.setVisibility(View.VISIBLE);
            holder.vLikeLabel.setVisibility(View.VISIBLE);
        }

        if (p.comment_count == 0) {
            holder.vComment.setVisibility(View.GONE);
            holder.vCommentLabel.setVisibility(View.GONE);
        }
        else {
            holder.vComment.setVisibility(View.VISIBLE);
            holder.vCommentLabel.setVisibility(View.VISIBLE);
        }

        // For example, up_votes of 3 gives "3 " followed by LIKES_STRING.
        holder.vLike.setText(p.up_votes + " " + Constants.LIKES_STRING);
        holder.vComment.setText(p.comment_count + " " + Constants.COMMENTS_STRING);

        // The title is lowercased after a guillemet, so "Food" shows as "» food". A malformed
        // color_code makes parseColor throw IllegalArgumentException.
        holder.vCategory.setText("\u00BB " + p.category.title.toLowerCase());
        holder.vCategory.setTextColor(Color.parseColor(p.category.color_code));

        // Hidden first so that a recycled holder which showed an image does not keep it; a null or
        // empty img_url both count as no image.
        holder.vPostImage.setVisibility(View.GONE);
        if (p.img_url != null && p.img_url.length() > 0) {
            holder.vPostImage.setVisibility(View.VISIBLE);
            Picasso.with(mContext)
                    .load(p.img_url)
                    .placeholder(R.drawable.placeholder)
                    .into(holder.vPostImage);
        }

        // The listener is replaced on every bind, so the callbacks capture this row's post p and
        // not the post the holder showed before.
        holder.setListener(new PostViewHolder.IMyViewHolderClicks() {
            @Override
            public void goToProfile() {
                // Tapping an author from inside ProfileActivity does nothing. Elsewhere it opens
                // that author's profile, with the demail and the id as a string.
                if (!mContext.getClass().getName().contentEquals("com.callavik.activities.ProfileActivity")) {
                    Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                    profileIntent.putExtra(Constants.EXTRA_DEMAIL, p.author.demail);
                    profileIntent.putExtra(Constants.EXTRA_USERID, String.valueOf(p.author.id));
                    mContext.startActivity(profileIntent);
                }
            }

            @Override
            public void goToDetails() {
                // The tap is recorded under the post's category title before the detail screen
                // starts.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(mContext.getString(R.string.ga_cat_category))
                        .setAction(mContext.getString(R.string.ga_action_postdetail))
                        .setLabel(p.category.title)
                        .build());
                Intent postDetail = new Intent(mContext, PostDetailActivity.class);
                postDetail.putExtra(Constants.EXTRA_POSTID, String.valueOf(p.id));
                // String.valueOf turns a null geo_title into the text "null", the same literal the
                // action-row test treats as no location.
                postDetail.putExtra(Constants.EXTRA_LOCATION, String.valueOf(p.geo_title));
                mContext.startActivity(postDetail);
            }

            @Override
            public void categoryClicked() {
                // Inside CategoryActivity the tap does nothing; elsewhere the category screen gets
                // the id and the color code.
                if (!mContext.getClass().getName().contentEquals("com.callavik.activities.CategoryActivity")) {
                    Intent catDetails = new Intent(mContext, CategoryActivity.class);
                    catDetails.putExtra(Constants.EXTRA_CATID, p.category.id);
                    catDetails.putExtra(Constants.EXTRA_CATCOLOR, p.category.color_code);
                    mContext.startActivity(catDetails);
                }
            }
        });

        // Unlike the author header, a null picture is allowed here and falls back to the letter
        // tile.
        if (p.author.profile_pic != null && !p.author.profile_pic.contentEquals(Constants.DEFAULT_PROFILE_PIC)) {
            Picasso.with(mContext).load(p.author.profile_pic).into(holder.vProfilePic);
        }
        else {
            // A picture still loading for the post this holder showed before must not replace the tile.
            Picasso.with(mContext).cancelRequest(holder.vProfilePic);
            Bitmap letterTile = tileProvider.getLetterTile(p.author.title, p.author.title, tileSize, tileSize);
            holder.vProfilePic.setImageBitmap(letterTile);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The model type doubles as the view type, so it must be one of the constants that
        // onCreateViewHolder handles.
        BaseModel obj = mList.get(position);
        return obj.modelType;
    }

    @Override
    public void onResponse(JSONObject jsonObject) {

    }

    /**
     * Likes and dislikes carry vote results, and report abuse carries its own result. The progress
     * dialog is hidden for every code, including codes not listed.
     */
    @Override
    public void onResponse(int requestCode, JSONObject jsonObject) {
        switch (requestCode) {
            case Constants.REQUEST_LIKE:
            case Constants.REQUEST_DISLIKE:
                updateVoteCount(jsonObject);
                break;
            case Constants.REQUEST_REPORT_ABUSE:
                try {
                    // Only a "success" status shows the message. A missing status or message key
                    // throws JSONException, which is printed, and the dialog still closes
                    // afterwards.
                    if (jsonObject.getString("status").equals("success")) {
                        showReportAbuse(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        hideProgress();
    }

    @Override
    public void onFailure(int requestCode, VolleyError volleyError) {
        hideProgress();
    }

    private void showReportAbuse(String message) {
        // Uses GlobalData's shared alert helper with a single Ok button.
        GlobalData.getInstance().showAlertDialog(mContext, "Report Abuse", message, new String[]{"Ok"}, false, null);
    }

    private void updateVoteCount(JSONObject jsonObject) {
        try {
            // Expects the form {status, message: {post: {...}}}. GlobalData.getPost parses the
            // post, and only its up_votes is written back.
            if (jsonObject.getString("status").equals("success")) {
                JSONObject postObj = jsonObject.getJSONObject("message").getJSONObject("post");
                Post newPost = GlobalData.getInstance().getPost(postObj);
                // No row here sends a vote, so changeView may not be set.
                if (changeView != null)
                    changeView.vLike.setText(newPost.up_votes + " " + Constants.LIKES_STRING);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Any earlier dialog is dismissed before it is replaced, so none is left on screen. The new
     * dialog cannot be cancelled by the user, so only hideProgress closes it.
     */
    public void initProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    /**
     * Builds the dialog on first use, and a null msg becomes "Loading".
     */
    public void showProgress(String msg) {
        if (progressDialog == null) {
            initProgress();
        }
        if (msg == null) {
            msg = "Loading";
        }
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * Runs after every reply and failure; the dialog must already exist through showProgress or
     * initProgress.
     */
    public void hideProgress() {
        progressDialog.dismiss();
    }
}
