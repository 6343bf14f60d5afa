/*
 * Holds the views of one author row in a RecyclerView: name, profile picture, like, post and
 * comment counts, a timestamp and an error panel. The lookups run once in the constructor, so
 * binding code can set the public fields directly without repeated findViewById calls; no click
 * handling is registered here.
 */
package com.callavik.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callavik.R;

public class AuthorViewHolder extends RecyclerView.ViewHolder {

    public TextView vName;
    public TextView vLike;
    public ImageView vProfilePic;
    public TextView vComments;
    public TextView vPosts;
    public TextView vTimeStamp;
    public LinearLayout vErrorView;

    public AuthorViewHolder(View v) {
        super(v);
        vName = (TextView) v.findViewById(R.id.authorName);
        vLike = (TextView) v.findViewById(R.id.tv_likesCount);
        vPosts = (TextView) v.findViewById(R.id.tv_postCount);
        vComments = (TextView) v.findViewById(R.id.tv_commentCount);
        vProfilePic = (ImageView) v.findViewById(R.id.authorImage);
        vTimeStamp = (TextView) v.findViewById(R.id.tv_timeStamp);
        vErrorView = (LinearLayout) v.findViewById(R.id.ll_ErrorView);
    }
}
