/*
 * Fills a pager with one page per string of the walkthrough_pages array, each inflated from
 * walkthrough_page with its text set. The screen finishes when the close view is tapped.
 */
package com.galvadex.cityexplorer;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A few pages on what the app's screens offer; the button closes it.
 */
public class Activity_WalkThrough extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);

        final String[] pages = getResources().getStringArray(R.array.walkthrough_pages);

        ViewPager pager = (ViewPager) findViewById(R.id.walkthrough_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so a view matches only
                // its own key.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Inflated without attaching to the container, because a PagerAdapter must add the
                // page itself, which addView does below.
                View page = getLayoutInflater().inflate(R.layout.walkthrough_page, container, false);
                ((TextView) page.findViewById(R.id.walkthrough_page_text)).setText(pages[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the view that instantiateItem added, so pages the pager drops do not
                // stay in the container.
                container.removeView((View) object);
            }
        });

        findViewById(R.id.walkthrough_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
