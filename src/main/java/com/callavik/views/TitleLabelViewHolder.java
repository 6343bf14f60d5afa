/*
 * Caches a header row's title text together with a post entry field and a send icon, so one row
 * can show a label and take new text; it handles no clicks itself.
 */
package com.callavik.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavik.R;

public class TitleLabelViewHolder extends RecyclerView.ViewHolder {

    public TextView mTvTitle;
    public EditText mEtComment;
    public ImageView mIvSend;

    public TitleLabelViewHolder(View v) {
        super(v);
        mTvTitle = (TextView) v.findViewById(R.id.textView);
        mEtComment = (EditText) v.findViewById(R.id.et_post);
        mIvSend = (ImageView) v.findViewById(R.id.iv_send_reply);
    }
}
