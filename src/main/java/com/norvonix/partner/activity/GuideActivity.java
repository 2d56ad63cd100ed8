/*
 * Supplies four full-screen image pages to BaseGuideActivity and, when the guide ends, opens
 * MainActivity and closes itself.
 */
package com.norvonix.partner.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.norvonix.partner.R;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseGuideActivity {

    /**
     * Starts the guide from any Context; a non-Activity context would need FLAG_ACTIVITY_NEW_TASK,
     * which is not added here.
     */
    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, GuideActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected List<View> createPages() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View page0 = inflater.inflate(R.layout.layout_guide_page, null);
        ((ImageView) page0.findViewById(R.id.page)).setBackgroundResource(R.drawable.bg_guide_0);
        View page1 = inflater.inflate(R.layout.layout_guide_page, null);
        ((ImageView) page1.findViewById(R.id.page)).setBackgroundResource(R.drawable.bg_guide_1);
        View page2 = inflater.inflate(R.layout.layout_guide_page, null);
        ((ImageView) page2.findViewById(R.id.page)).setBackgroundResource(R.drawable.bg_guide_2);
        View page3 = inflater.inflate(R.layout.layout_guide_page, null);
        ((ImageView) page3.findViewById(R.id.page)).setBackgroundResource(R.drawable.bg_guide_3);
        ArrayList<View> pages = new ArrayList<>();
        pages.add(page0);
        pages.add(page1);
        pages.add(page2);
        pages.add(page3);
        return pages;
    }

    @Override
    protected void onGuideFinished() {
        // Opening MainActivity and then calling finish removes the guide from the back stack, so
        // pressing back does not return to it.
        MainActivity.start(getActivity());
        finish();
    }

}
