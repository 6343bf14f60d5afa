/*
 * Binds a list of categories to card views, each showing the title on a background parsed from the
 * category's color code. Tapping a card sends an analytics event through the application's default
 * tracker and opens CategoryActivity with the category id and a color that GlobalData picks from
 * the title. Cards are added at the front or the back of the caller's list, and each add redraws
 * the whole list. A private progress dialog has its own create, show and hide helpers.
 */
package com.callavik.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.callavik.CallaVik;
import com.callavik.R;
import com.callavik.activities.CategoryActivity;
import com.callavik.models.Category;
import com.callavik.utils.Constants;
import com.callavik.utils.GlobalData;
import com.callavik.views.CategoryViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CategoryListAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

    private boolean isVisible = false;
    private List<Category> categoryList;
    private Context mContext;
    private Tracker mTracker;
    private ProgressDialog progressDialog;

    /**
     * The caller's list is kept, not copied, so the addCards methods change it in place. The
     * application object must be a CallaVik, or the cast throws.
     */
    public CategoryListAdapter(Context context, List<Category> posts) {
        this.categoryList = posts;
        this.mContext = context;
        mTracker = ((CallaVik)mContext.getApplicationContext()).getDefaultTracker();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the item view itself, while the
        // parent still supplies the layout params.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholoder_category, parent, false);

        CategoryViewHolder holder = new CategoryViewHolder(itemView);

        return holder;
    }


    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int position) {
        final Category category = categoryList.get(position);

        holder.vName.setText(category.title);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
        // breaks the bind for that row.
        holder.vCardView.setCardBackgroundColor(Color.parseColor(category.color_code));
        // A new listener is set on every bind, so a recycled holder opens the category it is bound
        // to now and not the one it showed before.
        holder.setListener(new CategoryViewHolder.IMyViewHolderClicks() {

            @Override
            public void goToCategory() {
                mTracker.send(new HitBuilders.EventBuilder().setCategory(mContext.getString(R.string.ga_cat_category))
                        .setAction(mContext.getString(R.string.ga_action_category))
                        .build());
                Intent catDetails = new Intent(mContext, CategoryActivity.class);
                catDetails.putExtra(Constants.EXTRA_CATID, category.id);
                // The color passed on comes from the title through pickColor, not from the
                // color_code used for this card.
                catDetails.putExtra(Constants.EXTRA_CATCOLOR, GlobalData.getInstance().pickColor(category.title));
                mContext.startActivity(catDetails);
            }
        });
    }



    @Override
    public int getItemCount() {
        return categoryList.size();

    }


    public void addCardsFirst(ArrayList<Category> list) {
        // The new items go in at index 0 and keep their order. For example, [C, D] plus [A, B]
        // gives [A, B, C, D]. notifyDataSetChanged then rebinds every row.
        categoryList.addAll(0, list);
        notifyDataSetChanged();
    }

    public void addCardsLast(ArrayList<Category> list) {
        categoryList.addAll(list);
        notifyDataSetChanged();
    }

    private void initProgress(Context context) {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }

        // The new dialog starts with the title "Loading", and any earlier dialog is dismissed
        // first.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Loading");
        progressDialog.setCancelable(false);
    }

    private void showProgress(Context context, String progressMessage, String progressText) {
        // A dialog is created only when none exists. A null progressText keeps the dialog's
        // current title.
        if(progressDialog == null) {
            initProgress(context);
        }
        if(progressText != null)
            progressDialog.setTitle(progressText);

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(progressMessage);
        progressDialog.show();
    }

    private void hideProgress() {
        if(this.progressDialog != null)
            this.progressDialog.hide();
    }

}
