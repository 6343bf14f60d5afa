/*
 * Shows one page of the help slides, choosing its image from a position argument and wiring the
 * button at the bottom. newInstance stores the position and the first-launch flag as fragment
 * arguments, and onCreateView reads them back, so both outlive a recreation. On first launch the
 * button opens HomeActivity and closes the help screen; otherwise it only closes the help screen.
 */
package com.callavik.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callavik.R;
import com.callavik.activities.HomeActivity;

/**
 * {@link Fragment} showing one page of the help slides
 */
public class ScreenSlidePageFragment extends Fragment{

    private RelativeLayout mRl_Bg;
    private ImageView mIv_Help;
    private Button mBtn_Done;

    public static Fragment newInstance(Context context, int pos, boolean isFirstLaunch) {
        Bundle b = new Bundle();
        b.putInt("position", pos);
        b.putBoolean("isFirstLaunch",isFirstLaunch);

        // Using arguments instead of constructor parameters lets the FragmentManager rebuild the
        // page with the same position and flag.
        return Fragment.instantiate(context, ScreenSlidePageFragment.class.getName(), b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_screen_slide, container, false);

        mRl_Bg = (RelativeLayout)rootView.findViewById(R.id.rl_help);
        mIv_Help = (ImageView) rootView.findViewById(R.id.iv_help);
        mBtn_Done = (Button) rootView.findViewById(R.id.btn_done);

        // A missing position falls back to the first page.
        int pos = getArguments().getInt("position", 0);
        final boolean isFirstLaunch = getArguments().getBoolean("isFirstLaunch",false);

        // Positions 0 to 3 map to the four page images. Any other position keeps the layout's own
        // image and button text. Only the last page relabels the button "DONE".
        switch (pos){
            case 0 :
                mIv_Help.setImageResource(R.drawable.page1);
                break;

            case 1 :
                mIv_Help.setImageResource(R.drawable.page2);
                break;

            case 2 :
                mIv_Help.setImageResource(R.drawable.page3);
                break;

            case 3 :
                mIv_Help.setImageResource(R.drawable.page4);
                mBtn_Done.setText("DONE");
                break;

            default:

        }

        mBtn_Done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag was set when the page was created; it decides whether HomeActivity is
                // opened before the help activity finishes.
                if (isFirstLaunch) {
                    Intent home = new Intent(getActivity(), HomeActivity.class);
                    // CLEAR_TOP removes activities above an existing HomeActivity in its task. The
                    // help activity is then finished, so Back does not return to the slides.
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(home);
                    getActivity().finish();
                }
                else
                    getActivity().finish();
            }
        });

        return rootView;
    }
}
