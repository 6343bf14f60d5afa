/*
 * Holds one post card in a feed list: author, time, text, like and comment counts with their
 * labels, image, category, place title and card containers, plus a post field that binding code
 * can attach. The holder listens for clicks only on the profile picture, username, category and
 * root view. onClick turns those taps into goToProfile, categoryClicked or goToDetails on the
 * listener set through setListener.
 */
package com.callavik.views;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callavik.R;
import com.callavik.models.Post;

public class PostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    public TextView vName;
    public TextView vTimeStamp;
    public TextView vPost;
    public TextView vLike;
    public ImageView vProfilePic;
    public IMyViewHolderClicks mListener;
    public TextView vComment;
    public TextView vLikeLabel;
    public TextView vCommentLabel;
    public RelativeLayout rlAction;
    public ImageView vPostImage;
    public TextView vCategory;
    public TextView vGeoTitle;
    public LinearLayout llCardView;
    public CardView vCardView;
    /**
     * Not assigned in this class; it stays null until binding code stores here the post shown in
     * this row.
     */
    public Post post;

    public PostViewHolder(View v) {
        super(v);
        vName = (TextView) v.findViewById(R.id.tv_username);
        vTimeStamp = (TextView) v.findViewById(R.id.tv_time);
        vPost = (TextView) v.findViewById(R.id.tv_post);
        vLike = (TextView) v.findViewById(R.id.tv_likes);
        vProfilePic = (ImageView) v.findViewById(R.id.iv_profilepic);
        vComment = (TextView) v.findViewById(R.id.tv_comments);
        vLikeLabel = (TextView) v.findViewById(R.id.tv_likes_label);
        vCommentLabel = (TextView) v.findViewById(R.id.tv_comments_label);
        vGeoTitle = (TextView) v.findViewById(R.id.tv_geotitle);
        llCardView = (LinearLayout) v.findViewById(R.id.ll_card);
        vCardView = (CardView) v.findViewById(R.id.card_view);
        vPostImage = (ImageView) v.findViewById(R.id.postImage);
        vCategory = (TextView) v.findViewById(R.id.tv_category);
        rlAction = (RelativeLayout) v.findViewById(R.id.rl_action);
        vProfilePic.setOnClickListener(this);
        vName.setOnClickListener(this);
        vCategory.setOnClickListener(this);
        v.setOnClickListener(this);
    }

    public void setListener(IMyViewHolderClicks listener){
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            if(v.getId() == R.id.iv_profilepic || v.getId() == R.id.tv_username) {
                mListener.goToProfile();
            } else if(v.getId() == R.id.tv_category) {
                mListener.categoryClicked();
            } else {
                v.setSelected(true);
                mListener.goToDetails();
            }
        }
    }

    public interface IMyViewHolderClicks {
        void goToProfile();
        void goToDetails();
        void categoryClicked();
    }
}
