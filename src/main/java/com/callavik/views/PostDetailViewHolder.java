/*
 * Binds the expanded view of a single post: author name and picture, time, text, like count and
 * icon, image, category, place title and action area. The constructor looks up every view once and
 * registers this holder as click listener on six of them and on the root. onClick then maps the
 * tapped view's id to one of five listener callbacks. The adapter supplies the listener through
 * setListener, and no callback fires while it is null.
 */
package com.callavik.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callavik.R;

public class PostDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    public TextView vName;
    public TextView vTimeStamp;
    public TextView vPost;
    public TextView vLike;
    public ImageView vProfilePic;
    public IMyViewHolderClicks mListener;
    public RelativeLayout rlAction;
    public ImageView vPostImage;
    public TextView vCategory;
    public TextView vGeoTitle;
    public LinearLayout llCardView;
    public ImageView vLikeIcon;

    public PostDetailViewHolder(View v) {
        super(v);
        vName = (TextView) v.findViewById(R.id.tv_username);
        vTimeStamp = (TextView) v.findViewById(R.id.tv_time);
        vPost = (TextView) v.findViewById(R.id.tv_post);
        vLike = (TextView) v.findViewById(R.id.tv_likes);
        vProfilePic = (ImageView) v.findViewById(R.id.iv_profilepic);
        vGeoTitle = (TextView) v.findViewById(R.id.tv_geotitle);
        llCardView = (LinearLayout) v.findViewById(R.id.ll_card);
        vPostImage = (ImageView) v.findViewById(R.id.postImage);
        vLikeIcon = (ImageView) v.findViewById(R.id.iv_likes);
        vCategory = (TextView) v.findViewById(R.id.tv_category);
        rlAction = (RelativeLayout) v.findViewById(R.id.rl_action);
        vPostImage.setOnClickListener(this);
        vProfilePic.setOnClickListener(this);
        vName.setOnClickListener(this);
        vCategory.setOnClickListener(this);
        vLike.setOnClickListener(this);
        vLikeIcon.setOnClickListener(this);
        v.setOnClickListener(this);
    }

    public void setListener(IMyViewHolderClicks listener){
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // Picture and username both lead to the profile, while the like icon and the like
            // count are kept apart: the icon sends hitLike and the count sends showLikes. Any id
            // outside this chain, including the root view's unless it shares one of these ids,
            // produces no callback.
            if(v.getId() == R.id.iv_profilepic || v.getId() == R.id.tv_username) {
                mListener.goToProfile();
            } else if(v.getId() == R.id.iv_likes) {
                mListener.hitLike();
            }else if(v.getId() == R.id.tv_likes) {
                mListener.showLikes();
            }else if(v.getId() == R.id.tv_category) {
                mListener.categoryClicked();
            }else if(v.getId() == R.id.postImage) {
                mListener.goToImageDetails();
            }
        }
    }

    public interface IMyViewHolderClicks {
        void goToProfile();
        void hitLike();
        void showLikes();
        void categoryClicked();
        void goToImageDetails();
    }
}
