/*
 * Shows a list of users, each row holding a name, an avatar and a tap that opens the user's
 * profile; only author models get a holder and binding. Once setSearchText sets a query, every
 * match of it in a name gets a light-blue background. Both sides go through normalize, so matching
 * ignores accents and case. addCardsFirst appends more users and redraws the whole list.
 */
package com.callavik.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.callavik.CallaVik;
import com.callavik.R;
import com.callavik.activities.ProfileActivity;
import com.callavik.manager.CommunicationManager;
import com.callavik.models.Author;
import com.callavik.models.BaseModel;
import com.callavik.utils.Constants;
import com.callavik.utils.LetterTileProvider;
import com.callavik.utils.LocalBuzzPreferences;
import com.callavik.views.UserViewHolder;
import com.squareup.picasso.Picasso;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class VoteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<BaseModel> mList;
    private Context mContext;
    private Resources res;
    private String mTextToSearch;
    private int tileSize;
    private LetterTileProvider tileProvider;
    private ProgressDialog progressDialog;
    private boolean isVisible = false;
    private int lastPosition = -1;
    private int postId;

    private LocalBuzzPreferences mPrefernces;
    private CommunicationManager mManager;
    private Tracker mTracker;


    /**
     * The application context must be CallaVik, because the cast for the tracker would throw
     * otherwise.
     */
    public VoteListAdapter(List<BaseModel> users, Context context) {
        this.mList = users;
        this.mContext = context;
        res = context.getResources();
        tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        tileProvider = new LetterTileProvider(context);
        mPrefernces = LocalBuzzPreferences.getInstance(context);
        mManager = CommunicationManager.getInstance(context);
        mTracker = ((CallaVik) mContext.getApplicationContext()).getDefaultTracker();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // BASEMODEL_AUTHOR is the only type that gets a holder, so mList must hold author models
        // only.
        switch (viewType) {
            case Constants.BASEMODEL_AUTHOR:
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_user, parent, false);
                viewHolder = new UserViewHolder(v1);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseModel obj = mList.get(position);
        switch (obj.modelType) {
            case Constants.BASEMODEL_AUTHOR:
                configureUserView(holder, position, obj);
                break;
        }
    }

    private void configureUserView(RecyclerView.ViewHolder baseHolder, int position, BaseModel obj) {
        final Author author = obj.author;
        UserViewHolder holder = (UserViewHolder) baseHolder;
        String name = author.title;
        // The signed-in user, matched by the demail stored in preferences, gets " (You)" after the
        // title. author.demail must be non-null.
        if (author.demail.equals(LocalBuzzPreferences.getInstance(mContext).getDemail())) {
            name = author.title + " (You)";
        }
        // Only a search sets a text: its results mark it, the voters' lists stay plain.
        holder.vName.setText(mTextToSearch == null ? name : highlight(normalize(mTextToSearch), name));
        // A null or default picture falls back to a letter tile made from the title.
        if (author.profile_pic != null && !author.profile_pic.contentEquals(Constants.DEFAULT_PROFILE_PIC)) {
            Picasso.with(mContext).load(author.profile_pic).into(holder.vProfilePic);
        } else {
            Bitmap letterTile = tileProvider.getLetterTile(author.title, author.title, tileSize, tileSize);
            holder.vProfilePic.setImageBitmap(letterTile);
        }
        holder.setListener(new UserViewHolder.IMyViewHolderClicks() {
            @Override
            public void goToProfile() {
                // Each tap is logged under the user-search category before the profile opens.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(mContext.getString(R.string.ga_cat_usersearch))
                        .setAction(mContext.getString(R.string.ga_action_postdetail))
                        .build());
                Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                profileIntent.putExtra(Constants.EXTRA_DEMAIL, author.demail);
                profileIntent.putExtra(Constants.EXTRA_USERID, String.valueOf(author.id));
                mContext.startActivity(profileIntent);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        BaseModel obj = mList.get(position);
        return obj.modelType;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Both branches append, because on an empty list index 0 is also the end. notifyDataSetChanged
     * then rebinds every row.
     */
    public void addCardsFirst(ArrayList<BaseModel> list) {
        if (mList.size() > 0) {
            mList.addAll(mList.size(), list);
        } else {
            mList.addAll(0, list);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Matches are found in the normalized name, but spans are set on the original, so the offsets
     * line up only where normalizing keeps the length. For example, word "an" in "Ána banana"
     * (normalized "ana banana") marks 0-2, 5-7 and 7-9.
     */
    public static CharSequence highlight(String word, String originalText) {
        CharSequence result = null;
        String normalizedText = normalize(originalText);
        // an empty word would match at the same index forever
        int start = word.isEmpty() ? -1 : normalizedText.indexOf(word);
        if (start < 0) {
            result = originalText;
        } else {
            Spannable highlighted = new SpannableString(originalText);
            while (start >= 0) {
                // Math.min keeps both span ends inside originalText when the normalized text is
                // longer.
                int spanStart = Math.min(start, originalText.length());
                int spanEnd = Math.min(start + word.length(), originalText.length());
                highlighted.setSpan(new BackgroundColorSpan(Color.parseColor("#CEECF5")), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes at spanEnd, so matches never overlap.
                start = normalizedText.indexOf(word, spanEnd);
            }
            result = highlighted;
        }
        return result;
    }

    /** Accents removed and letters lowercased, as highlight matches. */
    private static String normalize(String text) {
        // NFD splits a letter such as É into E plus a combining mark, which the regex removes;
        // lowercasing then turns "Élan" into "elan".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
    }

    /**
     * A null text turns highlighting off. This method does not rebind, so rows show the change
     * only when they are bound again.
     */
    public void setSearchText(String textToSearch) {
        this.mTextToSearch = textToSearch;
    }
}
