/*
 * Holds one comment row's name, timestamp, text and profile picture, and forwards taps on the
 * author's name or picture to the listener's goToProfile. The adapter must call setListener after
 * creation, because until then the null check drops every tap.
 */
package com.callavik.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavik.R;

public class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    public TextView vName;
    public TextView vTimeStamp;
    public TextView vPost;
    public ImageView vProfilePic;
    public IMyViewHolderClicks mListener;

    public CommentViewHolder(View v) {
        super(v);
        vName = (TextView) v.findViewById(R.id.tv_name);
        vTimeStamp = (TextView) v.findViewById(R.id.tv_time);
        vPost = (TextView) v.findViewById(R.id.tv_comment);
        vProfilePic = (ImageView) v.findViewById(R.id.iv_profilepic);
        vName.setOnClickListener(this);
        vProfilePic.setOnClickListener(this);
        vTimeStamp.setOnClickListener(this);
    }

    public void setListener(IMyViewHolderClicks listener){
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // Only the picture and name ids open the profile; taps on any other registered view
            // pass through without a callback.
            if(v.getId() == R.id.iv_profilepic || v.getId() == R.id.tv_name) {
                mListener.goToProfile();
            }
        }
    }

    public interface IMyViewHolderClicks {
        void goToProfile();
    }
}
