/*
 * Caches a category row's name text and card, and turns taps on the name or on the row's root view
 * into a goToCategory callback to the listener the adapter has set.
 */
package com.callavik.views;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.callavik.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView vName;
    public CardView vCardView;
    public IMyViewHolderClicks mListener;

    public CategoryViewHolder(View v) {
        super(v);
        vName = (TextView) v.findViewById(R.id.tv_categoryname);
        vCardView = (CardView ) v.findViewById(R.id.cv_category);
        vName.setOnClickListener(this);
        v.setOnClickListener(this);
    }

    public void setListener(IMyViewHolderClicks listener){
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // Dispatch goes by view id, so a tap counts only when the clicked view is the card or
            // the name; any other id does nothing, as does any tap before setListener is called.
            if(v.getId() == R.id.cv_category || v.getId() == R.id.tv_categoryname) {
                mListener.goToCategory();
            }
        }
    }

    public interface IMyViewHolderClicks {
        void goToCategory();
    }
}
