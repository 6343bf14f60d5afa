/*
 * Holds one user row's name and picture, and sends any tap on the name, the picture or the row
 * itself to the listener's goToProfile.
 */
package com.callavik.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavik.R;

public class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView vName;
    public ImageView vProfilePic;
    public IMyViewHolderClicks mListener;

    public UserViewHolder(View v) {
        super(v);
        vName = (TextView) v.findViewById(R.id.tv_username);
        vProfilePic = (ImageView) v.findViewById(R.id.iv_profilepic);
        vName.setOnClickListener(this);
        vProfilePic.setOnClickListener(this);
        v.setOnClickListener(this);
    }

    public void setListener(IMyViewHolderClicks listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // No id check is needed, since every registered view leads to the same profile; taps made
        // before setListener is called are dropped.
        if (mListener != null) {
            mListener.goToProfile();
        }
    }

    public interface IMyViewHolderClicks {
        void goToProfile();
    }
}
