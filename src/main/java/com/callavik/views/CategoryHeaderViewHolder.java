/*
 * Caches the name, description and error-panel views of a category header row so an adapter can
 * fill them directly; no clicks are handled here.
 */
package com.callavik.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callavik.R;

public class CategoryHeaderViewHolder extends RecyclerView.ViewHolder {

    public TextView vName;
    public TextView vDesc;
    public LinearLayout vErrorView;

    public CategoryHeaderViewHolder(View v) {
        super(v);
        vName = (TextView) v.findViewById(R.id.catName);
        vDesc = (TextView) v.findViewById(R.id.catDesc);
        vErrorView = (LinearLayout) v.findViewById(R.id.ll_ErrorView);
    }
}
