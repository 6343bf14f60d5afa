/*
 * Caches the reply text field and the send icon of a comment-entry row; reading the text and
 * handling the send tap are left to the adapter.
 */
package com.callavik.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.callavik.R;

public class EditViewHolder extends RecyclerView.ViewHolder {

    public EditText mEdComment;
    public ImageView mImageSend;

    public EditViewHolder(View v) {
        super(v);
        mEdComment = (EditText) v.findViewById(R.id.et_reply_text);
        mImageSend = (ImageView) v.findViewById(R.id.iv_send_reply);
    }
}
