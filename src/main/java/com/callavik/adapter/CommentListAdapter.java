/*
 * Feeds a RecyclerView from a shared list of BaseModel rows and picks each row's layout and
 * binding from its modelType: post card, post detail, heading, comment or comment editor. Row 0 is
 * read as the post throughout: the heading shows its comment count, and vote responses write into
 * it. New comments are inserted at index 2. The detail row sets the postId that later comment,
 * like and likes-list calls send, so until one is bound they carry 0. The adapter is also the
 * ResponseListener for its own CommunicationManager requests: send and like taps start requests,
 * and onResponse updates the list and dismisses the modal progress dialog.
 */
package com.callavik.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.callavik.CallaVik;
import com.callavik.R;
import com.callavik.activities.CategoryActivity;
import com.callavik.activities.ImageDetailActivity;
import com.callavik.activities.PostDetailActivity;
import com.callavik.activities.ProfileActivity;
import com.callavik.activities.VoteListActivity;
import com.callavik.listener.ResponseListener;
import com.callavik.manager.CommunicationManager;
import com.callavik.models.BaseModel;
import com.callavik.models.Comment;
import com.callavik.models.Post;
import com.callavik.utils.Constants;
import com.callavik.utils.GlobalData;
import com.callavik.utils.LetterTileProvider;
import com.callavik.utils.LocalBuzzPreferences;
import com.callavik.views.CommentViewHolder;
import com.callavik.views.EditViewHolder;
import com.callavik.views.PostDetailViewHolder;
import com.callavik.views.PostViewHolder;
import com.callavik.views.TitleLabelViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ResponseListener {

    private Context mContext;
    /**
     * The caller's own list object is stored, so rows added here and rows the caller adds are the
     * same data. Only the notify calls in this class tell the RecyclerView about changes.
     */
    private List<BaseModel> mList;
    private Resources res;
    /**
     * Pixel size used for both the width and the height of letter-tile avatars.
     */
    private int tileSize;
    private LetterTileProvider tileProvider;
    private LocalBuzzPreferences mPrefernces;
    private CommunicationManager mManager;
    private Tracker mTracker;
    private ProgressDialog progressDialog;
    /**
     * Id of the post in the most recently bound detail row; stays 0 until such a row is bound.
     */
    private int postId;
    private boolean isVisible = false;
    private int lastPosition = -1;
    private boolean isCommentBlank = false;
    /**
     * Set by any successful vote response and never cleared here. From then on the detail row
     * shows the like icon as selected, whatever is_my_upvote says.
     */
    private boolean isLiked = false;
    /**
     * Running ClipDrawable level for doTheAnimation, where 0 shows nothing and 10000 shows the
     * whole drawable.
     */
    private int mLevel = 0;
    private Handler mHandler;

    /**
     * The context is later cast to AppCompatActivity in showLikes and in onResponse, so it has to
     * be that activity and not a plain Context.
     */
    public CommentListAdapter(List<BaseModel> mList, Context context) {
        this.mList = mList;
        mContext = context;
        res = context.getResources();
        tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        tileProvider = new LetterTileProvider(context);
        mPrefernces = LocalBuzzPreferences.getInstance(context);
        mManager = CommunicationManager.getInstance(context);
        // The cast requires the application object to be CallaVik; any other Application class
        // throws ClassCastException here.
        mTracker = ((CallaVik) mContext.getApplicationContext()).getDefaultTracker();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the modelType returned by getItemViewType; a type not listed below returns
        // null.
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {

            case Constants.BASEMODEL_POST:

                View commentViewHolder = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.viewholoder_post, parent, false);
                viewHolder = new PostViewHolder(commentViewHolder);
                break;

            case Constants.BASEMODEL_POST_DETAIL:

                View postDetailViewHolder = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.viewholoder_post_detail, parent, false);
                viewHolder = new PostDetailViewHolder(postDetailViewHolder);
                break;

            case Constants.BASEMODEL_HEADING:

                View titleViewHolder = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.viewholder_title, parent, false);
                viewHolder = new TitleLabelViewHolder(titleViewHolder);
                break;

            case Constants.BASEMODEL_COMMENT:

                View commentView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.viewholder_comment, parent, false);
                viewHolder = new CommentViewHolder(commentView);
                break;

            case Constants.BASEMODEL_EDIT:

                View editView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.viewholder_edit, parent, false);
                viewHolder = new EditViewHolder(editView);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // The configure methods cast the holder without checking. This is safe only because
        // getItemViewType reports the same modelType that created the holder.
        BaseModel obj = mList.get(position);

        switch (obj.modelType) {
            case Constants.BASEMODEL_POST_DETAIL:
                configurePostDetailView(holder, position, obj);
                break;

            case Constants.BASEMODEL_POST:
                configurePostView(holder, position, obj);
                break;

            case Constants.BASEMODEL_HEADING:
                configureTitleView(holder, position, obj);
                break;

            case Constants.BASEMODEL_COMMENT:
                configureCommentView(holder, position, obj);
                break;

            case Constants.BASEMODEL_EDIT:
                configureEditView(holder, position, obj);
                break;
        }
    }


    @Override
    public int getItemCount() {
        return mList.size();
    }


    @Override
    public int getItemViewType(int position) {
        BaseModel obj = mList.get(position);
        return obj.modelType;
    }

    private void configureEditView(RecyclerView.ViewHolder baseHolder, final int position, BaseModel obj) {

        EditViewHolder holder = (EditViewHolder) baseHolder;

        // Focus is requested on every bind, so the comment field takes focus again each time this
        // row is rebound.
        holder.mEdComment.requestFocus();
    }

    private void configureTitleView(RecyclerView.ViewHolder baseHolder, final int position, BaseModel obj) {

        // The heading text gets the post's comment count in front. With comment_count 3 and title
        // "Comments" it reads "3 Comments"; with 0 it is just "Comments".
        String title = obj.title;

        final TitleLabelViewHolder holder = (TitleLabelViewHolder) baseHolder;

        BaseModel postBase = mList.get(0);

        if (postBase.post.comment_count > 0)
            holder.mTvTitle.setText(postBase.post.comment_count + " " + title);
        else
            holder.mTvTitle.setText(title);

        // isCommentBlank becomes true after a successful post, so the next bind of this row clears
        // the input once; text typed after that stays.
        if (isCommentBlank) {
            holder.mEtComment.setText("");
            isCommentBlank = false;
        }

        // A new listener is set on each bind, and it reads the field text at tap time. Empty text
        // shows a toast and sends nothing.
        holder.mIvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.mEtComment.getText().length() > 0) {
                    // The dialog is not cancelable and stays up until onResponse or onFailure
                    // calls hideProgress.
                    showProgress("Posting comment");

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(mContext.getString(R.string.ga_cat_postdetail))
                            .setAction(mContext.getString(R.string.ga_action_comment))
                            .build());

                    // Because this adapter is passed as the listener, the result comes back to
                    // onResponse or onFailure below. postId comes from the last bound detail row.
                    mManager.createComment(CommentListAdapter.this,
                            CommunicationManager.RequestType.RETRY_DIALOG_ON_FAIL,
                            mPrefernces.getDemail(), holder.mEtComment.getText().toString(),
                            String.valueOf(postId));
                } else {
                    Toast.makeText(mContext, "Please enter a comment to post", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void configurePostView(RecyclerView.ViewHolder baseHolder, final int position, BaseModel obj) {

        final Post p = obj.post;
        final PostViewHolder holder = (PostViewHolder) baseHolder;

        holder.vName.setText(p.author.title);
        holder.vPost.setText(p.msg);
        holder.vTimeStamp.setText(p.c_timestamp);

        // The row is made visible first because holders are recycled; the branches below may then
        // hide it. A null geo_title hides it. The text "null" hides it only when up and down votes
        // are both 0. If geo_title is "null" and there are 3 up votes, the row stays with a blank
        // location; a real title is shown as-is.
        holder.rlAction.setVisibility(View.VISIBLE);
        if (p.geo_title == null || ("null".equals(p.geo_title) && p.up_votes == 0 && p.down_votes == 0)) {
            holder.rlAction.setVisibility(View.GONE);
        } else if (p.geo_title == null || "null".equals(p.geo_title)) {
            holder.vGeoTitle.setText("");
        } else {
            holder.vGeoTitle.setText(p.geo_title);
        }

        // Zero counts hide both the number and its label. Both are set explicitly so that a
        // recycled holder does not keep an earlier row's state.
        if (p.up_votes == 0) {
            holder.vLike.setVisibility(View.GONE);
            holder.vLikeLabel.setVisibility(View.GONE);
        } else {
            holder.vLike.setVisibility(View.VISIBLE);
            holder.vLikeLabel.setVisibility(View.VISIBLE);
        }

        if (p.comment_count == 0) {
            holder.vComment.setVisibility(View.GONE);
            holder.vCommentLabel.setVisibility(View.GONE);
        } else {
            holder.vComment.setVisibility(View.VISIBLE);
            holder.vCommentLabel.setVisibility(View.VISIBLE);
        }

        holder.vLike.setText(p.up_votes + " " + Constants.LIKES_STRING);
        holder.vComment.setText(p.comment_count + " " + Constants.COMMENTS_STRING);

        holder.vCategory.setText(p.category.title);
        // Color.parseColor throws IllegalArgumentException if color_code is not a parseable color
        // string.
        holder.vCategory.setTextColor(Color.parseColor(p.category.color_code));

        // Hidden by default so a recycled holder does not show an earlier post's image; shown
        // again only when img_url is non-empty.
        holder.vPostImage.setVisibility(View.GONE);

        if (p.img_url != null && p.img_url.length() > 0) {
            holder.vPostImage.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(p.img_url).placeholder(R.drawable.placeholder).into(holder.vPostImage);
        }

        holder.setListener(new PostViewHolder.IMyViewHolderClicks() {
            @Override
            public void goToProfile() {
                Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                profileIntent.putExtra(Constants.EXTRA_DEMAIL, p.author.demail);
                profileIntent.putExtra(Constants.EXTRA_USERID, String.valueOf(p.author.id));
                mContext.startActivity(profileIntent);
            }

            @Override
            public void goToDetails() {

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(mContext.getString(R.string.ga_cat_wall))
                        .setAction(mContext.getString(R.string.ga_action_postdetail))
                        .setLabel(p.category.title)
                        .build());

                Intent postDetail = new Intent(mContext, PostDetailActivity.class);
                postDetail.putExtra(Constants.EXTRA_POSTID, String.valueOf(p.id));
                postDetail.putExtra(Constants.EXTRA_LOCATION, String.valueOf(p.geo_title));
                mContext.startActivity(postDetail);
            }

            @Override
            public void categoryClicked() {
                Intent catDetails = new Intent(mContext, CategoryActivity.class);
                // The category is found again through GlobalData from the displayed title text,
                // not read from p.category. The extras therefore come from what GlobalData maps
                // that title to.
                catDetails.putExtra(Constants.EXTRA_CATID,
                        GlobalData.getInstance().getCategoryFromTitle(holder.vCategory.getText().toString()).id);
                catDetails.putExtra(Constants.EXTRA_CATCOLOR,
                        GlobalData.getInstance().pickColor(holder.vCategory.getText().toString()));
                mContext.startActivity(catDetails);
            }
        });

        // A custom picture is loaded through Picasso. Otherwise any pending Picasso load into this
        // ImageView is cancelled first, so a request started for a recycled holder cannot
        // overwrite the letter tile set next.
        if (p.author.profile_pic != null && !p.author.profile_pic.contentEquals(Constants.DEFAULT_PROFILE_PIC)) {
            Picasso.with(mContext).load(p.author.profile_pic).into(holder.vProfilePic);
        } else {
            Picasso.with(mContext).cancelRequest(holder.vProfilePic);
            Bitmap letterTile = tileProvider.getLetterTile(p.author.title, p.author.title,
                    tileSize, tileSize);
            holder.vProfilePic.setImageBitmap(letterTile);
        }
    }

    private void configurePostDetailView(RecyclerView.ViewHolder baseHolder, final int position, BaseModel obj) {

        final Post p = obj.post;
        final PostDetailViewHolder holder = (PostDetailViewHolder) baseHolder;

        holder.vName.setText(p.author.title);
        holder.vPost.setText(p.msg);
        Linkify.addLinks(holder.vPost, Linkify.ALL);
        holder.vTimeStamp.setText(p.c_timestamp);

        // Binding this row is what sets the post id used by createComment, upVote and the likes
        // list.
        this.postId = p.id;

        if (p.geo_title == null || "null".equals(p.geo_title)) {
            holder.vGeoTitle.setText("");
        } else {
            holder.vGeoTitle.setText(p.geo_title);
        }

        // A null count is replaced with 0 on the model itself, so later arithmetic on up_votes
        // here and in hitLike does not unbox null.
        if (p.up_votes == null)
            p.up_votes = 0;

        // Reset before deciding, because holders are recycled. Selected means either the server
        // marked the vote as the user's own (is_my_upvote 1) or a vote succeeded in this adapter.
        holder.vLikeIcon.setSelected(false);

        if ((p.is_my_upvote != null && p.is_my_upvote == 1) || isLiked) {
            holder.vLikeIcon.setSelected(true);
        }

        holder.vLike.setText(p.up_votes + Constants.LIKES_STRING);
        holder.vCategory.setText("" + (char) 0x00BB + " " + p.category.title.toLowerCase());
        holder.vCategory.setTextColor(Color.parseColor(p.category.color_code));

        holder.vPostImage.setVisibility(View.GONE);

        if (p.img_url != null && p.img_url.length() > 0) {
            holder.vPostImage.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(p.img_url).placeholder(R.drawable.placeholder).into(holder.vPostImage);
        }

        holder.setListener(new PostDetailViewHolder.IMyViewHolderClicks() {
            @Override
            public void goToProfile() {

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(mContext.getString(R.string.ga_cat_postdetail))
                        .setAction(mContext.getString(R.string.ga_action_profile))
                        .build());

                Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                profileIntent.putExtra(Constants.EXTRA_DEMAIL, p.author.demail);
                profileIntent.putExtra(Constants.EXTRA_USERID, String.valueOf(p.author.id));
                mContext.startActivity(profileIntent);
            }

            @Override
            public void goToImageDetails() {

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(mContext.getString(R.string.ga_cat_postdetail))
                        .setAction(mContext.getString(R.string.ga_action_picture))
                        .setLabel(p.category.title)
                        .build());

                Intent goToImageDetails = new Intent(mContext, ImageDetailActivity.class);
                goToImageDetails.putExtra(Constants.EXTRA_IMGPATH, p.img_url);
                mContext.startActivity(goToImageDetails);
            }

            @Override
            public void categoryClicked() {

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(mContext.getString(R.string.ga_cat_postdetail))
                        .setAction(mContext.getString(R.string.ga_action_category))
                        .setLabel(p.category.title)
                        .build());

                Intent catDetails = new Intent(mContext, CategoryActivity.class);
                catDetails.putExtra(Constants.EXTRA_CATID, p.category.id);
                catDetails.putExtra(Constants.EXTRA_CATCOLOR, p.category.color_code);
                mContext.startActivity(catDetails);
            }

            @Override
            public void hitLike() {

                // The first tap shows the vote at once: the icon is selected and the count text
                // moves up by one, for example from 4 to "5", before the server answers. A tap
                // while already selected opens the likes list instead.
                if (!holder.vLikeIcon.isSelected()) {

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(mContext.getString(R.string.ga_cat_postdetail))
                            .setAction(mContext.getString(R.string.ga_action_like))
                            .build());

                    holder.vLikeIcon.setSelected(true);
                    holder.vLike.setText(String.valueOf(p.up_votes + 1));
                    // No progress dialog is shown for the vote. onResponse passes REQUEST_LIKE to
                    // updateVoteCount, which copies the server's count into row 0 and rebinds.
                    mManager.upVote(CommentListAdapter.this,
                            CommunicationManager.RequestType.NO_DIALOG_ON_FAIL,
                            mPrefernces.getDemail(), String.valueOf(postId));
                } else {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(mContext.getString(R.string.ga_cat_postdetail))
                            .setAction(mContext.getString(R.string.ga_action_userlikes))
                            .build());
                    showLikes();
                }
            }

            @Override
            public void showLikes() {
                // The list only opens when at least one like exists; with 0 the tap does nothing.
                if (p.up_votes > 0) {

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(mContext.getString(R.string.ga_cat_postdetail))
                            .setAction(mContext.getString(R.string.ga_action_userlikes))
                            .build());

                    // The likes type and the post id are what VoteListActivity receives.
                    Intent showLikes = new Intent(mContext, VoteListActivity.class);
                    showLikes.putExtra(Constants.EXTRA_VOTES_TYPE, Constants.TYPE_LIKES);
                    showLikes.putExtra(Constants.EXTRA_POSTID, String.valueOf(postId));
                    mContext.startActivity(showLikes);

                    ((AppCompatActivity) mContext).overridePendingTransition(R.animator.slide_in_up,
                            R.animator.slide_out_up);
                }
            }


        });

        if (p.author.profile_pic != null && !p.author.profile_pic.contentEquals(Constants.DEFAULT_PROFILE_PIC)) {
            Picasso.with(mContext).load(p.author.profile_pic).into(holder.vProfilePic);
        } else {
            Picasso.with(mContext).cancelRequest(holder.vProfilePic);
            Bitmap letterTile = tileProvider.getLetterTile(p.author.title, p.author.title, tileSize, tileSize);
            holder.vProfilePic.setImageBitmap(letterTile);
        }
    }

    private void configureCommentView(RecyclerView.ViewHolder baseHolder, final int position, BaseModel obj) {

        final Comment comment = obj.comment;
        CommentViewHolder holder = (CommentViewHolder) baseHolder;

        holder.vName.setText(comment.author.title);
        holder.vTimeStamp.setText(comment.c_timestamp);
        holder.vPost.setText(comment.msg);
        // Linkify turns URLs, emails, phone numbers and map addresses found in the comment text
        // into clickable spans.
        Linkify.addLinks(holder.vPost, Linkify.ALL);

        holder.setListener(new CommentViewHolder.IMyViewHolderClicks() {
            @Override
            public void goToProfile() {
                Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                profileIntent.putExtra(Constants.EXTRA_DEMAIL, comment.author.demail);
                profileIntent.putExtra(Constants.EXTRA_USERID, String.valueOf(comment.author.id));
                mContext.startActivity(profileIntent);
            }
        });

        // Same avatar rule as the post rows: a custom picture through Picasso, otherwise cancel
        // any pending load and draw a letter tile from the author's title.
        if (comment.author.profile_pic != null && !comment.author.profile_pic.contentEquals(Constants.DEFAULT_PROFILE_PIC)) {
            Picasso.with(mContext).load(comment.author.profile_pic).into(holder.vProfilePic);
        } else {
            Picasso.with(mContext).cancelRequest(holder.vProfilePic);
            Bitmap letterTile = tileProvider.getLetterTile(comment.author.title, comment.author.title, tileSize, tileSize);
            holder.vProfilePic.setImageBitmap(letterTile);
        }

        // A tap on the avatar opens the same profile as the holder's goToProfile callback.
        holder.vProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                profileIntent.putExtra(Constants.EXTRA_DEMAIL, comment.author.demail);
                profileIntent.putExtra(Constants.EXTRA_USERID, String.valueOf(comment.author.id));
                mContext.startActivity(profileIntent);
            }
        });
    }

    public void addCardsFirst(ArrayList<BaseModel> cards) {
        // Both branches append at the end: for an empty list mList.size() is 0, the same index the
        // else branch uses.
        if (mList.size() > 0) {
            mList.addAll(mList.size(), cards);
        } else {
            mList.addAll(0, cards);
        }

        // Rebinds every row. This also refreshes the heading, which takes its count from row 0.
        notifyDataSetChanged();
    }

    public void addCardFirst(BaseModel post) {
        // The new row becomes row 0, which the heading, comment creation and vote handling all
        // read as the post.
        mList.add(0, post);
        notifyDataSetChanged();
    }

    @Override
    public void onResponse(int requestCode, JSONObject jsonObject) {
        // hideProgress after the switch runs for every request code, including failed JSON parsing
        // and a non-success status.
        switch (requestCode) {
            // The createComment response. The comment count on the post at index 0 is
            // raised before the new row is added.
            case Constants.REQUEST_CREATE_COMMENT:
                try {
                    // Any status other than "success" changes nothing except dismissing the
                    // dialog.
                    if (jsonObject.getString("status").equals("success")) {
                        Toast.makeText(mContext, "Comment posted successfully", Toast.LENGTH_SHORT).show();

                        isCommentBlank = true;

                        BaseModel postBase = mList.get(0);
                        // The count is changed on the model only; the heading shows it when the
                        // runnable below calls notifyDataSetChanged.
                        postBase.post.comment_count++;

                        // The new comment is read from message.comment. A missing key throws
                        // JSONException, which is caught and printed.
                        JSONObject commentObject = jsonObject.getJSONObject("message").getJSONObject("comment");
                        Comment newComment = GlobalData.getInstance().getComment(commentObject);

                        final BaseModel baseModel = new BaseModel();
                        baseModel.comment = newComment;
                        baseModel.modelType = Constants.BASEMODEL_COMMENT;

                        // The insert and the refresh run on the activity's UI thread.
                        ((AppCompatActivity) mContext).runOnUiThread(
                                new Runnable() {
                                    public void run() {
                                        // Index 2 puts the comment directly after rows 0 and 1,
                                        // newest first. The list needs at least two rows, or add
                                        // throws IndexOutOfBoundsException.
                                        mList.add(2, baseModel);
                                        notifyDataSetChanged();
                                    }
                                });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            // Likes and dislikes are handled the same way.
            case Constants.REQUEST_LIKE:
                updateVoteCount(jsonObject);
                break;

            case Constants.REQUEST_DISLIKE:
                updateVoteCount(jsonObject);
                break;

            case Constants.REQUEST_REPORT_ABUSE:
                try {
                    if (jsonObject.getString("status").equals("success")) {
                        // The server's message text is shown as the dialog body.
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
    public void onResponse(JSONObject jsonObject) {

    }

    @Override
    public void onFailure(int requestCode, VolleyError volleyError) {
        hideProgress();
    }

    private void showReportAbuse(String message) {

        // The title is fixed, the message comes from the server, and there is one "Ok" button.
        GlobalData.getInstance().showAlertDialog(mContext, "Report Abuse",
                message,
                new String[]{"Ok"},
                false, null);
    }

    /**
     * Shared by like and dislike responses, so a successful dislike also sets isLiked. Only
     * up_votes is copied from the parsed post into row 0, then every row is rebound and the detail
     * row shows the server's count.
     */
    private void updateVoteCount(JSONObject jsonObject) {
        try {
            if (jsonObject.getString("status").equals("success")) {

                JSONObject postObj = jsonObject.getJSONObject("message").getJSONObject("post");
                Post newPost = GlobalData.getInstance().getPost(postObj);

                isLiked = true;
                BaseModel base = mList.get(0);
                base.post.up_votes = newPost.up_votes;
                notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        hideProgress();
    }

    // Raises the clip level step by step until the drawable is fully revealed
    private void doTheAnimation(ImageView img) {
        // Each call moves the level up by 1000 and sets it. Calls at 1000 through 10000 post the
        // next step 50 ms later; the call that reaches 11000 stops. That is 11 steps, with full
        // reveal after about 500 ms.
        mLevel += 1000;
        ClipDrawable mImageDrawable = (ClipDrawable) img.getDrawable();
        // Setting 0 and then mLevel in the same call means only the mLevel value is drawn.
        mImageDrawable.setLevel(0);
        mHandler = new Handler();

        mImageDrawable.setLevel(mLevel);

        if (mLevel <= 10000) {
            mHandler.postDelayed(new AnimateImage(img), 50);
        } else {
            mHandler.removeCallbacks(new AnimateImage(img));
        }
    }

    /**
     * Runnable that calls back into doTheAnimation; posting it through the handler is what repeats
     * the animation step.
     */
    class AnimateImage implements Runnable {
        ImageView mAnimateImage;

        public AnimateImage(ImageView animate) {
            mAnimateImage = animate;
        }

        @Override
        public void run() {
            doTheAnimation(mAnimateImage);
        }
    }

    public void initProgress() {
        // Any dialog still showing is dismissed before the field is replaced, so a repeated call
        // does not leave an earlier dialog on screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(mContext);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the dialog does not close on back press; it stays until hideProgress
        // runs.
        progressDialog.setCancelable(false);
    }

    public void showProgress(String msg) {
        initProgress();

        // A null message falls back to "Loading".
        if (msg == null) msg = "Loading";

        progressDialog.setMessage(msg);
        progressDialog.show();

    }

    public void hideProgress() {
        // The null check covers hideProgress being called, for example by onFailure, before any
        // dialog has been created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
